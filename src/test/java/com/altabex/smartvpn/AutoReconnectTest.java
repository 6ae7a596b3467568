/*
 * Robolectric tests that drive the app's screens, its boot receiver and its VPN service against a
 * local test router. They check that a saved SSL profile marked for auto-reconnect is dialled at
 * boot when autostart is on, and redialled after the tunnel drops. The private helpers build the
 * shared starting state: a router, one auto-reconnect profile with a stored password, a connected
 * tunnel and a silent device. Steps the platform would take on its own, such as starting or
 * restarting the VPN service and sending connectivity broadcasts, are triggered by hand. So each
 * dial follows the order: request, system start, then wait for the connected row. Static fields of
 * SSLTunnelVpnService are read directly to observe retry and authentication state between steps.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.StartupBootReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.device.ShadowVpnServiceBuilder;

/** Autostart at boot and auto-reconnect of the SSL tunnel. */
public class AutoReconnectTest extends TunnelTestBase {

    /** An SSL profile that remembers its password and is the auto-reconnect profile. */
    private MainActivity addAutoReconnectProfile() throws Exception {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        ProfilesTest.type(editor, R.id.description, "Router");
        ProfilesTest.type(editor, R.id.server, "127.0.0.1");
        // The port typed here is read from the running router, so a router must already be started
        // before this helper is called.
        ProfilesTest.type(editor, R.id.port, String.valueOf(router.tlsPort()));
        ProfilesTest.type(editor, R.id.username, "alice");
        ProfilesTest.type(editor, R.id.password, "secret");
        ((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).setChecked(true);
        // Saving must succeed before deliverResult hands the editor's result to the main screen;
        // that is what adds the row the tests later tap as row 0.
        assertTrue(save(editor));
        deliverResult(main, editor);
        assertEquals("0", ProfileDBAdapter.getConfig("autoreconnect"));
        return main;
    }

    /** The router, the auto-reconnect profile, a tap: the tunnel is up, with no traffic from the device. */
    private MainActivity connectedAutoReconnectProfile() throws Exception {
        // The router must be listening before the profile is added, since the editor's port field
        // is filled from router.tlsPort().
        startRouter("pap");
        MainActivity main = addAutoReconnectProfile();
        // Tapping the row asks the app to connect, and idle runs the queued main-thread work so
        // the service request exists before systemStartsService plays the platform's part.
        row(main, 0).performClick();
        idle();
        systemStartsService();
        waitConnected(main);
        // The device is silenced only after the handshake, so the connection itself is unaffected
        // and the tunnel is idle for the drop and retry steps.
        quietDevice();
        return main;
    }

    /**
     * Peeks rather than takes, so the pending start request stays queued for the step that
     * follows; the wait gives up after 15 seconds.
     */
    private void waitServiceRequested() throws InterruptedException {
        waitFor("the app to start the VPN service", 15000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /** No traffic from the device: its reads come back empty, as a device's non-blocking interface does. */
    private static void quietDevice() throws Exception {
        ShadowVpnServiceBuilder.lastDevice().peer.shutdownOutput();
    }

    /** The system starts the service again: the old one is gone. */
    private void systemRestartsService() {
        // Android keeps at most one instance of a service component, so the old one is destroyed
        // before a new one is created; the null check covers steps that already destroyed and
        // cleared it.
        if (service != null) service.destroy();
        systemStartsService();
    }

    /**
     * Sends the system connectivity broadcast and lets its receiver run through idle before the
     * caller looks for a service request.
     */
    private void connectivityChanges() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * With autostart on, a boot must open MainActivity and dial the auto-reconnect profile; with
     * autostart off, a later boot must do neither.
     */
    @Test
    public void bootStartsTheAppWhichDialsTheAutoReconnectProfileOnlyWithAutostart() throws Exception {
        startRouter("pap");
        MainActivity before = addAutoReconnectProfile();
        actionBar(before).getMenu().performIdentifierAction(R.id.autostart, 0);
        assertEquals("1", ProfileDBAdapter.getConfig("autostart"));
        freshProcess();

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Checks the manifest wiring: StartupBootReceiver is the first receiver resolved for
        // ACTION_BOOT_COMPLETED, so the broadcast below reaches it.
        assertEquals(StartupBootReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        // The receiver's effect is seen as a queued activity launch; building MainActivity from
        // that same intent reproduces what the system would do with it.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        idle();

        // Nothing but opening MainActivity precedes this wait, so the service request must come
        // from the app dialling on its own.
        waitServiceRequested();
        systemStartsService();
        waitConnected(main);
        // The router's event log shows that the boot-time dial reached a successful login as
        // alice.
        assertTrue(router.events.contains("auth-ok alice"));

        // Autostart off: after a restart, the boot neither opens the app nor dials
        actionBar(main).getMenu().performIdentifierAction(R.id.autostart, 0);
        assertEquals("0", ProfileDBAdapter.getConfig("autostart"));
        // Tapping the connected row disconnects, and the service is then destroyed and cleared by
        // hand, so the second boot starts with no running service.
        row(main, 0).performClick();
        idle();
        service.destroy();
        service = null;
        freshProcess();
        // Empties the launch queue so that no launch left from the first half can affect the null
        // checks after the second boot.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * A tunnel dropped by the router stays down until a connectivity broadcast; then the app asks
     * for the service again and the router sees a second successful login.
     */
    @Test
    public void droppedTunnelComesBackOnConnectivityChange() throws Exception {
        MainActivity main = connectedAutoReconnectProfile();
        assertTrue(SSLTunnelVpnService.autoReconn);

        router.dropTunnels();
        // Waits on the row subtitle, because a row that no longer starts with the connected text
        // is how the screen shows the drop.
        waitFor("tunnel down", 20000, () -> !rowSubtitle(main, 0).startsWith(main.getString(R.string.status_connected)));
        connectivityChanges();
        waitServiceRequested();
        systemRestartsService();
        waitConnected(main);
        // Counting the auth-ok events, instead of looking for one, tells the redial apart from the
        // first connection: two means alice logged in twice.
        assertEquals(2, router.events.stream().filter(e -> e.equals("auth-ok alice")).count());
    }

    /**
     * Once the router disappears the service retries on its own with growing waits; a later
     * authentication failure stops the retries and resets the wait until the next connectivity
     * change.
     */
    @Test
    public void retriesBackOffAndAFailedAuthenticationStopsThemUntilTheNextChange() throws Exception {
        MainActivity main = connectedAutoReconnectProfile();

        // The router is gone: each failed dial waits three times longer before the next
        router.dropTunnels();
        // Closing the router after dropping the tunnels makes every retry fail to connect, so each
        // one lengthens the wait.
        router.close();
        waitServiceRequested();
        systemRestartsService();
        // The wait ends when the static mRetryTime reads 9, which this test treats as the second
        // retry under the threefold back-off.
        waitFor("second retry", 15000, () -> SSLTunnelVpnService.mRetryTime == 9);
        waitServiceRequested();

        // The router is back, with another password: the failure is shown and no retry follows
        int port = router.tlsPort();
        // Restarting on the same TLS port keeps the profile's saved port valid, while the changed
        // password for alice makes the next login fail.
        startRouter("pap", "tls.port=" + port, "user.alice.password=changed");
        systemRestartsService();
        waitFor("authentication failure", 15000,
                () -> main.getString(R.string.status_authenticatefail).equals(ShadowToast.getTextOfLatestToast()));
        // After the authentication failure mRetryTime is back to 0, so no back-off step is
        // pending.
        assertEquals(0, SSLTunnelVpnService.mRetryTime);
        // The service stopped itself; the system destroys it
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        // The pause and idle give any scheduled retry time to post a start request; none may
        // appear.
        Thread.sleep(3000);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The next connectivity change tries again
        router.settings.setProperty("user.alice.password", "secret");
        // The router's password is restored before the broadcast, so the retry that the change
        // starts can log in.
        connectivityChanges();
        waitServiceRequested();
        // The connectivity change clears the static mAuthFailed flag before the service is
        // restarted.
        assertFalse(SSLTunnelVpnService.mAuthFailed);
        systemRestartsService();
        waitConnected(main);
    }
}
