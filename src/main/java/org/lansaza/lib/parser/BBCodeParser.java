/*
 * Walks the text once with a tag pattern, copying plain text into a SpannableStringBuilder and
 * keeping a stack of open tags with the offsets where their text begins. A closing tag pops the
 * nearest open tag of the same name and spans the text written since that tag's offset. Tags still
 * open at the end are written back as text. getCodes and the Code entries give the editor a sample
 * and a description resource for each tag, and toSpan turns a tag name and its value into an
 * Android span.
 */
package org.lansaza.lib.parser;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansaza.lib.R;
import org.lansaza.lib.KContext;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.utils.UnitHelper;

/**
 * Styles text with BBCode tags: [b]bold[/b], [i]italic[/i], [u]underline[/u], [s]strike[/s],
 * [c=#FF0000]colour[/c] and [bl=5]blur[/bl] (radius in the module's units). Tags nest; an unknown
 * tag or one that is never closed stays text.
 */
public class BBCodeParser {

    /**
     * Group 1 is the slash of a closing tag (empty when the tag opens), group 2 is the name, and
     * group 3 is the text after '=', or null when there is none. "[c=#FF0000]" gives "", "c" and
     * "#FF0000".
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(\\w+)(?:=([^\\]]*))?\\]");

    /**
     * Each tag here needs its own case in toSpan; a tag without one falls to the blur branch.
     */
    private static final List<Code> CODES = Arrays.asList(
            new Code("b", "[b]Bold[/b]", R.string.bbcode_bold),
            new Code("i", "[i]Italic[/i]", R.string.bbcode_italic),
            new Code("u", "[u]Underline[/u]", R.string.bbcode_underline),
            new Code("s", "[s]Strike[/s]", R.string.bbcode_strike),
            new Code("c", "[c=#FF0000]Red[/c]", R.string.bbcode_color),
            new Code("bl", "[bl=5]Blur[/bl]", R.string.bbcode_blur));

    public static class Code {
        private final String tag;
        private final String code;
        private final int descriptionRes;

        Code(String tag, String code, int descriptionRes) {
            this.tag = tag;
            this.code = code;
            this.descriptionRes = descriptionRes;
        }

        public String getCode() {
            return code;
        }

        public int getDescriptionRes() {
            return descriptionRes;
        }
    }

    public static Iterable<Code> getCodes() {
        return CODES;
    }

    /**
     * A null module means no KContext, so blur radii are not scaled.
     */
    public static CharSequence parse(@Nullable RenderModule module, String text) {
        return parse(module != null ? module.getKContext() : null, text);
    }

    /**
     * The text with its codes turned into styles; sizes are scaled by kContext when given.
     */
    public static CharSequence parse(@Nullable KContext kContext, String text) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // Open tags: name, value and where their text starts in result
        List<String[]> open = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        Matcher matcher = TAG.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // Case doesn't matter in names, so "[B]" opens bold, while tags put back as text keep
            // the case they were written in.
            String name = matcher.group(2).toLowerCase();
            // An unknown tag isn't consumed: last stays where it is, so the next append copies the
            // tag as text.
            if (!isCode(name)) {
                continue;
            }
            result.append(text, last, matcher.start());
            last = matcher.end();
            if (matcher.group(1).isEmpty()) {
                open.add(new String[]{name, matcher.group(3), matcher.group()});
                starts.add(result.length());
                continue;
            }
            // Searches down from the newest open tag. In "[b][i]x[/b]y[/i]", the [/b] pops b even
            // though i is newer, so bold covers "x" and italic covers "xy"; tags may overlap.
            int index = open.size() - 1;
            while (index >= 0 && !open.get(index)[0].equals(name)) {
                index--;
            }
            if (index < 0) {
                result.append(matcher.group());
                continue;
            }
            String[] tag = open.remove(index);
            int start = starts.remove(index);
            result.setSpan(toSpan(kContext, tag[0], tag[1]), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.append(text, last, text.length());
        // Tags never closed are put back as text, from the last one so earlier offsets hold
        for (int i = open.size() - 1; i >= 0; i--) {
            // Equal offsets keep their order: "[b][i]x" puts "[i]" at 0 and then "[b]" at 0, which
            // gives back "[b][i]x".
            result.insert(starts.get(i), open.get(i)[2]);
        }
        return result;
    }

    private static boolean isCode(String name) {
        for (Code code : CODES) {
            if (code.tag.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Object toSpan(@Nullable KContext kContext, String name, @Nullable String value) {
        switch (name) {
            case "b":
                return new StyleSpan(Typeface.BOLD);
            case "i":
                return new StyleSpan(Typeface.ITALIC);
            case "u":
                return new UnderlineSpan();
            case "s":
                return new StrikethroughSpan();
            case "c":
                return new ForegroundColorSpan(UnitHelper.parseColor(value, Color.BLACK));
            default:
                // The first max keeps the written radius at least 1. Scaling may shrink it, so it
                // is clamped again, because BlurMaskFilter rejects a radius that isn't above zero.
                // "[bl=0.2]" becomes 1 before scaling.
                double radius = Math.max(1, MathUtils.parseFloat(value, 5));
                if (kContext != null) {
                    radius = kContext.scale(radius);
                }
                return new MaskFilterSpan(new BlurMaskFilter((float) Math.max(1, radius), BlurMaskFilter.Blur.NORMAL));
        }
    }
}
