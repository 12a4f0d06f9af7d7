/*
 * Shows a settings panel made of a breadcrumb chip row, a section chip row, a controls bar with
 * two tabs, and one vertical RecyclerView. The list switches between two host-supplied adapters:
 * showRootList attaches rootAdapter, and setDetailVisible attaches detailAdapter. Clicks on chips
 * and on the controls are forwarded to the Listener. Breadcrumb chips go to onItemSelected,
 * section chips to onSectionSelected, and controls to onTabSelected. On save and restore, the
 * list's layout-manager state is stored next to the base view state in one Bundle.
 */
package org.lansaza.lib.editor.settings.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.app.resources.R
import org.lansaza.lib.editor.core.widget.PresetEditorControls
import org.lansaza.lib.editor.core.widget.PresetEditorControlsMode
import org.lansaza.lib.widget.HorizontalChipGroup
import org.lansaza.lib.widget.ItemOffsetDecoration
import org.lansaza.lib.widget.ListDividerView

class PresetEditorModuleSettings@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    var listener: Listener? = null
    /**
     * This property has no custom setter, so assigning it does not change the list until
     * showRootList is called.
     */
    var rootAdapter: RecyclerView.Adapter<*>? = null
    var detailAdapter: RecyclerView.Adapter<*>? = null
        set(adapter) {
            // Assigning this replaces the list's adapter at once, even while the root list is
            // showing. Assigning null detaches the current adapter.
            field = adapter
            findViewById<RecyclerView>(R.id.preset_settings_list).adapter = adapter
        }

    init {
        // This must run before every findViewById below, because all the child views come from
        // this layout, which is attached to this view.
        ViewGroup.inflate(context, R.layout.k_preset_editor_module_settings, this)

        // Breadcrumb and section chips
        findViewById<HorizontalChipGroup>(R.id.preset_settings_breadcrumb).addOnChipClickListener { chip ->
            listener?.onItemSelected(chip?.id)
        }

        // As with the breadcrumb row, the chip's id is passed on unchanged, and a null chip gives
        // null. Clicks that arrive before a listener is set are dropped.
        findViewById<HorizontalChipGroup>(R.id.preset_settings_sections).addOnChipClickListener { chip ->
            listener?.onSectionSelected(chip?.id)
        }

        // Setup controls
        findViewById<PresetEditorControls>(R.id.preset_editor_controls).apply {
            // Each tab pairs a view id with a title string and an icon.
            tabs = listOf<PresetEditorControls.ControlTab>(
                PresetEditorControls.ControlTab(R.id.editor_controls_items, R.string.editor_text_tab_items, R.drawable.ic_layers),
                PresetEditorControls.ControlTab(R.id.editor_controls_properties, R.string.editor_text_tab_properties, R.drawable.ic_properties))
            // The value the controls report is forwarded unchanged to onTabSelected.
            onControlClick = { position ->
                listener?.onTabSelected(position)
            }
        }

        // List
        findViewById<RecyclerView>(R.id.preset_settings_list).apply {
            val layoutManager = LinearLayoutManager(context).apply {
                orientation = RecyclerView.VERTICAL
            }
            setLayoutManager(layoutManager)
            // The first item gets no top offset. Each later item takes its top offset from the
            // entry view's topSpacing, or 0 if the view is not a PresetSettingsEntryView. For
            // example, with topSpacing 12, item 1 is offset 12 from item 0.
            addItemDecoration(ItemOffsetDecoration { itemPosition, x, outRect, v ->
                if (itemPosition > 0) {
                    outRect.top = (v as? PresetSettingsEntryView)?.topSpacing ?: 0
                }
            })
        }
    }

    interface Listener {
        fun onTabSelected(@IdRes tab: Int)
        fun onSectionSelected(section: String?)
        fun onItemSelected(item: String?)
    }

    /**
     * The last entry is always selected, so for [root, group, item] the "item" chip is marked. An
     * empty list makes last() throw.
     */
    fun setBreadcrumbs(entries: List<HorizontalChipGroup.Chip2>) {
        findViewById<HorizontalChipGroup>(R.id.preset_settings_breadcrumb).setItems(entries)
        findViewById<HorizontalChipGroup>(R.id.preset_settings_breadcrumb).selectChip(entries.last().id)
    }

    fun setEditorMode(
            mode: PresetEditorControlsMode,
            direction: Int? = null,
            addBlock: Boolean = false,
            typeId: String? = null,
            layout: Boolean = false
    ) {
        // The arguments are reordered for showMode: layout goes second and direction goes fourth.
        findViewById<PresetEditorControls>(R.id.preset_editor_controls).showMode(mode, layout, addBlock, direction, typeId)
    }

    fun setSections(entries: List<HorizontalChipGroup.Chip2>, selectedSection: String?) {
        findViewById<HorizontalChipGroup>(R.id.preset_settings_sections).apply {
            setItems(entries)
            // When selectedSection is null, no selectChip call is made, so the selection is
            // whatever setItems leaves.
            selectedSection?.let { selectChip(it) }
        }
    }

    /**
     * detailAdapter is attached whatever the value of visible. The flag only shows or hides the
     * divider and the section chips.
     */
    fun setDetailVisible(visible: Boolean) {
        findViewById<RecyclerView>(R.id.preset_settings_list).adapter = detailAdapter
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<ListDividerView>(R.id.preset_settings_divider).visibility = visibility
        findViewById<HorizontalChipGroup>(R.id.preset_settings_sections).visibility = visibility
    }

    /**
     * This undoes setDetailVisible(true): it hides the sections and the divider, then attaches
     * rootAdapter.
     */
    fun showRootList() {
        findViewById<HorizontalChipGroup>(R.id.preset_settings_sections).visibility = View.GONE
        findViewById<ListDividerView>(R.id.preset_settings_divider).visibility = View.GONE
        findViewById<RecyclerView>(R.id.preset_settings_list).adapter = rootAdapter
    }


    /**
     * The base state is stored under its own key so that one Bundle can carry both states. The
     * list state is skipped if there is no layout manager or it returns null.
     */
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable(STATE_KEY_BASE, super.onSaveInstanceState())
            (findViewById<RecyclerView>(R.id.preset_settings_list).layoutManager)?.onSaveInstanceState()?.let { parcelable ->
                putParcelable(STATE_KEY_MAIN_LIST, parcelable)
            }
        }
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        // A state that is not a Bundle becomes null here, so super receives null and no list state
        // is restored.
        val inState = parcelable as? Bundle
        super.onRestoreInstanceState(inState?.getParcelable(STATE_KEY_BASE))

        // The state goes into the layout manager attached in init, which restores the list's
        // scroll position.
        inState?.getParcelable<Parcelable>(STATE_KEY_MAIN_LIST)?.let {
            val layoutManager = findViewById<RecyclerView>(R.id.preset_settings_list).layoutManager
            layoutManager?.onRestoreInstanceState(it)
        }
    }

    companion object {
        private val STATE_KEY_MAIN_LIST = "state_key_main_list"
        private val STATE_KEY_BASE ="state_key_base"
    }
}
