/*
 * A single-method hook that receives the context, the thread that crashed and its throwable;
 * because it is a fun interface, a lambda can implement it.
 */
package org.lansaza.lib.crash

import android.content.Context

/**
 * Told of a fatal crash after it is recorded and before the process ends.
 */
fun interface CrashCallback {
    fun processCrash(context: Context, thread: Thread, throwable: Throwable)
}
