/*
 * Callback that only logs. success writes the HTTP status and URL at debug level, and failure
 * writes the error kind, URL, status and message at error level.
 */
package com.selralia.tolkulibrary.retrofit;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base of the REST callbacks: logs the outcome. Subclasses override and call super first.
 */
public class ServiceCallback<T> implements Callback<T> {

	private static final String TAG = ServiceCallback.class.getSimpleName();

	@Override
	public void success(T result, Response response) {
		if(response != null)
			Log.d(TAG, "Success " + response.getStatus() + ": " + response.getUrl());
	}

	@Override
	public void failure(RetrofitError error) {
		// getResponse is null when no HTTP reply arrived, as on a network error, so the status is
		// left blank in that case.
		if(error != null)
			Log.e(TAG, "Failure " + error.getKind() + ": " + error.getUrl() + " "
					+ (error.getResponse() != null ? error.getResponse().getStatus() : "") + " " + error.getMessage());
	}

}
