/*
 * Offers a single presenter, built through the LazyWithArg companion, in front of a
 * NotificationController for a fixed notification id. Most methods forward to the controller with
 * that id as default. handleClick sends a click either to the editor or to the controller's touch
 * handling. setForeground and applyForegroundService tie a Service's foreground state to
 * NotificationSettings, queuing foreground changes on a TaskQueue created under the same name as
 * the controller's.
 */
package org.lansaza.lib.notify

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import org.lansaza.config.NotificationSettings
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.taskqueue.Task2
import org.lansaza.lib.taskqueue.TaskBlock
import org.lansaza.lib.taskqueue.TaskQueue
import org.lansaza.lib.utils.LazyWithArg

class NotificationPresenter private constructor(context: Context) {

    private val context = context.applicationContext
    /**
     * The presenter owns its controller, which is built from the application context.
     */
    private val controller = NotificationController(this.context)
    private val taskQueue: TaskQueue<Int> = TaskQueue.create("notify_manager")

    init {
        KLog.i(logTag(), "Notify presenter created $this")
    }

    private fun buildNotification(): Notification {
        return controller.buildNotification(getNotificationId())
    }

    fun getNotificationFile(notificationId: Int = getNotificationId()): File? {
        return controller.getNotificationFile(notificationId)
    }

    fun getNotificationId(): Int {
        // Every defaulted id parameter in this class resolves to this value.
        return 1
    }

    fun isActive(notificationId: Int = getNotificationId()): Boolean {
        return controller.isActive(notificationId)
    }

    fun loadArchive(notificationId: Int = getNotificationId(), archive: String? = null) {
        controller.loadArchive(notificationId, archive)
    }

    fun handleClick(i: Intent?) {
        // A missing extra falls back to 0, which is rejected the same way as a null intent.
        val notificationId = i?.getIntExtra("org.lansaza.extra.notificationId", 0) ?: 0
        if (i == null || notificationId == 0) {
            KLog.w(logTag(), "Click activity called with invalid widget ID")
            return
        }
        // For an id that is unknown or not cached, the editor opens with that id as the render
        // state's variant, and no touch is sent.
        if (!controller.isActive(notificationId)) {
            val state = KContext.RenderState()
            state.variantIdValue = notificationId
            context.startActivity(KAppUtils.createEditorIntent(context, state))
            return
        }
        controller.handleTouch(i, notificationId)
    }

    fun setNotificationEnabled(notificationId: Int = getNotificationId(), enabled: Boolean = true) {
        controller.setNotificationEnabled(notificationId, enabled)
    }

    /**
     * Helper method to enable/disable the underlying notification
     *
     * @param service A instance of the foreground service
     * @param enabled Whether it should be enabled/disabled
     */
    fun setForeground(service: Service, enabled: Boolean, force: Boolean = false) {
        // The task name encodes both flags. force fills the Task2 slot that updateNotifications
        // fills with ignoreDelay.
        taskQueue.submit(Task2("set_foreground_${enabled}_force_$force", TaskBlock {
            val id = getNotificationId()
            if (force) {
                // A forced call always enters the foreground with a freshly built notification,
                // before enabled is considered.
                setNotificationEnabled(id, true)
                service.startForeground(id, buildNotification())
                // Wait briefly before the foreground state may be stopped below
                if (!enabled) {
                    try {
                        Thread.sleep(500)
                    } catch (ignored: Exception) {
                    }
                }
            }
            if (enabled && NotificationSettings.getInstance(service).shouldShowNotification()) {
                // Skipped when forced, since the block above already started the foreground state.
                if (!force) {
                    setNotificationEnabled(id, true)
                    service.startForeground(id, buildNotification())
                }
            } else {
                if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                    // From Android N, DETACH leaves the posted notification in place. The
                    // setNotificationEnabled call below then cancels it by id.
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                } else {
                    service.stopForeground(true)
                }
                setNotificationEnabled(id, false)
            }
        }, force))
    }

    /**
     * Forces an update of the notifications in the near future
     */
    private fun scheduleUpdate(millis: Int) {
        controller.scheduleUpdate(millis)
    }

    /**
     * Add changes to the renderers to be applied on the next redraw
     *
     * @param updateFlags UpdateFlags object
     * @return the passed UpdateFlags
     */
    fun addUpdateFlags(updateFlags: UpdateFlags, id: Int = 0): UpdateFlags {
        // An id of 0 redraws every notification the controller holds.
        controller.updateNotifications(updateFlags, id)
        return updateFlags
    }

    /**
     * An update is scheduled after timeoutMs on every call. When the notification is hidden and
     * startForeground is requested, force is set only if battery optimisation is required.
     * setForeground then starts the foreground, waits 500 ms and stops it. In that case the result
     * is FLAG_UPDATE_NONE instead of the passed flags.
     */
    fun applyForegroundService(flags: UpdateFlags, service: Service, startForeground: Boolean = false): UpdateFlags {
        val notificationSettings = NotificationSettings.getInstance(context)
        scheduleUpdate(notificationSettings.timeoutMs)
        if (notificationSettings.shouldShowNotification()) {
            if (startForeground) {
                setForeground(service, true)
            }
            return addUpdateFlags(flags)
        } else {
            setForeground(service, false, startForeground && notificationSettings.isBatteryOptimizationRequired())
            return UpdateFlags.FLAG_UPDATE_NONE
        }
    }

    /**
     * The companion receives the private constructor, so instances are created only through
     * LazyWithArg.
     */
    companion object : LazyWithArg<NotificationPresenter, Context>(::NotificationPresenter)
}
