/*
 * Drives MainActivity and the ProfileActivity editor under Robolectric to check that profiles are
 * added, edited and removed, that bad input is refused with a toast, and that the autostart menu
 * item is stored and read back. Each test opens the editor from the main screen, fills its fields
 * by id and saves. It then delivers the editor's result back to the main activity, and only after
 * that step does the database hold the profile. Checks read the list rows and the raw rows from
 * ProfileDBAdapter by column index, plus its autoreconnect and autostart config values.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.altabex.smartvpn.database.ProfileDBAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add, edit, delete, validation and the Autostart menu item. */
public class ProfilesTest extends AppTestBase {

    /**
     * Sets the text of the EditText with the given id in the editor; TunnelTestBase reuses it, and
     * a cast to EditText fails with ClassCastException if the id names another kind of view.
     */
    static void type(ProfileActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Fills the fields an SSL tunnel profile needs with values that pass validation, so a test can
     * then break one field at a time; an empty description is how the validation test starts.
     */
    static void fillSslProfile(ProfileActivity editor, String description) {
        type(editor, R.id.description, description);
        type(editor, R.id.server, "127.0.0.1");
        type(editor, R.id.port, "8443");
        type(editor, R.id.username, "alice");
        type(editor, R.id.password, "secret");
    }

    /** Makes the OpenVPN for Android app look installed (its launcher activity). */
    static void installOpenVpnApp() {
        // Registers the launcher activity under that package with the shadow package manager, only
        // if it is not there yet, so a second call in one test does no harm.
        ComponentName launcher = new ComponentName("de.blinkt.openvpn", "de.blinkt.openvpn.LaunchVPN");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        // A MAIN/LAUNCHER filter is added as well, since a launcher-intent lookup matches
        // activities by their filters, not by component alone.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Reads the stored profiles straight from the database, beneath the list UI.
     */
    static Cursor profiles() {
        return ProfileDBAdapter.getAllProfiles();
    }

    @Test
    public void addSslAndOpenVpnProfilesListsAndStoresThem() throws Exception {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        fillSslProfile(editor, "Office");
        ((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).setChecked(true);
        assertTrue(save(editor));
        // Saving alone stores nothing; delivering the editor's result to the main activity is what
        // adds the row, as the validation test shows.
        deliverResult(main, editor);

        // Done before the second editor opens, so that editor sees the app installed when it
        // builds its form.
        installOpenVpnApp();
        editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(2);
        // Idling lets the spinner's selection callback run on the main looper before the OpenVPN
        // area's visibility is read.
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.openvpnarea).getVisibility());
        type(editor, R.id.description, "Home");
        type(editor, R.id.server, "vpn.example.org");
        ((Spinner) editor.findViewById(R.id.cipher)).setSelection(1);
        assertTrue(save(editor));
        deliverResult(main, editor);

        // The list keeps insertion order: Office first, Home second.
        assertEquals(2, rowCount(main));
        assertEquals("Office", rowTitle(main, 0));
        assertEquals("SSL Tunnel", rowSubtitle(main, 0));
        assertEquals("OpenVPN (UDP)", rowSubtitle(main, 1));
        // frameLayout1 is the empty-list hint, visible at start and hidden once rows exist.
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout1).getVisibility());

