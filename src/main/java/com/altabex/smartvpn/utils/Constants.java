/*
 * Holds shared compile-time constants for the VPN client: matcher server settings, tunnel ports,
 * PPP and SSTP protocol codes and DNS mode codes. It also holds enums for VPN types, negotiation
 * events and states, UI update actions and authentication methods. Every field is static final, so
 * primitive and String values are inlined into the classes that read them, and changing one means
 * recompiling those classes too.
 */
package com.altabex.smartvpn.utils;

public class Constants {

    public static final String CLIENT_NAME = "SmartVPN Mobile";

    /**
     * A compile-time false constant, so any block under if (DEBUG_MODE) is dropped from the
     * compiled callers; turning it on needs a rebuild.
     */
    public static final boolean DEBUG_MODE = false;

    public static final String VPN_MATCHER_PROTOCOL = "https://";
    public static final String VPN_MATCHER_SERVER = "vpn-matcher.example";
    public static final int VPN_MATCHER_PORT = 31503; // Default 31503
    public static final int VPN_MATCHER_TIMEOUT = 2000; // Default 2000
    public static final String VPN_MATCHER_HEADER = "aa65";
    public static final int VPN_MATCHER_LEN20 = 20;
    public static final int VPN_MATCHER_LEN40 = 40;

    public static final String VPN_MATCHER_GETLISTURI = "/api/getlist/";

    public static final int OPENVPN_PORT = 1194; // Default 1194

    public static final int SSL_PORT = 443; // Default 443

    /**
     * The cast wraps values above 0x7fff to negatives: 0xc023 is stored as -16349. It therefore
     * matches only a protocol field read as a signed short, not one read as an unsigned int.
     */
    public static final short PPP_PAP = (short) 0xc023;

    public static final byte PPP_PAP_REQUEST = 0x01;
    public static final byte PPP_PAP_SUCCESS = 0x02;
    public static final byte PPP_PAP_FAILURE = 0x03;

    public static final short PPP_CHAP = (short) 0xc223;

    public static final byte PPP_CHAP_CHALLENGE = 0x01;
    public static final byte PPP_CHAP_RESPONSE = 0x02;
    public static final byte PPP_CHAP_SUCCESS = 0x03;
    public static final byte PPP_CHAP_FAILURE = 0x04;

    public static final short PPP_LCP = (short) 0xc021;

    public enum VPNMATCHERERROR {
        Normal,
        NoInstallOPENVPN,
        Timeout,
        PortAlreadyUse
    }

    public enum VPN_TYPE {
        SSLTUNNEL,
        VPNMATCHER,
        OPENVPN_UDP,
        OPENVPN_TCP,
        EASYVPN_OVPN,
        WIREGUARD,
        EASYVPN,
        PORT_KNOCKING
    }

    /**
     * Each constant's value field holds lowercase text that differs from name(): TCP gives "tcp",
     * and AES_256_CBC gives "aes-256-cbc".
     */
    public enum PROTOCOL {
        TCP("tcp"),
        UDP("udp");

        public final String value;
        private PROTOCOL(String value) {
            this.value = value;
        }
    }

    public enum CIPHER {
        AES_256_CBC("aes-256-cbc"),
        AES_128_CBC("aes-128-cbc"),
        NONE("none");

        public final String value;
        private CIPHER(String value) {
            this.value = value;
        }
    }

    public enum HMAC {
        SHA256("sha256"),
        SHA1("sha1"),
        NONE("none");

        public final String value;
        private HMAC(String value) {
            this.value = value;
        }
    }

    public static final String AUTHENTICATORAPPNAME = "com.google.android.apps.authenticator2";
    public static final String OPENVPNAPPNAME = "de.blinkt.openvpn";

    /**
     * These are plain int codes rather than an enum, so a stored value outside 0 to 2 matches none
     * of them.
     */
    public static final int DNS_TYPE_AUTO = 0;
    public static final int DNS_TYPE_MANUAL = 1;
    public static final int DNS_TYPE_MANUAL_ONLY = 2;

    public static final byte SSTP_CMD_DATA = 0x00;
    public static final byte SSTP_CMD_CLOSE = 0x01;
    public static final byte SSTP_CMD_REQUEST = 0x02;
    public static final byte SSTP_CMD_REPLY = 0x03;

    /**
     * IPv4 data fits in a positive short without a cast, unlike the other PPP protocol numbers
     * here.
     */
    public static final short PPP_IPV4_DATA = 0x21;
    public static final short PPP_IPCP = (short) 0x8021;

    public static final byte PPP_IPCP_CONFIG_IP_ADDR = 0x03;
    /**
     * The cast is needed because 0x81 is outside byte range, so this is stored as -127.
     */
    public static final byte PPP_IPCP_CONFIG_DNS_ADDR = (byte) 0x81;

    /**
     * These packet codes carry no protocol prefix, unlike the PAP and CHAP codes above, which
     * restart at 0x01.
     */
    public static final byte PPP_CONFIG_REQ = 0x01;
    public static final byte PPP_CONFIG_ACK = 0x02;
    public static final byte PPP_CONFIG_NAK = 0x03;
    public static final byte PPP_CONFIG_REJECT = 0x04;
    public static final byte PPP_TERMINATE_REQ = 0x05;
    public static final byte PPP_TERMINATE_ACK = 0x06;
    public static final byte PPP_CODE_REJECT = 0x07;

    public static final byte PPP_LCP_MAGIC_NUM = 0x05;
    public static final byte PPP_LCP_CONFIG_MRU = 0x01;
    public static final byte PPP_LCP_CONFIG_AUTH_PROTO = 0x03;

    public static final short PPP_CCP = (short) 0x80fd;

    public static final int PPP_RESTART_LIMIT = 10;

    public enum UpdateUIAction{
        VPNTunnelUp,
        VPNAuthenticated,
        ToastMessage,
        ToastMessageOnly,
        VPNTunnelDown
    }

    /**
     * The names mirror the inputs of the PPP option-negotiation automaton, from Up and Down
     * through the Rec* receive events.
     */
    public enum Events {
        Up,
        Down,
        Open,
        Close,
        Timeout,
        RecConReq,
        RecConAck,
        RecConNak,
        RecTermReq,
        RecTermAck,
        RecUnknownCode,
        RecXRej,
        Unknown
    }

    public enum States {
        Initial,
        Starting,
        Closed,
        Stopped,
        Closing,
        Stopping,
        ReqSent,
        AckRecvd,
        AckSent,
        Opened,
        ToBeAccessed
    }

    public enum AuthenticationMethods {
        MSCHAP2,
        MSCHAP1,
        PAP
    }

}
