/*
 * Connects a shared preset view model to overridable hooks for the activities built on it.
 * onCreate gets the PresetManagerViewModel and observes its presets stream. Each state passes
 * through handleState, which calls a hook chosen by the state's type and then stores the state.
 * onResume needs a space ID in the intent extras: without one it opens the space picker, and with
 * one it asks the view model to load the preset URI for that space. It then removes the URI extra,
 * so a later resume passes null instead of the same URI.
 */
package org.lansaza.app

import android.content.Intent
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import org.lansaza.config.SpaceId
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.editor.viewmodel.PresetManagerViewModel
import org.lansaza.lib.extensions.startActivityForAction
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.extensions.toPresetUri
import org.lansaza.lib.presetmanager.PresetManager
import org.lansaza.lib.presetmanager.PresetManagerState
import org.lansaza.lib.presetmanager.PresetManagerStateType
import org.lansaza.lib.render.Preset

abstract class PresetManagerActivity : RedesignedLicenseActivity() {

    /**
     * Last state handled; handleState reads it before overwriting it, so it gives the type that
     * came before.
     */
    private var state: PresetManagerState? = null
    private var viewModel: PresetManagerViewModel? = null

    override fun onLicenseUpdated() {

    }

    @CallSuper
    open fun onFlagsChanged(flags: UpdateFlags) = Unit

    @CallSuper
    protected open fun onStateChanged(state: PresetManagerStateType) = Unit

    @CallSuper
    protected open fun onErrorMessage(message: String?) = Unit

    @CallSuper
    protected open fun onPresetStateUpdated(preset: Preset?, previousType: PresetManagerStateType?) = Unit

    private fun clearPresetUri() {
        // Builds a copy of the intent without the extra and installs it with setIntent, so later
        // reads of the extra find nothing.
        if (intent.hasExtra("kustom.extra.PRESET_URI")) {
            val newIntent = Intent(intent).apply {
                removeExtra("kustom.extra.PRESET_URI")
            }
            setIntent(newIntent)
        }
    }

    private fun getPresetUri() = intent?.getStringExtra("kustom.extra.PRESET_URI")?.toPresetUri()

    private fun handleState(state: PresetManagerState) {
        KLog.d(tag, "Preset manager state changed to: ${state.type}")
        // LOADING, SAVING and RESTORING only report their type. READY takes the preset from the
        // PresetManager singleton, not from the state, and then applies the state's flags. ERROR
        // forwards the message, and every other type is ignored.
        when (state.type) {
            PresetManagerStateType.LOADING,
            PresetManagerStateType.SAVING,
            PresetManagerStateType.RESTORING -> onStateChanged(state.type)
            PresetManagerStateType.READY -> {
                // this.state still holds the previous state because the assignment comes after the
                // dispatch; LOADING followed by READY reports LOADING here, and a first-ever READY
                // reports null.
                onPresetStateUpdated(PresetManager.get(this).getPreset(), this.state?.type)
                onFlagsChanged(state.updateFlags)
            }
            PresetManagerStateType.ERROR -> onErrorMessage(state.message)
            else -> Unit
        }

        // Stored even for types the when ignores, so previousType can be one of those types.
        this.state = state
    }

    /**
     * Null when the extra is absent; any non-null string goes to SpaceId.parse.
     */
    protected fun getSpace(): SpaceId? {
        return intent?.getStringExtra("kustom.extra.SPACE_ID")?.let {
            SpaceId.parse(it)
        }
    }

    /**
     * Does nothing when there is no space ID or before onCreate has created the view model.
     */
    protected fun loadSpace() {
        getSpace()?.let { viewModel?.savePreset(it) }
    }

    protected fun unloadSpace() {
        getSpace()?.let {
            viewModel?.savePresetRestorePoint(it)
        }
    }

    protected open fun onPresetManagerInit() = Unit

    protected fun startPresetPicker() {
        // The loader gets the space and its preset extension, and finish removes this activity
        // once the loader has started.
        startActivityForAction("org.lansaza.APP_LOADER") {
            it.putExtra("kustom.extra.SPACE_ID", getSpace().toString())
            it.putExtra("kustom.loader.extra.PRESET_EXTENSION", getSpace()?.presetVariant?.getPresetExtension())
        }
        finish()
    }

    /**
     * The target action is passed on to the spaces picker; onResume passes the preset editor
     * action instead of the default.
     */
    protected fun startSpacePicker(target: String = "org.lansaza.APP_LOADER") {
        startActivityForAction("org.lansaza.APP_LOADER_SPACES") {
            it.putExtra("org.lansaza.extra.TARGET_ACTION", target)
        }
        finish()
    }

    protected fun updateFlags(flags: UpdateFlags) {
        viewModel?.applyFlags(flags)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PresetManagerViewModel::class.java).also {
            // The observer assumes non-null states; a null value would throw at the !! operator.
            it.presets.observe(this, Observer { state -> handleState(state!!) })
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Merge the new extras into the current intent
        val extras = intent?.extras ?: return
        // putExtras overwrites keys present in both bundles and keeps keys found only in the old
        // intent, so a space ID survives a new intent that lacks one.
        this.intent?.putExtras(extras)
    }

    override fun onResume() {
        super.onResume()

        val spaceId = getSpace()
        // Without a space the activity opens the space picker and closes, and no preset load
        // happens.
        if (spaceId == null) {
            KLog.i(tag, "No space ID, get one")
            startSpacePicker("org.lansaza.PRESET_EDITOR")
            finish()
        } else {
            // Must run before clearPresetUri, which removes the extra read here.
            viewModel?.loadPreset(
                intent?.getStringExtra("kustom.extra.PRESET_URI"),
                spaceId
            )
            clearPresetUri()
            KLog.i(tag, "space: $spaceId, uri: ${intent?.getStringExtra("kustom.extra.PRESET_URI")}")
        }
    }
}
