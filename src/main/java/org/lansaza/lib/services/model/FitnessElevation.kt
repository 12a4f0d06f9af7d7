package org.lansaza.lib.services.model

/**
 * The elevation gained and lost over a span of time, as a fitness provider answers it through FitnessService.
 */
class FitnessElevation
