/*
 * Drives PppNegotiationFsm over a real loopback socket pair. The FSM writes its packets through an
 * SSLTunnelVpnTask built on one end, and each test reads them back from the other end with next(),
 * then feeds the peer's replies straight into run(). Every test first runs Up and Open, which
 * makes the FSM send its first Configure-Request. It then checks the codes, identifiers, option
 * bytes and state that follow.
 */
package com.altabex.smartvpn.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.utils.Constants;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The option negotiation that LCP and IPCP rest on: requests, Ack/Nak/Reject and identifier checks. */
public class PppNegotiationFsmTest {

    private Socket client, peer;
    private DataInputStream fromFsm;
    /**
     * Set by the callback in lcp() when the layer opens; JUnit makes a fresh test instance per
     * test, so it starts false each time.
     */
    private boolean layerUp;

    @Before
    public void wire() throws Exception {
        // Port 0 picks a free port and a backlog of 1 suits the single connection; closing the
        // listener after accept leaves both connected sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            peer = server.accept();
        }
        // The FSM writes through the task's writer
        new SSLTunnelVpnTask(client, "user", "pass", 0, "", "");
        fromFsm = new DataInputStream(peer.getInputStream());
    }

    @After
    public void unwire() throws Exception {
        SSLTunnelVpnTask.clearInstance();
        client.close();
        peer.close();
    }

    /**
     * Spaces only group the digits for reading, so "0104 0500" becomes the four bytes 01 04 05 00.
     */
    private static byte[] hex(String s) {
        return BytesUtilities.toByteArray(s.replace(" ", ""));
    }

    /**
     * Our request carries option 1 with data 0500. The peer may send types 5 and 1 with any value
     * (empty data here; the tests ack 0578 and CAFEBABE), but type 3 only as C023. Type 1 is also
     * desired, so a peer request without it gets a Nak.
     */
    private PppNegotiationFsm lcp() {
        ArrayList<PppControlOption> local = new ArrayList<>();
        local.add(new PppControlOption((byte) 0x01, hex("0500")));
        ArrayList<PppControlOption> acceptable = new ArrayList<>();
        acceptable.add(new PppControlOption((byte) 0x05, new byte[0]));
        acceptable.add(new PppControlOption((byte) 0x03, hex("C023")));
        acceptable.add(new PppControlOption((byte) 0x01, new byte[0]));
        ArrayList<PppControlOption> desired = new ArrayList<>();
        desired.add(new PppControlOption((byte) 0x01, hex("0500")));
        return new PppNegotiationFsm((short) 0xC021, () -> {
            layerUp = true;
            return null;
        }, local, acceptable, desired);
    }

    /** Reads the next control packet the FSM sent: code, id, options. */
    private PppControlFrame next() throws Exception {
        // The 4-byte header before each PPP frame holds the frame's length big-endian in its last
        // two bytes; for example, 00 00 00 13 means 19 bytes follow.
        byte[] header = new byte[4];
        fromFsm.readFully(header);
        byte[] payload = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
        fromFsm.readFully(payload);
        PppFrame frame = PacketUtilities.parsePppFrame(payload, 0, payload.length);
        return PacketUtilities.parsePppControlFrame(frame.information);
    }

    /**
     * An empty options string adds no data, as for the option-less Terminate-Request.
     */
    private static PppControlFrame frame(int code, byte id, String options) {
        PppControlFrame f = PacketUtilities.buildPppControlFrame((byte) code, id);
        if (!options.isEmpty()) f.addData(hex(options));
        return f;
    }

    private static List<String> types(PppControlFrame f) {
        List<String> list = new ArrayList<>();
        // Options start after the 4-byte code/id/length header, hence length minus 4. The type is
        // a signed byte, so 0x81 prints as -127, and the data prints as a dotted address, which
        // suits the 4-byte IPCP options used here.
        for (PppControlOption o : PacketUtilities.parseControlOptions(f.data, f.length - 4)) {
            list.add(o.type + ":" + BytesUtilities.getIpAddress(o.data.array()));
        }
        return list;
    }

    @Test
    public void requestAckAndPeerRequestOpenTheLayer() throws Exception {
        PppNegotiationFsm fsm = lcp();
        fsm.run(Constants.Events.Up);
        fsm.run(Constants.Events.Open);
        PppControlFrame request = next();
        assertEquals(1, request.code);
        assertEquals(PPP.getCurrentIdentifier(), request.identifier);
        // Option 1, total length 4, data 0500, taken from the local list in lcp().
        assertArrayEquals(hex("01040500"), request.data.array());

        // An Ack for an older identifier is dropped
        fsm.run(frame(2, (byte) (request.identifier - 1), "01040500"));
        assertEquals(Constants.States.ReqSent, fsm.getCurrentState());
        fsm.run(frame(2, request.identifier, "01040500"));
        assertEquals(Constants.States.AckRecvd, fsm.getCurrentState());

        // Every option is acceptable, so the peer's request is acked whole, echoing its bytes and
        // id 42; our own request is already acked, so the layer opens.
        fsm.run(frame(1, (byte) 42, "01040578 0506CAFEBABE 0304C023"));
        PppControlFrame ack = next();
        assertEquals(2, ack.code);
        assertEquals(42, ack.identifier);
        assertArrayEquals(hex("01040578 0506CAFEBABE 0304C023"), ack.data.array());
        assertEquals(Constants.States.Opened, fsm.getCurrentState());
        assertTrue(layerUp);
        // The peer's accepted options are kept, and the type-3 option with C023 is what makes PAP
        // required.
        assertArrayEquals(hex("0578"), fsm.getRemoteOption((byte) 0x01).data.array());
        assertTrue(PacketUtilities.isPapRequired(fsm.getRemoteOptions()));
    }

    @Test
    public void peerRequestsAreRejectedOrNakedBeforeAck() throws Exception {
        PppNegotiationFsm fsm = lcp();
        fsm.run(Constants.Events.Up);
        fsm.run(Constants.Events.Open);
        next();

        // Unknown option type (7): Reject with just that option
        fsm.run(frame(1, (byte) 10, "01040578 0702"));
        PppControlFrame reject = next();
        assertEquals(4, reject.code);
        assertEquals(10, reject.identifier);
        assertArrayEquals(hex("0702"), reject.data.array());
        // Desired MRU missing: Nak proposing it
        fsm.run(frame(1, (byte) 11, "0506CAFEBABE"));
        PppControlFrame nak = next();
        assertEquals(3, nak.code);
        assertArrayEquals(hex("01040500"), nak.data.array());
        // An authentication protocol it can't do (CHAP MD5): Nak with one it can
        fsm.run(frame(1, (byte) 12, "01040578 0305C22305"));
        nak = next();
        assertEquals(3, nak.code);
        assertArrayEquals(hex("0304C023"), nak.data.array());
        // Sending Nak and Reject leaves the state alone while our own request is still
        // unacknowledged.
        assertEquals(Constants.States.ReqSent, fsm.getCurrentState());
    }

    @Test
    public void nakAndRejectOfOurRequestChangeTheNextRequest() throws Exception {
        ArrayList<PppControlOption> local = new ArrayList<>();
        local.add(new PppControlOption((byte) 0x03, hex("00000000"), false));
        local.add(new PppControlOption((byte) 0x81, hex("00000000"), false));
        ArrayList<PppControlOption> acceptable = new ArrayList<>();
        acceptable.add(new PppControlOption((byte) 0x03, hex("00000000"), false));
        PppNegotiationFsm ipcp = new PppNegotiationFsm((short) 0x8021, () -> null, local, acceptable, new ArrayList<>());
        ipcp.run(Constants.Events.Up);
        ipcp.run(Constants.Events.Open);
        PppControlFrame first = next();
        assertEquals(Arrays.asList("3:0.0.0.0", "-127:0.0.0.0"), types(first));

        // A Nak with a stale identifier changes nothing
        ipcp.run(frame(3, (byte) (first.identifier - 1), "03060A080002"));
        // A Nak with the current identifier replaces both local values with the suggested ones and
        // triggers a new request under a new identifier.
        ipcp.run(frame(3, first.identifier, "03060A080002 81060A080001"));
        PppControlFrame second = next();
        assertEquals(1, second.code);
        assertEquals(PPP.getCurrentIdentifier(), second.identifier);
        assertEquals(Arrays.asList("3:10.8.0.2", "-127:10.8.0.1"), types(second));

        // Rejecting 0x81 drops it from the next request altogether.
        ipcp.run(frame(4, second.identifier, "81060A080001"));
        PppControlFrame third = next();
        assertEquals(Arrays.asList("3:10.8.0.2"), types(third));

        ipcp.run(frame(2, third.identifier, "03060A080002"));
        ipcp.run(frame(1, (byte) 3, "03067F000002"));
        assertEquals(2, next().code);
        assertEquals(Constants.States.Opened, ipcp.getCurrentState());
        // The local address is the one the Nak proposed; the remote address is the one the peer
        // asked for.
        assertEquals("10.8.0.2", BytesUtilities.getIpAddress(ipcp.getLocalOption((byte) 0x03).data.array()));
        assertEquals("127.0.0.2", BytesUtilities.getIpAddress(ipcp.getRemoteOption((byte) 0x03).data.array()));
    }

    @Test
    public void terminateRequestIsAnsweredWithSameIdentifier() throws Exception {
        PppNegotiationFsm fsm = lcp();
        fsm.run(Constants.Events.Up);
        fsm.run(Constants.Events.Open);
        next();
        fsm.run(frame(5, (byte) 77, ""));
        PppControlFrame ack = next();
        assertEquals(6, ack.code);
        assertEquals(77, ack.identifier);
        // After answering the Terminate-Request with a Terminate-Ack, the FSM falls straight back
        // to Initial.
        assertEquals(Constants.States.Initial, fsm.getCurrentState());
    }
}
