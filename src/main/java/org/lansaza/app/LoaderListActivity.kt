package org.lansaza.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.config.DeviceConfig
import org.lansaza.config.LicenseConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.viewmodel.LoaderPresetListViewModel

/**
 * The preset loader ("org.lansaza.APP_LOADER"): lists the presets of the variant named by
 * "kustom.loader.extra.PRESET_EXTENSION" found in the app's public folder, and returns the
 * picked one's uri as "kustom.extra.PRESET_URI".
 */
class LoaderListActivity : AppCompatActivity() {

    private lateinit var viewModel: LoaderPresetListViewModel
    private val adapter = EntryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val variant = intent.getStringExtra("kustom.loader.extra.PRESET_EXTENSION")
            ?.let { PresetVariant.parse(it) } ?: PresetVariant.getDefault()
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })

        viewModel = ViewModelProvider(this)[LoaderPresetListViewModel::class.java]
        viewModel.packs.observe(this) { packs ->
            viewModel.filter(packs, viewModel.filterStack.value!!.last(), variant, null, viewModel.showDiscoverSection.value ?: true, true, false)
        }
        viewModel.filteredEntries.observe(this) { result ->
            adapter.entries = result?.second?.filterIsInstance<PresetEntry>() ?: emptyList()
        }
        viewModel.loadPreferences()
        viewModel.rescan(variant, LicenseConfig.getInstance(this).isPro, DeviceConfig.kustomPublicFolder)
    }

    private fun select(entry: PresetEntry) {
        viewModel.addRecent(entry.uri)
        setResult(Activity.RESULT_OK, Intent().putExtra("kustom.extra.PRESET_URI", entry.uri.toString()))
        finish()
    }

    private inner class EntryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var entries: List<PresetEntry> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = entries[position]
            val view = holder.itemView as TextView
            view.text = entry.title(view.context)
            view.setOnClickListener { select(entry) }
            // The title is the file name until the preset's info is read
            entry.onMetaDataLoaded = { entries.indexOf(it).takeIf { i -> i >= 0 }?.let(::notifyItemChanged) }
            entry.fetchMetaDataAsync(view.context)
        }
    }
}
