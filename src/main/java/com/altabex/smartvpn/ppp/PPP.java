/*
 * Carries the PPP layer of an SSTP tunnel over a socket. The constructor builds LCP and IPCP
 * negotiation machines from option lists and wraps the socket output in a buffered writer.
 * writePpp dispatches each received packet: PPP_IPV4_DATA goes to the VPN service, LCP and IPCP
 * frames to their machines, PAP and CHAP to the authentication handlers, and CCP to a rejection.
 * Replies are PPP frames inside SSTP data packets written to that writer. Authentication success
 * brings IPCP up and clears needauth; failure sets service flags, shows a toast and stops the
 * service.
 */
package com.altabex.smartvpn.ppp;

import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.R;
import com.altabex.smartvpn.UpdateUIMessage;
import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.utils.Constants;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

public class PPP
{
    private final String username;
    private final String password;
    private final int dnstype;
    private final String specifiedIP;
    private final String specifiedDNS;
    private BufferedOutputStream writer;
    private PppNegotiationFsm lcpFsm;
    private PppNegotiationFsm ipcpFsm;
    /**
     * Identifier for outgoing PAP requests; it starts at 1 and each send post-increments it.
     */
    private byte identifier;
    /**
     * Static, so it is shared by every instance and never reset here; as a byte it wraps from 127
     * to -128.
     */
    private static byte PPPIdentifierCounter;
    /**
     * Static counter for writeSSTPRequest messages; each constructor call resets it to 0 for all
     * instances.
     */
    private static int request_count;
    /**
     * While this is true and the peer asks for PAP, IPCP frames trigger another PAP request
     * instead of being processed; an authentication success clears it.
     */
    private boolean needauth;

    public PPP(Socket socket, String username, String password, int dnstype, String specifiedIP, String specifiedDNS)
    {
        // Initialize parameters
        this.username = username;
        this.password = password;
        this.dnstype = dnstype;
        this.specifiedIP = specifiedIP;
        this.specifiedDNS = specifiedDNS;
        this.identifier = 1;
        request_count = 0;
        needauth = true;

        // Initialize LCP and IPCP finite state machines
        initLcpFsm();
        initIpcpFsm();

        // If the socket's output stream can't be obtained, the exception is dropped and writer
        // stays null, so later writes throw.
        try {
            writer = new BufferedOutputStream(socket.getOutputStream());
        } catch (Exception e) {
        }
    }

    /**
     * Events for any protocol other than IPCP and LCP are ignored.
     */
    public void runFSM(Constants.Events event, short network_protocol) {
        switch (network_protocol) {
            case Constants.PPP_IPCP:
                ipcpFsm.run(event);
                break;
            case Constants.PPP_LCP:
                lcpFsm.run(event);
                break;
        }
    }

    /**
     * Pre-increment, so the first call returns 1 and getCurrentIdentifier then also returns 1.
     */
    public static byte getNewIdentifier() {
        return ++PPPIdentifierCounter;
    }

    public static byte getCurrentIdentifier() {
        return PPPIdentifierCounter;
    }

    /**
     * The caller must leave the first eight bytes of data free for the header and place length
     * payload bytes after them. The length field holds length + 4, the payload plus the four PPP
     * bytes FF 03 00 21 (IPv4 protocol 0x0021). A 100-byte payload gives 0x00 0x68, and 108 bytes
     * are written in total.
     */
    public void writeIpPacket(byte[] data, int length) throws Exception {
        // Fill the header
        data[0] = 0x00;
        data[1] = 0x00;
        // Length
        data[2] = (byte) ((length + 4) >> 8 & 0xFF);
        data[3] = (byte) ((length + 4) & 0xFF);
        // Address Field
        data[4] = (byte) 0xFF;
        // Control Field
        data[5] = (byte) 0x03;
        // Protocol Field
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x21;
        // Write the packet to SSL socket stream
        writer.write(data, 0, length + 8);
        writer.flush();
    }

    public void writeSSTPRequest() throws Exception {
        // A 4-byte header whose length field is 0x10 (16), then a body with the ASCII text
        // "REQUEST n" copied at offset 4 and the rest left zero. The first call sends "REQUEST 0"
        // and bumps the counter to 1.
        byte[] data = new byte[20];
        // Command
        data[0] = Constants.SSTP_CMD_REQUEST;
        // Reserved
        data[1] = 0x00;
        // Length
        data[2] = 0x00;
        data[3] = (byte) 0x10;

        String message = "REQUEST " + request_count;
        request_count++;
        System.arraycopy(message.getBytes(), 0, data, 4, message.length());
        // Write the packet to SSL socket stream
        writer.write(data);
        writer.flush();
    }

    public String getLocalIP() {
        // Formats the IP address option currently held in the IPCP machine's local list.
        PppControlOption option = ipcpFsm.getLocalOption(Constants.PPP_IPCP_CONFIG_IP_ADDR);
        return BytesUtilities.getIpAddress(option.data.array());
    }

