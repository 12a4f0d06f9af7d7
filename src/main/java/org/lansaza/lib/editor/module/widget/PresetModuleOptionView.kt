/*
 * Shows one preset module option as a MaterialButton, which carries the option's title and, when
 * present, its icon. The button is inflated from a layout that subclasses may swap. bind records
 * the option, and the click listener reads the recorded option at tap time. Clicks therefore
 * report the most recently bound option and do nothing after clear.
 */
package org.lansaza.lib.editor.module.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.d0
import androidx.annotation.i_2
import com.google.android.material.button.MaterialButton
import kotlin.jvm.JvmOverloads
import org.lansaza.app.resources.AppResources
import org.lansaza.lib.editor.module.data.PresetModuleOption
import android.widget.FrameLayout

open class PresetModuleOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var option: PresetModuleOption? = null

    init {
        // This runs during construction, so an overriding getLayoutResId is called before the
        // subclass's own fields are set.
        LayoutInflater.from(context).inflate(getLayoutResId(), this)
    }

    @d0
    protected open fun getLayoutResId() =
        AppResources.LayoutRes.k_preset_editor_module_option

    open fun setup() {}

    @i_2
    open fun clear() {
        option = null
    }

    @i_2
    open fun bind(option: PresetModuleOption) {
        this.option = option
        val view = findViewById<MaterialButton>(AppResources.Ids.module_option_item)
        view.text = option.title
        option.icon?.let {
            view.Y(it)
        } ?: view.V(null)
    }

    open fun setOnOptionClickListener(function: ((PresetModuleOption) -> Unit)?) {
        val view = findViewById<MaterialButton>(AppResources.Ids.module_option_item)
        if (function == null) view.setOnClickListener(null) else
            view.setOnClickListener {
                option?.let(function)
            }
    }
}
