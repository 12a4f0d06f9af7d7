/*
 * Two list styles as plain constants; NORMAL is first, at ordinal zero.
 */
package org.lansaza.lib.loader.options

/**
 * How the loader lists presets: normal cards, or compact ones with more per row
 */
enum class LoaderListViewStyle {
    NORMAL,
    COMPACT
}
