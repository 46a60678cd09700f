/*
 * Holds one wall post and an ordered collection of posts, both passed between Android components
 * as Parcelables and built from Parse records. createWallMessageFromParse resolves the author and
 * the city the post was written from, then fills the post; it returns null when no author can be
 * built. Data keeps the posts in insertion order and skips a post whose id matches one already
 * held. getTimeAgo turns the stored creation time into a localized "time ago" string.
 */
package com.selralia.woootrip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.woootrip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WallMessage extends BaseModelPersistent {
    private static final long serialVersionUID = 9161938626140864130L;
    public String id;
    public String message;
    public String imageMessage;
    public User user;
    /**
     * Creation time as epoch milliseconds written as a decimal string; getTimeAgo parses it back
     * and treats null or empty as 0.
     */
    public String timestamp;
    public PlanType planType;
    public City city;
    public City writtenFromCity;

    public WallMessage(final String id, final String message, final String imageMessage,
            final User user, final String timestamp, final PlanType planType, final City city,
            final City writtenFromCity) {
        this.id = id;
        this.message = message;
        this.imageMessage = imageMessage;
        this.user = user;
        this.timestamp = timestamp;
        this.planType = planType;
        this.city = city;
        this.writtenFromCity = writtenFromCity;
    }

    /**
     * Ordered list of posts that parcels as a typed list of WallMessage, so each element goes
     * through WallMessage.writeToParcel and CREATOR.
     */
    public static class Data extends BaseModelPersistent {
        private static final long serialVersionUID = -4499564609842372875L;
        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        private List<WallMessage> list = new ArrayList<WallMessage>();

        public Data() {
        }

        public List<WallMessage> getList() {
            return list;
        }

        /**
         * A post is skipped only when both it and an existing entry have non-null, equal ids;
         * posts with a null id are always appended.
         */
        public void add(final WallMessage wallMessage) {
            boolean add = true;
            for (WallMessage msg : list) {
                if (msg.id != null && wallMessage.id != null && msg.id.equals(wallMessage.id)) {
                    add = false;
                    break;
                }
            }

            if (add) {
                list.add(wallMessage);
            }
        }

        public WallMessage get(int pos) {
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

        /**
         * Matching uses List.contains and remove, so it depends on WallMessage equality.
         */
        public void delete(final WallMessage wallMessage) {
            if (list.contains(wallMessage)) {
                list.remove(wallMessage);
            }
        }

        public Data(Parcel parcel) {
            readFromParcel(parcel);
        }

        /**
         * Fills the list created at field initialization, so a parcelled Data keeps its element
         * order.
         */
        private void readFromParcel(Parcel parcel) {
            parcel.readTypedList(list, WallMessage.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(list);
        }

        public void clear() {
            list.clear();
        }
    }

    public WallMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any reordering on one
     * side shifts every later value.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        message = parcel.readString();
        imageMessage = parcel.readString();
        user = parcel.readParcelable(User.class.getClassLoader());
        timestamp = parcel.readString();
        planType = parcel.readParcelable(WallMessage.class.getClassLoader());
        city = parcel.readParcelable(City.class.getClassLoader());
        writtenFromCity = parcel.readParcelable(City.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
        dest.writeString(imageMessage);
        dest.writeParcelable(user, 0);
        dest.writeString(timestamp);
        dest.writeParcelable(planType, 0);
        dest.writeParcelable(city, 0);
        dest.writeParcelable(writtenFromCity, 0);
    }

    public static final Parcelable.Creator<WallMessage> CREATOR = new Parcelable.Creator<WallMessage>() {
        public WallMessage createFromParcel(Parcel _in) {
            return new WallMessage(_in);
        }

        public WallMessage[] newArray(int size) {
            return new WallMessage[size];
        }
    };

    /**
     * Create the wall message object from a Parse object.
     * 
     * @param wallMessage The Parse object with the wall message data
     * @param homeCity The city of the message
     * @param writtenFromCity The city the message was written from, replaced by the one stored in Parse if present
     * @param planType The plan type of the message
     * @return The wall message object, or null if it has no user
     */
    public static WallMessage
            createWallMessageFromParse(final ParseObject wallMessage, final City homeCity,
                    final City writtenFromCity,
                    final PlanType planType) {
        // The author comes from the "wooguest" pointer; if it yields no user, the method returns
        // null further down.
        User user = User.createUserFromParse(wallMessage.getParseObject("wooguest"));

        ParseObject wallCity = wallMessage.getParseObject("writtenFromCity");
        // The caller's city is the fallback, replaced only when the Parse record carries its own
        // writtenFromCity pointer.
        City cityFromMessage = writtenFromCity;

        if (wallCity != null) {
            try {
                // fetchIfNeeded is the blocking Parse call, so this can hit the network on the
                // calling thread. If it fails, the stack trace is printed and the unfetched
                // pointer is still passed to City.getCityFromParse below.
                wallCity = wallCity.fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (wallCity != null) {
            cityFromMessage = City.getCityFromParse(wallCity);
        }

        WallMessage wallMessageObject = null;
        if (user != null) {
            final Calendar cal = Calendar.getInstance();
            // The Calendar round trip keeps the same millisecond value. For example, a createdAt
            // of 1000 ms becomes the timestamp string "1000".
            cal.setTimeInMillis(wallMessage.getCreatedAt().getTime());
            // A missing "photoImage" file gives an empty image string rather than null.
            wallMessageObject = new WallMessage(
                    wallMessage.getObjectId(),
                    wallMessage.getString("message"),
                    wallMessage.getParseFile("photoImage") != null ?
                            wallMessage
                                    .getParseFile("photoImage").getUrl() : "",
                    user,
                    String.valueOf(cal.getTimeInMillis()), planType, homeCity,
                    cityFromMessage);
        }
        return wallMessageObject;
    }

    public String getTimeAgo(Context context) {
        Date dateMessage = new Date(Long.valueOf(
                timestamp != null && timestamp.length() > 0 ? timestamp : "0"));
        Calendar calMessage = Calendar.getInstance();
        calMessage.setTimeInMillis(dateMessage.getTime());
        Date dateNow = Calendar.getInstance().getTime();
        // A timestamp in the future makes this negative, so every unit below is zero or less and
        // the result falls through to the one-minute string.
        long different = dateNow.getTime() - dateMessage.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Each unit is taken from the remainder of the larger one. For 26 hours, days is 1 and
        // hours is 2, so day_ago wins because days are checked first.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        // Larger units take priority and exactly 1 picks the singular string. For example, 3 d 5 h
        // gives days_ago with 3, 90 min gives hour_ago, 45 min gives mins_ago with 45, and
        // anything under 2 minutes gives min_ago.
        return elapsedDays > 1 ? context.getResources().getString(R.string.days_ago, elapsedDays)
                : elapsedDays == 1 ? context.getResources().getString(R.string.day_ago) :
                elapsedHours > 1 ? context.getResources().getString(R.string.hours_ago, elapsedHours)
                        : elapsedHours == 1 ? context.getResources().getString(R.string.hour_ago) :
                        elapsedMinutes > 1 ? context.getResources()
                                .getString(R.string.mins_ago, elapsedMinutes) : context.getResources()
                                .getString(R.string.min_ago);
    }
}
