/*
 * Each new message takes the next id from one process-wide atomic counter, starting at 1. Two
 * messages with the same text still get different ids, so dismissError removes exactly one. copy()
 * keeps the id unless one is passed.
 */
package errors

import java.util.concurrent.atomic.AtomicLong

/**
 * An error shown to the user until it is dismissed by its id.
 */
data class ErrorMessage(
    val message: String?,
    val id: Long = nextId.incrementAndGet(),
) {
    private companion object {
        val nextId = AtomicLong()
    }
}

interface ErrorMessageListener {
    fun dismissError(errorId: Long)
}
