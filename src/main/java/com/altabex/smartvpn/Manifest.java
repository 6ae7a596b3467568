/*
 * Exposes the Android permission name as a string constant.
 */
package com.altabex.smartvpn;

public final class Manifest {
    public static final class permission {
        /**
         * Being a compile-time constant, callers get this value inlined.
         */
        public static final java.lang.String CONTROL_VPN = "android.permission.CONTROL_VPN";
    }
}
