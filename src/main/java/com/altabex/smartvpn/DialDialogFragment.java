/*
 * Shows the login dialog for one profile, filled from the argument bundle, and on Dial writes
 * username, password and remember back into that same bundle before handing it to
 * MainActivity.doPositiveClick. In mOTP mode the password field holds a code made from the stored
 * secret and the typed PIN. A background thread refreshes that code at each ten-second boundary,
 * sharing the volatile remaining counter with the PIN watcher and stopCountdown. Without mOTP,
 * remembered credentials submit the dialog on their own before it is shown.
 */
package com.altabex.smartvpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.utils.Constants;

import java.util.Calendar;
import java.util.Objects;

public class DialDialogFragment extends DialogFragment
{
    /**
     * Set in onCreateDialog; doClick reads its fields, so doClick may only run after the view
     * exists.
     */
    private View mainView;    
    /**
     * Created only in mOTP mode and started by the first PIN edit; stays null otherwise, which
     * stopCountdown checks.
     */
    private Thread countdownThread = null;
    /**
     * Progress value in steps of 10, written by the PIN watcher, the countdown thread and
     * stopCountdown; 0 tells the loop to end.
     */
    private volatile int remaining;
    
    public DialDialogFragment() {
        // Required empty public constructor
    }
    
    /**
     * The argument bundle doubles as the result, since doClick adds its values to it.
     */
    static DialDialogFragment newInstance(Bundle arg) {
        DialDialogFragment f = new DialDialogFragment();    
        f.setArguments(arg);
        return f;
    }
    
