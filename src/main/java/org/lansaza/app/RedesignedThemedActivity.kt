/*
 * Applies the subclass's theme before the framework's onCreate, and tells the subclass of a back
 * press before the default handling leaves the screen.
 */
package org.lansaza.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen of the redesigned app: it takes its own theme before its views are made, and tells
 * when the user leaves it with back.
 */
abstract class RedesignedThemedActivity : AppCompatActivity() {

    /**
     * The theme of this screen; it is the framework's own getThemeResId, which means the same.
     */
    abstract override fun getThemeResId(): Int

    /**
     * The name of this screen.
     */
    abstract val screenName: String

    /**
     * The user left this screen with back, without applying anything.
     */
    abstract fun onDismissed()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, as the theme must be in place before any view is made.
        setTheme(themeResId)
        super.onCreate(savedInstanceState)
    }

    fun setToolbarTitle(title: String) {
        setTitle(title)
    }

    override fun onBackPressed() {
        onDismissed()
        super.onBackPressed()
    }
}
