/*
 * Public entry point that wraps one NotifyManager and is obtained through the companion
 * LazyWithArg. Methods that take an id default to notification id 1 and forward to the manager.
 * handleClick sends an unconfigured id to the editor and a configured one to the manager's touch
 * handling. Foreground-service changes are submitted as tasks to the "notify_manager" ValueStream.
 * updateForService uses ServiceConfig to choose between keeping the service in the foreground with
 * updates and stopping the foreground while returning FLAG_UPDATE_NONE.
 */
package org.lansaza.lib.notify

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import java.io.File
import org.lansaza.config.ServiceConfig
import org.lansaza.lib.KContext
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.tasks.TaskBody
import org.lansaza.lib.tasks.TaskRequest
import org.lansaza.lib.tasks.ValueStream
import org.lansaza.lib.utils.LazyWithArg

@RequiresApi(23)
class NotifyPresenter
private constructor(c: Context) {
    private val context: Context = c.applicationContext
    private val manager: NotifyManager
    private val updates: ValueStream<Int> = ValueStream.get("notify_manager")

    init {
        manager = NotifyManager(context)
        KLog.info(logTag(), "Notify presenter created $this")
    }

    // Always 1; it is the default for every id parameter and the id passed to startForeground.
    val notificationId: Int
        get() = 1

    // Creates the manager's item for the id if it does not exist yet.
    private val notification: Notification
        get() = manager.getNotification(notificationId)

    private fun requestUpdate(notificationId: Int) {
        manager.requestUpdate(notificationId)
    }

    fun getArchive(notificationId: Int = this.notificationId): File? {
        return manager.getArchive(notificationId)
    }

    fun isEnabled(notificationId: Int = this.notificationId): Boolean {
        return manager.isEnabled(notificationId)
    }

    @WorkerThread
    fun loadArchive(notificationId: Int = this.notificationId, fileName: String? = null) {
        manager.loadArchive(notificationId, fileName)
    }

    fun handleClick(data: Intent?) {
        // id is null only when data is null; a missing extra yields 0, which is rejected the same
        // way.
        val id = data?.getIntExtra("org.lansaza.extra.notificationId", 0)

        if (data == null || id == 0) {
            KLog.warn(logTag(), "Click activity called with invalid widget ID")
            return
        }

        // isEnabled reports isConfigured, so an unconfigured id opens the editor with a
        // RenderState that carries the id.
        if (!isEnabled(id!!)) {
            val ci = KContext.RenderState()
            ci.setWidgetId(id)
            context.startActivity(KAppUtils.createEditorIntent(context, ci))
        } else {
            manager.handleTouchIntent(data, id)
        }
    }

    fun setEnabled(notificationId: Int = this.notificationId, enabled: Boolean = true) {
        manager.setEnabled(notificationId, enabled)
    }

    @WorkerThread
    fun setForegroundServiceEnabled(service: Service, enable: Boolean, force: Boolean = false) {
        // The task name encodes both arguments, for example "set_foreground_false_force_true".
        updates.submit(TaskRequest("set_foreground_${enable}_force_${force}", TaskBody {
            val id = notificationId
            if (enable || force) {
                KLog.debug(logTag(), "fg service enabled $enable [force:$force]")
            }
            // When force is set, the service always enters the foreground first with the
            // notification enabled; if enable is false it then waits 500 ms before the stop branch
            // below runs.
            if (force) {
                setEnabled(id, true)
                service.startForeground(id, notification)
                if (!enable) {
                    try {
                        Thread.sleep(500)
                    } catch (ignored: Exception) {

                    }

                }
            }

            // Stays in the foreground only when enable is set and notifications are on in the
            // config, and it skips a second startForeground when force already made that call.
            // Otherwise it stops the foreground (DETACH on API 24+) and disables the id, which
            // cancels the notification.
            if (enable && ServiceConfig.get(service).isNotificationEnabled) {
                if (!force) {
                    setEnabled(id, true)
                    service.startForeground(id, notification)
                }

            } else {
                if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                } else {
                    service.stopForeground(true)
                }
                setEnabled(id, false)
            }
        }, force))
    }

    @WorkerThread
    fun addFlags(flags: UpdateFlags, notificationId: Int = 0): UpdateFlags {
        // Updates all notifications when the id is 0, and returns the flags unchanged.
        manager.update(flags, notificationId, false)
        return flags
    }

    @WorkerThread
    fun updateForService(flags: UpdateFlags, service: Service, forceOnBackground: Boolean = false): UpdateFlags {
        val config = ServiceConfig.get(context)
        // config.notifyDelay is passed to ValueStream.schedule as its first argument.
        requestUpdate(config.notifyDelay)

        // Will allow updates to the notification
        return if (config.isNotificationEnabled) {
            if (forceOnBackground) {
                setForegroundServiceEnabled(service, true, false)
            }
            addFlags(flags, 0)

            // Stops the fg service, force starting it first when required, and skips updates
        } else {
            // For example, forceOnBackground true on a battery-optimizable config gives force
            // true, so the service briefly enters the foreground before it is stopped.
            val force = forceOnBackground && config.isBatteryOptimizable
            setForegroundServiceEnabled(service, false, force)
            UpdateFlags.FLAG_UPDATE_NONE
        }
    }

    // The constructor is private, so instances come only from this companion, which is built on
    // the constructor reference.
    companion object : LazyWithArg<NotifyPresenter, Context>(::NotifyPresenter)

}
