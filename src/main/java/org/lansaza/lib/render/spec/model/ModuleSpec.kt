/*
 * Only a container of sections in order.
 */
package org.lansaza.lib.render.spec.model

import org.lansaza.lib.render.RenderModule

/**
 * Every section of one kind of module, in the order they are given.
 */
class ModuleSpec(val sections: List<PreferenceSectionSpec>) {

    /**
     * The property stored under key for this module, or null when the module has no such setting.
     */
    fun findProperty(module: RenderModule, key: String): ModuleSpecProperty? {
        for (section in sections) {
            // Returns the first match, searching the sections in order and then each section's
            // settings in order, so a duplicate key in a later section is never found. Only the
            // properties getProperties hands out are searched.
            section.getProperties(module).firstOrNull { it.key == key }?.let { return it }
        }
        return null
    }
}
