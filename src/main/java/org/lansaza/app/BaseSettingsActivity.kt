/*
 * Sets up a settings screen in onCreate: the subclass's layout and title, a linear list bound to
 * the shared adapter, and an observer that copies each entry list the view model publishes into
 * that adapter. Rows come from handing the subclass's suspend builder to the view model, so
 * refreshSettings can rebuild them at any time after onCreate. A main-thread coroutine scope lives
 * as long as the screen and is cancelled in onDestroy.
 */
package org.lansaza.app

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.lansaza.config.PermissionRequest
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.model.AppSettingsAdapter
import org.lansaza.lib.appsettings.viewmodel.BaseSettingsViewModel

/**
 * A settings screen: its layout holds the list `settings_list`, whose rows [buildSettingsEntries]
 * gives each time [refreshSettings] is called.
 */
abstract class BaseSettingsActivity : KActivity() {

    abstract val settingsKey: String
    abstract val layoutResId: Int
    abstract val screenTitle: String

    /** Runs off the main thread. */
    abstract suspend fun buildSettingsEntries(): List<AppSettingsEntry>

    private val scope = MainScope()
    /**
     * Assigned in onCreate; calling refreshSettings before then throws, as the lateinit field is
     * still unset.
     */
    private lateinit var settingsViewModel: BaseSettingsViewModel
    protected val adapter = AppSettingsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)
        title = screenTitle
        findViewById<RecyclerView>(R.id.settings_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        settingsViewModel = ViewModelProvider(this).get(BaseSettingsViewModel::class.java).also { vm ->
            vm.entries.observe(this) { adapter.entries = it }
        }
        // Comes after the observer is registered, so the first list built reaches the adapter.
        refreshSettings()
    }

    override fun onDestroy() {
        // Stops every coroutine launched through activityScope; the cancelled scope can't start
        // new ones.
        scope.cancel()
        super.onDestroy()
    }

    fun setupActionBar(title: String) {
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Cancelled when the screen is destroyed.
     */
    fun activityScope(): CoroutineScope = scope

    fun refreshSettings() {
        settingsViewModel.updateEntries { buildSettingsEntries() }
    }

    fun requestPermission(request: PermissionRequest) {
        request.requestPermission(this)
    }
}
