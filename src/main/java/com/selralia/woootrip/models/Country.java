/*
 * A country model passed as a Parcelable and built from a Parse "Country" object, plus Data, a
 * parcelable wrapper around a list of countries. getCountryFromParse fetches a pointer when needed
 * and copies its wooid and name. Data gathers countries with addAll and carries them all in one
 * parcel as a typed list.
 */
package com.selralia.woootrip.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;

import java.util.ArrayList;
import java.util.List;

/**
 * A country as stored in the Parse class "Country": id is its "wooid" (ISO alpha-2 code, may be ""),
 * name its "name".
 */
public class Country extends BaseModelPersistent {

    private static final long serialVersionUID = 4087314572901651223L;
    public String id;
    public String name;

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }

    };

    public Country(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Country(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Same order as writeToParcel: id, then name.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    /**
     * Fetches the object if it is only a pointer, so it must not run on the main thread then.
     * Returns null for a null object or when the fetch fails.
     */
    public static Country getCountryFromParse(ParseObject pCountry) {
        // Stays null when the fetch throws, so callers get null both for no object and for a
        // failed fetch.
        Country country = null;
        if (pCountry != null) {
            try {
                ParseObject pObject = pCountry.fetchIfNeeded();
                country = new Country(pObject.getString("wooid"), pObject.getString("name"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return country;
    }

    public static class Data extends BaseModelPersistent {

        private static final long serialVersionUID = -2519023850915342197L;
        /**
         * Starts empty and is never replaced, so getList and readFromParcel always work on this
         * one list.
         */
        private List<Country> list = new ArrayList<Country>();

        public Data() {
        }

        public Data(Parcel in) {
            readFromParcel(in);
        }

        /**
         * The list itself, not a copy: adding to the Data shows in lists already handed out.
         */
        public List<Country> getList() {
            return list;
        }

        /**
         * Appends the given countries after those already held, keeping duplicates. It returns
         * this so calls can chain, e.g. new Data().addAll(a).addAll(b).
         */
        public Data addAll(List<Country> list) {
            this.list.addAll(list);
            return this;
        }

        private void readFromParcel(Parcel in) {
            // Reads the entries through Country.CREATOR, mirroring writeTypedList on the writing
            // side.
            in.readTypedList(list, Country.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the count, then each country through its own writeToParcel.
            dest.writeTypedList(this.list);
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }

        };
    }
}
