/*
 * Runs full SSL tunnel sessions against RouterStub from the main list. Each test starts the router
 * with one authentication mode, adds a profile through the editor, taps the row and answers the
 * dial dialog, then plays the system by starting SSLTunnelVpnService from the intent the app sent.
 * The tunnel runs on its own threads, so results are awaited by polling in real time. Checks cover
 * the interface built through the shadow VPN builder, packets passed through its peer, router
 * events, the row subtitle and notification, disconnects from either side, mOTP login and the mOTP
 * countdown.
 */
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
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.ShadowVpnServiceBuilder;

/** The SSL tunnel against the router stand-in, driven from the list and the dial dialog. */
public class SslTunnelTest extends TunnelTestBase {

    @Test
    public void papProfileConnectsConfiguresInterfaceAndPassesPackets() throws Exception {
        startRouter("pap");
        MainActivity main = startMain();
        // The empty stored password makes the dial dialog ask for it; the third route carries a
        // leading space, and the device's route list shows it without one.
        addProfile(main, "alice", "", false, "192.168.10.0/24,172.16.0.0/12, 10.123.0.0/16", null);
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);

        assertEquals("Connected (10.8.0.2)", rowSubtitle(main, 0));
        assertTrue(router.events.contains("auth-ok alice"));
        ShadowVpnServiceBuilder.Device device = ShadowVpnServiceBuilder.lastDevice();
        assertEquals(1400, device.mtu);
        assertEquals("[10.8.0.2/32]", device.addresses.toString());
        assertEquals("[10.8.0.1]", device.dnsServers.toString());
        assertEquals("[127.0.0.0/8, 192.168.10.0/24, 172.16.0.0/12, 10.123.0.0/16]", device.routes.toString());
        // The session holds the server address.
        assertEquals("127.0.0.1", device.session);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().endsWith(main.getString(R.string.status_connected)));
        // isForegroundStopped is false: the service still runs in the foreground while connected.
        assertTrue(shadowOf(service.get()).isForegroundStopped() == false);

        device.peer.write(ByteBuffer.wrap(echoRequest()));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        device.peer.read(reply);
        // The reply is also 28 bytes; byte 20 is the ICMP type, 0 for an echo reply, and bytes 12
        // to 19 hold source and destination, now swapped.
        assertEquals(28, reply.position());
        byte[] r = reply.array();
        assertEquals(0, r[20]);
        assertArrayEquals(new byte[]{10, 8, 0, 1, 10, 8, 0, 2}, java.util.Arrays.copyOfRange(r, 12, 20));
        assertTrue(router.events.contains("echo"));

        // Two-factor is off for this user: the gateway is asked, no dialog follows
        assertTrue(router.await("2fa act=1", 10000));
        // The pause and idle give any dialog posted after the gateway's answer the chance to
        // appear before asserting that there is none.
        Thread.sleep(300);
        idle();
        assertNull(TwoFaFragment.fragment.alert);
    }

    @Test
    public void msChapV2ProfileWithDefaultGatewayAndSpecifiedDnsConnects() throws Exception {
        startRouter("mschapv2");
        MainActivity main = startMain();
        addProfile(main, "alice", "", true, "", null, null, "9.9.9.9");
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);
        assertTrue(router.events.contains("auth-ok alice"));
        assertEquals("Connected (10.8.0.2)", rowSubtitle(main, 0));
        ShadowVpnServiceBuilder.Device device = ShadowVpnServiceBuilder.lastDevice();
        assertEquals("[0.0.0.0/0]", device.routes.toString());
        assertEquals("[9.9.9.9]", device.dnsServers.toString());
        assertEquals("[10.8.0.2/32]", device.addresses.toString());

        // The router closes the connection: the tunnel ends with it, and so does its reader
        router.close();
        waitFor("tunnel down", 5000, () -> rowSubtitle(main, 0).startsWith(main.getString(R.string.status_disconnected)));
        // SSLTunnelVpnTask is a Thread, so the reader has ended once no live thread of that class
        // remains.
        waitFor("reader ended", 3000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SSLTunnelVpnTask));
    }

    @Test
    public void wrongPasswordEndsInAuthenticationFailedAndNoTunnel() throws Exception {
        startRouter("mschapv2");
        MainActivity main = startMain();
        addProfile(main, "alice", "", false, "", null);
        tapAndDial(main, 0, "wrong", false);
        systemStartsService();
        // A wrong password ends with the authentication-failed toast, the static mAuthFailed flag
        // set, the service stopping itself and no interface ever built.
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
        // shutdownOutput stops the device side from writing, so the keepalive must come from the
        // client; 500 ms after it the tunnel is still connected.
        assertTrue(router.await("keepalive", 20000));
        Thread.sleep(500);
        assertTrue(SSLTunnelVpnTask.getInstance().isConnected());

        // Tapping a connected row disconnects: the router sees both LCP and IPCP terminate
        // requests, the row turns Disconnected and the service stops itself.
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
        // The mOTP secret matches the router's entry for bob, whose PIN is 1234, so the password
        // derived from both is accepted.
        addProfile(main, "bob", "", false, "", "0123456789abcdef");
        Dialog dialog = tapAndDial(main, 0, "1234", true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pinarea).getVisibility());
        // With mOTP the dialog shows the PIN field and disables the password field, which it fills
        // itself.
        assertFalse(dialog.findViewById(R.id.password).isEnabled());
        systemStartsService();
        waitConnected(main);
        assertTrue(router.events.contains("auth-ok bob"));

        row(main, 0).performClick();
        idle();
        // The first service is destroyed here and the field cleared, so stopAll does not destroy
        // it twice and systemStartsService can store the next one.
        service.destroy();
        service = null;
        // A PIN other than 1234 derives a password the router rejects.
        tapAndDial(main, 0, "9999", true);
        systemStartsService();
        assertTrue(router.await("auth-fail bob", 20000));
    }

    @Test
    public void motpCountdownRefreshesThePasswordAndStopsWithTheDialog() throws Exception {
        startRouter("pap");
        MainActivity main = startMain();
        addProfile(main, "bob", "", false, "", "0123456789abcdef");
        row(main, 0).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.password);
        ((EditText) dialog.findViewById(R.id.pin)).setText("1234");
        // The password derived right after the PIN was typed.
        String first = password.getText().toString();
        // A copy-on-write list, since the watcher's thread writes it while the test thread reads
        // it.
        List<Thread> writers = new CopyOnWriteArrayList<>();
        password.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                writers.add(Thread.currentThread());
            }
        });
        // At the end of the ten seconds the countdown makes the next password, on the main
        // thread, and runs on
        waitFor("next password", 12000, () -> !first.equals(password.getText().toString()));
        // Exactly one change happened in the window, and it ran on the main thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), writers);
        // A second and a half after the refresh, the countdown is still alive.
        Thread.sleep(1500);
        assertTrue(countdownRuns());
        // Closed with the back key, the dialog ends its countdown
        dialog.cancel();
        // Idling lets the cancel callbacks run on the main looper.
        idle();
        waitFor("countdown ended", 3000, () -> !countdownRuns());
    }

    /**
     * Finds the countdown without a handle on it: any live thread whose stack holds a frame of
     * DialDialogFragment or of its nested and anonymous classes, whose names share that prefix.
     */
    private static boolean countdownRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(DialDialogFragment.class.getName())));
    }
}
