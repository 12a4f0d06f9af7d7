/*
 * Reads the preset variant from the intent, falling back to the default, and shows presets in a
 * one-column staggered grid. The view model's packs, filter stack and discover flag each rerun the
 * filter, whose result replaces the adapter's items; a second view model holds the list style and
 * preview background. The adapter calls back into this screen as its LoaderCallback for taps,
 * favourites, filters, deletes and the settings sheet. Picking an unlocked entry records it as
 * recent and finishes with its uri as the result.
 */
package org.lansaza.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.lansaza.config.BuildEnv
import org.lansaza.config.DeviceConfig
import org.lansaza.config.LicenseConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.extensions.startActivitySafely
import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.FolderPresetEntry
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.model.LoaderAdapter
import org.lansaza.lib.loader.model.LoaderCallback
import org.lansaza.lib.loader.model.filter.FilterDescriptor
import org.lansaza.lib.loader.model.filter.PresetListEntryFilter
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.loader.viewmodel.LoaderListViewModel
import org.lansaza.lib.loader.viewmodel.LoaderPresetListViewModel
import org.lansaza.lib.loader.widget.LoaderBottomSheetSettingsDialog
import org.lansaza.lib.options.PreviewBGStyle
import org.lansaza.lockscreen.R

/**
 * The preset loader ("org.lansaza.APP_LOADER"): lists the presets of the variant named by
 * "kustom.loader.extra.PRESET_EXTENSION" found in the app's public folder and in pack apps, and
 * returns the picked one's uri as "kustom.extra.PRESET_URI".
 */
class LoaderListActivity : AppCompatActivity(), LoaderCallback {

    private lateinit var viewModel: LoaderPresetListViewModel
    private lateinit var listViewModel: LoaderListViewModel
    private lateinit var variant: PresetVariant
    /**
     * Built with this screen as its callback, so row actions come back to the overrides below.
     */
    private val adapter = LoaderAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one that parse turns to null, means the default variant.
        variant = intent.getStringExtra("kustom.loader.extra.PRESET_EXTENSION")
            ?.let { PresetVariant.parse(it) } ?: PresetVariant.getDefault()
        setContentView(RecyclerView(this).also {
            // A single span makes the staggered grid one vertical column.
            it.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            it.adapter = adapter
        })

        viewModel = ViewModelProvider(this)[LoaderPresetListViewModel::class.java]
        // One observer for three sources, so a change in any of them filters again with the
        // current values of all three, using the last filter on the stack.
        val refilter = Observer<Any?> {
            viewModel.filter(viewModel.packs.value!!, viewModel.filterStack.value!!.last(), variant, null, viewModel.showDiscoverSection.value ?: true, true, false)
        }
        viewModel.packs.observe(this, refilter)
        viewModel.filterStack.observe(this, refilter)
        viewModel.showDiscoverSection.observe(this, refilter)
        // Only the second part of the result pair is listed; a null result empties the list.
        viewModel.filteredEntries.observe(this) { result ->
            adapter.items = result?.second ?: emptyList()
        }
        viewModel.loadPreferences()
        rescan()

