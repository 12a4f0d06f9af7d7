/*
 * Holds one icon's name and character code. setName stores the name lowercased, or "" for null or
 * empty input, and compareTo orders icons by that stored name. compareTo throws if either icon's
 * name was never set.
 */
package org.lansaza.lib.icons;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.lansaza.lib.utils.StringUtils;

/**
 * Font icon
 * <p/>
 */
public class IconInfo implements Comparable<IconInfo> {
    private String name;
    private int code;

    @Override
    public int compareTo(@NonNull IconInfo iconInfo) {
        return name.compareTo(iconInfo.name);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setName(String name) {
        if (TextUtils.isEmpty(name)) {
            this.name = "";
        } else {
            this.name = name.toLowerCase();
        }
    }

    public String getLabel() {
        return StringUtils.capitalize(name);
    }

}
