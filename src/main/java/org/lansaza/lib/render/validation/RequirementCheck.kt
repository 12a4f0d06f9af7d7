/*
 * Declares what each requirement of a preset provides: isActionRequired tests a preset against a
 * context, resolve runs from an activity and turns the requirement into a ValidationResult, and an
 * icon and a title label it.
 */
package org.lansaza.lib.render.validation

import android.app.Activity
import android.content.Context
import org.lansaza.lib.render.Preset

/**
 * Something a preset needs from the device (a permission, a fitness client): whether the user has
 * to act for the preset to work, and how to get there.
 */
internal interface RequirementCheck {

    suspend fun resolve(activity: Activity): ValidationResult

    fun getIconRes(context: Context): Int

    fun getTitle(context: Context): String

    suspend fun isActionRequired(context: Context, preset: Preset): Boolean
}
