package org.lansaza.app

import com.rengwuxian.materialedittext.validation.METValidator
import org.lansaza.lib.utils.FileHelper

class TitleValidator(private val activity: ExportActivity, message: String)
    : METValidator(message) {

    // The cleaned file name must be more than two characters longer than the bare extension
    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
        // Subtracting the cleaned name of an empty title removes whatever length the extension
        // itself adds.
        return activity.getFileName().length - FileHelper.cleanFileName("", activity.getExtension()).length > 2
    }
}
