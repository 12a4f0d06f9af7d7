/*
 * Checked exception carrying a message about a failed air quality update.
 */
package org.lansaza.lib.aqi;

/**
 * An air quality update that failed.
 */
public class AqException extends Exception {

    public AqException(String message) {
        super(message);
    }
}
