/*
 * Provider answer that comes back over the binder as a Parcelable. The Builder wraps a required
 * current instant, adds optional forecast arrays and a city id, and always produces a successful
 * response with no expiry. The parcel layout is current, daily, hourly, success, expires, cityId,
 * read back by CREATOR in that order.
 */
package org.lansaza.api.weather.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A provider's answer: current conditions, daily and hourly forecasts, and when it expires (epoch
 * ms, 0 when the provider gives none).
 */
class WeatherResponse(
    val current: WeatherInstant?,
    val daily: Array<WeatherDailyForecast>? = null,
    val hourly: Array<WeatherHourlyForecast>? = null,
    val success: Boolean = true,
    val expires: Long = 0,
    val cityId: String? = null
) : Parcelable {

    class Builder(private val current: WeatherInstant) {
        private var daily: Array<WeatherDailyForecast>? = null
        private var hourly: Array<WeatherHourlyForecast>? = null
        private var cityId: String? = null

        fun forecasts(daily: Array<WeatherDailyForecast>) = apply { this.daily = daily }

        fun hourly(hourly: Array<WeatherHourlyForecast>) = apply { this.hourly = hourly }

        fun cityId(cityId: String?) = apply { this.cityId = cityId }

        /**
         * success and expires keep their defaults, true and 0, so a built response can't carry a
         * failure or an expiry.
         */
        fun build() = WeatherResponse(current, daily, hourly, cityId = cityId)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeValue allows current to be null, and readValue needs WeatherInstant's class loader
        // to rebuild it.
        out.writeValue(current)
        // writeTypedArray writes -1 for a null array, and createTypedArray then returns null, so a
        // missing forecast stays null rather than becoming empty.
        out.writeTypedArray(daily, flags)
        out.writeTypedArray(hourly, flags)
        // The boolean is written as an int, and the reader treats only 1 as true.
        out.writeInt(if (success) 1 else 0)
        out.writeLong(expires)
        out.writeString(cityId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherResponse> = object : Parcelable.Creator<WeatherResponse> {
            override fun createFromParcel(parcel: Parcel) = WeatherResponse(
                parcel.readValue(WeatherInstant::class.java.classLoader) as WeatherInstant?,
                parcel.createTypedArray(WeatherDailyForecast.CREATOR),
                parcel.createTypedArray(WeatherHourlyForecast.CREATOR),
                parcel.readInt() == 1,
                parcel.readLong(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<WeatherResponse?> = arrayOfNulls(size)
        }
    }
}
