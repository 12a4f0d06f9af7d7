/*
 * Attaches one full-screen view, obtained from KeyguardOverlayView, to the window manager as an
 * overlay, and detaches it again. setOverlayActive adds or removes the view only when the
 * requested state differs from the stored flag, and it picks a window type from the API level and
 * overlay permission on each activation. updateLayout reapplies layout parameters to an active
 * overlay. It re-adds the view when the preferred type has changed or the update throws. The
 * active flag and overlayType are read and written under the instance monitor.
 */
package org.lansaza.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;

public class KeyguardOverlayManager implements EnabledChangeListener {

    private final static String TAG = KLog.tagFor(KeyguardOverlayManager.class);

    @SuppressLint("StaticFieldLeak")
    private static KeyguardOverlayManager instance;

    private boolean active = false;
    private final Context context;
    /**
     * Window type chosen by the last activation. It is always one of the three values that
     * describeOverlayType names.
     */
    private int overlayType;

    private KeyguardOverlayManager(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.overlayType = resolveOverlayType();
    }

    @SuppressLint("NewApi")
    private void addOverlay(@NonNull final View view) {
        // Type 2002 is added without checking the overlay permission, and so is any type below API
        // 23; other cases need Settings.canDrawOverlays. If the chosen type throws a runtime
        // exception, a second add with type 2002 is tried, and a failure there is only logged.
        boolean hasPermission = overlayType == 2002 || !KAppUtils.isSdkAtLeast(23) || Settings.canDrawOverlays(view.getContext());

        if (hasPermission) {
            try {
                getWindowManager(context).addView(view, createLayoutParams(overlayType));
            } catch (RuntimeException ex) {
                KLog.warn(TAG, "Unable to add overlay of type: " + overlayType);
                try {
                    getWindowManager(context).addView(view, createLayoutParams(2002));
                } catch (RuntimeException ex2) {
                    KLog.warn(TAG, "Unable to add overlay of type: 2002");
                }
            }
        }
    }

    public static synchronized KeyguardOverlayManager getInstance(@NonNull Context context) {
        if (instance == null) {
            // Only the application context is stored, so the first caller's Activity is not
            // retained; later calls ignore their argument.
            instance = new KeyguardOverlayManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Transparent, full-screen and anchored to the bottom. It never takes key focus, and
     * FLAG_NOT_TOUCH_MODAL passes touches outside its bounds to the windows behind.
     */
    private WindowManager.LayoutParams createLayoutParams(int overlayType) {
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = overlayType;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        return layoutParams;
    }

    private int resolveOverlayType() {
        // API 26 and up gives 2038 with overlay permission, else 2002. API 23 to 25 gives 2010
        // with permission, else 2002. Below 23 the permission is not checked and the result is
        // 2010.
        if (KAppUtils.isSdkAtLeast(26)) {
            if (Settings.canDrawOverlays(context)) {
                return 2038;
            }
            return 2002;
        } else if (!KAppUtils.isSdkAtLeast(23) || Settings.canDrawOverlays(context)) {
            return 2010;
        }
        return 2002;
    }

    @SuppressLint("InlinedApi")
    private String describeOverlayType(int overlayType) {
        switch(overlayType) {
            case 2002:
                return "APPLICATION_PHONE";

            case 2010:
                return "SYSTEM_ERROR";

            case 2038:
                return "APPLICATION_OVERLAY";
        }
        return "UNKNOWN";
    }

    private KeyguardOverlayView getOverlayView() {
        return KeyguardOverlayView.getInstance(context, this);
    }

    @NonNull
    private static WindowManager getWindowManager(@NonNull Context context) {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void removeOverlay(@NonNull View view) {
        try {
            getWindowManager(context).removeViewImmediate(view);
        } catch (Exception e) {
            KLog.error(TAG, "Unable to overlay: " + view);
        }
    }

    synchronized boolean getActive() {
        return this.active;
    }

    void applyDefaultMode() {
        getOverlayView().onTouchResult(UpdateFlags.VISIBILITY_FLAGS);
    }

    synchronized void updateLayout() {
        if (active) {
            int resolveOverlay = resolveOverlayType();
            // Granting overlay access while active can move the preferred type, for example from
            // 2002 to 2038; removing and re-adding lets setOverlayActive(true) resolve and apply
            // the new type.
            if (resolveOverlay != overlayType) {
                setOverlayActive(false);
                setOverlayActive(true);
            } else {
                final WindowManager.LayoutParams layoutParms = createLayoutParams(overlayType);
                try {
                    getWindowManager(context).updateViewLayout(getOverlayView(), layoutParms);
                } catch (Exception e) {
                    KLog.warn(TAG, "Unable to update layout!", e);
                    // Recovery re-adds the view and updates once more, and any exception here is
                    // swallowed.
                    try {
                        setOverlayActive(false);
                        setOverlayActive(true);
                        final WindowManager.LayoutParams layoutParms2 = createLayoutParams(overlayType);
                        getWindowManager(context).updateViewLayout(getOverlayView(), layoutParms2);
                    } catch (Exception e2) {
                        // Ignored
                    }
                }
            }
        }
    }

    synchronized void setOverlayActive(boolean active) {
        // Only a real transition touches the window manager, so repeated calls with the same value
        // do nothing except store the flag.
        if (!active && this.active) {
            removeOverlay(getOverlayView());
            getOverlayView().setActive(false);
        } else if (active && !this.active) {
            // The type is re-resolved before each add, so a permission granted or revoked while
            // inactive takes effect.
            overlayType = resolveOverlayType();
            addOverlay(getOverlayView());
            getOverlayView().setActive(true);
            describeOverlayType(overlayType);
        }
        this.active = active;
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
        // Either enabled value, true or false, deactivates the overlay.
        this.setOverlayActive(false);
    }
}
