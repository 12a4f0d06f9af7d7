/*
 * Maps each language choice to a Locale. AUTO has no tag and reads the device default on each
 * call, so it follows locale changes.
 */
package org.lansaza.lib.options;

import java.util.Locale;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Language of dates and texts; AUTO follows the device
 */
public enum Language implements OptionLabel {
    AUTO(null),
    EN("en"),
    DE("de"),
    ES("es"),
    FR("fr"),
    IT("it"),
    NL("nl"),
    PT("pt"),
    RU("ru"),
    JA("ja"),
    ZH("zh");

    private final String tag;

    Language(String tag) {
        this.tag = tag;
    }

    public Locale getLocale() {
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
