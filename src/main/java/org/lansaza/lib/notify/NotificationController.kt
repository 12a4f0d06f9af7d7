/*
 * Keeps one PresetNotification per integer id and posts what each builds through the system
 * NotificationManager. Enabling, archive loading, touch handling and redraws are deferred as named
 * tasks on a TaskQueue, whose results and errors are subscribed to and dropped. The id map is
 * shared between callers and queued tasks; inserts and iteration lock on it and iterate over
 * copied snapshots. On Android O and later, a single lazily created channel is handed to each new
 * notification and re-registered with fresh lock-screen visibility before every update.
 */
package org.lansaza.lib.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import org.lansaza.R
import org.lansaza.config.NotificationSettings
import org.lansaza.lib.AppSettings
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.ContentBroker
import org.lansaza.lib.content.cache.MemoryCache
import org.lansaza.lib.content.request.RequestManager
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.taskqueue.Task2
import org.lansaza.lib.taskqueue.TaskBlock
import org.lansaza.lib.taskqueue.TaskQueue

@Suppress("DEPRECATION")
class NotificationController(c: Context) {

    private val context = c.applicationContext
    /**
     * Keyed by notification id; entries are added only by getOrCreateNotification and never
     * removed here.
     */
    private val notifications = HashMap<Int, PresetNotification>()
    private val taskQueue: TaskQueue<Int> = TaskQueue.create("notify_manager")
    private var channel: NotificationChannel? = null

    // Task results and errors are consumed without further handling
    private val subscription: Disposable = taskQueue.observe()
        .subscribe({ }, { })

    private val notificationChannelId: String
        get() {
            return NotificationSettings.getInstance(context).notificationChannelId
        }

    @get:RequiresApi(Build.VERSION_CODES.O)
    private val notificationChannel: NotificationChannel
        get() {
            // Built once and cached; later settings changes reach it only through the visibility
            // reassignment in updateNotifications.
            if (channel == null) {
                channel = createChannel()
            }
            return channel!!
        }

    private val lockscreenVisibility: Int
        get() {
            return NotificationSettings.getInstance(context).notifyVisibility.channelVisibility
        }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(): NotificationChannel {
        val channelName: CharSequence = context.getString(R.string.notification_channel_name)
        val channel = NotificationChannel(
            notificationChannelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.lockscreenVisibility = lockscreenVisibility
        channel.description = context.getString(R.string.notification_channel_description)
        return channel
    }

    fun isActive(id: Int): Boolean {
        // An unknown id yields false without creating an entry, unlike the enable and load paths.
        return notifications[id]?.isCached ?: false
    }

    private val notificationManager: NotificationManager
        private get() = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

    private fun getOrCreateNotification(id: Int): PresetNotification {
        // The check and the insert share one lock, so concurrent callers for the same id receive
        // the same instance.
        synchronized(notifications) {
            if (!notifications.keys.contains(id)) {
                KLog.i(logTag(), "Creating notification $id")
                notifications[id] = PresetNotification(
                    context,
                    id,
                    if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) notificationChannel else null
                )
            }
            return notifications[id]!!
        }
    }

    private fun collectUpdateFlags(): UpdateFlags {
        val flags = UpdateFlags()
        // Copies the values under the lock, so merging each preset's flags happens without holding
        // it.
        for (notification in synchronized(notifications) { notifications.values.toList() }) {
            flags.merge(notification.presetUpdateFlags)
        }
        return flags
    }

    /**
     * The enable path runs only on an actual state change. On that path, a cached notification
     * lacking a preset first gets the default archive (null) and then an unflagged redraw of all
     * ids. Cancelling runs on every disable call, even if already disabled, and any exception from
     * cancel is swallowed.
     */
    fun setNotificationEnabled(id: Int, enabled: Boolean) {
        val notify = getOrCreateNotification(id)

        if (enabled != notify.isEnabled) {
            notify.setEnabled(enabled)

            if (enabled) {
                if (notify.isCached && !notify.hasPreset()) {
                    loadArchive(id, null)
                }
                updateNotifications(UpdateFlags.FLAG_UPDATE_NONE, 0, false)
            }
        }
        if (!enabled) {
            try {
                notificationManager.cancel(id)
            } catch (ex: Exception) {
            }
        }
    }

