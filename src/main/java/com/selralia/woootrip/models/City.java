/*
 * A city model that travels between screens as a Parcelable and is built from a Parse "City"
 * object. The parcel holds id, name and the nested country in a fixed order. getCityFromParse
 * fills the same fields from the fetched object, including its country through
 * Country.getCountryFromParse.
 */
package com.selralia.woootrip.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;

/**
 * A city as stored in the Parse class "City": id is its "wooid" (Google place_id), name its "name",
 * country its "country" pointer.
 */
public class City extends BaseModelPersistent {

    private static final long serialVersionUID = -1730493580266155024L;
    public String id;
    public String name;
    public Country country;

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {

        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }

    };

    /**
     * Leaves country null; it is set separately when one is known.
     */
    public City(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public City(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, country. Changing one side alone
     * mixes up the fields.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The Country class loader lets the nested parcelable be found, and a null country written
        // by writeParcelable reads back as null.
        country = in.readParcelable(Country.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(country, 0);
    }

    /**
     * Fetches the city and its country if they are only pointers, so it must not run on the main
     * thread then. Returns null for a null object or when the city cannot be fetched.
     */
    public static City getCityFromParse(ParseObject pCity) {
        City city = null;
        if (pCity != null) {
            try {
                ParseObject pObject = pCity.fetchIfNeeded();
                // A city whose country fetch fails still comes back, with a null country, because
                // getCountryFromParse catches its own failure.
                city = new City(pObject.getString("wooid"), pObject.getString("name"));
                city.country = Country.getCountryFromParse(pObject.getParseObject("country"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return city;
    }
}
