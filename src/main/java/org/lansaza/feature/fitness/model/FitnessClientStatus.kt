package org.lansaza.feature.fitness.model

/**
 * Whether a fitness provider can be used. The service hands it over as its ordinal.
 */
enum class FitnessClientStatus {
    OK,
    INVALID,
    CLIENT_UNAVAILABLE,
    UPDATE_REQUIRED,
    MISSING_PERMISSIONS,
    UNKNOWN
}
