/*
 * Lists the stored VPN profiles, lets the user add, edit and delete them through ProfileActivity,
 * and starts or stops a connection of the chosen kind. Supported kinds are an in-app SSL tunnel
 * service, OpenVPN driven through the external OpenVPN app's AIDL API (with a UDP punch step
 * first), WireGuard through GoBackend, and EasyVPN variants that first download their settings
 * from the server over HTTPS. A row tap fills args through createArgs and reaches doPositiveClick,
 * either directly or through DialDialogFragment; that method dispatches on the profile type.
 * Progress and results come back as UpdateUIMessage objects queued to UpdateUIHandler, which
 * drives the progress dialog and rebuilds the list. State shared across these paths includes
 * mCurrent, the static mIndex, isDisconnect, profile, and static fields of VpnMatcherClient and
 * SSLTunnelVpnService.
 */
package com.altabex.smartvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altabex.smartvpn.database.ProfileDBAdapter;
import com.altabex.smartvpn.service.ConnectivityReceiver;
import com.altabex.smartvpn.service.SSLTunnelVpnService;
import com.altabex.smartvpn.service.SSLTunnelVpnTask;
import com.altabex.smartvpn.service.VpnMatcherClient;
import com.altabex.smartvpn.utils.Constants;
import com.altabex.smartvpn.utils.Constants.CIPHER;
import com.altabex.smartvpn.utils.Constants.HMAC;
import com.altabex.smartvpn.utils.Constants.VPNMATCHERERROR;
import com.altabex.smartvpn.utils.Constants.VPN_TYPE;
import com.altabex.ui.widget.UITableView;
import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.ContextBuilder;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.config.TlsConfig;
import org.apache.hc.client5.http.impl.auth.CredentialsProviderBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.altabex.smartvpn.service.SSLTunnelVpnService.AutoReconnect;
import static com.altabex.smartvpn.service.SSLTunnelVpnService.autoReconn;
import static com.altabex.smartvpn.service.SSLTunnelVpnService.autostart;
import static com.altabex.smartvpn.service.SSLTunnelVpnService.mRetryTime;
import static com.altabex.smartvpn.service.SSLTunnelVpnService.wakeLock;
import static com.altabex.smartvpn.utils.Constants.UpdateUIAction.ToastMessageOnly;
import static com.altabex.smartvpn.utils.Constants.UpdateUIAction.VPNAuthenticated;
import static com.altabex.smartvpn.utils.Constants.UpdateUIAction.VPNTunnelDown;
import static com.altabex.smartvpn.utils.Constants.UpdateUIAction.VPNTunnelUp;
import static com.wireguard.android.backend.Tunnel.State.DOWN;
import static com.wireguard.android.backend.Tunnel.State.UP;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by getInstance, the handler and the OpenVPN service callbacks, so
     * those can reach the live activity from other objects.
     */
    private static MainActivity thisInstance ;
    /**
     * Request code for the system VPN consent screen on the WireGuard path; a RESULT_OK for it in
     * onActivityResult brings the prepared tunnel up.
     */
    private final static int VPN_REQUEST_CODE = 100 ;
    /**
     * Request code for the OpenVPN app's permission screen. onServiceConnected also calls
     * onActivityResult with it directly when no prompt is needed, so both routes end in the same
     * start logic.
     */
    private static final int ICS_OPENVPN_PERMISSION = 7;
    /**
     * Profiles in table order: a row index in tableView is the position in this list, and
     * mCurrent, mConnected and mIndex all index into it.
     */
    private final ArrayList<ProfileConfig> mData = new ArrayList<>();
    private ConnectivityReceiver cr;
    private UITableView tableView;
    private ProgressDialog pcBar;
    public String profileDescription = "";
    /**
     * Index of the profile being connected or currently connected, or -1 for none; cancel and
     * ToastMessage handling reset it to -1.
     */
    private int mCurrent = -1;
    /**
     * Last row that createList drew as connected. When that row no longer has an address, it is
     * drawn as disconnected with a time stamp rather than idle.
     */
    private int mConnected = -1;
    /**
     * Recomputed by createList: true when at least one profile is of an OpenVPN-family type.
     * updateVPNstatus reads it to decide whether to rebind the OpenVPN service.
     */
    private boolean hasVpnMatcher = false;

    /**
     * Stays true until a VPNTunnelUp message is handled and is set back by doDisconnect; row taps
     * and callbacks use it to tell whether a tunnel is up.
     */
    public boolean isDisconnect = true;
    /**
     * Re-entry guard for the one-argument doPositiveClick: once above zero, further dial
     * confirmations are ignored until doDisconnect resets it in its OpenVPN branch.
     */
    public int isConnectionCount = 0;
    private ProfileConfig profile=null;
    public Bundle args;
    /**
     * appstarting is set in onCreate and cleared by the first ignored NOPROCESS status or by the
     * import path, so early OpenVPN status noise during start-up is not treated as a lost
     * connection.
     */
    public static boolean onBoot = false, appstarting = true;
    /**
     * Index of the profile chosen for auto reconnect, persisted under the "autoreconnect" config
     * key, or -1. The OpenVPN callback also parks mCurrent here between config generation and IP
     * assignment.
     */
    public static int mIndex=-1;

    /**
     * Whole JSON answer last fetched by getEasyVPNConfig. While non-null, later EasyVPN connects
     * reuse it instead of fetching again; editing a profile clears it.
     */
    private JSONObject EZlink = null;
    /**
     * Intent used for bindService; being non-null tells onDestroy and unbindOpenVPNService that a
     * bind was attempted.
     */
    private Intent icsopenvpnService = null;

    /**
     * WireGuard settings for the current connection, built by EZVPNConfig, parsed from the
     * profile's wireguardcfg, or parsed during port knocking.
     */
    private Config config;
    private GoBackend backend;
    private Tunnel tunnel;
    /**
     * Receive watchdog state for WireGuard: [0] last totalRx seen, [1] checks in a row with no new
     * bytes, [2] how many such checks are tolerated before disconnecting.
     */
    private final long[] wgKeepAlives = {0, 0, 3};
    /**
     * Periodic WireGuard watchdog created on the first UP state and cancelled and nulled by
     * doDisconnect.
     */
    private Timer timer;
    public static MainActivity getInstance(){
        return thisInstance;
    }
    /**
     * The handler was built on the main thread, so a message posted from any thread, such as
     * binder callbacks or worker threads, is handled on the UI thread.
     */
    public void sendUpdateUIMessage(UpdateUIMessage message, long delayMillis) {
        final Message msg = new Message();
        msg.obj = message;
        UpdateUIHandler.sendMessageDelayed(msg, delayMillis);
    }
    public void sendUpdateUIMessage(UpdateUIMessage message) {
        sendUpdateUIMessage(message, 0);
    }
    /**
     * Shows the text at once in the progress dialog, then after delayMillis queues VPNTunnelDown,
     * which dismisses the dialog and rebuilds the list. The failure paths use it with 3000 ms so
     * the text stays readable.
     */
    public void sendUpdateUIMessage(String message, long delayMillis) {
        sendUpdateUIMessage(new UpdateUIMessage(ToastMessageOnly, message));
        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, null), delayMillis);
    }
    public static ProfileDBAdapter pdb;
    /**
     * Receives state changes from the OpenVPN app. Every UI effect goes through
     * sendUpdateUIMessage rather than touching views here. A non-null msg at the end is shown as
     * progress text.
     */
    private final IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) {
            Log.d("VPN-MATCHER", "[" + state + "] " + message);
            String msg = null;
            switch (state){
                case "VPN_GENERATE_CONFIG":
                case "GET_CONFIG":
                    // Keeps the index of the profile in progress so ASSIGN_IP can restore mCurrent
                    // once an address is assigned.
                    if (mCurrent >= 0) {
                        mIndex = mCurrent;
                    }
                    msg = getString(R.string.status_generateconfig);
                    break;

                case "RESOLVE":
                    msg = getString(R.string.status_resolvinghost);
                    break;

                case "WAIT":
                    msg = getString(R.string.status_waitingforserver);
                    break;

                case "AUTH":
                    msg = getString(R.string.status_authenticating);
                    break;

                case "AUTH_FAILED":
                    msg = getString(R.string.status_authenticatefail);
                    break;

                case "NOPROCESS":
                    // A NOPROCESS status is ignored whenever any listed condition holds; because
                    // the last term is profile != null, it falls through to EXITING only with no
                    // selected profile, a pending mIndex, start-up over, no import and a live
                    // connection. Each ignored case also clears appstarting.
                    if ((profile != null && profile.mType != VPN_TYPE.SSLTUNNEL.ordinal()) || (profile == null && mIndex == -1)
                            || appstarting || ProfileActivity.isfromimport || isDisconnect || profile != null) {
                        appstarting = false;
                        break;
                    }
                    // A lost OpenVPN process while connected is handled like EXITING
                case "EXITING":
                    // Teardown and the disconnected text happen only while a connection is marked
                    // up; mIndex is cleared either way.
                    if (!isDisconnect) {
                        doDisconnect();
                        unbindOpenVPNService();
                        msg = getString(R.string.status_disconnected);
                    }
                    mIndex = -1;
                    break;

                // Once the app assigns an address, mCurrent is restored from the index parked at
                // config time and the dialog shows "authenticated"; the code then falls into
                // CONNECTED to read the addresses.
                case "ASSIGN_IP":
                    if (mIndex >= 0) {
                        mCurrent = mIndex;
                    }
                    sendUpdateUIMessage(new UpdateUIMessage(VPNAuthenticated,null));
                    // falls through to evaluate the message like CONNECTED
                case "CONNECTED":
                    String[] parts = message.split( "," );
                    if(parts.length > 1 && parts[0].equals("SUCCESS")){
                        VpnMatcherClient.gwIP =VpnMatcherClient.mIP = parts[1];
                        int endNum = Integer.parseInt(VpnMatcherClient.gwIP.substring(VpnMatcherClient.gwIP.lastIndexOf(".") + 1));
                        if (endNum > 1 && endNum < 254) {
                            endNum = endNum + 1;
                        } else {
                            endNum = endNum - 1;
                        }
                        VpnMatcherClient.gwIP = VpnMatcherClient.gwIP.substring(0, VpnMatcherClient.gwIP.lastIndexOf(".") + 1) + endNum;
                        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelUp, getString(R.string.status_connected)));
                    }else if(message.contains("gw=")){
                        Pattern patternMIP = Pattern.compile(".*tun/([\\d.]+).*");
                        Matcher matcherMIP = patternMIP.matcher( message );

                        if(matcherMIP.matches())
                        {
                            VpnMatcherClient.mIP = matcherMIP.group(1);
                        }
                        Pattern patternGWIP = Pattern.compile(".*gw=\\[([\\d.]+).*");
                        Matcher matcherGWIP = patternGWIP.matcher( message );

                        if(matcherGWIP.matches())
                        {
                            VpnMatcherClient.gwIP = matcherGWIP.group(1);
                        }
                        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelUp, getString(R.string.status_connected)));
                    }
                    break;
            }
            if (msg != null) {
                sendUpdateUIMessage(new UpdateUIMessage(ToastMessageOnly, msg));
            }
        }
    };

    /**
     * On bind, stores the AIDL interface in the shared VpnMatcherClient field and asks the OpenVPN
     * app whether this package still needs its approval. A returned intent shows that screen; null
     * means already approved, so the start logic in onActivityResult runs at once.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VpnMatcherClient.mOpenVpnService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                Intent i =VpnMatcherClient.mOpenVpnService.prepare(MainActivity.getInstance().getPackageName());
                if (i != null) {
                    MainActivity.getInstance().startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                } else {
                    onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the OpenVPN app's process goes away; updateVPNstatus treats a null here
            // as the signal to rebind.
            VpnMatcherClient.mOpenVpnService = null;
        }
    };

    /**
     * In-memory copy of one profiles row. For OpenVPN-family types, mCipher, mHMAC, mRemoteID and
     * mCertificate are filled from the row's JSON config rather than from their own columns.
     */
    public static class ProfileConfig {
        public int mType = VPN_TYPE.SSLTUNNEL.ordinal();
        public String mDescription;
        public String mServer;
        public int mPort  = Constants.SSL_PORT;
        public String mUsername;
        public String mPassword;
        private int mRemember = 0;
        private int mCertAuth = 0;
        public int mDefaultGW = 0;
        private int mSSLv3 = 0;
        private int mDNSType = 0;
        private String mDNS1;
        private String mRoute;
        private long mID;
        private String mIP1;
        private int mOTP;
        private String mOTPSecret;
        private String mJSONConfig;
        public String mHMAC, mCipher, mRemoteID, mCertificate;
        public String mMAC;

        /**
         * Parameters follow the profiles column order used by the Cursor constructor; the reserved
         * values are accepted but setProfile stores none of them.
         */
        public ProfileConfig(
                long id,
                String description,
                int type,
                String server,
                int port,
                String username,
                String password,
                int remember,
                int reserved1,
                String reserved2,
                int reserved3,
                String dns1,
                String reserved4,
                String route,
                int certauth,
                int defaultgw,
                int sslv3,
                int dnstype,
                String ip1,
                int motp,
                String motpsecret,
                String jsonconfig) {
            setProfile(
                    id,
                    description,
                    type,
                    server,
                    port,
                    username,
                    password,
                    remember,
                    reserved1,
                    reserved2,
                    reserved3,
                    dns1,
                    reserved4,
                    route,
                    certauth,
                    defaultgw,
                    sslv3,
                    dnstype,
                    ip1,
                    motp,
                    motpsecret,
                    jsonconfig);
        }

        /**
         * Reads columns 0 to 21 by position, so the query behind ProfileDBAdapter.getAllProfiles
         * must return them in exactly this order.
         */
        public ProfileConfig(Cursor cursor) {
            setProfile(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getInt(7),
                    cursor.getInt(8),
                    cursor.getString(9),
                    cursor.getInt(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13),
                    cursor.getInt(14),
                    cursor.getInt(15),
                    cursor.getInt(16),
                    cursor.getInt(17),
                    cursor.getString(18),
                    cursor.getInt(19),
                    cursor.getString(20),
                    cursor.getString(21));
        }

        /**
         * Also replaces the static ProfileActivity.jsonconfig, so the last parsed profile wins
         * there. cipher and hmac are stored as enum ordinals, with a missing key giving ordinal 0;
         * an out-of-range ordinal or bad JSON is only logged, leaving fields set before the
         * failure in place. An empty string changes nothing.
         */
        private void updateJSONData(String jsonconfig) {
            try {
                if (!jsonconfig.isEmpty()) {
                    ProfileActivity.jsonconfig = new JSONObject(jsonconfig);
                    mRemoteID = ProfileActivity.jsonconfig.optString("remoteid");
                    mCertificate = ProfileActivity.jsonconfig.optString("certificate");
                    mCipher = CIPHER.values()[ProfileActivity.jsonconfig.optInt("cipher")].value;
                    mHMAC = HMAC.values()[ProfileActivity.jsonconfig.optInt("hmac")].value;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called by both constructors. The enum lookup throws for a type outside VPN_TYPE, and
         * that exception is not caught here.
         */
        private void setProfile(
                long id,
                String description,
                int type,
                String server,
                int port,
                String username,
                String password,
                int remember,
                int reserved1,
                String reserved2,
                int reserved3,
                String dns1,
                String reserved4,
                String route,
                int certauth,
                int defaultgw,
                int sslv3,
                int dnstype,
                String ip1,
                int motp,
                String motpsecret,
                String jsonconfig) {
            mID = id;
            mDescription = description;
            mType = type;
            mServer = server;
            mPort = port;
            mUsername = username;
            mPassword = password;
            mRemember = remember; /* whether the password is stored */
            mDNS1 = dns1;
            mRoute = route;

            mCertAuth = certauth; /* certificate authority level */
            mDefaultGW = defaultgw; /* Always Use as Default Gateway */
            mSSLv3 = sslv3; /* Always Enable SSLv3*/
            mDNSType = dnstype; /* DNS Type */
            mIP1 = ip1;
            mOTP = motp;
            mOTPSecret = motpsecret;
            mJSONConfig = jsonconfig;

            // Only OpenVPN-family profiles carry cipher, HMAC and certificate data in their JSON;
            // other types keep those fields null.
            switch (VPN_TYPE.values()[type]) {
                case VPNMATCHER:
                case OPENVPN_UDP:
                case OPENVPN_TCP:
                case EASYVPN_OVPN:
                    updateJSONData(jsonconfig);
                    break;
            }
        }

        /**
         * Used when connecting an SSL tunnel so a generated one-time password can replace the
         * stored one.
         */
        protected void setUserInfo(String username, String password, int store_password) {
            mUsername = username;
            mPassword = password;
            mRemember = store_password; /* whether the password is stored */
        }

        /**
         * Edit path: updates every field except mID. mRemember is raised to 1 when both
         * credentials are non-empty but is never lowered here, and a null username or password
         * throws before the later fields are set.
         */
        protected void setServerInfo(
                String description,
                int type,
                String server,
                int port,
                String username,
                String password,
                int reserved1,
                String reserved2,
                int reserved3,
                String dns1,
                String reserved4,
                String route,
                int certauth,
                int defaultgw,
                int sslv3,
                int dnstype,
                String ip1,
                int motp,
                String motpsecret,
                String jsonconfig) {
            mDescription = description;
            mType = type;
            mServer = server;
            mPort = port;
            mUsername = username;
            mPassword = password;
            if (!mUsername.isEmpty() && !mPassword.isEmpty()) {
                mRemember = 1; /* whether the password is stored */
            }
            mDNS1 = dns1;
            mRoute = route;
            mCertAuth = certauth; /* certificate authority level */
            mDefaultGW = defaultgw; /* Always Use as Default Gateway */
            mSSLv3 = sslv3; /* Always Enable SSLv3*/
            mDNSType = dnstype; /* DNS Type */
            mIP1 = ip1;
            mOTP = motp;
            mOTPSecret = motpsecret;
            mJSONConfig = jsonconfig;

            switch (VPN_TYPE.values()[type]) {
                case VPNMATCHER:
                case OPENVPN_UDP:
                case OPENVPN_TCP:
                case EASYVPN_OVPN:
                    updateJSONData(jsonconfig);
                    break;
            }
        }
    }
    /**
     * Central UI dispatcher for UpdateUIMessage. Progress and text actions return early;
     * VPNTunnelDown and VPNTunnelUp fall through to a shared tail that closes any 2FA dialog,
     * dismisses the progress dialog and rebuilds the list.
     */
    private final Handler UpdateUIHandler = new Handler(new Handler.Callback() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public boolean handleMessage(Message msg) {
            UpdateUIMessage UpdateMsg = (UpdateUIMessage)msg.obj;
            // Recreates the dialog with a cancel listener that mirrors the one set in onCreate:
            // cancelling tears down the attempt in progress. It dereferences profile, and a
            // failure there is only logged.
            if (pcBar == null) {
                pcBar = new ProgressDialog(thisInstance);
                pcBar.setOnCancelListener(dialog -> {
                    try {
                        if (mCurrent != -1) {
                            doDisconnect();
                            switch (VPN_TYPE.values()[profile.mType]) {
                                case OPENVPN_UDP:
                                case OPENVPN_TCP:
                                case VPNMATCHER:
                                case EASYVPN_OVPN:
                                    unbindOpenVPNService();
                                    break;
                            }
                            mCurrent = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reloadList();
                });
            }
            Constants.UpdateUIAction actionToDo = UpdateMsg.getActionToDo();
            try {
                switch (actionToDo) {
                    case VPNAuthenticated:
                        pcBar.setMessage(getString(R.string.status_authenticated));
                        pcBar.show();
                        return true;

                    // Only acts while an attempt is marked in progress, so a late toast does not
                    // clear the state of an idle activity.
                    case ToastMessage:
                        if (mCurrent != -1) {
                            Toast.makeText(thisInstance, UpdateMsg.getMessage(), Toast.LENGTH_SHORT).show();
                            pcBar.dismiss();
                            mCurrent = -1;
                        }
                        return true;

                    case ToastMessageOnly:
                        if (!pcBar.isShowing()) pcBar.show();
                        pcBar.setMessage(UpdateMsg.getMessage());
                        return true;

                    case VPNTunnelDown:
                        break;

                    // Marks the link up, waits one second on the UI thread, then hands Get2FA a
                    // URL on the remote side. The SSL tunnel's remote IP is preferred; the OpenVPN
                    // gateway derived in the status callback is the fallback.
                    case VPNTunnelUp:
                        isDisconnect = false;
                        Thread.sleep(1000);
                        if (null != SSLTunnelVpnTask.getInstance()) {
                            new Get2FA("http://" + SSLTunnelVpnTask.getInstance().getRemoteIP() + "/vpnmfa.cgi?act=1&ifno=0&otp=&sec=");
                        } else if (VpnMatcherClient.gwIP != null && !VpnMatcherClient.gwIP.isEmpty()) {
                            new Get2FA("http://" + VpnMatcherClient.gwIP + "/vpnmfa.cgi?act=1&ifno=0&otp=&sec=");
                        }
                        break;

                    // Other actions are consumed without dismissing the dialog or reloading the
                    // list.
                    default:
                        return true;
                }
                // Shared tail for tunnel up and down: a failure closing the 2FA dialog is logged
                // so the progress dialog is still dismissed and the list rebuilt.
                try {
                    if (TwoFaFragment.fragment != null && TwoFaFragment.fragment.alert != null) {
                        TwoFaFragment.fragment.alert.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pcBar.dismiss();
                reloadList();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
    });

    /**
     * Entry from the dial dialog. The counter blocks a second confirmation until doDisconnect
     * resets it. autostart is cleared first so the SSL branch records this index as mIndex.
     * mRetryTime is set to 1 after the attempt, and an exception in between is logged so it still
     * runs.
     */
    protected void doPositiveClick(Bundle args) {
        if (isConnectionCount > 0) return;
        isConnectionCount++;

        autostart = false;
        try {
            doPositiveClick(args, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRetryTime = 1;
    }

    /**
     * Inserts the row with remember 0 and no reserved data, then appends a matching ProfileConfig
     * whose remember flag is 1 when both username and password are non-empty. The new object also
     * becomes profile.
     */
    public void addDBData(Intent result) {
        String desc = result.getStringExtra("description");
        int type = result.getIntExtra("type", VPN_TYPE.SSLTUNNEL.ordinal());
        String server = result.getStringExtra("server");
        int port = result.getIntExtra("port", Constants.SSL_PORT);
        String username = result.getStringExtra("username");
        String password = result.getStringExtra("password");
        int remember = 0;
        String dns1 = result.getStringExtra("dns1");
        String ip1 = result.getStringExtra("ip1");
        String r = result.getStringExtra("route");
        int certauth = result.getIntExtra("certauth", 0);
        long rowid = -1;
        int defaultgw = result.getIntExtra("defaultgw", 0);
        int sslv3 = result.getIntExtra("sslv3", 0);
        int dnstypeID = result.getIntExtra("dnstype", 0);

        int motp = result.getIntExtra("motp", 0);
        String mOTPSecret = result.getStringExtra("motpsecret");
        String configInfo = result.getStringExtra("jsonconfig");
        rowid = ProfileDBAdapter.insertProfile(desc, type, server, port, username, password, remember, "", 0, dns1, "", r, certauth, defaultgw, sslv3, dnstypeID, ip1, motp, mOTPSecret, configInfo);

        // A negative row id means the insert failed; the list is left unchanged so it keeps
        // matching the table.
        if (rowid >= 0) {
            profile =  new ProfileConfig(rowid, desc, type, server, port, username, password, (!username.isEmpty() && !password.isEmpty()) ? 1 : 0, 0, "", 0, dns1, "", r, certauth, defaultgw, sslv3, dnstypeID, ip1, motp, mOTPSecret, configInfo);
            mData.add(profile);
        }
    }

    /**
     * The wake lock is a static field of SSLTunnelVpnService shared with that service; it is kept
     * while auto reconnect is on and otherwise released and dropped.
     */
    protected void ReleaseWake() {
        if (!autoReconn) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        thisInstance = this;
        appstarting = true;
        // The adapter is static and closed again in onDestroy, so it is created or reopened on
        // every start before any ProfileDBAdapter static call.
        if (pdb == null) pdb = new ProfileDBAdapter(this);
        if (!pdb.isOpen()) pdb.open();
        Objects.requireNonNull(getSupportActionBar()).setIcon(R.drawable.ic_icon);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView version_info = findViewById(R.id.version_info);
        ImageView addProfile = findViewById(R.id.addProfile);
        ImageView logo = findViewById(R.id.imageView1);

        tableView = findViewById(R.id.tableView);
        // On API 35 and later the table padding gets an extra 150 pixels at the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            tableView.setPadding(tableView.getLeft(), tableView.getTop() + 150, tableView.getRight(), tableView.getBottom());
        }

        try {
            version_info.setText(version_info.getText() + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Taps on a row's accessory arrive as the row index plus UITableView.ACCESSORY_OFFSET and
        // open the editor; plain taps arrive as the bare index and connect or disconnect.
        // mRetryTime is reset to 0 before either.
        tableView.setClickListener(index -> {
            Log.d("DEBUG", "index: "+index);
            mRetryTime = 0;
            if (index >= UITableView.ACCESSORY_OFFSET) {
                index = index - UITableView.ACCESSORY_OFFSET;
                profile = mData.get(index);

                //Edit
                Intent intent = new Intent(thisInstance, ProfileActivity.class);
                intent.putExtra("Action", "EDIT");
                intent.putExtra("Index", index);
                intent.putExtra("_id", profile.mID);
                intent.putExtra("description", profile.mDescription);
                intent.putExtra("type", profile.mType);
                intent.putExtra("server", profile.mServer);
                intent.putExtra("port", profile.mPort);
                intent.putExtra("username", profile.mUsername);
                intent.putExtra("password", profile.mPassword);
                intent.putExtra("remember", profile.mRemember);
                intent.putExtra("certauth", profile.mCertAuth);
                intent.putExtra("defaultgw", profile.mDefaultGW);
                intent.putExtra("sslv3", profile.mSSLv3);
                intent.putExtra("route", profile.mRoute);
                intent.putExtra("dnstype", profile.mDNSType);
                intent.putExtra("ip1", profile.mIP1);
                intent.putExtra("dns1", profile.mDNS1);

                intent.putExtra("motp", profile.mOTP);
                intent.putExtra("motpsecret", profile.mOTPSecret);
                intent.putExtra("jsonconfig", profile.mJSONConfig);
                //Start Edit/Add Activity
                thisInstance.startActivityForResult(intent, 1);
            } else {
                // A tap while connected always disconnects first; tapping the row already
                // connected stops there, so that row works as a toggle. Tapping another row goes
                // on to connect it.
                profile = mData.get(index);
                if (isDisconnect == false) {
                    doDisconnect();
                    if (mCurrent == index) {
                        switch (VPN_TYPE.values()[profile.mType]) {
                            case OPENVPN_UDP:
                            case OPENVPN_TCP:
                            case VPNMATCHER:
                            case EASYVPN_OVPN:
                                unbindOpenVPNService();
                                break;
                        }
                        return;
                    }
                }
                // Unbinding before reconnecting an OpenVPN-family profile makes the next bind run
                // onServiceConnected again, which registers the status callback and starts the new
                // profile.
                switch (VPN_TYPE.values()[profile.mType]) {
                    case OPENVPN_UDP:
                    case OPENVPN_TCP:
                    case VPNMATCHER:
                    case EASYVPN_OVPN:
                        unbindOpenVPNService();
                        break;
                }

                createArgs(index);
                // These types connect at once without the dial dialog. A VPNTunnelDown is queued a
                // second later to dismiss the progress dialog and refresh the list; tunnel
                // callbacks post their own updates afterwards. This call skips the
                // isConnectionCount guard.
                switch(Objects.requireNonNull(VPN_TYPE.values()[profile.mType])){
                    case EASYVPN:
                    case PORT_KNOCKING:
                    case WIREGUARD:
                    case EASYVPN_OVPN:
                        sendUpdateUIMessage(new UpdateUIMessage(ToastMessageOnly, getString(R.string.status_connecting)));
                        doPositiveClick(args,false);
                        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_disconnected)), 1000);
                        break;
                    // Other types need the dial dialog, which reads args for credentials and PIN
                    // and then calls back into doPositiveClick.
                    default: DialDialogFragment.newInstance(args).show(getSupportFragmentManager(), "DialDialogFragment");
                }
            }
        });

        // Profiles must be loaded before the state checks below and createList, since both index
        // into mData.
        loadProfiles();
        pcBar = new ProgressDialog(this);
        // Cancelling the progress dialog abandons the attempt: it disconnects, unbinds OpenVPN for
        // OpenVPN-family profiles and marks nothing current.
        pcBar.setOnCancelListener(dialog -> {
            if(mCurrent != -1) {
                doDisconnect();
                if (profile != null) {
                    switch (VPN_TYPE.values()[profile.mType]) {
                        case OPENVPN_UDP:
                        case OPENVPN_TCP:
                        case VPNMATCHER:
                        case EASYVPN_OVPN:
                            unbindOpenVPNService();
                            break;
                    }
                }
            }
            reloadList();
            mCurrent = -1;
        });

        // If the SSL tunnel service is already up, this activity adopts the service's profile
        // index as current. Otherwise the persisted auto-reconnect index, when at least 0, turns
        // auto reconnect on and is shown as current.
        if(SSLTunnelVpnService.getInstance() != null && SSLTunnelVpnTask.getInstance() != null ) {
            if(SSLTunnelVpnTask.getInstance().isConnected()) {
                mCurrent = SSLTunnelVpnService.mIndex;
                isDisconnect = false;
            }
        }
        else {
            mIndex = Integer.parseInt(ProfileDBAdapter.getConfig("autoreconnect"));
            if (mIndex >= 0) {
                try {
                    autoReconn = true;
                    mCurrent = mIndex;
                } catch (Exception e) {
                    mCurrent = mIndex = -1;
                    e.printStackTrace();
                }
            }
        }

        createList();
        tableView.commit();
        // Allows network calls on the main thread; getEasyVPNConfig and executePortKnocking run on
        // the calling thread, which is the UI thread when started from a row tap.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitNetwork()
                .build());

        // When the activity was started with saved state, that bundle and the launching intent go
        // to the editor as import data.
        addProfile.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            intent.putExtra("Action", "ADD");
            if (savedInstanceState != null) {
                intent.putExtra("import", savedInstanceState);
                intent.putExtra("importdata", getIntent());
            }
            //Start Edit/Add Activity
            thisInstance.startActivityForResult(intent, 1);
        });

        // A state bundle holding "type" means an import: the add screen is opened and this
        // activity finishes. Otherwise, with && binding tighter than ||, the receiver is
        // registered when not importing or when the bundle has no type.
        if (savedInstanceState != null && savedInstanceState.get("type") != null) {
            addProfile.callOnClick();
            finish();
            appstarting = false;
        } else if (!ProfileActivity.isfromimport || savedInstanceState != null && savedInstanceState.get("type") == null) {
            // Listens for connectivity changes and screen-on events; onDestroy unregisters it.
            cr = new ConnectivityReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            f.addAction(Intent.ACTION_SCREEN_ON);
            thisInstance.registerReceiver(cr, f);

            // updateVPNstatus runs only when a profile is already selected at this point.
            if (profile != null) updateVPNstatus();
        }

        // Opens the vendor page in a browser; a failure such as no app to handle the link is only
        // logged.
        logo.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://www.vendor.example"));
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Rebinds the OpenVPN service when OpenVPN-family profiles exist and either the app is
     * starting or the service reference was lost. Disconnect and unbind run first so the fresh
     * bind goes through onServiceConnected, the permission check and callback registration.
     */
    public void updateVPNstatus() {
        if ((hasVpnMatcher && appstarting) ||
                (appstarting == false && hasVpnMatcher && VpnMatcherClient.mOpenVpnService == null)) {
            doDisconnect();
            unbindOpenVPNService();
            bindOpenVPNService();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the shared static database; the next onCreate or onCreateOptionsMenu reopens it.
        super.onDestroy();
        if (pdb != null && pdb.isOpen()) pdb.close();
        if (icsopenvpnService != null) unbindOpenVPNService();
        try {
            if (cr != null) {
                unregisterReceiver(cr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The database may have been closed by another instance's onDestroy, so it is reopened
        // before reading the config.
        if (pdb == null) pdb = new ProfileDBAdapter(this);
        if (!pdb.isOpen()) pdb.open();

        // Item 0 of main_menu is the autostart toggle and reflects the persisted "1" or "0". Auto
        // reconnect starts from here, after onCreate has loaded the profiles.
        autostart = ProfileDBAdapter.getConfig("autostart").equals("1");
        menu.getItem(0).setChecked(autostart);

        if(autoReconn && !mData.isEmpty()) AutoReconnect();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle flips its own check state and persists it as "1" or "0"; the toast is shown
        // only when it is turned on.
        if (item.getItemId() == R.id.autostart) {
            item.setChecked(!item.isChecked());
            ProfileDBAdapter.updateConfig("autostart", item.isChecked() ? "1" : "0");
            if (item.isChecked()) {
                Toast.makeText(getApplicationContext(), R.string.autostart, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Appends to mData without clearing it, so a caller reloading must clear first, as EZVPNConfig
     * does. The cursor is closed even when it is empty.
     */
    private void loadProfiles() {
        Cursor c = ProfileDBAdapter.getAllProfiles();
        if(c.moveToFirst()) {
            do {
                mData.add(new ProfileConfig(c));
            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Builds one row per profile. A row shows connected only if an address is known for its type:
     * the OpenVPN mIP, the SSL task's mIP1, or the WireGuard interface address. Icons with the
     * auto suffix mark the auto-reconnect row.
     */
    private void createList() {
        findViewById(R.id.frameLayout1).setVisibility((mData.size() == 0) ? View.VISIBLE : View.GONE);

        String text="";
        hasVpnMatcher = false;
        for(int i = 0; i < mData.size(); i++) {
            ProfileConfig item = mData.get(i);
            text = "";
            try {
                switch(VPN_TYPE.values()[item.mType]) {
                    case VPNMATCHER:
                    case OPENVPN_UDP:
                    case OPENVPN_TCP:
                    case EASYVPN_OVPN:
                        hasVpnMatcher = true;
                        // A null mIP would throw here; the per-row catch logs it and the row is
                        // drawn without an address.
                        if (mCurrent == i && VpnMatcherClient.mOpenVpnService != null && !VpnMatcherClient.mIP.isEmpty()) {
                            text = " (" + VpnMatcherClient.mIP + ")";
                        }
                        break;
                    case SSLTUNNEL:
                        if (mCurrent == i && SSLTunnelVpnTask.getInstance() != null) {
                            // The SSL task may not have stored its address yet, so the code waits
                            // 100 ms once on the UI thread before reading it again.
                            if (SSLTunnelVpnTask.getInstance().mIP1 == null) Thread.sleep(100);
                            if (SSLTunnelVpnTask.getInstance() != null && !SSLTunnelVpnTask.getInstance().mIP1.isEmpty()){
                                text = " (" + SSLTunnelVpnTask.getInstance().mIP1 + ")";
                            }
                        }
                        break;
                    case WIREGUARD:
                    case EASYVPN:
                        if (mCurrent == i && !isDisconnect) {
                            Optional<InetNetwork> firstAddress = config.getInterface().getAddresses().stream().findFirst();
                            if (firstAddress.isPresent()) {
                                int index = firstAddress.get().toString().lastIndexOf('/');
                                if (-1 != index) {
                                    text = " (" + firstAddress.get().toString().substring(0, index) + ")";
                                } else {
                                    text = " (" + firstAddress.get() + ")";
                                }
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A row with an address is remembered in mConnected. On later rebuilds that row shows
            // disconnected with a short English-locale time stamp until another row connects.
            if(!text.isEmpty()) {
                tableView.addBasicItem(autoReconn && mIndex == i ? R.drawable.connected_auto : R.drawable.connected, item.mDescription, getString(R.string.status_connected)+text);
                mConnected = i;
            } else if(mConnected == i) {
                tableView.addBasicItem(autoReconn && mIndex == i ? R.drawable.disconnect_auto : R.drawable.disconnect, item.mDescription, getString(R.string.status_disconnected)+" (" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH).format(new Date()) + ")");
            } else {
                // Idle rows show the type name from the vpntypes array, indexed by mType, so that
                // array must follow the VPN_TYPE order.
                tableView.addBasicItem(autoReconn && mIndex == i ? R.drawable.idle_auto : R.drawable.idle, item.mDescription, getResources().getStringArray(R.array.vpntypes)[item.mType]);
            }
        }
    }

    /**
     * The table is cleared and fully rebuilt because rows carry per-connection state that
     * createList recomputes.
     */
    public void reloadList() {
        tableView.clear();
        createList();
        tableView.commit();
    }

    /**
     * Dispatches on the request code only for RESULT_OK; a cancelled screen just refreshes the
     * list. Request code 0 is the system VPN consent for the SSL tunnel, 1 the profile editor, and
     * the other two belong to OpenVPN and WireGuard.
     */
    @SuppressLint({"SdCardPath", "DefaultLocale"})
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode,resultCode,result);

        switch(resultCode){
            case RESULT_OK:
                String packageName;
                switch (requestCode){
                    case 0:
                        packageName = getPackageName();
                        // Consent granted for the SSL tunnel: starts the service for the profile
                        // at mCurrent. This path also passes the OTP fields and the JSON config,
                        // which the direct start in doPositiveClick does not.
                        if(mCurrent < 0)return;
                        profile = mData.get(mCurrent);
                        Intent statusIntent = new Intent(this, SSLTunnelVpnService.class);
                        statusIntent.putExtra(packageName+".INDEX", mCurrent);

                        statusIntent.putExtra(packageName+".SERVER", profile.mServer);
                        statusIntent.putExtra(packageName+".PORT", profile.mPort);
                        statusIntent.putExtra(packageName+".USERNAME", profile.mUsername);
                        statusIntent.putExtra(packageName+".PASSWORD", profile.mPassword);
                        statusIntent.putExtra(packageName+".CERT", profile.mCertAuth);
                        statusIntent.putExtra(packageName+".DEFAULTGW", profile.mDefaultGW);
                        statusIntent.putExtra(packageName+".SSLv3", profile.mSSLv3);
                        statusIntent.putExtra(packageName+".ROUTE", profile.mRoute);
                        statusIntent.putExtra(packageName+".DNSTYPE", profile.mDNSType);
                        statusIntent.putExtra(packageName+".IP1", profile.mIP1);
                        statusIntent.putExtra(packageName+".DNS1", profile.mDNS1);
                        statusIntent.putExtra(packageName+".mOTP", profile.mOTP);
                        statusIntent.putExtra(packageName+".mOTPSecret", profile.mOTPSecret);
                        statusIntent.putExtra(packageName+".mJSONConfig", profile.mJSONConfig);

                        startService(statusIntent);
                        break;
                    case 1:
                        int index =-1;
                        switch (Objects.requireNonNull(result.getStringExtra("Action"))) {
                            case "ADD":
                                //Add to database and then append to array
                                addDBData(result);
                                if (result.getIntExtra("autoreconnect", 0) == 1) {
                                    mIndex = mData.size() - 1;
                                    ProfileDBAdapter.updateConfig("autoreconnect", Integer.toString(mIndex));
                                    SSLTunnelVpnService.autoReconn = mIndex >= 0;
                                }
                                break;

                            case "EDIT":
                                //Updates the specified profile from the list and database with information from the returned intent
                                index = result.getIntExtra("Index", -1);
                                // The in-memory entry is updated only for a valid index, while the
                                // database row is updated by _id in any case.
                                if (index != -1) {
                                    profile = mData.get(index);
                                    profile.setServerInfo(result.getStringExtra("description"), result.getIntExtra("type", VPN_TYPE.SSLTUNNEL.ordinal()), result.getStringExtra("server"), result.getIntExtra("port", Constants.SSL_PORT), result.getStringExtra("username"), result.getStringExtra("password"), 0, "", 0, result.getStringExtra("dns1"), "", result.getStringExtra("route"), result.getIntExtra("certauth", 0), result.getIntExtra("defaultgw", 0), result.getIntExtra("sslv3", 0), result.getIntExtra("dnstype", 0), result.getStringExtra("ip1"), result.getIntExtra("motp", 0), result.getStringExtra("motpsecret"), result.getStringExtra("jsonconfig"));
                                }
                                ProfileDBAdapter.updateProfileServerInfo(result.getLongExtra("_id", -1), result.getStringExtra("description"), result.getIntExtra("type", VPN_TYPE.SSLTUNNEL.ordinal()), result.getStringExtra("server"), result.getIntExtra("port", Constants.SSL_PORT), result.getStringExtra("username"), result.getStringExtra("password"), 0, "", 0, result.getStringExtra("dns1"), "", result.getStringExtra("route"), result.getIntExtra("certauth", 0), result.getIntExtra("defaultgw", 0), result.getIntExtra("sslv3", 0), result.getIntExtra("dnstype", 0), result.getStringExtra("ip1"), result.getIntExtra("motp", 0), result.getStringExtra("motpsecret"), result.getStringExtra("jsonconfig"));

                                // Auto reconnect stays on only if requested and both credentials
                                // are present. With Index 3 and an empty password it ends at -1
                                // and autoReconn false. The connection is then dropped and the
                                // cached EasyVPN answer cleared so the next connect uses the
                                // edited settings.
                                mIndex = (1 == result.getIntExtra("autoreconnect", 0)) ? result.getIntExtra("Index", -1) : -1;
                                // auto reconnect needs both username and password
                                if (Objects.requireNonNull(result.getStringExtra("username")).isEmpty() || Objects.requireNonNull(result.getStringExtra("password")).isEmpty()) {
                                    mIndex = -1;
                                }
                                SSLTunnelVpnService.autoReconn = mIndex != -1;
                                doDisconnect();
                                EZlink = null;
                                break;

                            case "DELETE":
                                //Deletes the specified profile from the list and database
                                index = result.getIntExtra("Index", -1);
                                // Removing a row shifts later indices, so the auto-reconnect index
                                // follows: with mIndex 4, deleting row 2 gives 3, while deleting
                                // row 4 itself, or leaving mIndex past the end, turns it off.
                                // Either change is persisted.
                                if(index != -1) {
                                    profile = mData.get(index);

                                    mData.remove(index);
                                    ProfileDBAdapter.deleteProfile(result.getLongExtra("_id", -1));
                                    if (isDisconnect == false) doDisconnect();
                                    if (mIndex > index) {
                                        mIndex--;
                                        ProfileDBAdapter.updateConfig("autoreconnect", String.valueOf(mIndex));
                                    } else if (mIndex == index || mIndex >= mData.size()) {
                                        mIndex = -1;
                                        ProfileDBAdapter.updateConfig("autoreconnect", "-1");
                                    }
                                }
                                break;
                        }

                        //Update list/listview
                        reloadList();
                        break;

                    // Approval from the OpenVPN app: the status callback is registered first so no
                    // state change is missed. A non-SSL profile starts only when a punch result
                    // exists and no tunnel IP is known yet; otherwise the app is told to
                    // disconnect and the binding is dropped.
                    case ICS_OPENVPN_PERMISSION:
                        try {
                            if (VpnMatcherClient.mOpenVpnService != null) {
                                VpnMatcherClient.mOpenVpnService.registerStatusCallback(mCallback);
                                if (profile != null && profile.mType != VPN_TYPE.SSLTUNNEL.ordinal()) {
                                    if (VpnMatcherClient.vup != null && VpnMatcherClient.mIP.isEmpty()) {
                                        VpnMatcherClient.mOpenVpnService.startVPN(VpnMatcherClient.vup.getConfigFileContent(profile));
                                    } else {
                                        VpnMatcherClient.mOpenVpnService.disconnect();
                                        unbindOpenVPNService();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Consent granted for WireGuard: brings up the tunnel with the config and
                    // backend prepared in doPositiveClick.
                    case VPN_REQUEST_CODE:
                        try {
                            backend.setState(tunnel, UP, config);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;

            case RESULT_CANCELED:
                reloadList();
                break;
        }
    }

    public void executePortKnocking(String servername, int[] portknock) throws IOException, InterruptedException {
        String hostname = servername;
        if (!hostname.startsWith("http")) {
            hostname = "https://" + hostname;
        }
        Uri uri = Uri.parse(hostname);
        hostname = uri.getHost();
        if (hostname.isEmpty()) {
            return;
        }
        // UDP
        for (int port : portknock) {
            try (DatagramSocket datagramSocket = new DatagramSocket()) {
                DatagramPacket datagramPacket = new DatagramPacket("0".getBytes(), 1, InetAddress.getByName(hostname), port);
                datagramSocket.send(datagramPacket);
            }
        }
        // TCP
        for (int port : portknock) {
            // In non-blocking mode connect only starts the handshake and returns, so each knock
            // costs little time; errors from it or from shutdownOutput are ignored.
            SocketChannel socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            socketChannel.socket().setTcpNoDelay(true);
            try {
                socketChannel.connect(new InetSocketAddress(hostname, port));
                socketChannel.shutdownOutput();
            } catch (Exception e) {
                // the knock only needs the connection attempt
            }
            // Linger with a zero timeout makes close reset the connection instead of closing it
            // gracefully, so no half-open socket stays behind.
            socketChannel.socket().setSoLinger(true, 0);
            socketChannel.close();
        }
    }

    /**
     * Walks the "VPN" array of the server's answer and, depending on type, fills either the
     * OpenVPN fields of profile or a new WireGuard config. A missing array throws a
     * NullPointerException, and missing required keys throw JSONException to the caller.
     */
    private void EZVPNConfig(JSONObject datais, VPN_TYPE type) throws JSONException, BadConfigException, KeyFormatException, UnknownHostException, ParseException {

        JSONObject EZlink; // the OpenVPN or WireGuard part; the field keeps the router's whole answer
        JSONArray VPN = datais.optJSONArray("VPN");
        for(int i = 0;i< Objects.requireNonNull(VPN).length(); i++) {
            switch (type){
                case EASYVPN_OVPN:
                    if (VPN.getJSONObject(i).has("OpenVPN")) {
                        EZlink = VPN.getJSONObject(i).getJSONObject("OpenVPN");
                        // When the OpenVPN entry is disabled, nothing is copied, but the JSON is
                        // still saved and the list reloaded.
                        if(EZlink.optInt("OPV_Enable") == 1) {
                            profile.mCipher = EZlink.optString("OPV_Cipher").toLowerCase();
                            profile.mHMAC = EZlink.optString("OPV_Hash").toLowerCase();

                            // The server's OPV_UDP value becomes the profile port.
                            profile.mPort = EZlink.optInt("OPV_UDP");
                            profile.mCertificate = "";
                            // CA, certificate and key are joined as inline <ca>, <cert> and <key>
                            // blocks, skipping empty ones, so the generated OpenVPN config can
                            // carry them without files.
                            String ca = EZlink.getString("OPV_CA");
                            if (!ca.isEmpty())
                                profile.mCertificate += "<ca>\n" + ca + "\n</ca>\n";

                            String cert = EZlink.getString("OPV_CERT");
                            if (!cert.isEmpty())
                                profile.mCertificate += "<cert>\n" + cert + "\n</cert>\n";

                            String key = EZlink.getString("OPV_KEY");
                            if (!key.isEmpty())
                                profile.mCertificate += "<key>\n" + key + "\n</key>\n";

                            // Copies the values into the server answer itself, which is then saved
                            // as the profile's JSON config, so later loads see the downloaded
                            // settings.
                            datais.put("cipher", profile.mCipher);
                            datais.put("hmac", profile.mHMAC);
                            datais.put("port", profile.mPort);
                            datais.put("certificate", profile.mCertificate);
                        }
                        ContentValues values = new ContentValues();
                        values.put("jsonconfig", datais.toString());
                        // Updates the profiles row whose _id was put into args by createArgs, so
                        // args must describe the same profile.
                        pdb.db.update("profiles",values,"_id="+args.getLong("_id"), null);

                        // Rebuilds the list from the database so the saved JSON config is parsed
                        // again into new ProfileConfig objects.
                        mData.clear();
                        loadProfiles();
                    }
                    break;

                case EASYVPN:
                    if (!VPN.getJSONObject(i).has("WireGuard")) break;
                    EZlink = VPN.getJSONObject(i).getJSONObject("WireGuard");
                    if (EZlink.optInt("WG_Enable") != 1) break;
                    JSONArray allowips = EZlink.getJSONArray("WG_More_Allow_IPs");
                    Set<InetNetwork> allowedIPs = new HashSet<>(allowips.length() + 1);
                    allowedIPs.add(InetNetwork.parse((profile.mDefaultGW == 1) ? "0.0.0.0/0" : EZlink.optString("WG_Allow_IP")));
                    for (int j = 0; j < allowips.length(); j++) {
                        if (allowips.optString(j).isEmpty()) continue;
                        allowedIPs.add(InetNetwork.parse(allowips.optString(j)));
                    }

                    // One interface with the client private key, one client address and WG_MSS as
                    // MTU; one peer with the server public key, preshared key, the allowed
                    // networks, endpoint host:port and keepalive. Bad keys or addresses throw to
                    // the caller.
                    config = new Config.Builder()
                            .setInterface(new Interface.Builder()
                                    .parsePrivateKey(EZlink.optString("WG_Client_Privatekey"))
                                    .addAddresses(Collections.singletonList(InetNetwork.parse(EZlink.optString("WG_Client_IPaddr"))))
                                    .setMtu(EZlink.optInt("WG_MSS"))
                                    .build())
                            .addPeers(Collections.singletonList(new Peer.Builder()
                                    .setPublicKey(Key.fromBase64(EZlink.optString("WG_Server_Publickey")))
                                    .setPreSharedKey(Key.fromBase64(EZlink.optString("WG_Presharedkey")))
                                    .addAllowedIps(allowedIPs)
                                    .setEndpoint(InetEndpoint.parse(EZlink.optString("WG_SSLHost")+":"+EZlink.optString("WG_Port")))
                                    .setPersistentKeepalive(EZlink.optInt("WG_PersistentKeepalive"))
                                    .build()))
                            .build();
                    break;
            }
        }
    }

    /**
     * Uses the cached answer when present; otherwise fetches it with a GET carrying basic
     * credentials and feeds it to EZVPNConfig. Any failure is shown as authentication or
     * connection failure and, three seconds later, as tunnel down. The call blocks its thread for
     * up to the timeouts below.
     */
    private void getEasyVPNConfig() {
        try {
            if (EZlink != null) {
                EZVPNConfig(EZlink, VPN_TYPE.values()[profile.mType]);
            } else {
                HttpGet request;
                String url;
                HttpHost httpHost;

                URI uri = new URI(
                        profile.mServer.startsWith("http") ?
                                profile.mServer :
                                "https://" + profile.mServer);

                String scheme = uri.getScheme();
                String hostname = uri.getHost() == null ? profile.mServer : uri.getHost();
                int port = uri.getPort() == -1 ? Constants.SSL_PORT : uri.getPort();
                url = scheme + "://" + hostname + ":" + port + "/cgi-bin/dray_autovpn.cgi";

                final SSLContext sslContext = SSLContexts.createDefault();
                final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
                // Connect and pool lease time out after 3 seconds and the response after 10, so an
                // unreachable server fails quickly.
                ConnectionConfig connectionConfig = ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.ofSeconds(3)) // Set connect timeout
                        .build();

                final PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(tlsStrategy)
                        .setDefaultTlsConfig(TlsConfig.custom().build())
                        .setDefaultConnectionConfig(connectionConfig)
                        .build();
                // Configure request settings
                RequestConfig defaultRequestConfig = RequestConfig.custom()
                        .setResponseTimeout(Timeout.ofSeconds(10))
                        .setConnectionRequestTimeout(Timeout.ofSeconds(3))
                        .build();
                try (final CloseableHttpClient client  = HttpClients.custom()
                        .setDefaultRequestConfig(defaultRequestConfig)
                        .setConnectionManager(cm)
                        .build()) {
                    httpHost = new HttpHost(scheme, hostname, port);
                    request = new HttpGet(url);
                    // The credentials are bound to this exact scheme, host and port, so they are
                    // offered only to the server being queried.
                    final HttpClientContext context = ContextBuilder.create()
                            .useCredentialsProvider(
                                    CredentialsProviderBuilder.create()
                                            .add(httpHost, new UsernamePasswordCredentials(
                                                    profile.mUsername,
                                                    profile.mPassword.toCharArray()))
                                            .build())
                            .build();

                    // A non-200 status throws a RuntimeException marked "authfail", which reaches
                    // the outer catch. A body that cannot be parsed or applied is only logged, so
                    // it shows no failure message and config keeps its earlier value.
                    client.execute(request, context, response -> {
                        if (response.getCode() != HttpStatus.SC_OK) {
                            throw new RuntimeException("authfail");
                        }
                        final HttpEntity entity = response.getEntity();
                        try {
                            EZlink = new JSONObject(EntityUtils.toString(entity));
                            EZVPNConfig(EZlink, VPN_TYPE.values()[profile.mType]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        EntityUtils.consume(entity);
                        return null;
                    }
                    );
                }
            }
        } catch (Exception e) {
            // Tells the two failure kinds apart by exception message only; anything else,
            // including timeouts and bad URIs, is reported as a connection failure.
            if (Objects.equals(e.getMessage(), "authfail"))
                sendUpdateUIMessage(getString(R.string.status_authenticatefail), 3000);
            else sendUpdateUIMessage(getString(R.string.status_connectfail), 3000);
        }
    }

    /**
     * Runs on the timer thread and once on the main thread. It stops the timer when the backend
     * reports the tunnel down, and otherwise watches received bytes. It returns at once after
     * doDisconnect has dropped the backend.
     */
    private void checkWireGuardUp() {
        if (backend == null) return;
        if (timer != null && backend.getState(tunnel).equals(DOWN)) {
            timer.cancel();
            doDisconnect();
            return;
        }
        long now_rx = backend.getStatistics(tunnel).totalRx();
        // Disconnect after too many checks without received data
        if (wgKeepAlives[0] != now_rx) {
            wgKeepAlives[0] = now_rx;
            wgKeepAlives[1] = 0;
        } else {
            // The counter is compared before it is incremented: with a limit of 3, the checks that
            // find unchanged totals see 0, 1, 2 and 3, so the fourth such check in a row
            // disconnects. Any new bytes reset the count.
            if (wgKeepAlives[1]++ >= wgKeepAlives[2]) {
                this.doDisconnect();
            }
        }
    }

    /**
     * Main connect path for one profile. It first sends port knocks when the profile's JSON
     * enables them, then dispatches on type to OpenVPN, SSL tunnel or WireGuard. mCurrent is set
     * before any type-specific check can return early.
     */
    public void doPositiveClick(Bundle bundle, Boolean isAutostart) {
        if (bundle == null)return;
        int index = bundle.getInt("index", -1);
        if (index < 0) return;

        profile = mData.get(index);
        JSONObject jsonData = null;
        try {
            //Port Knocking
            jsonData = new JSONObject(profile.mJSONConfig);
            String portknockingSecret = jsonData.optString("portknockkey");
            // Knocking needs the flag, a non-empty TOTP secret and a configured port from 2 to
            // 65534. The current code "123456" is split into ports 1123 and 2456, sent after the
            // configured port; each derived port lies from 1000 to 1999 or from 2000 to 2999.
            if (jsonData.getBoolean("portknock") && !portknockingSecret.isEmpty() && (jsonData.optInt("portknockport") > 1 && jsonData.optInt("portknockport") < 65535)) {
                String portknockingPINCODE = TimeBasedOneTimePasswordUtil.generateCurrentNumberString(portknockingSecret);
                // With no server set, the host of the first peer endpoint in the WireGuard config
                // is used, and that parsed config is kept in config. Any parse or knock failure is
                // ignored so connecting still goes ahead.
                if (profile.mServer.isEmpty() && (config = Config.parse(new BufferedReader(new StringReader(jsonData.optString("wireguardcfg"))))).getPeers().get(0).getEndpoint().isPresent()) {
                    profile.mServer = config.getPeers().get(0).getEndpoint().get().getHost();
                }
                executePortKnocking(profile.mServer, new int[]{jsonData.optInt("portknockport"), Integer.parseInt("1" + portknockingPINCODE.substring(0, 3)), Integer.parseInt("2" + portknockingPINCODE.substring(3, 6))});
            }
        } catch (Exception e) {
            // port knocking is optional
        }
        // A port-knocking-only profile is done after the knock.
        if (VPN_TYPE.values()[profile.mType] == VPN_TYPE.PORT_KNOCKING)
            return;
        profileDescription = profile.mDescription;
        profile.mRemember = bundle.getInt("remember",0);
        mCurrent = index;
        switch(VPN_TYPE.values()[profile.mType]) {
            case VPNMATCHER:
            case OPENVPN_UDP:
            case OPENVPN_TCP:
            case EASYVPN_OVPN:
                // EasyVPN over OpenVPN first downloads its settings, on the calling thread, before
                // the OpenVPN app is involved.
                if(VPN_TYPE.values()[profile.mType] == VPN_TYPE.EASYVPN_OVPN)
                    getEasyVPNConfig();
                try {
                    if (VpnMatcherClient.mOpenVpnService == null) {
                        bindOpenVPNService();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Without a JSON config there is nothing to connect with; the toast is shown
                    // and the method returns with mCurrent already set.
                    if (profile.mJSONConfig.isEmpty()) {
                        Toast.makeText(this, R.string.profileless, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // EasyVPN over OpenVPN keeps the certificate built from the server answer, so
                    // only other types take it from the stored JSON. A null jsonData throws here
                    // and the catch below logs it.
                    if (VPN_TYPE.values()[profile.mType] != VPN_TYPE.EASYVPN_OVPN) profile.mCertificate = jsonData.optString("certificate");
                    profile.mRemoteID = jsonData.optString("remoteid");

                    if(VPN_TYPE.VPNMATCHER == VPN_TYPE.values()[profile.mType]) {
                        profile.mMAC = jsonData.optString("mac");
                        if (profile.mMAC.isEmpty()) {
                            Toast.makeText(this, R.string.macisempty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Credentials missing from the profile are taken from the dial dialog's
                    // bundle.
                    if(profile.mUsername.isEmpty())    profile.mUsername = bundle.getString("username");
                    if(profile.mPassword.isEmpty())    profile.mPassword = bundle.getString("password");
                    // The UDP punch runs off the UI thread because it uses the network. An error
                    // or a zero remote port ends in connection failure and teardown. On success
                    // the service is bound on the UI thread; its callback then leads to startVPN
                    // with the config built from this punch result.
                    new Thread(() -> {
                        try {
                            VpnMatcherClient.vup = new VpnMatcherClient.VpnUDPpunch(profile);
                            if (VpnMatcherClient.vup.errno != VPNMATCHERERROR.Normal || VpnMatcherClient.vup.pun_rmtport == 0) {
                                VpnMatcherClient.mIP = "";
                                sendUpdateUIMessage(getString(R.string.status_connectfail), 3000);
                                doDisconnect();
                                unbindOpenVPNService();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(this::bindOpenVPNService);
                    }).start();
                    pcBar.setMessage(getString(R.string.status_connecting));
                    pcBar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // With the autostart setting on and a manual start, the existing auto-reconnect index
            // is kept; otherwise mIndex becomes this row. The one-argument doPositiveClick clears
            // autostart first, so dial-dialog connects always take this row.
            case SSLTUNNEL:
                mIndex = (autostart && !isAutostart) ? mIndex : index;
                mCurrent = mIndex;

                if (!isAutostart && null != pcBar) {
                    pcBar.setMessage(getString(R.string.status_connecting));
                    pcBar.show();
                }

                long rowid=bundle.getLong("_id");
                String username = bundle.getString("username");
                String password = bundle.getString("password");
                String mPIN;

                // With mOTP on, the password field holds a PIN that is turned into a one-time
                // password, and remember is forced off so that value is not stored. While auto
                // reconnect is on, a non-empty PIN is saved under "PIN"; an empty one is replaced
                // by the saved PIN, or saved as the empty entry when none exists.
                if (bundle.getInt("motp") == 1) {
                    profile.mRemember = 0;
                    if (autoReconn && password != null && password.isEmpty()) {
                        mPIN = ProfileDBAdapter.getConfig("PIN");
                        if (ProfileDBAdapter.getConfig("PIN").isEmpty()) {
                            mPIN = password;
                            ProfileDBAdapter.updateConfig("PIN", mPIN);
                        }
                    } else if (autoReconn) {
                        mPIN = password;
                        ProfileDBAdapter.updateConfig("PIN", mPIN);
                    } else {
                        mPIN = password;
                    }

                    password = SSLTunnelVpnService.GenerateMOTP(profile.mOTPSecret, mPIN);
                }
                profile.setUserInfo(username,password,profile.mRemember);
                // The database keeps the password only when remember is 1; otherwise it gets an
                // empty string.
                ProfileDBAdapter.updateProfileUserInfo(rowid,username,profile.mRemember == 1 ? password : "",profile.mRemember);
                /* Acquire Wake Lock */
                if(autoReconn){
                    if (wakeLock == null) {
                        wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getPackageName());
                        wakeLock.acquire(60000);
                    }
                }else {
                    ReleaseWake();
                }
                // A non-null intent means the user must still approve VPN use; the service is then
                // started from onActivityResult under request code 0.
                Intent prepareIntent = SSLTunnelVpnService.prepare(this);
                if (prepareIntent != null) {
                    thisInstance.startActivityForResult(prepareIntent, 0);
                }else{
                    if(!pcBar.isShowing()) sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessageOnly, getString(R.string.status_connecting)));
                    String packageName = getPackageName();
                    Intent statusIntent = new Intent(this, SSLTunnelVpnService.class);
                    statusIntent.putExtra(packageName+".INDEX", mCurrent);

                    statusIntent.putExtra(packageName+".SERVER", profile.mServer);
                    statusIntent.putExtra(packageName+".PORT", profile.mPort);
                    statusIntent.putExtra(packageName+".USERNAME", profile.mUsername);
                    statusIntent.putExtra(packageName+".PASSWORD", profile.mPassword);
                    statusIntent.putExtra(packageName+".CERT", profile.mCertAuth);
                    statusIntent.putExtra(packageName+".DEFAULTGW", profile.mDefaultGW);
                    statusIntent.putExtra(packageName+".SSLv3", profile.mSSLv3);
                    statusIntent.putExtra(packageName+".ROUTE", profile.mRoute);
                    statusIntent.putExtra(packageName+".DNSTYPE", profile.mDNSType);
                    statusIntent.putExtra(packageName+".IP1", profile.mIP1);
                    statusIntent.putExtra(packageName+".DNS1", profile.mDNS1);

                    try {
                        // On Android 8 and later a background start must use
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(statusIntent);
                        } else {
                            startService(statusIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("DEBUG", "Starting service 2");
                }
                break;

            // EasyVPN downloads its WireGuard settings first and stops only when config is still
            // null; otherwise it continues into the WireGuard path with that config.
            case EASYVPN:
                getEasyVPNConfig();
                if (config == null) break;
            case WIREGUARD:
                try {
                    if (!pcBar.isShowing())
                        sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessageOnly, getString(R.string.status_connecting)));
                    // A fresh backend and tunnel object are created for each connect; doDisconnect
                    // drops both.
                    backend = new GoBackend(this);
                    tunnel = new Tunnel() {
                        @Override
                        public String getName() {
                            return "WireGuardTunnel";
                        }

                        @Override
                        public void onStateChange(State state) {
                            // On UP the watchdog counters are reset, the first check runs three
                            // seconds later on the main thread, and a timer starts once. It begins
                            // after 1 s and repeats every keepalive + 1 s, so keepalive 25 gives
                            // 26 s and none gives 62 s.
                            if (UP == state) {
                                Arrays.fill(wgKeepAlives, 0, 2, 0);

                                sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelUp, getString(R.string.status_connected)));
                                new Handler(Looper.getMainLooper()).postDelayed(() -> checkWireGuardUp(), 3000);
                                if (timer == null) {
                                    timer = new Timer();
                                    timer.schedule(
                                            new TimerTask() {
                                                @Override
                                                public void run() {
                                                    checkWireGuardUp();
                                                }
                                            }, 1000,
                                            config.getPeers().get(0).getPersistentKeepalive().orElse(61) * 1000 + 1000
                                    );
                                }
                            } else {
                                // Any state other than UP is reported as tunnel down, which
                                // dismisses the dialog and rebuilds the list.
                                sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_disconnected)));
                            }
                        }
                    };
                    JSONObject finalJsonData = jsonData;
                    Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            if (VPN_TYPE.values()[profile.mType] != VPN_TYPE.EASYVPN) {
                                String conf = finalJsonData.optString("wireguardcfg");
                                config = Config.parse(new BufferedReader(new StringReader(
                                        profile.mDefaultGW == 1 ? conf.replaceFirst("AllowedIPs.*", "AllowedIPs = 0.0.0.0/0") :
                                                conf
                                )));
                            }
                        } catch (Exception e) {
                            config = null;
                            e.printStackTrace();
                        }
                        try {
                            // Without prior VPN consent, the consent screen is shown and the
                            // tunnel comes up later in onActivityResult under VPN_REQUEST_CODE.
                            // Any failure here, such as a null config, is reported as connection
                            // failure.
                            if (VpnService.prepare(thisInstance) == null)
                                backend.setState(tunnel, UP, config);
                            else {
                                Intent intent = VpnService.prepare(thisInstance);
                                if (intent != null) {
                                    thisInstance.startActivityForResult(intent, VPN_REQUEST_CODE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_connectfail))));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Fills args for the dial dialog and doPositiveClick from the profile at index and makes it
     * the current profile. It returns false, leaving args unchanged, when the list is empty or the
     * index is past the end. "autoreconnect" carries mIndex, not a flag.
     */
    public boolean createArgs(int index) {
        if(!mData.isEmpty() && index < mData.size()){
            profile = mData.get(index);
            args = new Bundle();
            args.putString("title", getString(R.string.dial)+" "+profile.mDescription+" ...");
            args.putInt("index", index);
            args.putInt("type", profile.mType);
            args.putLong("_id", profile.mID);

            args.putString("username", profile.mUsername);
            args.putInt("autoreconnect",mIndex);
            args.putString("password", profile.mPassword);
            args.putInt("remember", profile.mRemember);
            args.putInt("motp",profile.mOTP);
            args.putString("motpsecret", profile.mOTPSecret);
            return true;
        }
        return  false;
    }

    /**
     * Tears down according to the type of the current profile and marks the link down. Each
     * failure, including a null profile or a missing WireGuard backend, is only logged, so later
     * steps of that branch are skipped. Only the OpenVPN-family branch resets isConnectionCount.
     */
    public void doDisconnect() {
        try {
            isDisconnect = true;
            switch (VPN_TYPE.values()[profile.mType]) {
                case OPENVPN_UDP:
                case OPENVPN_TCP:
                case VPNMATCHER:
                case EASYVPN_OVPN:
                    VpnMatcherClient.mIP = "";
                    isConnectionCount = 0;
                    if (VpnMatcherClient.mOpenVpnService != null) {
                        VpnMatcherClient.mOpenVpnService.disconnect();
                        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_disconnected)));
                    }

                    // Resets the punch error so the next attempt does not see a stale failure.
                    if (VpnMatcherClient.vup != null && VpnMatcherClient.vup.errno != null && VpnMatcherClient.vup.errno != VPNMATCHERERROR.Normal) {
                        VpnMatcherClient.vup.errno = VPNMATCHERERROR.Normal;
                    }
                    break;

                case SSLTUNNEL:
                    if (SSLTunnelVpnService.getInstance() != null) {
                        // The flag and the cleared index are set before shutdown so the service
                        // treats this as a user disconnect rather than a drop.
                        SSLTunnelVpnService.doDisconnect = true;
                        SSLTunnelVpnService.mIndex=-1;
                        SSLTunnelVpnService.getInstance().ShutDownTunnel();
                        sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_disconnected)));
                    }
                    break;

                case EASYVPN:
                case WIREGUARD:
                    sendUpdateUIMessage(new UpdateUIMessage(VPNTunnelDown, getString(R.string.status_disconnected)));
                    // Posts tunnel down first, then stops the tunnel, cancels the watchdog and
                    // drops backend and tunnel, so checkWireGuardUp returns at once afterwards.
                    backend.setState(tunnel, DOWN, config);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    backend = null;
                    tunnel = null;
                    Arrays.fill(wgKeepAlives, 0, 2, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds explicitly by AIDL interface name and the OpenVPN app's package; BIND_AUTO_CREATE
     * starts that app's service when needed. The result arrives in mConnection.
     */
    private void bindOpenVPNService() {
        try {
            icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
            icsopenvpnService.setPackage(Constants.OPENVPNAPPNAME);
            bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the AIDL interface is held: it clears both shared addresses, unregisters the
     * status callback, then unbinds if a bind intent exists. Failures are logged so callers can
     * always call it.
     */
    private void unbindOpenVPNService() {
        try {
            if (VpnMatcherClient.mOpenVpnService != null) {
                VpnMatcherClient.mIP = "";
                VpnMatcherClient.gwIP = "";
                VpnMatcherClient.mOpenVpnService.unregisterStatusCallback(mCallback);
                VpnMatcherClient.mOpenVpnService = null;
                if (icsopenvpnService != null)
                    unbindService(mConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
