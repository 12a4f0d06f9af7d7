/*
 * Builds a new events array. Existing internal_events entries come first, decoded when they were
 * stored as text. Then at most one event is added, built from the module's "touch_" keys laid over
 * a set of defaults. The settings object is only read, never changed.
 */
package upgraders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Brings the touch settings of one module to the "internal_events" list that TouchEvent reads.
 */
public final class TouchEventSettingsUpgrader {

    private static final String KEY_EVENTS = "internal_events";
    private static final String LEGACY_PREFIX = "touch_";

    private TouchEventSettingsUpgrader() {
    }

    /**
     * Before version 8 a module had one touch action, kept in its own settings as "touch_" keys
     * ("touch_type", "touch_action", "touch_intent"...), the way legacy animations were kept as
     * "animation_" keys. Those become one event with the same names less the prefix, appended to
     * the events already listed; a module with no touch action gets none. Values the old keys
     * don't give take the defaults a new event starts with.
     */
    public static JsonArray upgradeToV8(JsonObject settings) {
        JsonArray events = new JsonArray();
        JsonElement current = settings.get(KEY_EVENTS);
        if (current != null && current.isJsonPrimitive()) {
            current = AnimationSettingsUpgrader.parse(current.getAsString());
        }
        if (current != null && current.isJsonArray()) {
            // The result is a new array holding the same elements as the stored list.
            events.addAll(current.getAsJsonArray());
        }
        JsonObject event = new JsonObject();
        // The defaults are set first so that legacy keys with the same names, copied afterwards,
        // replace them: touch_type DOUBLE_TAP overrides SINGLE_TAP.
        event.addProperty("type", "SINGLE_TAP");
        event.addProperty("scroll_dir", "RIGHT");
        event.addProperty("target", "PHONE");
        event.addProperty("kustom_action", "ADVANCED_EDITOR");
        event.addProperty("music_action", "PLAY_PAUSE");
        event.addProperty("volume_stream", "MEDIA");
        event.addProperty("volume_action", "RAISE");
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            if (entry.getKey().startsWith(LEGACY_PREFIX)) {
                // Every key with the prefix is copied, whether the defaults name it or not.
                event.add(entry.getKey().substring(LEGACY_PREFIX.length()), entry.getValue());
            }
        }
        // With no touch_action the action counts as NONE, and no event is added.
        String action = event.has("action") ? event.get("action").getAsString() : "NONE";
        // The comparison ignores case, so "none" and "Disabled" also add nothing.
        if (!"NONE".equalsIgnoreCase(action) && !"DISABLED".equalsIgnoreCase(action)) {
            events.add(event);
        }
        return events;
    }
}
