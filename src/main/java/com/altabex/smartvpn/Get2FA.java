/*
 * Sends one GET to the gateway's vpnmfa.cgi per instance and lets the response text steer
 * two-factor login. The response handling may show a TwoFaFragment, chain another request (act=2
 * after "Auth OK", act=1 again after an HTML page), or disconnect. State is shared with
 * TwoFaFragment through its static TOTPSecret, TOTPSetup, TOTPCode, ifno and FailedCount. The
 * target host is the tunnel task's remote IP, or else VpnMatcherClient.gwIP when that is
 * non-empty.
 */
package com.altabex.smartvpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.service.VpnMatcherClient;

public class Get2FA
{
    /**
     * Each instance owns a queue, stopped in both callbacks once the single request finishes.
     */
    public RequestQueue queue;

    public Get2FA(String url)
    {
        queue = Volley.newRequestQueue(MainActivity.getInstance());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            response -> {
                queue.stop();
                try
                {
                    // Any open 2FA dialog is closed first; errors doing so are only printed.
                    if ( TwoFaFragment.fragment != null && TwoFaFragment.fragment.alert != null )
                        TwoFaFragment.fragment.alert.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Replaces TwoFaFragment.fragment even when this response shows no dialog.
                TwoFaFragment dialog = TwoFaFragment.newInstance();
                // Tested first, so a disabled or secret-enable reply only clears the secret.
                if (response.contains("Enable TOTP 2FA Secret") || response.contains("2FA is Disable"))
                {
                    TwoFaFragment.TOTPSecret = null;
                } else if (response.contains("TOTP is Enable.") || response.contains("2FA") || response.contains("Auth"))
                {
                    // An HTML page is queried again at most three times, 2.5 s apart; the fourth
                    // returns silently.
                    if (response.contains("<html") && TwoFaFragment.FailedCount < 3 ) // HTML page instead of a status: query again
                    {
                        // the callback runs on the main thread: the next query is posted for later, not slept for
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try
                            {
                                // With neither host known no retry goes out, yet FailedCount still
                                // rises.
                                if (SSLTunnelVpnTask.getInstance() != null)
                                    new Get2FA("http://" + SSLTunnelVpnTask.getInstance().getRemoteIP() + "/vpnmfa.cgi?act=1&ifno=0&otp=&sec=");
                                else
                                    if ( VpnMatcherClient.gwIP != null && !VpnMatcherClient.gwIP.isEmpty()) 
                                        new Get2FA("http://" + VpnMatcherClient.gwIP + "/vpnmfa.cgi?act=1&ifno=0&otp=&sec=");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 2500);
                        TwoFaFragment.FailedCount++;
                    } else if (response.contains("<html"))
                    {
                        return;
                    } else
                    {
                        // Status replies to act=1 start a fresh round: counter reset, secret
                        // cleared, code-only mode.
                        if (url.contains("act=1"))
                        {
                            TwoFaFragment.FailedCount = 0;
                            TwoFaFragment.TOTPSecret = null;
                            TwoFaFragment.TOTPSetup = 4;
                        }
                        // && binds tighter than ||: FailedCount 3 with "Auth Fail" still shows the
                        // dialog through the second test, but at 5 the else branch disconnects
                        // unless "2FA OK".
                        if ((TwoFaFragment.FailedCount < 3 && !response.contains("2FA OK")) || TwoFaFragment.FailedCount < 5 && response.contains("Auth"))
                        {
                            TwoFaFragment.ifno = "0";
                            // These replies switch the dialog to registering a new secret.
                            if (response.endsWith("Secret is needed.") || response.contains("Auth Fail")) TwoFaFragment.TOTPSetup = 0;
                            // "Auth OK" sends act=2 with the stored code and secret and shows no
                            // dialog.
                            if (response.contains("Auth OK"))
                            {
                                if (SSLTunnelVpnTask.getInstance() != null)
                                    new Get2FA("http://" + SSLTunnelVpnTask.getInstance().getRemoteIP() + "/vpnmfa.cgi?act=2&ifno=" + TwoFaFragment.ifno + "&otp=" + TwoFaFragment.TOTPCode + "&sec=" + TwoFaFragment.TOTPSecret);
                                else
                                    if ( VpnMatcherClient.gwIP != null && !VpnMatcherClient.gwIP.isEmpty()) new Get2FA("http://" + VpnMatcherClient.gwIP + "/vpnmfa.cgi?act=2&ifno=" + TwoFaFragment.ifno + "&otp=" + TwoFaFragment.TOTPCode + "&sec=" + TwoFaFragment.TOTPSecret);
                                return;
                            }
    
                            if ((TwoFaFragment.TOTPSetup == 4 && !response.endsWith("TOTP is Enable.") && !response.contains("2FA OK")) || response.contains("Auth Fail"))
                                Toast.makeText(MainActivity.getInstance().getApplicationContext(), R.string.incorrectcode, Toast.LENGTH_SHORT).show();
    
                            // The instance is always new, so it is shown and FailedCount counts
                            // each showing.
                            if (!dialog.isVisible())
                            {
                                try
                                {
                                    dialog.show( MainActivity.getInstance().getSupportFragmentManager(), "TwoFaFragment");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                TwoFaFragment.FailedCount++;
                            }
                        } else
                        {
                            if (!response.contains("2FA OK"))
                            {
                                MainActivity.getInstance().doDisconnect();
                            }
                        }
                    }
                }
            }, error -> {
                // Failures are only logged; no dialog or disconnect follows.
                queue.stop();
                String err = error.getMessage();
                if (err != null) Log.d("DEBUG", err);
            }
        );
    
        // 2.5 s timeout, three retries, Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
}
