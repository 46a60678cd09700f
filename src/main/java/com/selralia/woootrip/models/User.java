/*
 * Represents a user profile: identity, alias, contact and login data, age, gender, city, status,
 * chosen plan type, and a profile picture held as a local path or a remote URL. Factory methods
 * build a User from a Facebook graph user, a Google Plus client or a stored Parse object. The
 * setters record a picked image from a file, a content Uri or a document Uri. getUserName and
 * getCountryName derive display strings from the fields, and as a Parcelable the class must keep
 * its read sequence mirroring its write sequence exactly.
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

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.bases.utils.FileUtils;
import com.selralia.woootrip.Constants;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class User extends BaseModelPersistent {

    private static final long serialVersionUID = -6095197963927880270L;
    public String id;
    public boolean showAlias;
    public String alias;
    public String name;
    public String lastname;
    public String email;
    public String password;
    public int age;
    public Date birthDate;
    public int gender;
    public City city;
    public int registerType; // 0 facebook, 1 google plus
    public String status;
    private String imagePath;
    private String imageUrl;
    public PlanType planType;
    /**
     * Object id of the backing Parse record, kept apart from id. For Parse users, id holds the
     * "woooid" field; for social logins, it holds the provider id.
     */
    public String parseId;

    public User(){
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

    };
    public User(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in the order writeToParcel writes. showAlias travels as 1 or 0, and city and planType
     * are unpacked with their own class loaders.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        parseId = in.readString();
        alias = in.readString();
        showAlias = in.readInt() == 1 ? true : false;
        name = in.readString();
        lastname = in.readString();
        imagePath = in.readString();
        imageUrl = in.readString();
        email = in.readString();
        password = in.readString();
        age = in.readInt();
        gender = in.readInt();
        registerType = in.readInt();
        city = in.readParcelable(City.class.getClassLoader());
        birthDate = (Date) in.readSerializable();
        status = in.readString();
        planType = in.readParcelable(PlanType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parseId);
        dest.writeString(alias);
        dest.writeInt(showAlias ? 1 : 0);
        dest.writeString(name);
        dest.writeString(lastname);
        dest.writeString(imagePath);
        dest.writeString(imageUrl);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeInt(age);
        dest.writeInt(gender);
        dest.writeInt(registerType);
        dest.writeParcelable(city, 0);
        dest.writeSerializable(birthDate);
        dest.writeString(status);
        dest.writeParcelable(planType, 0);
    }

    /**
     * Turns the country id of the city into a localised name by using it as a Locale region; for
     * example, "FR" under an English default locale gives "France". Returns null when the city,
     * the country or the id is missing.
     */
    public String getCountryName() {
        String countryDisplayName = null;
        if(city != null && city.country != null && city.country.id != null) {
            Locale loc = new Locale("", city.country.id);
            countryDisplayName = loc.getDisplayCountry();
        }

        return countryDisplayName;
    }

    /**
     * Copies the id, names and email from the graph user. A user without an email is discarded and
     * null is returned, so callers must handle null.
     */
    public static User createFromGraphUser(GraphUser graphUser) {
        User user = new User();
        user.id = graphUser.getId();
        user.name = graphUser.getFirstName();
        user.lastname = graphUser.getLastName();
        user.email = (String) graphUser.asMap().get("email");
        user.registerType = Constants.REGISTER_TYPE.FB;
        if(user.email == null) {
            user = null;
        }
        return user;
    }

    /**
     * The email comes from the signed-in account name, while the id and names come from the
     * current Person.
     */
    public static User createFromGoogle(PlusClient plusClient) {
        User user = new User();
        user.email = plusClient.getAccountName();
        Person person = plusClient.getCurrentPerson();
        user.id = person.getId();
        user.name = person.getName().getGivenName();
        user.lastname = person.getName().getFamilyName();
        user.registerType = Constants.REGISTER_TYPE.GPLUS;
        return user;
    }

    /**
     * Returns null only for a null input. The User is created before fetching, so a ParseException
     * leaves a partly filled User that is still returned after the stack trace is printed.
     */
    public static User createUserFromParse(ParseObject pWooguest) {
        User user = null;
        if(pWooguest != null){
            try {
                user = new User();
                ParseObject pObject = pWooguest.fetchIfNeeded();

                user.parseId = pObject.getObjectId();
                user.id = pObject.getString("woooid");
                user.name = pObject.getString("name");
                user.lastname = pObject.getString("lastname");
                user.alias = pObject.getString("alias");
                user.showAlias = pObject.getBoolean("showAlias");
                user.age = pObject.getInt("age");
                user.birthDate = pObject.getDate("birthDate");
                user.gender = pObject.getInt("gender");
                // The city pointer may point to an unfetched object, so it is fetched before
                // conversion; a missing pointer leaves city null.
                ParseObject pCity = pObject.getParseObject("city");
                if(pCity != null)
                    pCity = pCity.fetchIfNeeded();
                if(pCity != null)
                    user.city = City.getCityFromParse(pCity);
                user.email = pObject.getString("email");
                user.password = pObject.getString("password");
                // A fresh catalogue is built on each call. The stored plantype string is matched
                // against descriptions ignoring case, and an unknown or absent value gives null.
                PlanType.Data planTypeData = PlanType.PlanTypeCreator();
                user.planType = pObject.getString("plantype") != null ? planTypeData.getPlanType(pObject.getString("plantype")): null;
                user.status = pObject.getString("status");
                // When there is no profileImage file, the URL is set to an empty string rather
                // than null.
                user.imageUrl = pObject.getParseFile("profileImage") != null ? pObject.getParseFile("profileImage").getUrl() : "";
                user.registerType = pObject.getInt("registerType");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return user;

    }


    public void setUserImageWithFile(File file){
        imagePath = file.getPath();
    }

    public String getUserImagePath() {
        return imagePath;
    }

    public String getUserImageUrl() {
        return imageUrl;
    }

    public void setUserImagePathWithUri(Context ctx, Uri data){
        this.imagePath = FileUtils.getRealPathFromURI(ctx, data);
    }

    @SuppressLint("NewApi")
    public void setUserImagePathWithKitkatDoc(Context ctx, Uri data){
        String wholeID = DocumentsContract.getDocumentId(data);

        // Split at colon, use second item in the array. An id without one is no media store id, so
        // the path is read from the Uri itself.
        String[] parts = wholeID.split(":");
        if (parts.length < 2) {
            setUserImagePathWithUri(ctx, data);
            return;
        }
        String id = parts[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        // Reads the DATA column from the external images table for the row with that _ID; for a
        // document id of "image:42", the bound id is "42".
        Cursor cursor = ctx.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        // When no row matches, imagePath is left unchanged, and the cursor is closed either way.
        if (cursor.moveToFirst()) {
            this.imagePath = cursor.getString(columnIndex);
        }

        cursor.close();
    }

    /**
     * Shows the alias only when showAlias is set and the alias is non-empty. Otherwise it joins
     * name and lastname with a space, so "Ann" and "Lee" give "Ann Lee".
     */
    public String getUserName(){

        return this.showAlias && alias != null && alias.length() > 0 ? alias : name + " " + lastname;
    }

    /**
     * Copies only the id and both image fields; every other field stays at its default, so the
     * result has no name, city or plan type.
     */
    public static User createTempUserFrom(User user) {
        User tempUser = new User();
        tempUser.id = user.id;
        tempUser.imagePath = user.imagePath;
        tempUser.imageUrl = user.imageUrl;
        return tempUser;
    }

    /**
     * True only when both cities exist and their ids match ignoring case; the id of the argument
     * city must be non-null.
     */
    public boolean isAnfitrion(City city){
        return city != null && this.city != null && city.id.equalsIgnoreCase(this.city.id);
    }

}
