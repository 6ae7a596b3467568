/*
 * Stand-in: the status callback of the OpenVPN for Android app's API (see IOpenVPNAPIService).
 * Only the member that this app implements, in the shape of an AIDL interface.
 */
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {

    /** Reports a state change of the connection with the profile's uuid. */
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    /**
     * Without onTransact, only in-process callers reach newStatus.
     */
    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
