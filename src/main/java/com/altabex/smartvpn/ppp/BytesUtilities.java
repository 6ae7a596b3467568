package com.altabex.smartvpn.ppp;

import java.util.StringTokenizer;

public class BytesUtilities {

    /**
     * Expects an even number of hex digits, two per byte with the high nibble first; "C22381"
     * gives {0xC2, 0x23, 0x81}. An odd length makes charAt(i+1) throw.
     */
    public static byte[] toByteArray(String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    public static byte[] ipAsBytes(String ipAddress) {
        byte[] data = new byte[4];
        int ip = parseNumericAddress(ipAddress);

        data[3] = (byte) (ip & 0xFF);
        data[2] = (byte) (ip >> 8 & 0xFF);
        data[1] = (byte) (ip >> 16 & 0xFF);
        data[0] = (byte) (ip >> 24 & 0xFF);

        return data;
    }

    private static int parseNumericAddress(String ipaddress) {

        // Shortest valid string is 7 characters.
        if (ipaddress == null || ipaddress.length() < 7 || ipaddress.length() > 15) {
            return 0;
        }

        // Exactly four dot-separated tokens are required, and each must parse as an integer from 0
        // to 255, or the whole result is 0.
        StringTokenizer tokenizer = new StringTokenizer(ipaddress, ".");
        if (tokenizer.countTokens() != 4) {
            return 0;
        }

        int byteshift = 0;
        int result = 0;
        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken();
            int octet = 0;
            try {
                octet = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                return 0;
            }

            if (octet < 0 || octet > 255) {
                return 0;
            }

            result = (result << byteshift) + octet;
            byteshift = 8;
        }
        return result;
    }

    private static long parseLongAddress(String ipaddress) {

        // Shortest valid string is 7 characters.
        if (ipaddress == null || ipaddress.length() < 7 || ipaddress.length() > 15) {
            return 0L;
        }

        StringTokenizer tokenizer = new StringTokenizer(ipaddress, ".");
        if (tokenizer.countTokens() != 4) {
            return 0L;
        }

        int byteshift = 0;
        long result = 0L;
        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken();
            long octet = 0L;
            try {
                octet = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                return 0L;
            }

            if (octet < 0L || octet > 255L) {
                return 0L;
            }

            result = (result << byteshift) + octet;
            byteshift = 8;
        }
        return result;
    }

    /**
     * Masks each byte with 0xFF so a signed -64 prints as 192; a dot follows only each of the
     * first three bytes.
     */
    public static String getIpAddress(byte[] ipAddress) {
        StringBuilder stringBuilder = new StringBuilder();
        // Dots are placed only between the first four octets
        int length = 4;
        for (byte ip : ipAddress) {
            stringBuilder.append(ip & 0xFF);
            if (--length > 0) {
                stringBuilder.append(".");
            }
        }
        return stringBuilder.toString();
    }

    public static String defaultSubnetMask(String ipAddress) {
        long ipL = parseLongAddress(ipAddress);
        String mask = "32";

        if (ipL >= 0x01000000L && ipL <= 0x7FFFFFFFL) {
            // The int literal 0xFF000000 is negative and widens to a long with all upper bits set,
            // so the AND keeps only the top octet of the 32-bit value.
            ipL &= 0xFF000000;
            mask = "8";
        } else if (ipL >= 0x80000000L && ipL <= 0xBFFFFFFFL) {
            ipL &= 0xFFFF0000;
            mask = "16";
        } else if (ipL >= 0xC0000000L && ipL <= 0xDFFFFFFFL) {
            ipL &= 0xFFFFFF00;
            mask = "24";
        }

        byte[] data = new byte[4];
        data[3] = (byte) (ipL & 0xFF);
        data[2] = (byte) (ipL >> 8 & 0xFF);
        data[1] = (byte) (ipL >> 16 & 0xFF);
        data[0] = (byte) (ipL >> 24 & 0xFF);

        return getIpAddress(data) + "," + mask;
    }
}
