package org.lansaza.billing.validators

/**
 * The kind of error a validator reports to its listener.
 */
enum class LicenseValidatorError
