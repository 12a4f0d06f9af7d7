/*
 * Lists provider states whose declaration order is the code: reordering shifts meanings, so 0 is
 * OK, 4 is MISSING_PERMISSIONS, and 6 and above map to null.
 */
package org.lansaza.feature.fitness.model

/**
 * Whether a fitness provider can be used. The service hands it over as its ordinal.
 * [resolvable] statuses are the ones the user can fix (install or update the client, grant its
 * permissions).
 */
enum class FitnessClientStatus(val resolvable: Boolean = false) {
    OK,
    INVALID,
    CLIENT_UNAVAILABLE(true),
    UPDATE_REQUIRED(true),
    MISSING_PERMISSIONS(true),
    UNKNOWN
}
