package org.lansaza.lib.aqi

/**
 * What an air quality provider is asked for: a position, and the extra request options of the
 * configuration (query parameters, may be empty).
 */
class AqUpdateRequest(val latitude: Double, val longitude: Double, val options: String?)
