/*
 * Holds one lazily created editor preferences object for notifications. It never uses a
 * transparent background and previews on the notification style's default background.
 */
package org.lansaza.lib

import android.content.Context
import org.lansaza.lib.options.PreviewBg
import org.lansaza.lib.render.PresetStyle

class NotificationContext(context: Context) : EditorPrefs(context) {
    companion object {
        @Volatile
        private var instance: NotificationContext? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from creating two instances. Any
         * context passed after the first call is ignored.
         */
        fun getOrCreate(context: Context): NotificationContext {
            if (NotificationContext.Companion.instance != null) {
                return NotificationContext.Companion.instance!!
            }
            synchronized(this) {
                if (NotificationContext.Companion.instance != null) {
                    return NotificationContext.Companion.instance!!
                }
                NotificationContext.Companion.instance = NotificationContext(context)
                return NotificationContext.Companion.instance!!
            }
        }
    }

    override fun isTransparentBg(): Boolean = false

    override fun getPreviewBg(): PreviewBg = PresetStyle.NOTIFICATION.defaultPreviewBg
}
