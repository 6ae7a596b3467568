/*
 * Base class for the app's Robolectric tests. A @Before method resets the app's static fields
 * before every test. Helpers run the main looper, start MainActivity, and read the profile list
 * through the child positions that UITableView builds: row 2i, text column at child 1 (title 0,
 * subtitle 1), accessory at child 2. The editor flow needs calls in order: openAdd or openEdit,
 * then save, then deliverResult, which consumes the request that the open call recorded.
 */
package com.altabex.smartvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.service.VpnMatcherClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would under Robolectric. The app keeps its state in static fields,
 * which outlive a test in Robolectric's sandbox, so each test starts from the values a fresh
 * process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() {
        // Fields not visible to the test are set by reflection; the others below are assigned
        // directly.
        ReflectionHelpers.setStaticField(MainActivity.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(SSLTunnelVpnService.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(SSLTunnelVpnService.class, "doAutoreconn", false);
        ReflectionHelpers.setStaticField(SSLTunnelVpnService.class, "conMgr", null);
        MainActivity.pdb = null;
        ProfileDBAdapter.db = null;
        MainActivity.mIndex = -1;
        MainActivity.onBoot = false;
        MainActivity.appstarting = true;
        ProfileActivity.isfromimport = false;
        ProfileActivity.jsonconfig = null;
        SSLTunnelVpnService.autoReconn = false;
        SSLTunnelVpnService.autostart = false;
        SSLTunnelVpnService.doDisconnect = false;
        SSLTunnelVpnService.mAuthFailed = false;
        SSLTunnelVpnService.mRetryTime = 1;
        SSLTunnelVpnService.mIndex = -1;
        SSLTunnelVpnService.wakeLock = null;
        // The task's static state is reset through its own clear method instead of a field write.
        SSLTunnelVpnTask.clearInstance();
        VpnMatcherClient.mOpenVpnService = null;
        VpnMatcherClient.vup = null;
        VpnMatcherClient.mIP = null;
        VpnMatcherClient.gwIP = null;
        VpnMatcherClient.macAddr = null;
        VpnMatcherClient.GetList.data = null;
        TwoFaFragment.fragment = null;
        TwoFaFragment.TOTPSecret = null;
        TwoFaFragment.FailedCount = 0;
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper, so that UI updates caused by clicks and
        // handlers are applied before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity startMain() {
        // setup moves the activity through its start-up lifecycle, and visible attaches its window
        // so that views can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    protected static Toolbar actionBar(Activity activity) {
        // The toolbar is looked up by the appcompat action_bar id, not by an id of the app.
        return activity.findViewById(androidx.appcompat.R.id.action_bar);
    }

    /** The row views of the profile list (each row is followed by a divider). */
    protected static ViewGroup row(MainActivity main, int index) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tableView)).getChildAt(0);
        // index * 2 skips the divider that follows each earlier row.
        return (ViewGroup) rows.getChildAt(index * 2);
    }

    protected static int rowCount(MainActivity main) {
        // The child count is halved because every row brings a divider.
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tableView)).getChildAt(0)).getChildCount() / 2;
    }

    protected static String rowSubtitle(MainActivity main, int index) {
        // Child 1 of the row is the text column, and its child 1 is the subtitle.
        return ((TextView) ((ViewGroup) row(main, index).getChildAt(1)).getChildAt(1)).getText().toString();
    }

    protected static String rowTitle(MainActivity main, int index) {
        return ((TextView) ((ViewGroup) row(main, index).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /** Opens the editor that the activity just asked for with startActivityForResult. */
    protected static ProfileActivity nextEditor(MainActivity main) {
        // peek leaves the recorded request in place, so deliverResult can later take it with
        // getNext.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
        idle();
        return editor;
    }

    protected static ProfileActivity openAdd(MainActivity main) {
        main.findViewById(R.id.addProfile).performClick();
        return nextEditor(main);
    }

    protected static ProfileActivity openEdit(MainActivity main, int index) {
        // Child 2 is the accessory; tapping it, not the row, opens the editor.
        row(main, index).getChildAt(2).performClick();
        return nextEditor(main);
    }

    /** Hands the editor's result back to MainActivity, as the system does when it finishes. */
    protected static void deliverResult(MainActivity main, Activity editor) {
        ShadowActivity shadow = shadowOf(editor);
        // Consumes the pending request, so an open call must come before this in each round.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Save in the editor's menu; true when the editor finished with a result. */
    protected static boolean save(ProfileActivity editor) {
        // Clicks the menu item whose id is 0.
        shadowOf(editor).clickMenuItem(0);
        idle();
        // An editor that rejects its input does not finish, so save returns false.
        return editor.isFinishing();
    }
}
