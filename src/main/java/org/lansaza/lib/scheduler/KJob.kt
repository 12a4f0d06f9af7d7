package org.lansaza.lib.scheduler

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Base of the app's WorkManager jobs.
 */
abstract class KJob(appContext: Context, params: WorkerParameters) : Worker(appContext, params)
