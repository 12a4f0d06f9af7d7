/*
 * Runs a formula editor screen that loads an expression from the launching intent, lets the user
 * edit it, and returns the final text as the activity result. Each text change goes to
 * FormulaEditorViewModel together with the render module named by the intent's module id. The
 * model's result LiveData drives the preview, the bottom hint, the highlights and the chip tips,
 * and its examples LiveData fills a staggered grid of example cards. Chips, hint-bar entries and
 * example cards all edit the same FormulaTextInputLayout, and keyboard visibility switches the
 * screen between the example list and the editing controls.
 */
package org.lansaza.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.textview.MaterialTextView
import org.lansaza.config.DeviceConfig
import org.lansaza.config.SpaceId
import org.lansaza.lib.editor.EditorModules
import org.lansaza.lib.editor.core.widget.TextHintBarLayout
import org.lansaza.lib.editor.formula.data.FormulaData
import org.lansaza.lib.editor.formula.data.FormulaExample
import org.lansaza.lib.editor.formula.data.FormulaExampleEntry
import org.lansaza.lib.editor.formula.data.FormulaResult
import org.lansaza.lib.editor.formula.model.FormulaExampleListAdapter
import org.lansaza.lib.editor.formula.model.FormulaExampleListCallback
import org.lansaza.lib.editor.formula.viewmodel.FormulaEditorViewModel
import org.lansaza.lib.editor.formula.widget.FormulaExampleListCard
import org.lansaza.lib.editor.formula.widget.FormulaTextInputLayout
import org.lansaza.lib.extensions.animateVisibility
import org.lansaza.lib.extensions.applySpan
import org.lansaza.lib.extensions.contextColor
import org.lansaza.lib.extensions.highlightExpression
import org.lansaza.lib.extensions.observeKeyboardVisibility
import org.lansaza.lib.extensions.removeSpans
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.widget.SpacingDecoration

/**
 * **FormulaEditorActivity** implements [FormulaExampleListCallback] using
 * [FormulaEditorViewModel] as data source.
 */
class FormulaEditorActivity : RedesignedThemedActivity(), FormulaExampleListCallback {

    /**
     * Created on first use in setupRecyclerView; passing this registers the activity as the
     * callback, so onExampleSelected and onFilterChanged are called back here.
     */
    private val exampleListAdapter: FormulaExampleListAdapter by lazy { FormulaExampleListAdapter(this) }
    /**
     * Assigned in onCreate once both observers are registered; listeners reach it through safe
     * calls, so they do nothing while it is still null.
     */
    private var viewModel: FormulaEditorViewModel? = null

    override fun getThemeResId(): Int = R.style.KustomTheme_Dark_LightStatusBar

    override val screenName: String
        get() = "formula_editor"

