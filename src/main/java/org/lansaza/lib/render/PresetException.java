/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package org.lansaza.lib.render;

/**
 * A preset or a komponent could not be read, attached or written.
 */
public class PresetException extends Exception {

    public PresetException(String message) {
        super(message);
    }
}
