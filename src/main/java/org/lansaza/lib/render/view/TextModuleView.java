/*
 * Holds the raw text and turns it into the displayed text through the case filters and
 * BBCodeParser. It lays that text out in a cached StaticLayout whose size is the view's size.
 * Every setter that changes the text or its measures clears the layout through invalidateLayout,
 * and the next getObjectWidth, getObjectHeight or draw rebuilds it through getTextLayout.
 * getTextLayout sets up the paint from getRawPaint with the typeface and size, and the size type
 * chooses the layout width and may change the text size before the layout is built.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.Spanned;
import android.text.TextUtils;


import androidx.annotation.Nullable;

import java.util.EnumSet;
import java.util.Locale;

import org.lansaza.lib.KContext;
import org.lansaza.lib.parser.BBCodeParser;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.options.FontSize;
import org.lansaza.lib.options.TextAlign;
import org.lansaza.lib.options.TextFilter;
import org.lansaza.lib.utils.StringUtils;

/**
 * Draws a text in lines. The size type decides the box: one line height per font size, a fixed
 * width the text wraps in, a width the text is scaled to, or a box the text is shrunk into.
 */
public class TextModuleView extends PaintView {

    /**
     * The text as last set, before filters and BBCode; text holds the result.
     */
    private String rawText = "";
    private CharSequence text = "";
    private FontSize fontSizeType = FontSize.SINGLE_FONT_HEIGHT;
    private float fontSize = 20;
    private int textWidth = 0;
    private int textHeight = 0;
    private int maxLines = 0;
    private TextAlign textAlign = TextAlign.LEFT;
    private EnumSet<TextFilter> textFilter = EnumSet.noneOf(TextFilter.class);
    private Typeface typeface = Typeface.DEFAULT;
    private StaticLayout layout;

    public TextModuleView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public String getText() {
        // Returns the filtered characters without any styles.
        return text.toString();
    }

    public void setText(@Nullable String text) {
        rawText = text != null ? text : "";
        applyText();
    }

    public void setTextFilter(EnumSet<TextFilter> filter) {
        this.textFilter = filter;
        applyText();
    }

    /**
     * The filtered text, its BBCode shown as styles.
     */
    private void applyText() {
        CharSequence result = BBCodeParser.parse(getKContext(), applyFilters(rawText, textFilter));
        // TextUtils.equals compares only characters, so a styled result is always taken in case
        // only its styles changed.
        if (!TextUtils.equals(result, text) || result instanceof Spanned) {
            text = result;
            invalidateLayout();
        }
    }

    /**
     * @return the text changed by the case filters
     */
    public static String applyFilters(String text, EnumSet<TextFilter> textFilter) {
        String result = text;
        // UPPERCASE wins over LOWERCASE, and CAPITALIZE_WORDS wins over CAPITALIZE; LOWERCASE with
        // CAPITALIZE turns "hEllo World" into "Hello world".
        if (textFilter.contains(TextFilter.UPPERCASE)) {
            result = result.toUpperCase(Locale.getDefault());
        } else if (textFilter.contains(TextFilter.LOWERCASE)) {
            result = result.toLowerCase(Locale.getDefault());
        }
        if (textFilter.contains(TextFilter.CAPITALIZE_WORDS)) {
            result = StringUtils.capitalizeWords(result);
        } else if (textFilter.contains(TextFilter.CAPITALIZE) && !result.isEmpty()) {
            // Only the first character is raised; the rest stays as the case filters left it.
            result = result.substring(0, 1).toUpperCase(Locale.getDefault()) + result.substring(1);
        }
        return result;
    }

    public void setFontSizeType(FontSize type) {
        this.fontSizeType = type;
        invalidateLayout();
    }

    public void setFontSize(float size) {
        this.fontSize = size;
        invalidateLayout();
    }

    public void setTextWidth(int width) {
        this.textWidth = width;
        invalidateLayout();
    }

