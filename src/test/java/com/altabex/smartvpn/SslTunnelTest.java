package com.altabex.smartvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.device.ShadowVpnServiceBuilder;
import stubs.router.RouterStub;

/** Jobs 5 and 6: the SSL tunnel against the router stand-in, driven from the list and the dial dialog. */
public class SslTunnelTest extends AppTestBase {

    protected RouterStub router;
    protected ServiceController<SSLTunnelVpnService> service;

    protected RouterStub startRouter(String auth) throws Exception {
        Properties p = new Properties();
        p.setProperty("tls.port", "0");
        p.setProperty("auth", auth);
        p.setProperty("user.alice.password", "secret");
        p.setProperty("user.bob.motp", "0123456789abcdef,1234");
        router = RouterStub.start(p);
        return router;
    }

    @Before
    public void systemGrantsVpn() {
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnServiceBuilder.reset();
    }

    @After
    public void stopAll() {
        if (service != null) service.destroy();
        if (router != null) router.close();
    }

    protected static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Adds an SSL tunnel profile through the editor. */
    protected void addProfile(MainActivity main, String user, String password, boolean defaultGw, String route, String motpSecret) {
        ProfileActivity editor = openAdd(main);
        ProfilesTest.type(editor, R.id.description, "Router");
        ProfilesTest.type(editor, R.id.server, "127.0.0.1");
        ProfilesTest.type(editor, R.id.port, String.valueOf(router.tlsPort()));
        ProfilesTest.type(editor, R.id.username, user);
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
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SSLTunnelVpnService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(SSLTunnelVpnService.class, intent).create().startCommand(0, 1);
    }

    protected void waitConnected(MainActivity main) throws InterruptedException {
        waitFor("Connected row", 20000, () -> rowSubtitle(main, 0).startsWith(main.getString(R.string.status_connected)));
    }

    static byte[] echoRequest() {
        ByteBuffer p = ByteBuffer.allocate(28);
        p.put(new byte[]{0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0});
        p.put(new byte[]{10, 8, 0, 2}).put(new byte[]{10, 8, 0, 1});
        p.put(new byte[]{8, 0, 0, 0, 0x12, 0x34, 0, 1});
        byte[] b = p.array();
        RouterStub.checksum(b, 10, 0, 20);
        RouterStub.checksum(b, 22, 20, 8);
        return b;
    }

    @Test
    public void papProfileConnectsConfiguresInterfaceAndPassesPackets() throws Exception {
        startRouter("pap");
        MainActivity main = startMain();
        addProfile(main, "alice", "", false, "192.168.10.0/24", null);
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);

        assertEquals("Connected (10.8.0.2)", rowSubtitle(main, 0));
        assertTrue(router.events.contains("auth-ok alice"));
        ShadowVpnServiceBuilder.Device device = ShadowVpnServiceBuilder.lastDevice();
        assertEquals(1400, device.mtu);
        assertEquals("[10.8.0.2/32]", device.addresses.toString());
        assertEquals("[10.8.0.1]", device.dnsServers.toString());
        assertEquals("[127.0.0.0/8, 192.168.10.0/24]", device.routes.toString());
        assertEquals("127.0.0.1", device.session);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().endsWith(main.getString(R.string.status_connected)));
        assertTrue(shadowOf(service.get()).isForegroundStopped() == false);

        device.peer.write(ByteBuffer.wrap(echoRequest()));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        device.peer.read(reply);
        assertEquals(28, reply.position());
        byte[] r = reply.array();
        assertEquals(0, r[20]);
        assertArrayEquals(new byte[]{10, 8, 0, 1, 10, 8, 0, 2}, java.util.Arrays.copyOfRange(r, 12, 20));
        assertTrue(router.events.contains("echo"));
    }

    @Test
    public void msChapV2ProfileWithDefaultGatewayConnects() throws Exception {
        startRouter("mschapv2");
        MainActivity main = startMain();
        addProfile(main, "alice", "", true, "", null);
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);
        assertTrue(router.events.contains("auth-ok alice"));
        assertEquals("[0.0.0.0/0]", ShadowVpnServiceBuilder.lastDevice().routes.toString());
    }

    @Test
    public void wrongPasswordEndsInAuthenticationFailedAndNoTunnel() throws Exception {
        startRouter("mschapv2");
        MainActivity main = startMain();
        addProfile(main, "alice", "", false, "", null);
        tapAndDial(main, 0, "wrong", false);
        systemStartsService();
        waitFor("authentication failure toast", 20000,
                () -> main.getString(R.string.status_authenticatefail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(router.events.contains("auth-fail alice"));
        assertTrue(SSLTunnelVpnService.mAuthFailed);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(ShadowVpnServiceBuilder.lastDevice());
        assertFalse(rowSubtitle(main, 0).startsWith(main.getString(R.string.status_connected)));
    }

    @Test
    public void keepaliveKeepsTunnelAndTapDisconnects() throws Exception {
        startRouter("pap");
        MainActivity main = startMain();
        addProfile(main, "alice", "", false, "", null);
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);

        // No traffic from the device: the client asks, the router replies, the tunnel stays
        ShadowVpnServiceBuilder.lastDevice().peer.shutdownOutput();
        assertTrue(router.await("keepalive", 20000));
        Thread.sleep(500);
        assertTrue(SSLTunnelVpnTask.getInstance().isConnected());

        row(main, 0).performClick();
        idle();
        assertTrue(router.await("terminate lcp", 5000));
        assertTrue(router.events.contains("terminate ipcp"));
        waitFor("Disconnected row", 5000, () -> rowSubtitle(main, 0).startsWith(main.getString(R.string.status_disconnected)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void motpAsksForPinAndLogsInWithDerivedPassword() throws Exception {
        startRouter("mschapv2");
        MainActivity main = startMain();
        addProfile(main, "bob", "", false, "", "0123456789abcdef");
        Dialog dialog = tapAndDial(main, 0, "1234", true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pinarea).getVisibility());
        assertFalse(dialog.findViewById(R.id.password).isEnabled());
        systemStartsService();
        waitConnected(main);
        assertTrue(router.events.contains("auth-ok bob"));

        row(main, 0).performClick();
        idle();
        service.destroy();
        service = null;
        tapAndDial(main, 0, "9999", true);
        systemStartsService();
        assertTrue(router.await("auth-fail bob", 20000));
    }
}
