/*
 * Keeps settings in one shared-preferences file behind a ContentProvider so that every process of
 * the app reaches the same values. The companion's getString, setString and get send
 * ContentResolver.call requests, which call answers in the provider's own process. The config file
 * helpers instead work on the app's files folder directly, without going through the provider.
 * openFile serves saved preset archives read-only by name, and the table methods do nothing.
 */
package org.lansaza.config.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject
import org.lansaza.config.DeviceConfig
import org.lansaza.config.variants.PresetVariant

/**
 * Serves the app's settings and config files to each of its processes, under the authority
 * "<package>.provider" (DeviceConfig.localContentProviderAuthority).
 *
 * Settings are string values kept in the shared preferences named [CONFIG_TYPE], read and written
 * through [call]; each write notifies "<root>/settings/<key>", so the clients' observers on the
 * root see it. The companion also reads and writes the stored config files.
 */
class LocalConfigProvider : ContentProvider() {

    /**
     * No setup is needed; the preferences are opened on each call.
     */
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // context is null before the provider is attached, and no request is answered then.
        val ctx = context ?: return null
        val prefs = ctx.getSharedPreferences(CONFIG_TYPE, Context.MODE_PRIVATE)
        return when (method) {
            // The caller's default rides in the extras, so a missing key returns that default, or
            // null when none was sent.
            METHOD_GET -> Bundle().apply { putString(VALUE, prefs.getString(arg, extras?.getString(VALUE))) }
            METHOD_SET -> {
                // A null value removes the key
                prefs.edit().putString(arg, extras?.getString(VALUE)).commit()
                ctx.contentResolver.notifyChange(getUri(ctx).buildUpon().appendPath("settings").appendPath(arg).build(), null)
                null
            }
            // Dumps every stored setting; arg is not read here.
            METHOD_DUMP -> Bundle().apply { putString(VALUE, JSONObject(prefs.all).toString()) }
            else -> null
        }
    }

    /**
     * A preset archive saved in the app's storage folder, by its name
     * ("content://<package>.provider/clock.klsc", from its variant's folder): the local authority's
     * kfile uris name such presets "kfile://<package>.provider/clock.klsc".
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only a single path segment is served; a uri such as .../widgets/clock.kwdg throws
        // FileNotFoundException.
        val name = uri.pathSegments.singleOrNull() ?: throw FileNotFoundException(uri.toString())
        // Example: "clock.kwdg" maps to widget, so the file is widgets/clock.kwdg under
        // DeviceConfig.kustomPublicFolder; a name with no known extension uses the default
        // variant's folder.
        val file = File(File(DeviceConfig.kustomPublicFolder, PresetVariant.fromArchive(name).folder), name)
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        // Opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Table access is not served: query returns no cursor and the other table methods change
     * nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val CONFIG_TYPE = "config"
        private const val METHOD_GET = "get"
        private const val METHOD_SET = "set"
        private const val METHOD_DUMP = "dump"
        private const val VALUE = "value"

        @JvmStatic
        fun getUri(context: Context): Uri = Uri.parse("content://${context.packageName}.provider")

        @JvmStatic
        fun getContentUri(context: Context): Uri = getUri(context)

        /**
         * Sends the default along, so it comes back when the key is unset; the result is null when
         * the provider returns no bundle.
         */
        @JvmStatic
        fun getString(context: Context, key: String, defaultValue: String?): String? =
            context.contentResolver.call(getUri(context), METHOD_GET, key, Bundle().apply { putString(VALUE, defaultValue) })
                ?.getString(VALUE)

        /**
         * Another name for getString; writeValue, openInputStream, openConfig and openOutputStream
         * are likewise plain aliases.
         */
        @JvmStatic
        fun readValue(context: Context, key: String, defaultValue: String?): String? = getString(context, key, defaultValue)

        /**
         * ContentResolver.call returns after the provider has committed the value and sent its
         * change notice.
         */
        @JvmStatic
        fun setString(context: Context, key: String, value: String?) {
            context.contentResolver.call(getUri(context), METHOD_SET, key, Bundle().apply { putString(VALUE, value) })
        }

        @JvmStatic
        fun writeValue(context: Context, key: String, value: String?) = setString(context, key, value)

        /**
         * All the settings as one JSON object; the settings are of the one type [CONFIG_TYPE].
         */
        @JvmStatic
        fun get(type: String, context: Context): String =
            context.contentResolver.call(getUri(context), METHOD_DUMP, type, null)?.getString(VALUE) ?: "{}"

        /**
         * Config files are kept in files/<type>/<name> of the app, which each of its processes
         * reaches.
         */
        private fun fileFor(context: Context, type: String, name: String): File =
            File(File(context.filesDir, type), name)

        /**
         * @return the file's content, or null when there is no such file
         */
        @JvmStatic
        fun openInput(context: Context, type: String, name: String): InputStream? =
            fileFor(context, type, name).takeIf { it.isFile }?.inputStream()

        @JvmStatic
        fun openInputStream(context: Context, type: String, name: String) = openInput(context, type, name)

        @JvmStatic
        fun openConfig(context: Context, type: String, name: String) = openInput(context, type, name)

        /**
         * Creates the file, or empties it, and returns a stream that writes it.
         */
        @JvmStatic
        fun openOutput(context: Context, type: String, name: String): OutputStream =
            fileFor(context, type, name).apply { parentFile?.mkdirs() }.outputStream()

        @JvmStatic
        fun openOutputStream(context: Context, type: String, name: String) = openOutput(context, type, name)

        /**
         * @return the file's last change in millis, 0 when there is no such file
         */
        @JvmStatic
        fun getLastModified(context: Context, type: String, name: String): Long = fileFor(context, type, name).lastModified()

        /**
         * File.length gives 0 for a missing file, so an absent config and an empty one look alike.
         */
        @JvmStatic
        fun getConfigSize(context: Context, type: String, name: String): Long = fileFor(context, type, name).length()

        /**
         * Returns false when the file is absent or cannot be removed.
         */
        @JvmStatic
        fun delete(context: Context, type: String, name: String): Boolean = fileFor(context, type, name).delete()

        /**
         * @return the file's text, empty when there is no such file
         */
        @JvmStatic
        fun readText(context: Context, type: String, name: String): String =
            openInput(context, type, name)?.bufferedReader()?.use { it.readText() } ?: ""
    }
}
