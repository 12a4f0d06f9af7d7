/*
 * Builds a storage scanner from the intent's space and archive, collects every .ttf or .otf file
 * under their fonts folders before showing anything, and lists them in a plain ListView. Each row
 * draws the sample in the font itself: loadTypeface copies the font once into the cache, from the
 * archive's zip or through its kfile uri, and makes the typeface from that copy. A tap turns the
 * entry into the value toValue picks and returns it.
 */
package org.lansaza.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.lansaza.config.EnvConfig
import org.lansaza.config.SpaceId
import org.lansaza.lib.KFile
import org.lansaza.lib.KLog
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.R
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.StringHelper
import org.lansaza.storage.StorageEntry
import org.lansaza.storage.StorageScanner
import org.lansaza.storage.scanners.FileScanner
import org.lansaza.storage.scanners.ScreenSpaceScanner

/**
 * The font picker that the editor's font settings open (org.lansaza.DIALOG_FONT_PICKER): it lists
 * the fonts the preset can use, those of its space (kustom.extra.SPACE_ID) and of its archive
 * (kustom.extra.PRESET_ARCHIVE, a local copy), each row showing the sample text
 * (kustom.extra.FONT_PICKER_SAMPLE_TEXT) in its font, and sends the chosen font's kfile uri back.
 */
class FontPickerActivity : KActivity() {

    /**
     * Read lazily from the intent; null when no archive was passed, which leaves only the space as
     * a source and makes every font go by its own path.
     */
    private val archive by lazy { intent.getStringExtra("kustom.extra.PRESET_ARCHIVE")?.let { File(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scanner = StorageScanner()
        // When parse gives null no space scanner is added; with no archive either, the list comes
        // out empty.
        SpaceId.parse(intent.getStringExtra("kustom.extra.SPACE_ID") ?: "")?.let {
            scanner.add(ScreenSpaceScanner(EnvConfig(it.variant, it.id)))
        }
        archive?.let { scanner.add(FileScanner(it)) }
        // Blocks until every scanner has finished; the flow's lists are gathered and flattened
        // into one list in the order they arrive.
        val fonts = runBlocking {
            // matches needs the whole lowercased name to fit, so Font.TTF is kept and a.ttf.bak is
            // not.
            scanner.scan(this@FontPickerActivity, "fonts") { it.name.lowercase().matches(Regex(".*\\.(ttf|otf)")) }
                .toList().flatten()
        }
        val sample = intent.getStringExtra("kustom.extra.FONT_PICKER_SAMPLE_TEXT") ?: getString(R.string.font_picker_sample)
        val list = ListView(this)
        // The base getView fills text1 with the entry's toString; the override then replaces it
        // with the sample.
        list.adapter = object : ArrayAdapter<StorageEntry>(this, android.R.layout.simple_list_item_2, android.R.id.text1, fonts) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                row.findViewById<TextView>(android.R.id.text1).apply {
                    text = sample
                    typeface = loadTypeface(fonts[position]) ?: Typeface.DEFAULT
                }
                row.findViewById<TextView>(android.R.id.text2).text = fonts[position].name
                return row
            }
        }
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("org.lansaza.extra.VALUE_PICKER_RESULT", toValue(fonts[position])))
            finish()
        }
        setContentView(list)
    }

    /**
     * A font of the archive is named as a file of the preset itself; a font of the space by its
     * space's uri.
     */
    private fun toValue(font: StorageEntry): String {
        val resource = ModuleResource.Builder(font.path).build()
        // Needs both the archived flag and the same archive name as the one passed in; a font of
        // any other archive keeps its full path.
        return if (resource.isArchived && archive?.name == resource.archive) resource.toRelative().toUriString() else font.path
    }

    /**
     * Copies the font to the file: from the archive's zip, or through its kfile uri.
     */
    private fun copyFont(font: StorageEntry, copy: File) {
        val resource = ModuleResource.Builder(font.path).build()
        val zip = archive
        if (zip != null && resource.isArchived && zip.name == resource.archive) {
            ZipFile(zip).use { file -> write(file.getInputStream(file.getEntry(resource.path)), copy) }
        } else {
            write(KFile.Builder(font.path).build().openStream(this).inputStream, copy)
        }
    }

    private fun write(input: java.io.InputStream, copy: File) {
        // Both streams are closed whether or not the copy finishes.
        input.use { copy.outputStream().use { out -> it.copyTo(out) } }
    }

    private fun loadTypeface(font: StorageEntry): Typeface? = try {
        // The file is named by a hash of the path, so each font is copied once and later binds
        // reuse the cached copy; the name always ends in .ttf.
        val copy = File(File(cacheDir, "fonts"), StringHelper.hash(font.path) + ".ttf")
        if (!copy.exists()) {
            copy.parentFile?.mkdirs()
            copyFont(font, copy)
        }
        Typeface.createFromFile(copy)
    } catch (e: Exception) {
        // Any failure, in copying or in making the typeface, is logged and gives null, which
        // leaves the row in the default typeface.
        KLog.warn(logTag, "Unable to load font ${font.path}", e)
        null
    }
}
