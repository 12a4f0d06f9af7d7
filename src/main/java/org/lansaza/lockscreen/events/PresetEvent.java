/*
 * Wraps one Preset, fixed at construction, so it can be posted as an event.
 */
package org.lansaza.lockscreen.events;

import org.lansaza.lib.render.Preset;

public class PresetEvent {
    private final Preset preset;

    public PresetEvent(Preset preset) {
        this.preset = preset;
    }

    public Preset getPreset() {
        return preset;
    }
}
