/*
 * Robolectric tests of the base library as the app drives it. A User saved under a key loads back
 * with the same fields and can be deleted once. LocationHelper reports a last known fix and then a
 * fresh one to a listening screen. user() builds the same full user on every call, so its values
 * serve as the expected side.
 */
package com.selralia.bases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.selralia.bases.google.LocationHelper;
import com.selralia.woootrip.AppTest;
import com.selralia.woootrip.Screens;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The base library's rules the app's jobs rest on, used as the app uses them. */
public class BasesRulesTest extends AppTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A screen that asks for the location, as MainActivity does. */
	private static class Screen extends ContextWrapper implements LocationHelper.LocationHelperListener {
		/**
		 * Filled by the helper's callbacks in delivery order and read by the checks and awaits
		 * below.
		 */
		final List<Location> locations = new ArrayList<Location>();
		int addresses;

		Screen(Context base) {
			super(base);
		}

		public void locationReceived(Location location) {
			locations.add(location);
		}

		public void addressReceived(Address address) {
			addresses++;
		}
	}

	/**
	 * Built anew on every call, so the expected user in a test is never the object that was saved.
	 */
	private User user() {
		User user = new User();
		user.id = "fb-1029";
		user.name = "Ana";
		user.lastname = "Lopez";
		user.email = "ana@example.com";
		user.birthDate = new Date(631152000000L);
		user.city = new City("ChIJO_PkYRozGQ0R0DaQ5L3rAAQ", "Lisbon");
		user.city.country = new Country("PT", "Portugal");
		user.setUserImageWithFile(new File("/data/profile.png"));
		return user;
	}

	@Test
	public void aSavedUserLoadsBackEqual() throws Exception {
		user().save(context, "user");
		// Loaded from the device into a new object, so the checks compare field by field, not by
		// reference.
		User back = (User) User.load(context, "user");
		User user = user();
		assertEquals(user.id, back.id);
		assertEquals(user.getUserName(), back.getUserName());
		assertEquals(user.email, back.email);
		assertEquals(user.birthDate, back.birthDate);
		assertEquals(user.city.name, back.city.name);
		assertEquals(user.getCountryName(), back.getCountryName());
		assertEquals(user.getUserImagePath(), back.getUserImagePath());
	}

	@Test
	public void aDeletedUserIsGone() throws Exception {
		User user = user();
		user.save(context, "user");
		// The first delete reports true and the second false, because nothing is left under the
		// key; load then gives null.
		assertTrue(user.delete(context, "user"));
		assertNull(User.load(context, "user"));
		assertFalse(user.delete(context, "user"));
	}

	@Test
	public void theLocationReachesTheScreen() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(manager);
		// The provider is enabled and holds a fix before onStart, and the first location is
		// counted right after onStart with no wait.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location known = new Location(LocationManager.GPS_PROVIDER);
		known.setLatitude(38.7223);
		known.setLongitude(-9.1393);
		known.setTime(System.currentTimeMillis() - 60000);
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);

		Screen screen = new Screen(context);
		LocationHelper helper = new LocationHelper(screen, true, -1.0F);
		helper.onStart();
		assertEquals(1, screen.locations.size());
		assertEquals(38.7223, screen.locations.get(0).getLatitude(), 1e-9);

		// Then one fresh fix, and no more after it
		Location fresh = new Location(LocationManager.GPS_PROVIDER);
		fresh.setLatitude(41.1579);
		fresh.setLongitude(-8.6291);
		fresh.setTime(System.currentTimeMillis());
		shadow.simulateLocation(fresh);
		Screens.await("the fresh fix", () -> screen.locations.size() == 2);
		assertEquals(41.1579, screen.locations.get(1).getLatitude(), 1e-9);
		// Sending the old fix again adds no location. The count is taken only after both address
		// lookups have arrived, so it is not read too early.
		shadow.simulateLocation(known);
		Screens.await("both addresses looked up", () -> screen.addresses == 2);
		assertEquals(2, screen.locations.size());
		helper.onStop();
	}
}
