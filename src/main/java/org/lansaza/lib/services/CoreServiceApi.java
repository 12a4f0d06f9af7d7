/*
 * Declares the core service's calls, plus a Stub that registers itself under a fixed descriptor so
 * asInterface can recover it from its binder.
 */
package org.lansaza.lib.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.lansaza.lib.plugins.BroadcastEntry;
import org.lansaza.lib.traffic.TrafficInfo;

/**
 * The binder interface of CoreService: broadcast variables and traffic totals for the brokers.
 * The service and the brokers share one process, so the binder is handed over locally.
 */
public interface CoreServiceApi extends IInterface {

    void setVisible(boolean visible) throws RemoteException;

    String getServiceInfo() throws RemoteException;

    BroadcastEntry getBroadcastEntry(String extension, String varName) throws RemoteException;

    void sendBroadcast(String serializedBroadcastData) throws RemoteException;

    void setVariable(String extension, String varName, String varValue) throws RemoteException;

    /**
     * Both bounds are epoch milliseconds, which CoreService turns into DateTimes.
     */
    TrafficInfo getTrafficSum(long startMillis, long endMillis) throws RemoteException;

    abstract class Stub extends Binder implements CoreServiceApi {
        private static final String DESCRIPTOR = "org.lansaza.lib.services.CoreServiceApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CoreServiceApi asInterface(IBinder binder) {
            // queryLocalInterface returns the attached object only for a binder in this process
            // with this descriptor; a binder from another process gives null, and so does a null
            // binder.
            return binder == null ? null : (CoreServiceApi) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
