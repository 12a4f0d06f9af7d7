/*
 * Sets up process-wide application state once and offers static helpers that the rest of the app
 * calls afterward. init works out the environment type from the package name and records whether
 * editor and service run in separate processes. It then configures logging, Firebase, remote
 * config, time libraries, icon fonts and featured configs, and starts background license and
 * featured-item loads. Getters such as getEnvType and isMultiProcess read the static fields that
 * init fills, so they return UNKNOWN and false until it has run. The other helpers build paths,
 * toasts, broadcasts and editor intents from a Context, and several resolve folders through
 * Config.
 */
package org.lansaza.lib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;

import java.io.File;
import java.io.IOException;
import java.util.List;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import net.danlew.android.joda.JodaTimeAndroid;
import org.lansaza.config.BuildEnv;
import org.lansaza.config.Config;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.LicenseConfig;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.icons.KTypeface;
import org.lansaza.lib.remoteconfig.ConfigHolder;
import org.lansaza.lib.remoteconfig.FeaturedConfigs;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lib.utils.UpgradeHelper;
import res.R;

public class KAppUtils {
	@Deprecated
	public final static String bitmapsDirName = "bitmaps";
	@Deprecated
	public final static String iconsDirName = "icons";
	private final static String rootDirName = "Kustom";
	public final static String kfilesDirName = "kfiles";
	public final static String genericDirName = "generic";
	@Deprecated
	public final static String webDirName = "web";
	public final static String editorDirName = "editor";
	@Deprecated
	public final static String httpDirName = "http";
	public final static int maxBitmapWidth = 1024;
	public final static int maxBitmapHeight = 1024;
	public final static int jpegQuality = 80;

	private static final String TAG = KLog.tagFor(KAppUtils.class);

	/**
	 * Two shared Gson instances are built once: the pretty one indents its output, while the other
	 * writes compact JSON.
	 */
	private static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
	private static final Gson gson = new GsonBuilder().create();
	private static boolean initialized = false;
	private static KEnvType currentEnv = KEnvType.UNKNOWN;
	/**
	 * Null until init runs; isMultiProcess treats null as false.
	 */
	private static Boolean multiProcess = null;
	/**
	 * Cached result of getExternalDir and the time in milliseconds it was last refreshed, both
	 * guarded by that method's class-level lock.
	 */
	private static File externalDir = null;
	private static long externalDirTime = 0;

