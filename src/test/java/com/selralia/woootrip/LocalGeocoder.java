/*
 * Stands in for the platform Geocoder in tests, answering lookups from an HTTP geocoding service
 * at the base address in the woootrip.backend system property. Both lookup methods turn their
 * input into a query string and hand it to ask. ask reads the JSON reply and builds one Address
 * per result, with locality, admin area, country and coordinates. isPresent reports the service as
 * available, so app code that checks for a geocoder goes on to use it.
 */
package com.selralia.woootrip;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder service, answered by the local geocoding replacement (<backend>/maps/api/geocode). */
@Implements(Geocoder.class)
public class LocalGeocoder {

	@Implementation
	protected static boolean isPresent() {
		// Always true, so callers that test for a geocoder before using it proceed.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
		return ask("latlng=" + lat + "," + lng, max);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		// The name is URL-encoded so spaces and accented letters survive the query string; the
		// latlng form needs no encoding since doubles print without such characters.
		return ask("address=" + URLEncoder.encode(name, "UTF-8"), max);
	}

	private static List<Address> ask(String query, int max) throws IOException {
		List<Address> list = new ArrayList<Address>();
		// try-with-resources closes the stream even when reading or parsing throws.
		try (InputStream in = new URL(System.getProperty("woootrip.backend") + "/maps/api/geocode/json?" + query).openStream()) {
			JSONArray results = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("results");
			// Stops at max even if the reply holds more results; an empty results array gives an
			// empty list.
			for (int i = 0; i < results.length() && i < max; i++) {
				JSONObject r = results.getJSONObject(i);
				Address a = new Address(Locale.ENGLISH);
				JSONArray parts = r.getJSONArray("address_components");
				for (int j = 0; j < parts.length(); j++) {
					JSONObject p = parts.getJSONObject(j);
					// Only the first entry of a component's types decides which field it fills;
					// components whose first type is none of these three are ignored.
					String type = p.getJSONArray("types").getString(0);
					if (type.equals("locality")) a.setLocality(p.getString("long_name"));
					if (type.equals("administrative_area_level_1")) a.setAdminArea(p.getString("long_name"));
					if (type.equals("country")) {
						a.setCountryName(p.getString("long_name"));
						a.setCountryCode(p.getString("short_name"));
					}
				}
				JSONObject at = r.getJSONObject("geometry").getJSONObject("location");
				a.setLatitude(at.getDouble("lat"));
				a.setLongitude(at.getDouble("lng"));
				list.add(a);
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, the same checked exception callers of the
			// Geocoder methods already handle.
			throw new IOException(e);
		}
		return list;
	}
}
