/*
 * Reacts to connectivity changes and screen-on broadcasts by starting the VPN's automatic
 * reconnect. A connectivity change is acted on only while MainActivity has an instance; both
 * actions then share one path. When auto-reconnect is off, it opens the profile database if needed
 * and loads the autostart and autoreconnect settings, and during boot without autostart it ends
 * the process. Before SSLTunnelVpnService.AutoReconnect runs, an authentication failure resets the
 * retry delay, and the broadcast context is stored statically.
 */
package com.altabex.smartvpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.database.ProfileDBAdapter;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the latest broadcast that reached the reconnect step.
     */
    public static Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String action = intent.getAction();

            Log.d("DEBUG RECEIVER", action);

            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (MainActivity.getInstance() == null) return;
                    // fall through
                case Intent.ACTION_SCREEN_ON:

                    if (!SSLTunnelVpnService.autoReconn) {

                        if (MainActivity.pdb == null)
                        {
                            MainActivity.pdb = new ProfileDBAdapter(context);
                            if(!MainActivity.pdb.isOpen()) MainActivity.pdb.open();
                        }

                        boolean autostart = ProfileDBAdapter.getConfig("autostart").equals("1");
                        // A non-numeric stored value makes parseInt throw; the catch below logs it
                        // and no reconnect happens.
                        MainActivity.mIndex = Integer.parseInt(ProfileDBAdapter.getConfig("autoreconnect"));

                        if (MainActivity.onBoot && !autostart) {

                            context.stopService(intent);
                            System.exit(0);
                            return;
                        }

                        // The flag is checked again after the settings load; the reconnect only
                        // goes ahead if autoReconn is set by then.
                        if (!SSLTunnelVpnService.autoReconn) return;
                    }

                    // After an authentication failure the retry delay starts over at one second.
                    if (SSLTunnelVpnService.mAuthFailed) {
                        SSLTunnelVpnService.mRetryTime = 1;
                        SSLTunnelVpnService.mAuthFailed = false;
                    }

                    ConnectivityReceiver.context = context;

                    SSLTunnelVpnService.AutoReconnect();
                    break;
            }
        }
        catch (Exception ex)
        {
            // String.valueOf turns a null exception message into text so Log.d always gets a
            // string.
            Log.d("BroadcastReceiver", String.valueOf(ex.getMessage()));
        }
    }
}
