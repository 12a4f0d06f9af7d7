/*
 * Holds a reverse-geocoded address for one position, with Gson names for JSON storage and
 * Parcelable support for passing between Android components. needsUpdate uses app settings and the
 * configured geocoder to decide whether a new lookup is due. updateFromGeocoder then overwrites
 * the fields from the geocoder's result and stamps lastUpdate, which isValid reads. writeToParcel
 * and the Parcel constructor must handle fields in the same order; both put subLocality last.
 */
package org.lansaza.lib.location;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KLog;
import org.lansaza.lib.geocode.GeocoderHelper;
import org.lansaza.lib.options.ReverseGeocoderSource;
import org.lansaza.lib.utils.UnitHelper;

public class AddressData implements Parcelable{

    private static final String TAG = KLog.tagFor(AddressData.class);

    @SerializedName("last_update")
    private long lastUpdate = 0;

    @SerializedName("latitude")
    private double latitude = 0.0;

    @SerializedName("longitude")
    private double longitude = 0.0;

    @SerializedName("country")
    private String country = "";

    @SerializedName("country_code")
    private String countryCode = "";

    @SerializedName("postal_code")
    private String postalCode = "";

    @SerializedName("admin_area")
    private String adminArea = "";

    @SerializedName("locality")
    private String locality = "";

    @SerializedName("sub_locality")
    private String subLocality = "";

    @SerializedName("address")
    private String address = "";

    /**
     * Name of the ReverseGeocoderSource that produced this address; needsUpdate forces a new
     * lookup when it differs from the configured source.
     */
    @SerializedName("source")
    private String source = "";

    protected AddressData() {
    }

    /**
     * The read order must match writeToParcel exactly. subLocality is read last even though it is
     * declared before address.
     */
    protected AddressData(Parcel in) {
        super();

        lastUpdate = in.readLong();

        latitude = in.readDouble();
        longitude = in.readDouble();

        country = in.readString();
        countryCode = in.readString();
        postalCode = in.readString();
        adminArea = in.readString();
        locality = in.readString();
        address = in.readString();
        source = in.readString();
        subLocality = in.readString();

    }

    private static String emptyIfNull(String val) {
        return val == null ? "" : val;
    }

    public String getAddress() {
        return address;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Treats lastUpdate as UTC milliseconds and converts it to the given zone; for a never-updated
     * address this gives the epoch start.
     */
    public DateTime getLastUpdate(DateTimeZone timeZone) {
        return new DateTime(lastUpdate,DateTimeZone.UTC).withZone(timeZone);
    }

    /**
     * Equality uses only the exact coordinates. Two addresses at the same point with different
     * text or source count as equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof AddressData) {
            AddressData other = (AddressData) obj;
            return latitude == other.latitude && longitude == other.longitude;
        }
        return false;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocality() {
        return locality;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSubLocality() {
        return subLocality;
    }

    /**
     * True once a geocoder has given an address.
     */
    public boolean isValid() {
        return lastUpdate > 0;
    }

    public boolean hasCountry() {
        return country != null && !country.isEmpty();
    }

    /**
     * An update is needed when enough time has passed and the device has also moved far enough, or
     * whenever the configured geocoder differs from the one that produced this data. Example: with
     * a 30-minute interval and a minimum distance of 1, a last update 40 minutes ago with a
     * displacement of 0.5 gives false unless the source changed.
     */
    protected boolean needsUpdate(Context context, LocationData locationData) {
        AppSettings appSettings = AppSettings.getInstance(context);
        long minUpdatesTime = appSettings.getLocationMinInterval();
        float minDistance = appSettings.getLocationMinDistance();
        long delta = System.currentTimeMillis() - lastUpdate;
        double displacement = UnitHelper.getDistance(getLatitude(), locationData.getLatitude(), getLongitude(), locationData.getLongitude());
        ReverseGeocoderSource source = WeatherConfig.Companion.getInstance(context).getReverseGeocoder();
        boolean shouldUpdate = (delta > minUpdatesTime
                && displacement > minDistance)
                    || !source.name().equals(this.source);

        // Times are logged in whole minutes by integer division, so a delta of 150000 ms shows as
        // 2.
        KLog.info(TAG, "Address update required: %b src:%s!=%s [delta %dm>%dm AND dst %f>%fkm]",
                   shouldUpdate, source, this.source, delta / 1000 / 60, minUpdatesTime / 1000 / 60, displacement, minDistance);

        return shouldUpdate;
    }

    /**
     * Returns true on success and throws otherwise. A LocationException is thrown if the geocoder
     * rejects the coordinates with IllegalArgumentException or returns null. Fields are assigned
     * only after a non-null address is in hand, so a failure leaves the previous address and
     * lastUpdate untouched.
     */
    protected boolean updateFromGeocoder(Context context, LocationData locationData) throws LocationException {
        long start = System.currentTimeMillis();
        double latitude = locationData.getLatitude();
        double longitude = locationData.getLongitude();
        ReverseGeocoderSource source = WeatherConfig.Companion.getInstance(context).getReverseGeocoder();

        Address address;
        try {
            address = GeocoderHelper.getAddress(context, latitude, longitude, source);
        } catch (IllegalArgumentException e) {
            throw new LocationException(e.getMessage());
        }
        if (address == null) {
            throw new LocationException("Geocoder returned an empty address for: " + locationData);
        } else {
            this.latitude = latitude;
            this.longitude = longitude;
            // Recording the source lets needsUpdate detect a later change of geocoder.
            this.source = source.name();

            this.country = emptyIfNull(address.getCountryName());
            this.countryCode = emptyIfNull(address.getCountryCode());
            this.postalCode = emptyIfNull(address.getPostalCode());
            // Only the first address line is kept.
            this.address = emptyIfNull(address.getAddressLine(0));
            this.adminArea = emptyIfNull(address.getAdminArea());
            this.locality = GeocoderHelper.getLocality(address);
            this.subLocality = GeocoderHelper.getSubLocality(address);
            // Stamped last, so isValid turns true only once every other field has been assigned.
            this.lastUpdate = System.currentTimeMillis();
            return true;
        }
    }


    /**
     * Required by Parcelable; rebuilds an instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<AddressData> CREATOR = new Parcelable.Creator<AddressData>() {
        public AddressData createFromParcel(Parcel in) {
            return new AddressData(in);
        }

        public AddressData[] newArray(int size) {
            return new AddressData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(lastUpdate);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(country);
        out.writeString(countryCode);
        out.writeString(postalCode);
        out.writeString(adminArea);
        out.writeString(locality);
        out.writeString(address);
        out.writeString(source);
        out.writeString(subLocality);
    }
}
