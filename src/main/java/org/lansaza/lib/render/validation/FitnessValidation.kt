/*
 * Checks whether a preset that carries the fitness update flag needs a working fitness client, and
 * turns the fitness broker's client status into a ValidationResult when asked to resolve. Both
 * paths fetch the broker from BrokerManager and cast it to FitnessBroker. isActionRequired only
 * reads the status, while resolve first resets the broker and then reads its settings intent and
 * status. Any exception in resolve, a failed cast included, becomes a plain Error that carries the
 * exception message.
 */
package org.lansaza.lib.render.validation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import resources.R
import org.lansaza.feature.fitness.model.FitnessClientStatus
import org.lansaza.lib.KLog
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.FitnessBroker
import org.lansaza.lib.extensions.getLogTag
import org.lansaza.lib.permission.PermissionWrapper
import org.lansaza.lib.render.Preset

internal object FitnessValidation : RequirementCheck {

    /**
     * Wraps one fixed intent as an activity-result contract, so launching it reports only whether
     * the result code was RESULT_OK; the Unit input is ignored.
     */
    private class IntentLaunchContract(
        private val intent: Intent
    ) : ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit) = intent
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    override suspend fun resolve(activity: Activity): ValidationResult = try {
        val broker = BrokerManager.getInstance(activity).getService(BrokerType.FITNESS) as FitnessBroker
        // Called before the intent and status are read, so both come from the broker after its
        // reset.
        broker.reset()
        val intent = broker.settingsIntent
        // The when has no else branch, so it compiles only while its branches cover every status;
        // a new status needs a branch here.
        when(val status = broker.getClientStatus()) {
            FitnessClientStatus.OK             -> ValidationResult.Ok
            FitnessClientStatus.INVALID, FitnessClientStatus.UNKNOWN -> ValidationResult.Error("Fitness client not available or invalid")
            FitnessClientStatus.CLIENT_UNAVAILABLE,
            FitnessClientStatus.UPDATE_REQUIRED,
            -> {
                if (intent != null) {
                    ValidationResult.ActionError("Fitness client needs update", intent)
                } else {
                    ValidationResult.Error("Fitness client unavailable or needs update")
                }
            }
            FitnessClientStatus.MISSING_PERMISSIONS -> {
                // On API 34 and above a runtime permission request is returned, built from the
                // broker's supported activities, even when a settings intent exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ValidationResult.PermissionError(PermissionWrapper(broker.supportedActivities))
                } else if (intent != null) {
                    ValidationResult.IntentAction(intent)
                } else {
                    ValidationResult.Error("Fitness client needs permissions, please open the app and grant them")
                }
            }
        }
    } catch (e: Exception) {
        // The log line leaves out the exception, and its message goes into the user-facing error
        // text.
        KLog.warn(getLogTag(), "Unable to resolve fitness connection")
        ValidationResult.Error("Unable to connect to fitness service: ${e.message}")
    }

    override fun getIconRes(context: Context): Int = R.drawable.ic_google_fit
    override fun getTitle(context: Context): String =  context.getString(R.string.dialog_fitness_title)
    /**
     * The result is true only when the preset has the flag and the status is not OK and reports
     * itself resolvable; a non-OK status whose resolvable is false asks for no action.
     */
    override suspend fun isActionRequired(context: Context, preset: Preset): Boolean =
        // Only presets using the fitness update flag need a fitness client
        if (preset.updateFlags.hasFlags(4194304L)) {
            // Unlike resolve, this neither resets the broker nor catches exceptions, so a failure
            // here reaches the caller.
            val broker = BrokerManager.getInstance(context).getService(BrokerType.FITNESS) as FitnessBroker
            val status = broker.getClientStatus()
            KLog.d(getLogTag(), "Fitness client status: $status")
            when(status) {
                FitnessClientStatus.OK -> false
                else                   -> status.resolvable
            }
        } else {
            false
        }
}
