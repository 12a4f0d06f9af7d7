/*
 * An interface that ModuleSection implements.
 */
package org.lansaza.lib.render.spec.model

import androidx.annotation.StringRes
import org.lansaza.lib.render.RenderModule

/**
 * One group of a module's settings as the engine reads it: the editor page that shows it and the
 * properties it holds for a module.
 */
interface PreferenceSectionSpec {
    val id: String

    @get:StringRes
    val titleRes: Int

    /**
     * Simple name of the page class in org.lansaza.lib.editor.settings.
     */
    val settingsClass: String?

    fun isVisible(module: RenderModule): Boolean

    /**
     * Answered per module, so one section can sort differently for different modules.
     */
    fun getPriority(module: RenderModule): ModuleSectionWeight

    /**
     * Typed as Iterable, so callers see only what the implementation returns for that module.
     */
    fun getProperties(module: RenderModule): Iterable<ModuleSpecProperty>
}
