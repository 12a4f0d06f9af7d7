/*
 * Mutable current-conditions record that Gson fills from JSON and that travels between processes
 * as a Parcelable through WeatherCondition. Its parcel layout is the hourly forecast's field order
 * without time, endTime, rainChance and rain. writeToParcel and createFromParcel must list the
 * fields in the same order, because the parcel holds no names.
 */
package org.lansaza.api.weather.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Current conditions. Parcelled like [WeatherDailyForecast].
 */
@Keep
data class WeatherInstant(
    @SerializedName("condition")
    override var condition: String = "",
    @SerializedName("wind_deg")
    override var windDeg: Int = 0,
    @SerializedName("wind_speed")
    override var windSpeed: Float = 0f,
    @SerializedName("pressure")
    override var pressure: Float = 0f,
    @SerializedName("humidity")
    override var humidity: Int = 0,
    @SerializedName("code")
    override var code: WeatherCode = WeatherCode.NOT_AVAILABLE,
    @SerializedName("temperature")
    override var temperature: Float = 0f,
    @SerializedName("clouds")
    override var clouds: Int = 0,
    @SerializedName("uv_index")
    override var uvIndex: Int = 0,
    @SerializedName("feels_like")
    override var feelsLike: Float? = null
) : WeatherCondition {

    override fun describeContents(): Int = 0

    /**
     * toInt truncates toward zero, so "Cloudy" at -3.7 prints "Cloudy -3C".
     */
    override fun toString(): String = condition + " " + temperature.toInt() + "C"

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(condition)
        out.writeInt(windDeg)
        out.writeFloat(windSpeed)
        out.writeFloat(pressure)
        out.writeInt(humidity)
        // The enum travels as its name. On the reading side, valueOf throws for a name that the
        // constant list lacks.
        out.writeString(code.name)
        out.writeFloat(temperature)
        out.writeInt(clouds)
        out.writeInt(uvIndex)
        // The tagged write keeps a missing feels-like value as null rather than 0.
        out.writeValue(feelsLike)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherInstant> = object : Parcelable.Creator<WeatherInstant> {
            // Reads back in write order: condition, windDeg, windSpeed, pressure, humidity, code,
            // temperature, clouds, uvIndex, feelsLike. A shifted read would silently put one
            // field's value into its neighbour.
            override fun createFromParcel(parcel: Parcel) = WeatherInstant(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt(),
                WeatherCode.valueOf(parcel.readString()!!),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readValue(Float::class.java.classLoader) as Float?
            )

            override fun newArray(size: Int): Array<WeatherInstant?> = arrayOfNulls(size)
        }
    }
}
