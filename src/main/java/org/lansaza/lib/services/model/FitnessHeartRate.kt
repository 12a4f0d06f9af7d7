package org.lansaza.lib.services.model

/**
 * The heart rate over a span of time, as a fitness provider answers it through FitnessService.
 */
class FitnessHeartRate
