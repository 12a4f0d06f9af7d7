package org.lansaza.lib.extensions

import android.content.Context
import org.lansaza.lib.utils.OptionLabel

/**
 * The label shown for an option: its string resource when the enum has one, else its name.
 */
fun Enum<*>.toLabel(context: Context): String = (this as? OptionLabel)?.label(context) ?: name
