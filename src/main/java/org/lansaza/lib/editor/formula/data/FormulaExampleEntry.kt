/*
 * The four card types of the example list; each subclass holds only the fields its matching view
 * holder binds.
 */
package org.lansaza.lib.editor.formula.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One card of the formula example list: the list header, the header of a function's examples, a
 * function of the registry, or one example code with its result.
 */
abstract class FormulaExampleEntry

class HeaderEntry(@StringRes val titleRes: Int) : FormulaExampleEntry()

class SectionHeaderEntry(val title: String) : FormulaExampleEntry()

/**
 * SectionViewHolder does not bind name; the whole entry is passed to its click callback.
 */
class SectionEntry(val title: String, val desc: String, val name: String, @DrawableRes val iconRes: Int) : FormulaExampleEntry()

class CodeEntry(val desc: String, val code: String, val result: String) : FormulaExampleEntry()
