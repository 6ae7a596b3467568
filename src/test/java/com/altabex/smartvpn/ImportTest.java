/*
 * Robolectric tests for filling the profile editor from files and for the camera-based scanners. A
 * fixture file is written into the app's files directory and handed back through the chooser
 * result, as the system picker would do. The tests then read the editor's fields, spinners and
 * checkboxes to see what the parser set. One test opens a file through an ACTION_VIEW intent and
 * follows it from ConfigConverter through the editor to a saved row. Another imports a WireGuard
 * config and connects it. OpenVPN imports call ProfilesTest.installOpenVpnApp() first, because
 * without the OpenVPN app the editor falls back from the OpenVPN types.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.device.ShadowGoBackend;

/** Importing .ovpn and WireGuard files, and the QR scanners. */
public class ImportTest extends TunnelTestBase {

    /**
     * The fixture holds every field the first import test checks: remote host and port, cipher,
     * auth, the router-list key, a MAC in colon form, user name and profile name in comment lines,
     * redirect-gateway, and the inline ca, cert and key blocks.
     */
    static final String OVPN = "client\ndev tun\nproto tcp\nremote vpn.example.org 1195\ncipher AES-128-CBC\nauth SHA1\n"
            + "auth-user-pass\n# router-list-key 0123456789abcdef\n# mac 00:1D:AA:12:34:56\n"
            + "# OVPN_ACCESS_SERVER_USERNAME=carol\n# OVPN_ACCESS_SERVER_PROFILE=Office VPN\nredirect-gateway autolocal\n"
            + "<ca>\nCA-PEM\n</ca>\n<cert>\nCERT-PEM\n</cert>\n<key>\nKEY-PEM\n</key>\n";

