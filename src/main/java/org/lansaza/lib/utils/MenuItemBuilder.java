/*
 * Adds items to one Android Menu through chained calls that each return the builder, setting an
 * icon and action-bar mode on each item. Icon-font icons become drawables through ThemeAttrs,
 * either tinted with the theme's secondary text colour or left in their default colour.
 * addDrawableItem instead takes a ready drawable. The static setShowAsActionExcept switches every
 * item but one between always and never shown as an action.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public class MenuItemBuilder {

    private final Context context;
    private final Menu menu;

    public MenuItemBuilder(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    /**
     * The excepted item keeps its current mode, and a null menu is ignored.
     */
    public static void setShowAsActionExcept(@Nullable Menu menu, int exceptItemId, boolean showAsAction) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() != exceptItemId)
                    item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }


    public MenuItemBuilder addIconItem(int itemId, int titleId, com.mikepenz.iconics.typeface.IIcon icon) {
        // Always shows the item as an action.
        return addIconItemWithAction(itemId, titleId, icon, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public MenuItemBuilder addIconItemWithAction(int itemId, int titleId, com.mikepenz.iconics.typeface.IIcon icon, int actionType) {
        // Each item uses group 0 and order 0, so items appear in the order they were added.
        MenuItem item = menu.add(0, itemId, 0, titleId);
        item.setIcon(ThemeAttrs.INSTANCE.createIconDrawableWithColor(icon, context, android.R.attr.textColorSecondary));
        item.setShowAsAction(actionType);
        return this;
    }

    public MenuItemBuilder addDrawableItem(int itemId, CharSequence title, Drawable drawable) {
        MenuItem item = menu.add(0, itemId, 0, title);
        item.setIcon(drawable);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return this;
    }

    public MenuItemBuilder addIconItemDefaultColor(int itemId, String title, com.mikepenz.iconics.typeface.IIcon icon) {
        MenuItem item = menu.add(0, itemId, 0, title);
        item.setIcon(ThemeAttrs.INSTANCE.createIconDrawable(icon, context));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return this;
    }

    public MenuItem findItem(@IdRes int itemId) {
        // Returns null when no item has this id.
        return menu.findItem(itemId);
    }
}
