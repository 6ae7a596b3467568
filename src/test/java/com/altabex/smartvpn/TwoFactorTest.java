/*
 * Checks the TOTP two-factor step that follows a connected SSL tunnel. connect brings up a tunnel
 * for alice with a 2fa setting on the router, either a fixed secret or new so that the router
 * offers registration. awaitDialog then waits for the gateway's nth answer and the code dialog,
 * and enter types a code and presses OK. Valid codes come from the TOTP library for the same
 * secret and depend on the clock; wrongCode derives one that always differs.
 */
package com.altabex.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gateway's TOTP check once the SSL tunnel is up. Native graphics, so text has its real width. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorTest extends TunnelTestBase {

    /**
     * The secret the router holds for alice in the fixed-secret tests; code and wrongCode both
     * derive from it.
     */
    static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";

    private MainActivity connect(String twoFactor) throws Exception {
        // The extra setting gives alice her two-factor secret, or "new" when none is registered
        // yet.
        startRouter("pap", "user.alice.2fa=" + twoFactor);
        MainActivity main = startMain();
        addProfile(main, "alice", "", false, "", null);
        tapAndDial(main, 0, "secret", false);
        systemStartsService();
        waitConnected(main);
        return main;
    }

    /** Waits for the two-factor dialog shown after the given number of gateway answers. */
    private AlertDialog awaitDialog(int answers) throws Exception {
        // The count of "2fa act=" events tells how many answers the gateway gave; the latest
        // dialog must also be showing and hold the code field, which sets it apart from other
        // alert dialogs.
        waitFor("two-factor dialog", 15000, () -> router.events.stream().filter(e -> e.startsWith("2fa act=")).count() >= answers
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.TOTPNumber) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.TOTPNumber)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String code(String secret) throws Exception {
        return TimeBasedOneTimePasswordUtil.generateCurrentNumberString(secret);
    }

    static String wrongCode(String secret) throws Exception {
        // Adds 500000 modulo a million and zero-pads to six digits, so it never equals the current
        // code: 123456 gives 623456, 700000 gives 200000.
        return String.format("%06d", (Integer.parseInt(code(secret)) + 500000) % 1000000);
    }

    @Test
    public void goodCodeEndsTheDialogAndTheTunnelStays() throws Exception {
        MainActivity main = connect(SECRET);
        AlertDialog dialog = awaitDialog(1);
        // A user who already has a secret sees no secret area, only the code field.
        assertNull(dialog.findViewById(R.id.TOTPSecretArea));
        enter(dialog, code(SECRET));
        waitFor("code accepted", 10000, () -> router.events.contains("2fa 2FA OK"));
        // The pause and idle let the dialog close before it is checked.
        Thread.sleep(300);
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(SSLTunnelVpnTask.getInstance().isConnected());
        assertTrue(rowSubtitle(main, 0).startsWith(main.getString(R.string.status_connected)));
    }

    @Test
    public void newSecretIsOfferedRegisteredWithItsCodeAndKept() throws Exception {
        connect("new");
        AlertDialog dialog = awaitDialog(1);
        TextView secret = dialog.findViewById(R.id.TOTPSecret);
        String first = secret.getText().toString();
        // Idling lets the layout settle before widths are measured.
        idle();
        // Shown whole: the secret wraps and both buttons fit within the dialog
        View table = dialog.findViewById(R.id.TOTPTable);
        // inner is the table's width less its padding; the secret and the copy button must both
        // end within it.
        int inner = table.getWidth() - table.getPaddingLeft() - table.getPaddingRight();
        assertTrue(secret.getRight() <= inner && dialog.findViewById(R.id.TOTPCopy).getRight() <= inner);
        // Base32 alphabet, at least 16 characters.
        assertTrue(first.matches("[A-Z2-7]{16,}"));
        dialog.findViewById(R.id.TOTPButton).performClick();
        // The button replaces the secret with a fresh one.
        assertNotEquals(first, secret.getText().toString());

        // No authenticator app: the store page; with one: its otpauth link
        dialog.findViewById(R.id.TOTPCopy).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("market://"));
        ComponentName authenticator = new ComponentName("com.google.android.apps.authenticator2", "Authenticator");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(authenticator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(authenticator, launcher);
        dialog.findViewById(R.id.TOTPCopy).performClick();
        String link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("otpauth://totp/") && link.contains("secret=" + secret.getText()));

        String registered = secret.getText().toString();
        // The code is computed from the secret now shown, and that secret is what the router
        // stores.
        enter(dialog, code(registered));
        waitFor("registration", 15000, () -> router.events.contains("2fa 2FA OK"));
        assertTrue(router.events.contains("2fa Auth OK"));
        assertEquals(registered, router.settings.getProperty("user.alice.2fa"));
    }

    @Test
    public void failuresRepeatTheDialogThenDisconnect() throws Exception {
        MainActivity main = connect(SECRET);
        AlertDialog dialog = awaitDialog(1);
        // A three-digit code is refused locally with a toast and the dialog stays; the next wait
        // counts only two gateway answers, so this one reached no gateway.
        enter(dialog, "123");
        assertEquals(main.getString(R.string.numbertooshort), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enter(dialog, wrongCode(SECRET));
        // Each wrong code brings a new dialog after one more gateway answer, with the
        // incorrect-code toast.
        dialog = awaitDialog(2);
        assertEquals(main.getString(R.string.incorrectcode), ShadowToast.getTextOfLatestToast());
        enter(dialog, wrongCode(SECRET));
        dialog = awaitDialog(3);
        enter(dialog, wrongCode(SECRET));
        // After the third wrong code the task instance is gone and the router receives the LCP
        // terminate.
        waitFor("disconnect after repeated failures", 15000, () -> SSLTunnelVpnTask.getInstance() == null);
        assertTrue(router.await("terminate lcp", 5000));
    }

    @Test
    public void cancelDisconnects() throws Exception {
        connect(SECRET);
        // The negative button ends the tunnel as well.
        awaitDialog(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(router.await("terminate lcp", 5000));
    }
}
