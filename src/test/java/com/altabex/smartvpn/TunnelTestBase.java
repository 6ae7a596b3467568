/*
 * Adds router and VPN-service handling for tests that bring up the SSL tunnel. Before each test
 * the shadows are reset and the VPN permission is granted. A test then calls startRouter,
 * addProfile, tapAndDial and systemStartsService in that order, and awaits results with waitFor,
 * which pumps the main looper while real time passes. The router and the service stay in fields so
 * that stopAll can shut both down after each test.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.altabex.smartvpn.service.SSLTunnelVpnService;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.device.ShadowGoBackend;
import stubs.device.ShadowVpnServiceBuilder;
import stubs.router.RouterStub;

/** Runs the router stand-in and plays the system's part for the SSL tunnel: grants the VPN and starts the service. */
public abstract class TunnelTestBase extends AppTestBase {

    /**
     * Set by startRouter and null until then, which stopAll allows for.
     */
    protected RouterStub router;
    /**
     * Set by systemStartsService; a test that destroys the service itself clears this to null.
     */
    protected ServiceController<SSLTunnelVpnService> service;

    /** Starts the router with users alice (password secret) and bob (mOTP), and extra key=value settings. */
    protected RouterStub startRouter(String auth, String... settings) throws Exception {
        // tls.port is given as 0; addProfile reads the port in use back from tlsPort().
        Properties p = new Properties();
        p.setProperty("tls.port", "0");
        p.setProperty("auth", auth);
        p.setProperty("user.alice.password", "secret");
        p.setProperty("user.bob.motp", "0123456789abcdef,1234");
        // Each extra setting splits at its first '=', so a value may itself contain '=', and it
        // overrides the defaults above: "user.alice.2fa=new" sets that key to new; a setting with
        // no '=' throws StringIndexOutOfBoundsException.
        for (String s : settings) p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        router = RouterStub.start(p);
        return router;
    }

    @Before
    public void systemGrantsVpn() {
        // A null result from VpnService.prepare means the permission is already granted, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        // Clears the builder and backend shadows so lastDevice starts null in each test.
        ShadowVpnServiceBuilder.reset();
        ShadowGoBackend.reset();
    }

    @After
    public void stopAll() {
        // Both checks allow for tests that never started one of them or already cleaned up the
        // service.
        if (service != null) service.destroy();
        if (router != null) router.close();
    }

    protected static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, millis, condition, () -> "");
    }

    protected static void waitFor(String what, long millis, BooleanSupplier condition, java.util.function.Supplier<String> state) throws InterruptedException {
        // The deadline is checked only after a failed check, so a condition met at the last poll
        // still passes; on timeout the message adds the state supplier's text.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " " + state.get());
            // The main looper's clock follows real time, so delayed messages come due as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each round advances the main looper by 20 ms and also sleeps 20 ms so the tunnel's
            // threads get to run.
            Thread.sleep(20);
        }
        // A last idle runs whatever the final change posted.
        idle();
    }

    protected static ProgressDialog latestProgress() {
        // Keeps the last ProgressDialog shown; get throws NoSuchElementException when none has
        // been shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
    }

    protected static boolean progressShowing() {
        // True only while a progress dialog is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Adds an SSL tunnel profile through the editor. */
    protected void addProfile(MainActivity main, String user, String password, boolean defaultGw, String route, String motpSecret) {
        // Leaves the specified IP and DNS unset.
        addProfile(main, user, password, defaultGw, route, motpSecret, null, null);
    }

    /** With a DNS (and an IP): the Specified DNS (Specified IP and DNS) setting. */
    protected void addProfile(MainActivity main, String user, String password, boolean defaultGw, String route, String motpSecret,
                              String specifiedIp, String specifiedDns) {
        ProfileActivity editor = openAdd(main);
        // The radio is checked before the fields are typed; with no IP the DNS-only mode is
        // chosen, otherwise IP and DNS.
        if (specifiedDns != null) {
            ((RadioButton) editor.findViewById(specifiedIp == null ? R.id.radioManualOnly : R.id.radioManual)).setChecked(true);
            ProfilesTest.type(editor, R.id.specifiedDNS, specifiedDns);
            if (specifiedIp != null) ProfilesTest.type(editor, R.id.specifiedIP, specifiedIp);
        }
        ProfilesTest.type(editor, R.id.description, "Router");
        ProfilesTest.type(editor, R.id.server, "127.0.0.1");
        // The port is the router's TLS port, so startRouter must run first.
        ProfilesTest.type(editor, R.id.port, String.valueOf(router.tlsPort()));
        ProfilesTest.type(editor, R.id.username, user);
        // An empty password leaves the dial dialog to ask for it.
        ProfilesTest.type(editor, R.id.password, password);
        ((CheckBox) editor.findViewById(R.id.chkDefaultGw)).setChecked(defaultGw);
        ProfilesTest.type(editor, R.id.moreRoute, route);
        if (motpSecret != null) {
            ((CheckBox) editor.findViewById(R.id.chkmOTP)).setChecked(true);
            ProfilesTest.type(editor, R.id.mOTPPass, motpSecret);
        }
        assertTrue(save(editor));
        deliverResult(main, editor);
    }

    /** Taps the row; with no stored password the dial dialog asks for it (or the mOTP PIN). */
    protected Dialog tapAndDial(MainActivity main, int index, String secret, boolean pin) {
        row(main, index).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(pin ? R.id.pin : R.id.password)).setText(secret);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Plays the system: starts the VPN service that the app asked for. */
    protected void systemStartsService() {
        // The intent the app passed to startService; with none started this is null and the next
        // line fails with NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SSLTunnelVpnService.class.getName(), intent.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(SSLTunnelVpnService.class, intent).create().startCommand(0, 1);
    }

    protected void waitConnected(MainActivity main) throws InterruptedException {
        // Only row 0 is checked, where these tests put their single profile.
        waitFor("Connected row", 20000, () -> rowSubtitle(main, 0).startsWith(main.getString(R.string.status_connected)));
    }

    static byte[] echoRequest() {
        ByteBuffer p = ByteBuffer.allocate(28);
        p.put(new byte[]{0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0});
        p.put(new byte[]{10, 8, 0, 2}).put(new byte[]{10, 8, 0, 1});
        p.put(new byte[]{8, 0, 0, 0, 0x12, 0x34, 0, 1});
        byte[] b = p.array();
        // Fills in the checksums at offset 10, over the 20-byte IP header, and at offset 22, over
        // the 8 ICMP bytes from offset 20.
        RouterStub.checksum(b, 10, 0, 20);
        RouterStub.checksum(b, 22, 20, 8);
        return b;
    }

}