        // The loader's own settings: the list's style and the background behind the previews
        listViewModel = ViewModelProvider(this)[LoaderListViewModel::class.java]
        // Style and background change every row, hence the full redraw; a null style means NORMAL.
        listViewModel.listViewStyle.observe(this) { adapter.viewStyle = it ?: LoaderListViewStyle.NORMAL; adapter.notifyDataSetChanged() }
        listViewModel.previewBgDrawable.observe(this) { adapter.backgroundDrawable = it; adapter.notifyDataSetChanged() }
        listViewModel.loadPreferences()
    }

    /**
     * Scans with the variant, whether the licence is pro and the public folder; run on create and
     * again after a file is deleted.
     */
    private fun rescan() = viewModel.rescan(variant, LicenseConfig.getInstance(this).isPro, DeviceConfig.kustomPublicFolder)

    /**
     * A paid pack's presets stay locked until the user's licence unlocks them.
     */
    override fun apply(entry: PresetEntry) {
        // Free packs and paid packs with an enabled licence go straight to select.
        if (entry.pack.license.paid && !entry.pack.license.enabled) {
            Toast.makeText(this, R.string.loader_pack_locked, Toast.LENGTH_SHORT).show()
        } else {
            select(entry)
        }
    }

    /**
     * An app's pack opens at its store page; the storage folder has none.
     */
    override fun openPack(pack: PresetPack) {
        if (pack is APKPresetPack) BuildEnv.openStoreUri(this, pack.packageName)
    }

    /**
     * A featured pack (the only one offered for install) is installed from its page.
     */
    override fun install(pack: PresetPack) = startActivitySafely(Intent(Intent.ACTION_VIEW, pack.uri))

    override fun install(entry: PresetEntry) = install(entry.pack)

    override fun onEntryFavorite(entry: PresetEntry) {
        viewModel.toggleFave(entry.uri)
    }

    /**
     * True only when the entry's uri is among the favourites; favourites not yet loaded count as
     * false.
     */
    override fun onEntryLongPress(entry: PresetEntry): Boolean = viewModel.favorites.value?.contains(entry.uri) == true

    override fun onFilterSelected(filter: PresetListEntryFilter) {
        viewModel.pushFilter(filter)
    }

    override fun onFilterSelected(filter: FilterDescriptor) {
        // A name that createFilter doesn't know pushes nothing.
        PresetListEntryFilter.createFilter(filter.name)?.let { viewModel.pushFilter(it) }
    }

    /**
     * An app's pack is uninstalled; a file is removed and the list scanned again (emptied first,
     * since a rescan that finds the same packs keeps the old list).
     */
    override fun onEntryDelete(entry: PresetEntry) {
        val pack = entry.pack
        // An app pack goes to the system's uninstall screen with no rescan here; a folder entry is
        // rescanned only when its delete reports success, and any other entry is left alone.
        if (pack is APKPresetPack) {
            startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${pack.packageName}")))
        } else if ((entry as? FolderPresetEntry)?.delete() == true) {
            viewModel.packs.value = emptyList()
            rescan()
        }
    }

    /**
     * The filter header opens the loader's settings.
     */
    override fun onFilterHeaderClick() {
        // Read once when the sheet opens, so the background action steps from the style shown
        // then.
        val style = listViewModel.previewBgStyle.value ?: PreviewBGStyle.SYSTEM_BACKGROUND
        LoaderBottomSheetSettingsDialog(this, listViewModel.listViewStyle.value == LoaderListViewStyle.COMPACT,
            style, viewModel.showDiscoverSection.value ?: true) {
            // Each handled action returns true; an unknown id returns false from the lambda.
            when (it) {
                R.id.action_compact_view -> listViewModel.setListViewStyle(
                    if (listViewModel.listViewStyle.value == LoaderListViewStyle.COMPACT) LoaderListViewStyle.NORMAL else LoaderListViewStyle.COMPACT)
                R.id.action_hide_show_discover -> viewModel.toggleShowDiscoverSection()
                // Steps to the next style in declaration order and wraps: with n styles, the last,
                // ordinal n-1, gives n % n = 0, the first.
                R.id.action_preview_background -> listViewModel.setPreviewBGStyle(
                    PreviewBGStyle.values()[(style.ordinal + 1) % PreviewBGStyle.values().size])
                // The intent is limited to this app's package, so only its own settings screen
                // answers.
                R.id.action_settings -> startActivity(Intent("org.lansaza.APP_SETTINGS").setPackage(packageName))
                else -> return@LoaderBottomSheetSettingsDialog false
            }
            true
        }.show()
    }

    private fun select(entry: PresetEntry) {
        viewModel.addRecent(entry.uri)
        // A preset goes by its kfile uri: one of the storage folder at the app's provider, one of
        // a pack app at the pack's provider
        val uri = entry.getPresetFile(this)?.uriString ?: entry.uri.toString()
        // The result holds the preset file's uri, or the entry's own uri when getPresetFile gives
        // null.
        setResult(Activity.RESULT_OK, Intent().putExtra("kustom.extra.PRESET_URI", uri))
        finish()
    }
}
