/*
 * Presents a form for defining a global variable, or viewing and editing an existing one, and
 * hands the built GlobalVar to the callback when OK is pressed. The spinner choice decides which
 * extra field groups are visible: number range, list entries, or the two auto on/off switch views.
 * The constructor inflates the layout, registers the title watcher and spinner listener, and
 * builds the dialog with OK disabled. populate optionally fills the form and locks title and type,
 * and show applies the stored enabled state before displaying. submit reads every value through
 * computed getters, so defaults are applied at the moment OK is pressed.
 */
package org.lansaza.lib.editor.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Locale
import org.lansaza.lib.options.GlobalType
import org.lansaza.lib.render.GlobalVar
import org.lansaza.lib.utils.EnumOptionUtils

class GlobalVarDialog(context: Context?, private val globalVarDialogCallback: GlobalVarDialogCallback) : TextWatcher,
    AdapterView.OnItemSelectedListener {

    private val rootView: View
    /**
     * Holds the OK-button state that show applies; it starts false and only populate sets it to
     * true.
     */
    private var valid: Boolean
    private val titleField: EditText
    private val descriptionField: EditText
    private val minField: EditText
    private val maxField: EditText
    private val entriesField: EditText
    private val typeSpinner: Spinner
    private val autoOnSwitch: GlobalVarSwitchModeView
    private val autoOffSwitch: GlobalVarSwitchModeView
    private val dialog: MaterialDialog
    private var globalVar: GlobalVar? = null

    private val entries: String
        get() = entriesField.editableText.toString()

    private val lowerCaseTitle: String
        get() = titleField.editableText.toString().lowercase(Locale.getDefault())

    /**
     * Falls back to 720 when the field is blank or not an integer, for example "abc" gives 720.
     */
    private val max: Int
        get() = maxField.editableText.toString().toIntOrNull() ?: 720

    /**
     * Clamps a parsed value to at most max - 1, so max "10" with min "50" yields 9; a blank or
     * non-numeric field yields 0.
     */
    private val min: Int
        get() = minField.editableText.toString().toIntOrNull()?.coerceAtMost(max - 1) ?: 0

    private val title: String
        get() = titleField.editableText.toString()

    /**
     * Maps the spinner position to an enum constant by index, so the spinner's label order must
     * match the order returned by EnumOptionUtils.getLabels for the same class.
     */
    private val selectedType: GlobalType
        get() = EnumOptionUtils.getEnumConstant(
            GlobalType::class.java.name,
            typeSpinner.selectedItemPosition
        ) as GlobalType

    interface GlobalVarDialogCallback {
        fun onGlobalVarSaved(globalVar: GlobalVar)
    }

    init {
        // The non-null assertion throws immediately if a null context is passed.
        val builder = MaterialDialog.Builder(context!!)
        rootView = View.inflate(context, org.lansaza.lockscreen.R.layout.kw_dialog_global_add, null)
        val labels = EnumOptionUtils.getLabels(context, GlobalType::class.java.name)
        this.valid = false
        this.titleField = rootView.findViewById(org.lansaza.lockscreen.R.id.edit_title)
        this.descriptionField = rootView.findViewById(org.lansaza.lockscreen.R.id.edit_description)
        this.minField = rootView.findViewById(org.lansaza.lockscreen.R.id.edit_min)
        this.maxField = rootView.findViewById(org.lansaza.lockscreen.R.id.edit_max)
        this.entriesField = rootView.findViewById(org.lansaza.lockscreen.R.id.edit_entries)
        this.autoOnSwitch = rootView.findViewById(org.lansaza.lockscreen.R.id.switch_auto_on)
        this.autoOffSwitch = rootView.findViewById(org.lansaza.lockscreen.R.id.switch_auto_off)
        // Lets typing in the title toggle the OK button through onTextChanged.
        titleField.addTextChangedListener(this)
        typeSpinner = rootView.findViewById<View>(org.lansaza.lockscreen.R.id.edit_type) as Spinner
        typeSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels)
        typeSpinner.prompt = labels[0]
        typeSpinner.onItemSelectedListener = this
        // Range and entries groups start hidden; onItemSelected reveals whichever one matches the
        // chosen type.
        rootView.findViewById<View>(org.lansaza.lockscreen.R.id.min_max).visibility = View.GONE
        rootView.findViewById<View>(org.lansaza.lockscreen.R.id.entries).visibility = View.GONE
        builder.customView(rootView, false)
            .title(org.lansaza.lockscreen.R.string.global_add_dialog_title)
            .cancelable(true)
            .negativeText(android.R.string.cancel)
            .positiveText(android.R.string.ok)
            .onPositive { _, _ -> this.submit() }
        this.dialog = builder.build()
        // OK starts disabled because valid is still false, so an empty title cannot be submitted.
        this.dialog.getActionButton(DialogAction.POSITIVE).isEnabled = this.valid
    }

    /**
     * Runs from the positive-button handler and builds the variable from the current field
     * contents.
     */
    private fun submit() {
        val type = selectedType
        // Passes the title both lowercased with the default locale and exactly as typed.
        val varBuilder = GlobalVar.Builder(lowerCaseTitle, title, type, descriptionField.text.toString())
        // Only the fields for the chosen type are set; all others keep the builder's defaults.
        when (type) {
            GlobalType.NUMBER -> {
                varBuilder.minValue = min
                varBuilder.maxValue = max
            }
            GlobalType.LIST -> {
                varBuilder.entries = entries
            }
            GlobalType.SWITCH -> {
                varBuilder.onMode = autoOnSwitch.mode
                varBuilder.onTimer = autoOnSwitch.timer
                varBuilder.onFormula = autoOnSwitch.formula
                varBuilder.offMode = autoOffSwitch.mode
                varBuilder.offTimer = autoOffSwitch.timer
                varBuilder.offFormula = autoOffSwitch.formula
            }
            else -> {
                // No special fields
            }
        }
        globalVarDialogCallback.onGlobalVarSaved(varBuilder.build())
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    @SuppressLint("SetTextI18n")
    fun populate(gv: GlobalVar): GlobalVarDialog {
        globalVar = gv
        this.valid = true
        this.dialog.getActionButton(DialogAction.POSITIVE).isEnabled = this.valid
        // Detaches the watcher before setText so filling the title does not re-run onTextChanged,
        // and the title cannot be edited afterwards.
        titleField.removeTextChangedListener(this)
        titleField.isEnabled = false
        titleField.setText(gv.title)
        descriptionField.setText(gv.description)
        typeSpinner.setSelection(gv.type.ordinal)
        // Called directly so the matching field groups appear at once instead of waiting for the
        // spinner's own listener callback; selectedType already reads the position set just above.
        this.onItemSelected(null, null, gv.type.ordinal, 0)
        typeSpinner.isEnabled = false
        if (gv.type === GlobalType.LIST) {
            entriesField.setText(gv.entries)
        } else if (gv.type === GlobalType.NUMBER) {
            minField.setText(gv.min.toString())
            maxField.setText(gv.max.toString())
        }
        if (gv.type === GlobalType.SWITCH) {
            autoOnSwitch.setValues(gv.onMode, gv.onTimer, gv.onFormula)
            autoOffSwitch.setValues(gv.offMode, gv.offTimer, gv.offFormula)
        }
        return this
    }

    fun show() {
        // Re-applies valid, so a populated dialog opens with OK enabled even though the title
        // watcher was removed.
        this.dialog.getActionButton(DialogAction.POSITIVE).isEnabled = this.valid
        this.dialog.show()
    }

    /**
     * Ignores its arguments and reads selectedType, which lets populate call it with null views.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val type = selectedType
        rootView.findViewById<View>(org.lansaza.lockscreen.R.id.min_max).visibility =
            if (type == GlobalType.NUMBER) View.VISIBLE else View.GONE
        rootView.findViewById<View>(org.lansaza.lockscreen.R.id.entries).visibility =
            if (type == GlobalType.LIST) View.VISIBLE else View.GONE
        autoOnSwitch.visibility = if (type == GlobalType.SWITCH) View.VISIBLE else View.GONE
        autoOffSwitch.visibility = if (type == GlobalType.SWITCH) View.VISIBLE else View.GONE
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Enables OK once the title has at least one character, whitespace included, and disables
        // it when the title is empty.
        this.dialog.getActionButton(DialogAction.POSITIVE).isEnabled = s.isNotEmpty()
    }
}
