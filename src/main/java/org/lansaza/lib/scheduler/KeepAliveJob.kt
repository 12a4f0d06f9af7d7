/*
 * Keeps a periodic background worker registered that, on each run, asks WidgetRefresher to
 * refresh, sends a keep-alive broadcast and reports success. enqueue is the entry point. It moves
 * the WorkManager lookup onto the batch scheduler, because ensureScheduled blocks on a future.
 * Work is enqueued only when none with its tag is known, so repeated calls do not add duplicate
 * periodic work.
 */
package org.lansaza.lib.scheduler

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import org.lansaza.lib.KLog
import org.lansaza.lib.RxSchedulers
import org.lansaza.lib.WidgetRefresher
import org.lansaza.lib.utils.DebugInfoProvider

class KeepAliveJob(
    appContext: Context,
    workerParams: WorkerParameters,
) : KJob(appContext, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        KLog.info(TAG, "Keep alive triggered")
        WidgetRefresher.refresh(applicationContext, false)
        applicationContext.sendBroadcast(Intent("org.lansaza.lock.KEEP_ALIVE"))
        return ListenableWorker.Result.success()
    }

    companion object {
        private const val WORK_NAME = "KeepAlive"
        private val TAG: String = KLog.makeLogTag(KeepAliveJob::class.java)

        /**
         * The subscription is fire-and-forget: an IllegalStateException is ignored, while any
         * other error is reported through DebugInfoProvider after switching to the main thread.
         */
        @JvmStatic
        @SuppressLint("CheckResult")
        @Synchronized
        fun enqueue(context: Context) {
            Observable
                .fromCallable { ensureScheduled(context) }
                .subscribeOn(RxSchedulers.batchScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { throwable ->
                    if (throwable !is IllegalStateException) {
                        DebugInfoProvider.instance.report(
                            context,
                            throwable,
                        )
                    }
                })
        }

        private fun ensureScheduled(context: Context): WorkManager {
            val work =
                PeriodicWorkRequest
                    .Builder(
                        KeepAliveJob::class.java,
                        15,
                        TimeUnit.MILLISECONDS,
                        5,
                        TimeUnit.MINUTES,
                    ).addTag(WORK_NAME)
                    .build()
            val wm = WorkManager.getInstance(context)

            // Only enqueue when no work with this tag is known yet
            val listWorkInfos = wm.getWorkInfosByTag(WORK_NAME).get()
            if (listWorkInfos == null || listWorkInfos.isEmpty()) {
                wm.cancelAllWorkByTag(WORK_NAME)
                wm.enqueue(work)
            }
            return wm
        }
    }
}
