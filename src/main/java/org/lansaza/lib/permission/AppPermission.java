package org.lansaza.lib.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.config.PermissionRequests;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.extensions.ContextExtensions;
import org.lansaza.lib.render.Preset;

/**
 * A base class that represents a particular permission.
 */
public abstract class AppPermission {

    /**
     * All instances of all subclasses share this one tag, and BroadcastRegistry uses its own
     * static tag as a lock in the same way.
     */
    private static final String TAG = KLog.tagFor(AppPermission.class);

    /**
     * Shared singletons. Each subclass keeps its id in a static field, so every instance of one
     * subclass reports the same getApiLevel value.
     */
    public static final AppPermission STORAGE = new StoragePermission();

    public static final LocationPermission LOCATION = new LocationPermission();

    public static final BackgroundLocationPermission BACKGROUND_LOCATION = new BackgroundLocationPermission();

    public static final AppPermission CALENDAR = new CalendarPermission();

    public static final AppPermission BLUETOOTH = new BluetoothPermission();

    /**
     * Addresses READ_PHONE_STATE, READ_CONTACTS, GET_ACCOUNTS and the Gmail content provider permission
     */
    public static final AppPermission UNREAD_MAIL = new UnreadMailPermission();

    /**
     * Addresses READ_PHONE_STATE
     */
    public static final AppPermission PHONE_STATE = new PhoneStatePermission();

    public static final AppPermission PHONE = new PhonePermission();

    public static final AppPermission FINGERPRINT = new FingerprintPermission();

    /**
     * Addresses PACKAGE_USAGE_STATS
     */
    public static final AppPermission USAGE_STATS = new UsageStatsPermission();

    /**
     * Addresses RECORD_AUDIO and MODIFY_AUDIO_SETTINGS
     */
    public static final AppPermission RECORD_AUDIO = new RecordAudioPermission();

    /**
     * Open App Settings.
     *
     * @param context a context
     */
    public static void openAppSettings(@NonNull Context context) {
        // The "package" URI carrying this app's package name opens this app's own details screen,
        // where the user can change permissions by hand.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        ContextExtensions.startActivitySafely(context, i);
    }

    /**
     * Default inner constructor
     */
    protected AppPermission() {
        // Required
    }

    /**
     * Return the raw permission strings
     *
     * @return the permissions
     */
    @NonNull
    public abstract String[] getPermissions();

    /**
     * Returns a human readable title of the permission
     *
     * @param context a context
     * @return the permission title
     */
    public abstract String getTitle(@NonNull Context context);

    /**
     * Returns a human readable message explaining the request
     *
     * @param context a context
     * @return string explaining the request
     */
    public abstract String getRationale(@NonNull Context context);

    /**
     * Returns a human readable message explaining the request
     *
     * @param context a context
     * @return string explaining the request
     */
    public String getRequestMessage(@NonNull Context context) {
        // With the texts "Permission needed" and "Reads the calendar" this returns "Permission
        // needed: Reads the calendar".
        return String.format("%s: %s",
                context.getString(R.string.permission_request),
                getRationale(context));
    }

    /**
     * Return the apiLevel of the permission, identifying each permission.
     *
     * @return the apiLevel
     */
    public abstract int getApiLevel();

    /**
     * Gets the icon for that permission
     * @return icon
     */
    @Deprecated
    public abstract IIcon getIcon();

    /**
     * Gets the res image for that permission
     * @return icon
     */
    @DrawableRes
    public abstract int getIconRes();

    /**
     * Get category that this permission affects
     * @return updateFlags
     */
    public abstract UpdateFlags getCategory(@NonNull Context context);

