/*
 * A trampoline activity that passes its launching intent to NotificationPresenter and finishes
 * within onCreate, without ever setting a view.
 */
package org.lansaza.lib.notify

import android.app.Activity
import android.os.Bundle

/**
 * Receives the taps on a preset notification and hands them to the presenter, showing nothing.
 */
class NotifyClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationPresenter.get(this).handleClick(intent)
        finish()
    }
}
