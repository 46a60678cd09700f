/*
 * Enum singleton holding the one DataService. The field initializer runs when the enum class is
 * first used, so the endpoint and the interceptor are fixed at that moment. The woootrip.backend
 * property must therefore be set before INSTANCE is first touched.
 */
package com.selralia.tolkulibrary.retrofit;

import com.selralia.tolkulibrary.TolkuConstant;
import com.selralia.tolkulibrary.commons.Constants;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Holds the REST client, built once. The endpoint is the system property woootrip.backend when set
 * (e.g. "http://127.0.0.1:1337"), else Constants.SERVICE.URL.BASE.
 */
public enum ServiceHelper {

	INSTANCE;

	private final DataService dataService = new RestAdapter.Builder()
			.setEndpoint(getBackend() != null ? getBackend() : Constants.SERVICE.URL.BASE)
			.setRequestInterceptor(new RequestInterceptor() {
				@Override
				public void intercept(RequestFacade request) {
					// Runs before every request, so each call carries the application id, the REST
					// key and the JSON content type without each method declaring them.
					request.addHeader(Constants.SERVICE.HEADERS.APPLICATION, TolkuConstant.APPLICATION_ID);
					request.addHeader(Constants.SERVICE.HEADERS.REST_API, TolkuConstant.REST_API_KEY);
					request.addHeader(Constants.SERVICE.HEADERS.CONTENT_TYPE, Constants.SERVICE.HEADERS.CONTENT_TYPE_JSON);
				}
			})
			.build().create(DataService.class);

	/** The backend named by the system property woootrip.backend, or null. */
	public static String getBackend() {
		return System.getProperty("woootrip.backend");
	}

	public DataService getDataService() {
		return dataService;
	}

}
