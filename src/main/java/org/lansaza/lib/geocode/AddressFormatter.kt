/*
 * Joins the street parts of an address into one line, road first, as ("Main St", "12") gives "Main
 * St, 12".
 */
package org.lansaza.lib.geocode

/**
 * The street line of an address: the road, then the house number or building.
 */
object AddressFormatter {

    @JvmStatic
    fun format(route: String, streetOrNumber: String): String = "$route, $streetOrNumber"

    @JvmStatic
    fun formatLine(road: String, houseNumber: String): String = format(road, houseNumber)
}
