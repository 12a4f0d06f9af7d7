package org.lansaza.feature.fitness.model

/**
 * Reads back the status code the fitness service hands over.
 */
object FitnessStatusMapper {

    /**
     * @return the status of that ordinal, null for a code no status has
     */
    fun map(code: Int): FitnessClientStatus? = FitnessClientStatus.values().getOrNull(code)
}
