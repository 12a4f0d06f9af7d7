/*
 * Subclasses fix the shown text and icon in the constructor, either from resource ids or from
 * ready strings and an Iconics icon. They then implement one cycle: isNeededFor decides whether
 * the preset calls for it, isGranted checks the current state, requestAccess asks the user, and
 * onResult turns the answer into the update flags to refresh.
 */
package org.lansaza.lib.editor.validate;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.mikepenz.iconics.typeface.IIcon;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.ThemeAttrs;

/**
 * Something a preset may need from the system (a permission, a connected service), shown as an
 * icon, a title and a description: whether this preset needs it, whether it is granted, how to
 * ask for it, and which update flags its answer brings.
 */
public abstract class IconTitleData {

    private final String title;
    private final String desc;
    @Nullable
    private final Drawable icon;

    /**
     * Strings and drawable are resolved once, with this context, and kept; the icon is null when
     * ContextCompat finds no drawable for the id.
     */
    protected IconTitleData(Context context, @StringRes int titleRes, @StringRes int descRes, @DrawableRes int iconRes) {
        this.title = context.getString(titleRes);
        this.desc = context.getString(descRes);
        this.icon = ContextCompat.getDrawable(context, iconRes);
    }

    /**
     * The text is used as given; only the Iconics glyph is turned into a drawable, through
     * ThemeAttrs.
     */
    protected IconTitleData(Context context, String title, String desc, IIcon icon) {
        this.title = title;
        this.desc = desc;
        this.icon = ThemeAttrs.INSTANCE.createIconDrawable(icon, context);
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    @Nullable
    public Drawable getIcon() {
        return icon;
    }

    public abstract boolean isGranted(Context context);

    /**
     * The request code that the answer to {@link #requestAccess(Activity)} comes back with.
     */
    public abstract int getRequestCode();

    /**
     * data is untyped so that each subclass can read its own kind of answer, and a subclass may
     * ignore it entirely.
     */
    public abstract UpdateFlags onResult(Context context, int resultCode, Object data);

    public abstract boolean isNeededFor(Activity activity, Preset preset, boolean saving);

    public abstract void requestAccess(Activity activity);
}
