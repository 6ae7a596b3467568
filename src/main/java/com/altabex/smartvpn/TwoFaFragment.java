/*
 * Asks for a six-digit TOTP code, either for an existing setup (TOTPSetup 4) or while registering
 * a new secret (TOTPSetup 0). In registration mode a secret is generated locally and can be opened
 * in an authenticator app as an otpauth URI. The OK button sends a Get2FA request whose reply may
 * open a new instance of this dialog. Static fields carry state between rounds and Get2FA, and
 * fragment keeps the newest instance so Get2FA can close its alert.
 */
package com.altabex.smartvpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.service.VpnMatcherClient;
import com.altabex.smartvpn.utils.Constants;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TwoFaFragment extends DialogFragment
{
    // 4: TOTP already set up, only the code is asked; 0: a new secret has to be registered
    public static Integer TOTPSetup;
    /**
     * Null makes the dialog generate a fresh secret on opening; Get2FA clears it on status and
     * disable replies.
     */
    public static String TOTPSecret;
    /**
     * Set only when registering; Get2FA resends it with act=2 after "Auth OK".
     */
    public static String TOTPCode;
    /**
     * Get2FA only ever sets this to "0".
     */
    public static String ifno;
    /**
     * Counts dialog showings and HTML retries; Get2FA compares it with 3 and 5 and resets it only
     * on act=1 replies.
     */
    public static Integer FailedCount = 0;
    /**
     * Built in onCreateDialog; Get2FA dismisses it through fragment.
     */
    public AlertDialog alert;
    /**
     * Overwritten by each newInstance, so it points at the newest dialog.
     */
    public static TwoFaFragment fragment;

    public TwoFaFragment()
    {
        // Required empty public constructor
    }
    
    public static TwoFaFragment newInstance() {
        fragment = new TwoFaFragment();
        return fragment;
    }
    
    /**
     * Builds 40 random digits from 0 to 8, one byte each, so 320 bits give exactly 64 Base32
     * characters; returns null when SHA1PRNG is unavailable.
     */
    private String TOTPRegenerate()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            for (int i = 0; i < 40; i++)
                sb.append(random.nextInt(9));

            return Base32.encode(sb.toString().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mainView = getActivity().getLayoutInflater().inflate(R.layout.fragment_two_fa, null);
        EditText TOTPNumber = mainView.findViewById(R.id.TOTPNumber);
        TextView TOTPSecretEdt = mainView.findViewById(R.id.TOTPSecret);
        
        TableRow TOTPSecretArea = mainView.findViewById(R.id.TOTPSecretArea);
        TableRow TOTPGeneratorArea = mainView.findViewById(R.id.TOTPGeneratorArea);
        // TOTPSetup must be set before the dialog opens, as unboxing null throws; code-only mode
        // removes the secret and generator rows.
        if (4 == TOTPSetup)
        {
            TableLayout TOTPTable = mainView.findViewById(R.id.TOTPTable);
            TOTPTable.removeView(TOTPSecretArea);
            TOTPTable.removeView(TOTPGeneratorArea);
        } else
        {
            Button TOTPButton = mainView.findViewById(R.id.TOTPButton);
            Button TOTPCopy = mainView.findViewById(R.id.TOTPCopy);
            // A new secret only replaces the shown text; TOTPSecret changes when OK is pressed.
            TOTPButton.setOnClickListener(v -> TOTPSecretEdt.setText(TOTPRegenerate()));
            TOTPCopy.setOnClickListener(v -> {
                PackageManager pm = MainActivity.getInstance().getPackageManager();
                // Without the authenticator app, the store page opens, with the web link as
                // fallback; otherwise an otpauth URI carries the shown secret, labelled with the
                // app name and profile description.
                Intent intent = pm.getLaunchIntentForPackage(Constants.AUTHENTICATORAPPNAME);
                if (intent == null)
                {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.authenticator2")));
                    } catch (ActivityNotFoundException anfe) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2")));
                        } catch (Exception e) {
                        }
                    }
                } else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/" + MainActivity.getInstance().getString(R.string.app_name) + ":" + MainActivity.getInstance().profileDescription + "?secret=" + TOTPSecretEdt.getText() + "&issuer=" + MainActivity.getInstance().getString(R.string.app_name))));
                }
            });
            
            // A secret kept from an earlier round is shown again so the code already set up still
            // matches.
            if (TOTPSecret == null) TOTPSecretEdt.setText(TOTPRegenerate());
            else TOTPSecretEdt.setText(TOTPSecret);
        }
        TOTPNumber.requestFocus();
        builder.setView(mainView);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.twofaverification);
        // Left empty because the show listener replaces the button's click handler, which keeps
        // the dialog open on bad input.
        builder.setPositiveButton(R.string.ok, (dlg, id) -> {
        });
        // Cancel ends the whole connection, not just the prompt.
        builder.setNegativeButton(R.string.cancel, (dlg, id) -> {
            MainActivity.getInstance().ReleaseWake();
            MainActivity.getInstance().doDisconnect();
        });
        alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnShowListener(dialog ->  {
                    Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(view -> {
                        // Only the length is checked, not that the characters are digits.
                        if (TOTPNumber.getText().length() == 6)
                        {
                            // Registration sends act=3 with the code and secret; otherwise act=0
                            // with the code and an empty secret.
                            if (TOTPSetup == 0)
                            {
                                TwoFaFragment.TOTPCode = TOTPNumber.getText().toString();
                                TwoFaFragment.TOTPSecret = TOTPSecretEdt.getText().toString();
                                if (SSLTunnelVpnTask.getInstance() != null) 
                                    new Get2FA("http://" + SSLTunnelVpnTask.getInstance().getRemoteIP() + "/vpnmfa.cgi?act=3&ifno=" + TwoFaFragment.ifno + "&otp=" + TwoFaFragment.TOTPCode + "&sec=" + TwoFaFragment.TOTPSecret);
                                else
                                    if (VpnMatcherClient.gwIP != null && !VpnMatcherClient.gwIP.isEmpty()) new Get2FA("http://" + VpnMatcherClient.gwIP + "/vpnmfa.cgi?act=3&ifno=" + TwoFaFragment.ifno + "&otp=" + TwoFaFragment.TOTPCode + "&sec=" + TwoFaFragment.TOTPSecret);
                            } else
                            {
                                if (SSLTunnelVpnTask.getInstance() != null)
                                    new Get2FA("http://" + SSLTunnelVpnTask.getInstance().getRemoteIP() + "/vpnmfa.cgi?act=0&ifno=0&otp=" + TOTPNumber.getText() + "&sec=" );
                                else
                                    if ( VpnMatcherClient.gwIP != null && !VpnMatcherClient.gwIP.isEmpty()) new Get2FA("http://" + VpnMatcherClient.gwIP + "/vpnmfa.cgi?act=0&ifno=0&otp=" + TOTPNumber.getText() + "&sec=" );
                            }
                            alert.dismiss();
                        }  else
                        {
                            // With no host left, a disconnected notice closes the dialog;
                            // otherwise it stays open with a too-short warning.
                            if (SSLTunnelVpnTask.getInstance() == null && (VpnMatcherClient.gwIP == null || VpnMatcherClient.gwIP.isEmpty()))
                            {
                                Toast.makeText(MainActivity.getInstance().getApplicationContext(), R.string.status_disconnected, Toast.LENGTH_SHORT).show();
                                alert.dismiss();
                            } else
                                Toast.makeText(MainActivity.getInstance().getApplicationContext(), R.string.numbertooshort, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
        );
        
        return alert;
    }
    
    /**
     * Returns a second inflation of the layout, separate from the one whose fields the buttons
     * read.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_two_fa, container, false);
    }
}
