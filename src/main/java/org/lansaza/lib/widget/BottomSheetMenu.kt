/*
 * Builds the menu content in code. Each addItem or addAction call appends one row view to this
 * vertical layout, in call order. Clicks on entries and switches go to whichever item listener is
 * set at the moment of the click. The header views are looked up by id rather than created here.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import org.lansaza.lib.extensions.setVisible
import org.lansaza.lockscreen.R

/**
 * Content of a bottom sheet: an optional header (title, subtitle) above a list of entries,
 * switches, separators and actions. A click on an entry or switch goes to the item click listener
 * with the item (its [BottomSheetMenuItem.actionId]); an action runs its own click.
 */
class BottomSheetMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Read at click time, so a listener set after the items were added still receives their
     * clicks; with none set, clicks do nothing.
     */
    private var onItemClickListener: ((BottomSheetMenuItem) -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun setTitle(title: String) {
        // The title view must be among this layout's descendants, or the lookup gives null and the
        // call throws. The same holds for the subtitle and the header.
        findViewById<TextView>(R.id.bottomsheet_title).text = title
    }

    fun setSubtitle(subtitle: String) {
        findViewById<TextView>(R.id.bottomsheet_subtitle).text = subtitle
    }

    fun setShowHeader(show: Boolean) {
        findViewById<View>(R.id.bottomsheet_header).setVisible(show)
    }

    fun setOnItemClickListener(listener: (BottomSheetMenuItem) -> Unit) {
        onItemClickListener = listener
    }

    fun addAction(action: BottomSheetMenuItemAction) {
        addView(row(action.icon, context.getString(action.resString)).apply {
            setOnClickListener { action.onClick() }
        })
    }

    fun addItem(item: BottomSheetMenuItem) {
        when (item) {
            is BottomSheetMenuItemSeparator -> addView(View(context).apply {
                setBackgroundResource(R.color.bottomsheet_separator)
            }, LayoutParams.MATCH_PARENT, 2)
            is BottomSheetMenuItemSwitch -> addView(SwitchCompat(context).apply {
                id = item.actionId
                text = context.getString(item.titleResId)
                // value only sets the starting state and stays as given after a toggle. The
                // current state lives on the switch, whose view id is actionId.
                isChecked = item.value
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconId, 0, 0, 0)
                setPadding(ROW_PADDING, ROW_PADDING, ROW_PADDING, ROW_PADDING)
                setOnClickListener { onItemClickListener?.invoke(item) }
            })
            is BottomSheetMenuItemEntry -> addView(row(item.iconId, context.getString(item.titleResId)
                    + (item.subtitle?.let { "\n$it" } ?: "")).apply {
                // A subtitle, when present, goes on a second line of the same text. The view takes
                // actionId as its id, so it can be found later.
                id = item.actionId
                setOnClickListener { onItemClickListener?.invoke(item) }
            })
        }
    }

    /**
     * ROW_PADDING is in raw pixels, not scaled for density, and serves as both the padding and the
     * icon gap.
     */
    private fun row(@DrawableRes icon: Int, title: String) = TextView(context).apply {
        text = title
        compoundDrawablePadding = ROW_PADDING
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        setPadding(ROW_PADDING, ROW_PADDING, ROW_PADDING, ROW_PADDING)
    }

    open class BottomSheetMenuItem(@IdRes val actionId: Int)

    class BottomSheetMenuItemSeparator : BottomSheetMenuItem(View.NO_ID)

    class BottomSheetMenuItemSwitch(
        @DrawableRes val iconId: Int,
        @StringRes val titleResId: Int,
        actionId: Int,
        val value: Boolean
    ) : BottomSheetMenuItem(actionId)

    class BottomSheetMenuItemEntry(
        @DrawableRes val iconId: Int,
        @StringRes val titleResId: Int,
        val subtitle: String? = null,
        actionId: Int
    ) : BottomSheetMenuItem(actionId)

    class BottomSheetMenuItemAction(
        @DrawableRes val icon: Int,
        @StringRes val resString: Int,
        val onClick: () -> Unit
    )

    private companion object {
        const val ROW_PADDING = 32
    }
}
