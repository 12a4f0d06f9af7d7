/*
 * An enum with no fields or behaviour, only its two constants.
 */
package org.lansaza.lib.render.spec.model

/**
 * What a preference editor edits: a module's own settings or a global.
 */
enum class ModulePrefContext {
    GLOBAL,
    CORE
}
