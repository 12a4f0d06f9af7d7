package org.lansaza.lib.utils

import android.content.Context
import com.google.gson.JsonObject
import org.lansaza.lib.KLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP GET calls of the geocoding, place and time-zone services, with an optional disk
 * cache of the answers. The request options set the URL written to the log (one without the API
 * key), the Accept-Language, the cache and the timeout.
 */
object HttpClient {
    private val logTag = KLog.makeLogTag(HttpClient::class.java)
    private const val DEFAULT_CACHE_MINUTES = 60

    /**
     * What a request is built with. Each option has the names its callers use.
     */
    class Request internal constructor(internal val url: String) {
        internal var logUrl: String = url
        internal var language: String? = null
        internal var cache: Boolean = true
        internal var timeoutSeconds: Int = 30
        internal var cacheMinutes: Int = DEFAULT_CACHE_MINUTES

        fun setUrl(logUrl: String) { this.logUrl = logUrl }
        fun url(logUrl: String) = setUrl(logUrl)
        fun setLanguage(language: String?) { this.language = language }
        fun language(language: String?) = setLanguage(language)
        fun acceptLanguage(language: String?) = setLanguage(language)
        fun setCache(cache: Boolean) { this.cache = cache }
        fun cache(cache: Boolean) = setCache(cache)
        fun allowCache(cache: Boolean) = setCache(cache)
        fun forceRefresh(force: Boolean) = setCache(!force)
        fun setTimeout(seconds: Int) { timeoutSeconds = seconds }
        fun timeout(seconds: Int) = setTimeout(seconds)
        fun expireMinutes(minutes: Int) { cacheMinutes = minutes }
        fun cacheMinutes(minutes: Int) = expireMinutes(minutes)
    }

    class Body internal constructor(private val text: String) {
        fun string(): String = text
    }

    class Response internal constructor(val code: Int, val body: Body?) {
        val isSuccessful: Boolean
            get() = code in 200..299
    }

    class Call internal constructor(private val context: Context, private val request: Request) {

        /**
         * @return the answer, or null when the service could not be reached
         */
        fun execute(): Response? {
            val cacheFile = File(File(context.cacheDir, "http"), StringHelper.hash(request.url))
            if (request.cache && cacheFile.exists() &&
                System.currentTimeMillis() - cacheFile.lastModified() < request.cacheMinutes * 60_000L
            ) {
                return Response(200, Body(cacheFile.readText()))
            }
            return try {
                val connection = URL(request.url).openConnection() as HttpURLConnection
                connection.connectTimeout = request.timeoutSeconds * 1000
                connection.readTimeout = request.timeoutSeconds * 1000
                request.language?.let { connection.setRequestProperty("Accept-Language", it) }
                try {
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }
                    if (code in 200..299 && text != null && request.cache) {
                        cacheFile.parentFile?.mkdirs()
                        cacheFile.writeText(text)
                    }
                    KLog.debug(logTag, "GET %s: %d", request.logUrl, code)
                    Response(code, text?.let { Body(it) })
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                KLog.warn(logTag, "Unable to call ${request.logUrl}: ${e.message}")
                null
            }
        }

        /**
         * The body of a successful answer as a JSON object, null otherwise.
         */
        fun executeJson(): JsonObject? =
            execute()?.takeIf { it.isSuccessful }?.body?.string()?.let { JsonUtils.fromJson(it, JsonObject::class.java) }

        fun asJson(): JsonObject? = executeJson()

        fun forceJson(): JsonObject? = executeJson()
    }

    @JvmStatic
    fun httpCall(context: Context, url: String, options: Request.() -> Unit): Call =
        Call(context.applicationContext ?: context, Request(url).apply(options))

    @JvmStatic
    fun newCall(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)

    @JvmStatic
    fun execute(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)
}
