/*
 * A task body that returns a result and may throw any exception.
 */
package org.lansaza.lib.taskqueue;

/**
 * A task body that produces a result of type T.
 */
public interface Executable<T> {
    T execute() throws Exception;
}
