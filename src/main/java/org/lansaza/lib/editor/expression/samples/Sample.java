/*
 * Base for entries in the samples list. Subclasses supply the icon and the uri, while title,
 * description and order are fixed at construction.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A source of formula samples in the samples list: its title, description and icon, and the
 * samples:// uri its formulas are read from.
 */
public abstract class Sample {

    private final String title;
    private final String description;
    /**
     * Where the source stands among the others: favourites -3, BBCode -2, functions -1, apps 100.
     */
    protected final int order;

    protected Sample(String title, String description, int order) {
        this.title = title;
        this.description = description;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public abstract Drawable getIcon(Context context);

    /**
     * SampleListFragment checks this uri for a needed permission and opens it in the text editor.
     */
    public abstract Uri getUri();
}