    public String getRemoteIP() {
        PppControlOption option = ipcpFsm.getRemoteOption(Constants.PPP_IPCP_CONFIG_IP_ADDR);
        return BytesUtilities.getIpAddress(option.data.array());
    }

    public String getLocalDNS() {
        // Any exception while reading or formatting the DNS option yields an empty string.
        String output = "";
        try {
            PppControlOption option = ipcpFsm.getLocalOption(Constants.PPP_IPCP_CONFIG_DNS_ADDR);
            output = BytesUtilities.getIpAddress(option.data.array());
        } catch (Exception e) {

        }
        return output;
    }

    public int getRemoteMRU() {
        // Throws NullPointerException if LCP has no remote MRU option; otherwise the first two
        // bytes are read big-endian as a signed short, so 05 DC gives 1500.
        PppControlOption option = Objects.requireNonNull(lcpFsm.getRemoteOption(Constants.PPP_LCP_CONFIG_MRU));
        return ByteBuffer.wrap(option.data.array()).getShort();
    }

    private void initLcpFsm() {

        // Each machine gets three lists (defaults, initial local options and initial remote
        // options), handed to PppNegotiationFsm in the order local, remote, default.
        ArrayList<PppControlOption> defaultOptions = new ArrayList<>();
        ArrayList<PppControlOption> localOptions = new ArrayList<>();
        ArrayList<PppControlOption> remoteOptions = new ArrayList<>();

        // --- Default local options ---
        // MRU: 1280 bytes
        defaultOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_MRU, BytesUtilities.toByteArray("0500")));

        // --- Initial local options ---
        // MRU: 1280 bytes
        localOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_MRU, BytesUtilities.toByteArray("0500")));

        // --- Initial remote options ---
        // Magic number
        remoteOptions.add(new PppControlOption(Constants.PPP_LCP_MAGIC_NUM, new byte[0]));
        // Authentication protocols: PAP, MS-CHAPv2, MS-CHAPv1
        remoteOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_AUTH_PROTO, BytesUtilities.toByteArray("C023")));
        remoteOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_AUTH_PROTO, BytesUtilities.toByteArray("C22381")));
        remoteOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_AUTH_PROTO, BytesUtilities.toByteArray("C22380")));
        // MRU
        remoteOptions.add(new PppControlOption(Constants.PPP_LCP_CONFIG_MRU, new byte[0]));

        // --- LCP FSM ---
        Callable<Void> onOpenAction = () ->
        {
            // Send PAP authentication if the remote LCP options require it
            if (PacketUtilities.isPapRequired(lcpFsm.getRemoteOptions()))
            {
                needauth=true;
                // Waits 100 ms before the request; identifier++ sends the current value, so the
                // first request uses 1.
                Thread.sleep(100);
                sendPapRequest(identifier++);
            }
            return null;
        };
        // onOpenAction reads the lcpFsm field when it runs, so it depends on this assignment
        // having been made.
        lcpFsm = new PppNegotiationFsm(Constants.PPP_LCP, onOpenAction, localOptions, remoteOptions, defaultOptions);
    }

    private void initIpcpFsm() {

        ArrayList<PppControlOption> defaultOptions = new ArrayList<>();
        ArrayList<PppControlOption> localOptions = new ArrayList<>();
        ArrayList<PppControlOption> remoteOptions = new ArrayList<>();

        String requestedIP;
        String requestedDNS;
        boolean requestIP;
        boolean useDNS;

        switch (dnstype) {
            case Constants.DNS_TYPE_MANUAL -> {
                requestedIP = specifiedIP;
                requestedDNS = specifiedDNS;
                requestIP = true;
                useDNS = true;
            }
            case Constants.DNS_TYPE_MANUAL_ONLY -> {
                requestedIP = "0.0.0.0";
                requestedDNS = specifiedDNS;
                requestIP = false;
                useDNS = true;
            }
            default -> {
                requestedIP = "0.0.0.0";
                requestedDNS = "0.0.0.0";
                requestIP = false;
                useDNS = false;
            }
        }

        // --- Default local options ---
        if (useDNS) {
            // Added only when useDNS is set; otherwise the default list stays empty.
            defaultOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_IP_ADDR, BytesUtilities.ipAsBytes(requestedDNS), requestIP));
            defaultOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_DNS_ADDR, BytesUtilities.ipAsBytes(requestedDNS), requestIP));
        }

        // --- Initial local options ---
        localOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_IP_ADDR, BytesUtilities.ipAsBytes(requestedIP), requestIP));
        localOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_DNS_ADDR, BytesUtilities.ipAsBytes(requestedDNS), requestIP));

        // --- Initial remote options ---
        remoteOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_DNS_ADDR, BytesUtilities.ipAsBytes(requestedDNS), useDNS));
        remoteOptions.add(new PppControlOption(Constants.PPP_IPCP_CONFIG_IP_ADDR, BytesUtilities.ipAsBytes(requestedIP), useDNS));

        // --- IPCP FSM ---
        Callable<Void> onOpenAction = () -> null;
        // IPCP gets a no-op action; this class brings IPCP up itself with Up and Open after
        // authentication.
        ipcpFsm = new PppNegotiationFsm(Constants.PPP_IPCP, onOpenAction, localOptions, remoteOptions, defaultOptions);
    }

    public boolean isTunnelUp() {
        // True only when both LCP and IPCP report Opened.
        if (lcpFsm.getCurrentState() != Constants.States.Opened) return false;
        return ipcpFsm.getCurrentState() == Constants.States.Opened;
    }

    /**
     * Handles one packet received from the tunnel; a null packet or one shorter than four bytes is
     * dropped.
     */
    public void writePpp(byte[] packetData, int length)
    {
        if (length < 4 || packetData == null) return;

        // Any exception in parsing, state handling or writing silently ends the handling of this
        // packet.
        try
        {
            // Bytes 2 and 3 form a big-endian 16-bit protocol number, with byte 3 masked so it
            // adds as unsigned; data packets skip frame parsing.
            if (((packetData[2] << 8) | (packetData[3] & 0xff)) == Constants.PPP_IPV4_DATA)
            {
                // Passes the length minus the four leading bytes.
                SSLTunnelVpnService.write(packetData, length - 4);
            }
            else
            {
                PppFrame pppFrame = PacketUtilities.parsePppFrame(packetData, 0, length);
                // Protocols other than these five are ignored.
                switch (pppFrame.protocol)
                {
                    case Constants.PPP_LCP:
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        lcpFsm.run(controlFrame);
                        break;
                    }

                    case Constants.PPP_IPCP:
                    {
                        // Send PAP authentication if it is still pending
                        if (needauth && PacketUtilities.isPapRequired(lcpFsm.getRemoteOptions()))
                        {
                            sendPapRequest(identifier++);
                        }
                        else
                        {
                            PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                            PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                            ipcpFsm.run(controlFrame);
                        }
                        break;
                    }

                    case Constants.PPP_PAP:
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        processPap(controlFrame);
                        break;
                    }

                    case Constants.PPP_CHAP:
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        processChap(controlFrame);
                        break;
                    }

                    case Constants.PPP_CCP:
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        rejectCcp(controlFrame);
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    private void rejectCcp(PppControlFrame inputFrame) throws Exception
    {
        // Replies with Configure-Reject, echoing the request's identifier and listing every option
        // the request carried, so all of them are rejected.
        PppFrame pppFrame = PacketUtilities.buildPppFrame(Constants.PPP_CCP);
        // Configure-Reject
        PppControlFrame controlFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_CONFIG_REJECT, inputFrame.identifier);
        // length - 4 leaves out the code, identifier and length fields that open a control frame.
        ArrayList<PppControlOption> rejectedOptions = PacketUtilities.parseControlOptions(inputFrame.data, inputFrame.length - 4);
        for (int i = 0; i < rejectedOptions.size(); i++) controlFrame.addControlOption(rejectedOptions.get(i));

        // Put the control frame into the PPP frame
        pppFrame.setInfo(controlFrame.toBytes().array());
        // Create SSTP Packet
        SstpPacket sstpPacket = PacketUtilities.buildSstpPacket(Constants.SSTP_CMD_DATA);
        // Push the PPP frame
        sstpPacket.setData(pppFrame.toBytes());
        // Send the SSTP packet back to remote server
        SstpUtilities.writePacket(this.writer, sstpPacket);
    }

    private Constants.AuthenticationMethods getChapAuthenticationMethod()
    {
        // Picks MS-CHAP v2 or v1 by comparing the peer's auth-protocol option with C22381 and
        // C22380; any other value falls back to v2.
        PppControlOption option = lcpFsm.getRemoteOption(Constants.PPP_LCP_CONFIG_AUTH_PROTO);
        byte[] chapMsV2 = BytesUtilities.toByteArray("C22381");
        byte[] chapMsV1 = BytesUtilities.toByteArray("C22380");
        if (Arrays.equals(option.data.array(), chapMsV2)) return Constants.AuthenticationMethods.MSCHAP2;
        else if (Arrays.equals(option.data.array(), chapMsV1)) return Constants.AuthenticationMethods.MSCHAP1;
        else return Constants.AuthenticationMethods.MSCHAP2;
    }

    private byte[] getChapAuthenticationResponse(ChapFrame chapFrame)
    {
        Constants.AuthenticationMethods selectedAuthenticationMethod = getChapAuthenticationMethod();
        switch (selectedAuthenticationMethod)
        {
            case MSCHAP2:
                return MsChap.doMsChapV2(username.getBytes(), password.getBytes(), chapFrame.value.array());
            default:
                // The v1 response is built from the password and the challenge only; the username
                // is not used.
                return MsChap.doMsChapV1(password.getBytes(), chapFrame.value.array());
        }
    }

    private void processPap(PppControlFrame controlFrame)
    {
        // Codes other than success and failure are ignored.
        switch (controlFrame.code)
        {
            case Constants.PPP_PAP_SUCCESS: // Authenticate-Ack
            {
                // PAP authentication succeeded. Bring IPCP up
                ipcpFsm.run(Constants.Events.Up);
                // Up is run before Open on IPCP; needauth is cleared afterwards so that later IPCP
                // frames reach the machine.
                ipcpFsm.run(Constants.Events.Open);
                needauth = false;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNAuthenticated,null));
                break;
            }
            case Constants.PPP_PAP_FAILURE: // Authenticate-Nak
                // Zeroes the service's retry time and marks authentication as failed before
                // stopping the service.
                SSLTunnelVpnService.mRetryTime = 0;
                SSLTunnelVpnService.mAuthFailed = true;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessage,MainActivity.getInstance().getString(R.string.status_authenticatefail)));
                SSLTunnelVpnService.getInstance().stopSelf();
                break;
        }
    }

    /**
     * Sends the username and password as a PAP Authenticate-Request with the given identifier,
     * wrapped in a PPP frame inside an SSTP data packet.
     */
    private void sendPapRequest(byte identifier) throws Exception
    {
        PppFrame pppFrame = PacketUtilities.buildPppFrame(Constants.PPP_PAP);
        // Authenticate-Request
        PppControlFrame controlFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_PAP_REQUEST, identifier);
        PapFrame papFrame = new PapFrame();
        papFrame.setName(username.getBytes());
        papFrame.setPass(password.getBytes());
        controlFrame.addData(papFrame.toBytes());

        // Put the control frame into the PPP frame
        pppFrame.setInfo(controlFrame.toBytes().array());
        // Create SSTP Packet
        SstpPacket sstpPacket = PacketUtilities.buildSstpPacket(Constants.SSTP_CMD_DATA);
        // Push the PPP frame
        sstpPacket.setData(pppFrame.toBytes());
        // Send the SSTP packet back to remote server
        SstpUtilities.writePacket(this.writer, sstpPacket);
    }

    private void processChap(PppControlFrame controlFrame) throws Exception
    {
        // Success, challenge and failure are handled; other codes are ignored.
        switch (controlFrame.code)
        {
            case Constants.PPP_CHAP_SUCCESS:
            {
                // CHAP authentication succeeded. Bring IPCP up
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNAuthenticated,null));

                // Unlike processPap, this path notifies the UI before IPCP is brought up.
                ipcpFsm.run(Constants.Events.Up);
                ipcpFsm.run(Constants.Events.Open);
                needauth = false;
                break;
            }

            case Constants.PPP_CHAP_CHALLENGE:
            {
                // The challenge value is taken from the frame data and passed to the MS-CHAP
                // routine chosen from the LCP auth option.
                ChapFrame chapFrame = PacketUtilities.parseChapFrame(controlFrame.data, controlFrame.code);
                // Create PPP frame
                PppFrame pppFrame = PacketUtilities.buildPppFrame(Constants.PPP_CHAP);
                // Response
                PppControlFrame outFrame = PacketUtilities.buildPppControlFrame(Constants.PPP_CHAP_RESPONSE, controlFrame.identifier);
                ChapFrame outChapFrame = new ChapFrame();
                // The name is the username; setValue must run before toBytes so that vlength
                // covers the response.
                outChapFrame.setName(username.getBytes());
                outChapFrame.setValue(getChapAuthenticationResponse(chapFrame));
                outFrame.addData(outChapFrame.toBytes());

                // Put the control frame into the PPP frame
                pppFrame.setInfo(outFrame.toBytes().array());
                // Create SSTP Packet
                SstpPacket sstpPacket = PacketUtilities.buildSstpPacket(Constants.SSTP_CMD_DATA);
                // Push the PPP frame
                sstpPacket.setData(pppFrame.toBytes());
                // Send the SSTP packet back to remote server
                SstpUtilities.writePacket(this.writer, sstpPacket);
                break;
            }

            case Constants.PPP_CHAP_FAILURE:
            {
                // Same failure handling as a PAP Authenticate-Nak.
                SSLTunnelVpnService.mRetryTime = 0;
                SSLTunnelVpnService.mAuthFailed = true;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessage,MainActivity.getInstance().getString(R.string.status_authenticatefail)));
                SSLTunnelVpnService.getInstance().stopSelf();
                break;
            }
        }
    }

}
