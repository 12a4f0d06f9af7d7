/*
 * getCursorData scans the text around the cursor and pairs the typed prefix with matching
 * documented functions, giving the FormulaData whose span findHighlight replaces.
 */
package org.lansaza.lib.editor.formula.model

import android.content.Context
import com.fathzer.soft.javaluator.d_2
import org.lansaza.lib.KContext
import org.lansaza.lib.editor.formula.data.FormulaData
import org.lansaza.lib.editor.formula.data.FormulaExample
import org.lansaza.lib.parser.functions.DocumentedFunction

/**
 * Finds what the cursor stands on in the formula text.
 */
class FormulaModel {

    /**
     * Inside a formula (after an odd number of '$'), the word that ends at the cursor and the
     * functions whose names start with it; null outside a formula or when no word is typed.
     */
    fun getCursorData(context: Context, kContext: KContext, text: CharSequence?, cursor: Int): FormulaData? {
        if (text == null || cursor < 0 || cursor > text.length) return null
        // For "$su(1)" with the cursor at 3, "$su" holds one '$', so the cursor is inside a
        // formula.
        if (text.subSequence(0, cursor).count { it == '$' } % 2 == 0) return null
        var start = cursor
        while (start > 0 && text[start - 1].isLetterOrDigit()) start--
        var end = cursor
        while (end < text.length && text[end].isLetterOrDigit()) end++
        if (start == cursor) return null
        // Only letters before the cursor form the prefix, but end also covers those after it, so a
        // completion replaces the whole word.
        val word = text.subSequence(start, cursor).toString()
        // startsWith is case-sensitive here, so the prefix must match the name's case.
        val examples = d_2.h().values
            .filterIsInstance<DocumentedFunction>()
            .filter { it.name.startsWith(word) }
            .map { FormulaExample(it.name, it.getTitle(context), start, end) }
        return FormulaData(start, end, examples)
    }
}
