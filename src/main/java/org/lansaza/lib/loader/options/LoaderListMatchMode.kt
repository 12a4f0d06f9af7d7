/*
 * Match modes declared as plain constants, with no values of their own.
 */
package org.lansaza.lib.loader.options

/**
 * Extra conditions a filter can put on the loader's list: only favourites, only recently used
 */
enum class LoaderListMatchMode {
    FAVES,
    RECENT
}
