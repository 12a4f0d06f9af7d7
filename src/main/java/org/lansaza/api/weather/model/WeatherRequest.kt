/*
 * Immutable query that crosses the binder to a weather provider. The parcel holds the two
 * coordinates and then the four strings, and CREATOR reads them back in that order.
 */
package org.lansaza.api.weather.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What a weather provider is asked for: the position, the place's names and the locale (as
 * "en_US"; [lang] is its language).
 */
class WeatherRequest(
    val latitude: Double,
    val longitude: Double,
    val cityName: String,
    val region: String,
    val country: String,
    val locale: String
) : Parcelable {

    val lang: String
        get() = locale.substringBefore('_')

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeString(cityName)
        out.writeString(region)
        out.writeString(country)
        out.writeString(locale)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherRequest> = object : Parcelable.Creator<WeatherRequest> {
            // The !! reads throw NullPointerException if a sender wrote a null string.
            // writeToParcel writes none, since every property is non-null.
            override fun createFromParcel(parcel: Parcel) = WeatherRequest(
                parcel.readDouble(), parcel.readDouble(), parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
            )

            override fun newArray(size: Int): Array<WeatherRequest?> = arrayOfNulls(size)
        }
    }
}
