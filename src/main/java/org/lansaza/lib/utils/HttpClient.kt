/*
 * Runs one blocking HTTP request per execute. httpCall and its aliases build a Request from the
 * options lambda and wrap it in a Call that holds the application context. Call.execute first
 * looks for a fresh copy in the cache directory, keyed by the hash of the request URL. Otherwise
 * it connects to the URL that targetUrl rewrites, sends the headers and any POST body, reads the
 * answer, and stores successful ones for later calls. executeJson, getBody and bodyAsString narrow
 * the Response down to the body of a successful answer.
 */
package org.lansaza.lib.utils

import android.content.Context
import com.google.gson.JsonObject
import org.lansaza.lib.KLog
import org.lansaza.lockscreen.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP calls of the weather, geocoding, place and time-zone services, with an optional disk
 * cache of the answers. The request options set the URL written to the log (one without the API
 * key), the Accept-Language, the cache, the timeout and a JSON body to POST.
 *
 * The setting `service_base_url` (or [baseUrl]) sends every call to that server instead, with the
 * service's host as the first path segment: https://host/path?q becomes {base}/host/path?q.
 */
object HttpClient {
    private val logTag = KLog.makeLogTag(HttpClient::class.java)
    private const val DEFAULT_CACHE_MINUTES = 60

    /**
     * Overrides the `service_base_url` setting when not null; empty calls the services' own hosts.
     */
    @JvmStatic
    var baseUrl: String? = null

    /**
     * Only the host and URL.file (the path with its query) carry over, and a trailing slash on the
     * base is dropped so the join never doubles it.
     */
    private fun targetUrl(context: Context, url: String): String {
        // Read on every call, so a change to baseUrl applies to the next request.
        val base = baseUrl ?: context.getString(R.string.service_base_url)
        if (base.isEmpty()) return url
        val parsed = URL(url)
        return base.trimEnd('/') + "/" + parsed.host + parsed.file
    }

    /**
     * What a request is built with. Each option has the names its callers use.
     */
    class Request internal constructor(internal val url: String) {
        /**
         * Only written to the log; it stays the real URL until setUrl replaces it.
         */
        internal var logUrl: String = url
        internal var language: String? = null
        internal var cache: Boolean = true
        /**
         * Used for both the connect and the read timeout.
         */
        internal var timeoutSeconds: Int = 30
        internal var cacheMinutes: Int = DEFAULT_CACHE_MINUTES
        internal var apiKey: String? = null
        internal var postBody: String? = null

        /**
         * Each alias below writes the same field as its set method, so when one options block
         * mixes them, the last write wins.
         */
        fun setUrl(logUrl: String) { this.logUrl = logUrl }
        fun url(logUrl: String) = setUrl(logUrl)
        fun setLanguage(language: String?) { this.language = language }
        fun language(language: String?) = setLanguage(language)
        fun acceptLanguage(language: String?) = setLanguage(language)
        fun setCache(cache: Boolean) { this.cache = cache }
        fun cache(cache: Boolean) = setCache(cache)
        fun allowCache(cache: Boolean) = setCache(cache)
        /**
         * forceRefresh(true) clears cache, which skips both reading and writing the disk copy.
         */
        fun forceRefresh(force: Boolean) = setCache(!force)
        fun setTimeout(seconds: Int) { timeoutSeconds = seconds }
        fun timeout(seconds: Int) = setTimeout(seconds)
        fun expireMinutes(minutes: Int) { cacheMinutes = minutes }
        fun cacheMinutes(minutes: Int) = expireMinutes(minutes)
        /**
         * A POST turns the cache off, so its answer is neither served from disk nor written to it;
         * a later setCache(true) in the same options turns it back on.
         */
        fun postJson(json: JsonObject) { postBody = json.toString(); cache = false }
    }

    /**
     * Holds text that was already read in full, so string() can be called any number of times.
     */
    class Body internal constructor(private val text: String) {
        fun string(): String = text
    }

