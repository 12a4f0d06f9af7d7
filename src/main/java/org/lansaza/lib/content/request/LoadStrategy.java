/*
 * Picks between loading inline and handing the load to the queue.
 */
package org.lansaza.lib.content.request;

/**
 * Where a request whose cache is outdated loads: on the calling thread, or on the RequestManager
 * queue that a worker drains.
 */
public enum LoadStrategy {
    NEVER_QUEUE,
    ALWAYS_QUEUE
}
