/*
 * Keeps editor content on the system clipboard as text, with each clip a JSON object {"clip_type":
 * name, "clip_content": object}. Copy and share serialize modules into a "modules" array. The
 * paste methods read the envelope back through readClip and getContent, which reject clips of any
 * other type. Pasted modules have their ids stripped, children included, before they are inflated
 * into the target layer.
 */
package org.lansaza.lib.render;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

/**
 * The editor's clipboard: modules, module properties, globals and flows are kept as JSON on the
 * Android clipboard, tagged with their {@link ClipType}, so that they can be pasted in another
 * preset or shared as text.
 */
public class ClipManager {

    private static final String KEY_TYPE = "clip_type";
    private static final String KEY_CONTENT = "clip_content";
    private static final String KEY_MODULES = "modules";

    public enum ClipType {
        KUSTOM_MODULES,
        KUSTOM_PROPERTIES,
        KUSTOM_GLOBAL,
        KUSTOM_FLOW
    }

    public static class ClipException extends Exception {
        ClipException(String message) {
            super(message);
        }

        ClipException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static ClipManager sInstance;

    /**
     * Null when the clipboard service is unavailable; setContent then throws, and readClip returns
     * null.
     */
    private final ClipboardManager mClipboard;
    /**
     * Consumed by the next copy, which records the flag in the clip and then clears it.
     */
    private boolean mCut = false;

    private ClipManager(Context context) {
        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static synchronized ClipManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so that the singleton does not hold an activity.
            sInstance = new ClipManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Marks the next copy as a cut (recorded in the clip)
     */
    public ClipManager setCut(boolean cut) {
        mCut = cut;
        return this;
    }

    /**
     * Puts the settings of the given modules (children included) on the clipboard
     */
    public void copy(RenderModule[] modules) throws ClipException {
        JsonArray array = new JsonArray();
        for (RenderModule module : modules) {
            array.add(serialize(module));
        }
        JsonObject content = new JsonObject();
        content.add(KEY_MODULES, array);
        content.addProperty("cut", mCut);
        // Cleared right after use, so a cut applies to one copy only.
        mCut = false;
        // For example, one module gives
        // {"clip_type":"KUSTOM_MODULES","clip_content":{"modules":[{...}],"cut":false}}.
        setContent(ClipType.KUSTOM_MODULES, content);
    }

    /**
     * Adds the modules on the clipboard at the end of the given layer, with new ids
     */
    public void pasteModules(LayerModule layer) throws ClipException {
        JsonObject content = getContent(ClipType.KUSTOM_MODULES);
        JsonArray array = content.getAsJsonArray(KEY_MODULES);
        if (array == null) {
            throw new ClipException("No modules in clipboard");
        }
        // Modules are added one at a time, so if a later entry fails to inflate, the modules
        // before it stay in the layer.
        for (JsonElement item : array) {
            JsonObject settings = item.getAsJsonObject().deepCopy();
            removeIds(settings);
            RenderModule module = new RenderModuleInflater(layer)
                    .withParent(layer)
                    .withConfig(settings)
                    .buildModule();
            if (module == null) {
                throw new ClipException("Invalid module in clipboard: " + settings);
            }
            layer.addModule(module);
        }
    }

    /**
     * Copies the property values on the clipboard into each given module
     */
    public void pasteProperties(RenderModule[] modules) throws ClipException {
        JsonObject values = getContent(ClipType.KUSTOM_PROPERTIES);
        for (RenderModule module : modules) {
            // Each module receives its own deep copy, so nothing one module keeps or changes
            // reaches another.
            module.copyValues(values.deepCopy());
        }
    }

    /**
     * @return a text share of the given modules, or null when they can't be written
     */
    public Intent getShareIntent(RenderModule[] modules) {
        JsonArray array = new JsonArray();
        try {
            for (RenderModule module : modules) {
                array.add(serialize(module));
            }
        } catch (ClipException e) {
            // A single module that can't be serialized cancels the whole share.
            return null;
        }
        JsonObject clip = new JsonObject();
        // This is the same envelope that setContent writes, minus the cut flag, so the shared text
        // is in the form readClip parses.
        clip.addProperty(KEY_TYPE, ClipType.KUSTOM_MODULES.name());
        JsonObject content = new JsonObject();
        content.add(KEY_MODULES, array);
        clip.add(KEY_CONTENT, content);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, clip.toString());
        return intent;
    }

    /**
     * @return the type of what the clipboard holds, or null when it holds no clip of ours
     */
    public ClipType getClipType() {
        JsonObject clip = readClip();
        if (clip == null || !clip.has(KEY_TYPE)) {
            return null;
        }
        try {
            // A type name outside ClipType, for example from another app's JSON, makes the clip
            // unrecognised rather than an error.
            return ClipType.valueOf(clip.get(KEY_TYPE).getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the content on the clipboard, when it is of the given type
     */
    public JsonObject getContent(ClipType type) throws ClipException {
        // For a non-null type, this also covers a clipboard holding no clip of ours, since
        // getClipType then returns null.
        if (getClipType() != type) {
            throw new ClipException("Clipboard does not hold " + type);
        }
        // The clipboard is read again here, and content that is missing or not an object is
        // reported as empty.
        JsonElement content = readClip().get(KEY_CONTENT);
        if (content == null || !content.isJsonObject()) {
            throw new ClipException("Empty clipboard");
        }
        return content.getAsJsonObject();
    }

    public void setContent(ClipType type, JsonObject content) throws ClipException {
        if (mClipboard == null) {
            throw new ClipException("No clipboard");
        }
        JsonObject clip = new JsonObject();
        clip.addProperty(KEY_TYPE, type.name());
        clip.add(KEY_CONTENT, content);
        // The label is the type name; only the text carries the data.
        mClipboard.setPrimaryClip(ClipData.newPlainText(type.name(), clip.toString()));
    }

    private JsonObject readClip() {
        if (mClipboard == null || !mClipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData data = mClipboard.getPrimaryClip();
        // Only the first item's text is read.
        if (data == null || data.getItemCount() == 0 || data.getItemAt(0).getText() == null) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(data.getItemAt(0).getText().toString());
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            // Gson reports malformed JSON with a runtime exception, which is treated the same as
            // no clip.
            return null;
        }
    }

    private static JsonObject serialize(RenderModule module) throws ClipException {
        try {
            StringWriter out = new StringWriter();
            // The settings are written as JSON text and parsed back into a tree so that they can
            // be stored in the array.
            module.getSettingsCopy(new JsonWriter(out), Collections.<String>emptySet(), null, true, false);
            return JsonParser.parseString(out.toString()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Write failures and runtime failures alike surface as ClipException, with the cause
            // kept.
            throw new ClipException("Unable to write module", e);
        }
    }

    /**
     * Drops the ids of a module and of its children, so that pasted copies get new ones
     */
    private static void removeIds(JsonObject settings) {
        // Only arrays of objects that carry PREF_TYPE are treated as child modules; other arrays
        // and objects outside arrays are left as they are.
        settings.remove(RenderModule.PREF_ID);
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                for (JsonElement child : entry.getValue().getAsJsonArray()) {
                    if (child.isJsonObject() && child.getAsJsonObject().has(RenderModule.PREF_TYPE)) {
                        removeIds(child.getAsJsonObject());
                    }
                }
            }
        }
    }
}
