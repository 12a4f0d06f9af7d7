/*
 * A task body run only for its effect, which may throw any exception.
 */
package org.lansaza.lib.taskqueue;

/**
 * A task body that produces no result.
 */
public interface TaskBlock {
    void run() throws Exception;
}
