/*
 * Defines the app's permission requests, each with an id, permission names and name and rationale
 * strings. It also records, in a private "permissions" preferences file, which permissions have
 * been requested. PermissionRequest asks isFirstRequest before requesting and calls markRequested
 * afterwards.
 */
package org.lansaza.config

import android.Manifest
import android.content.Context
import org.lansaza.lib.utils.IdGenerator

/**
 * Permission requests used by the app
 */
object PermissionRequests {

    val locationRequest = PermissionRequest(
        IdGenerator.nextId(),
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        R.string.permission_location,
        R.string.permission_location_rationale
    )

    /**
     * Each request takes its id from IdGenerator.nextId() when this object initializes, in
     * declaration order.
     */
    private val storageRequest = PermissionRequest(
        IdGenerator.nextId(),
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        R.string.permission_external_storage,
        R.string.permission_external_storage_rationale
    )

    private val calendarRequest = PermissionRequest(
        IdGenerator.nextId(),
        arrayOf(Manifest.permission.READ_CALENDAR),
        R.string.permission_calendar,
        R.string.permission_calendar_rationale
    )

    /**
     * The key is the permission name followed by "_requested". An absent key reads false, so the
     * result is true.
     */
    @JvmStatic
    fun isFirstRequest(context : Context, permission : String): Boolean {
        return !context.getSharedPreferences("permissions", Context.MODE_PRIVATE)
            .getBoolean("${permission}_requested", false)
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value updates at once, so
     * isFirstRequest sees it immediately.
     */
    @JvmStatic
    fun markRequested(context : Context, permission : String) {
        context.getSharedPreferences("permissions", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("${permission}_requested", true)
            .apply()
    }


    /**
     * Read-only accessors. The storage and calendar requests are reachable from outside only
     * through these.
     */
    val calendarRequest_ : PermissionRequest
        get() = calendarRequest

    val locationRequest_ : PermissionRequest
        get() = locationRequest

    val storageRequest_ : PermissionRequest
        get() = storageRequest
}
