/*
 * Keeps one NotifyItem per notification id and posts the notifications they build to the system
 * NotificationManager. Archive loads, touch handling and notification refreshes are sent as named
 * TaskRequests to the "notify_manager" ValueStream, and init only logs that stream's results.
 * setEnabled and loadArchive create items on demand and then call update. update registers the
 * channel first on API 26+, then posts every enabled item whose id matches, where 0 matches all.
 * The channel is built once and reused, and its lockscreen visibility is reapplied from
 * ServiceConfig on every update.
 */
package org.lansaza.lib.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import io.reactivex.disposables.Disposable
import java.io.File
import org.lansaza.config.ServiceConfig
import org.lansaza.lib.DisplayInfo
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.ContentBroker
import org.lansaza.lib.content.request.ContentRequest
import org.lansaza.lib.core.R
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.proxy.core.ProxyManager
import org.lansaza.lib.tasks.TaskBody
import org.lansaza.lib.tasks.TaskRequest
import org.lansaza.lib.tasks.ValueStream

@RequiresApi(23)
internal class NotifyManager(c: Context) {

    private val context: Context = c.applicationContext
    /**
     * Keyed by the same id that is passed to NotificationManager.notify and cancel; nothing here
     * removes entries.
     */
    private val notifications: HashMap<Int, NotifyItem> = HashMap()
    /**
     * Uses the same stream name that NotifyPresenter passes to ValueStream.get.
     */
    private val updates: ValueStream<Int> = ValueStream.get("notify_manager")
    private val subscription: Disposable
    // Kept untyped so that NotificationChannel is only touched on API 26+
    private var channel: Any? = null

    init {
        // Results are only logged: a result is logged when its elapsed time is above 0, with null
        // counted as 0, and errors are logged with their cause message.
        subscription = updates.observerOn().subscribe(
            { result ->
                if ((result.elapsed() ?: 0) > 0) {
                    KLog.debug(logTag(), "Performed ${result.taskName()} in ${result.elapsed()} secs")
                }
            },
            { err -> KLog.debug(logTag(), "Error $err ${err.cause?.message}") }
        )
    }

    /**
     * Read from ServiceConfig on each access, so a changed tag or visibility takes effect at the
     * next channel creation or update.
     */
    private val channelId: String
        get() = ServiceConfig.get(context).notificationTag

    private val channelVisibility: Int
        get() = ServiceConfig.get(context).notifyVisibility.channelVisibility

    @RequiresApi(26)
    private fun createChannel(): NotificationChannel {
        val nm = context
        val name = nm.getString(R.string.notification_channel_name)
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
        channel.lockscreenVisibility = channelVisibility
        channel.description = context.getString(R.string.notification_channel_description)
        return channel
    }

    @RequiresApi(26)
    private fun getChannel(): NotificationChannel {
        // The channel is created only once; later calls return the same object, which update then
        // mutates and registers again.
        if (channel == null) {
            channel = createChannel()
        }
        return channel as NotificationChannel
    }

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun getOrCreateNotification(notificationId: Int): NotifyItem {
        // Creates the item on first use; below API 26 it is given a null channel.
        if (!notifications.containsKey(notificationId)) {
            synchronized(notifications) {
                KLog.info(logTag(), "Creating notification $notificationId")
                val item = NotifyItem(
                    context,
                    notificationId,
                    if (KAppUtils.isSdkAtLeast(26)) getChannel() else null)
                notifications[notificationId] = item
            }
        }

        // The entry either existed already or was inserted above.
        return this.notifications[notificationId]!!
    }

    /**
     * Adds every item's flags into a new UpdateFlags; with no items the result stays empty.
     */
    private fun combineUpdateFlags(): UpdateFlags {
        val flags = UpdateFlags()
        for (n in notifications.values) {
            flags.add(n.getUpdateFlags())
        }
        return flags
    }

    fun isEnabled(notificationId: Int): Boolean {
        // Returns false for an unknown id without creating an item, and reports isConfigured
        // rather than isEnabled.
        return notifications[notificationId]?.isConfigured() ?: false
    }

