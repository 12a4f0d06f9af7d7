/*
 * Static helpers that query KeyguardManager and choose the call by SDK level. A missing service
 * reads as neither secure nor locked.
 */
package org.lansaza.lockscreen;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;

import org.lansaza.lib.KAppUtils;

/**
 * Reads the system keyguard state. The device-wide checks need API 23; before that only the
 * keyguard's own secure flag is known.
 */
final class KeyguardHelper {

    /**
     * Only static methods, so no instances are made.
     */
    private KeyguardHelper() {
    }

    static boolean isKeyguardSecure(@NonNull KeyguardManager km) {
        return km.isKeyguardSecure();
    }

    /**
     * True when the device has a PIN, pattern or password.
     */
    static boolean isDeviceSecure(@NonNull Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Without the service the device counts as unsecured.
        if (km == null) {
            return false;
        }
        return KAppUtils.isSdkAtLeast(23) ? km.isDeviceSecure() : km.isKeyguardSecure();
    }

    /**
     * True while the system keyguard is up.
     */
    static boolean isDeviceLocked(@NonNull Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Likewise, without the service the device counts as unlocked.
        if (km == null) {
            return false;
        }
        return KAppUtils.isSdkAtLeast(22) ? km.isDeviceLocked() : km.isKeyguardLocked();
    }
}
