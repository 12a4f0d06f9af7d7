package org.lansaza.lib.render.view;

/**
 * A view that keeps moving between updates (a smooth clock rotation, a playing movie), so the
 * host must keep redrawing it.
 */
public interface TimeQueueView {

    boolean isTimeQueueActive();
}
