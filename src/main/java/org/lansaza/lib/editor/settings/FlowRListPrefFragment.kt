/*
 * Shows the current module's render flows as a filterable, resettable list of preference items and
 * lets the user add, paste, copy and remove flows. createItems and removeItems work through the
 * module as a FlowsLayerModule, while add, paste, copy and lookup go through it as a FlowsContext.
 * If the module is not that type, those actions do nothing. Copy writes flow JSON to the clipboard
 * under the KUSTOM_FLOW type, and paste reads that same type back. The paste action's visibility
 * follows the clipboard, so invalidating the options menu after a paste makes onPrepareOptionsMenu
 * check it again.
 */
package org.lansaza.lib.editor.settings

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import org.lansaza.lib.AppIntents
import org.lansaza.lib.KLog
import org.lansaza.lib.R
import org.lansaza.lib.editor.settings.items.AbstractSettingItem
import org.lansaza.lib.editor.settings.items.FlowPrefItem
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.render.ClipManager
import org.lansaza.lib.render.FlowsContext
import org.lansaza.lib.render.FlowsLayerModule
import org.lansaza.lib.render.flows.RenderFlow
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.MenuItemBuilder

class FlowRListPrefFragment : BaseRListPrefFragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's options-menu callbacks below are never invoked.
        setHasOptionsMenu(true)
    }

    @Deprecated("Migrate")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Both actions are always added here, and onPrepareOptionsMenu decides afterwards whether
        // paste stays visible.
        val builder = MenuItemBuilder(requireActivity(), menu)
        builder.addIconItem(
            R.id.action_add, R.string.action_add,
            CommunityMaterial.Icon.cmd_plus
        )
        builder.addIconItem(
            R.id.action_paste, R.string.action_paste,
            CommunityMaterial.Icon.cmd_content_paste
        )
    }

    @Deprecated("Migrate")
    override fun onPrepareOptionsMenu(m: Menu) {
        // Paste is visible only while the clipboard holds flow content. Any other clip type hides
        // it, and a menu without the item is left untouched.
        val type = ClipManager.getInstance(requireActivity()).clipType
        if (m.findItem(R.id.action_paste) != null) {
            m.findItem(R.id.action_paste)
                .isVisible = type === ClipManager.ClipType.KUSTOM_FLOW
        }
    }

    @Deprecated("Migrate")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // If the module is not a FlowsContext, nothing is added, but the list still reloads and
        // the event counts as handled.
        if (item.itemId == R.id.action_add) {
            val moduleFlows = getModule() as? FlowsContext
            moduleFlows?.addFlow(moduleFlows.createFlow())
            reloadItems()
            return true
        } else if (item.itemId == R.id.action_paste) {
            // Each entry of the clipboard object becomes one flow, and entries that
            // RenderFlow.fromJson returns null for are dropped. A clip with three entries where
            // one fails yields two added flows. Each one is rebuilt through withId() and takes the
            // title that createFlow() gives a new flow.
            try {
                (getModule() as? FlowsContext)
                    ?.let { module ->
                        ClipManager.getInstance(requireActivity())
                            .getContent(ClipManager.ClipType.KUSTOM_FLOW).entrySet()
                            .mapNotNull { (_, value) -> RenderFlow.fromJson(JsonUtils.fromJsonValue(value)) }
                            .map { flow ->
                                RenderFlow.Builder(flow)
                                    .withId()
                                    .withTitle(module.createFlow().title)
                                    .build()
                            }
                            .forEach { flow -> module.addFlow(flow) }
                    }
                // Invalidating the menu re-runs onPrepareOptionsMenu, so paste visibility matches
                // the clipboard again.
                requireActivity().invalidateOptionsMenu()
            } catch (e: ClipManager.ClipException) {
                // A clipboard failure is logged and shown to the user, and the event is still
                // reported as handled.
                KLog.error(logTag, "Unable to paste ClipBoard", e)
                AppIntents.showError(activity, e)
            }

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun isFilterable(): Boolean {
        return true
    }

    override fun isResettable(): Boolean {
        return true
    }

    override fun getString(prefName: String?): String {
        return super.getString(prefName)
    }

    /**
     * This is a linear scan. Because forEach is inline, the return inside the lambda returns
     * straight from this method with the first matching flow. It yields null when there is no
     * match or the module is not a FlowsContext.
     */
    fun findFlowById(flowId: String): RenderFlow? {
        (getModule() as? FlowsContext)
            ?.flows?.forEach { flow ->
                if (flow.id == flowId) {
                    return flow
                }
            }
        return null
    }

    /**
     * The list holds one item per flow, in module order, keyed by flow id. It is empty when the
     * module is not a FlowsLayerModule.
     */
    override fun createItems(): MutableList<AbstractSettingItem<*, *>> {
        val items = ArrayList<AbstractSettingItem<*, *>>()
        (getModule() as? FlowsLayerModule)
            ?.flows?.forEach { flow ->
                items.add(FlowPrefItem(this, flow.id))
            }

        return items
    }

    override fun allowsCopy() = true

    override fun onCopy(keys: Array<String>?, isCut: Boolean) {
        (getModule() as? FlowsContext)
            ?.let { module ->
                try {
                    // Maps each selected key to its flow's JSON. Keys with no matching flow are
                    // skipped, and a null key array adds nothing.
                    val flowsObj = JsonObject()
                    for (key in keys ?: emptyArray<String>()) {
                        module.getFlow(key)?.toJson()?.let {
                            JsonUtils.fromJson(
                                it,
                                JsonElement::class.java
                            )
                        }?.let {
                            flowsObj.add(
                                key,
                                it
                            )
                        }
                    }
                    // The collected object is stored as the KUSTOM_FLOW clip, which the paste
                    // action later reads back entry by entry.
                    for (flowId in keys!!) {
                        ClipManager.getInstance(requireActivity())
                            .setContent(ClipManager.ClipType.KUSTOM_FLOW, flowsObj)
                    }
                } catch (e: ClipManager.ClipException) {
                    KLog.error(logTag, "Unable to create ClipBoard", e)
                    AppIntents.showError(activity, e)
                } finally {
                    AppIntents.showSnackbarRes(activity, R.string.action_copied)
                }
            }

    }

    /**
     * Each key is removed through the module. This method does not reload the list itself.
     */
    override fun removeItems(keys: Array<String>) {
        keys.toList().forEach {
            (getModule() as? FlowsLayerModule)
                ?.removeFlow(it)
        }
    }

    override fun onPreferenceChanged(preference: String) {
        super.onPreferenceChanged(preference)
        // Only a change to the flows preference rebuilds the item list.
        if (preference == "internal_flows") {
            reloadItems()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the shown items whenever the fragment returns to the foreground.
        updateItems()
    }
}
