/*
 * Reaches the place search service at Constants.GOOGLE_PLACES.PLACES_URL in two ways. The first is
 * a shared Retrofit RestAdapter for the asynchronous search, next-page and photo calls declared in
 * GooglePlaceServices. The second is a blocking HttpURLConnection request in getPlaceId, which
 * reads an autocomplete response and returns a single place id. The search calls deliver a Places
 * object to their callback. The next-page call's pagetoken query corresponds to the
 * next_page_token field of Places.
 */
package com.selralia.woootrip.conn.places;

import android.content.Context;
import android.util.Log;

import com.selralia.woootrip.R;
import com.selralia.woootrip.conn.parse.models.Places;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GooglePlacesDownloader {

	/**
	 * Built once when the class loads and shared by every caller.
	 */
	public static RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(com.selralia.woootrip.Constants.GOOGLE_PLACES.PLACES_URL).build();

	public interface GooglePlaceServices {

		/**
		 * Sends location, radius, types and key as query parameters to /search/json and delivers
		 * the parsed Places to the callback.
		 */
		@GET("/search/json")
		public void getPlacesInLocation(
				@Query("location") String location, 
				@Query("radius") int radius,
				@Query("types") String types,
				@Query("key") String apiKey,
				Callback<Places> callback);
		
		
		@GET("/search/json")
		public void getNextPlaces(
				@Query("pagetoken") String token,
				@Query("key") String apiKey,
				Callback<Places> callback);
		
		
		@GET("/photo")
		public void getPhotos(
				@Query("key") String apiKey, 
				@Query("photoreference") String reference,
				@Query("maxwidth") int maxwidth,
				Callback<Response> callback);


	}
	
	private static final String TAG = "GooglePlacesDownloader";
	 
   /**
    * Performs blocking network I/O, so on Android it must run off the main thread. Returns null on
    * a malformed URL, an I/O failure or JSON that cannot be read.
    */
   public String getPlaceId(Context context, String input) {

	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    try {
	      // The "?" opens the query string here, so every later parameter is joined with "&".
	      String apiKey = "?sensor=false&key=" + context.getResources().getString(R.string.api_key_places);
	      String inputParam = "&input=" + URLEncoder.encode(input, "utf8");
	      String langParam = "&language=" + Locale.getDefault().getLanguage();
	      URL url = new URL(com.selralia.woootrip.Constants.GOOGLE_PLACES.PLACES_URL + com.selralia.woootrip.Constants.GOOGLE_PLACES.TYPE_AUTOCOMPLETE + apiKey + inputParam + langParam + "&types=(cities)");
	      conn = (HttpURLConnection) url.openConnection();
	      InputStreamReader in = new InputStreamReader(conn.getInputStream());

	      // Load the results into a StringBuilder
	      int read;
	      char[] buff = new char[1024];
	      // Reads in 1024-character chunks until read returns -1 at the end of the stream.
	      while ((read = in.read(buff)) != -1) {
	        jsonResults.append(buff, 0, read);
	      }
	    } catch (MalformedURLException e) {
	      Log.e(TAG, "Error processing Places API URL", e);
	      return null;
	    } catch (IOException e) {
	      Log.e(TAG, "Error connecting to Places API", e);
	      return null;
	    } finally {
	      // Runs even on the early returns above, so the connection is always closed.
	      if (conn != null) {
	        conn.disconnect();
	      }
	    }

	    try {
	      // Create a JSON object hierarchy from the results
	      JSONObject jsonObj = new JSONObject(jsonResults.toString());
	      // An empty predictions array makes getJSONObject(0) throw JSONException, so that case
	      // also returns null.
	      JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

	      // Return the place id of the first prediction
	      return predsJsonArray.getJSONObject(0).getString("place_id");
	    } catch (JSONException e) {
	      Log.e(TAG, "Cannot process JSON results", e);
	      return null;
	    }
	  }
}
