/*
 * Declares the fitness queries, plus a Stub that attaches itself under a fixed descriptor so
 * asInterface returns that same object rather than a proxy.
 */
package org.lansaza.lib.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.lansaza.lib.services.model.FitnessCalories;
import org.lansaza.lib.services.model.FitnessElevation;
import org.lansaza.lib.services.model.FitnessHeartRate;
import org.lansaza.lib.services.model.FitnessSleep;

/**
 * The binder interface of FitnessService, which FitnessBroker queries. Times are milliseconds;
 * the service and the broker share one process, so the binder is handed over locally.
 */
public interface FitnessServiceInterface extends IInterface {

    FitnessSleep getSleepData(long start, long end) throws RemoteException;

    /**
     * This returns a boxed Long, so null can mean no answer, while the primitive long methods get
     * 0 for that case in FitnessService.
     */
    Long getDateTimeMillis(long start, long end, String activity, int segment) throws RemoteException;

    long getActivityDuration(long start, long end, String activity, int segment) throws RemoteException;

    /**
     * FitnessService answers it by rechecking the provider's status.
     */
    void reset() throws RemoteException;

    void sendData(String data) throws RemoteException;

    /**
     * Steps come back as text, not a number.
     */
    String getStepsData(long start, long end, int segment) throws RemoteException;

    FitnessCalories getCalories(long start, long end, String activity, int segment) throws RemoteException;

    /**
     * This is the ordinal of the provider's status enum, not a fixed code.
     */
    int getClientStatusCode() throws RemoteException;

    /**
     * Unlike its neighbours it takes no segment, and FitnessService sends segment 0.
     */
    long getDistance(long start, long end, String activity) throws RemoteException;

    long getSpeed(long start, long end, String activity, int segment) throws RemoteException;

    long getActiveTime(long start, long end, String activity, int segment) throws RemoteException;

    FitnessElevation getElevation(long start, long end, String activity, int segment) throws RemoteException;

    FitnessHeartRate getHeartRate(long start, long end, String activity, int segment) throws RemoteException;

    String[] getSupportedActivities() throws RemoteException;

    Intent getSettingsIntent() throws RemoteException;

    String getDeviceName() throws RemoteException;

    abstract class Stub extends Binder implements FitnessServiceInterface {
        private static final String DESCRIPTOR = "org.lansaza.lib.services.FitnessServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FitnessServiceInterface asInterface(IBinder binder) {
            // Only a binder created in this process under this descriptor resolves; any other
            // binder, and null, give null.
            return binder == null ? null : (FitnessServiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
