/*
 * Models a trip: stay dates, the owning user, a place photo held as a local path or a remote URL,
 * a name and the ids of its messages. createTravelFromParse maps a Parse object onto these fields
 * and resolves the owner through User.createUserFromParse. The setters let a chosen picture be
 * recorded from a file, a content Uri or a document Uri. Travel and its Data list are Parcelables
 * whose read and write sequences must stay aligned.
 */
package com.selralia.woootrip.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.bases.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Travel extends BaseModelPersistent {

    private static final long serialVersionUID = 695731416017457731L;
    public String id;
    public Date calIn;
    public Date calOut;

    public User user;
    private String imagePath;
    private String imageUrl;
    public String travelName;
    /**
     * Ids of the messages belonging to this trip, copied from the Parse list field "messagesId".
     */
    private List<String> messagesId;

    public static final Parcelable.Creator<Travel> CREATOR = new Parcelable.Creator<Travel>() {

        @Override
        public Travel createFromParcel(Parcel in) {
            return new Travel(in);
        }

        @Override
        public Travel[] newArray(int size) {
            return new Travel[size];
        }

    };




    public Travel(){

    }

    public Travel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The order must match writeToParcel: id, both dates, user, path, URL, name, then message ids.
     * The dates travel as Serializable values, and the user is unpacked with the User class
     * loader.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        calIn = (Date) in.readSerializable();
        calOut = (Date) in.readSerializable();
        user = in.readParcelable(User.class.getClassLoader());

        imagePath = in.readString();
        imageUrl = in.readString();
        travelName = in.readString();

        // readStringList fills an existing list rather than creating one, so a list must exist
        // before the call.
        if(messagesId == null){
            messagesId = new ArrayList<String>();
        }
        in.readStringList(messagesId);


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeSerializable(calIn);
        dest.writeSerializable(calOut);
        dest.writeParcelable(user, 0);

        dest.writeString(imagePath);
        dest.writeString(imageUrl);
        dest.writeString(travelName);

        dest.writeStringList(messagesId);
    }

    /**
     * Returns null only for a null Parse object. Otherwise the Travel is created before fetching,
     * so on a ParseException the caller gets a Travel holding whatever was set before the failure;
     * the exception is only printed.
     */
    public static Travel createTravelFromParse(ParseObject pTravel) {
        Travel travel = null;
        // The owner is resolved first from the "user" pointer. createUserFromParse fetches that
        // object itself and yields null when the pointer is absent.
        User user = pTravel != null ? User.createUserFromParse(pTravel.getParseObject("user")) : null;
        if(pTravel != null){
            try {
                travel = new Travel();
                ParseObject pObject = pTravel.fetchIfNeeded();
                travel.id = pObject.getObjectId();
                travel.calIn = pObject.getDate("dateIn");
                travel.calOut = pObject.getDate("dateOut");
                travel.user = user;
                // When there is no placePhoto file, the URL is set to an empty string, not null.
                travel.imageUrl = pObject.getParseFile("placePhoto") != null ? pObject.getParseFile("placePhoto").getUrl() : "";
                travel.travelName = pObject.getString("travelName");
                travel.messagesId = pObject.getList("messagesId");

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return travel;
    }


    public String getImagePath() {
        return imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTravelName(){
        return travelName;
    }

    public Date getCalIn(){
        return calIn;
    }

    public Date getCalOut(){
        return calOut;
    }

    public List<String> getMessagesId() {
        return messagesId;
    }

    public void setTravelName(String tName){
        this.travelName = tName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Resolves a content Uri to a filesystem path through FileUtils, and the result replaces any
     * earlier path.
     */
    public void setImagePathWithUri(Context ctx, Uri data){
        this.imagePath = FileUtils.getRealPathFromURI(ctx, data);
    }

    public void setImageWithFile(File file){
        this.imagePath = file.getPath();
    }

    @SuppressLint("NewApi")
    public void setImagePathWithKitkatDoc(Context ctx, Uri data){
        // DocumentsContract.getDocumentId needs API level 19, and the annotation above silences
        // the lint warning about that.
        String wholeID = DocumentsContract.getDocumentId(data);

        // The part after the colon ("image:123" gives 123); an id with no colon is used whole
        String id = wholeID.substring(wholeID.indexOf(':') + 1);

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        // Reads the DATA column from the external images table for the row whose _ID equals the
        // extracted id, which is passed as a bound argument.
        Cursor cursor = ctx.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        // When no row matches, imagePath keeps its previous value.
        if (cursor.moveToFirst()) {
            this.imagePath = cursor.getString(columnIndex);
        }

        cursor.close();
    }

    /**
     * Parcelable list of Travel with the same helpers as PlanType.Data. size returns -1 only for a
     * null list, and delete by position ignores indexes at or past the end.
     */
    public static class Data extends BaseModelPersistent {


        private static final long serialVersionUID = 1385434589813019193L;
        private List<Travel> list = new ArrayList<Travel>();

        public Data() {

        }

        public Data(Parcel in) {
            readFromParcel(in);
        }

        public List<Travel> getList() {
            return list;
        }

        public void add(Travel object) {
            this.list.add(object);
        }

        public Data addAll(List<Travel> list) {
            this.list.addAll(list);
            return this;
        }
        public Travel get(int pos) {
            return list.get(pos);
        }

        public int size() {
            return list != null ? list.size() : -1;
        }

        public void delete(int pos){
            if(list.size() > pos) {
                list.remove(pos);
            }
        }

        public void delete(Travel object){
            if(list.contains(object)){
                list.remove(object);
            }
        }

        private void readFromParcel(Parcel in) {

            // Fills the list created by the field initialiser, building each element through
            // Travel.CREATOR.
            in.readTypedList(list, Travel.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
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