    public void setTextHeight(int height) {
        this.textHeight = height;
        invalidateLayout();
    }

    public void setMaxLines(int lines) {
        this.maxLines = lines;
        invalidateLayout();
    }

    public void setTextAlign(TextAlign align) {
        this.textAlign = align;
        invalidateLayout();
    }

    /**
     * Loads the font through the preset's files; a missing or unreadable one keeps the default
     */
    public void setTypeface(@Nullable ModuleResource font) {
        this.typeface = loadTypeface(font);
        invalidateLayout();
    }

    private void invalidateLayout() {
        layout = null;
        invalidateObject();
    }

    private StaticLayout getTextLayout() {
        if (layout == null) {
            TextPaint paint = getRawPaint();
            paint.setTypeface(typeface);
            float size = Math.max(1, fontSize);
            paint.setTextSize(size);
            int width = textWidth;
            if (fontSizeType == FontSize.SINGLE_FONT_HEIGHT) {
                // The width is the widest line, so lines break only at newlines and textWidth is
                // ignored.
                width = (int) Math.ceil(getWidestLine(paint));
            } else if (fontSizeType == FontSize.FIT_TO_WIDTH) {
                float widest = getWidestLine(paint);
                if (widest > 0) {
                    // Scales the size so the widest line fills textWidth: size 20, widest 100 and
                    // textWidth 200 give 40. Empty text, with widest 0, keeps the size.
                    paint.setTextSize(size * textWidth / widest);
                }
            }
            // The width is at least 1, even when textWidth is 0.
            layout = buildLayout(paint, Math.max(1, width));
            if (fontSizeType == FontSize.FIT_TO_BOX) {
                // Shrinks the font until the text stands in the box
                while (layout.getHeight() > textHeight && paint.getTextSize() > 1) {
                    // Each step cuts 10 percent (20, 18, 16.2, ...) and stops at 1, even if the
                    // text is still taller than textHeight.
                    paint.setTextSize(Math.max(1, paint.getTextSize() * 0.9f));
                    layout = buildLayout(paint, Math.max(1, width));
                }
            }
        }
        return layout;
    }

    private float getWidestLine(TextPaint paint) {
        float widest = 0;
        String plain = text.toString();
        // Splits at newlines, including the part after the last one, so "ab\ncd" measures 0 to 2
        // and 3 to 5, and empty text measures one empty line of width 0.
        for (int start = 0, end; start <= plain.length(); start = end + 1) {
            end = plain.indexOf('\n', start) < 0 ? plain.length() : plain.indexOf('\n', start);
            // Measures the styled text, so sizes and fonts set by BBCode count.
            widest = Math.max(widest, Layout.getDesiredWidth(text, start, end, paint));
        }
        return widest;
    }

    private StaticLayout buildLayout(TextPaint paint, int width) {
        // RIGHT maps to ALIGN_OPPOSITE, which follows the text direction: right for left-to-right
        // text.
        Layout.Alignment alignment = textAlign == TextAlign.CENTER ? Layout.Alignment.ALIGN_CENTER
                : textAlign == TextAlign.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .setIncludePad(false);
        // The line limit, with an ellipsis at the end, applies only when maxLines is positive and
        // the size type allows it.
        if (maxLines > 0 && fontSizeType.hasMaxLines()) {
            builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        }
        return builder.build();
    }

    @Override
    public float getObjectWidth() {
        return getTextLayout().getWidth();
    }

    @Override
    public float getObjectHeight() {
        // Size types with a height are at least textHeight tall; the layout is drawn from the top,
        // so any extra room stays below the text.
        return fontSizeType.hasHeight() ? Math.max(textHeight, getTextLayout().getHeight()) : getTextLayout().getHeight();
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        StaticLayout textLayout = getTextLayout();
        // The layout keeps the paint, which is set up again for this frame
        getPaint();
        textLayout.draw(canvas);
    }
}
