/*
 * Stand-in: the API of the OpenVPN for Android app (package de.blinkt.openvpn), another program
 * that this app binds to. Only the members that this app calls, in the shape of an AIDL interface.
 * A Stub serves callers in the same process (as under Robolectric); no cross-process proxy.
 */
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNAPIService extends IInterface {

    /** Returns null when this package may already control the VPN, else the intent that asks. */
    Intent prepare(String packageName) throws RemoteException;

    /** Starts a connection from the inline .ovpn configuration text. */
    void startVPN(String inlineconfig) throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here; generated AIDL code returns a proxy.
         */
        public static IOpenVPNAPIService asInterface(IBinder obj) {
            return obj == null ? null : (IOpenVPNAPIService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
