/*
 * Validates the fitness connection a preset depends on. isGranted reads the fitness broker's
 * client status, and requestAccess picks a recovery step based on that status. The step is opening
 * the broker's settings intent, asking for runtime permissions, or showing a toast. When the
 * settings intent is started for a result, onResult maps RESULT_OK to the fitness update flag.
 */
package org.lansaza.lib.editor.validate

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat
import org.lansaza.feature.fitness.model.FitnessClientStatus
import org.lansaza.lib.KLog
import org.lansaza.lib.R
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.FitnessBroker
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.render.Preset
import org.lansaza.lib.utils.IdGenerator

class FitnessValidator(context: Context) : IconTitleData(
    context,
    R.string.function_fitness_title,
    R.string.dialog_fitness_desc,
    R.drawable.ic_heart_pulse
) {

    /**
     * The cast fails with an exception if the FITNESS service is not a FitnessBroker.
     */
    private fun getFitnessBroker(context: Context): FitnessBroker {
        return BrokerManager.getInstance(context)
            .getService(BrokerType.FITNESS) as FitnessBroker
    }

    override fun isGranted(context: Context): Boolean {
        val broker = getFitnessBroker(context)
        // The broker is reset before its status is read, and only OK counts as granted.
        broker.reset()
        return broker.getClientStatus() == FitnessClientStatus.OK
    }

    override fun getRequestCode(): Int {
        return REQUEST_CODE
    }

    /**
     * Only RESULT_OK yields the fitness flag. Any other code, including a cancel, yields no
     * update.
     */
    override fun onResult(context: Context, resultCode: Int, data: Any?): UpdateFlags {
        return when (resultCode) {
            Activity.RESULT_OK -> UpdateFlags.FLAG_UPDATE_FITNESS
            else -> UpdateFlags.FLAG_UPDATE_NONE
        }
    }

    override fun isNeededFor(activity: Activity, preset: Preset, saving: Boolean): Boolean {
        // The answer depends only on the preset's flags, not on whether access is already granted.
        return preset.getUpdateFlags().hasFlags(4194304L)
    }

    @UiThread
    override fun requestAccess(activity: Activity) {
        try {
            val broker = getFitnessBroker(activity)
            val settingsIntent = broker.settingsIntent
            when (broker.getClientStatus()) {
                FitnessClientStatus.INVALID -> {
                    KLog.warn(logTag, "Fitness client not available or invalid")
                    settingsIntent?.let { activity.startActivity(it) }
                        ?: activity.showToast("Fitness client not available or invalid")
                }

                FitnessClientStatus.CLIENT_UNAVAILABLE, FitnessClientStatus.UPDATE_REQUIRED -> {
                    settingsIntent?.let { activity.startActivity(it) }
                        ?: activity.showToast("Fitness client not available")
                }

                // This branch acts only when a settings intent exists. On API 34 and later it
                // requests the broker's supportedActivities as runtime permissions. Earlier
                // versions open the intent for a result under REQUEST_CODE.
                FitnessClientStatus.MISSING_PERMISSIONS -> {
                    settingsIntent?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ActivityCompat.requestPermissions(activity, broker.supportedActivities, 1)
                        } else {
                            activity.startActivityForResult(it, REQUEST_CODE)
                        }
                    } ?: activity.showToast("Fitness permissions not granted, check fitness app")
                }

                // These statuses need no action.
                FitnessClientStatus.UNKNOWN -> {}
                FitnessClientStatus.OK -> {}
            }
        } catch (e: Exception) {
            // Any failure while resolving the broker or starting an activity is logged and shown
            // as a toast instead of being thrown.
            KLog.warn(logTag, "Unable to resolve fitness connection", e)
            activity.showToast("Unable to resolve fitness connection: ${e.message}")
        }
    }

    companion object {
        /**
         * The code is drawn once per process from IdGenerator and shared by all instances.
         */
        private val REQUEST_CODE = IdGenerator.nextId()
    }
}
