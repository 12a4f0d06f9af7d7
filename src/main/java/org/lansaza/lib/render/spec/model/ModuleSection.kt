/*
 * Copies every builder value into an immutable section when moduleSection runs its setup.
 * Visibility and priority are computed on each call from the stored lambdas. getProperties hands
 * out only the settings each setting's own isAvailable allows for the module, which is also what
 * ModuleSpec.findProperty searches.
 */
package org.lansaza.lib.render.spec.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.lansaza.lib.render.RenderModule

/**
 * A group of settings that one editor page shows, built with [ModuleSectionBuilder.moduleSection].
 */
class ModuleSection private constructor(builder: ModuleSectionBuilder) : PreferenceSectionSpec {
    /**
     * Read once when the section is built; builder changes after that have no effect.
     */
    override val id: String = builder.sectionId
    override val titleRes: Int = builder.titleRes
    override val settingsClass: String? = builder.fragment

    @DrawableRes
    val iconRes: Int = builder.iconRes
    private val settings: List<ModuleSetting<*>> = builder.settings
    /**
     * Defaults to listing the section for every module.
     */
    private val filter: (RenderModule) -> Boolean = builder.filter
    /**
     * Evaluated per module on each call, and LOW when not given.
     */
    private val weight: (RenderModule) -> ModuleSectionWeight = builder.weight

    /**
     * Whether the section is listed for the module; its properties keep their defaults either way.
     */
    override fun isVisible(module: RenderModule): Boolean = filter(module)

    /**
     * Not cached, so the result may change as the module changes.
     */
    override fun getPriority(module: RenderModule): ModuleSectionWeight = weight(module)

    /**
     * The settings that exist for this module, in the order they were given.
     */
    override fun getProperties(module: RenderModule): List<ModuleSetting<*>> =
        settings.filter { it.isAvailable(module) }

    class ModuleSectionBuilder {
        /**
         * Builder fields are internal, so only the section's constructor reads them.
         */
        internal var sectionId = ""
        internal var titleRes = 0
        internal var fragment: String? = null
        internal var iconRes = 0
        internal var settings: List<ModuleSetting<*>> = emptyList()
        /**
         * Listed for all modules unless filter is called.
         */
        internal var filter: (RenderModule) -> Boolean = { true }
        /**
         * Without weight, every section sorts as LOW.
         */
        internal var weight: (RenderModule) -> ModuleSectionWeight = { ModuleSectionWeight.LOW }

        /**
         * Also the prefix of the section's setting keys.
         */
        fun id(id: String) {
            // Each setter replaces the earlier value, so a later call in setup wins.
            sectionId = id
        }

        fun title(@StringRes title: Int) {
            titleRes = title
        }

        /**
         * Simple name of the page class in org.lansaza.lib.editor.settings.
         */
        fun fragment(fragment: String) {
            this.fragment = fragment
        }

        fun icon(@DrawableRes icon: Int) {
            iconRes = icon
        }

        /**
         * Which modules list the section; all do when not given.
         */
        fun filter(filter: (RenderModule) -> Boolean) {
            this.filter = filter
        }

        fun weight(weight: (RenderModule) -> ModuleSectionWeight) {
            this.weight = weight
        }

        fun settings(settings: List<ModuleSetting<*>>) {
            // The list order here is the order getProperties and findProperty use.
            this.settings = settings
        }

        companion object {
            /**
             * Runs setup on a fresh builder and then builds. The setters return nothing, so they
             * are meant for this block and not for chaining.
             */
            fun moduleSection(setup: ModuleSectionBuilder.() -> Unit): ModuleSection =
                ModuleSection(ModuleSectionBuilder().apply(setup))
        }
    }
}
