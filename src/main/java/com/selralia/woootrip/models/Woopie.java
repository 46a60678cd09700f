/*
 * Pairs a user with a place plus check-in and check-out times, and parcels it between Android
 * components. The place is written with Java serialization while the user is nested as a
 * Parcelable. The nested Data class is an ordered list of these records that accepts duplicates,
 * can append a whole list in a chainable call, and parcels as a typed list.
 */
package com.selralia.woootrip.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.woootrip.conn.parse.models.Places;

import java.util.ArrayList;
import java.util.List;

public class Woopie extends BaseModelPersistent {
    private static final long serialVersionUID = 695731416017457731L;
    public String id;
    /**
     * calIn and calOut are raw longs copied through the parcel unchanged; neither constructor sets
     * them, nor id.
     */
    public long calIn;
    public long calOut;
    public User user;
    public Places.Place place;

    public Woopie(){
    }

    public Woopie(final Places.Place place, final User user) {
        this.user = user;
        this.place = place;
    }

    public static class Data extends BaseModelPersistent {
        private static final long serialVersionUID = 1385434589813019193L;
        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        private List<Woopie> list = new ArrayList<Woopie>();

        public Data() {
        }

        public List<Woopie> getList() {
            return list;
        }

        /**
         * Unlike the wall-message list, no duplicate check is made here.
         */
        public void add(final Woopie woopie) {
            list.add(woopie);
        }

        /**
         * Returns this so a caller can build and fill a Data in one expression.
         */
        public Data addAll(final List<Woopie> listWoopies) {
            list.addAll(listWoopies);
            return this;
        }

        public Woopie get(int pos) {
            return list.get(pos);
        }

        public int size() {
            return list != null ? list.size() : -1;
        }

        /**
         * Positions at or beyond the end are ignored instead of throwing.
         */
        public void delete(final int pos) {
            if (list.size() > pos) {
                list.remove(pos);
            }
        }

        public void delete(final Woopie woopie) {
            if (list.contains(woopie)) {
                list.remove(woopie);
            }
        }

        public Data(Parcel parcel) {
            readFromParcel(parcel);
        }

        private void readFromParcel(Parcel parcel) {
            // Each element is rebuilt through Woopie.CREATOR into the list created at field
            // initialization.
            parcel.readTypedList(list, Woopie.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(list);
        }
    }

    public Woopie(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Read order must match writeToParcel field for field. The place comes back through
     * readSerializable and is cast, so Places.Place has to be Serializable.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        calIn = parcel.readLong();
        calOut = parcel.readLong();
        user = parcel.readParcelable(User.class.getClassLoader());
        place = (Places.Place) parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(calIn);
        dest.writeLong(calOut);
        dest.writeParcelable(user, 0);
        dest.writeSerializable(place);
    }

    public static final Parcelable.Creator<Woopie> CREATOR = new Parcelable.Creator<Woopie>() {
        public Woopie createFromParcel(Parcel _in) {
            return new Woopie(_in);
        }

        public Woopie[] newArray(int size) {
            return new Woopie[size];
        }
    };
}
