/*
 * Wraps a callback so that a task can report messages without knowing who receives them. Each
 * report call runs the sink at once, on the caller's thread.
 */
package org.lansaza.lib.render.flows

import android.util.Log

/**
 * Hands the messages of a task, with their log level, to whoever watches its flow.
 */
class TaskReporter private constructor(private val sink: (level: Int, message: String) -> Unit) {

    /**
     * A message sent without a level counts as an error.
     */
    fun report(message: String, level: Int = Log.ERROR) {
        sink(level, message)
    }

    companion object {
        @JvmStatic
        fun create(sink: (level: Int, message: String) -> Unit): TaskReporter = TaskReporter(sink)
    }
}
