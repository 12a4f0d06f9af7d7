/*
 * Describes notification layouts and derives each one's preset width.
 */
package org.lansaza.lib.options

import org.lansaza.lib.utils.OptionLabel

/**
 * Layout of a preset notification. Styles with a content view show the preset as the notification
 * body, ICON shows it as the large icon.
 */
enum class NotifyStyle(val hasContentView: Boolean, val height: Int) : OptionLabel {
    FULL_NORMAL(true, 64),
    FULL_BIG(true, 256),
    /**
     * ICON gives a 64 by 64 square whatever the screen width, while the full styles take the whole
     * screen width, such as 1080.
     */
    ICON(false, 64);

    /**
     * @return width of the preset for the given screen width: full width, or square for ICON
     */
    fun getWidth(screenWidth: Int): Int = if (hasContentView) screenWidth else height
}
