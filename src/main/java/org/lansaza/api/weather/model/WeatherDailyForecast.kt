/*
 * Holds a daily forecast that Gson fills using the serialized names and that Android can pass
 * through a Parcel. It stores no temperature of its own, so the WeatherCondition derivations read
 * the midpoint of min and max instead. writeToParcel and Creator.createFromParcel must handle the
 * fields in exactly the same order, including the flag written before the optional feels-like
 * value.
 */
package org.lansaza.api.weather.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class WeatherDailyForecast(
    @SerializedName("condition")
    override var condition: String = "",
    @SerializedName("wind_deg")
    override var windDeg: Int = 0,
    @SerializedName("wind_speed")
    override var windSpeed: Float  = 0f,
    @SerializedName("pressure")
    override var pressure: Float = 0f,
    @SerializedName("humidity")
    override var humidity: Int = 0,
    @SerializedName("code")
    override var code: WeatherCode = WeatherCode.NOT_AVAILABLE,
    @SerializedName("temp_max")
    var tempMax: Float = Float.MAX_VALUE,
    @SerializedName("temp_min")
    var tempMin: Float = Float.MIN_VALUE,
    @SerializedName("rain_chance")
    override var rainChance: Int = 0,
    @SerializedName("rain")
    override var rain: Float = 0f,
    @SerializedName("clouds")
    override var clouds: Int = 0,
    @SerializedName("uv_index")
    override var uvIndex: Int = 0,
    @SerializedName("feels_like")
    override var feelsLike: Float? = null
) : WeatherCondition, WeatherRainInfo {
    /**
     * For example, tempMin 10 and tempMax 20 give a temperature of 15.
     */
    override val temperature: Float
        get() = (tempMin + tempMax) / 2f


    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // The midpoint is truncated, so a condition of "Clear" at 15.7 prints "Clear 15C".
        return condition + " " + temperature.toInt() + "C"
    }


    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(condition)
        out.writeInt(windDeg)
        out.writeFloat(windSpeed)
        out.writeFloat(pressure)
        out.writeInt(humidity)
        // The enum is written by its name and rebuilt with valueOf, which throws if the name is
        // not a WeatherCode constant.
        out.writeString(code.name)
        out.writeFloat(tempMax)
        out.writeFloat(tempMin)
        out.writeInt(rainChance)
        out.writeFloat(rain)
        out.writeInt(clouds)
        out.writeInt(uvIndex)

        // A 0 or 1 marker comes first because a Parcel float cannot hold null, and the reader
        // checks the marker before reading the float.
        if (feelsLike == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeFloat(feelsLike!!)
        }
    }

    class Creator : Parcelable.Creator<WeatherDailyForecast> {
        override fun createFromParcel(parcel: Parcel): WeatherDailyForecast {
            // Arguments are read by position in the constructor's order, which matches the write
            // order. readString()!! throws if a string slot holds null.
            return WeatherDailyForecast(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt(),
                WeatherCode.valueOf(parcel.readString()!!),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readFloat()
            )
        }

        /**
         * Allocates only an empty array of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<WeatherDailyForecast?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherDailyForecast> = Creator()
    }
}
