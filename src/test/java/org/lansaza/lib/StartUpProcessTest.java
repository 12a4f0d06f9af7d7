/*
 * Runs KAppUtils.init as if in each named process. startAs sets the process name and the
 * running-process list, and clears the static initialized flag by reflection so init runs again.
 * The first test sets an old upgrade release and a newer installed version code. It shows the
 * editor process leaves both the release and the preview preference alone, while the service
 * process migrates the preference and records the new release. The second test checks that the
 * crash handler logs an uncaught exception with its thread's name.
 */
package org.lansaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lockscreen.LockService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start-up (KAppUtils.init) as each of the app's processes runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpProcessTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app again in the process of the given name, as the system would. */
    private void startAs(String processName) throws Exception {
        // Both the shadow process name and an ActivityManager entry with this pid are set, so
        // either way of reading the current process gives the same name.
        ShadowApplication.setProcessName(processName);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = processName;
        process.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Field initialized = KAppUtils.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing the static flag lets init run again in the same JVM under the new process name.
        initialized.set(null, false);
        KAppUtils.init(app);
    }

    /**
     * After an update from an old release, the lock screen service's process (and not the
     * editor's) migrates the old settings and records the release.
     */
    @Test
    public void theServiceProcessRunsTheUpgradeTasksOnce() throws Exception {
        // The manifest puts LockService in the process named by process_service, the same name
        // startAs uses below.
        assertEquals(app.getString(R.string.process_service),
                app.getPackageManager().getServiceInfo(new ComponentName(app, LockService.class), 0).processName);
        AppSettings settings = AppSettings.getInstance(app);
        // A recorded release of 331000000 against an installed version code of 340000000 leaves an
        // upgrade pending.
        settings.setLastUpgradeRelease(331000000);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 340000000;
        // The old preview toggle, which the upgrade moves into the editor preferences as
        // preview_toggle_lock.
        app.getSharedPreferences("preview", Context.MODE_PRIVATE).edit().putBoolean("toggle_lock", true).commit();
        SharedPreferences editor = app.getSharedPreferences("editor", Context.MODE_PRIVATE);

        startAs(app.getString(R.string.process_editor));
        // The editor process leaves the release at 331000000 and does not copy the toggle.
        assertEquals(331000000, settings.getLastUpgradeRelease());
        assertFalse(editor.contains("preview_toggle_lock"));

        startAs(app.getString(R.string.process_service));
        // The service process records the installed code, 340000000, and copies the toggle as
        // true.
        assertEquals(340000000, settings.getLastUpgradeRelease());
        assertTrue(editor.getBoolean("preview_toggle_lock", false));
    }

    /**
     * The start-up installs the crash handler: an exception no one catches reaches it, and a
     * database error (which is not fatal) is recorded with the thread's name.
     */
    @Test
    public void anUncaughtExceptionReachesTheInstalledCrashHandler() throws Exception {
        startAs(app.getString(R.string.process_editor));
        // Nothing catches the throw, so the exception goes to the default handler that init
        // installed.
        Thread thread = new Thread(() -> {
            throw new SQLiteException("disk image is malformed");
        }, "crash-test");
        thread.start();
        // join waits for the thread and its handler to finish before the logs are read.
        thread.join();

        // One log entry starts with the thread's name "crash-test"; another holds the exception's
        // message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Exception: Thread: crash-test")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("disk image is malformed")));
    }
}
