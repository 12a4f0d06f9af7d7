/*
 * Reads the internal_animations value from a module's settings JSON and returns it as an array,
 * decoding values that were stored as JSON text. The settings object is only read, never changed.
 * upgradeToV9 starts from upgradeToV6's array and then decodes each entry. parse is shared with
 * TouchEventSettingsUpgrader, and returning null is how it reports unreadable text.
 */
package upgraders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.lansaza.lib.KLog;

/**
 * Brings the animation list of one module's settings ("internal_animations") from the form older
 * preset versions stored to the JSON array of animation objects that AnimationModule reads.
 */
public final class AnimationSettingsUpgrader {

    private static final String TAG = KLog.tagFor(AnimationSettingsUpgrader.class);
    private static final String KEY_ANIMATIONS = "internal_animations";

    private AnimationSettingsUpgrader() {
    }

    /**
     * Versions 3 to 5 kept the whole list as one JSON text value. A list already stored as an
     * array is returned as it is; a missing or unreadable one gives an empty list.
     */
    public static JsonArray upgradeToV6(JsonObject settings) {
        JsonElement value = settings.get(KEY_ANIMATIONS);
        // Text is decoded only once. A text holding another quoted text stays a primitive after
        // parsing, and the result is an empty list.
        if (value != null && value.isJsonPrimitive()) {
            value = parse(value.getAsString());
        }
        // When the value already was an array, the array held in settings is returned itself, not
        // a copy.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * Before version 9 each animation of the list could be one JSON text value: those become
     * objects, and entries that hold no animation object are dropped.
     */
    public static JsonArray upgradeToV9(JsonObject settings) {
        JsonArray result = new JsonArray();
        for (JsonElement entry : upgradeToV6(settings)) {
            // Numbers and booleans are read as text too: an entry 5 parses back to a primitive and
            // is then dropped.
            if (entry.isJsonPrimitive()) {
                entry = parse(entry.getAsString());
            }
            if (entry != null && entry.isJsonObject()) {
                result.add(entry);
            }
        }
        return result;
    }

    static JsonElement parse(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            // Logs the raw text and returns null, which both callers treat the same as a missing
            // value.
            KLog.warn(TAG, "Unreadable settings value: " + json);
            return null;
        }
    }
}
