/*
 * Runs the VPN connection: it opens a TLS socket to the server, hands it to an SSLTunnelVpnTask
 * for the PPP session, builds the Android tun interface from the parameters the task reports, then
 * copies packets read from the interface into the tunnel. A static write method lets other code
 * put frames onto the interface. onStartCommand stores the profile from the intent and starts run
 * on a new thread. When run ends it shuts the tunnel down and, with auto-reconnect on, schedules a
 * retry whose delay in seconds triples each time (1, 3, 9, 27) and stops once it passes 30. Static
 * flags are shared with ConnectivityReceiver and MainActivity.
 */
package com.altabex.smartvpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.altabex.smartvpn.MainActivity;
import com.altabex.smartvpn.R;
import com.altabex.smartvpn.UpdateUIMessage;
import com.altabex.smartvpn.utils.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.ArrayUtils;

public class SSLTunnelVpnService extends VpnService implements Runnable
{
    /**
     * Shared with ConnectivityReceiver; when set, a finished run schedules AutoRetry.
     */
    public static boolean autoReconn = false;
    public static boolean autostart = false;
    /**
     * Cleared at the start of run; once true, the packet loop stops.
     */
    public static boolean doDisconnect = false;

    public static boolean mAuthFailed = false;
    /**
     * Incremented for each request packet sent after a 10 s gap in outbound traffic; once it
     * passes 3 the tunnel is shut down and the count reset.
     */
    public static int mNoReplyCount = 0;
    /**
     * True while an AutoReconnect thread is pending, so further AutoReconnect calls outside boot
     * return early.
     */
    private static boolean doAutoreconn = false;
    /**
     * Delay in seconds before the next reconnect attempt; AutoRetry triples it: 1, 3, 9, 27, then
     * 81 ends the retries.
     */
    public static int mRetryTime = 1;

    public static int mIndex = -1;
    private String mServer;
    /**
     * mCert 1 selects the platform socket factory plus a hostname check; mSSLv3 0 removes SSLv3
     * from the enabled protocols.
     */
    private int mPort, mDefaultGw, mCert, mSSLv3;
    private String mUsername;
    private String mPassword;
    private ParcelFileDescriptor mInterface;
    /**
     * Parameter string of the current interface; configure keeps the interface when the same
     * string comes again.
     */
    private String mParameters;
    private int mDNSType;
    private String mDNS1;
    private String mIP1;
    private String mRoute;

    public static PowerManager.WakeLock wakeLock;
    private static ConnectivityManager conMgr;

    /**
     * Set in onStartCommand and cleared first thing in ShutDownTunnel; null means no tunnel is
     * active, which the retry logic and the getters test.
     */
    private static SSLTunnelVpnService thisInstance;
    private Thread mThread;
    private Socket mSocket;
    private SSLTunnelVpnTask mTunnel;
    /**
     * Output stream on the tun descriptor, opened after configure and used by write.
     */
    private static FileOutputStream writer;

    private static final String TAG = "SSLTunnelVpnService";

    public static SSLTunnelVpnService getInstance() {
        return thisInstance;
    }

    public static String getmServer() {
        return thisInstance!=null?thisInstance.mServer:null;
    }

    public static String getmUsername() {
        return thisInstance!=null?thisInstance.mUsername:"";
    }

    public static String getmPassword() {
        return thisInstance!=null?thisInstance.mPassword:"";
    }

    /**
     * Unlike the getters above, these read thisInstance directly, so they need a running service.
     */
    public static int getmDNSType() { return thisInstance.mDNSType; }

    public static String getmDNS1() { return thisInstance.mDNS1; }

    public static String getmIP1() { return thisInstance.mIP1; }

    public static int getmDefaultGw() { return thisInstance.mDefaultGw; }

    public static String getmRoute() { return thisInstance.mRoute; }