        // Column indexes follow the table layout: 1 description, 2 type, 4 port, 21 a JSON object
        // holding the OpenVPN settings.
        Cursor c = profiles();
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("Home", c.getString(1));
        // Type 2 matches the spinner position chosen above and is shown as OpenVPN (UDP).
        assertEquals(2, c.getInt(2));
        // No port was typed for Home, yet 1194 is stored.
        assertEquals(1194, c.getInt(4));
        assertEquals(1, new JSONObject(c.getString(21)).getInt("cipher"));
        // The autoreconnect config holds the list index of the profile marked for auto-reconnect,
        // here Office at 0; -1 means none, as the edit test shows.
        assertEquals("0", ProfileDBAdapter.getConfig("autoreconnect"));
    }

    @Test
    public void validationWarnsAndSavesNothingUntilValuesAreGood() {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        // Each step fixes the field the last toast named and breaks the next, so only one check
        // fails at a time and its own toast is the latest.
        fillSslProfile(editor, "");
        assertFalse(save(editor));
        assertEquals(editor.getString(R.string.warn_description), ShadowToast.getTextOfLatestToast());

        type(editor, R.id.description, "Office");
        type(editor, R.id.server, "");
        assertFalse(save(editor));
        assertEquals(editor.getString(R.string.warn_server), ShadowToast.getTextOfLatestToast());

        type(editor, R.id.server, "127.0.0.1");
        // Port 0 and 70000 are both refused, one below and one above the accepted range.
        for (String port : new String[]{"0", "70000"}) {
            type(editor, R.id.port, port);
            assertFalse(save(editor));
            assertEquals(editor.getString(R.string.warn_port), ShadowToast.getTextOfLatestToast());
        }
        type(editor, R.id.port, "443");

        ((RadioButton) editor.findViewById(R.id.radioManual)).setChecked(true);
        type(editor, R.id.specifiedDNS, "8.8.8.8");
        for (String ip : new String[]{"", "10.0.0.256", "vpn"}) {
            type(editor, R.id.specifiedIP, ip);
            assertFalse(save(editor));
            assertEquals(editor.getString(R.string.warn_specifiedIP), ShadowToast.getTextOfLatestToast());
        }
        type(editor, R.id.specifiedIP, "10.0.0.2");
        ((RadioButton) editor.findViewById(R.id.radioManualOnly)).setChecked(true);
        // radioManualOnly needs only a DNS, but a three-part address is refused.
        type(editor, R.id.specifiedDNS, "8.8.8");
        assertFalse(save(editor));
        assertEquals(editor.getString(R.string.warn_specifiedDNS), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.specifiedDNS, "8.8.8.8");

        // A route needs a prefix length, the length cannot exceed 32, and every comma-separated
        // entry must be valid, so one bad entry spoils the list.
        for (String route : new String[]{"10.0.0.0", "10.0.0.0/33", "10.0.0.0/8,x"}) {
            type(editor, R.id.moreRoute, route);
            assertFalse(save(editor));
            assertEquals(editor.getString(R.string.warn_route), ShadowToast.getTextOfLatestToast());
        }
        // A bad route is no matter with the default gateway on
        ((CheckBox) editor.findViewById(R.id.chkDefaultGw)).setChecked(true);
        assertTrue(save(editor));
        // save returned true, yet nothing is stored until the result reaches the main activity.
        assertEquals(0, profiles().getCount());

        type(editor, R.id.moreRoute, "10.0.0.0/8,192.168.10.0/24");
        ((CheckBox) editor.findViewById(R.id.chkDefaultGw)).setChecked(false);
        // The editor's latest result, with a valid route list and the default gateway off, is the
        // one delivered and stored.
        assertTrue(save(editor));
        deliverResult(main, editor);
        Cursor c = profiles();
        assertTrue(c.moveToFirst());
        // Column 17 holds the DNS mode, 2 for radioManualOnly, the radio chosen last; column 11
        // holds the DNS and column 13 the routes as typed.
        assertEquals(2, c.getInt(17));
        assertEquals("8.8.8.8", c.getString(11));
        assertEquals("10.0.0.0/8,192.168.10.0/24", c.getString(13));
    }

    @Test
    public void editFillsTheFormAndSavesChanges() {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        fillSslProfile(editor, "Office");
        save(editor);
        deliverResult(main, editor);

        // Editing row 0 loads the stored values back into the form, password included, and shows
        // the remove button.
        editor = openEdit(main, 0);
        assertEquals("Office", ((EditText) editor.findViewById(R.id.description)).getText().toString());
        assertEquals("8443", ((EditText) editor.findViewById(R.id.port)).getText().toString());
        assertEquals("secret", ((EditText) editor.findViewById(R.id.password)).getText().toString());
        assertFalse(((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).isChecked());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.remove).getVisibility());
        type(editor, R.id.description, "Branch");
        type(editor, R.id.port, "9443");
        ((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).setChecked(true);
        assertTrue(save(editor));
        deliverResult(main, editor);

        assertEquals("Branch", rowTitle(main, 0));
        Cursor c = profiles();
        c.moveToFirst();
        assertEquals("Branch", c.getString(1));
        assertEquals(9443, c.getInt(4));
        // Marking the edited profile sets the config to its index, 0.
        assertEquals("0", ProfileDBAdapter.getConfig("autoreconnect"));

        editor = openEdit(main, 0);
        assertTrue(((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).isChecked());
        ((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).setChecked(false);
        save(editor);
        deliverResult(main, editor);
        // Clearing the mark on that same profile resets the config to -1.
        assertEquals("-1", ProfileDBAdapter.getConfig("autoreconnect"));
    }

    @Test
    public void removeAfterConfirmDeletesFromListAndDatabaseAndTheMarkFollows() {
        MainActivity main = startMain();
        // Only Home, at index 1, carries the auto-reconnect mark, so the config is 1 before the
        // removal.
        for (String name : new String[]{"Office", "Home"}) {
            ProfileActivity editor = openAdd(main);
            fillSslProfile(editor, name);
            ((CheckBox) editor.findViewById(R.id.chkAutoreconnect)).setChecked(name.equals("Home"));
            save(editor);
            deliverResult(main, editor);
        }
        ProfileActivity editor = openEdit(main, 0);
        editor.findViewById(R.id.remove).performClick();
        idle();
        // The remove button asks first; only the positive button deletes and finishes the editor.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.confirm_remove), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        deliverResult(main, editor);

        // Once the removal reaches the main activity, Home moves from index 1 to 0.
        assertEquals(1, rowCount(main));
        assertEquals("Home", rowTitle(main, 0));
        Cursor c = profiles();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(1));
        // The auto-reconnect mark follows its profile down a row
        assertEquals("0", ProfileDBAdapter.getConfig("autoreconnect"));
    }

    @Test
    public void autostartItemTogglesStoresAndIsReadBack() {
        MainActivity main = startMain();
        // The item is looked up before the click and reads checked afterwards, so the toggle
        // changes that same MenuItem.
        MenuItem item = actionBar(main).getMenu().findItem(R.id.autostart);
        actionBar(main).getMenu().performIdentifierAction(R.id.autostart, 0);
        assertTrue(item.isChecked());
        // Stored as the string "1" and confirmed with a toast.
        assertEquals("1", ProfileDBAdapter.getConfig("autostart"));
        assertEquals(main.getString(R.string.autostart), ShadowToast.getTextOfLatestToast());

        // A second MainActivity reads the stored value back when it builds its menu.
        MainActivity again = startMain();
        assertTrue(actionBar(again).getMenu().findItem(R.id.autostart).isChecked());
        actionBar(again).getMenu().performIdentifierAction(R.id.autostart, 0);
        // Toggling again stores "0".
        assertEquals("0", ProfileDBAdapter.getConfig("autostart"));
    }
}
