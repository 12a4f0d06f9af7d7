/*
 * Declared in sort order; LOW is what a section gets when it gives no weight.
 */
package org.lansaza.lib.render.spec.model

/**
 * Where a section goes among a module's sections: lower ordinals come first.
 */
enum class ModuleSectionWeight {
    CORE,
    HIGH,
    LOW
}
