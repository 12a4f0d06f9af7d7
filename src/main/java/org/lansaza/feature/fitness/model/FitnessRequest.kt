/*
 * Carries one query, fixed at construction, to FitnessProvider.execute. The nested Type decides
 * which data is asked for and what kind of value the FitnessResult then holds.
 */
package org.lansaza.feature.fitness.model

/**
 * One query to a fitness provider: data of one [type] between two instants (milliseconds), for
 * one activity or all (null), split into [segment] parts where the type allows it.
 */
class FitnessRequest(
    val type: Type,
    val start: Long,
    val end: Long,
    val activity: String? = null,
    val segment: Int = 0
) {
    enum class Type {
        STEPS,
        SLEEP,
        CALORIES,
        DISTANCE,
        SPEED,
        ACTIVE_TIME,
        ACTIVITY_DURATION,
        ELEVATION,
        HEART_RATE,
        DATE_TIME
    }
}
