package org.lansaza.feature.fitness.model

/**
 * A provider's answer to a [FitnessRequest]: a value of the type the request's type names
 * (a count or duration as Long, steps as String, sleep, calories, elevation or heart rate as
 * their services.model class), or null when there is none.
 */
class FitnessResult(val value: Any?)
