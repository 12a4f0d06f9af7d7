package org.lansaza.lib.editor.formula.data

/**
 * What the formula editor shows for the typed text: the evaluated preview, the expression as
 * typed, and what is found at the cursor (null when nothing was computed).
 */
class FormulaResult(val preview: CharSequence?, val expression: CharSequence?, val data: FormulaData?)
