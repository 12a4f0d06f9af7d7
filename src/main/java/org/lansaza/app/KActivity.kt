/*
 * Gives screens a snackbar helper that joins a message with an error's text, and a property
 * delegate keeping a string in the screen's own preferences.
 */
package org.lansaza.app

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base of the app's classic screens: short messages at the bottom of the screen, and values the
 * screen remembers between visits.
 */
open class KActivity : AppCompatActivity() {

    /**
     * Shows the message (or the string resource when there is none), followed by the error's
     * message when one is given.
     */
    fun showSnackBar(message: String?, @StringRes messageResId: Int, e: Throwable?) {
        // E.g. a null message, a resource reading Save failed and an error saying disk full give
        // Save failed: disk full.
        val text = StringBuilder(message ?: if (messageResId != 0) getString(messageResId) else "")
        // With no text yet the error's message stands alone, without the colon.
        e?.message?.let { text.append(if (text.isEmpty()) it else ": $it") }
        findViewById<View>(android.R.id.content)?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * A text kept in the screen's own preferences under key, empty until one is set.
     */
    class StringPreference(private val key: String) : ReadWriteProperty<Activity, String> {

        /**
         * getPreferences is keyed by the activity's class, so screens sharing a key still keep
         * separate values.
         */
        override fun getValue(thisRef: Activity, property: KProperty<*>): String =
            thisRef.getPreferences(Context.MODE_PRIVATE).getString(key, "") ?: ""

        override fun setValue(thisRef: Activity, property: KProperty<*>, value: String) {
            thisRef.getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }
    }
}
