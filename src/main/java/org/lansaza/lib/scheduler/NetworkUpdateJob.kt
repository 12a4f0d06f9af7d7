/*
 * Runs network content updates either as periodic WorkManager work or on demand through a shared
 * task queue, and both paths end in performUpdate. requestUpdate packs its force options into
 * WorkManager Data and submits a task that decodes them. doWork decodes the worker's own input
 * data the same way, so a scheduled run with no input acts as a plain full update. scheduleNext
 * replaces any earlier periodic work with a request whose interval depends on whether the caller
 * is visible and which needs a connected network. The queue and its logging subscription live in
 * the companion and are shared by every caller.
 */
package org.lansaza.lib.scheduler

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.lansaza.config.NotificationSettings
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.content.request.RequestManager
import org.lansaza.lib.taskqueue.Executable
import org.lansaza.lib.taskqueue.Task2
import org.lansaza.lib.taskqueue.TaskQueue
import org.lansaza.lib.taskqueue.TaskResult

class NetworkUpdateJob(
    appContext: Context,
    params: WorkerParameters,
) : KJob(appContext, params) {
    /**
     * A thrown exception is logged and reported as failure rather than retry, so WorkManager does
     * not rerun this attempt.
     */
    override fun doWork(): ListenableWorker.Result =
        try {
            performUpdate(applicationContext, inputData)
            ListenableWorker.Result.success()
        } catch (e: Exception) {
            KLog.w(SchedulerLog.tag, "Unable to execute network update: ${e.message}", e)
            ListenableWorker.Result.failure()
        }

    companion object {
        private const val WORK_TAG = "NetworkUpdate"
        private const val TIMEOUT_MS = 5000
        private const val EXTRA_FORCE_LOCATION = "force_location"
        private const val EXTRA_FORCE_CONTENT_BITMAP = "force_content_bitmap"
        private const val EXTRA_FORCE_CONTENT_TEXT = "force_content_text"
        private const val EXTRA_FORCE_ALL = "force_all"

        /**
         * Created when the companion is first used, and getTaskQueue hands out this same instance
         * to every caller.
         */
        private val TASK_QUEUE: TaskQueue<UpdateFlags> = TaskQueue.create("network_update")

        /**
         * Subscribed once when the companion initializes and kept for the life of the class; it
         * logs only tasks whose result flags are non-empty, and it logs stream errors as warnings.
         */
        private val queueSubscription = TASK_QUEUE.observe().subscribe(
            { taskResult: TaskResult<UpdateFlags> ->
                val result = taskResult.result
                if (result != null && !result.isEmpty) {
                    KLog.d(
                        SchedulerLog.tag,
                        "Performed ${taskResult.taskId} in ${taskResult.result} secs",
                    )
                }
            },
            { error: Throwable -> KLog.w(SchedulerLog.tag, "Error running task", error) },
        )

        @JvmStatic
        fun getTaskQueue() = TASK_QUEUE

        private fun performUpdate(
            context: Context,
            extras: Data,
        ): UpdateFlags {
            val manager = BrokerManager.getInstance(context)
            // Missing keys read as false, which is the case for the periodic work that
            // scheduleNext enqueues.
            val forceAll = extras.getBoolean(EXTRA_FORCE_ALL, false)
            val forceLocation = extras.getBoolean(EXTRA_FORCE_LOCATION, false)
            val forceContentText = extras.getBoolean(EXTRA_FORCE_CONTENT_TEXT, false)
            val forceContentBitmap = extras.getBoolean(EXTRA_FORCE_CONTENT_BITMAP, false)
            var result = UpdateFlags()
            KLog.info(
                SchedulerLog.tag,
                "Requesting network update, force $forceAll, location only $forceLocation, text $forceContentText, bitmap $forceContentBitmap",
            )

            // When no content flag is set, the else branch below runs a full update only when no
            // location update was requested.
            if (forceLocation) {
                // Only the location broker is asked, with forceAll passed through, and its flags
                // are merged into the running result.
                result.merge(manager.requestUpdate(BrokerType.LOCATION.toString(), forceAll))
            }
            // Text and bitmap requests combine. With both set, configFlags holds 4096 and 2048,
            // and the params of every ready request are merged on top of any location flags from
            // above.
            if (forceContentText || forceContentBitmap) {
                val configFlags = UpdateFlags()
                if (forceContentText) {
                    // Text content requests
                    configFlags.addFlags(4096L)
                }
                if (forceContentBitmap) {
                    // Bitmap content requests
                    configFlags.addFlags(2048L)
                }
                val requests = RequestManager.getReady(context, configFlags)
                for (request in requests) {
                    result.merge(request.params)
                }
            } else if (!forceLocation) {
                // This assigns rather than merges, which loses nothing because nothing has been
                // merged on this path yet.
                result = manager.requestUpdate(null, forceAll)
            }

            // Nothing is broadcast when neither a broker nor a request produced any flags.
            if (!result.isEmpty) {
                KAppUtils.sendRefreshBroadcast(context, SchedulerLog.tag, result)
            }

            return result
        }

        /**
         * Each call sets the shared queue timeout to TIMEOUT_MS before submitting. The Data
         * builder is built only when the task runs, but its values are fixed here because nothing
         * touches it afterwards. The task id is update, or update_forced when forceUpdate is set.
         */
        @SuppressLint("CheckResult")
        fun requestUpdate(
            context: Context,
            locationOnlyUpdate: Boolean = false,
            forceContentBitmapUpdate: Boolean = false,
            forceContentTextUpdate: Boolean = false,
            forceUpdate: Boolean = false,
        ) {
            val extras =
                Data
                    .Builder()
                    .putBoolean(EXTRA_FORCE_LOCATION, locationOnlyUpdate)
                    .putBoolean(EXTRA_FORCE_CONTENT_BITMAP, forceContentBitmapUpdate)
                    .putBoolean(EXTRA_FORCE_CONTENT_TEXT, forceContentTextUpdate)
                    .putBoolean(EXTRA_FORCE_ALL, forceUpdate)

            getTaskQueue().setTimeout(TIMEOUT_MS)
            getTaskQueue().submit(
                Task2("update" + (if (forceUpdate) "_forced" else ""), object : Executable<UpdateFlags> {
                    override fun execute(): UpdateFlags =
                        performUpdate(
                            context,
                            extras.build(),
                        )
                }),
            )
        }

        @SuppressLint("CheckResult")
        fun scheduleNext(
            context: Context,
            visible: Boolean,
        ) {
            val refreshTime =
                NotificationSettings
                    .get(context)
                    .networkRefreshInterval

            val constraints =
                Constraints
                    .Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            // Worked example: with a refresh interval of 10000 ms and visible false, the repeat
            // interval is 80000 ms; when visible, the interval is used unchanged.
            val minTime = if (visible) refreshTime else 8 * refreshTime
            val maxTime = if (visible) 6 * 60 * 1000L else refreshTime * 3
            val work =
                PeriodicWorkRequest
                    .Builder(
                        NetworkUpdateJob::class.java,
                        minTime,
                        TimeUnit.MILLISECONDS,
                        maxTime,
                        TimeUnit.MINUTES,
                    ).setInitialDelay(5000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag(WORK_TAG)
                    .build()

            // Enqueued on the io scheduler off the caller's thread; the success value is discarded
            // and failures are only logged.
            Single
                .fromCallable { enqueueWork(context, work) }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { SchedulerLog.tag },
                    { e: Throwable ->
                        KLog.w(
                            SchedulerLog.tag,
                            "Unable to schedule network update",
                            e,
                        )
                    },
                )
        }

        /**
         * Cancels every job with the tag before enqueueing, so each scheduleNext call replaces the
         * earlier schedule instead of adding another.
         */
        private fun enqueueWork(
            context: Context,
            work: PeriodicWorkRequest,
        ): WorkManager {
            val wm = WorkManager.getInstance(context)
            wm.cancelAllWorkByTag(WORK_TAG)
            wm.enqueue(work)
            return wm
        }
    }
}
