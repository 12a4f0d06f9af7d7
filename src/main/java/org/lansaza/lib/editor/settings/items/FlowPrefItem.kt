/*
 * A list item for one render flow, keyed by the flow id, that builds a flow preference for the
 * settings list.
 */
package org.lansaza.lib.editor.settings.items

import org.lansaza.lib.editor.preference.FlowPreference
import org.lansaza.lib.editor.settings.BaseRListPrefFragment
import org.lansaza.lib.utils.IdGenerator

class FlowPrefItem(bpf: BaseRListPrefFragment, private val flowId: String) :
    AbstractSettingItem<FlowPrefItem, FlowPreference>(bpf, flowId) {

    override fun createPreference(): FlowPreference {
        return createPreferenceBuilder()
            .addFlowPreference(key)
    }

    override fun getType(): Int {
        return typeId
    }

    companion object {
        /**
         * Assigned once when the companion loads, so every FlowPrefItem reports the same type id.
         */
        private val typeId = IdGenerator.nextId()
    }
}
