/*
 * Drives MainActivity end to end against a local router for WireGuard, auto-config and
 * port-knocking profiles. Each test configures the router with key=value settings, adds profiles
 * through the editor by spinner position, and taps rows to connect or disconnect. It then checks
 * the row subtitle, the WireGuard Config recorded in ShadowGoBackend.upConfig, the text captured
 * by OpenVpnAppStub, the router's event list, or the stored profile row. Rows appear in the order
 * they were added, so each test's row indices follow its add calls.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import org.json.JSONObject;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.device.ShadowGoBackend;
import stubs.openvpn.OpenVpnAppStub;

/** Auto-config OpenVPN and WireGuard, WireGuard, and port knocking. */
public class AutoConfigWireGuardTest extends TunnelTestBase {

    /**
     * The router serves auto-config on this port, and profiles reach it by putting the port in
     * their server field as host:port.
     */
    static final int AUTOCONFIG_PORT = 31443;
    static final int KNOCK_PORT = 31700;
    /**
     * The same key string is given to the router and typed into the knocking profiles.
     */
    static final String KNOCK_KEY = "JBSWY3DPEHPK3PXP";

    static String wireGuardConfig(KeyPair client, KeyPair server) {
        return "[Interface]\nPrivateKey = " + client.getPrivateKey().toBase64() + "\nAddress = 10.9.0.2/32\nDNS = 10.9.0.1\n\n"
                + "[Peer]\nPublicKey = " + server.getPublicKey().toBase64() + "\nAllowedIPs = 192.168.1.0/24\n"
                + "Endpoint = 127.0.0.1:51820\nPersistentKeepalive = 25\n";
    }

    /** Adds a profile of the type with server, credentials and, for WireGuard, the config text. */
    private void add(MainActivity main, int type, String server, String user, String password, String wgConfig, boolean defaultGw) {
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(type);
        // Running the looper after changing the type lets the editor react to the new type before
        // the fields are typed.
        idle();
        ProfilesTest.type(editor, R.id.description, "Profile " + type);
        ProfilesTest.type(editor, R.id.server, server);
        ProfilesTest.type(editor, R.id.username, user);
        ProfilesTest.type(editor, R.id.password, password);
        ((EditText) editor.findViewById(R.id.wireguardcfg)).setText(wgConfig);
        ((CheckBox) editor.findViewById(R.id.chkDefaultGw)).setChecked(defaultGw);
        // A rejected save fails the test here instead of leaving a missing row to surface later.
        assertTrue(save(editor));
        // Without handing the result back, MainActivity adds no row.
        deliverResult(main, editor);
    }

    private void waitRow(MainActivity main, int index, String prefix) throws InterruptedException {
        // Waits up to 15000 ms; a prefix match allows statuses that carry extra text after it.
        waitFor(prefix, 15000, () -> rowSubtitle(main, index).startsWith(prefix), () -> rowSubtitle(main, index));
    }

    @Test
    public void wireGuardProfileComesUpGoesDownAndBadConfigFails() throws Exception {
        // Fresh keys per test: the client private key goes into the config, and the server public
        // key is what the peer must carry.
        KeyPair client = new KeyPair(), server = new KeyPair();
        MainActivity main = startMain();
        // Three rows of the same type: the config without the default gateway, the same config
        // with it, and a config whose Address cannot be parsed.
        add(main, 5, "", "", "", wireGuardConfig(client, server), false);
        add(main, 5, "", "", "", wireGuardConfig(client, server), true);
        add(main, 5, "", "", "", "[Interface]\nAddress = not an address\n", false);

        // A tap on a row toggles it: the first tap connects and the second disconnects.
        row(main, 0).performClick();
        waitRow(main, 0, "Connected (10.9.0.2)");
        Peer peer = ShadowGoBackend.upConfig.getPeers().get(0);
        // Without the default gateway, AllowedIPs passes through as written in the config.
        assertEquals("[192.168.1.0/24]", peer.getAllowedIps().toString());
        assertEquals(server.getPublicKey(), peer.getPublicKey());
        row(main, 0).performClick();
        waitRow(main, 0, main.getString(R.string.status_disconnected));
        // After disconnecting, no config remains up.
        assertNull(ShadowGoBackend.upConfig);

        row(main, 1).performClick();
        waitRow(main, 1, "Connected (10.9.0.2)");
        assertEquals("[0.0.0.0/0]", ShadowGoBackend.upConfig.getPeers().get(0).getAllowedIps().toString());
        row(main, 1).performClick();
        waitRow(main, 1, main.getString(R.string.status_disconnected));

        row(main, 2).performClick();
        // The bad config never connects: the test waits for the progress dialog to close, and the
        // subtitle reads exactly "WireGuard" again.
        waitFor("connect failed", 10000, () -> !progressShowing());
        assertNull(ShadowGoBackend.upConfig);
        assertEquals("WireGuard", rowSubtitle(main, 2));
    }

