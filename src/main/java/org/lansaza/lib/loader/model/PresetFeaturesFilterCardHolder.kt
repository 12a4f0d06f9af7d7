package org.lansaza.lib.loader.model

import org.lansaza.lib.loader.data.FeatureFilterEntry
import org.lansaza.lib.loader.data.PresetFeatureEnum
import org.lansaza.lib.loader.widget.PresetFeaturesFilterCard

/**
 * CardHolder for PresetFeaturesFilterCard
 *
 * @param card Preset feature filter card card
 * @param onFilterSelected called on filter is selected
 */
class PresetFeaturesFilterCardHolder(
        private val card: PresetFeaturesFilterCard,
        private val onFilterSelected: (PresetFeatureEnum?) -> Unit
) : CardHolder<PresetFeaturesFilterCard>(card) {

    /**
     * Free up resources
     */
    override fun recycle() {
        super.recycle()
        // Clear the listener so a recycled card does not call the previous holder's callback.
        card.setOnFilterSelectedListener(null)
    }

    /**
     * Bind view with Feature data
     */
    fun bind(entry: FeatureFilterEntry) {
        // The selection is passed on unchanged, and that includes null.
        card.setOnFilterSelectedListener({ onFilterSelected(it) })
        card.setVariant(entry.getVariant())
    }

}