	/**
	 * Initialize important components and prepares for app startups
	 */
	public static void init(@NonNull Context context) {
		// The flag is checked and set under a lock before any setup, so concurrent or repeated
		// calls return at once and only the first caller runs the rest, even while that setup is
		// still in progress.
		synchronized (TAG) {
			// Init only once
            if (initialized) {
                return;
            }
			initialized = true;
		}

		// Init app env
		String pkg = context.getPackageName();
		// Matches are tried in this order, so a package name containing both "widget" and "lock"
		// becomes WIDGET. A name matching none of the words stops init with an exception.
		if (pkg.contains("widget") || pkg.contains("test")) {
			currentEnv = KEnvType.WIDGET;
		} else if (pkg.contains("lock")) {
			currentEnv = KEnvType.LOCKSCREEN;
		} else if (pkg.contains("wall")) {
			currentEnv = KEnvType.WALLPAPER;
		} else if (pkg.contains("watch")) {
			currentEnv = KEnvType.WATCHFACE;
		} else {
			throw new RuntimeException("Unknown App Environment!");
		}

		// Determine process type
		multiProcess = context.getString(R.string.process_editor).equals(context.getString(R.string.process_service)) == false;

		// Init KLog
		String tag = context.getString(R.string.app_name_short);
		// The log tag is the short app name plus A in the editor process or S otherwise, so output
		// from the two processes can be told apart.
		KLog.configure("KLOG", tag + (isEditorProcess(context) ? "A" : "S"), BuildEnv.isDebugLogEnabled());
		KLog.info(TAG, "Init %s [pid:%d:%s] multi-process:%b", currentEnv, android.os.Process.myPid(), isEditorProcess(context) ? "editor" : "service", multiProcess);

		// Init Firebase
		if (isEditorProcess(context) == false) {
            // Firebase is initialized explicitly only outside the editor process.
            FirebaseApp.initializeApp(context);
		}

		// Init remote config
		ConfigHolder.init(context);

		// Enable Crashlytics collection
		if (BuildEnv.isCrashReportingEnabled()) {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		}

		// Install the crash handler
		DebugInfoProvider.INSTANCE.sendReport(context);

		// Init Joda Time and ThreeTen
		JodaTimeAndroid.init(context);
		// ThreeTen is initialized only when the given context is the Application itself; any other
		// context skips it.
		if (context instanceof Application) {
			AndroidThreeTen.init((Application)context);
		}

		// Run license check in background
        Single.fromCallable(() -> fetchRemoteConfig(context))
		        .subscribeOn(Schedulers.io())
		        .subscribe();

		// Init Icon Fonts
		Iconics.init(context);
		// These typefaces are registered after Iconics.init has been given the context.
		Iconics.registerFont(KTypeface.Icon.kst_logo.getTypeface());
		Iconics.registerFont(CommunityMaterial.Icon.cmd_format_font.getTypeface());

		// Relies on currentEnv having been set above; the current environment's featured config is
		// registered along with the KOMPONENT one.
		FeaturedConfigs.register(getEnvType().getFeaturedConfigName());
		FeaturedConfigs.register(KEnvType.KOMPONENT.getFeaturedConfigName());

		if (isEditorProcess(context) == false) {
			// Run upgrade tasks outside of the editor process
			UpgradeHelper.upgrade(context);
		}

		if(isEditorProcess(context) == true) {
			// Featured items are preloaded only in the editor process; the result is discarded and
			// a failure is only logged.
			Single.fromCallable(() -> loadFeaturedItems(context))
					.subscribeOn(Schedulers.io())
					.subscribe(items -> {}, e -> KLog.warn(TAG, "Unable to load featured items", e));
		}

		// Request Data update
		BrokerManager.getInstance(context).scheduleNetworkUpdate();

		// Violations of both the thread and VM policies are only logged, never fatal.
		if (BuildEnv.isStrictModeEnabled()) {
			// Strict mode
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
		}
	}

	/**
	 * @return true if App is running in the editor process
	 */
	@Deprecated
	public static boolean isEditorProcess(Context context) {
		return BuildEnv.isEditorProcess(context);
	}

	/**
	 * @return true if app running is dual process mode
	 */
	public static boolean isMultiProcess() {
		// Returns false both before init has run and when the editor and service process names are
		// equal.
		return multiProcess != null && multiProcess;
	}

	private static Boolean fetchRemoteConfig(Context context) throws Exception {
		// Called from init on an io scheduler thread.
		return LicenseConfig.Companion.getInstance(context).isLicensed();
	}

	private static List loadFeaturedItems(Context context) throws Exception{
		return ((Config)Config.Companion.getInstance(context)).getFeaturedItems();
	}

	public static boolean isDebugBuild() {
		return BuildEnv.isDebugBuild();
	}

	/**
	 * @return true if intents can be relaunched through KProxyActivity (service environments only)
	 */
	public static boolean isProxyAvailable() {
		// True exactly when the current environment type reports itself as a service.
		return getEnvType().isService();
	}

	public static boolean isSdkAtLeast(int sdk) {
		// Compares against the device's running API level; for example, isSdkAtLeast(23) is true
		// on API 23 and above.
		return Build.VERSION.SDK_INT >= sdk;
	}

	/**
	 * @return true if SDK is at least Marshmallow
	 */
	@Deprecated
	public static boolean isMarshmallowOrLater() {
		return isSdkAtLeast(Build.VERSION_CODES.M);
	}

	/**
	 * @return Current Environment type
	 */
	@NonNull
	public static KEnvType getEnvType() {
		return currentEnv;
	}

