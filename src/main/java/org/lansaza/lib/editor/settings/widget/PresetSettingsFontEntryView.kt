/*
 * Shows an entry whose value names a font. The value text is shown in the default typeface first.
 * If the lockable entry's raw value is a KFile URI string, the typeface is loaded on the io
 * scheduler and applied on the main thread. fontLoad holds the single pending load, and it is
 * disposed by a rebind or by clearEntry so that a stale font is never applied. If loading fails,
 * the error is logged and the default typeface stays.
 */
package org.lansaza.lib.editor.settings.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.lansaza.app.resources.R
import org.lansaza.lib.KFile
import org.lansaza.lib.KFileManager
import org.lansaza.lib.KLog
import org.lansaza.lib.editor.settings.data.LockableSettingsEntry
import org.lansaza.lib.editor.settings.data.SettingsEntry
import org.lansaza.lib.extensions.logTag

class PresetSettingsFontEntryView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PresetSettingsPropertyEntryView(context, attrs, defStyleAttr) {

    var fontLoad: Disposable? = null

    override fun getContentLayout() = R.layout.k_preset_editor_entry_simple

    override fun bindEntry(entry: SettingsEntry) {
        super.bindEntry(entry)

        // The result is null for non-lockable entries, a null raw value, or strings that are not
        // KFile URIs. In those cases no load starts.
        val fontUri = (entry as? LockableSettingsEntry)?.rawValue?.toString()
            ?.takeIf { KFile.isKfileUriString(it) }
            ?.let { KFile.Builder(it).build() }

        val button = findViewById<MaterialButton>(R.id.settings_entry_value).apply {
            // The typeface is reset first, so a reused view does not show the previous font while
            // loading or when there is no font.
            typeface = Typeface.DEFAULT
            text = entry.value
        }

        if (null != fontUri) {
            // Any earlier load is disposed before the new one starts. Otherwise a slower earlier
            // load could apply its font after this one.
            fontLoad?.takeUnless { it.isDisposed }?.dispose()
            fontLoad = Single.fromCallable { loadTypeface(fontUri) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { typeface ->
                        applyTypeface(button, typeface)
                    },
                    { e ->
                        logLoadError(e)
                    }
                )
        }
    }

    override fun clearEntry() {
        super.clearEntry()
        // Disposing here stops a load that is still running from changing the button after the
        // entry is cleared.
        fontLoad?.takeUnless { it.isDisposed }?.dispose()
    }

    private fun logLoadError(e: Throwable) {
        KLog.e(logTag, "Unable to load font", e)
    }

    private fun applyTypeface(button: MaterialButton, typeface: Typeface) {
        button.typeface = typeface
    }

    /**
     * This runs inside fromCallable on the io thread, so any exception it throws reaches
     * logLoadError.
     */
    private fun loadTypeface(fontUri: KFile) =
        KFileManager.Builder(context).withFile(fontUri).build().loadTypeface(fontUri)

}
