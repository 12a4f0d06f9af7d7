/*
 * Builds its value once, from the argument of the first get call, and returns that same value on
 * every later call whatever argument is passed.
 */
package org.lansaza.lib.utils

open class LazyWithArg<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var value: T? = null

    fun getInstance(arg: A): T = get(arg)

    operator fun get(arg: A): T {
        val _v1 = value
        if (_v1 != null) {
            return _v1
        }

        // Checking value again under the lock keeps two racing first callers from both running
        // creator; dropping creator afterwards frees whatever it captured.
        return synchronized(this) {
            val _v2 = value
            if (_v2 != null) {
                _v2
            } else {
                val created = creator!!.invoke(arg)
                value = created
                creator = null
                created
            }
        }
    }
}
