package org.lansaza.lib.services.model

/**
 * The sleep over a span of time, as a fitness provider answers it through FitnessService.
 */
class FitnessSleep
