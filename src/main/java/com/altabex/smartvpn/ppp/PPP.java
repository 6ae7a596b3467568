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
    private byte identifier;
    private static byte PPPIdentifierCounter;
    private static int request_count;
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

        try {
            writer = new BufferedOutputStream(socket.getOutputStream());
        } catch (Exception e) {
        }
    }

    public void runFSM(Constants.Events event, short network_protocol) {
        switch (network_protocol) {
            case (short) 0x8021: // IPCP
                ipcpFsm.run(event);
                break;
            case (short) 0xC021: // LCP
                lcpFsm.run(event);
                break;
        }
    }

    public static byte getNewIdentifier() {
        return ++PPPIdentifierCounter;
    }

    public static byte getCurrentIdentifier() {
        return PPPIdentifierCounter;
    }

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
        byte[] data = new byte[20];
        // Version
        data[0] = 0x02;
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
        PppControlOption option = ipcpFsm.getLocalOption((byte) 0x03);
        return BytesUtilities.getIpAddress(option.data.array());
    }

    public String getRemoteIP() {
        PppControlOption option = ipcpFsm.getRemoteOption((byte) 0x03);
        return BytesUtilities.getIpAddress(option.data.array());
    }

    public String getLocalDNS() {
        String output = "";
        try {
            PppControlOption option = ipcpFsm.getLocalOption((byte) 0x81);
            output = BytesUtilities.getIpAddress(option.data.array());
        } catch (Exception e) {

        }
        return output;
    }

    public int getRemoteMRU() {
        PppControlOption option = Objects.requireNonNull(lcpFsm.getRemoteOption((byte) 0x01));
        return ByteBuffer.wrap(option.data.array()).getShort();
    }

    private void initLcpFsm() {

        ArrayList<PppControlOption> defaultOptions = new ArrayList<>();
        ArrayList<PppControlOption> localOptions = new ArrayList<>();
        ArrayList<PppControlOption> remoteOptions = new ArrayList<>();

        // --- Default local options ---
        // MRU: 1280 bytes
        defaultOptions.add(new PppControlOption((byte) 0x01, BytesUtilities.toByteArray("0500")));

        // --- Initial local options ---
        // MRU: 1280 bytes
        localOptions.add(new PppControlOption((byte) 0x01, BytesUtilities.toByteArray("0500")));

        // --- Initial remote options ---
        // Magic number
        remoteOptions.add(new PppControlOption((byte) 0x05, new byte[0]));
        // Authentication protocols: PAP, MS-CHAPv2, MS-CHAPv1
        remoteOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.toByteArray("C023")));
        remoteOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.toByteArray("C22381")));
        remoteOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.toByteArray("C22380")));
        // MRU
        remoteOptions.add(new PppControlOption((byte) 0x01, new byte[0]));

        // --- LCP FSM ---
        Callable<Void> onOpenAction = () ->
        {
            // Send PAP authentication if the remote LCP options require it
            if (PacketUtilities.isPapRequired(lcpFsm.getRemoteOptions()))
            {
                needauth=true;
                Thread.sleep(100);
                sendPapRequest(identifier++);
            }
            return null;
        };
        lcpFsm = new PppNegotiationFsm((short) 0xC021, onOpenAction, localOptions, remoteOptions, defaultOptions);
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
            case 1 -> {
                requestedIP = specifiedIP;
                requestedDNS = specifiedDNS;
                requestIP = true;
                useDNS = true;
            }
            case 2 -> {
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
            defaultOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.ipAsBytes(requestedDNS), requestIP));
            defaultOptions.add(new PppControlOption((byte) 0x81, BytesUtilities.ipAsBytes(requestedDNS), requestIP));
        }

        // --- Initial local options ---
        localOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.ipAsBytes(requestedIP), requestIP));
        localOptions.add(new PppControlOption((byte) 0x81, BytesUtilities.ipAsBytes(requestedDNS), requestIP));

        // --- Initial remote options ---
        remoteOptions.add(new PppControlOption((byte) 0x81, BytesUtilities.ipAsBytes(requestedDNS), useDNS));
        remoteOptions.add(new PppControlOption((byte) 0x03, BytesUtilities.ipAsBytes(requestedIP), useDNS));

        // --- IPCP FSM ---
        Callable<Void> onOpenAction = () -> null;
        ipcpFsm = new PppNegotiationFsm((short) 0x8021, onOpenAction, localOptions, remoteOptions, defaultOptions);
    }

    public boolean isTunnelUp() {
        if (lcpFsm.getCurrentState() != Constants.States.Opened) return false;
        return ipcpFsm.getCurrentState() == Constants.States.Opened;
    }

    public void writePpp(byte[] packetData, int length)
    {
        if (length < 4 || packetData == null) return;

        try
        {
            if (((packetData[2] << 8) | (packetData[3] & 0xff)) == 33)
            {
                byte[] cache = packetData;
                int len = length - 4;
                SSLTunnelVpnService.write(cache, len);
            }
            else
            {
                PppFrame pppFrame = PacketUtilities.parsePppFrame(packetData, 0, length);
                switch (pppFrame.protocol)
                {
                    case (short) 0xC021: // LCP
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        lcpFsm.run(controlFrame);
                        break;
                    }

                    case (short) 0x8021: // IPCP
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

                    case (short) 0xC023: // PAP
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        processPap(controlFrame);
                        break;
                    }

                    case (short) 0xC223: // CHAP
                    {
                        PppControlFrame controlFrame = PacketUtilities.parsePppControlFrame(pppFrame.information);
                        PacketUtilities.dumpPPPControlFrame(controlFrame, pppFrame.protocol);
                        processChap(controlFrame);
                        break;
                    }

                    case (short) 0x80FD: // CCP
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
        PppFrame pppFrame = PacketUtilities.buildPppFrame((short) 0x80FD);
        // Configure-Reject
        PppControlFrame controlFrame = PacketUtilities.buildPppControlFrame((byte) 4, inputFrame.identifier);
        ArrayList<PppControlOption> rejectedOptions = PacketUtilities.parseControlOptions(inputFrame.data, inputFrame.length - 4);
        for (int i = 0; i < rejectedOptions.size(); i++) controlFrame.addControlOption(rejectedOptions.get(i));

        // Put the control frame into the PPP frame
        pppFrame.setInfo(controlFrame.toBytes().array());
        // Create SSTP Packet
        SstpPacket sstpPacket = PacketUtilities.buildSstpPacket((byte) 0);
        // Push the PPP frame
        sstpPacket.setData(pppFrame.toBytes());
        // Send the SSTP packet back to remote server
        SstpUtilities.writePacket(this.writer, sstpPacket);
    }

    private Constants.AuthenticationMethods getChapAuthenticationMethod()
    {
        PppControlOption option = lcpFsm.getRemoteOption((byte) 0x03);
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
                return MsChap.doMsChapV1(password.getBytes(), chapFrame.value.array());
        }
    }

    private void processPap(PppControlFrame controlFrame)
    {
        switch (controlFrame.code)
        {
            case 2: // Authenticate-Ack
            {
                // PAP authentication succeeded. Bring IPCP up
                ipcpFsm.run(Constants.Events.Up);
                ipcpFsm.run(Constants.Events.Open);
                needauth = false;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNAuthenticated,null));
                break;
            }
            case 3: // Authenticate-Nak
                SSLTunnelVpnService.mRetryTime = 0;
                SSLTunnelVpnService.mAuthFailed = true;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessage,MainActivity.getInstance().getString(R.string.status_authenticatefail)));
                SSLTunnelVpnService.getInstance().stopSelf();
                break;
        }
    }

    private void sendPapRequest(byte identifier) throws Exception
    {
        PppFrame pppFrame = PacketUtilities.buildPppFrame((short) 0xC023);
        // Authenticate-Request
        PppControlFrame controlFrame = PacketUtilities.buildPppControlFrame((byte) 1, identifier);
        PapFrame papFrame = new PapFrame();
        papFrame.setName(username.getBytes());
        papFrame.setPass(password.getBytes());
        controlFrame.addData(papFrame.toBytes());

        // Put the control frame into the PPP frame
        pppFrame.setInfo(controlFrame.toBytes().array());
        // Create SSTP Packet
        SstpPacket sstpPacket = PacketUtilities.buildSstpPacket((byte) 0);
        // Push the PPP frame
        sstpPacket.setData(pppFrame.toBytes());
        // Send the SSTP packet back to remote server
        SstpUtilities.writePacket(this.writer, sstpPacket);
    }

    private void processChap(PppControlFrame controlFrame) throws Exception
    {
        switch (controlFrame.code)
        {
            case 3: // Success
            {
                // CHAP authentication succeeded. Bring IPCP up
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNAuthenticated,null));

                ipcpFsm.run(Constants.Events.Up);
                ipcpFsm.run(Constants.Events.Open);
                needauth = false;
                break;
            }

            case 1: // Challenge
            {
                ChapFrame chapFrame = PacketUtilities.parseChapFrame(controlFrame.data, controlFrame.code);
                // Create PPP frame
                PppFrame pppFrame = PacketUtilities.buildPppFrame((short) 0xC223);
                // Response
                PppControlFrame outFrame = PacketUtilities.buildPppControlFrame((byte) 2, controlFrame.identifier);
                ChapFrame outChapFrame = new ChapFrame();
                outChapFrame.setName(username.getBytes());
                outChapFrame.setValue(getChapAuthenticationResponse(chapFrame));
                outFrame.addData(outChapFrame.toBytes());

                // Put the control frame into the PPP frame
                pppFrame.setInfo(outFrame.toBytes().array());
                // Create SSTP Packet
                SstpPacket sstpPacket = PacketUtilities.buildSstpPacket((byte) 0);
                // Push the PPP frame
                sstpPacket.setData(pppFrame.toBytes());
                // Send the SSTP packet back to remote server
                SstpUtilities.writePacket(this.writer, sstpPacket);
                break;
            }

            case 4: // Failure
            {
                SSLTunnelVpnService.mRetryTime = 0;
                SSLTunnelVpnService.mAuthFailed = true;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessage,MainActivity.getInstance().getString(R.string.status_authenticatefail)));
                SSLTunnelVpnService.getInstance().stopSelf();
                break;
            }
        }
    }

}
