/* Stand-in for the Facebook Android SDK 3.x: GraphUser, the Graph API user (only the members the app
   reads). asMap holds the user's other fields by Graph name, such as "email". */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    Map<String, Object> asMap();
}
