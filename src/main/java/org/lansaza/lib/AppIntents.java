/*
 * Starts other activities and shows short user messages from activities. It finds and targets
 * editors that handle a custom edit action, opens URLs, and launches this app's own preset loader
 * for a result. It also checks the installed release against a build-wide minimum. Failed launches
 * and failed snackbars fall back to a log entry plus a toast, so the caller keeps running.
 */
package org.lansaza.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import org.lansaza.config.BuildEnv;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.utils.AppUtils;

public class AppIntents {

    private static final String ACTION_EDIT_KODE = "org.lansaza.intent.action.EDIT_KODE";
    private static final String TAG = KLog.tagFor(AppIntents.class);

    /**
     * Lists every activity that answers the custom edit action. Any exception from the package
     * manager is logged and turns into an empty array, so callers can loop over the result without
     * a null check.
     */
    public static ResolveInfo[] queryKodeEditors(PackageManager packageManager) {
        Intent intent = new Intent(ACTION_EDIT_KODE);
        try {
            return packageManager.queryIntentActivities(intent, 0).toArray(new ResolveInfo[0]);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to list Kode Editors", e);
        }
        return new ResolveInfo[0];
    }

    /**
     * If info is null, or has no activity or application info, the intent keeps only its action
     * and stays implicit. Otherwise it is pinned to that single package and activity.
     */
    public static Intent createEditorIntent(ResolveInfo info) {
        Intent intent = new Intent(ACTION_EDIT_KODE);
        if (info !=null) {
            ActivityInfo activity = info.activityInfo;
            if (activity != null && activity.applicationInfo != null) {
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.setComponent(name);
            }
        }
        return intent;
    }

    /**
     * A minimum of zero or less turns the check off. For example, with a minimum of 120 and an
     * installed version code of 118, this returns true; with 120 itself, it returns false.
     */
    public static boolean isReleaseTooOld(@NonNull Context context) {
        int minRelease = BuildEnv.getMinRelease();
        if (minRelease > 0) {
            int release = AppUtils.getVersionCodeCached(context, context.getPackageName(), true);
            KLog.info(TAG,"Release is %d, but min %d", release, minRelease);
            if (release < minRelease) {
                return true;
            }
        }
        return false;
    }

    private static void showSnackbarView(View v, String text) {
        Snackbar.make(v, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafe(context, intent);
    }

    public static void openUnreadInfo(Context context) {
        openUrl(context, "https://widgets.example/unread/info");
    }

    /**
     * Only a missing target activity is caught and reported with a toast; any other failure from
     * startActivity reaches the caller.
     */
    private static void startActivitySafe(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            KLog.d(TAG, "Unable to start activity", e);
            KAppUtils.showErrorToast(context, e);
        }
    }

    public static void showSnackbarRes(Activity activity, int res) {
        if (activity != null) {
            showSnackbar(activity, activity.getString(res));
        }
    }

    /**
     * A snackbar needs a view with the snackbar id in the activity's layout; without one, a toast
     * is shown. If posting to the UI thread throws, the code falls back to a toast.
     */
    public static void showSnackbar(@NonNull Activity activity, String text) {
        View view = activity.findViewById(R.id.snackbar);
        if (view == null) {
            KAppUtils.showToast(activity, text);
        } else {
            try {
                activity.runOnUiThread(() -> showSnackbarView(view, text));
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to create snakbar: " + e.getMessage());
                KAppUtils.showToast(activity, text);
            }
        }
    }

    /**
     * The error is always logged; the message is shown only when an activity is given.
     */
    public static void showError(Activity activity, Throwable e) {
        KLog.warn(TAG, "Error: " + e.getLocalizedMessage(), e);
        if (activity != null) {
            showSnackbar(activity, "Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The intent is limited to this app's own package, so only the app's loader can answer it. The
     * chosen preset comes back through onActivityResult with the given request code.
     */
    public static void startPresetLoaderForActivity(@NonNull Activity activity, PresetVariant variant, Integer selectPresetRequest) {
        Intent intent = new Intent("org.lansaza.APP_LOADER");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("kustom.loader.extra.PRESET_EXTENSION", variant.getPresetExtension());
        activity.startActivityForResult(intent, selectPresetRequest);
    }

    /**
     * Same as the activity version, but the result is delivered to the fragment, which must
     * already be attached for requireContext to work.
     */
    public static void startPresetLoaderForFragment(@NonNull Fragment fragment, PresetVariant variant, Integer selectPresetRequest) {
        Intent intent = new Intent("org.lansaza.APP_LOADER");
        intent.setPackage(fragment.requireContext().getPackageName());
        intent.putExtra("kustom.loader.extra.PRESET_EXTENSION", variant.getPresetExtension());
        fragment.startActivityForResult(intent, selectPresetRequest);
    }
}