    static Uri file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    /** Presses Import and answers the file chooser with the file, as the system's picker does. */
    static void importFile(ProfileActivity editor, Uri uri, int expectedRequest) {
        editor.findViewById(R.id.importovpn).performClick();
        // Import must open a chooser for a result, and the request code tells which importer
        // answers: 2 for .ovpn files and 3 for WireGuard configs in the tests below.
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(expectedRequest, chooser.requestCode);
        // The returned intent carries the picked file as its data Uri; idle lets the editor finish
        // handling the result before the caller reads the fields.
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    static String text(ProfileActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void importButtonFillsTheFormFromAnOvpnFile() throws Exception {
        ProfilesTest.installOpenVpnApp();
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(2);
        idle();
        importFile(editor, file("office.ovpn", OVPN), 2);

        // The editor started at type 2, OpenVPN over UDP, and the file's proto tcp must switch it
        // to 3, the TCP type.
        assertEquals(3, ((Spinner) editor.findViewById(R.id.type)).getSelectedItemPosition());
        assertEquals("vpn.example.org", text(editor, R.id.server));
        assertEquals("1195", text(editor, R.id.port));
        // Position 1 in these two spinners matches the file's AES-128-CBC and SHA1.
        assertEquals(1, ((Spinner) editor.findViewById(R.id.cipher)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.hmac)).getSelectedItemPosition());
        // The three inline blocks are copied into the certificate field verbatim, tags included,
        // in file order.
        assertEquals("<ca>\nCA-PEM\n</ca>\n<cert>\nCERT-PEM\n</cert>\n<key>\nKEY-PEM\n</key>\n", text(editor, R.id.certificate));
        assertEquals("0123456789abcdef", text(editor, R.id.listkey));
        // The remote id comes from the MAC comment: its last four octets, lower-cased and without
        // separators, so 00:1D:AA:12:34:56 gives aa123456.
        assertEquals("aa123456", text(editor, R.id.remoteid));
        assertEquals("carol", text(editor, R.id.username));
        assertEquals("Office VPN", text(editor, R.id.description));
        // redirect-gateway in the file ticks the default-gateway box.
        assertTrue(((CheckBox) editor.findViewById(R.id.chkDefaultGw)).isChecked());
    }

    /**
     * Covers the parser's less common paths, starting from type 3 so that a switch back to UDP is
     * visible.
     */
    @Test
    public void parserBranches() throws Exception {
        ProfilesTest.installOpenVpnApp();
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(3);
        idle();
        // No profile name: the file name; udp; an unknown cipher leaves the spinner; no redirect-gateway
        ((CheckBox) editor.findViewById(R.id.chkDefaultGw)).setChecked(true);
        // This file has no profile-name comment, uses udp, names an unknown cipher, writes the MAC
        // after a semicolon with dashes, and has no redirect-gateway; the box was ticked
        // beforehand so its clearing can be seen.
        importFile(editor, file("Branch.office.ovpn", "proto udp\nremote 10.1.2.3 1194 udp\ncipher CHACHA20-POLY1305\n;mac 00-1d-aa-65-43-21\n"), 2);
        // The description falls back to the file name with only the final .ovpn removed:
        // Branch.office.ovpn gives Branch.office.
        assertEquals("Branch.office", text(editor, R.id.description));
        assertEquals(2, ((Spinner) editor.findViewById(R.id.type)).getSelectedItemPosition());
        assertEquals("10.1.2.3", text(editor, R.id.server));
        // The unknown cipher leaves the spinner at 0, where it was before the import.
        assertEquals(0, ((Spinner) editor.findViewById(R.id.cipher)).getSelectedItemPosition());
        // 00-1d-aa-65-43-21 still yields aa654321, so the dashes and the leading semicolon are
        // accepted.
        assertEquals("aa654321", text(editor, R.id.remoteid));
        assertFalse(((CheckBox) editor.findViewById(R.id.chkDefaultGw)).isChecked());
        assertEquals("", text(editor, R.id.certificate));

        // A typed user name is kept; a second import replaces the certificate blocks
        ProfilesTest.type(editor, R.id.username, "dave");
        // This file names carol as user, yet the typed dave survives, while its inline blocks do
        // fill the certificate field.
        importFile(editor, file("b.ovpn", OVPN), 2);
        assertEquals("dave", text(editor, R.id.username));
        assertTrue(text(editor, R.id.certificate).startsWith("<ca>\nCA-PEM"));
    }

    @Test
    public void openingAnOvpnFileWithTheAppAddsTheProfile() throws Exception {
        ProfilesTest.installOpenVpnApp();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file("office.ovpn", OVPN), "application/x-openvpn-profile");
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // The manifest registers ConfigConverter as the first handler for ACTION_VIEW with the
        // OpenVPN profile MIME type.
        assertEquals(ConfigConverter.class.getName(), handlers.get(0).activityInfo.name);

        // Setting the class name on the same intent launches ConfigConverter directly while
        // keeping the intent's data and type.
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, view.setClassName(
                RuntimeEnvironment.getApplication(), ConfigConverter.class.getName())).setup().get();
        idle();
        // ConfigConverter is finishing once it has started the editor for a result with the parsed
        // profile.
        assertTrue(converter.isFinishing());
        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(converter).peekNextStartedActivityForResult().intent).setup().get();
        idle();
        assertEquals("vpn.example.org", text(editor, R.id.server));
        // The file gives no password, so one is typed before saving.
        ProfilesTest.type(editor, R.id.password, "pw1");
        assertTrue(save(editor));
        // Saving on this path starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // A new MainActivity lists the profile read from the database: one row titled with the
        // file's profile name, and the TCP subtitle from proto tcp.
        MainActivity main = startMain();
        assertEquals(1, rowCount(main));
        assertEquals("Office VPN", rowTitle(main, 0));
        assertEquals("OpenVPN (TCP)", rowSubtitle(main, 0));
        assertEquals(1, ProfileDBAdapter.getAllProfiles().getCount());
    }

    @Test
    public void wireGuardConfImportReplacesTheConfigAndConnects() throws Exception {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(5);
        idle();
        ((EditText) editor.findViewById(R.id.wireguardcfg)).setText("old text");
        // The field already holds text, so the check that it now starts with [Interface] shows the
        // import replaced the config rather than appending to it.
        importFile(editor, file("wg0.conf", AutoConfigWireGuardTest.wireGuardConfig(new KeyPair(), new KeyPair())), 3);
        assertTrue(text(editor, R.id.wireguardcfg).startsWith("[Interface]\nPrivateKey = "));
        ProfilesTest.type(editor, R.id.description, "wg0");
        assertTrue(save(editor));
        deliverResult(main, editor);

        row(main, 0).performClick();
        // The saved WireGuard profile connects through ShadowGoBackend: the subtitle shows the
        // tunnel address, and a non-null upConfig shows the backend was given a config.
        waitFor("connected", 10000, () -> rowSubtitle(main, 0).startsWith("Connected (10.9.0.2)"));
        assertTrue(ShadowGoBackend.upConfig != null);
    }

    @Test
    public void scanButtonsFollowTheCameraAndAskForItsPermission() {
        MainActivity main = startMain();
        ProfileActivity editor = openAdd(main);
        // Without a camera feature both scan buttons are hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.scanButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.scanWireguardButton).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // A new editor is opened so the camera feature declared just above is seen when the editor
        // is created.
        editor = openAdd(main);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scanButton).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scanWireguardButton).getVisibility());
        editor.findViewById(R.id.scanButton).performClick();
        // With no camera permission yet, the scan button asks for CAMERA instead of opening the
        // scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);

        // The user allows it: the scanner view shows and the editor stays
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is made on the application before the callback arrives with request code 100,
        // so a permission check inside the handler also sees it.
        editor.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.barcode_scanner).getVisibility());
        // With the permission already held, the WireGuard button shows its scanner after idle,
        // with no further permission callback.
        editor.findViewById(R.id.scanWireguardButton).performClick();
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.barcodeWireguardScanner).getVisibility());
        assertFalse(editor.isFinishing());

        // The WireGuard button asks first: once allowed, its own scanner shows
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A fresh editor with the permission denied: here the permission result has to open the
        // WireGuard scanner, because the WireGuard button asked.
        editor = openAdd(main);
        editor.findViewById(R.id.scanWireguardButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.barcodeWireguardScanner).getVisibility());
        // The OpenVPN scanner stays hidden, so the result opens the scanner of the button that
        // asked.
        assertEquals(View.GONE, editor.findViewById(R.id.barcode_scanner).getVisibility());
    }
}
