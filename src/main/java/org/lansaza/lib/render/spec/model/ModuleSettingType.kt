/*
 * Because the editor uses the ordinal as its view type, inserting or reordering constants changes
 * the view type of every constant after them.
 */
package org.lansaza.lib.render.spec.model

/**
 * Kind of value a [ModuleSetting] holds, which also tells the editor how to show it. The editor
 * uses the ordinal as its view type.
 */
enum class ModuleSettingType {
    INTERNAL_PROPERTY,
    INTERNAL_MODULE_LIST,
    INTERNAL_GLOBAL_LIST,
    NUMBER,
    PROGRESS,
    COLOR,
    SWITCH,
    OPTION,
    OPTION_SET,
    TEXT_FORMULA,
    URI_BITMAP,
    URI_VECTOR,
    URI_MOVIE,
    URI_FONT,
    FOLDER
}
