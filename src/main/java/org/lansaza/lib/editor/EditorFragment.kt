/*
 * Base for editor screens. While a screen is resumed, it receives the content updater's flags
 * through onUpdateFlags and the preset manager's PRESET_LOADED states through
 * onPresetStateChanged. Both subscriptions are made in onResume and disposed in onPause, and
 * onVisibilityChanged tells subclasses when the screen shows or hides. The host EditorActivity is
 * cached weakly and gives access to the editor prefs, snack bars and navigation.
 */
package org.lansaza.lib.editor

import android.content.Context
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.WeakReference
import org.lansaza.app.KActivity
import org.lansaza.lib.ContentUpdater
import org.lansaza.lib.EditorPrefs
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.logTag

abstract class EditorFragment : Fragment() {

    /**
     * Weak so this fragment never keeps the activity alive. It is set in onAttach or filled lazily
     * by getEditorActivity.
     */
    private var activityRef: WeakReference<EditorActivity>? = null
    /**
     * Both stay null until the first onResume; onPause disposes them but keeps the references.
     */
    private var updateDisposable: Disposable? = null
    private var presetDisposable: Disposable? = null

    @CallSuper
    protected open fun onUpdateFlags(updateFlags: UpdateFlags) {

    }

    @CallSuper
    protected open fun onPresetStateChanged(state: EditorPresetState) {

    }

    protected open fun onVisibilityChanged(visible: Boolean) {

    }

    /**
     * Visibility is reported from here as well as from onResume and onPause, so
     * onVisibilityChanged can run twice in a row with the same value.
     */
    @CallSuper
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        onVisibilityChanged(visible)
    }

    override fun onResume() {
        super.onResume()
        // Any live subscription is disposed before it is replaced, so repeated calls never leave
        // two subscriptions delivering the same flags twice.
        if (updateDisposable?.isDisposed == false) {
            updateDisposable?.dispose()
        }
        // There is no observeOn here, unlike the preset states below, so onUpdateFlags runs on
        // whatever thread ContentUpdater emits on.
        updateDisposable = ContentUpdater.getInstance()
            .observeFlags(500)
            .subscribe({ updateFlags -> onUpdateFlags(updateFlags) },
                { KLog.warn(logTag(), "Error on update", it) })

        if (presetDisposable?.isDisposed == false) {
            presetDisposable?.dispose()
        }
        // Only forward states where the preset has finished loading
        presetDisposable = EditorPresetManager.getInstance(getEditorActivity())
            .observeState()
            .filter { it.state == EditorPresetState.State.PRESET_LOADED }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onPresetStateChanged(it) }

        // Visible is reported only after both subscriptions exist.
        onVisibilityChanged(true)
    }


    override fun onPause() {
        super.onPause()
        // Hidden is reported before the subscriptions are disposed, so a subclass still receives
        // updates while it reacts.
        onVisibilityChanged(false)
        if (updateDisposable?.isDisposed == false) {
            updateDisposable?.dispose()
        }
        if (presetDisposable?.isDisposed == false) {
            presetDisposable?.dispose()
        }
    }

    open fun getTitle2(context: Context): String? {
        return null
    }

    /**
     * Does nothing and yields null when the host is not a KActivity.
     */
    @Keep
    protected fun showSnackBar(
        message: String? = null, 
        @StringRes messageResId: Int = 0,
        e1: Throwable? = null,
    ) = (activity as? KActivity)?. let { kActivity ->
        kActivity.showSnackBar(message, messageResId, e1)
    }

    /**
     * Uses the cached reference first. Otherwise it casts the current activity, which throws when
     * there is no activity or it is not an EditorActivity.
     */
    fun getEditorActivity() : EditorActivity = activityRef?.get() ?: run {
        (activity as EditorActivity).apply {
            activityRef = WeakReference(this)
        }
    }

    /**
     * This throws, as getEditorActivity does, when no EditorActivity is reachable.
     */
    fun getEditorConfig() : EditorPrefs = getEditorActivity().editorConfig

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context is left uncached, and getEditorActivity falls back to the cast.
        if (context is EditorActivity) {
            activityRef = WeakReference(context)
        }
    }
}
