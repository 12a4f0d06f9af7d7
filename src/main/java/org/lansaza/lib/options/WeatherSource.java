/*
 * Describes each weather source by what its forecasts hold: a chance of rain, precipitation
 * amounts, and the hours between hourly entries.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Weather provider; PLUGIN gets the weather from an installed plugin app
 */
public enum WeatherSource implements OptionLabel {
    /**
     * Arguments are chanceOfRain, precipitations and hourlyStep, in that order. This first
     * constant has no chance of rain but does have precipitation, with entries 3 hours apart. A
     * step of 24, as in the last constant, gives one entry per day.
     */
    OWM(false, true, 3),
    DARKSKY(true, true, 1),
    ACCU(true, true, 1),
    YAHOO(false, false, 24),
    WILLY(true, true, 1),
    YRNO(false, true, 1),
    WEATHERBIT(true, true, 1),
    PLUGIN(false, false, 24);

    private final boolean chanceOfRain;
    private final boolean precipitations;
    private final int hourlyStep;

    WeatherSource(boolean chanceOfRain, boolean precipitations, int hourlyStep) {
        this.chanceOfRain = chanceOfRain;
        this.precipitations = precipitations;
        this.hourlyStep = hourlyStep;
    }

    public boolean hasChanceOfRain() {
        return chanceOfRain;
    }

    public boolean hasPrecipitations() {
        return precipitations;
    }

    /**
     * @return hours between two hourly forecasts
     */
    public int getHourlyStep() {
        return hourlyStep;
    }

    public boolean requiresPlugin() {
        return this == PLUGIN;
    }
}