    @Test
    public void autoConfigWireGuardFetchesTheRouterConfigAndComesUp() throws Exception {
        // wg.more ends in a comma, and wg.address sets the address the tunnel is expected to
        // report.
        startRouter("pap", "autoconfig.port=" + AUTOCONFIG_PORT, "wg.more=10.2.0.0/16,", "wg.address=10.9.0.7/32");
        MainActivity main = startMain();
        // Rows 0 and 1 reach the same router, by IP address and by host name.
        add(main, 6, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "secret", "", false);
        add(main, 6, "localhost:" + AUTOCONFIG_PORT, "alice", "secret", "", false);
        // A name that the router's certificate does not carry: no credentials, no tunnel
        row(main, 1).performClick();
        idle();
        // The dialog is captured right away, so its message can be checked as it changes.
        ProgressDialog progress = latestProgress();
        waitFor("connect failed", 10000, () -> main.getString(R.string.status_connectfail).equals(shadowOf(progress).getMessage().toString()));
        waitFor("progress closed", 10000, () -> !progressShowing());
        // The router never received alice's credentials.
        assertFalse(router.events.toString(), router.events.contains("autoconfig alice"));
        assertNull(ShadowGoBackend.upConfig);
        // Connect, disconnect, connect again: the second config is built anew from the router's answer
        Config first = null;
        for (int connect = 0; connect < 2; connect++) {
            row(main, 0).performClick();
            waitRow(main, 0, "Connected (10.9.0.7)");
            if (connect == 0) {
                first = ShadowGoBackend.upConfig;
                row(main, 0).performClick();
                waitRow(main, 0, main.getString(R.string.status_disconnected));
            }
        }
        assertTrue(router.events.contains("autoconfig alice"));
        Config config = ShadowGoBackend.upConfig;
        // Not the same object: the second connect built a new Config.
        assertNotSame(first, config);
        assertEquals(router.wgClient.getPrivateKey(), config.getInterface().getKeyPair().getPrivateKey());
        assertEquals(1420, (int) config.getInterface().getMtu().get());
        Peer peer = config.getPeers().get(0);
        assertEquals(router.wgServer.getPublicKey(), peer.getPublicKey());
        assertEquals(router.wgPresharedKey, peer.getPreSharedKey().get());
        assertEquals(2, peer.getAllowedIps().size());
        assertEquals("127.0.0.1:51820", peer.getEndpoint().get().toString());
        assertEquals(25, (int) peer.getPersistentKeepalive().get());
    }

    @Test
    public void autoConfigWithWrongPasswordShowsAuthenticationFailed() throws Exception {
        startRouter("pap", "autoconfig.port=" + AUTOCONFIG_PORT);
        MainActivity main = startMain();
        add(main, 6, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "wrong", "", false);
        row(main, 0).performClick();
        idle();
        ProgressDialog progress = latestProgress();
        // The failure is already shown right after the looper runs once.
        assertEquals(main.getString(R.string.status_authenticatefail), shadowOf(progress).getMessage().toString());
        // The router logged that it refused the request.
        assertTrue(router.events.contains("autoconfig refused alice"));
        waitFor("progress closed", 10000, () -> !progressShowing());
        assertNull(ShadowGoBackend.upConfig);
    }

    @Test
    public void autoConfigOpenVpnStoresTheRouterSettingsAndConnects() throws Exception {
        startRouter("pap", "autoconfig.port=" + AUTOCONFIG_PORT, "ovpn.cipher=AES-128-CBC", "ovpn.hash=SHA1",
                "ovpn.port=1195", "ovpn.ca=CA-PEM", "ovpn.cert=CERT-PEM", "ovpn.key=KEY-PEM");
        OpenVpnAppStub app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        add(main, 4, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "secret", "", false);
        // Connect, disconnect, connect again: the router's settings each time, one set of certificates
        for (int connect = 0; connect < 2; connect++) {
            // Cleared every round, so the assertions below see only this round's config.
            app.config = null;
            row(main, 0).performClick();
            waitRow(main, 0, "Connected (127.8.0.6)");
            // The remote is built from the server host and the router's ovpn.port.
            assertTrue(app.config, app.config.contains("remote 127.0.0.1 1195\n"));
            // The router's cipher and hash come out in lower case.
            assertTrue(app.config.contains("cipher aes-128-cbc\nauth sha1\n"));
            assertTrue(app.config.endsWith("<ca>\nCA-PEM\n</ca>\n<cert>\nCERT-PEM\n</cert>\n<key>\nKEY-PEM\n</key>\n"));
            // Splitting on "<ca>" and subtracting one counts its occurrences: exactly one, so
            // reconnecting does not append the certificates again.
            assertEquals(1, app.config.split("<ca>").length - 1);
            if (connect == 0) {
                row(main, 0).performClick();
                waitRow(main, 0, main.getString(R.string.status_disconnected));
            }
        }

        Cursor c = ProfileDBAdapter.getAllProfiles();
        c.moveToFirst();
        // Column 21 of the first profile holds the stored settings as JSON.
        JSONObject stored = new JSONObject(c.getString(21));
        // The router's settings were saved into the profile, not just used for the one connection.
        assertEquals("aes-128-cbc", stored.getString("cipher"));
        assertEquals("sha1", stored.getString("hmac"));
        assertEquals(1195, stored.getInt("port"));
        assertTrue(stored.getString("certificate").contains("<key>\nKEY-PEM\n</key>"));
    }

