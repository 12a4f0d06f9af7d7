/*
 * Checks whether fingerprint authentication can run on this device and, if so, starts it through
 * the platform FingerprintManager, acting as its own AuthenticationCallback. startAuthentication
 * returns one of the RESULT_ codes, and only RESULT_AVAILABLE means a session began. Recognized
 * and rejected fingers are forwarded to the optional listener, while errors are only logged. Each
 * session gets a new CancellationSignal, and cancelAuthentication marks the session cancelled so
 * the error that cancelling triggers is not logged.
 */
package org.lansaza.lockscreen;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.KLog;
import org.lansaza.lib.permission.AppPermission;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private static final String TAG = KLog.tagFor(FingerprintAuthenticator.class);

    /**
     * Reason codes from startAuthentication; RESULT_NO_HARDWARE also covers a missing service and
     * an enrollment check that throws.
     */
    public static final int RESULT_AVAILABLE = 0;
    public static final int RESULT_NO_HARDWARE = 1;
    public static final int RESULT_NOT_ENROLLED = 2;
    public static final int RESULT_NO_PERMISSION = 3;

    private FingerprintManager fingerprintManager;
    private CancellationSignal cancelSignal;
    private FingerprintAuthListener listener;
    private boolean cancelled;

    public FingerprintAuthenticator(@NonNull Context context, @Nullable FingerprintAuthListener listener) {
        this.listener = listener;
        // getSystemService returns null when the platform offers no fingerprint service;
        // checkAvailability then reports RESULT_NO_HARDWARE.
        fingerprintManager = context.getSystemService(FingerprintManager.class);
    }

    /**
     * Checks run in a fixed order and the first failing one wins: a device without the permission
     * gets RESULT_NO_PERMISSION even if it also lacks hardware.
     */
    private int checkAvailability(Context context) {
        if (fingerprintManager == null) {
            return RESULT_NO_HARDWARE;
        }

        if (!AppPermission.FINGERPRINT.isAllGranted(context)) {
            return RESULT_NO_PERMISSION;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            return RESULT_NO_HARDWARE;
        }

        try {
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return RESULT_NOT_ENROLLED;
            }
        } catch (IllegalArgumentException ex) {
            // An enrollment query that throws is reported as unusable hardware rather than
            // propagated.
            KLog.warn(TAG, "Unable to check enrolled fingerprints", ex);
            return RESULT_NO_HARDWARE;
        }

        return RESULT_AVAILABLE;
    }

    /**
     * Starts the fingerprint authentication if it is available.
     *
     * @param context the context
     * @return {@link FingerprintAuthenticator#RESULT_AVAILABLE} if the authentication has started,
     * otherwise the reason why it could not start
     */
    public int startAuthentication(@NonNull Context context) {
        int result = checkAvailability(context);
        if (result != RESULT_AVAILABLE) {
            return result;
        }

        // The cancelled flag is reset with the new signal so errors from this session are logged
        // again.
        cancelSignal = new CancellationSignal();
        cancelled = false;
        // A null crypto object means the result is not tied to any key; the flags argument is 0.
        fingerprintManager.authenticate(null, cancelSignal, 0, this, null);
        return RESULT_AVAILABLE;
    }

    public void cancelAuthentication() {
        // Does nothing before a session starts or after an earlier cancel, because the signal is
        // cleared below.
        if (cancelSignal != null) {
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors never reach the listener; they are only logged, and not at all after our own
        // cancel.
        if (!cancelled) {
            KLog.info(TAG, "Fingerprint Auth Error [%d] %s", errMsgId, errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        KLog.info(TAG, "Fingerprint Auth Failed");
        // The platform calls this for a finger that was read but not recognized; the session keeps
        // running.
        if (listener != null) {
            listener.onAuthFailed();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        KLog.info(TAG, "Fingerprint Auth Succeeded");
        if (listener != null) {
            listener.onAuthSucceeded();
        }
    }

    public interface FingerprintAuthListener {
        void onAuthFailed();

        void onAuthSucceeded();
    }
}
