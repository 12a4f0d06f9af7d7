/*
 * Three outcomes of a licence check; only LICENSED counts as licensed, and NOT_CHECKED is the one
 * state that isn't valid.
 */
package org.lansaza.billing

/**
 * What a licence check found. Stored by ordinal, so the order stays.
 */
enum class LicenseState {
    NOT_CHECKED,
    LICENSED,
    NOT_LICENSED;

    /**
     * A check has answered, one way or the other.
     */
    val isValid: Boolean
        get() = this != NOT_CHECKED

    val isLicensed: Boolean
        get() = this == LICENSED
}
