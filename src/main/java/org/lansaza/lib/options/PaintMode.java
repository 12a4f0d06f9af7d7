/*
 * Offers blend modes for drawing: each constant overrides apply to set a matching PorterDuff
 * transfer mode on the given Paint, and label derives readable text from the constant's name.
 * apply replaces whatever Xfermode the Paint held, so a Paint reused for several draws keeps the
 * last mode applied until another apply call changes it.
 */
package org.lansaza.lib.options;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import androidx.annotation.NonNull;

import org.lansaza.lib.utils.OptionLabel;
import org.lansaza.lib.utils.StringUtils;

public enum PaintMode implements OptionLabel {

    NORMAL() {
        @Override
        public void apply(Paint paint) {
            // Removing the transfer mode restores the Paint's default source-over drawing instead
            // of setting any PorterDuff mode.
            paint.setXfermode(null);
        }
    },
    CLEAR() {
        @Override
        public void apply(Paint paint) {
            // Each call allocates a new PorterDuffXfermode; every constant below follows the same
            // pattern with its own mode.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    },
    SRC() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
    },
    DST() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        }
    },
    XOR() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        }
    },
    DARKEN() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        }
    },
    LIGHTEN() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        }
    },
    SCREEN() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        }
    },
    ADD() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }
    },
    OVERLAY() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        }
    },
    MULTIPLY() {
        @Override
        public void apply(Paint paint) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }
    },;

    public abstract void apply(Paint paint);


    /**
     * @inheritDoc
     */
    @Override
    public String label(@NonNull Context context) {
        // Underscores become spaces and the name is lowercased before StringUtils.capitalizeWords,
        // so MULTIPLY is passed as multiply; no string resources are read.
        return StringUtils.capitalizeWords(toString()
                .replaceAll("_", " ")
                .toLowerCase());
    }
}