    /**
     * Writes len bytes starting at offset 4 of ip_frame, so callers must place the IP packet after
     * a 4-byte lead.
     */
    public static void write(byte[] ip_frame, int len) throws Exception
    {
        writer.write(ip_frame, 4, len);
    }

    /**
     * Returns the lowercase hex MD5 of the input's default-charset bytes, two digits per byte (32
     * characters), or an empty string if MD5 is unavailable.
     */
    public static String md5(String input) {
        try {
            StringBuilder hexString = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            for (byte b : md.digest())
                hexString.append(String.format("%02x", b & 0xff));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String GenerateMOTP(String key, String timecode)
    {
        // The prefix is the current 10-second time step, e.g. at 123,456 ms it is 12, so the code
        // changes every 10 seconds; the first 6 hex digits of the hash are kept.
        String sTimecode = System.currentTimeMillis()/10000 +  key + timecode;
        String md5 = md5(sTimecode);
        return md5.substring(0, 6);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(TAG, "onCreate.");

        // On Android O and later a connecting notification is posted right away; requireNonNull
        // throws if the profile description is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if(MainActivity.getInstance()!=null)
            {
                String profileDescription = Objects.requireNonNull(MainActivity.getInstance().profileDescription);
                pushNotification(autoReconn? R.drawable.check_auto:R.drawable.check, profileDescription + " " + MainActivity.getInstance().getString(R.string.status_connecting),1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStartCommand.");

        // A new start interrupts the previous worker and closes its socket, so the old loop loses
        // its connection before a new one starts.
        if(mThread != null) mThread.interrupt();

        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
        }
        catch (Exception ex)
        {
        }

        thisInstance = this;

        // With a null intent, as when the system recreates this sticky service, the previous
        // profile fields are kept.
        if (intent != null)
        {
            String prefix = getPackageName();
            mIndex = intent.getIntExtra(prefix + ".INDEX", -1);
            mServer = intent.getStringExtra(prefix + ".SERVER");
            mPort = intent.getIntExtra(prefix + ".PORT", Constants.SSL_PORT);
            mUsername = intent.getStringExtra(prefix + ".USERNAME");
            mPassword = intent.getStringExtra(prefix + ".PASSWORD");
            mDefaultGw = intent.getIntExtra(prefix + ".DEFAULTGW", 0);
            mCert = intent.getIntExtra(prefix + ".CERT", 0);
            mSSLv3 = intent.getIntExtra(prefix + ".SSLv3", 0);

            mDNSType = intent.getIntExtra(prefix + ".DNSTYPE", 0);
            mIP1 = intent.getStringExtra(prefix + ".IP1");
            mDNS1 = intent.getStringExtra(prefix + ".DNS1");
            mRoute = intent.getStringExtra(prefix + ".ROUTE");
        }

        mThread = new Thread(this, "SSLTunnelVpnThread");
        mThread.start();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Shutdown runs only when a socket exists and ShutDownTunnel hasn't already cleared
        // thisInstance.
        if (thisInstance != null && mSocket != null)
        {
            try
            {
                ShutDownTunnel();
            }
            catch (Exception ex)
            {

            }
        }

        SSLTunnelVpnTask.clearInstance();

        stopForeground(true);

        // Decrements MainActivity's connection counter; MainActivity must have an instance here.
        MainActivity.getInstance().isConnectionCount--;
    }

    @Override
    public synchronized void run()
    {
        try
        {
            int readBytes,readWait = 0;
            // Frames are read at offset 8 with up to 1500 bytes, so the buffer holds 1508.
            byte[] ip_frame = new byte[1500+8];

            doDisconnect = false;

            Log.i(TAG, "Starting");

            // Both failures stop the service and throw into the catch, after which run shuts down
            // and may retry.
            if(!connectServer())
            {
                stopSelf();
                throw new Exception("connectServer failed.");
            }

            // protect keeps the tunnel's own socket outside the VPN so its traffic doesn't route
            // back into the interface.
            if(!protect(mSocket))
            {
                stopSelf();
                throw new Exception("protect failed.");
            }

            Log.i(TAG, "Connected server.");

            mTunnel = new SSLTunnelVpnTask(mSocket, mUsername, mPassword, mDNSType, mIP1, mDNS1);
            mTunnel.start();

            // Polls every 100 ms; after 1000 polls (about 100 s) without a connected task the
            // attempt fails.
            for(int i = 1; !mTunnel.isConnected(); i++)
            {
                wait(100);
                if(i >= 1000)
                {
                    stopSelf();

                    if(thisInstance!=null)
                        ShutDownTunnel();
                    throw new Exception("connectServer failed.");
                }
            }

            configure(mTunnel.getParameters());

            writer = new FileOutputStream(mInterface.getFileDescriptor());

            String profileDescription = MainActivity.getInstance().profileDescription;
            pushNotification(autoReconn? R.drawable.check_auto:R.drawable.check, profileDescription + " " + MainActivity.getInstance().getString(R.string.status_connected),1);

            // A successful connection clears the auth-failure flag and resets the retry delay.
            mAuthFailed = false; mRetryTime = 1;

            try (FileInputStream reader = new FileInputStream(mInterface.getFileDescriptor()))
            {
                while (!doDisconnect)
                {
                    // Reading at offset 8 leaves the first 8 bytes of ip_frame free; writeIpPacket
                    // gets the whole buffer and the packet length.
                    readBytes = reader.read(ip_frame, 8, 1500);
                    if (readBytes > 0)
                    {
                        mTunnel.writeIpPacket(ip_frame, readBytes);
                        readWait = 0;
                    }
                    else
                    {
                        // With no data it pauses 20 ms; the sum first exceeds 10,000 ms after 501
                        // empty reads, and then a request packet is sent.
                        wait(20);

                        readWait = readWait + 20;
                        if (readWait > 10000)
                        {
                            readWait = 0;
                            mTunnel.writeRequestPacket();
                            mNoReplyCount++;

                            // On the fourth such request without outbound traffic between them,
                            // the tunnel is shut down.
                            if(thisInstance!=null && mNoReplyCount > 3)
                            {
                                ShutDownTunnel();
                                mNoReplyCount = 0;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {

        }
        finally
        {
            Log.i(TAG, "Exiting");
        }

        // thisInstance is still set only if no earlier step shut the tunnel down, so shutdown
        // isn't repeated here.
        if (thisInstance != null) ShutDownTunnel();

        if(autoReconn) AutoRetry();

        if(MainActivity.getInstance()!=null)
            MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNTunnelDown,this.getString(R.string.status_disconnected)));
    }

    private boolean connectServer()
    {
        try
        {
            // mCert 1 uses the platform factory and checks the hostname after the handshake; other
            // values use AltabexSSLSocketFactory.
            SSLSocketFactory sslSocketFactory = (mCert == 1)
                    ? (SSLSocketFactory) SSLSocketFactory.getDefault()
                    : AltabexSSLSocketFactory.getSSLSocketFactory();
            // The socket is created unconnected so its options can be set before connect.
            mSocket = sslSocketFactory.createSocket();

            if(mSocket == null) return false;

            SSLSocket sslSocket = (SSLSocket) mSocket;

            mSocket.setKeepAlive(true);

            sslSocket.setEnableSessionCreation(true);
            mSocket.setReuseAddress(true);

            // Connection attempts time out after 15 seconds.
            mSocket.connect(new InetSocketAddress(mServer, mPort), 15000);

            String[] enSSLArray;
            String[] availSslArray = sslSocket.getSupportedProtocols();

            if(mSSLv3==0)
            {
                // removeElement returns a copy without SSLv3; if SSLv3 isn't listed the contents
                // are unchanged.
                enSSLArray = ArrayUtils.removeElement(availSslArray,"SSLv3");
            }
            else
            {
                enSSLArray = availSslArray;
            }

            sslSocket.setEnabledProtocols(enSSLArray);

            sslSocket.setUseClientMode(true);

            boolean hostnameVerify = true;

            if (mCert == 1)
            {
                // getSession runs the handshake if needed; the default verifier then checks
                // mServer against the session.
                SSLSession sslSession = sslSocket.getSession();

                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mServer, sslSession))
                {
                    hostnameVerify = false;
                }
            }

            // false on a hostname mismatch makes run stop the service.
            return hostnameVerify;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    private void configure(String parameters)
    {
        // An unchanged parameter string keeps the existing interface instead of rebuilding it.
        if (mInterface != null && parameters.equals(mParameters))
        {
            Log.i(TAG, "Using the previous interface");
            return;
        }

        Builder builder = new Builder();
        // Each parameter is a type letter followed by comma-separated values.
        for (String parameter : parameters.split(" "))
        {
            String[] fields = parameter.split(",");
            try
            {
                // Unknown type letters are ignored; an empty parameter, e.g. from two spaces,
                // makes charAt(0) throw and is reported as a bad parameter.
                switch (fields[0].charAt(0))
                {
                    case 'm':
                        builder.setMtu(Short.parseShort(fields[1]));
                        break;
                    case 'a':
                        builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 'r':
                        int length = fields.length - 1;
                        for (int i = 1, j = 2; i <= length; i += 2, j += 2)
                        {
                            builder.addRoute(fields[i], Integer.parseInt(fields[j]));
                        }
                        break;
                    case 'd':
                        builder.addDnsServer(fields[1]);
                        break;
                    case 's':
                        builder.addSearchDomain(fields[1]);
                        break;
                }
            }
            catch (Exception e)
            {
                // This exception leaves configure and ends run through its catch.
                throw new IllegalArgumentException("Bad parameter: " + parameter);
            }
        }

        try
        {
            // The old interface is closed before a new one is established.
            if (mInterface != null) mInterface.close();
        }
        catch (Exception ex)
        {
        }

        try
        {
            // The session name is the label the system shows for this VPN.
            builder.setSession(mServer);
            mInterface = builder.establish();
            if (mInterface == null)
            {
                throw new Exception("mInterface is null.");
            }
        }
        catch (Exception e)
        {
            if(MainActivity.getInstance()!=null)
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.ToastMessageOnly,"mInterface establish failed."));
            e.printStackTrace();
            return; // not up: run() ends on the missing interface and shuts the tunnel down
        }

        // Stored only after a successful establish, so a failed attempt is never reused.
        mParameters = parameters;

        if(MainActivity.getInstance()!=null)
            MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNTunnelUp,this.getString(R.string.status_connected)));
    }

    /**
     * Tears down in order: clears thisInstance first so the retry logic sees no active tunnel,
     * updates the UI and notification, closes the interface, closes the PPP session, pauses 500
     * ms, closes the socket; the finally block stops the service and interrupts the worker even if
     * a close throws.
     */
    public void ShutDownTunnel()
    {
        try
        {
            if(SSLTunnelVpnTask.getInstance()!=null)
                SSLTunnelVpnTask.getInstance().mIP1 = null;

            thisInstance = null;

            if (MainActivity.getInstance()!=null)
            {
                MainActivity.getInstance().isDisconnect = true;
                MainActivity.getInstance().sendUpdateUIMessage(new UpdateUIMessage(Constants.UpdateUIAction.VPNTunnelDown,MainActivity.getInstance().getString(R.string.status_disconnected)));
                pushNotification(R.drawable.warning, MainActivity.getInstance().profileDescription + " " + MainActivity.getInstance().getString(R.string.status_disconnected),0);
            }

            if (mInterface != null)
            {
                mInterface.close();
                mInterface = null;
            }

            if(mTunnel != null)
            {
                mTunnel.closePppConnection();
                SSLTunnelVpnTask.clearInstance();
                Thread.sleep(500);
                mTunnel = null;
            }

            if(mSocket != null) try { mSocket.close(); } catch (Exception ex) { }
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            stopSelf();

            if(mThread!=null)
            {
                mThread.interrupt();
                mThread = null;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void pushNotification(int iconID,String text,int setOngoing)
    {
        String appName = MainActivity.getInstance().getString(R.string.app_name);
        Notification.Builder builder;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = MainActivity.getInstance().getIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            // Creating a channel whose id already exists is allowed, so repeated calls keep a
            // single channel.
            NotificationChannel mChannel = new NotificationChannel("SmartVPN Mobile", "driver", NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);

            builder = new Notification.Builder(this, "SmartVPN Mobile")
                    .setContentTitle(appName)
                    .setContentText(text)
                    .setSmallIcon(iconID)
                    .setContentIntent(pendingIntent);
        }
        else
        {
            Intent notificationIntent = MainActivity.getInstance().getIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            builder = new Notification.Builder(this)
                    .setContentTitle(appName)
                    .setContentText(text)
                    .setSmallIcon(iconID)
                    .setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();

        if(setOngoing == 1)
        {
            // From Android 13 (TIRAMISU) the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                this.startForeground(1, notification);
            }
            else
            {
                this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }

            // These flags are set after startForeground, so they apply to the notify call below.
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
            notification.color = 0xFF4CD964;
        }
        else
        {
            this.stopForeground(true);
            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        }

        notificationManager.notify(1,notification);
    }

    private static void AutoRetry()
    {
        // Retries only while the delay is 1 to 30 s; at 81 s, or with auto-reconnect off, the wake
        // lock is released instead.
        if(autoReconn && mRetryTime > 0 && mRetryTime <= 30)
        {
            AutoReconnect();
            mRetryTime = mRetryTime * 3;
        }
        else
        {
            if(wakeLock!=null)
            {
                if(wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
        }
    }

    public static void AutoReconnect()
    {
        if(!MainActivity.onBoot)
        {
            // Outside boot, a call returns while an attempt is pending or the delay is not
            // positive.
            if(mRetryTime <= 0 || doAutoreconn)
            {
                // Retries are exhausted while still marked as reconnecting: reset and release the wake lock.
                if(thisInstance == null && doAutoreconn && mRetryTime > 30)
                {
                    // After the reset, AutoRetry starts a new attempt if autoReconn is set,
                    // otherwise it releases the wake lock.
                    mRetryTime = 1;
                    doAutoreconn = false;
                    AutoRetry();
                }
                return;
            }
        }

        // The attempt runs on its own thread: mark it pending, sleep for the delay, rebuild args
        // from MainActivity.mIndex if missing, then reconnect only when no tunnel is active, the
        // delay is positive and a network is connected.
        new Thread()
        {
            public void run()
            {
                super.run();
                try
                {
                    doAutoreconn = true;
                    Thread.sleep(((long) mRetryTime) * 1000);

                    if(MainActivity.getInstance().args == null)
                    {
                        if(MainActivity.mIndex>=0) MainActivity.getInstance().createArgs(MainActivity.mIndex);
                    }

                    if(conMgr == null) conMgr = (ConnectivityManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

                    if(thisInstance == null && mRetryTime > 0 && activeNetwork != null && activeNetwork.isConnected())
                    {
                        if(MainActivity.mIndex>=0)
                        {
                            if(MainActivity.getInstance().args == null)
                            {
                                if(!MainActivity.getInstance().createArgs(MainActivity.mIndex)) return;
                            }
                        }

                        // Reconnects only while MainActivity marks itself disconnected; this early
                        // return and the one above leave doAutoreconn true.
                        if(!MainActivity.getInstance().isDisconnect) return;

                        MainActivity.getInstance().doPositiveClick(MainActivity.getInstance().args,true);
                    }

                    // Clears the pending flag and ends boot mode, so later calls follow the normal
                    // checks.
                    doAutoreconn = false;
                    MainActivity.onBoot = false;
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
