/*
 * Robolectric tests for OpenVPN profiles, which connect through OpenVpnAppStub acting as the
 * external OpenVPN app. They also cover the UDP matcher, which finds a router's peer address by
 * remote id, and the router list. Profiles are added through the editor, tapped on the main
 * screen, and followed by waiting on row subtitles. The stub keeps the config it was given and the
 * status callbacks it holds, and the tests read static fields of VpnMatcherClient to check the
 * addresses it derived. The last test plays both the matcher and the peer with two local sockets
 * and checks the packets each one decodes.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.EditText;

import com.altabex.smartvpn.service.VpnMatcherClient;
import com.altabex.smartvpn.utils.Constants;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.openvpn.OpenVpnAppStub;

/** OpenVPN through the OpenVPN app's API, the VPN matcher and the router list. */
public class OpenVpnTest extends TunnelTestBase {

    /**
     * A minimal inline ca block; the generated config must end with it unchanged.
     */
    static final String CERT = "<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n";
    /**
     * Fixed UDP port for the router's matcher, used both after the colon in the server field and
     * as the profile port.
     */
    static final int MATCHER_PORT = 31599;

    /**
     * Installed per test; its constructor argument is the tunnel address it reports, which the
     * rows show once connected.
     */
    private OpenVpnAppStub app;

