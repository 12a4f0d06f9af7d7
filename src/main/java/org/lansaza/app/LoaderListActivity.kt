package org.lansaza.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.lansaza.config.DeviceConfig
import org.lansaza.config.LicenseConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.model.LoaderAdapter
import org.lansaza.lib.loader.model.LoaderCallback
import org.lansaza.lib.loader.model.filter.PresetListEntryFilter
import org.lansaza.lib.loader.viewmodel.LoaderPresetListViewModel
import org.lansaza.lockscreen.R

/**
 * The preset loader ("org.lansaza.APP_LOADER"): lists the presets of the variant named by
 * "kustom.loader.extra.PRESET_EXTENSION" found in the app's public folder, and returns the
 * picked one's uri as "kustom.extra.PRESET_URI".
 */
class LoaderListActivity : AppCompatActivity(), LoaderCallback {

    private lateinit var viewModel: LoaderPresetListViewModel
    private val adapter = LoaderAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val variant = intent.getStringExtra("kustom.loader.extra.PRESET_EXTENSION")
            ?.let { PresetVariant.parse(it) } ?: PresetVariant.getDefault()
        setContentView(RecyclerView(this).also {
            it.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            it.adapter = adapter
        })

        viewModel = ViewModelProvider(this)[LoaderPresetListViewModel::class.java]
        val refilter = Observer<Any?> {
            viewModel.filter(viewModel.packs.value!!, viewModel.filterStack.value!!.last(), variant, null, viewModel.showDiscoverSection.value ?: true, true, false)
        }
        viewModel.packs.observe(this, refilter)
        viewModel.filterStack.observe(this, refilter)
        viewModel.filteredEntries.observe(this) { result ->
            adapter.items = result?.second ?: emptyList()
        }
        viewModel.loadPreferences()
        viewModel.rescan(variant, LicenseConfig.getInstance(this).isPro, DeviceConfig.kustomPublicFolder)
    }

    /**
     * A paid pack's presets stay locked until the user's licence unlocks them.
     */
    override fun apply(entry: PresetEntry) {
        if (entry.pack.license.paid && !entry.pack.license.enabled) {
            Toast.makeText(this, R.string.loader_pack_locked, Toast.LENGTH_SHORT).show()
        } else {
            select(entry)
        }
    }

    override fun onEntryFavorite(entry: PresetEntry) {
        viewModel.toggleFave(entry.uri)
    }

    override fun onEntryLongPress(entry: PresetEntry): Boolean = viewModel.favorites.value?.contains(entry.uri) == true

    override fun onFilterSelected(filter: PresetListEntryFilter) {
        viewModel.pushFilter(filter)
    }

    private fun select(entry: PresetEntry) {
        viewModel.addRecent(entry.uri)
        setResult(Activity.RESULT_OK, Intent().putExtra("kustom.extra.PRESET_URI", entry.uri.toString()))
        finish()
    }
}
