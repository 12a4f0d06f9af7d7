/*
 * Wraps one shared Gson and reads and writes single values of JsonObject settings. The parsers log
 * a parse error and return null, an empty list or an empty array instead of throwing. The getters
 * go through primitive, getJsonObject and getJsonArray, so a value of the wrong JSON kind reads as
 * absent. The putters remove a key for null and write enums by name, which getEnum reads back.
 */
package org.lansaza.lib.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import org.lansaza.lib.KLog
import kotlin.reflect.KClass

/**
 * The shared Gson and the helpers that read and write values of JSON settings objects. Getters
 * give null or the default for a missing key, JSON null or a value of another type.
 */
object JsonUtils {
    private val logTag = KLog.makeLogTag(JsonUtils::class.java)

    /**
     * Built with default settings, so toJson leaves out the null fields of objects.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun get(): Gson = gson

    @JvmStatic
    fun getInstance(): Gson = gson

    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? {
        // Null or empty text returns null without logging; only real parse failures are logged.
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, cls)
        } catch (e: Exception) {
            KLog.warn(logTag, "Unable to parse json: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun <T> parseJson(json: String?, cls: Class<T>): T? = fromJson(json, cls)

    @JvmStatic
    fun <T> tryParseJson(json: String?, cls: Class<T>): T? = fromJson(json, cls)

    @JvmStatic
    fun <T> listFromJson(json: String?, cls: Class<T>): List<T> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            // The parameterized type makes Gson build elements of cls rather than maps; the JSON
            // literal null parses to null and becomes an empty list.
            gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, cls).type) ?: emptyList()
        } catch (e: Exception) {
            KLog.warn(logTag, "Unable to parse json list: ${e.message}")
            emptyList()
        }
    }

    @JvmStatic
    fun parseStringArray(json: String?): Array<String?> = fromJson(json, Array<String?>::class.java) ?: emptyArray()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * A string stays as it is, anything else is written as JSON.
     */
    @JvmStatic
    fun fromJsonValue(value: Any?): String? = if (value == null || value is String) value as String? else toJson(value)

    /**
     * Objects, arrays and JSON null give null, so the string and number getters never see them.
     */
    private fun primitive(obj: JsonObject?, key: String): JsonPrimitive? {
        val element = obj?.get(key)
        return if (element != null && element.isJsonPrimitive) element.asJsonPrimitive else null
    }

    /**
     * asString turns numbers and booleans into text: 5 reads as "5", true as "true".
     */
    @JvmStatic
    fun getString(obj: JsonObject?, key: String): String? = primitive(obj, key)?.asString

    @JvmStatic
    fun getString(obj: JsonObject?, key: String, defValue: String): String = getString(obj, key) ?: defValue

    @JvmStatic
    fun getStringOrDefault(obj: JsonObject?, key: String, defValue: String): String = getString(obj, key, defValue)

    /**
     * Accepts JSON numbers and numeric strings; "4" goes through NumberParser and comes back as
     * Integer 4, while a boolean gives null.
     */
    @JvmStatic
    fun getNumber(obj: JsonObject?, key: String): Number? =
        primitive(obj, key)?.takeIf { it.isNumber || it.isString && MathUtils.isNumeric(it.asString) }?.let {
            if (it.isNumber) it.asNumber else NumberParser.parse(it.asString)
        }

    /**
     * toInt truncates toward zero: 2.9 reads as 2.
     */
    @JvmStatic
    fun getInt(obj: JsonObject?, key: String, defValue: Int): Int = getNumber(obj, key)?.toInt() ?: defValue

    @JvmStatic
    fun getDouble(obj: JsonObject?, key: String, defValue: Double): Double = getNumber(obj, key)?.toDouble() ?: defValue

    /**
     * Enum values are stored by name, whatever their case. Presets leave out values equal to their
     * defaults, so an absent key reads as the enum's default, its first constant; an unknown name
     * gives null.
     */
    @JvmStatic
    fun <T : Enum<T>> getEnum(cls: Class<T>, obj: JsonObject?, key: String): T? {
        // The match ignores case, so a stored "abc" finds a constant ABC; an absent key, or one
        // that holds an object or array, returns the first constant.
        val name = getString(obj, key) ?: return cls.enumConstants?.firstOrNull()
        return cls.enumConstants?.firstOrNull { it.name.equals(name, true) }
    }

    /**
     * Null for an absent key, so that the caller keeps its own default.
     */
    @JvmStatic
    fun <T : Enum<T>> getEnum(obj: JsonObject?, key: String, cls: KClass<T>): T? =
        if (getString(obj, key) == null) null else getEnum(cls.java, obj, key)

    /**
     * Null when the key is missing or holds anything but an object.
     */
    @JvmStatic
    fun getJsonObject(obj: JsonObject?, key: String): JsonObject? =
        obj?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    @JvmStatic
    fun getJsonArray(obj: JsonObject?, key: String): JsonArray? =
        obj?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    @JvmStatic
    fun getArray(obj: JsonObject?, key: String): JsonArray? = getJsonArray(obj, key)

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun putString(key: String, value: String?, obj: JsonObject) {
        // Null removes the key rather than storing JSON null.
        if (value == null) obj.remove(key) else obj.addProperty(key, value)
    }

    /**
     * The name is written as it is; getEnum reads it back regardless of case.
     */
    @JvmStatic
    fun putEnum(key: String, value: Enum<*>?, obj: JsonObject) = putString(key, value?.name, obj)

    /**
     * Numbers, booleans, strings and JSON elements keep their type; anything else is stored as
     * its text.
     */
    @JvmStatic
    fun putValue(obj: JsonObject, key: String, value: Any?) {
        // JsonElement is tested first, so a JsonNull passed in is stored as JSON null while a
        // Kotlin null removes the key; enums are stored by name, as in putEnum.
        when (value) {
            null -> obj.remove(key)
            is JsonElement -> obj.add(key, value)
            is Number -> obj.addProperty(key, value)
            is Boolean -> obj.addProperty(key, value)
            is Enum<*> -> obj.addProperty(key, value.name)
            else -> obj.addProperty(key, value.toString())
        }
    }

    @JvmStatic
    fun addValue(obj: JsonObject, key: String, value: Any?) = putValue(obj, key, value)
}

/**
 * The object under the key, null when this is not an object or the value is not one.
 */
fun JsonElement.optJsonObject(key: String): JsonObject? =
    if (isJsonObject) JsonUtils.getJsonObject(asJsonObject, key) else null

/**
 * The text under the key, null when missing or not a primitive.
 */
fun JsonObject.optString(key: String): String? = JsonUtils.getString(this, key)
