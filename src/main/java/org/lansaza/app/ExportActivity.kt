/*
 * Collects preset metadata in a form, prefilled from intent extras or from the values saved after
 * the last export, and writes the chosen render module to a file. The title field drives both the
 * file name preview, through the text watcher, and the validation that gates the export button.
 * Export needs storage permission, then runs thumbnail creation and writing on a background
 * scheduler and returns to the main thread. Success saves the entered values and finishes with
 * RESULT_OK; failure logs the error, shows a dialog and re-enables the form.
 */
package org.lansaza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.RequiresPermission
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.rengwuxian.materialedittext.MaterialEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import org.lansaza.config.BillingConfig
import org.lansaza.lib.KLog
import org.lansaza.lib.R
import org.lansaza.lib.SchedulerProvider
import org.lansaza.lib.editor.PresetManager
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.normalizeString
import org.lansaza.lib.extensions.nullIfBlank
import org.lansaza.lib.extensions.resolveAttrColor
import org.lansaza.lib.permission.AppPermission
import org.lansaza.lib.render.PresetExporter
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.utils.FileHelper
import org.lansaza.lib.utils.PermissionUtils

class ExportActivity : ThemedActivity() {

    private val titleTextWatcher by lazy { TitleTextWatcher(this) }
    private val titleValidator by lazy { TitleValidator(this, getString(R.string.export_edit_title_validate_error)) }
    private val emailValidator by lazy { EmailValidator(getString(R.string.export_edit_email_validate_error))  }

    /**
     * Each of these is backed by a string preference under its key, so values saved after a
     * successful export prefill the next form when the intent has no extra.
     */
    private var lastUsedPresetTitle: String by KActivity.StringPreference(lastPresetTitleKey)
    private var lastUsedPresetDesc: String by KActivity.StringPreference(lastPresetDescKey)
    private var lastUsedAuthorName: String by KActivity.StringPreference(lastAuthorNameKey)
    private var lastUsedAuthorEmail: String by KActivity.StringPreference(lastAuthorEmailKey)

    override fun getScreenName(): String {
        return "export"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.kw_activity_export_preset)

        VectorDrawableCompat.create(resources, R.drawable.ic_action_close, theme)?.let {
            it.setTint(resolveAttrColor(android.R.attr.textColorSecondary))
            supportActionBar?.setHomeAsUpIndicator(it)
        }

        if (BillingConfig.getInstance(this).isBillingCheckRequired()) {
            findViewById<View>(R.id.edit_pro_warning).visibility = View.GONE
        }

        // getTargetDirectory reads this view back, so its text decides the folder the file is
        // written to.
        findViewById<TextView>(R.id.edit_directory).text = intent.getStringExtra(extraFolder)

        with(findViewById<MaterialEditText>(R.id.edit_title)) {
            // The watcher is added before setText, so setting the initial title also fills the
            // file name preview.
            addTextChangedListener(titleTextWatcher)
            // A null extra falls back to the saved title; createIntent sends null for a blank
            // title.
            setText(intent.getStringExtra(extraPresetTitle) ?: lastUsedPresetTitle)
            addValidator(titleValidator)
            setAutoValidate(true)
        }

        with(findViewById<MaterialEditText>(R.id.edit_description)) {
            // An empty-string extra, sent when a title is given without a description, clears the
            // field instead of restoring the saved description.
            setText(intent.getStringExtra(extraPresetDesc) ?: lastUsedPresetDesc)
        }

        with(findViewById<MaterialEditText>(R.id.edit_author_name)) {
            setText(intent.getStringExtra(extraAuthorName) ?: lastUsedAuthorName)
        }

        with(findViewById<MaterialEditText>(R.id.edit_author_email)) {
            addValidator(emailValidator)
            // As with the description, an empty-string extra sent for an author without an email
            // clears the saved email instead of falling back.
            setText(intent.getStringExtra(extraAuthorEmail) ?: lastUsedAuthorEmail)
            setAutoValidate(true)
        }

