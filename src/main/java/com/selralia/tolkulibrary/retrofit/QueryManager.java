/*
 * Builds single-field equality filters as JSON text for the where parameter of DataService, one
 * public method per lookup.
 */
package com.selralia.tolkulibrary.retrofit;

import com.google.gson.JsonObject;

/**
 * JSON values of the Parse REST "where" parameter. Built with Gson so ids are escaped.
 */
public class QueryManager {

	/**
	 * Returns an object with one key: equalTo("userId", "u1") gives {"userId":"u1"}, and a quote
	 * inside the value comes out escaped.
	 */
	private static String equalTo(String field, String value) {
		JsonObject where = new JsonObject();
		where.addProperty(field, value);
		return where.toString();
	}

	/** TolkuUser rows whose userId is the application's user id. */
	public static String getQueryForGetTolkuUsersOfIdUserApp(String idUserApp) {
		return equalTo("userId", idUserApp);
	}

	/** The TolkuUser row with this objectId. */
	public static String getQueryForGetTolkuUsersOfIdTolku(String objectIdTolkuUser) {
		return equalTo("objectId", objectIdTolkuUser);
	}

	/** TolkuUserConversation rows of one conversation. */
	public static String getQueryForGetTolkuUsersOfConversation(String idConversation) {
		return equalTo("conversation", idConversation);
	}

}