    /**
     * Blank means empty after trimming; the username is checked first, so only one toast appears.
     */
    private boolean validateData(String username, String password)
    {
        if (username.trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.warn_username), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (password.trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.warn_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return  true;
    }

    /**
     * With auto set, remember is stored as 1 whatever the checkbox says. The PIN text is sent as
     * the password whenever it is not empty. autoReconn is updated even when validation then
     * fails.
     */
    private void doClick(boolean auto)
    {
        Bundle data = getArguments();
        EditText usernameEdt = mainView.findViewById(R.id.username);
        EditText passwordEdt = mainView.findViewById(R.id.password);
        EditText pinEdt = mainView.findViewById(R.id.pin);
        CheckBox remember = mainView.findViewById(R.id.chkRemember);
        SSLTunnelVpnService.autoReconn = ((CheckBox) mainView.findViewById(R.id.chkAutoreconnect)).isChecked();
        data.putInt("remember", remember.isChecked() || auto? 1 : 0);
        String username = usernameEdt.getText().toString();
        String password = pinEdt.getText().toString();
        if (password.isEmpty()) password = passwordEdt.getText().toString();
        if (validateData(username, password))
        {
            data.putString("username", username);
            data.putString("password", password);
            try
            {
                // Errors are only printed; the positive button still closes the dialog.
                MainActivity.getInstance().doPositiveClick(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        int typeIndex = getArguments().getInt("type");
        String title = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        mainView = inflater.inflate(R.layout.dialog_dial, null);
        EditText usernameEdt = mainView.findViewById(R.id.username);
        EditText passwordEdt = mainView.findViewById(R.id.password);
        EditText pinEdt = mainView.findViewById(R.id.pin);
        CheckBox remember = mainView.findViewById(R.id.chkRemember);
        CheckBox autoreconnect = mainView.findViewById(R.id.chkAutoreconnect);
        
        // An ordinal outside VPN_TYPE throws here; only VPNMATCHER hides the auto-reconnect box.
        switch (Constants.VPN_TYPE.values()[typeIndex]) {
            case VPNMATCHER:    autoreconnect.setVisibility(View.GONE);
                                break;
            default:            break;
        }
        
        // Only the profile that is currently selected in MainActivity takes the service's
        // auto-reconnect flag; other profiles keep the layout's state.
        if ( getArguments().getInt("index") == MainActivity.mIndex )
            autoreconnect.setChecked(SSLTunnelVpnService.autoReconn);
        
        // While auto-reconnect is ticked, Remember is ticked and locked, so doClick then always
        // stores remember as 1.
        autoreconnect.setOnClickListener(view -> {
            remember.setEnabled(!autoreconnect.isChecked());
            if ( autoreconnect.isChecked() ) remember.setChecked(true);
        });
        
        boolean remembered = getArguments().getInt("remember", 0) == 1;
        remember.setEnabled(!autoreconnect.isChecked());
     
        usernameEdt.setText(getArguments().getString("username"));
        // A saved password is filled in only when remember was 1 and the last authentication did
        // not fail, so after a failure no auto-submit happens.
        if (remembered && !SSLTunnelVpnService.mAuthFailed)
        {
            passwordEdt.setText(getArguments().getString("password"));
            remember.setChecked(autoreconnect.isChecked());
        }
        
        builder.setView(mainView);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.dial, (dlg, id) -> {
            doClick(false);
            stopCountdown();
        });
        // Cancel keeps the auto-reconnect choice but sends no credentials.
        builder.setNegativeButton(R.string.cancel, (dlg, id) -> {
            SSLTunnelVpnService.autoReconn = autoreconnect.isChecked();
            MainActivity.getInstance().ReleaseWake();
            stopCountdown();
            }
        );
    
        if (getArguments().getInt("motp", 0) == 1 )
        {
            passwordEdt.setEnabled(false);
            passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT);
            ProgressBar pb = mainView.findViewById(R.id.progressBar1);
            // Each pass shows remaining, sleeps a second, then counts down by 10; at 10 it jumps
            // to 110, regenerates the code and falls to 100, so a cycle is ten one-second steps.
            countdownThread = new Thread(() -> {
                while (remaining >= 10) {
                    pb.setProgress(remaining);
                    try
                    {
                        // An interrupt from stopCountdown only cuts the sleep short; remaining is
                        // already 0, so the next test ends the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        /* No need to handle this exception */
                    }
                    if (remaining == 10)
                    {
                        remaining = 110;
                        pb.setProgress(remaining);
                        // The new code is set through post so the field changes on the UI thread.
                        passwordEdt.post(() -> passwordEdt.setText(SSLTunnelVpnService.GenerateMOTP(getArguments().getString("motpsecret"), pinEdt.getText().toString())));
                    } else if (remaining == 0) {
                        break;
                    }
                    remaining -= 10;
                }
            });
            
            pinEdt.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Realigns the countdown to the clock: at second 37, 37 % 10 = 7 gives 100 -
                    // 70 = 30, so the code is renewed after three ticks, at second 40.
                    passwordEdt.setText(SSLTunnelVpnService.GenerateMOTP(getArguments().getString("motpsecret"), pinEdt.getText().toString()));
                    Calendar time = Calendar.getInstance();
                    remaining = 100 - ((time.get(Calendar.SECOND) % 10 ) * 10);

                    // Only the first edit starts the thread; later edits just reset remaining,
                    // which the running loop picks up.
                    if (!countdownThread.isAlive()) countdownThread.start();
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });
            
            mainView.findViewById(R.id.remarea).setVisibility(View.GONE);
            if (getArguments().getString("username") != null && !(Objects.requireNonNull(getArguments().getString("username"))).isEmpty()) pinEdt.requestFocus();
            
        } else {

            mainView.findViewById(R.id.pinarea).setVisibility(View.GONE);
            mainView.findViewById(R.id.progressarea).setVisibility(View.GONE);
            if (getArguments().getString("username") != null && !(Objects.requireNonNull(getArguments().getString("username"))).isEmpty()) passwordEdt.requestFocus();

            // Auto-submit also needs both fields non-empty; the dialog dismisses itself, although
            // the built dialog is still returned.
            if (remembered && usernameEdt.length()>0 && passwordEdt.length() > 0) {
                try
                {
                    doClick(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        }

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The back key or a touch outside closes the dialog without its buttons: end the countdown too
        stopCountdown();
    }

    /**
     * Zero is set before the interrupt so the loop stops even if the interrupt lands outside
     * sleep; it runs again on dismiss after a button press.
     */
    private void stopCountdown() {
        remaining = 0;
        if (countdownThread != null && countdownThread.isAlive()) countdownThread.interrupt();
    }
}