    override fun onDismissed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.k_formula_editor_activity)
        setToolbarTitle(getString(R.string.editor_text_tab_functions))

        // Looked up as nullable, so a layout without an apply button skips this block.
        findViewById<TextView>(R.id.toolbar_button_apply)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { view ->
                onApplyClicked(view)
            }
        }

        // ViewModelProvider returns the same view model across configuration changes, and both
        // observers are bound to this activity's lifecycle.
        val viewModel = ViewModelProvider(this).get(FormulaEditorViewModel::class.java)
            .apply {
                result.observe(this@FormulaEditorActivity) { data ->
                    onStateChanged(data)
                }
                examples.observe(this@FormulaEditorActivity) { formulas ->
                    submitExamples(formulas)
                }
            }
        this.viewModel = viewModel

        // The chip listener searches the latest result's examples for one whose name equals the
        // chip id, asks the data for that example's highlight, and inserts its text with the given
        // start, end and cursor; with no result yet or no match, nothing is inserted.
        findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).apply {

            // Handle text change
            setOnTextChangedListener { text: CharSequence?, position: Int ->
                this@FormulaEditorActivity.viewModel?.updateExpression(loadModule(), text, position)
            }

            // Handle an example formula selection
            setOnChipSelectedListener { id ->
                this@FormulaEditorActivity.viewModel
                    ?.result
                    ?.value
                    ?.data
                    ?.let { data ->
                        data.examples
                            ?.firstOrNull { e -> e.name == id }
                            ?.let { e ->
                                data.findHighlight(e)
                                    ?.let { highlight ->
                                        insertText(highlight.text, highlight.start, highlight.end, highlight.cursor)
                                    }
                            }
                    }
            }

            // Initial expression from the intent; it is null when the caller sent no text.
            editorText = (intent.getStringExtra("org.lansaza.extra.TEXT_EXPRESSION"))
        }

        // Tapping a hint-bar entry inserts that entry into the expression field, which is looked
        // up again by id.
        findViewById<TextHintBarLayout>(R.id.formula_editor_keyboard_hints).apply {
            onEntryClick = {
                this@FormulaEditorActivity.findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).apply {
                    insertText(it)
                }
            }
        }

        val config = DeviceConfig.get(this)
        // The scale factor is truncated to a whole column count, so 2.7 gives 2 columns.
        setupRecyclerView(config.defaultScaleFactor.toInt())

        // Filter formulas according to RenderModule
        loadModule()?.let { module ->
            this.viewModel?.examplesFilterChanged(module.kContext)
        }

        // With the keyboard shown, the example list hides and the button bar, hint bar and tips
        // appear; with it hidden, the reverse happens.
        observeKeyboardVisibility {
            findViewById<RecyclerView>(R.id.listview).animateVisibility(!it)
            findViewById<View>(R.id.formula_editor_button_bar).animateVisibility(it)
            findViewById<TextHintBarLayout>(R.id.formula_editor_keyboard_hints).animateVisibility(it)
            findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).tipsVisibility = if (it) View.VISIBLE else View.GONE

            findViewById<LinearLayout>(R.id.editing_frame).apply {
                // Weight changes only when the frame sits in a LinearLayout; setting layoutParams
                // again makes the new weight take effect, letting the frame fill the free space
                // (weight 1) while typing.
                val lp = layoutParams as? LinearLayout.LayoutParams
                if (lp != null) {
                    lp.weight = if (it) 1f else 0f
                    layoutParams = lp
                }
            }
        }

    }

    /**
     * Applies the entered expression
     */
    private fun onApplyClicked(view: View) {
        // The result carries the edited text, or an empty string when the field has none.
        val intent = Intent()
        intent.putExtra(
            "org.lansaza.extra.VALUE_PICKER_RESULT",
            findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression)
                .editorText?.toString() ?: ""
        )
        setResult(
            Activity.RESULT_OK,
            intent
        )
        // The result is set before finishing so that it reaches the caller.
        finish()
    }

    /**
     * Update UI state when the interpreted formula changes
     */
    private fun onStateChanged(data: FormulaResult?) {
        findViewById<MaterialTextView>(R.id.formula_editor_preview).apply {
            // A null result clears the preview.
            text = data?.preview
        }
        findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).apply {
            // The bottom hint shows a highlighted copy of the interpreted expression.
            bottomHintText = data?.expression?.highlightExpression(this@FormulaEditorActivity)
        }
        // Highlights and tips update only when the result carries data; otherwise the previous
        // ones stay.
        data?.data?.let {
            applyHighlights(it)
            showSuggestions(it.examples)
        }
    }

    /**
     * Submits the examples to the adapter
     */
    private fun submitExamples(list: List<FormulaExampleEntry>) {
        exampleListAdapter.entries = list
    }

    /**
     * Highlight elements on the text
     */
    private fun applyHighlights(data: FormulaData) {
        // A start of 0 skips highlighting entirely, leaving any earlier spans in place; it also
        // works only when the editor text is Spannable.
        if (data.start > 0) {
            (findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).editorText as? Spannable)
                ?.let { text ->
                    text.removeSpans(ForegroundColorSpan::class.java)
                    // Every foreground colour span is removed first, so highlights from an earlier
                    // result do not pile up.
                    val color = R.attr.kColorSecondary
                    text.applySpan(contextColor(color), data.start, data.start)
                    text.applySpan(contextColor(color), data.end, data.end)
                }
        }
    }

    /**
     * Show suggestions on text
     */
    private fun showSuggestions(list: List<FormulaExample>?) {
        // Each tip pairs the example name, which the chip listener later uses as its id, with the
        // formatted text; a null list is passed on as null.
        findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).setTips(list?.map { Pair(it.name, formatExample(it)) })
    }

    /**
     * With replace false, the code is inserted through insertText; with replace true, the whole
     * expression is replaced.
     */
    override fun onExampleSelected(code: String, replace: Boolean) {
        if (!replace) {
            findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).apply {
                insertText(code)
            }
        } else {
            findViewById<FormulaTextInputLayout>(R.id.formula_editor_expression).editorText = code
        }
    }

    /**
     * The filter goes to the view model with the module's kContext; without a module, the filter
     * is ignored.
     */
    override fun onFilterChanged(filter: String?) {
        loadModule()?.let { module ->
            viewModel?.examplesFilterChanged(module.kContext, filter)
        }
    }

    /**
     * Setups the layout manager
     */
    private fun setupRecyclerView(spanCount: Int) {
        // Both dimensions are truncated to whole pixels.
        val spacing = resources.getDimension(R.dimen.k_size_card_list_default_spacing).toInt()
        val margin = resources.getDimension(R.dimen.k_default_left_right_margin).toInt()

        findViewById<RecyclerView>(R.id.listview).apply {
            layoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
            adapter = exampleListAdapter
            // Spacing is applied to every item except a FormulaExampleListCard whose noMargin is
            // set.
            addItemDecoration(SpacingDecoration(spanCount, spacing, margin) { !(it is FormulaExampleListCard && it.noMargin) })
        }
    }

    /**
     * Adjust number of the columns
     */
    private fun setSpanCount(spanCount: Int) {
        (findViewById<RecyclerView>(R.id.listview).layoutManager as StaggeredGridLayoutManager).apply {
            // The layout manager is updated first, then the decoration at index 0 if it is a
            // SpacingDecoration, which matches the order in which setupRecyclerView adds it.
            this.spanCount = spanCount
        }
        findViewById<RecyclerView>(R.id.listview)
            .takeIf { it.itemDecorationCount > 0 }
            ?.let { it.getItemDecorationAt(0) as? SpacingDecoration }
            ?.also { it.setSpanCount(spanCount) }
    }

    /**
     * Loads the render module
     */
    private fun loadModule(): RenderModule? {
        // A missing or blank module id yields null; otherwise the module is looked up through
        // EditorModules each time this is called.
        return intent.getStringExtra("org.lansaza.extra.MODULE_ID")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                EditorModules.getInstance(this)
                    .getModule(it)
            }
    }

    /**
     * Reads the space id passed with the intent, if any
     */
    private fun getSpaceId(): SpaceId? {
        // The space id comes from its own extra and is parsed by SpaceId.fromString; it is null
        // when the extra is absent.
        return intent
            ?.getStringExtra("kustom.extra.SPACE_ID")
            ?.let { SpaceId.fromString(it) }
    }

    private fun formatExample(format: FormulaExample): CharSequence {
        // Builds "name desc" and colours only the name: for name "dp" and desc "date", the text is
        // "dp date" and characters 0 to 2 get kColorSecondary.
        return SpannableStringBuilder()
            .append(
                String.format(
                    "%s %s",
                    format.name,
                    format.desc.toString()
                )
            )
            .applySpan(
                this.contextColor(R.attr.kColorSecondary),
                0,
                format.name.length
            )
    }
}
