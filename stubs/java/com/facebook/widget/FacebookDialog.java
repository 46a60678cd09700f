/* Stand-in for the Facebook Android SDK 3.x: FacebookDialog (share, photo share and message dialogs
   of the Facebook app) and its builders. No Facebook app is here, so canPresent is false unless the
   caller of the stand-in (a test) says one is present with setAppPresent; present() keeps the dialog
   as the last one asked for, which getLastPresented returns. */
package com.facebook.widget;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.Collection;

public class FacebookDialog {

    public enum Kind {
        SHARE,
        PHOTO_SHARE,
        MESSAGE
    }

    private static boolean appPresent;
    private static FacebookDialog lastPresented;

    private final Kind kind;
    private final String name;
    private final String link;
    private final String description;

    private FacebookDialog(Kind kind, String name, String link, String description) {
        this.kind = kind;
        this.name = name;
        this.link = link;
        this.description = description;
    }

    /** Stand-in hook: whether a Facebook app that can present the dialogs is installed. */
    public static void setAppPresent(boolean present) {
        appPresent = present;
    }

    /** Stand-in hook: the last dialog present() was called on, or null. */
    public static FacebookDialog getLastPresented() {
        return lastPresented;
    }

    /**
     * This only records the dialog, while the SDK's present() starts the Facebook app's dialog and
     * returns a PendingCall for the activity result.
     */
    public void present() {
        lastPresented = this;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public abstract static class Builder<CONCRETE extends Builder<?>> {

        Builder(Activity activity) {
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setApplicationName(String applicationName) {
            return (CONCRETE) this;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setRequestCode(int requestCode) {
            return (CONCRETE) this;
        }

        /**
         * This reads the flag set by setAppPresent, while the SDK asks the installed Facebook app
         * whether it supports the dialog's features.
         */
        public boolean canPresent() {
            return appPresent;
        }

        public abstract FacebookDialog build();
    }

    public abstract static class ShareDialogBuilderBase<CONCRETE extends ShareDialogBuilderBase<?>> extends Builder<CONCRETE> {

        private String name;
        private String link;
        private String description;

        ShareDialogBuilderBase(Activity activity) {
            super(activity);
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setName(String name) {
            this.name = name;
            return (CONCRETE) this;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setLink(String link) {
            this.link = link;
            return (CONCRETE) this;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setDescription(String description) {
            this.description = description;
            return (CONCRETE) this;
        }

        FacebookDialog build(Kind kind) {
            return new FacebookDialog(kind, name, link, description);
        }
    }

    public static class ShareDialogBuilder extends ShareDialogBuilderBase<ShareDialogBuilder> {

        public ShareDialogBuilder(Activity activity) {
            super(activity);
        }

        @Override
        public FacebookDialog build() {
            return build(Kind.SHARE);
        }
    }

    public static class MessageDialogBuilder extends ShareDialogBuilderBase<MessageDialogBuilder> {

        public MessageDialogBuilder(Activity activity) {
            super(activity);
        }

        @Override
        public FacebookDialog build() {
            return build(Kind.MESSAGE);
        }
    }

    public static class PhotoShareDialogBuilder extends Builder<PhotoShareDialogBuilder> {

        public PhotoShareDialogBuilder(Activity activity) {
            super(activity);
        }

        /**
         * The photos are dropped, so the dialog built afterwards carries none.
         */
        public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> photos) {
            return this;
        }

        @Override
        public FacebookDialog build() {
            return new FacebookDialog(Kind.PHOTO_SHARE, null, null, null);
        }
    }
}