    /**
     * An answer served from the cache always has code 200.
     */
    class Response internal constructor(val code: Int, val body: Body?) {
        val isSuccessful: Boolean
            get() = code in 200..299
    }

    class Call internal constructor(private val context: Context, private val request: Request) {

        /**
         * @return the answer, or null when the service could not be reached
         */
        fun execute(): Response? {
            // Keyed by the hash of request.url, not of the rewritten target, so switching the base
            // URL keeps using the same files.
            val cacheFile = File(File(context.cacheDir, "http"), StringHelper.hash(request.url))
            // Age is measured from the file's modification time; the Long factor keeps minutes
            // times 60,000 from overflowing Int, and the default 60 minutes is 3,600,000 ms.
            if (request.cache && cacheFile.exists() &&
                System.currentTimeMillis() - cacheFile.lastModified() < request.cacheMinutes * 60_000L
            ) {
                return Response(200, Body(cacheFile.readText()))
            }
            return try {
                // targetUrl and openConnection run inside the try, so a malformed URL also ends in
                // null (MalformedURLException is an IOException).
                val connection = URL(targetUrl(context, request.url)).openConnection() as HttpURLConnection
                // Seconds to milliseconds: the default 30 gives 30,000 ms for each phase.
                connection.connectTimeout = request.timeoutSeconds * 1000
                connection.readTimeout = request.timeoutSeconds * 1000
                request.language?.let { connection.setRequestProperty("Accept-Language", it) }
                request.apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
                // The method and headers are set before outputStream is opened, because opening it
                // connects and fixes them.
                request.postBody?.let { body ->
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's toByteArray encodes UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                try {
                    // Reading responseCode sends the request if it has not gone out yet, then
                    // waits for the status.
                    val code = connection.responseCode
                    // On failure the error stream may be null, which leaves text null and gives a
                    // Response without a body.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }
                    // Only successful answers with a body are cached; mkdirs creates the http
                    // directory on the first write.
                    if (code in 200..299 && text != null && request.cache) {
                        cacheFile.parentFile?.mkdirs()
                        cacheFile.writeText(text)
                    }
                    KLog.debug(logTag, "GET %s: %d", request.logUrl, code)
                    // Non-2xx answers come back with their code; only I/O failures give null.
                    Response(code, text?.let { Body(it) })
                } finally {
                    // Runs even when reading fails, so the connection is released before the catch
                    // logs the failure.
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

        /**
         * An alias of executeJson, as is forceJson; neither one changes the Request's cache
         * setting.
         */
        fun asJson(): JsonObject? = executeJson()

        fun forceJson(): JsonObject? = executeJson()

        /**
         * The body of a successful answer, null otherwise.
         */
        fun getBody(): String? = execute()?.bodyAsString()
    }

    /**
     * The options lambda runs once, here, on a fresh Request; the given context is used when
     * applicationContext is null.
     */
    @JvmStatic
    fun httpCall(context: Context, url: String, options: Request.() -> Unit): Call =
        Call(context.applicationContext ?: context, Request(url).apply(options))

    @JvmStatic
    fun newCall(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)

    @JvmStatic
    fun execute(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)

    /**
     * With the defaults: GET, cache on for 60 minutes, 30-second timeouts.
     */
    @JvmStatic
    fun get(context: Context, url: String): Call = httpCall(context, url) {}

    @JvmStatic
    fun getWithOptions(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)

    @JvmStatic
    fun create(context: Context, url: String, options: Request.() -> Unit): Call = httpCall(context, url, options)

    /**
     * The key is set before options runs, so the options see it.
     */
    @JvmStatic
    fun createWithApiKey(context: Context, url: String, key: String, options: Request.() -> Unit): Call =
        httpCall(context, url) { apiKey = key; options() }
}

/**
 * The body as text; with [strict], only that of a successful answer.
 */
fun HttpClient.Response.bodyAsString(strict: Boolean = true): String? =
    if (strict && !isSuccessful) null else body?.string()
