/*
 * Base for one fitness data source. execute answers a FitnessRequest; it may suspend and may
 * return null. status holds the last known availability, and the suspending checkStatus asks
 * again. Subclasses also supply identity strings, the permissions they need and an optional setup
 * screen.
 */
package org.lansaza.feature.fitness

import android.content.Intent
import org.lansaza.feature.fitness.model.FitnessClientStatus
import org.lansaza.feature.fitness.model.FitnessRequest
import org.lansaza.feature.fitness.model.FitnessResult

/**
 * A source of fitness data (a fitness app or platform): it answers requests and tells whether it
 * can be used.
 */
abstract class FitnessProvider {

    abstract suspend fun execute(request: FitnessRequest): FitnessResult?

    /**
     * The permissions the provider needs.
     */
    abstract val scopes: Set<String>

    abstract val name: String

    abstract val providerId: String

    /**
     * What to open to set the provider up, if anything.
     */
    abstract val setupIntent: Intent?

    abstract val status: FitnessClientStatus

    /**
     * Checks the provider again and returns its status.
     */
    abstract suspend fun checkStatus(): FitnessClientStatus
}