	/**
	 * @return Current application version code
	 */
	public static int getVersionCode(Context context) {
		try {
			// Any failure, including a missing package entry, is logged and falls through to the 0
			// default.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo != null) {
				return pInfo.versionCode;
			}
		} catch (Exception e) {
			KLog.warn(TAG, "Unable to read version info", e);
		}
		return 0;
	}

	/**
	 * @return Current application version name
	 */
	public static String getVersionName(Context context) {
		try {
			// Any failure is logged and falls through to the empty-string default.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pInfo != null) {
				return pInfo.versionName;
			}
		} catch (Exception e) {
			KLog.warn(TAG, "Unable to read version info", e);
		}
		return "";
	}

	/**
	 * Shows a toast message
	 */
	public static void showToast(Context ctx, String msg) {
		if (ctx != null) {
			try {
				// Posting to the main looper lets callers on any thread show a toast; a null
				// context is silently ignored.
				new Handler(Looper.getMainLooper()).post(() -> showToastNow(ctx, msg));
			} catch (Exception e) {
				KLog.warn(TAG, "Unable to show Toast", e);
			}
		}
	}

	private static void showToastNow(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastRes(Context ctx, int resStr) {
		if (ctx != null) {
			try {
				// The string is resolved on the calling thread, so an invalid resource id throws
				// here and is only logged.
				showToast(ctx, ctx.getString(resStr));
			} catch (Exception e) {
				KLog.warn(TAG, "Unable to show Toast", e);
			}
		}
	}

	public static void showErrorToast(final Context context, final Throwable throwable) {
		if (context == null) {
			return;
		}
		try {
			new Handler(Looper.getMainLooper()).post(() -> showErrorToastNow(context, throwable));
		} catch (Exception e) {
			KLog.warn(TAG, "Unable to show Toast", e);
		}
	}

	private static void showErrorToastNow(final Context context, final Throwable throwable) {
		// getMessage may be null, in which case the text reads "Error: null".
		Toast.makeText(context, "Error: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
	}

	public static void sendRefreshBroadcast(Context context, String tag, UpdateFlags flags) {
		Intent intent = new Intent();
		// Restricting the intent to this app's package keeps the broadcast from reaching other
		// apps.
		intent.setPackage(context.getPackageName());
		intent.setAction("org.lansaza.actions.REFRESH");
		intent.putExtra("org.lansaza.extra.UPDATE_FLAGS", flags.getFlags());
		if (tag != null) {
			// The tag extra combines the caller's tag with the flags' string form; for example,
			// tag "clock" gives "clock [" plus the flags text plus "]".
			intent.putExtra("org.lansaza.extra.UPDATE_TAG", String.format("%s [%s]", tag, flags));
		}
		// Flags are posted to ContentUpdater before the broadcast, so in-process listeners receive
		// them even if sending fails.
		ContentUpdater.getInstance().postFlags(flags);
		try {
			context.sendBroadcast(intent);
		} catch (RuntimeException e) {
			// A failed send is retried once; a second failure is swallowed so callers never see
			// the exception.
			KLog.warn(TAG, "Unable to send broadcast", e);
			try {
				context.sendBroadcast(intent);
			} catch (RuntimeException ex) {
				// Not crashing
			}

		}
	}

	/**
	 * @return A Path to the material icons font
	 */
	public static String getIconsFontPath(Context context) {
		// The font path is resolved against the resource root from Config rather than a fixed
		// location.
		return new ModuleResource.Builder()
				.setRoot(Config.Companion.getInstance(context).getResourceRoot())
				.setPath("icons/material.ttf")
				.build().getFullPath();
	}

	/**
	 * @return A Path to Roboto-Regular.ttf
	 */
	public static String getRobotoFontPath(Context context) {
		return new ModuleResource.Builder()
				.setRoot(Config.Companion.getInstance(context).getResourceRoot())
				.setPath("fonts/Roboto-Regular.ttf")
				.build().getFullPath();
	}

	/**
	 * @return the shared Gson
	 */
	public static Gson getGson() {
		return gson;
	}

	/**
	 * @return the pretty Gson
	 */
	public static Gson getPrettyGson() {
		return prettyGson;
	}

	/**
	 * @return the external storage root, cached for a few seconds
	 */
	@SuppressLint("SdCardPath")
	@NonNull
	public static synchronized File getExternalDir() {
		long now = System.currentTimeMillis();
		// Refreshes when nothing is cached or the cached value is older than 10000 ms. For
		// example, with a value cached at t=0, a call at t=12000 reads storage again while one at
		// t=9000 reuses it.
		if (externalDir == null || now - externalDirTime > 10000) {
			try {
				externalDir = Environment.getExternalStorageDirectory();
			} catch(Exception e) {
				KLog.warn(TAG, "Unable to get external storage dir", e);
			}
			// If no directory was ever obtained, the /sdcard fallback is returned without caching
			// it or updating the timestamp, so the next call tries again.
			if (externalDir == null) {
				return new File("/sdcard");
			}
			externalDirTime = now;
		}
		return externalDir;
	}

	/**
	 * For compatibility only
	 * @return a dir to /Kustom
	 */
	@Deprecated
	@RequiresPermission("android.permission.WRITE_EXTERNAL_STORAGE")
	public static File getOrCreateKustomDir(String name) {
		// Builds <external>/Kustom, or <external>/Kustom/<name> when a name is given; for example,
		// "fonts" gives <external>/Kustom/fonts.
		File dir = new File(getExternalDir(), rootDirName);
		if (name != null) {
			dir = new File(dir, name);
		}
		if (!dir.exists()) {
			KLog.info(TAG, "Creating external directory");
			// A failed mkdirs is only logged; the File is still returned and may not exist.
			if (!dir.mkdirs()) {
				KLog.error(TAG, "Unable to create external directory: " + dir.getAbsolutePath());
			}
		}
		// Only the root folder gets a .nomedia marker, which tells media scanners to skip its
		// contents; subfolders created by name do not get one.
		if (name == null) {
			File noMedia = new File(dir, ".nomedia");
			if (!noMedia.exists()) {
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
					KLog.error(TAG, "Unable to create .nomedia file on root dir");
				}
			}
		}
		return dir;
	}

	/**
	 * @return A File handle to the kfiles folder
	 */
	@NonNull
	public static File getKfilesDir(@NonNull Context context) {
		// The folder is resolved by Config, which is also told whether this is the editor process.
		return Config.Companion.getInstance(context).getDirectory(
                kfilesDirName,
				isEditorProcess(context));
	}

	/**
	 * @return the cache folder of the files read from kfile:// archives
	 */
	@NonNull
	public static File getKFileCache(@NonNull Context context) {
		// Unlike the other folders, this one sits in the app's private cache directory rather than
		// one resolved by Config.
		return new File(context.getCacheDir(), kfilesDirName);
	}

	/**
	 * @return A File handle to the generic folder
	 */
	@NonNull
	public static File getGenericDir(@NonNull Context context) {
		return Config.Companion.getInstance(context).getDirectory(
                genericDirName,
				isEditorProcess(context));
	}

	/**
	 * @return A File handle to the web folder
	 */
	@NonNull
	public static File getWebDir(@NonNull Context context) {
		return Config.Companion.getInstance(context).getDirectory(
                webDirName,
				isEditorProcess(context));
	}

	/**
	 * @return A Intent to call the kustom editor
	 */
	public static Intent createEditorIntent(@NonNull Context context, @NonNull KContext.RenderState state) {
		Intent intent;

		// A zero notification id selects the preset editor, with the widget id added only when it
		// is non-zero. Any other notification id opens the notification editor instead.
		if (state.getNotificationId() == 0) {
			intent = new Intent("org.lansaza.PRESET_EDITOR");
			if (state.getWidgetId() != 0) {
				intent.putExtra("org.lansaza.extra.widgetId", state.getWidgetId());
			}
		} else {
			intent = new Intent("org.lansaza.NOTIFICATION_EDITOR");
			intent.putExtra("org.lansaza.extra.notificationId", state.getNotificationId());
		}

		// The space id is read back from the intent just built and copied as a string extra only
		// when an EnvConfig can be derived from it.
		EnvConfig envConfig = EnvConfig.fromIntent(intent);
		if (envConfig != null) {
			intent.putExtra("kustom.extra.SPACE_ID", envConfig.getSpaceId().toString());
		}

		// Started from the application context too (a notification's tap): a new task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 0x8000);
		// Limiting the intent to this package keeps it from resolving to another app's activity.
		intent.setPackage(context.getPackageName());
		return intent;
	}

}
