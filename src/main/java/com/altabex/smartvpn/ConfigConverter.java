/*
 * Starts the main screen in VPN-matcher mode by putting that type's ordinal under "type" in the
 * bundle passed to the parent onCreate.
 */
package com.altabex.smartvpn;

import android.os.Bundle;

import com.altabex.smartvpn.utils.Constants;

public class ConfigConverter extends MainActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        if ( null == savedInstanceState ) savedInstanceState = new Bundle();
        savedInstanceState.putInt("type", (Constants.VPN_TYPE.VPNMATCHER.ordinal()));
        super.onCreate(savedInstanceState);
    }
}
