/*
 * Sort orders as plain constants; DEFAULT is first, at ordinal zero.
 */
package org.lansaza.lib.loader.options

/**
 * Orders a filter can sort the loader's list by
 */
enum class LoaderListSortMode {
    DEFAULT,
    RANDOM,
    AZ,
    ZA,
    NEW
}
