/*
 * Reads an icon font. `load` builds a Typeface from the font file, then streams the JSON file with
 * Gson's JsonReader. It creates one IconInfo for each element of the top-level "icons" array,
 * taking the name and code from that element's "properties" object. Icons go into an
 * insertion-ordered map keyed by name, so a later icon whose name was already seen replaces the
 * earlier entry but keeps its position. Lookups fall back to the first icon when a name is missing
 * or unknown, and to EMPTY's first icon when this font holds none.
 */
package org.lansaza.lib.icons;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.utils.StringUtils;

/**
 * Icon font whose icons are read from a JSON file
 */
public class IconFont {
    private static final String TAG = KLog.tagFor(IconInfo.class);
    /**
     * Keys are the names IconInfo stores, which setName lowercases. LinkedHashMap keeps the file's
     * order, and getFirstIcon relies on that order.
     */
    private final LinkedHashMap<String, IconInfo> icons = new LinkedHashMap<>();
    private final String name;
    private final Typeface typeface;
    /**
     * Shared placeholder font; getFirstIcon delegates to it when this font has no icons.
     */
    public static final IconFont EMPTY = new EmptyIconFont();

    protected IconFont(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    private void addIcon(IconInfo icon) {
        this.icons.put(icon.getName(), icon);
    }

    /**
     * Unknown keys at every level are skipped with skipValue, so extra fields in the JSON do not
     * break parsing. An icon object without "name" or "code" is still added, keyed by whatever
     * name its IconInfo holds.
     */
    public static IconFont load(String packName, File jsonFile, File typefaceFile) throws IOException {
        long start = System.currentTimeMillis();
        Typeface typeface = Typeface.createFromFile(typefaceFile);
        IconFont font = new IconFont(packName, typeface);

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(jsonFile));
        JsonReader jsonReader = new JsonReader(
                new BufferedReader(new InputStreamReader(bis))
        );
        // Lenient mode accepts loosely formed JSON, such as unquoted names or comments, instead of
        // throwing.
        jsonReader.setLenient(true);
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("icons".equals(name)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    IconInfo icon = new IconInfo();
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        name = jsonReader.nextName();
                        if ("properties".equals(name)) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                name = jsonReader.nextName();
                                if ("name".equals(name)) {
                                    icon.setName(jsonReader.nextString());
                                } else if ("code".equals(name)) {
                                    // JsonReader.nextInt also accepts a quoted value that parses
                                    // as an int, so "59392" and 59392 give the same code.
                                    icon.setCode(jsonReader.nextInt());
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    // Added only after endObject, so each icon is stored once its whole object has
                    // been read.
                    font.addIcon(icon);

                }
                jsonReader.endArray();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();

        return font;
    }

    /**
     * Swaps everything from the last dot to the end for ".json", so "fonts/icons.ttf" becomes
     * "fonts/icons.json". A path with no dot is left unchanged. A dot in a directory name with
     * none in the file name, as in "my.fonts/icons", gives "my.json". A null path gives null.
     */
    public static ModuleResource getJsonFile(String fontPath) {
        if (fontPath != null) {
            String json = fontPath.replaceAll("\\.[^\\.]*$", ".json");
            return new ModuleResource.Builder(json).build();
        }
        return null;
    }

    public int getIconCount() {
        return icons.size();
    }

    /**
     * The first icon inserted, which is the first one in the JSON file.
     */
    public IconInfo getFirstIcon() {
        if (icons.size() > 0) {
            return getIcons().iterator().next();
        }
        return EMPTY.getFirstIcon();
    }

    /**
     * An empty or unknown name falls back to the first icon. Stored keys are lowercased, so a name
     * containing uppercase letters never matches and also falls back.
     */
    public IconInfo getIcon(String name) {
        if (!TextUtils.isEmpty(name) && icons.containsKey(name)) {
            return icons.get(name);
        }
        return getFirstIcon();
    }

    /**
     * A read-only view of the map's values in insertion order; it reflects later additions rather
     * than being a snapshot.
     */
    public Collection<IconInfo> getIcons() {
        return Collections.unmodifiableCollection(icons.values());
    }

    public String getLabel() {
        return StringUtils.capitalize(name);
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

}
