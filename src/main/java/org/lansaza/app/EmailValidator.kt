/*
 * Validates an optional email field: empty input passes, other input is lowercased and trimmed
 * before matching the shared pattern.
 */
package org.lansaza.app

import com.rengwuxian.materialedittext.validation.RegexpValidator

class EmailValidator(message: String)
    : RegexpValidator(message, ExportActivity.emailPattern) {

    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
        if (!isEmpty && text.isNotEmpty()) {
            return super.isValid(text.toString().lowercase().trim(), false)
        }
        return true
    }
}