    fun buildNotification(id: Int): Notification {
        return getOrCreateNotification(id).notification
    }

    fun getNotificationFile(id: Int): File? {
        val notification = notifications[id]
        // Reads the map without creating an entry, so an unknown id gives null.
        return notification?.savePreviewFile()
    }

    fun handleTouch(intent: Intent, id: Int) {
        //Send a click event to the module
        val moduleId = intent.getStringExtra("org.lansaza.notify.extra.module_id")
        // The module id comes from the intent extra; without one the task does nothing.
        taskQueue.submit(Task2("touch", TaskBlock {
            val updateFlags = UpdateFlags()
            if (!moduleId.isNullOrEmpty()) {
                val notification = notifications[id]
                updateFlags.merge(notification?.getModuleUpdateFlags(moduleId))
                if (!updateFlags.isEmpty) {
                    // Redraws only this id, without delay, using the module's flags. The flags
                    // object is then cleared and reused for RequestManager.drainQueue. A non-empty
                    // result triggers a second redraw covering all ids.
                    updateNotifications(updateFlags, id, true)
                    updateFlags.clear()
                    RequestManager.drainQueue(context, updateFlags)
                    if (!updateFlags.isEmpty) {
                        updateNotifications(updateFlags, 0, false)
                    }
                }
            }
        }))
    }

    fun loadArchive(id: Int, archive: String? = null) {
        val notification = getOrCreateNotification(id)
        if (notification.isCached) {
            KLog.i(logTag(), "Loading archive: $archive on notification $id")
            // The task name joins id and archive, e.g. id 1 with no archive gives "1_load_null".
            taskQueue.submit(Task2("${id}_load_$archive", TaskBlock {
                notification.loadPreset(archive)
                // Stores the merged flags of all presets, so the settings reflect every
                // notification and not just this one.
                AppSettings.getInstance(context).setPresetFlags(collectUpdateFlags())
                if (KAppUtils.isMultiProcess()) {
                    MemoryCache.getInstance(context).clearAll()
                }
                (BrokerManager.getInstance(context).getBroker(BrokerType.CONTENT) as ContentBroker).refreshContent()
                // Redraws all ids, ignoring the delay, once content has been refreshed.
                updateNotifications(UpdateFlags.FLAG_UPDATE_NONE, 0, true)
            }))
        } else {
            // A notification that is not cached loads nothing and only gets an unflagged redraw of
            // all ids.
            updateNotifications(UpdateFlags.FLAG_UPDATE_NONE, 0, false)
        }
    }

    fun scheduleUpdate(millis: Int) {
        taskQueue.schedule(millis, "update_")
    }

    /**
     * An id of 0 selects all notifications, e.g. id 0 keeps every key and id 3 keeps only key 3.
     * The channel is refreshed and registered on the calling thread before the task is queued.
     * Disabled entries and null builds are skipped, and the current visibility is also set on each
     * built notification.
     */
    fun updateNotifications(updateFlags: UpdateFlags, id: Int = 0, ignoreDelay: Boolean = false) {
        val manager = notificationManager
        if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            notificationChannel.lockscreenVisibility = lockscreenVisibility
            manager.createNotificationChannel(notificationChannel)
        }
        taskQueue.submit(Task2("update_$id", TaskBlock {
            for ((key, notification) in synchronized(notifications) { notifications.filter { id == 0 || it.key == id } }) {
                if (notification.isEnabled) {
                    val mNotification = notification.buildNotification(updateFlags)
                    if (mNotification != null) {
                        mNotification.visibility = lockscreenVisibility
                        manager.notify(key, mNotification)
                    }
                }
            }
        }, ignoreDelay))
    }
}