    /** Adds an SSL tunnel (type 0) or port-knocking (type 7) profile that knocks with the key first. */
    private void addKnocking(MainActivity main, int type, String key) {
        // Knocking profiles point at the router's TLS port and take the knock port and key from
        // the constants or the argument.
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(type);
        idle();
        ProfilesTest.type(editor, R.id.description, "Knock " + type);
        ProfilesTest.type(editor, R.id.server, "127.0.0.1");
        ProfilesTest.type(editor, R.id.port, String.valueOf(router.tlsPort()));
        ProfilesTest.type(editor, R.id.username, "alice");
        ((CheckBox) editor.findViewById(R.id.portKnocking)).setChecked(true);
        ProfilesTest.type(editor, R.id.portKnockingPort, String.valueOf(KNOCK_PORT));
        ProfilesTest.type(editor, R.id.portKnockingKey, key);
        assertTrue(save(editor));
        deliverResult(main, editor);
    }

    @Test
    public void portKnockingPrecedesTheConnectionAndStandsAlone() throws Exception {
        startRouter("pap", "knock.key=" + KNOCK_KEY, "knock.port=" + KNOCK_PORT);
        MainActivity main = startMain();
        addKnocking(main, 0, KNOCK_KEY);
        addKnocking(main, 7, KNOCK_KEY);
        addKnocking(main, 0, "not base32!");
        Thread.sleep(1500); // the router binds the ports of the current code

        // The knocks must arrive before the service is started, and both UDP and TCP must
        // complete.
        tapAndDial(main, 0, "secret", false);
        assertTrue(router.events.toString(), router.await("knock complete udp", 3000));
        assertTrue(router.events.toString(), router.await("knock complete tcp", 3000));
        systemStartsService();
        waitConnected(main);
        row(main, 0).performClick();
        idle();
        // The service is destroyed by hand and cleared before the next profile is tried.
        service.destroy();
        service = null;

        // Events are cleared so that await matches only the knocks of the next profile.
        router.events.clear();
        row(main, 1).performClick();
        idle();
        assertTrue(router.events.toString(), router.await("knock complete udp", 3000));
        assertTrue(router.events.toString(), router.await("knock complete tcp", 3000));
        // The standalone knocking profile knocks but starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A key that isn't Base32 knocks nothing, and the connection goes on
        router.events.clear();
        tapAndDial(main, 2, "secret", false);
        systemStartsService();
        waitFor("connected", 20000, () -> rowSubtitle(main, 2).startsWith(main.getString(R.string.status_connected)));
        // No event at all begins with "knock ".
        assertFalse(router.events.toString(), router.events.stream().anyMatch(e -> e.startsWith("knock ")));
    }

    @Test
    public void autoConfigJsonBranches() throws Exception {
        // Both entries are disabled, and the empty entry between the two commas of wg.more must be
        // skipped.
        startRouter("pap", "autoconfig.port=" + AUTOCONFIG_PORT, "wg.enable=0", "ovpn.enable=0", "wg.more=10.2.0.0/16,,10.3.0.0/16");
        OpenVpnAppStub app = new OpenVpnAppStub("127.8.0.6").install();
        MainActivity main = startMain();
        // Row 0 is WireGuard auto-config without the default gateway, row 1 the same with it, and
        // row 2 OpenVPN auto-config.
        add(main, 6, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "secret", "", false);
        add(main, 6, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "secret", "", true);
        add(main, 4, "127.0.0.1:" + AUTOCONFIG_PORT, "alice", "secret", "", false);

        // Disabled WireGuard entry: nothing to bring up
        row(main, 0).performClick();
        waitFor("progress closed", 10000, () -> !progressShowing());
        assertTrue(router.events.contains("autoconfig alice"));
        // The router answered, but the disabled entry brought nothing up.
        assertNull(ShadowGoBackend.upConfig);

        // Disabled OpenVPN entry: the profile keeps its own cipher and hash
        row(main, 2).performClick();
        waitFor("connected", 15000, () -> rowSubtitle(main, 2).startsWith("Connected"));
        // A profile whose cipher and hash were never set in the editor uses aes-256-cbc and
        // sha256.
        assertTrue(app.config, app.config.contains("cipher aes-256-cbc\nauth sha256\n"));

        // Default gateway: 0.0.0.0/0 instead of the router's network, plus the extra networks
        router.settings.setProperty("wg.enable", "1");
        MainActivity again = startMain();
        row(again, 1).performClick();
        // No wg.address is set here, and the tunnel reports 10.9.0.2.
        waitRow(again, 1, "Connected (10.9.0.2)");
        // A TreeSet sorts the networks, so the comparison does not depend on their order.
        Set<String> allowed = new TreeSet<>();
        ShadowGoBackend.upConfig.getPeers().get(0).getAllowedIps().forEach(ip -> allowed.add(ip.toString()));
        assertEquals("[0.0.0.0/0, 10.2.0.0/16, 10.3.0.0/16]", allowed.toString());
    }
}
