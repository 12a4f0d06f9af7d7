/*
 * String helpers for nullable text, titles, paths, fonts, colours and enum names. The enum lookups
 * never fail: a missing or unknown name falls back to the enum's first constant, so callers always
 * get a value.
 */
package org.lansaza.lib.extensions

import org.lansaza.lib.utils.UnitHelper
import java.text.Normalizer
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Whitespace counts as blank: "  " gives null, while " a " is returned untrimmed.
 */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

fun String?.blankToNull(): String? = nullIfBlank()

/**
 * Only null and "" give null; "  " is kept.
 */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this

/**
 * First letter in upper case, the rest as it is.
 */
fun String.capitalized(): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

/**
 * Accents dropped, whitespace runs collapsed and trimmed: " Café  Noir " gives "Cafe Noir".
 */
fun String.normalizeString(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
    .replace("\\p{Mn}+".toRegex(), "")
    .replace("\\s+".toRegex(), " ")
    .trim()

/**
 * A settings key as a title: "my_global_var" gives "My global var".
 */
fun String.keyToTitle(): String = replace('_', ' ').trim().capitalized()

/**
 * Joins two path parts with exactly one '/' between them.
 */
fun String.appendPath(part: String): String = trimEnd('/') + "/" + part.trimStart('/')

/**
 * Returns the same builder either way, so appends can be chained.
 */
fun StringBuilder.appendIf(condition: Boolean, text: String): StringBuilder = if (condition) append(text) else this

/**
 * Parsing is done by UnitHelper; null or unparseable text is expected to give defValue, 0 by
 * default.
 */
fun String?.parseColor(defValue: Int = 0): Int = UnitHelper.parseColor(this, defValue)

/**
 * Font files are .ttf or .otf.
 */
fun String?.isValidFont(): Boolean =
    this != null && (endsWith(".ttf", true) || endsWith(".otf", true))

/**
 * The enum constant with this name, whatever its case; the first constant (the default) when there
 * is none.
 */
fun <T : Enum<*>> String?.toEnum(cls: Class<T>): T =
    cls.enumConstants!!.let { all -> all.firstOrNull { it.name.equals(this?.trim(), true) } ?: all[0] }

/**
 * Delegates to the Class form, so a null name or an unmatched one also gives the first constant.
 */
fun <T : Enum<*>> String?.toEnum(cls: KClass<T>): T = toEnum(cls.java)

/**
 * Same lookup as toEnum, with the value passed as a parameter for Java callers.
 */
fun <T : Enum<*>> parseEnum(value: String?, cls: Class<T>): T = value.toEnum(cls)

fun <T : Enum<*>> parseEnum(value: String?, cls: KClass<T>): T = value.toEnum(cls)

/**
 * The name a formula writes for a complication type: lower case, read back trimmed and upper cased.
 */
fun org.lansaza.watch.WatchComplicationType.typeName(): String = name.lowercase()
