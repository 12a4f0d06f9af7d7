/*
 * Turns a text and an extension into a file name, handing both unchanged to FileUtils.toFileName.
 */
package org.lansaza.lib.utils

/**
 * The file-name helper as the export screens call it; the work is done by [FileUtils].
 */
object FileHelper {

    @JvmStatic
    fun cleanFileName(text: String?, extension: String?): String = FileUtils.toFileName(text, extension)
}
