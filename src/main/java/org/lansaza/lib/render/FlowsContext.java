/*
 * Declares the operations on a preset's flows, all keyed by flow id: lookup, listing as objects or
 * as names, adding, replacing from JSON, removing, creating and triggering.
 */
package org.lansaza.lib.render;

import androidx.annotation.Nullable;

import java.util.Map;

import org.lansaza.lib.render.flows.RenderFlow;

/**
 * The flows of a preset: stored, edited and started by id.
 */
public interface FlowsContext {

    /**
     * May return null, as the annotation allows, for an id that matches no flow.
     */
    @Nullable
    RenderFlow getFlow(String id);

    /**
     * @return the flow names by flow id
     */
    Map<String, String> getFlowNames();

    RenderFlow[] getFlows();

    void addFlow(RenderFlow flow);

    /**
     * Replaces the stored flow that has the id of the given one
     *
     * @return false when no flow has that id
     */
    boolean updateFlow(String json);

    boolean removeFlow(String id);

    RenderFlow createFlow();

    void triggerFlow(String id);
}
