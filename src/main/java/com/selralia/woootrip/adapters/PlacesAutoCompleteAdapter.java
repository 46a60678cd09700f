/*
 * Feeds an AutoCompleteTextView with city suggestions fetched while the user types. The Filter's
 * worker thread calls autocomplete, which builds the request from the given address, the typed
 * text and the key read from resources. It reads the whole JSON reply and collects each
 * prediction's description. publishResults then swaps resultList on the UI thread, and getCount
 * and getItem read only that list, never the ArrayAdapter's own items.
 */
package com.selralia.woootrip.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selralia.woootrip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * City suggestions for an AutoCompleteTextView: the filter asks the Places autocomplete address
 * given by the caller (e.g. .../maps/api/place/autocomplete/json) and offers each prediction's
 * description, e.g. "Paris, France".
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private static final String TAG = "PlacesAutoComplete";

	private final String autocompleteUrl;
	private final String apiKey;
	/**
	 * publishResults replaces this list and never changes it in place. It starts empty, so
	 * getCount is 0 before the first filtering.
	 */
	private List<String> resultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId, String autocompleteUrl) {
		super(context, textViewResourceId);
		this.autocompleteUrl = autocompleteUrl;
		this.apiKey = context.getResources().getString(R.string.api_key_places);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the filter's worker thread, so the blocking request is allowed here.
				FilterResults filterResults = new FilterResults();
				// A null constraint makes no request and leaves values null, which publishResults
				// turns into an empty list.
				if (constraint != null) {
					List<String> predictions = autocomplete(constraint.toString());
					filterResults.values = predictions;
					filterResults.count = predictions.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				resultList = results != null && results.values != null
						? (List<String>) results.values : new ArrayList<String>();
				// An empty result invalidates the data set instead of only reporting a change.
				if (resultList.size() > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/**
	 * Blocking. Returns the descriptions of the city predictions for input; an empty list on a
	 * network or JSON error.
	 */
	private List<String> autocomplete(String input) {
		List<String> result = new ArrayList<String>();
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			// Both the input and the key are URL-encoded, e.g. "San Jo" becomes input=San+Jo;
			// types=(cities) limits predictions to cities.
			URL url = new URL(autocompleteUrl + "?input=" + URLEncoder.encode(input, "utf8")
					+ "&types=(cities)&key=" + URLEncoder.encode(apiKey, "utf8"));
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "Error connecting to Places API", e);
			// A failed connection returns the empty list before the JSON step, and the finally
			// block still disconnects.
			return result;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// A reply without a predictions array, or a prediction without a description, stops
			// the parsing; descriptions already added are kept and returned.
			JSONArray predsJsonArray = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
			for (int i = 0; i < predsJsonArray.length(); i++) {
				result.add(predsJsonArray.getJSONObject(i).getString("description"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot process JSON results", e);
		}
		return result;
	}
}
