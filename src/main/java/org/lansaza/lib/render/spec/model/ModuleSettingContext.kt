/*
 * A thin wrapper: rules reach the module only through these reads, which pass straight to it.
 */
package org.lansaza.lib.render.spec.model

import org.lansaza.lib.render.RenderModule

/**
 * What visibility, enabling and validation rules read: the module whose settings are shown.
 */
class ModuleSettingContext(val module: RenderModule) {

    /**
     * The option stored under key, or the enum's first constant when none is.
     */
    fun <T : Enum<T>> get(enumClass: Class<T>, key: String): T = module.getEnum(enumClass, key)

    /**
     * Passes straight to the module's own getFloat for the key.
     */
    fun getFloat(key: String): Float = module.getFloat(key)
}
