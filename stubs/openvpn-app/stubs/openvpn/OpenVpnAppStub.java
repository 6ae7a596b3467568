/*
 * Stand-in for the OpenVPN for Android app (package de.blinkt.openvpn), a host program that this
 * app hands OpenVPN connections to. A plain service behind its API: prepare answers that the
 * permission is given, startVPN keeps the config text, reads its remote, proto and auth lines and
 * reports the states of a connection through the registered callbacks, ending in CONNECTED with
 * the tunnel address from its settings; disconnect reports EXITING. install() makes the package
 * look installed (a launcher activity) and plays the system's binder dispatch for the app's
 * bindService: as on a device, a connection gets onServiceConnected once (posted to the main
 * looper) however often it binds, and unbindService ends all of its bindings. (Robolectric alone
 * would call it again for every bindService of the same connection.)
 */
package stubs.openvpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class OpenVpnAppStub extends IOpenVPNAPIService.Stub {
    public static final String PACKAGE = "de.blinkt.openvpn";

    /** The tunnel address that a connection reports. */
    public final String tunnelAddress;
    public final List<IOpenVPNStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    /** The config of the latest startVPN, and what it read from it. */
    public volatile String config;
    public volatile String remoteHost, remotePort, proto, auth;
    public volatile boolean connected;

    public OpenVpnAppStub(String tunnelAddress) {
        this.tunnelAddress = tunnelAddress;
    }

    /** Installs the app (its launcher activity) and takes over the dispatch of bindService. */
    public OpenVpnAppStub install() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".LaunchVPN");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IOpenVPNAPIService.class.getName());
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.setField(instrumentation, "boundServiceConnections", new Dispatcher());
        return this;
    }

    /** Robolectric's list of bound connections, doing what the system does on bind and unbind. */
    private class Dispatcher extends ArrayList<ServiceConnection> {
        private final List<ServiceConnection> connected = new CopyOnWriteArrayList<>();

        @Override
        public boolean add(ServiceConnection connection) {
            if (!connected.contains(connection)) {
                connected.add(connection);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (connected.contains(connection)) {
                        connection.onServiceConnected(new ComponentName(PACKAGE, PACKAGE + ".api.ExternalOpenVPNService"), OpenVpnAppStub.this);
                    }
                });
            }
            return super.add(connection);
        }

        @Override
        public boolean remove(Object connection) {
            connected.remove(connection);
            return removeIf(c -> c == connection);
        }
    }

    @Override
    public Intent prepare(String packageName) {
        return null;
    }

    @Override
    public void registerStatusCallback(IOpenVPNStatusCallback cb) {
        if (!callbacks.contains(cb)) callbacks.add(cb);
    }

    @Override
    public void unregisterStatusCallback(IOpenVPNStatusCallback cb) {
        callbacks.remove(cb);
    }

    @Override
    public void startVPN(String inlineconfig) throws RemoteException {
        config = inlineconfig;
        remoteHost = remotePort = proto = auth = null;
        Matcher remote = Pattern.compile("(?m)^remote\\s+(\\S+)\\s+(\\d+)").matcher(inlineconfig);
        if (remote.find()) {
            remoteHost = remote.group(1);
            remotePort = remote.group(2);
        }
        Matcher p = Pattern.compile("(?m)^proto\\s+(\\w+)").matcher(inlineconfig);
        if (p.find()) proto = p.group(1);
        Matcher a = Pattern.compile("(?m)^auth\\s+(\\S+)").matcher(inlineconfig);
        if (a.find()) auth = a.group(1);
        if (remoteHost == null || remoteHost.equals("0.0.0.0") || remotePort.equals("0")) {
            status("NOPROCESS", "No process running.");
            return;
        }
        status("VPN_GENERATE_CONFIG", "");
        status("RESOLVE", remoteHost);
        status("WAIT", proto + " " + remoteHost + ":" + remotePort);
        status("AUTH", "");
        status("GET_CONFIG", "");
        status("ASSIGN_IP", "");
        connected = true;
        status("CONNECTED", "SUCCESS," + tunnelAddress + "," + remoteHost + "," + remotePort);
    }

    @Override
    public void disconnect() throws RemoteException {
        connected = false;
        status("EXITING", "user-initiated disconnect");
    }

    /**
     * Every status carries the fixed uuid "profile-uuid" rather than the profile's own.
     */
    private void status(String state, String message) throws RemoteException {
        for (IOpenVPNStatusCallback cb : callbacks) {
            cb.newStatus("profile-uuid", state, message, "LEVEL_" + state);
        }
    }
}
