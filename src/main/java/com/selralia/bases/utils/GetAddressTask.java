/*
 * All work is in doInBackground. The name is trimmed, up to MAX_RESULTS candidates come from one
 * geocoder call, and they are scanned once, keeping the first as fallback while looking for one
 * that names a city. A geocoder failure before any candidate is read ends in null.
 */
package com.selralia.bases.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a place name ("Barcelona, Spain") with Android's Geocoder, in English,
 * off the main thread. execute(name); the caller gets the address in onPostExecute, null if none
 * was found. The first candidate with a country code and a locality (or sub-admin area) wins, so
 * the caller can name a city; failing that, the first candidate found.
 */
public class GetAddressTask extends AsyncTask<String, Void, Address> {

	private static final String TAG = GetAddressTask.class.getName();
	private static final int MAX_RESULTS = 5;

	private final Context context;

	public GetAddressTask(Context context) {
		// Keeps the application context when there is one, so a running task holds no reference to
		// the calling activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	protected Address doInBackground(String... params) {
		// No name, or only blanks, gives null without a lookup.
		if (params == null || params.length == 0 || params[0] == null || params[0].trim().length() == 0) {
			return null;
		}
		String name = params[0].trim();
		Address found = null;
		try {
			Geocoder geocoder = new Geocoder(context, new Locale("en"));
			List<Address> addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
			if (addresses != null) {
				for (Address address : addresses) {
					// E.g. candidates [country only, country and locality] return the second; if
					// none qualifies, the first candidate is returned.
					if (address.getCountryCode() != null
							&& (address.getLocality() != null || address.getSubAdminArea() != null)) {
						return address;
					}
					if (found == null) {
						found = address;
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Geocoder failed for " + name + ": " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Geocoder failed for " + name + ": " + e.getMessage());
		}
		return found;
	}
}
