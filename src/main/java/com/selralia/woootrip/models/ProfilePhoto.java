/*
 * A profile wall photo that can be a picked local image, an uploaded Parse "ProfilePhotos" object,
 * or both. The picture is located either by a file path or by the Parse file's URL. The path is
 * set from a File, from a content Uri, or from a document Uri through the media store.
 * HelpPageFragment prefers the path over the URL when it loads the picture. All five fields, the
 * Uri included, travel in parcels, while Java serialization leaves the Uri out.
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

import com.parse.ParseObject;
import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.bases.utils.FileUtils;

import java.io.File;

/**
 * A wall photo of a user's profile, stored in the Parse class "ProfilePhotos" ("userId" = the
 * user's Wooguest objectId, "photo" = the image file). parseId is null until it is uploaded.
 */
public class ProfilePhoto extends BaseModelPersistent {

    private static final long serialVersionUID = 5120863402755094687L;
    public String parseId;
    public String userId;
    private String imagePath;
    private String imageUrl;
    // Uri is not Serializable, so it only travels in parcels.
    private transient Uri image;

    public static final Parcelable.Creator<ProfilePhoto> CREATOR = new Parcelable.Creator<ProfilePhoto>() {

        @Override
        public ProfilePhoto createFromParcel(Parcel in) {
            return new ProfilePhoto(in);
        }

        @Override
        public ProfilePhoto[] newArray(int size) {
            return new ProfilePhoto[size];
        }

    };

    public ProfilePhoto() {
    }

    public ProfilePhoto(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Same order as writeToParcel: parseId, userId, imagePath, imageUrl, image.
     */
    private void readFromParcel(Parcel in) {
        parseId = in.readString();
        userId = in.readString();
        imagePath = in.readString();
        imageUrl = in.readString();
        image = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parseId);
        dest.writeString(userId);
        dest.writeString(imagePath);
        dest.writeString(imageUrl);
        dest.writeParcelable(image, 0);
    }

    /**
     * A photo without a file gets an empty imageUrl, not null.
     */
    public static ProfilePhoto createProfilePhotoFromParse(ParseObject pPhoto) {
        // Leaves imagePath and the Uri null, so such a photo is shown from its URL only.
        ProfilePhoto photo = new ProfilePhoto();
        photo.parseId = pPhoto.getObjectId();
        photo.userId = pPhoto.getString("userId");
        photo.imageUrl = pPhoto.getParseFile("photo") != null ? pPhoto.getParseFile("photo").getUrl() : "";
        return photo;
    }

    public Uri getImage() {
        return image;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUri(Uri image) {
        this.image = image;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImageWithFile(File file) {
        // Stores only the path; the file itself is not read or checked here.
        this.imagePath = file.getPath();
    }

    public void setImagePathWithUri(Context ctx, Uri data) {
        // The path is whatever FileUtils resolves for the Uri; the media store lookup below falls
        // back to this for ids without a colon.
        this.imagePath = FileUtils.getRealPathFromURI(ctx, data);
    }

    @SuppressLint("NewApi")
    public void setImagePathWithKitkatDoc(Context ctx, Uri data) {
        String wholeID = DocumentsContract.getDocumentId(data);

        // Split at colon, use second item in the array. An id without one is no media store id, so
        // the path is read from the Uri itself.
        String[] parts = wholeID.split(":");
        // Example: "image:42" splits into two parts and 42 is looked up as the _ID; an id with no
        // colon gives one part and takes the fallback.
        if (parts.length < 2) {
            setImagePathWithUri(ctx, data);
            return;
        }
        String id = parts[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        // Queries only the DATA column of external images whose _ID equals the id. The id is
        // passed as a selection argument, not joined into the selection text.
        Cursor cursor = ctx.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        // No matching row leaves imagePath as it was.
        if (cursor.moveToFirst()) {
            this.imagePath = cursor.getString(columnIndex);
        }

        cursor.close();
    }
}
