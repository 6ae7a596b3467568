package com.altabex.smartvpn.utils;

import java.util.regex.Pattern;

/**
 * Checks for the addresses and routes typed into a profile.
 */
public class NetworkUtilities {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** True for a dotted IPv4 address such as 192.168.1.1. */
    public static boolean isIPValid(String ip) {
        // Spaces around the address are ignored; null is invalid.
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /**
     * True for one route or a comma-separated list of them, each an IPv4 address and a prefix
     * length of 0 to 32 ("10.0.0.0/8"), as the tunnel splits them into address and prefix.
     */
    public static boolean isRouteValid(String route) {
        if (route == null || route.trim().isEmpty()) return false;
        for (String entry : route.split(",")) {
            String[] parts = entry.trim().split("/");
            // At most two digits, so parseInt cannot overflow. "/08" is accepted as 8 and "/33" is
            // rejected.
            if (parts.length != 2 || !isIPValid(parts[0]) || !parts[1].matches("\\d{1,2}")
                    || Integer.parseInt(parts[1]) > 32) {
                return false;
            }
        }
        return true;
    }
}
