/*
 * Binder contract for one call, getWeather, with both ends of it. Stub receives a transaction,
 * unpacks the request, calls the implementation and packs its answer. Proxy does the mirror steps
 * for a client in another process. Both the request and the response cross as an int presence flag
 * followed by the object's own parcel form, so either may be null. asInterface returns the local
 * Stub in-process and a Proxy otherwise.
 */
package org.lansaza.api.weather;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;

/**
 * Binder interface of a weather plugin's service (written as aidl would generate it): the plugin
 * answers a weather request.
 */
public interface IKustomWeatherService extends IInterface {

    WeatherResponse getWeather(WeatherRequest request) throws RemoteException;

    abstract class Stub extends Binder implements IKustomWeatherService {
        private static final String DESCRIPTOR = "org.lansaza.api.weather.IKustomWeatherService";
        /**
         * The only code; the serving side and its clients must number it the same.
         */
        static final int TRANSACTION_getWeather = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKustomWeatherService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IKustomWeatherService ? (IKustomWeatherService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code goes to Binder's default handling, which covers the framework's
            // built-in codes.
            if (code != TRANSACTION_getWeather) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException unless the parcel begins with the token the Proxy writes.
            data.enforceInterface(DESCRIPTOR);
            // A leading 0 means the client sent no request, so the implementation gets null. A 1
            // means a WeatherRequest follows, laid out by its writeToParcel.
            WeatherRequest request = data.readInt() != 0 ? WeatherRequest.CREATOR.createFromParcel(data) : null;
            WeatherResponse response = getWeather(request);
            reply.writeNoException();
            // The same flag scheme is used on the way back: the Proxy reads this int before
            // deciding whether to build a WeatherResponse.
            if (response != null) {
                reply.writeInt(1);
                response.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IKustomWeatherService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public WeatherResponse getWeather(WeatherRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This flag must match what onTransact reads: 1 followed by the request, or a
                    // lone 0 for null.
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocks until the service has written its reply, since flags are 0.
                    remote.transact(TRANSACTION_getWeather, data, reply, 0);
                    // Rethrows here any exception the service side reported in the header, before
                    // any result is read.
                    reply.readException();
                    return reply.readInt() != 0 ? WeatherResponse.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both pooled parcels go back to the pool on every path, including a thrown
                    // exception.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