        with(findViewById<CheckBox>(R.id.option_readonly)) {
            isChecked = intent.getBooleanExtra(extraReadonly, false)
            // Checking the box only shows a dialog; isReadOnly reads the checked state at export
            // time, where it turns on compression.
            setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    PermissionUtils.showExportReadOnlyDialog(context)
                }
            }
        }

        findViewById<TextView>(R.id.toolbar_export)?.setOnClickListener {
            // An invalid title focuses the title field and nothing is exported.
            if (!findViewById<MaterialEditText>(R.id.edit_title).validate()) {
                findViewById<MaterialEditText>(R.id.edit_title).requestFocus()
            } else {
                val permission = AppPermission.EXTERNAL_STORAGE
                if (permission.isGranted(this)) {
                    exportPreset()
                } else {
                    // exportPreset is not called from this branch, only the permission request is
                    // made.
                    PermissionUtils.requestPermissionWithCallback(this, permission)
                }
            }
        }
    }

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private fun exportPreset() {
        // Metadata is captured here, before the background work; the target directory and file
        // name are not, they are read from the views inside the callable.
        val exporter = PresetExporter.Builder(getModule())
                .setCompress(isReadOnly())
                .setTitle(getPresetTitle())
                .setDescription(getDescription())
                .setAuthor(getAuthorName())
                .setEmail(getAuthorEmail())
                .build()

        setExporting(true)

        Single.fromCallable {
            exporter.createDefaultThumbnails()
            // Any exception from thumbnail creation, opening the file or writing goes to the error
            // callback below.
            exporter.export(FileOutputStream(File(getTargetDirectory(), getFileName())))
        }
            .subscribeOn(SchedulerProvider.backgroundScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The saved defaults are read again from the views, after the export has
                    // finished.
                    setResult(Activity.RESULT_OK)
                    lastUsedPresetTitle = getPresetTitle()
                    lastUsedPresetDesc = getDescription()
                    lastUsedAuthorName = getAuthorName()
                    lastUsedAuthorEmail = getAuthorEmail()
                    finish()
                },
                { error ->
                    KLog.error(logTag(), "Export error", error)
                    PermissionUtils.showErrorDialog(this, error)
                    // Restoring the form lets the user correct the input and press export again.
                    setExporting(false)
                }
            )
    }

    /**
     * Swaps the export button for a progress indicator and dims the form to 30% opacity while
     * active.
     */
    private fun setExporting(active: Boolean) {
        if (active) {
            findViewById<View>(R.id.toolbar_export).visibility = View.GONE
            findViewById<View>(R.id.toolbar_progress).visibility = View.VISIBLE
            findViewById<View>(R.id.export_form).alpha = 0.3f
        } else {
            findViewById<View>(R.id.toolbar_export).visibility = View.VISIBLE
            findViewById<View>(R.id.toolbar_progress).visibility = View.GONE
            findViewById<View>(R.id.export_form).alpha = 1f
        }
    }


    private fun getModuleId(): String? {
        return intent.getStringExtra(extraModuleId)
    }

    /**
     * Looks the module up by the id extra in the current render preset, falling back to the root
     * module when findModule returns null.
     */
    private fun getModule(): RenderModule {
        return PresetManager.getInstance(this).renderPreset.rootModule.findModule(getModuleId())
                ?: PresetManager.getInstance(this).renderPreset.rootModule
    }

    internal fun getExtension(): String {
        // The fallback applies only when the extra is missing; TitleValidator also measures this
        // extension on its own.
        return intent.getStringExtra(extraExtension) ?: ".err"
    }

    private fun getStoragePath(): String {
        // Throws a NullPointerException if the extra is missing; createIntent always sets it.
        return intent.getStringExtra(extraExtStoragePath)!!
    }

    private fun getTargetDirectory(): File {
        return File(getStoragePath(), findViewById<TextView>(R.id.edit_directory).text.toString())
    }

    internal fun getFileName(): String {
        // Both the preview and TitleValidator call this, so cleanFileName decides what counts as a
        // valid title.
        return FileHelper.cleanFileName(getPresetTitle(), getExtension())
    }

    private fun getPresetTitle(): String {
        return findViewById<EditText>(R.id.edit_title).editableText.toString().normalizeString()
    }

    private fun getDescription(): String {
        return findViewById<EditText>(R.id.edit_description).editableText.toString().trim()
    }

    private fun getAuthorName(): String {
        return findViewById<EditText>(R.id.edit_author_name).editableText.toString().trim()
    }

    private fun getAuthorEmail(): String {
        return findViewById<EditText>(R.id.edit_author_email).editableText.toString().trim()
    }

    private fun isReadOnly(): Boolean {
        return findViewById<CheckBox>(R.id.option_readonly).isChecked
    }

    override fun onThemeApplied() { }

    /**
     * Holds the preference keys, the intent extra names and the email pattern shared with
     * EmailValidator, plus the factory for the launch intent.
     */
    companion object ExportIntentFactory {
        private const val lastPresetTitleKey = "last_preset_title"
        private const val lastPresetDescKey = "last_preset_desc"
        private const val lastAuthorNameKey = "last_author_name"
        private const val lastAuthorEmailKey = "last_author_email"

        private const val extraModuleId = "kustom.export.extra.MODULE_ID"
        private const val extraExtStoragePath = "kustom.export.extra.EXT_STORAGE_PATH"
        private const val extraFolder = "kustom.export.extra.FOLDER"
        private const val extraExtension = "kustom.export.extra.EXTENSION"
        private const val extraPresetTitle = "kustom.export.extra.PRESET_TITLE"
        private const val extraReadonly = "kustom.export.extra.READONLY"
        private const val extraPresetDesc = "kustom.export.extra.PRESET_DESC"
        private const val extraAuthorName = "kustom.export.extra.AUTHOR_NAME"
        private const val extraAuthorEmail = "kustom.export.extra.AUTHOR_EMAIL"
        /**
         * Only lowercase classes are used; EmailValidator lowercases input first, so uppercase
         * addresses still match.
         */
        internal const val emailPattern = "[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}"

        fun createIntent(
            pkg: String,
            moduleId: String,
            basePath: String,
            presetFolder: String,
            presetExtension: String,
            title: String?,
            desc: String? = "",
            authorName: String? = "",
            authorEmail: String? = "",
            readonly: Boolean = false
        ): Intent {
            val intent = Intent("org.lansaza.EXPORT_PRESET")
            intent.setPackage(pkg)
            intent.putExtra(extraModuleId, moduleId)
            intent.putExtra(extraExtStoragePath, basePath)
            intent.putExtra(extraFolder, presetFolder)
            intent.putExtra(extraExtension, presetExtension)
            // Blank titles become null so the activity falls back to the last used title.
            intent.putExtra(extraPresetTitle, title.nullIfBlank())
            // An empty value overrides the last used one only when a title or author is given
            intent.putExtra(extraPresetDesc, desc.nullIfBlank() ?: if (title.isNullOrBlank()) null else "")
            intent.putExtra(extraAuthorName, authorName.nullIfBlank())
            // With authorName "Ann" and authorEmail "", the extra is "", which clears the saved
            // email; with authorName null it is null, so the saved email is reused.
            intent.putExtra(extraAuthorEmail, authorEmail.nullIfBlank() ?: if (authorName.isNullOrBlank()) null else "")
            intent.putExtra(extraReadonly, readonly)
            return intent
        }
    }
}
