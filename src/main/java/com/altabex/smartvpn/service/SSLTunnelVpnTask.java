/*
 * Runs one SSL tunnel session on its own thread: it sends an HTTP CONNECT with Basic credentials
 * over the given socket, requires a 200 status line, then starts PPP LCP and feeds each received
 * data frame to the PPP engine until the service flags a disconnect or the peer closes. Other code
 * reaches the running session through the static getInstance, to send IP packets and keepalive
 * requests, to read the negotiated addresses as a parameter string, or to close PPP. The
 * constructor must run before start(), since it opens the streams and registers the instance.
 */
package com.altabex.smartvpn.service;

import android.util.Base64;
import android.util.Log;

import com.altabex.smartvpn.ppp.BytesUtilities;
import com.altabex.smartvpn.ppp.PPP;
import com.altabex.smartvpn.utils.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSLTunnelVpnTask extends Thread {
    private static final String TAG = "SSLTunnelVpnTask";
    /**
     * Shared with the PPP engine, which receives the same socket in the constructor.
     */
    private Socket mSocket;
    private BufferedInputStream reader;
    public BufferedOutputStream writer;
    public String mDNS1, mIP1;

    /**
     * Holds the most recently constructed task; clearInstance is the only thing that resets it.
     */
    private static SSLTunnelVpnTask this_instance = null;

    private final PPP ppp;

    public SSLTunnelVpnTask(Socket socket, String username, String password,
                            int dnsType, String specifiedIP, String specifiedDNS) {
        // Stream errors are only printed, so the PPP engine is still built and run() will fail
        // later on the null streams.
        try {
            mSocket = socket;
            writer = new BufferedOutputStream(mSocket.getOutputStream());
            reader = new BufferedInputStream(mSocket.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ppp = new PPP(mSocket, username, password, dnsType, specifiedIP, specifiedDNS);
        this_instance = this;
    }

    public static SSLTunnelVpnTask getInstance() {
        return this_instance;
    }

    public static void clearInstance() { this_instance = null; }

    /**
     * IPCP is closed before LCP so the network layer goes down before the link beneath it.
     */
    public void closePppConnection() {
        ppp.runFSM(Constants.Events.Close, Constants.PPP_IPCP);
        ppp.runFSM(Constants.Events.Close, Constants.PPP_LCP);
    }

    public boolean isConnected() {
        return ppp.isTunnelUp();
    }

    @Override
    public void run() {
        int length;

        try {
            Log.i(TAG, "Starting");
            // Short-circuit order matters: the hello is sent only when the service exists, and the
            // status line is read only after a successful hello; any failure shuts the tunnel down
            // without starting PPP.
            if (null == SSLTunnelVpnService.getInstance() || !sendHelloMessage() || 200 != getResponseCode()) {
                if (null != SSLTunnelVpnService.getInstance())
                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                return;
            }
            // LCP gets Up and then Open, which starts link negotiation; later layers are driven by
            // the PPP engine.
            ppp.runFSM(Constants.Events.Up, Constants.PPP_LCP);
            ppp.runFSM(Constants.Events.Open, Constants.PPP_LCP);

            // The buffer is larger than the 1500 bytes read at once, leaving spare room.
            byte[] msgBuf = new byte[1505];
            while (false == SSLTunnelVpnService.doDisconnect) {
                try {
                    if (0 < (length = reader.read(msgBuf, 0, 1500))) {
                        // The first byte of each read selects the frame kind; a read is treated as
                        // exactly one frame.
                        switch (msgBuf[0]) {
                            case Constants.SSTP_CMD_DATA:
                                // data: strip the 4-byte header and hand the payload to PPP
                                if (length < 4)
                                    break;
                                length -= 4;
                                System.arraycopy(msgBuf, 4, msgBuf, 0, length);
                                ppp.writePpp(msgBuf, length);
                                break;
                            case Constants.SSTP_CMD_REQUEST:
                                break;
                            case Constants.SSTP_CMD_REPLY:
                                // A reply to a keepalive request clears the service's missed-reply
                                // counter.
                                SSLTunnelVpnService.mNoReplyCount = 0;
                                break;
                            default:
                                // An unknown frame kind shuts the tunnel down, but the loop keeps
                                // reading until doDisconnect is set or the stream ends.
                                if (null != SSLTunnelVpnService.getInstance())
                                    SSLTunnelVpnService.getInstance().ShutDownTunnel();
                                break;
                        }
                    } else if (length < 0) {
                        break; // the server closed the connection
                    }
                } catch (Exception noData) {
                    wait(1000);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Got " + e);
        }
        // Runs on every exit path, so a dropped session is always torn down and, if enabled,
        // reconnected.
        try {
            if (null != SSLTunnelVpnService.getInstance())
                SSLTunnelVpnService.getInstance().ShutDownTunnel();
            if (SSLTunnelVpnService.autoReconn)
                SSLTunnelVpnService.AutoReconnect();
        } catch (Exception ignore) {
        }
        Log.i(TAG, "Exiting");
    }

    private boolean sendHelloMessage() {
        boolean result = false;
        try {
            String mServer = SSLTunnelVpnService.getmServer();
            if (null != mServer) {
                String userPswd = SSLTunnelVpnService.getmUsername() + ":" + SSLTunnelVpnService.getmPassword();
                // NO_WRAP keeps the Base64 of "user:password" on one header line; the blank line
                // ends the request.
                String hello = "CONNECT / HTTP/1.0\r\nHost:" + mServer + "\r\nAgent: " + Constants.CLIENT_NAME + "\r\n" +
                        "Authorization: Basic " + Base64.encodeToString(userPswd.getBytes(),
                                                Base64.NO_WRAP) + "\r\n\r\n";
                writer.write(hello.getBytes());
                writer.flush();
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // False when no server is configured or the write fails.
        return result;
    }

    /**
     * Parses only the first line, e.g. "HTTP/1.0 200 Connection established" yields 200; no match,
     * a null line or any error yields 0.
     */
    private int getResponseCode() {
        int result = 0;
        try {
            BufferedReader breader = new BufferedReader(new InputStreamReader(reader));
            Pattern r = Pattern.compile("HTTP/[\\d.]+ (\\d+).*");
            Matcher m = r.matcher(breader.readLine());
            if (m.matches())
                result = Integer.parseInt(Objects.requireNonNull(m.group(1)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void writeIpPacket(byte[] buf, int length) throws Exception {
        ppp.writeIpPacket(buf, length);
    }

    public void writeRequestPacket() throws Exception {
        ppp.writeSSTPRequest();
    }

    public String getParameters() {
        final String defaultGW = "0.0.0.0,0";
        String parameters, DNS, DefaultGw;

        try {
            // Any other DNS type keeps whatever mDNS1 and mIP1 held before.
            switch (SSLTunnelVpnService.getmDNSType()) {
                case Constants.DNS_TYPE_AUTO: // negotiated DNS and IP
                    mDNS1 = ppp.getLocalDNS();
                    mIP1 = ppp.getLocalIP();
                    break;
                case Constants.DNS_TYPE_MANUAL: // configured DNS and IP
                    mDNS1 = SSLTunnelVpnService.getmDNS1();
                    mIP1 = SSLTunnelVpnService.getmIP1();
                    break;
                case Constants.DNS_TYPE_MANUAL_ONLY: // configured DNS, negotiated IP
                    mDNS1 = SSLTunnelVpnService.getmDNS1();
                    mIP1 = ppp.getLocalIP();
                    break;
            }
        } catch (Exception ignore) {}

        // A value of 1 routes everything through the tunnel; otherwise only the subnet derived
        // from the remote address is routed.
        if (1 == SSLTunnelVpnService.getmDefaultGw()) {
            DefaultGw = defaultGW;
        } else {
            DefaultGw = BytesUtilities.defaultSubnetMask(ppp.getRemoteIP());
        }

        // An empty or all-zero DNS address leaves out the d entry altogether.
        if (mDNS1.isEmpty() || mDNS1.equals("0.0.0.0")) {
            DNS = "";
        } else {
            DNS = "d," + mDNS1 + " ";
        }

        parameters = "m," + ppp.getRemoteMRU() + " a," + mIP1 + ",32 " + DNS +
                "r," + DefaultGw;

        if (1 != SSLTunnelVpnService.getmDefaultGw()) {
            if (null != SSLTunnelVpnService.getmRoute() && !SSLTunnelVpnService.getmRoute().isEmpty())
                parameters += " r," + SSLTunnelVpnService.getmRoute().replace(" ", "").replace('/',',');
        }
        return parameters;
    }

    public String getRemoteIP() { return ppp.getRemoteIP(); }
}
