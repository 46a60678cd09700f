/*
 * Application entry point: starts Tolku and Flurry at launch and hands out a single Google
 * Analytics tracker built lazily from R.xml.analytics.
 */
package com.selralia.woootrip;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.selralia.tolkulibrary.Tolku;

public class MainApplication extends Application {

	 Tracker tracker = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Tolku.initialize(this);
		
		FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_id));
	}
	
	 private void initTracker() {
	        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	    }

	    /**
	     * Synchronized so concurrent first calls create only one tracker. Later calls return the
	     * same instance.
	     */
	    synchronized Tracker getTracker() {
	        if (tracker == null) {
	            initTracker();
	        }
	        return tracker;
	    }
	    
	    public void sendEvent(int categoryId, int actionId, int labelId) {
	    }
}
