/*
 * Installs a process-wide uncaught-exception handler that logs each crash, optionally sends it to
 * Firebase Crashlytics with memory figures and subclass-supplied extras as custom keys, optionally
 * shows a toast, and then ends the process. init must run first: it stores the reporting flags and
 * registers the handler, and recordException reads those flags. Subclasses provide the extras
 * through getExtras, and an optional CrashCallback runs after the exception is recorded.
 * appendLogcat is a separate helper that copies recent logcat output into a buffer.
 */
package org.lansaza.lib.crash

import android.content.Context
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.system.exitProcess
import org.lansaza.lib.KLog

abstract class CrashlyticsHelper {

    /**
     * Key/value pairs set as Crashlytics custom keys before each report, and also logged when the
     * crash toast is shown.
     */
    abstract fun getExtras(context: Context): Map<String, String>

    private var showToast: Boolean = false
    private var reportToCrashlytics: Boolean = false
    private var reportDatabaseErrors: Boolean = false
    /**
     * Set on the first fatal crash, so a second exception raised while reporting returns at once
     * instead of re-entering the handler.
     */
    private var handlingCrash: Boolean = false
    private var callback: CrashCallback? = null
    private val runtime by lazy { Runtime.getRuntime() }

    private fun handleFatalCrash(context: Context, t: Thread, e: Throwable) {
        if (handlingCrash) {
            return
        }
        try {
            handlingCrash = true
            KLog.error(TAG, "FATAL: ${t.name}, PID: ${Process.myPid()}")
            recordException(context, e)
            callback?.processCrash(context, t, e)
        } catch (ex: Exception) {
            // A DeadObjectException means the remote system side is already gone, so no error is
            // logged for it.
            if (ex !is DeadObjectException) {
                try {
                    KLog.error(TAG, "Error reporting crash", ex)
                } catch (ex2: Exception) {
                    // Do nothing, we are being killed.
                }

            }
        } finally {
            // A fatal crash always terminates the process
            exitProcess(10)
        }
    }

    private fun showCrashToast(context: Context?, e: Throwable, helper: CrashlyticsHelper) {
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        // Extras are gathered only when a context is present; with a null context the logged info
        // reads "null".
        val extras = context?.let { helper.getExtras(it) }
        val info = extras?.map { "${it.key} -> ${it.value}" }?.joinToString("\n")
        KLog.verbose(TAG, "Info: $info")
    }

    private fun registerCrashHandler(context: Context) {
        KLog.info(TAG, "Registering crash handler")
        // The handler keeps the context passed to init for every later crash.
        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            if (shouldReport(t, ex)) {
                handleFatalCrash(context, t, ex)
            } else {
                // Exceptions that shouldReport filters out are still recorded, wrapped with the
                // thread name. Only a main-thread exception ends the process; on other threads the
                // process keeps running.
                recordException(context, ex, "Thread: ${t.name}")
                if (t == Looper.getMainLooper().thread) {
                    exitProcess(10)
                }
            }
        }
    }

    private fun setCrashExtras(context: Context) {
        try {
            // Used heap is total minus free, and available is max minus used. For example, total
            // 64 MB, free 16 MB and max 256 MB give 48 MB used and 208 MB available.
            val usedMem = runtime.totalMemory() - runtime.freeMemory()
            FirebaseCrashlytics.getInstance().setCustomKey("used_memory", usedMem)
            FirebaseCrashlytics.getInstance().setCustomKey("available_memory", runtime.maxMemory() - usedMem)
            val extras = getExtras(context)
            for ((key, value) in extras) {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value)
            }
        } catch (e: Exception) {
            KLog.warn(TAG, "Unable to set extras", e)
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (ex: Exception) {
                // Do nothing
            }

        }

    }

    private fun shouldReport(t: Thread, e: Throwable): Boolean {
        // Matches the class string, so "class android.database.sqlite.SQLiteException" contains
        // "android.database" and is skipped unless reportDatabaseErrors is true.
        return reportDatabaseErrors || !e.javaClass.toString().contains("android.database")
    }

    fun appendLogcat(result: StringBuilder, lines: Int) {
        try {
            // The -d flag dumps the log and returns, and -t keeps only the last lines entries.
            // Each line gets the platform separator, and on IOException only the message is
            // appended.
            val process = runtime.exec("logcat -d -v time -t $lines")
            val bufferedReader = BufferedReader(
                    InputStreamReader(process.inputStream))

            var line = bufferedReader.readLine()
            while (line != null) {
                result.append(line)
                result.append(LINE_SEPARATOR)
                line = bufferedReader.readLine()
            }

            bufferedReader.close()
        } catch (e: IOException) {
            result.append(e.message)
        }

    }

    fun recordException(context: Context?, e: Throwable) {
        KLog.error(TAG, "Exception: ${e.message}", e)
        if (reportToCrashlytics) {
            try {
                // Extras are set before the record call so the custom keys attach to this report.
                context?.let { setCrashExtras(it) }
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (e1: Exception) {
                KLog.warn(TAG, "Unable to send crash to crashlytics", e1)
            }

        }
        if (showToast) {
            // Toasts are shown through the main looper, so the display is posted there whatever
            // thread called.
            val hasnd = Handler(Looper.getMainLooper())
            hasnd.post {
                showCrashToast(context, e, this)
            }
        }
    }

    fun recordException(context: Context?, e: Throwable, message: String) {
        // The original exception becomes the cause of a RuntimeException that carries the message.
        recordException(context, RuntimeException(message, e))
    }

    /**
     * Synchronized so concurrent calls set the three flags and register the handler one at a time.
     */
    @Synchronized
    fun init(context: Context, reportToCrashlytics: Boolean = true, showToast: Boolean = false, reportDatabaseErrors: Boolean = false) {
        KLog.debug(TAG, "Setting up crash manager")
        this.showToast = showToast
        this.reportToCrashlytics = reportToCrashlytics
        this.reportDatabaseErrors = reportDatabaseErrors
        registerCrashHandler(context)
    }

    fun setCallback(callback: CrashCallback) {
        this.callback = callback
    }

    companion object {
        private val TAG = KLog.makeLogTag(CrashlyticsHelper::class.java)
        private val LINE_SEPARATOR: String = System.lineSeparator()
    }

}