    fun setEnabled(notificationId: Int, enabled: Boolean) {
        val n = getOrCreateNotification(notificationId)
        // Acts only on a real change: enabling a configured item whose archive is not loaded
        // queues loadArchive with a null file name, then runs a non-forced update of all
        // notifications.
        if (enabled != n.isEnabled()) {
            n.setEnabled(enabled)
            if (enabled) {
                if (n.isConfigured() && !n.isLoaded()) {
                    loadArchive(notificationId, null)
                }
                update(UpdateFlags.FLAG_UPDATE_NONE, 0, false)
            }
        }
        // The cancel runs on every disable call, even when the item was already disabled, and any
        // exception it throws is ignored.
        if (!enabled) {
            try {
                notificationManager.cancel(notificationId)
            } catch (e: Exception) {
                // Do Nothing
            }

        }
    }

    fun getNotification(notificationId: Int): Notification {
        return getOrCreateNotification(notificationId).getNotification()
    }

    fun getArchive(notificationId: Int): File? {
        return notifications[notificationId]?.getArchive()
    }

    @WorkerThread
    fun handleTouchIntent(intent: Intent, notificationId: Int) {
        val moduleId = intent.getStringExtra("org.lansaza.notify.extra.module_id")
        KLog.debug(logTag(), "Click notification %d, module %s", notificationId, moduleId)
        // On the stream, the item's touch flags first refresh only this notification with force.
        // The flags are then cleared and refilled with ContentRequest's pending flags; if any
        // remain, all notifications get a non-forced update. With no module id, nothing happens.
        updates.submit(TaskRequest("touch", TaskBody {
            val updateFlags = UpdateFlags()

            if (!moduleId.isNullOrEmpty()) {
                val itemFlags = notifications[notificationId]?.handleTouch(moduleId)
                updateFlags.add(itemFlags)

                if (!updateFlags.isEmpty()) {
                    update(updateFlags, notificationId, true)

                    updateFlags.clear()
                    ContentRequest.addPendingFlags(context, updateFlags)

                    if (!updateFlags.isEmpty()) {
                        update(updateFlags, 0, false)
                    }
                }
            }
        }))

    }

    @WorkerThread
    fun loadArchive(notificationId: Int, fileName: String? = null) {
        if (getOrCreateNotification(notificationId).isConfigured()) {
            KLog.info(logTag(), "Loading archive: $fileName on notification $notificationId")
            // The task name carries the id and file name, so id 1 with no file gives
            // "1_load_null". After the load, the combined flags go to DisplayInfo, the proxy is
            // refreshed if one is available, and the content broker is asked for an update.
            // Finally every notification is updated with force.
            updates.submit(TaskRequest("${notificationId}_load_$fileName", TaskBody {
                getOrCreateNotification(notificationId).loadArchive(fileName)
                DisplayInfo.getInstance(context).addFlags(combineUpdateFlags())
                if ((KAppUtils.isProxyAvailable())) {
                    ProxyManager.getInstance(context).refresh()
                }
                (BrokerManager.getInstance(context).get(BrokerType.CONTENT) as ContentBroker).requestUpdate()
                update(UpdateFlags.FLAG_UPDATE_NONE, 0, force = true)
            }))
        } else {
            // When the item is not configured, nothing is loaded and only a non-forced update of
            // all notifications is queued.
            update(UpdateFlags.FLAG_UPDATE_NONE, 0, force = false)
        }
    }


    fun requestUpdate(notificationId: Int) {
        updates.schedule(notificationId, "update_")
    }

    @WorkerThread
    fun update(updateFlags: UpdateFlags, notificationId: Int = 0, force: Boolean = false) {
        val manager = notificationManager
        // The channel is registered on the calling thread before the task is queued, so the
        // current visibility is already in place when the notify calls run.
        if (KAppUtils.isSdkAtLeast(26)) {
            getChannel().lockscreenVisibility = channelVisibility
            manager.createNotificationChannel(getChannel())
        }

        updates.submit(TaskRequest("update_$notificationId", TaskBody {
            notifications
                    .filter { notificationId == 0 || it.key == notificationId }
                    .forEach {
                        val item = it.value
                        if (item.isEnabled()) {
                            val notification = item.update(updateFlags)
                            if (notification != null) {
                                // The notification's visibility is set to match the channel's
                                // lockscreen visibility.
                                notification.visibility = channelVisibility
                                manager.notify(it.key, notification)
                            }
                        }
                    }
        }, force))


    }
}
