/*
 * Derives a pack's price flags from its license's paid flag alone; getPrice always returns 0.
 */
package org.lansaza.lib.loader.data

/**
 * What a pack costs, from its [License]: a paid pack is unlocked by pro; no pack has a price of
 * its own.
 */
class Pricing(private val license: License) {
    fun isFree(): Boolean = !license.paid

    fun isPro(): Boolean = license.paid

    fun getPrice(): Int = 0
}

fun PresetPack.getPricing(): Pricing = Pricing(license)
