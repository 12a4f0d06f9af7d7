package org.lansaza.lib.editor.formula.model

/**
 * What a tap on the example list asks of its host.
 */
interface FormulaExampleListCallback {

    /**
     * A code example was tapped: inserted, or with [replace] in place of the whole text.
     */
    fun onExampleSelected(code: String, replace: Boolean)

    /**
     * A function was picked to show its examples; null goes back to the list of functions.
     */
    fun onFilterChanged(filter: String?)
}
