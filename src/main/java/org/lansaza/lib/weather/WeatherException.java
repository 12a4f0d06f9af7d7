/*
 * Carries a weather failure as a message, or wraps a cause and reuses its message; a null cause
 * gives a null message.
 */
package org.lansaza.lib.weather;

/**
 * A weather update that failed; its message is the error the location's weather reports.
 */
public class WeatherException extends Exception {

    public WeatherException(String message) {
        super(message);
    }

    public WeatherException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
