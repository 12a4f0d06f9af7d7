/*
 * A checked exception that carries only a message and no cause, so callers must catch or declare
 * it.
 */
package org.lansaza.lib.location;

/**
 * A location or address update that failed (AddressData's callers name it AddressException too);
 * its message is the error the location reports.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
