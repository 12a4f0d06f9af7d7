package org.lansaza.lib.services.model

/**
 * The calories burnt over a span of time, as a fitness provider answers it through FitnessService.
 */
class FitnessCalories