    /** Adds a profile of the given OpenVPN-based type through the editor. */
    private void addOpenVpnProfile(MainActivity main, int type, String server, int port, String mac, String remoteId) {
        // The type is the editor's spinner position: in these tests 1 is a matcher profile, 2
        // OpenVPN over UDP and 3 OpenVPN over TCP.
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(type);
        idle();
        ProfilesTest.type(editor, R.id.description, "OpenVPN " + type);
        ProfilesTest.type(editor, R.id.server, server);
        ProfilesTest.type(editor, R.id.port, String.valueOf(port));
        ProfilesTest.type(editor, R.id.username, "carol");
        ProfilesTest.type(editor, R.id.password, "pw1");
        ((Spinner) editor.findViewById(R.id.cipher)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.hmac)).setSelection(1);
        // The cipher and hmac positions chosen above, 0 and 1, appear in the generated config as
        // aes-256-cbc and sha1, with this certificate text at the end.
        ProfilesTest.type(editor, R.id.certificate, CERT);
        ProfilesTest.type(editor, R.id.mac, mac);
        ProfilesTest.type(editor, R.id.remoteid, remoteId);
        assertTrue(save(editor));
        deliverResult(main, editor);
    }

    private void waitRow(MainActivity main, int index, String prefix) throws InterruptedException {
        waitFor(prefix + " row", 20000, () -> rowSubtitle(main, index).startsWith(prefix), () -> rowSubtitle(main, index));
    }

    @Test
    public void udpAndTcpProfilesConnectThroughTheAppAndDisconnect() throws Exception {
        app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        addOpenVpnProfile(main, 2, "127.0.0.1", 1194, "", "");
        addOpenVpnProfile(main, 3, "127.0.0.1", 443, "", "");

        row(main, 0).performClick();
        waitRow(main, 0, "Connected (127.8.0.6)");
        // The config built for type 2 carries proto udp, the typed server and port, the spinner
        // choices, the credentials inline and the certificate last.
        assertTrue(app.config, app.config.contains("proto udp\n"));
        assertTrue(app.config.contains("remote 127.0.0.1 1194\n"));
        assertTrue(app.config.contains("cipher aes-256-cbc\nauth sha1\n"));
        assertTrue(app.config.contains("<auth-user-pass>\ncarol\npw1\n</auth-user-pass>\n"));
        assertTrue(app.config.endsWith(CERT));
        assertEquals("127.8.0.7", VpnMatcherClient.gwIP);

        // A second tap on the connected row disconnects and stops the app's connection.
        row(main, 0).performClick();
        idle();
        assertFalse(app.connected);
        waitRow(main, 0, main.getString(R.string.status_disconnected));

        row(main, 1).performClick();
        waitRow(main, 1, "Connected (127.8.0.6)");
        assertEquals("tcp", app.proto);
        // Type 3 switches the protocol to tcp and keeps the typed port 443.
        assertEquals("443", app.remotePort);
    }

    /**
     * With no OpenVPN app installed, picking an OpenVPN type shows a warning, puts the type
     * spinner back to 0 and opens the app's store page.
     */
    @Test
    public void withoutTheAppTheEditorWarnsFallsBackAndOpensTheStore() {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        Spinner type = editor.findViewById(R.id.type);
        type.setSelection(2);
        idle();
        assertEquals(editor.getString(R.string.warn_openvpninstall), ShadowToast.getTextOfLatestToast());
        assertEquals(0, type.getSelectedItemPosition());
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals("market://details?id=de.blinkt.openvpn", store.getDataString());
    }

    @Test
    public void matcherProfilePunchesThroughAndConnectsToThePeer() throws Exception {
        startRouter("pap", "matcher.port=" + MATCHER_PORT, "matcher.peer.aa123456=127.0.0.1:31600");
        app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        // Both profiles point at the matcher and share a MAC; they differ only in remote id, one
        // known to the router and one not.
        addOpenVpnProfile(main, 1, "127.0.0.1:" + MATCHER_PORT, MATCHER_PORT, "00:1d:aa:00:00:01", "aa123456");
        addOpenVpnProfile(main, 1, "127.0.0.1:" + MATCHER_PORT, MATCHER_PORT, "00:1d:aa:00:00:01", "aa999999");

        row(main, 0).performClick();
        waitRow(main, 0, "Connected (127.8.0.6)");
        assertTrue(router.events.contains("match aa123456"));
        assertTrue(router.events.contains("punch aa123456"));
        // The OpenVPN app is told to dial the peer address the matcher answered, not the matcher
        // itself.
        assertTrue(app.config.contains("remote 127.0.0.1 31600\n"));
        row(main, 0).performClick();
        waitRow(main, 0, main.getString(R.string.status_disconnected));

        // An unknown remote id: the matcher answers no peer, and the connection ends
        row(main, 1).performClick();
        // The attempt is over once the router has logged the unknown id and no progress dialog
        // shows; mIP is then empty and the app never connected.
        waitFor("connection failed", 10000, () -> router.events.contains("match aa999999 unknown")
                && !progressShowing());
        assertEquals("", VpnMatcherClient.mIP);
        assertFalse(app.connected);
        assertFalse(rowSubtitle(main, 1).startsWith(main.getString(R.string.status_connected)));
    }

    @Test
    public void routerListFillsTheRemoteIdAndThatProfileConnects() throws Exception {
        // The list key maps to two '|'-separated entries joined by ';', whose MACs end in 12:34:56
        // and 65:43:21.
        startRouter("pap", "matcher.port=" + MATCHER_PORT, "matcher.peer.aa123456=127.0.0.1:31600",
                "matcher.list.0123456789abcdef=Office|00:1d:aa:12:34:56|192.168.1.0/24|Vigor2927|1;Lab|00:1d:aa:65:43:21|10.1.0.0/16|Vigor2865|0");
        app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(1);
        idle();
        ProfilesTest.type(editor, R.id.server, "127.0.0.1:" + MATCHER_PORT);
        ProfilesTest.type(editor, R.id.listkey, "0123456789abcdef");
        ProfilesTest.type(editor, R.id.mac, "00:1D:AA:00:00:01");
        // Get list is enabled once a server, a list key and a MAC are filled in.
        assertTrue(editor.findViewById(R.id.getlist).isEnabled());
        editor.findViewById(R.id.getlist).performClick();

        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        RouterActivity list = Robolectric.buildActivity(RouterActivity.class, request).setup().get();
        ListView view = list.findViewById(R.id.listView);
        // The adapter is set only after the router answers, so the test polls for it.
        waitFor("router list", 10000, () -> view.getAdapter() != null);
        // Only one of the two listed entries becomes a row.
        assertEquals(1, view.getAdapter().getCount());
        // The request sends the MAC lower-cased and without colons, so 00:1D:AA:00:00:01 becomes
        // 001daa000001, followed by the list key.
        assertTrue(router.events.contains("getlist 001daa000001 0123456789abcdef"));
        shadowOf(view).performItemClick(0);
        // The list's result is handed back to the editor by hand; the picked row's MAC
        // 00:1d:aa:12:34:56 yields the remote id aa123456.
        shadowOf(editor).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("aa123456", ((EditText) editor.findViewById(R.id.remoteid)).getText().toString());

        // Saved, the picked router's profile connects through the matcher
        ProfilesTest.type(editor, R.id.description, "Office");
        ProfilesTest.type(editor, R.id.port, String.valueOf(MATCHER_PORT));
        ProfilesTest.type(editor, R.id.username, "carol");
        ProfilesTest.type(editor, R.id.password, "pw1");
        ProfilesTest.type(editor, R.id.certificate, CERT);
        assertTrue(save(editor));
        deliverResult(main, editor);
        row(main, 0).performClick();
        waitRow(main, 0, "Connected (127.8.0.6)");
        assertTrue(router.events.contains("match aa123456"));

        // An unknown key shows the matcher's word; no MAC shows the MAC warning
        request.putExtra("listkey", "fedcba9876543210");
        Robolectric.buildActivity(RouterActivity.class, request).setup();
        // For a key the router does not know, the toast starts with the word the matcher sent
        // back.
        waitFor("error word", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("invalidkey"));
        request.putExtra("mac", "");
        Robolectric.buildActivity(RouterActivity.class, request).setup();
        // The empty-MAC warning is already the latest toast when setup returns, with no wait.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.macisempty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusCallbackBranches() throws Exception {
        app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        addOpenVpnProfile(main, 2, "127.0.0.1", 1194, "", "");
        row(main, 0).performClick();
        waitRow(main, 0, "Connected (127.8.0.6)");
        // The first callback the app registered is driven by hand to feed status strings into the
        // client.
        IOpenVPNStatusCallback callback = app.callbacks.get(0);

        // The gateway is the tunnel address's neighbour: +1, or -1 at the ends of the range
        callback.newStatus("u", "CONNECTED", "SUCCESS,127.8.0.254,127.0.0.1,1194", "");
        assertEquals("127.8.0.253", VpnMatcherClient.gwIP);
        callback.newStatus("u", "CONNECTED", "SUCCESS,127.8.0.1,127.0.0.1,1194", "");
        assertEquals("127.8.0.0", VpnMatcherClient.gwIP);
        // The older form names the tunnel and the gateway
        callback.newStatus("u", "CONNECTED", "tun/127.8.0.10 gw=[127.8.0.9]", "");
        assertEquals("127.8.0.10", VpnMatcherClient.mIP);
        assertEquals("127.8.0.9", VpnMatcherClient.gwIP);
        idle();

        // AUTH_FAILED puts the authentication failure text into the latest progress dialog.
        callback.newStatus("u", "AUTH_FAILED", "", "");
        idle();
        ProgressDialog progress = latestProgress();
        assertEquals(main.getString(R.string.status_authenticatefail), shadowOf(progress).getMessage().toString());

        // The OpenVPN process going away while connected disconnects
        callback.newStatus("u", "EXITING", "", "");
        idle();
        assertEquals(main.getString(R.string.status_disconnected), shadowOf(progress).getMessage().toString());
        // Disconnecting drops the client's reference to the OpenVPN service, stops the stub's
        // connection and flags the main screen as disconnected.
        assertEquals(null, VpnMatcherClient.mOpenVpnService);
        assertFalse(app.connected);
        assertTrue(main.isDisconnect);
    }

    @Test
    public void matcherQueryAndAnswerCoding() throws Exception {
        // Two loopback sockets on free ports play the matcher and the peer; the five-second
        // receive timeout makes a missing packet end the helper thread with a logged exception
        // instead of hanging join.
        try (DatagramSocket matcher = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            matcher.setSoTimeout(5000);
            peer.setSoTimeout(5000);
            // A matcher-type profile aimed at the local matcher socket, with the remote id given
            // in the last, JSON argument.
            MainActivity.ProfileConfig cfg = new MainActivity.ProfileConfig(1, "m", 1, "127.0.0.1", matcher.getLocalPort(),
                    "", "", 0, 0, "", 0, "", "", "", 0, 0, 0, 0, "", 0, "", "{\"remoteid\":\"aa123456\"}");
            cfg.mMAC = "00:1d:aa:00:00:01";
            AtomicBoolean peerAnswers = new AtomicBoolean(true);
            // One run plays both sides: it answers the matcher's query, then waits for the punch
            // at the peer, logging each decoded packet to queries.
            Runnable matcherAndPeer = () -> {
                try {
                    byte[] q = new byte[64];
                    DatagramPacket query = new DatagramPacket(q, q.length);
                    matcher.receive(query);
                    byte[] plain = new byte[20];
                    // The first 20 bytes are data XOR mask and the next 20 are the mask, so XORing
                    // the two halves recovers the plain 20 bytes.
                    for (int i = 0; i < 20; i++) plain[i] = (byte) (q[i] ^ q[20 + i]);
                    // The query's entry records the datagram length, here 40, before the decoded
                    // hex.
                    queries.add(query.getLength() + ":" + hex(plain));
                    byte[] answer = new byte[40];
                    byte[] data = plain.clone();
                    System.arraycopy(new byte[]{127, 0, 0, 1}, 0, data, 12, 4);
                    data[16] = (byte) (peer.getLocalPort() >> 8);
                    data[17] = (byte) peer.getLocalPort();
                    for (int i = 0; i < 20; i++) {
                        // The mask is i*7+3, never zero for i from 0 to 19, and the first half is
                        // data XOR mask, the same coding the query uses.
                        answer[20 + i] = (byte) (i * 7 + 3);
                        answer[i] = (byte) (data[i] ^ answer[20 + i]);
                    }
                    matcher.send(new DatagramPacket(answer, 40, query.getSocketAddress()));
                    DatagramPacket punch = new DatagramPacket(q, q.length);
                    peer.receive(punch);
                    for (int i = 0; i < 20; i++) plain[i] = (byte) (q[i] ^ q[20 + i]);
                    // The punch's entry records the sender's port instead of the length, showing
                    // which local port the client punches from.
                    queries.add(punch.getPort() + ":" + hex(plain));
                    // Echoing the punch back completes it; with peerAnswers false the client gets
                    // no reply.
                    if (peerAnswers.get()) peer.send(new DatagramPacket(q, punch.getLength(), punch.getSocketAddress()));
                } catch (Exception e) {
                    // A failure such as a receive timeout is logged into queries, so it shows up
                    // as a mismatch in the checks below.
                    queries.add(e.toString());
                }
            };
            Thread answering = new Thread(matcherAndPeer);
            answering.start();
            // Building VpnUDPpunch runs the whole exchange, and join waits for the helper so both
            // entries are in queries before the checks.
            VpnMatcherClient.VpnUDPpunch punch = new VpnMatcherClient.VpnUDPpunch(cfg);
            answering.join();

            // The two decoded packets differ in a single byte, and the punch is sent from local
            // port 1194.
            assertEquals("40:aa65001d00020001aa000001aa12345600000001", queries.get(0));
            assertEquals("1194:aa65001d00050001aa000001aa12345600000001", queries.get(1));
            assertEquals("127.0.0.1", punch.pun_rmtaddr);
            assertEquals(peer.getLocalPort(), punch.pun_rmtport);
            assertEquals(Constants.VPNMATCHERERROR.Normal, punch.errno);

            // A peer that does not answer the punch: a timeout, not a success
            peerAnswers.set(false);
            answering = new Thread(matcherAndPeer);
            answering.start();
            VpnMatcherClient.VpnUDPpunch unanswered = new VpnMatcherClient.VpnUDPpunch(cfg);
            answering.join();
            // The peer port is still learned from the matcher, but errno is Timeout because no
            // echo came back.
            assertEquals(peer.getLocalPort(), unanswered.pun_rmtport);
            assertEquals(Constants.VPNMATCHERERROR.Timeout, unanswered.errno);

            // Silent matcher: a timeout, and no peer port
            VpnMatcherClient.macAddr = null;
            // No helper runs this time, so the query goes unanswered and the client times out with
            // no peer port.
            VpnMatcherClient.VpnUDPpunch silent = new VpnMatcherClient.VpnUDPpunch(cfg);
            assertEquals(Constants.VPNMATCHERERROR.Timeout, silent.errno);
            assertEquals(0, silent.pun_rmtport);

            // Plain OpenVPN asks no matcher: the server's own port, and no error
            cfg.mType = Constants.VPN_TYPE.OPENVPN_TCP.ordinal();
            // For OPENVPN_TCP the client asks no matcher: pun_rmtport is the profile's own port,
            // here the matcher socket's port, and errno is Normal.
            VpnMatcherClient.VpnUDPpunch direct = new VpnMatcherClient.VpnUDPpunch(cfg);
            assertEquals(matcher.getLocalPort(), direct.pun_rmtport);
            assertEquals(Constants.VPNMATCHERERROR.Normal, direct.errno);
        }
    }

    /**
     * An instance field, so it exists before the test runs; copy-on-write lets the helper thread
     * add entries while the test thread reads them.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    /**
     * Two lower-case hex digits per byte; masking with 0xFF gives each byte its unsigned value, 0
     * to 255, before formatting.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }
}
