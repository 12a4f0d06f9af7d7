/*
 * Exposes one log tag, built from NetworkUpdateJob's class, for scheduler logging.
 */
package org.lansaza.lib.scheduler

import org.lansaza.lib.KLog

internal object SchedulerLog {
    private val TAG: String = KLog.makeLogTag(NetworkUpdateJob::class.java)

    val tag: String
        get() = TAG
}
