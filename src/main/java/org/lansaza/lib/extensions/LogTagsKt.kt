/*
 * Several spellings of a log tag for any object, all computed by KLog from the object's class,
 * plus a debug log line for an updated value.
 */
package org.lansaza.lib.extensions

import org.lansaza.lib.KLog

/**
 * The log tag of an object: its class's simple name, as KLog makes it. Callers spell it as a
 * property, as a function on the object and as a function taking it.
 */
val Any.logTag: String
    get() = KLog.makeLogTag(javaClass)

fun Any.logTag(): String = logTag

/**
 * These JvmNames keep the top-level and extension forms apart on the JVM. Without them,
 * logTag(any) and Any.logTag() would both compile to a static logTag(Object), and Any.getLogTag()
 * would collide with the property getter.
 */
@JvmName("logTagFor")
fun logTag(any: Any): String = any.logTag

@JvmName("logTagOf")
fun Any.getLogTag(): String = logTag

val Any.tag: String
    get() = logTag

fun Any.tag(): String = logTag

/**
 * Same reason: tag(any) and Any.tag() would otherwise share one JVM signature.
 */
@JvmName("tagFor")
fun tag(any: Any): String = any.logTag

/**
 * Logs a value that was updated, such as a global variable whose value changed or whose formula
 * refers back to itself.
 */
fun logUpdate(value: Any) = KLog.d(value.logTag, "Updated: $value")
