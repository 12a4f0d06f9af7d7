/*
 * An Iconics ITypeface backed by the Icon enum. The character map, icon list and count are all
 * rebuilt from Icon.values() on every call, and each Icon points back to the one shared instance.
 * Metadata getters return empty strings, and the typeface is the system default.
 */
package org.lansaza.lib.icons;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The app's own icon font for Iconics, with the "kst" prefix. Its only icon, the logo, is a
 * placeholder: a solid square drawn with the default typeface.
 */
public class KTypeface implements ITypeface {

    /**
     * The one instance that every Icon reports as its typeface.
     */
    private static final KTypeface INSTANCE = new KTypeface();

    @Override
    public IIcon getIcon(String key) {
        // valueOf throws IllegalArgumentException for a key that is not an Icon name, prefix
        // included.
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // Built anew on each call, so it always matches the enum.
        HashMap<String, Character> characters = new HashMap<>();
        for (Icon icon : Icon.values()) {
            characters.put(icon.name(), icon.character);
        }
        return characters;
    }

    @Override
    public String getMappingPrefix() {
        // The enum constants' names begin with this prefix, which Iconics uses to find the font
        // for an icon name.
        return "kst";
    }

    @Override
    public String getFontName() {
        return "KTypeface";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        // A fresh list of the map's keys, in HashMap order.
        return new ArrayList<>(getCharacters().keySet());
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        // The glyph is whatever the default font draws for the icon's character.
        return Typeface.DEFAULT;
    }

    public enum Icon implements IIcon {
        kst_logo('\u25A0');

        private final char character;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public String getFormattedName() {
            // Wrapped in braces, the form Iconics recognises in text, for example {kst_logo}.
            return "{" + name() + "}";
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public ITypeface getTypeface() {
            return INSTANCE;
        }
    }
}
