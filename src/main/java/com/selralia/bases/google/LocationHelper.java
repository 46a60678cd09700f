/*
 * The callbacks here all run on the main thread: updates are requested on the main looper, the
 * timeout goes to a main-looper Handler, and AddressTask reports in onPostExecute, so updating,
 * received and round are shared without locks. onStart first clears whatever the previous round
 * left. It then hands over the best last known location and registers locationListener on each
 * enabled provider. The first accurate fix, or the timeout Runnable, ends the round through
 * stopUpdates. deliver is the single way out for locations, and the AddressTask it starts reports
 * only while round still has the value it had then.
 */
package com.selralia.bases.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's location through Android's LocationManager (GPS and network providers).
 *
 * onStart() hands the listener the newest last known location of the enabled providers at once,
 * then asks the providers for a fresh fix and hands over the first one (a single update: the
 * updates stop after it). onStop() stops the updates and drops pending results.
 *
 * With withAddress true each location is also reverse geocoded (in English, off the main thread)
 * into addressReceived, and failures are reported too: locationReceived(null) when location is
 * off, when the providers are switched off before any fix, or when no location came within
 * TIMEOUT_MS; addressReceived(null) when the geocoder finds nothing. With withAddress false the
 * listener only ever gets real locations.
 *
 * minAccuracy: the largest accuracy radius (metres) a location may have to be handed over; a
 * negative value takes any location.
 */
public class LocationHelper {

	public interface LocationHelperListener {
		void locationReceived(Location location);

		void addressReceived(Address address);
	}

	private static final String TAG = LocationHelper.class.getName();
	private static final long TIMEOUT_MS = 30000;
	/**
	 * Order matters only on a tie: a last known location replaces the kept one only when strictly
	 * newer, so with equal times the GPS one stays.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final LocationHelperListener listener;
	private final boolean withAddress;
	private final float minAccuracy;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * True exactly while locationListener is registered; the callbacks check it so an update or
	 * timeout already queued after stopUpdates does nothing.
	 */
	private boolean updating;
	/**
	 * Whether a location, last known included, went to the listener in this round; once true, a
	 * timeout or disabled providers report no null.
	 */
	private boolean received;
	/** Bumped by onStart and onStop; a geocoding result of an older round is dropped. */
	private int round;

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// A fix less accurate than minAccuracy is ignored and the wait goes on, e.g. with
			// minAccuracy 50 a fix of 120 m is skipped until a better one comes or the timeout
			// fires.
			if (updating && isAccurate(location)) {
				// Stopping before delivering makes this the round's only fresh fix and cancels the
				// pending timeout.
				stopUpdates();
				deliver(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only when neither provider is left on: switching off GPS while the network provider
			// is on keeps waiting.
			if (updating && !isEnabled(context)) {
				stopUpdates();
				// A null only tells that nothing at all was found; if a last known location was
				// already delivered, the round ends silently.
				if (!received && withAddress) {
					listener.locationReceived(null);
				}
			}
		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			if (updating) {
				stopUpdates();
				if (!received && withAddress) {
					listener.locationReceived(null);
				}
			}
		}
	};

	/**
	 * activity: the screen that receives the results.
	 */
	public <T extends Context & LocationHelperListener> LocationHelper(T activity, boolean withAddress, float minAccuracy) {
		this.context = activity;
		this.listener = activity;
		this.withAddress = withAddress;
		this.minAccuracy = minAccuracy;
	}

	/**
	 * True if the GPS or the network provider is on.
	 */
	public boolean isEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return false;
		}
		for (String provider : PROVIDERS) {
			if (isProviderEnabled(manager, provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for the location (again): last known at once, then one fresh fix.
	 */
	public void onStart() {
		// Removes a previous round's registration and timeout, so calling onStart twice never
		// registers locationListener twice.
		stopUpdates();
		round++;
		received = false;

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || !isEnabled(context)) {
			// Location off
			if (withAddress) {
				listener.locationReceived(null);
			}
			return;
		}

		Location lastKnown = null;
		// Keeps the newest accurate fix by getTime, e.g. a GPS fix with time 1000 and a network
		// fix with time 2000 give the network fix; a newer fix failing isAccurate is passed over.
		for (String provider : PROVIDERS) {
			if (!isProviderEnabled(manager, provider)) {
				continue;
			}
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && isAccurate(location)
						&& (lastKnown == null || location.getTime() > lastKnown.getTime())) {
					lastKnown = location;
				}
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "No provider " + provider + ": " + e.getMessage());
			}
		}

		for (String provider : PROVIDERS) {
			if (!isProviderEnabled(manager, provider)) {
				continue;
			}
			try {
				// Zero minimum time and distance ask for fixes as soon as they come; only the
				// first accurate one is used.
				manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
				updating = true;
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "No provider " + provider + ": " + e.getMessage());
			}
		}
		if (updating) {
			handler.postDelayed(timeout, TIMEOUT_MS);
		}

		// Delivering after registering means a listener that calls onStop from locationReceived
		// also removes the updates just requested.
		if (lastKnown != null) {
			deliver(lastKnown);
		} else if (!updating && withAddress) {
			// Nothing known and nothing registered: no timeout will come, so the null is reported
			// now.
			listener.locationReceived(null);
		}
	}

	/**
	 * Stops looking; results still on their way are dropped.
	 */
	public void onStop() {
		stopUpdates();
		// Without this bump an address still being looked up would reach the listener after
		// onStop.
		round++;
	}

	private void stopUpdates() {
		handler.removeCallbacks(timeout);
		if (updating) {
			updating = false;
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				manager.removeUpdates(locationListener);
			}
		}
	}

	private void deliver(Location location) {
		received = true;
		listener.locationReceived(location);
		if (withAddress) {
			new AddressTask(round).execute(location);
		}
	}

	private boolean isAccurate(Location location) {
		// A negative minAccuracy accepts every location; otherwise one without an accuracy is
		// refused, and minAccuracy 0 accepts only an accuracy of exactly 0.
		return minAccuracy < 0 || (location.hasAccuracy() && location.getAccuracy() <= minAccuracy);
	}

	private static boolean isProviderEnabled(LocationManager manager, String provider) {
		try {
			return manager.isProviderEnabled(provider);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Reverse geocoding of one location into addressReceived.
	 */
	private class AddressTask extends AsyncTask<Location, Void, Address> {

		private final int taskRound;

		AddressTask(int taskRound) {
			this.taskRound = taskRound;
		}

		@Override
		protected Address doInBackground(Location... params) {
			Location location = params[0];
			try {
				Geocoder geocoder = new Geocoder(context, new Locale("en"));
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					return addresses.get(0);
				}
			} catch (IOException e) {
				Log.e(TAG, "Geocoder failed: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Geocoder failed: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address address) {
			// Compared on the main thread, where round changes, so an onStart or onStop after the
			// task began drops its address.
			if (taskRound == round) {
				listener.addressReceived(address);
			}
		}
	}
}
