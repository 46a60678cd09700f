/*
 * Turns a Parse REST date string into epoch milliseconds, answering -1 for null or malformed text.
 */
package com.selralia.tolkulibrary.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the Parse REST API writes them (ISO 8601 in UTC, e.g. 2015-03-01T10:20:30.123Z).
 */
public class DateManager {

	/**
	 * The quotes make T and Z literal, so the zone comes from the UTC set on the formatter, not
	 * from the text.
	 */
	private static final String PARSE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Milliseconds since the epoch, or -1 when the text is null or not in that form.
	 */
	public static long getTimestampFromString(String date) {
		if(date == null) return -1L;
		// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(PARSE_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return -1L;
		}
	}

}
