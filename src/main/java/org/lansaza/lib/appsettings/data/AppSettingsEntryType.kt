/*
 * Lists settings row kinds; reordering them changes the view type numbers the adapter uses.
 */
package org.lansaza.lib.appsettings.data

/**
 * The kind of a settings row; its ordinal is the row's view type in AppSettingsAdapter.
 */
enum class AppSettingsEntryType {
    SETTINGS_OPTION,
    SETTINGS_SWITCH,
    SETTINGS_HEADER,
    SETTINGS_DIVIDER,
    SETTINGS_VERSION_INFO,
    SETTINGS_WEATHER_PLUGIN
}
