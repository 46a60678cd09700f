package com.selralia.tolkulibrary.retrofit;

import com.selralia.tolkulibrary.TolkuConstant;
import com.selralia.tolkulibrary.commons.Constants;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Holds the REST client. The endpoint is the system property woootrip.backend when set
 * (e.g. "http://127.0.0.1:1337"), else Constants.SERVICE.URL.BASE.
 */
public enum ServiceHelper {

	INSTANCE;

	/** System property naming the backend that stands in for the hosted one. */
	public static final String BACKEND_PROPERTY = "woootrip.backend";

	private DataService dataService;
	private String endpoint;

	/** The backend named by the system property, without a trailing slash, or null. */
	public static String getBackend() {
		String backend = System.getProperty(BACKEND_PROPERTY);
		if(backend == null || backend.trim().length() == 0) return null;
		backend = backend.trim();
		while(backend.endsWith("/")) backend = backend.substring(0, backend.length() - 1);
		return backend;
	}

	/**
	 * The service; built again if the backend setting changed since the last call.
	 */
	public synchronized DataService getDataService() {
		String backend = getBackend();
		String wanted = backend != null ? backend : Constants.SERVICE.URL.BASE;
		if(dataService == null || !wanted.equals(endpoint)) {
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(wanted)
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader(Constants.SERVICE.HEADERS.APPLICATION, TolkuConstant.APPLICATION_ID);
							request.addHeader(Constants.SERVICE.HEADERS.REST_API, TolkuConstant.REST_API_KEY);
							request.addHeader(Constants.SERVICE.HEADERS.CONTENT_TYPE, Constants.SERVICE.HEADERS.CONTENT_TYPE_JSON);
						}
					})
					.build();
			dataService = restAdapter.create(DataService.class);
			endpoint = wanted;
		}
		return dataService;
	}

}
