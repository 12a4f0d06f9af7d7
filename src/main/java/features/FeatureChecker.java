/*
 * Answers every feature query with false, whatever enum constant is passed, so every caller takes
 * its disabled path.
 */
package features;

/**
 * Tells which optional features this build ships. No optional image filter engine is part of
 * this build (no module reads a filter setting such as "bitmap_rmbg"), so none is enabled.
 */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    public static boolean isEnabled(Enum<?> feature) {
        return false;
    }
}
