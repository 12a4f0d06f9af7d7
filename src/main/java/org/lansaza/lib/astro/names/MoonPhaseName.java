/*
 * Defines the lunar phases as constants whose declaration order, and so their ordinals, runs
 * through one cycle.
 */
package org.lansaza.lib.astro.names;

/**
 * The eight phases of the moon, from the new moon on.
 */
public enum MoonPhaseName {
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS,
    FULL_MOON,
    WANING_GIBBOUS,
    LAST_QUARTER,
    WANING_CRESCENT
}
