/* Stand-in for Google Play services (Google+): Person, the signed-in user's profile (only the members
   the app reads). */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    Name getName();

    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image {
        String getUrl();
    }
}
