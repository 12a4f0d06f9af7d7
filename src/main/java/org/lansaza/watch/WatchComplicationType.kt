/*
 * The constants carry no values, so their names and declaration order are all that code using them
 * can rely on.
 */
package org.lansaza.watch

/**
 * The pieces of a watch complication a formula or a content uri can ask for: short and long text,
 * title, icon, ranged value with its bounds, small and large image, and the complication's id.
 */
enum class WatchComplicationType {
    STEXT,
    LTEXT,
    TITLE,
    ICON,
    RVAL,
    RMIN,
    RMAX,
    SIMG,
    LIMG,
    ID
}
