/*
 * Defines the two-call binder contract with the plugin's service and both ends of it. Stub runs on
 * the serving side and dispatches incoming transaction codes to the implementation. Proxy runs on
 * the client and turns each method into a transact call. asInterface picks between them: a binder
 * from this process yields the Stub itself, and any other binder is wrapped in a Proxy. Both sides
 * must agree on DESCRIPTOR and on the code numbers, so renaming the descriptor or reordering the
 * codes breaks calls across apps.
 */
package org.lansaza.api.weather;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the weather plugin app's subscription service (written as aidl would
 * generate it): the encrypted subscription list, and a request to query the purchases again.
 */
public interface IKustomWeatherPluginService extends IInterface {

    String fetchSubscriptions() throws RemoteException;

    void queryPurchases() throws RemoteException;

    abstract class Stub extends Binder implements IKustomWeatherPluginService {
        private static final String DESCRIPTOR = "org.lansaza.api.weather.IKustomWeatherPluginService";
        /**
         * Codes are counted from FIRST_CALL_TRANSACTION: fetchSubscriptions is first and
         * queryPurchases second, the same on both sides.
         */
        static final int TRANSACTION_fetchSubscriptions = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_queryPurchases = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface return this object to
            // a caller in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IKustomWeatherPluginService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the implementation with no parceling. Any other binder is
            // wrapped, so every call becomes a transaction.
            return local instanceof IKustomWeatherPluginService ? (IKustomWeatherPluginService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_fetchSubscriptions) {
                // Throws SecurityException when the parcel doesn't start with the interface token
                // that Proxy.call writes.
                data.enforceInterface(DESCRIPTOR);
                String subscriptions = fetchSubscriptions();
                // The reply holds an exception header before the result. The Proxy's readException
                // consumes it first, so this order must stay the same.
                reply.writeNoException();
                reply.writeString(subscriptions);
                return true;
            } else if (code == TRANSACTION_queryPurchases) {
                data.enforceInterface(DESCRIPTOR);
                queryPurchases();
                reply.writeNoException();
                return true;
            }
            // Unknown codes go to Binder's own handling, which answers the framework's built-in
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IKustomWeatherPluginService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the interface token and no other arguments, then rethrows on this side any
             * exception the service reported. The request parcel is always recycled here, but the
             * reply is returned positioned after its header, and the caller must recycle it.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking call that waits for the service's reply.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String fetchSubscriptions() throws RemoteException {
                Parcel reply = call(TRANSACTION_fetchSubscriptions);
                try {
                    // Reads the string the Stub wrote after the header; it is null when the
                    // service returned null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void queryPurchases() throws RemoteException {
                // No value follows the header, so the reply is recycled as soon as call has
                // checked it.
                call(TRANSACTION_queryPurchases).recycle();
            }
        }
    }
}
