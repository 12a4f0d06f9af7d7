/*
 * Reuses the option view with a different layout and an empty setup, so it binds and handles
 * clicks the same way as the plain option view.
 */
package org.lansaza.lib.editor.module.widget

import android.content.Context
import android.util.AttributeSet
import kotlin.jvm.JvmOverloads
import org.lansaza.app.resources.AppResources

class PresetModuleOptionActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PresetModuleOptionView(context, attrs, defStyleAttr) {

    override fun getLayoutResId() =
        AppResources.LayoutRes.k_preset_editor_module_option_action

    override fun setup() {}

}
