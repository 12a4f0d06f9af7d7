/*
 * Implements a fitness provider that does no work. It reports OK status, needs no scopes, offers
 * no setup intent and returns no result for any request.
 */
package org.lansaza.feature.fitness

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import org.lansaza.feature.fitness.model.FitnessClientStatus
import org.lansaza.feature.fitness.model.FitnessRequest
import org.lansaza.feature.fitness.model.FitnessResult

internal class EmptyFitnessProvider(
    @ApplicationContext private val context: Context
) : FitnessProvider() {

    companion object {
        private const val PROVIDER_ID = "unsupported.device.provider"
    }

    /**
     * Never reassigned here, so status and checkStatus always report OK.
     */
    private var clientStatus: FitnessClientStatus = FitnessClientStatus.OK

    /**
     * Returns null for every request without reading it.
     */
    override suspend fun execute(request: FitnessRequest): FitnessResult? {
        return null
    }

    override val scopes: Set<String>
        get() = emptySet()

    override val name: String
        get() = "EmptyFitnessProvider"

    override val providerId: String
        get() = PROVIDER_ID

    override val setupIntent: Intent?
        get() = null

    override val status: FitnessClientStatus get() = clientStatus

    override suspend fun checkStatus(): FitnessClientStatus {
        return status
    }

}
