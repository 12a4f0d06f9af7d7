/*
 * Builds the entries for the formula example list on the IO dispatcher. With no selected function,
 * it returns a header followed by one section per documented function. With a function name, it
 * returns that function's title followed by its examples, each with its parsed value.
 */
package org.lansaza.lib.editor.formula.model

import com.fathzer.soft.javaluator.d_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lansaza.app.resources.R
import org.lansaza.lib.KContext
import org.lansaza.lib.editor.formula.data.CodeEntry
import org.lansaza.lib.editor.formula.data.FormulaExampleEntry
import org.lansaza.lib.editor.formula.data.HeaderEntry
import org.lansaza.lib.editor.formula.data.SectionEntry
import org.lansaza.lib.editor.formula.data.SectionHeaderEntry
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.parser.functions.DocumentedFunction

object FormulaExampleListDataSource {
    suspend fun getEntries(kContext: KContext, selectedFunction: String? = null): List<FormulaExampleEntry> {
        return withContext(Dispatchers.IO) {
            val map = d_2.h()
            ArrayList<FormulaExampleEntry>().apply {
                // Null selects the overview of all functions.
                if (selectedFunction == null) {
                    add(HeaderEntry(R.string.editor_text_functions))
                    addAll(map.values.map {
                        val fn = it as DocumentedFunction
                        SectionEntry(
                                fn.getTitle(kContext.appContext),
                        fn.getDescription(kContext.appContext),
                        fn.name,
                        R.drawable.ic_font)
                    })
                } else {
                    val parser = Expression(kContext)
                    // An unknown name gives null, which leaves the result empty.
                    val fn = map[selectedFunction] as DocumentedFunction?
                    if (fn != null) {
                        add(SectionHeaderEntry(fn.getTitle(kContext.appContext)))
                        // A function without examples yields only the section header.
                        addAll(fn.examples?.map {
                            // One parser is reused: each example's format replaces the previous
                            // expression before parse, and the parsed value goes into the entry.
                            CodeEntry(it.getDescription(kContext.appContext), it.format, parser.setExpression(it.format).parse())
                        } ?: emptyList())
                    }
                }
            }
        }
    }
}
