/*
 * Serves FitnessServiceInterface by turning each call into a FitnessRequest of the matching type
 * and running it on the injected FitnessProvider, blocking the binder thread until the answer
 * comes. Answers are cast to the interface's return type. A mismatch or no answer gives null for
 * object results and 0 for the long results that default. The provider is injected in onCreate,
 * before any bind, because the binder reads the lateinit field.
 */
package org.lansaza.lib.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.lansaza.feature.fitness.FitnessProvider
import org.lansaza.feature.fitness.model.FitnessRequest
import org.lansaza.feature.fitness.model.FitnessRequest.Type
import org.lansaza.lib.services.model.FitnessCalories
import org.lansaza.lib.services.model.FitnessElevation
import org.lansaza.lib.services.model.FitnessHeartRate
import org.lansaza.lib.services.model.FitnessSleep

/**
 * Answers FitnessBroker's queries through the fitness provider of the dependency graph. Binder
 * calls arrive off the main thread, so each query waits for the provider's answer.
 */
class FitnessService : Service() {

    @Inject
    lateinit var fitnessClient: FitnessProvider

    /**
     * Runs the suspend call under runBlocking and returns the answer's value, or null when execute
     * returns null; activity and segment default to null and 0.
     */
    private fun query(type: Type, start: Long, end: Long, activity: String? = null, segment: Int = 0): Any? =
        runBlocking { fitnessClient.execute(FitnessRequest(type, start, end, activity, segment))?.value }

    private val binder = object : FitnessServiceInterface.Stub() {
        // as? yields null instead of throwing when the value has another type.
        override fun getSleepData(start: Long, end: Long) = query(Type.SLEEP, start, end) as? FitnessSleep

        // This returns a nullable Long, so no answer stays null rather than becoming 0.
        override fun getDateTimeMillis(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.DATE_TIME, start, end, activity, segment) as? Long

        override fun getActivityDuration(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.ACTIVITY_DURATION, start, end, activity, segment) as? Long ?: 0L

        override fun reset() {
            runBlocking { fitnessClient.checkStatus() }
        }

        override fun sendData(data: String?) {
            // No provider here takes data.
        }

        override fun getStepsData(start: Long, end: Long, segment: Int) =
            query(Type.STEPS, start, end, null, segment) as? String

        override fun getCalories(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.CALORIES, start, end, activity, segment) as? FitnessCalories

        // The status enum's ordinal is what crosses the interface, so reordering that enum changes
        // the codes callers see.
        override fun getClientStatusCode() = fitnessClient.status.ordinal

        override fun getDistance(start: Long, end: Long, activity: String?) =
            query(Type.DISTANCE, start, end, activity) as? Long ?: 0L

        override fun getSpeed(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.SPEED, start, end, activity, segment) as? Long ?: 0L

        override fun getActiveTime(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.ACTIVE_TIME, start, end, activity, segment) as? Long ?: 0L

        override fun getElevation(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.ELEVATION, start, end, activity, segment) as? FitnessElevation

        override fun getHeartRate(start: Long, end: Long, activity: String?, segment: Int) =
            query(Type.HEART_RATE, start, end, activity, segment) as? FitnessHeartRate

        override fun getSupportedActivities() = fitnessClient.scopes.toTypedArray()

        override fun getSettingsIntent() = fitnessClient.setupIntent

        override fun getDeviceName() = fitnessClient.name
    }

    override fun onCreate() {
        // What Hilt's generated base class would do for an entry-point service.
        (ServiceComponentManager(this).generatedComponent() as FitnessServiceGeneratedInjector).inject(this)
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder = binder
}
