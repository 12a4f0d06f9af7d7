/*
 * Serves as the base for settings rows. It inflates a shared frame and then inflates the
 * subclass's content layout into the frame's content container. bindEntry fills in the icon,
 * title, description and value, and sets the visibility of three toggles for lockable entries.
 * Subclasses report edits through notifyValueChanged, which reaches the callback set by
 * setValueCallback.
 */
package org.lansaza.lib.editor.settings.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import org.lansaza.app.resources.R
import org.lansaza.lib.editor.settings.data.LockableSettingsEntry
import org.lansaza.lib.editor.settings.data.SettingsEntry
import org.lansaza.lib.extensions.bindText

abstract class PresetSettingsEntryView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract fun getContentLayout(): Int

    /**
     * PresetEditorModuleSettings reads this as the top offset for every list item after the first.
     */
    open val topSpacing: Int = 0

    private var entry: SettingsEntry? = null
    private var valueCallback: ((view: View, value: Any) -> Unit)? = null

    init {
        LayoutInflater.from(context).apply {
            inflate(R.layout.k_preset_editor_entry, this@PresetSettingsEntryView)
            // getContentLayout is called from this constructor, before the subclass's own
            // properties are initialised. Overrides must therefore return a value without relying
            // on their fields.
            inflate(getContentLayout(), this@PresetSettingsEntryView.findViewById<FrameLayout>(R.id.settings_entry_content))
        }
    }

    @CallSuper
    open fun bindEntry(entry: SettingsEntry) {
        this.entry = entry

        val icon = entry.icon
        val iconView = findViewById<AppCompatImageView>(R.id.settings_entry_icon)
        // Clearing the image when the icon is null stops a reused view from keeping an earlier
        // entry's icon.
        if (icon != null) {
            iconView.setImageResource(icon)
        } else {
            iconView.setImageDrawable(null)
        }
        findViewById<TextView>(R.id.settings_entry_title).bindText(entry.title)
        findViewById<TextView>(R.id.settings_entry_description).bindText(entry.description)
        // The lookup is null-safe, so a content layout without a value view simply skips this
        // step.
        findViewById<TextView>(R.id.settings_entry_value)?.text = entry.value
        (entry as? LockableSettingsEntry)?.let { e ->
            findViewById<MaterialButton>(R.id.settings_entry_toggle_global).visibility =
                if (e.showGlobalToggle) View.VISIBLE else View.GONE
            // Toggle visibility is only set for LockableSettingsEntry. For other entries, the
            // toggles keep whatever visibility they already had.
            findViewById<MaterialButton>(R.id.settings_entry_toggle_formula).visibility =
                if (e.showFormulaToggle) View.VISIBLE else View.GONE
            findViewById<MaterialButton>(R.id.settings_entry_toggle_lock).visibility =
                if (e.showLockToggle) View.VISIBLE else View.GONE
        }
    }

    protected fun notifyValueChanged(value: Any) {
        // This does nothing when no callback is set. The view passes itself so the receiver can
        // tell which row changed.
        valueCallback?.invoke(this, value)
    }

    open fun setOnEntryClickListener(handler: ((View) -> Unit)?) {
        findViewById<MaterialCardView>(R.id.settings_entry_background).let {
            if (handler == null) {
                it.setOnClickListener(null)
            } else {
                // The handler receives this entry view, not the clicked card.
                it.setOnClickListener { handler(this) }
            }
        }
    }


    open fun setOnValueClickListener(handler: ((View) -> Unit)?) {
        // The value button may be absent from the content layout, in which case nothing is wired.
        findViewById<MaterialButton>(R.id.settings_entry_value)?.let {
            if (handler == null) {
                it.setOnClickListener(null)
            } else {
                it.setOnClickListener { handler(this) }
            }
        }
    }

    @CallSuper
    open fun clearEntry() {
        entry = null
    }

    fun setValueCallback(callback: ((view: View, value: Any) -> Unit)?) {
        this.valueCallback = callback
    }
}
