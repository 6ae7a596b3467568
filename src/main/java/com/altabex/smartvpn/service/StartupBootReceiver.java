/*
 * Handles a broadcast by opening the profile database if needed and, when autostart is "1", taking
 * the profile index from the stored "autoreconnect" value. If an index is set, it launches the
 * main activity in a new task and marks it as started on boot.
 */
package com.altabex.smartvpn.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.database.ProfileDBAdapter;

import java.util.Objects;

public class StartupBootReceiver extends BroadcastReceiver
{
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            final Intent smartVpnIntent = new Intent(context, MainActivity.class);
            if (MainActivity.pdb == null)
            {
                MainActivity.pdb = new ProfileDBAdapter(context);
                if(!MainActivity.pdb.isOpen()) MainActivity.pdb.open();
            }
            // When autostart is off, mIndex keeps its current value, so the launch depends on what
            // it already held.
            if (ProfileDBAdapter.getConfig("autostart").equals("1"))
                MainActivity.mIndex = Integer.parseInt(ProfileDBAdapter.getConfig("autoreconnect"));

            if (MainActivity.mIndex == -1)
                return;

            // Starting an activity from a receiver's context needs a new task.
            smartVpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(smartVpnIntent);
            MainActivity.onBoot = true;
        } catch (Exception e) {
            Log.d("BroadcastReceiver", Objects.requireNonNull(e.getMessage()));
        }
    }
}
