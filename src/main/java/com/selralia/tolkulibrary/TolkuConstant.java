/*
 * Parse credential strings; Tolku.initialize passes the application id and client key to Parse.
 */
package com.selralia.tolkulibrary;

public class TolkuConstant {

public static final String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
public static final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
public static final String REST_API_KEY = "YOUR_PARSE_REST_API_KEY";

}
