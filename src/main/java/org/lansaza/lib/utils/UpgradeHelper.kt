/*
 * Runs a one-time migration whenever the installed version code has grown since the last recorded
 * upgrade. upgrade compares the release stored in AppSettings with the current version code and
 * calls migratePreferences. It then records the current release and refreshes the notification
 * broker. migratePreferences runs release-gated steps: it copies preview toggles into the editor
 * prefs and carries the dark theme into ConfigManager. If storage permission is granted and the
 * old faves file exists, it also starts a background fave import, where importFaves merges JSON
 * arrays by their description field.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils
import org.lansaza.config.ConfigManager
import org.lansaza.lib.AppSettings
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.NotificationBroker
import org.lansaza.lib.options.Theme
import org.lansaza.lib.permission.AppPermission

object UpgradeHelper {

    private val TAG = KLog.makeLogTag(UpgradeHelper::class.java)

    @JvmStatic
    fun upgrade(context: Context) {
        val appSettings = AppSettings.getInstance(context)

        val lastUpgradeRelease = appSettings.lastUpgradeRelease
        val currentRelease = KAppUtils.getVersionCode(context)

        // A stored value of 0 or below skips everything, including recording the new release. For
        // example, stored 331000000 against current 340000000 falls inside the range and migrates,
        // while equal values do nothing.
        if (lastUpgradeRelease in 1 until currentRelease) {

            KLog.info(TAG, "Upgrading from %d to %d", lastUpgradeRelease, currentRelease)

            migratePreferences(context, lastUpgradeRelease)

            // The release is recorded only after migratePreferences returns, so an exception from
            // the prefs steps propagates before this line and the migration runs again on the next
            // call.
            appSettings.lastUpgradeRelease = currentRelease

            // A failed broker refresh is only logged, since the release has already been recorded
            // by this point.
            try {
                val notificationManager =
                    BrokerManager.getInstance(context).getService(BrokerType.NOTIFICATION) as NotificationBroker
                notificationManager.refresh()
            } catch (e: Exception) {
                KLog.warn(TAG, "Unable to reconnect notification manager: ${e.message}")
            }
        }
    }

    /**
     * Merges entries from the old faves array into the new file, and skips any entry whose
     * description already appears in the new file. For example, if the new file holds A and B and
     * the old one holds B and C, only C is appended and the file is rewritten. If no entry is
     * added, nothing is written. The old file is deleted afterwards in both branches. Any parse,
     * read or write exception is logged before the delete, so the old file stays in place.
     */
    @JvmStatic
    private fun importFaves(context: Context) {
        try {
            val oldFaves = File(KAppUtils.getOrCreateKustomDir(null), "faves.json")
            val newFaves = File(context.getDir("editor", Context.MODE_PRIVATE), "fave_formulas.json")
            if (oldFaves.exists()) {
                if (newFaves.exists()) {
                    var dirty = false
                    val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    val oldFavesParsed = gson.fromJson(oldFaves.readText(), JsonArray::class.java)
                    val newFavesParsed = gson.fromJson(newFaves.readText(), JsonArray::class.java)
                    // Descriptions are collected once before the loop, so duplicates within the
                    // old array are all appended.
                    val newFaveDescriptions = newFavesParsed.map { e ->
                        e.asJsonObject.get("description").asString
                    }
                    for (oldFave in oldFavesParsed) {
                        if (!newFaveDescriptions.contains(oldFave.asJsonObject.get("description").asString)) {
                            KLog.info(TAG, "Importing fave $oldFave")
                            newFavesParsed.add(oldFave)
                            dirty = true
                        }
                    }
                    if (dirty) {
                        val serialized = gson.toJson(newFavesParsed)
                        newFaves.writeText(serialized)
                    }
                } else {
                    oldFaves.copyTo(newFaves, true)
                }
                oldFaves.delete()
            }
        } catch (e: Exception) {
            KLog.warn(TAG, "Unable to move old fave formulas", e)
        }
    }

    /**
     * Fire-and-forget on the IO scheduler: the Disposable is discarded, and errors are handled
     * inside importFaves.
     */
    @JvmStatic
    fun importFavesAsync(context: Context) {
        Completable.fromAction {
            importFaves(context)
        }.subscribeOn(Schedulers.io()).subscribe()

    }

    /**
     * The release gates are separate ifs, not else-ifs, so a very old release runs every
     * applicable step. The fave import check is not gated by release at all.
     */
    fun migratePreferences(context: Context, lastUpgradeRelease: Int) {
        if (lastUpgradeRelease <= 332000000) {
            with(context.getSharedPreferences("preview", Context.MODE_PRIVATE)) {
                val newEditor: SharedPreferences.Editor =
                    context.getSharedPreferences("editor", Context.MODE_PRIVATE).edit()

                // Only true values are carried over into the renamed editor keys; a false or
                // absent old key leaves the new key unset.
                if (contains("toggle_lock") && getBoolean("toggle_lock", false)) {
                    newEditor.putBoolean("preview_toggle_lock", true)
                }

                if (contains("toggle_zoom") && getBoolean("toggle_zoom", false)) {
                    newEditor.putBoolean("preview_toggle_auto_zoom", true)
                }

                if (contains("toggle_hide") && getBoolean("toggle_hide", false)) {
                    newEditor.putBoolean("preview_toggle_hide_unselected", true)
                }

                if (contains("toggle_rotate") && getBoolean("toggle_rotate", false)) {
                    newEditor.putBoolean("preview_toggle_rotate", true)
                }

                if (contains("toggle_gyro") && getBoolean("toggle_gyro", false)) {
                    newEditor.putBoolean("preview_toggle_gyro", true)
                }

                newEditor.apply()
            }
        }

        // Carry the dark theme over from the old editor prefs
        if (lastUpgradeRelease <= 339000000) {
            val old = context.getSharedPreferences("editor", Context.MODE_PRIVATE)
            // StringUtils.equals is null-safe, so a missing theme key simply fails the comparison.
            if (StringUtils.equals(old.getString("theme", null), "dark")) {
                ConfigManager.getInstance(context).setString("settings_theme", Theme.DARK.toString())
            }
        }

        // Import faves from old location
        try {
            // Any exception here is swallowed so the preference migration still counts as done.
            if (AppPermission.STORAGE.isAllGranted(context)) {
                val oldFaves = File(Environment.getExternalStorageDirectory(), "Kustom/faves.json")
                if (oldFaves.exists()) {
                    importFavesAsync(context)
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }
}