    /**
     * Checks whether the {@link AppPermission} matches any of the given permissions
     *
     * @param permissions the requested permissions
     * @return true if any of the given permissions matches, false otherwise.
     */
    public final boolean matchesAnyPermission(@Nullable String[] permissions) {
        // A null or empty array yields false. Every own permission string is compared against
        // every given one.
        if (permissions != null) {
            for (String perm : getPermissions()) {
                for (String p : permissions) {
                    if (StringUtils.equals(p, perm)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the {@link AppPermission} matches the given permission
     *
     * @param permission the requested permission
     * @return true if the given permission matches, false otherwise.
     */
    public final boolean matchesPermission(@Nullable String permission) {
        // Returns true as soon as any one of this permission's strings matches, not only the
        // first.
        for (String p : getPermissions()) {
            if (StringUtils.equals(permission, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For the given activity, requests the permissions and marks them as requested.
     *
     * @param activity a activity context
     * @param resultCode the resultCode to be given
     */
    public final void requestPermission(@NonNull Activity activity, int resultCode) {
        KLog.info(TAG, "Requesting permission: %s", this);
        // All strings go out in one request. The resultCode comes back in the activity's
        // permission result callback.
        ActivityCompat.requestPermissions(activity, getPermissions(), resultCode);
        if (activity != null) {
            // Each string is marked in PermissionRequests, the same store that shouldShowRationale
            // queries through isFirstRequest.
            for(String permission : getPermissions()) {
                PermissionRequests.markRequested(activity, permission);
            }
        }
    }

    /**
     * For the given fragment, requests the permissions and marks them as requested.
     *
     * @param fragment a fragment context
     * @param resultCode the resultCode to be given
     */
    @Deprecated
    public final void requestPermissionFromFragment(@NonNull Fragment fragment, int resultCode) {
        KLog.info(TAG, "Requesting permission: %s", StringUtils.join(getPermissions(), ", "));
        // Same flow as requestPermission, but the result is delivered to the fragment's callback.
        fragment.requestPermissions(getPermissions(), resultCode);
        if (fragment.getActivity() != null) {
            for(String permission : getPermissions()) {
                PermissionRequests.markRequested(fragment.getActivity(), permission);
            }
        }
    }

    /**
     * Return true if this permission is required for the given {@link Preset}
     *
     * @param preset a preset
     * @return true or false
     */
    public abstract boolean isRequiredFor(@NonNull Preset preset);

    /**
     * Checks if all inner permissions are allowed.
     *
     * @param context a context
     * @return true if all permissions are acquired.
     */
    public boolean isAllGranted(@NonNull Context context) {
        // Stops at the first missing permission. An empty permission array counts as all granted.
        for (String permission : getPermissions()) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the given permission is allowed.
     *
     * @param context a context
     * @return true if the permission is acquired or does not need to be checked.
     */
    protected boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        // A permission that isPermissionChecked excludes counts as granted without asking the
        // system.
        if (isPermissionChecked(context, permission)
                && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            new StringBuilder().append("Missing permission: ").append(permission);
            return false;
        }
        return true;
    }

    /**
     * Checks if we need to check for a permission
     *
     * @param context a context
     * @return true if the permission should be checked
     */
    protected boolean isPermissionChecked(@NonNull Context context, @NonNull String permission) {
        // The base rule checks every string. Subclasses override this to skip strings that do not
        // apply on the device.
        return true;
    }

    /**
     * Returns true if a rationale should be shown for any permission or if any permission has not been requested yet.
     * @param activity a activity
     * @return true if the user should be presented with an in-context explanation
     */
    public final boolean shouldShowRationale(@Nullable Activity activity) {
        // Without an activity the system cannot be asked, so no rationale is shown.
        if (activity == null) {
            return false;
        }

        boolean willShowPrompt = false;

        for (String perm : getPermissions()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }

            // The flag is accumulated rather than returned, so later strings still get the system
            // rationale check. A string never requested before also earns the explanation.
            willShowPrompt |= PermissionRequests.isFirstRequest(activity, perm);
        }

        // This is false only when the system wants no rationale and every string was requested
        // before.
        return willShowPrompt;
    }

}
