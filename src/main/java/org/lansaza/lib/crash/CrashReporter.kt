/*
 * Maps the app's crash-report calls onto CrashlyticsHelper. Subclasses supply collectInfo, which
 * is served as getExtras, and send forwards its three flags to init. All five report methods make
 * the same recordException call, passing an optional context.
 */
package org.lansaza.lib.crash

import android.content.Context

/**
 * The crash helper under the names the app calls it by: [collectInfo] gives the extras sent with
 * each report, [send] installs the crash handler, and the report calls record a caught exception.
 */
abstract class CrashReporter : CrashlyticsHelper() {

    abstract fun collectInfo(context: Context): Map<String, String>

    /**
     * The extras of every report come from collectInfo, called with the context supplied at that
     * time.
     */
    override fun getExtras(context: Context): Map<String, String> = collectInfo(context)

    fun send(context: Context, reportToCrashlytics: Boolean, showToast: Boolean, reportDatabaseErrors: Boolean) =
        init(context, reportToCrashlytics, showToast, reportDatabaseErrors)

    fun reportException(context: Context?, e: Throwable) = recordException(context, e)

    fun reportError(context: Context?, e: Throwable) = recordException(context, e)

    fun report(context: Context?, e: Throwable) = recordException(context, e)

    fun sendError(context: Context?, e: Throwable) = recordException(context, e)

    fun logError(context: Context?, e: Throwable) = recordException(context, e)
}
