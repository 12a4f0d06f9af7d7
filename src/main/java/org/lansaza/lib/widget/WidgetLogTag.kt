/*
 * Builds the shared log tag for this package from RemoteWidgetRenderer.
 */
package org.lansaza.lib.widget

import org.lansaza.lib.KLog

object WidgetLogTag {
    val TAG: String = KLog.makeLogTag(RemoteWidgetRenderer::class.java)
}
