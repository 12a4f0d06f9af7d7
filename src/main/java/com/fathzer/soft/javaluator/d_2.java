/*
 * Builds, once at class load, a table that maps names to formula functions, holding only those
 * whose isEnabled() returns true. The table keeps the order of the array below. h() hands out a
 * read-only view of that shared table.
 */
package com.fathzer.soft.javaluator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lansaza.lib.parser.functions.ColorEditorFunction;
import org.lansaza.lib.parser.functions.ComplicationDataFunction;
import org.lansaza.lib.parser.functions.DocumentedFunction;

/**
 * The app's formula functions by name, those this build enables, in the order the editor lists
 * them. (An app class that the minifier placed in javaluator's package.)
 */
public class d_2 {

    private static final Map<String, Function> FUNCTIONS = new LinkedHashMap<>();

    static {
        for (DocumentedFunction function : new DocumentedFunction[]{new ColorEditorFunction(), new ComplicationDataFunction()}) {
            if (function.isEnabled()) {
                // LinkedHashMap keeps first-insertion order. If a second function had a name
                // already in the map, it would replace the earlier value but keep the earlier
                // position.
                FUNCTIONS.put(function.getName(), function);
            }
        }
    }

    public static Map<String, Function> h() {
        // The view tracks the static map and throws UnsupportedOperationException on put or
        // remove, so the table stays as the static block left it.
        return Collections.unmodifiableMap(FUNCTIONS);
    }
}
