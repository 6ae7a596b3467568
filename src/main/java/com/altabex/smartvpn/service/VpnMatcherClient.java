/*
 * Prepares connections that go through a matching server and fetches device lists from it.
 * VpnUDPpunch resolves the remote host, and for non-OpenVPN profiles asks the matcher over UDP for
 * the peer's public address. It then sends a packet to that peer from the same local port, and
 * finally renders an OpenVPN client config for the resolved address and port. GetList makes an
 * HTTP GET for a device list and parses the JSON reply asynchronously into a shared static list.
 * Both write the shared static MAC address, which later queries split into a header suffix and a
 * device id.
 */
package com.altabex.smartvpn.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.utils.Constants;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class VpnMatcherClient {
    public static IOpenVPNAPIService mOpenVpnService;
    public static String macAddr = null;
    public static String mIP;
    public static String gwIP;

    /**
     * Lookup from a character code up to 'f' to its hex digit value, with -1 for every other
     * character.
     */
    private static final byte[] DIGITS = new byte[103];

    public static VpnUDPpunch vup = null;

    static {
        Arrays.fill(DIGITS, (byte) -1);

        // Fills '0'..'9' with 0..9 and both 'A'..'F' and 'a'..'f' with 10..15.
        for (byte i = 0; i < 10; i++) {
            DIGITS[i + 0x30] = i;
        }

        for (byte i = 0; i < 6; i++) {
            DIGITS[i + 0x41] = (byte) (10 + i);
            DIGITS[i + 0x61] = (byte) (10 + i);
        }
    }

    /**
     * Turns each pair of hex characters into one byte, high digit first, so "3F" gives 0x3F; an
     * odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] decodeHex(String hex) {
        int len = hex.length();

        if ((len & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters: " + hex);
        }

        byte[] bytes = new byte[len >> 1];
        int i = 0;
        int j = 0;

        while (i < len) {
            int char1 = hex.charAt(i++);
            byte d1;

            // The range check comes first so characters above 'f' never index past the table.
            if (char1 > 'f' || (d1 = DIGITS[char1]) == -1)
                throw new IllegalArgumentException("Invalid hexadecimal digit: " + hex);

            int char2 = hex.charAt(i++);
            byte d2;

            if (char2 > 'f' || (d2 = DIGITS[char2]) == -1)
                throw new IllegalArgumentException("Invalid hexadecimal digit: " + hex);

            bytes[j++] = (byte) ((d1 << 4) | d2);
        }

        return bytes;
    }

    public static class VpnUDPpunch {
        private String pun_header = Constants.VPN_MATCHER_HEADER;
        private String pun_clideviceid;
        public String pun_rmtaddr;
        public int pun_rmtport;
        public int pun_cliport;
        private String pun_rmtdeviceid;
        /**
         * Stays null while no step has failed; checked after the exchange to pick the final
         * outcome.
         */
        public Constants.VPNMATCHERERROR errno;
        public String profilename;

        public VpnUDPpunch(MainActivity.ProfileConfig cfg) throws URISyntaxException {

            // The first profile with a MAC fills the shared address, colons removed; a value
            // already set is kept.
            if (null != cfg.mMAC && (null == VpnMatcherClient.macAddr ||
                macAddr.isEmpty())) {
                macAddr = cfg.mMAC.replaceAll(":", "");
            }

            mIP = gwIP = "";
            profilename = cfg.mDescription;

            String protocolType = "https://";
            if (cfg.mServer.startsWith("http")) {
                protocolType = "";
            }
            URI uri = new URI(protocolType + cfg.mServer);
            String host = uri.getHost();
            if (null == host) {
                this.pun_rmtaddr = cfg.mServer;
            } else {
                this.pun_rmtaddr = host;
            }
            // OpenVPN profiles connect directly to the configured port and skip the matcher
            // exchange entirely.
            switch (Constants.VPN_TYPE.values()[cfg.mType]) {
                case OPENVPN_UDP:
                case OPENVPN_TCP:
                case EASYVPN_OVPN:
                    this.pun_rmtport = cfg.mPort;
                    this.errno = Constants.VPNMATCHERERROR.Normal;
                    return;
            }
            // The first four characters of the MAC extend the header and the rest serve as the
            // client device id, so macAddr must be set and at least four characters long here.
            this.pun_header += macAddr.substring(0,4);
            this.pun_rmtdeviceid = cfg.mRemoteID;
            this.pun_clideviceid = macAddr.substring(4);

            DatagramSocket socket = null;

            try {
                // The local port is remembered so that the second socket below sends from the same
                // port the matcher saw.
                socket = new DatagramSocket(Constants.OPENVPN_PORT);
                this.pun_cliport = socket.getLocalPort();

                socket.setSoTimeout(Constants.VPN_MATCHER_TIMEOUT);
                // ask the matcher for the peer's public address
                byte[] message = GetQueryData(2);
                DatagramPacket packet = new DatagramPacket(message, message.length, InetAddress.getByName(this.pun_rmtaddr), cfg.mPort);

                socket.send(packet);
                try {
                    // The reply is read into the query's own buffer, so at most the query's length
                    // is received before it is decoded.
                    socket.receive(packet);
                    ParseData(packet.getData());
                } catch (Exception e) {
                    this.errno = Constants.VPNMATCHERERROR.Timeout;
                    e.printStackTrace();
                }
                socket.disconnect();
                socket.close();
                // A new socket bound to the same local port sends the second packet, so it leaves
                // from the port the matcher saw.
                socket = new DatagramSocket(this.pun_cliport);

                socket.setSoTimeout(Constants.VPN_MATCHER_TIMEOUT);

                // punch a hole towards the peer from the same local port
                message = GetQueryData(5);
                // Goes to the address and port decoded from the matcher reply, or the original
                // host and port if that reply timed out.
                packet = new DatagramPacket(message, message.length, InetAddress.getByName(this.pun_rmtaddr), this.pun_rmtport);

                socket.send(packet);
                try {
                    socket.receive(packet);
                } catch (Exception e) {
                    this.errno = Constants.VPNMATCHERERROR.Timeout;
                    e.printStackTrace();
                }
                socket.disconnect();
                // A null errno here means both exchanges succeeded.
                if (null == this.errno)
                    this.errno = Constants.VPNMATCHERERROR.Normal;
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O error before any other outcome is reported as NoInstallOPENVPN; after an
                // earlier timeout, only an address-in-use message changes the result, to
                // PortAlreadyUse.
                if (null == this.errno)
                    this.errno = Constants.VPNMATCHERERROR.NoInstallOPENVPN;
                else if (Objects.requireNonNull(e.getMessage()).contains("EADDRINUSE"))
                    this.errno = Constants.VPNMATCHERERROR.PortAlreadyUse;
            }
            if (null != socket)
                socket.close();
        }

        /**
         * Masks each byte with a fresh random byte and stores the masks after the masked bytes, so
         * the receiver can undo it.
         */
        private byte[] XorEncrypt(byte[] data) {

            byte[] ret = new byte[Constants.VPN_MATCHER_LEN40];
            for (int i = 0; i < Constants.VPN_MATCHER_LEN20; i++) {
                byte r = (byte) (Math.random() * 100);
                ret[Constants.VPN_MATCHER_LEN20 + i] = r;
                ret[i] = (byte) (data[i] ^ r);
            }
            return ret;
        }

        /**
         * Undoes XorEncrypt in place by XORing each byte with its stored mask.
         */
        private byte[] XorDecrypt(byte[] data) {

            for (int i = 0; i < Constants.VPN_MATCHER_LEN20; i++) {
                data[i] ^= data[Constants.VPN_MATCHER_LEN20 + i];
            }
            return data;
        }

        /**
         * Builds a hex string of header, four-digit type, four-digit 1, both device ids and
         * eight-digit 1, padded on the right with '0' to at least 40 characters, then decodes and
         * masks it.
         */
        private byte[] GetQueryData(int ICType) {

            return XorEncrypt(decodeHex(String.format("%-40s",
                    this.pun_header + String.format("%04d",ICType)
                            + String.format("%04d",1)
                            + this.pun_clideviceid +
                            this.pun_rmtdeviceid + String.format("%08d",1))
                    .replace(" ", "0")));
        }

        /**
         * After unmasking, bytes 12 to 15 form the peer IPv4 address and bytes 16 and 17 a
         * big-endian port, e.g. 0x1F, 0x90 gives 8080.
         */
        private void ParseData(byte[] data) {

            byte[] plain = XorDecrypt(data);
            this.pun_rmtaddr = String.format("%d.%d.%d.%d", plain[12]&0xFF,
                    plain[13]&0xFF,
                    plain[14]&0xFF,
                    plain[15]&0xFF);

            this.pun_rmtport = ((plain[16]&0xFF) << 8) | plain[17]&0xFF;
        }

        /**
         * Renders the config text: protocol, optional local binding, the resolved remote, extra
         * options, cipher and HMAC, inline credentials, then the certificate text as given.
         */
        public String getConfigFileContent(MainActivity.ProfileConfig cfg) {
            String strCfg, proto, mIP = "", options = "";

            switch (Constants.VPN_TYPE.values()[cfg.mType]) {
                default:
                    proto = Constants.PROTOCOL.UDP.value;
                    break;
                case OPENVPN_TCP:
                    proto = Constants.PROTOCOL.TCP.value;
                    break;
                case VPNMATCHER:
                    proto = Constants.PROTOCOL.UDP.value;
                    try {
                        byte[] ipv4bytes = BigInteger.valueOf (
                             ((WifiManager) MainActivity.getInstance()
                                .getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                                    getConnectionInfo().getIpAddress()).toByteArray();
                        ArrayUtils.reverse(ipv4bytes);
                        // If the byte array is not four long, for example when a zero top byte
                        // drops out, this throws, the catch leaves mIP empty and the interface
                        // scan runs.
                        mIP = InetAddress.getByAddress(ipv4bytes).getHostAddress();
                    } catch (Exception ignore) {}

                    if (mIP.isEmpty()) {
                        InetAddress inetAddress;

                        try {
                            out:
                            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                    inetAddress = enumIpAddr.nextElement();
                                    if (!inetAddress.isLoopbackAddress() && Objects.requireNonNull(inetAddress.getHostAddress()).contains(".")) {
                                        mIP = inetAddress.getHostAddress();
                                        break out;
                                    }
                                }
                            }
                            if (!mIP.isEmpty())
                                options = "float\nlocal " + mIP + "\n";
                        } catch (Exception ignore) {}
                    }
                break;
            }
            // A value of 1 makes OpenVPN route all traffic through the tunnel.
            if (1 == cfg.mDefaultGW) {
                options += "redirect-gateway autolocal def1\n";
            }
            strCfg = "client\ndev tun\nproto " + proto + "\ncompat-mode 2.3.0\n"
                    + (Constants.VPN_TYPE.values()[cfg.mType] == Constants.VPN_TYPE.VPNMATCHER &&
                    !mIP.isEmpty() ? "local " + mIP + "\n" : "") +
                    "remote " + this.pun_rmtaddr + " " + this.pun_rmtport + "\n" +
                    options + "cipher " + cfg.mCipher + "\nauth " + cfg.mHMAC + "\n" +
                    "auth-nocache\n" +
                    (cfg.mUsername.isEmpty() || cfg.mPassword.isEmpty() ? "" :
                     "<auth-user-pass>\n" + cfg.mUsername + "\n" + cfg.mPassword + "\n</auth-user-pass>\n") +
                    cfg.mCertificate;

            return strCfg;
        }
    }

    /**
     * Issues the request from the constructor and returns at once; data and responseMessage are
     * filled in later by the callback.
     */
    public static class GetList {
        public RequestQueue queue;
        public String responseMessage = "";
        public static ArrayList<HashMap<String, String>> data;

        public GetList(String mSourceServer, String item, String mMac) {
            String strProtocol = "http://";

            // Also replaces the shared MAC used by later matcher queries.
            macAddr = mMac.replaceAll(":", "");
            queue = Volley.newRequestQueue(MainActivity.getInstance());

            if (mSourceServer.equals("matcher.example")) {
                strProtocol = Constants.VPN_MATCHER_PROTOCOL;
            }

            final StringRequest stringRequest = new StringRequest(Request.Method.GET, strProtocol + mSourceServer + Constants.VPN_MATCHER_GETLISTURI + macAddr.replaceAll(":", "").toLowerCase() + "/" + item,
                    response -> {
                        // Each instance makes one request, so its queue is stopped on the first
                        // response or error.
                        queue.stop();
                        int start = response.indexOf("[");
                        data = new ArrayList<>();

                        // Requires a '[' after the first character; the array runs from there up
                        // to the response's final character, which is dropped.
                        if (start > 0) {
                            try {
                                // Parse the JSON array of entries
                                JSONArray entries = new JSONArray(response.substring(start, response.length() - 1));
                                for (int i = 0; i < entries.length(); i++) {
                                    // Only entries whose fifth element is 1 are kept, each as
                                    // name, mac, net and model.
                                    if (entries.getJSONArray(i).optInt(4) != 1) continue;
                                    HashMap<String, String> router = new HashMap<>();
                                    router.put("name", entries.getJSONArray(i).optString(0));
                                    router.put("mac", entries.getJSONArray(i).optString(1));
                                    router.put("net", entries.getJSONArray(i).optString(2));
                                    router.put("model", entries.getJSONArray(i).optString(3));
                                    data.add(router);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                responseMessage = e.getMessage();
                            }
                        } else {
                            // Without an array, the response is treated as an error: the first
                            // single-quoted word if present, otherwise the whole text, followed by
                            // the MAC in brackets.
                            final String regex = ".*'(\\w+)'.*";
                            final Pattern pattern = Pattern.compile(regex);
                            final Matcher matcher = pattern.matcher(response);
                            responseMessage = matcher.matches() ? matcher.group(1) : response;
                            responseMessage += " [" + macAddr + "]";
                        }
                    },
                    error -> {
                        queue.stop();
                        String errMsg = error.getMessage();
                        if (null != errMsg)
                            Log.d("DEBUG", errMsg);
                    });

            queue.add(stringRequest);
        }
    }
}
