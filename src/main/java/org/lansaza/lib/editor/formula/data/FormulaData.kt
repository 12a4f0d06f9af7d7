/*
 * Carries the completion state that FormulaModel builds; findHighlight turns one chosen example
 * into replacement text and a cursor position.
 */
package org.lansaza.lib.editor.formula.data

/**
 * The function name being typed at the cursor, between [start] and [end] of the text, and the
 * functions of the registry whose names start with it.
 */
class FormulaData(val start: Int, val end: Int, val examples: List<FormulaExample>?) {

    /**
     * The completion of an example: its name and an open bracket replace the typed word, and the
     * cursor goes after the bracket.
     */
    fun findHighlight(example: FormulaExample): FormulaHighlight {
        val text = example.name + "("
        // With "sum" over 3 to 5, text is "sum(" and the cursor is 3 + 4 = 7.
        return FormulaHighlight(text, example.start, example.end, example.start + text.length)
    }
}

class FormulaExample(val name: String, val desc: CharSequence, val start: Int, val end: Int)

class FormulaHighlight(val text: String, val start: Int, val end: Int, val cursor: Int)
