/*
 * Exercises the around-map screen against a live backend: place pins and their clustering, moving
 * the search, the place panel and the detail screen with yuups, and travellers checked in nearby.
 * Tests open AroundMapActivity through openMap and then poll with waitFor. waitFor advances the
 * app's main looper in 100 ms steps and also sleeps real time, because results come from
 * background work and timed app events. busy() treats any showing dialog as a search still
 * running. Server rows are written through Passports and tagged with the per-instance sfx, so a
 * run finds its own travellers among rows left by earlier runs.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.bases.views.MySupportMapFragment;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The map around: places and their yuups, travellers wooped in nearby. */
public class MapJobsTest extends AppTest {

	/**
	 * These spots are used both to open the map and to find pins; markerAt accepts a pin only
	 * within 1 m of them.
	 */
	private static final LatLng BARCELONA = new LatLng(41.3874, 2.1686);
	private static final LatLng MADRID = new LatLng(40.4168, -3.7038);
	private static final LatLng PARIS = new LatLng(48.8566, 2.3522);
	private static final LatLng CASA_BATLLO = new LatLng(41.3916, 2.1649);
	private static final LatLng TAPIES = new LatLng(41.3915, 2.1633);
	private static final LatLng CATEDRAL = new LatLng(41.3839, 2.1762);
	private static final LatLng MACBA = new LatLng(41.3833, 2.1667);
	private static final LatLng CCCB = new LatLng(41.3837, 2.1668);
	/**
	 * One hour in milliseconds, used to build check-in and check-out times.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * A random eight-character suffix put into names, aliases and hotel ids, so this test's rows
	 * can be told apart on a shared server.
	 */
	private final String sfx = UUID.randomUUID().toString().substring(0, 8);

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// ---- jobs ----

	@Test
	public void placesAroundArePinnedAndCloseOnesClustered() {
		ActivityController<AroundMapActivity> controller = openMap(BARCELONA);
		GoogleMap map = loadedMap(controller.get());
		// At zoom 21 no two places are near enough to merge, so every place has its own pin.
		zoom(map, 21);
		// 22 places of the code's types lie within 1 km: two pages of the replacement (20 + 2).
		assertEquals(22, map.getMarkers().size());
		for (Marker m : map.getMarkers()) assertTrue(metres(BARCELONA, m.getPosition()) <= 1000);
		// markerAt fails the test unless some pin lies within 1 m of the spot.
		markerAt(map, CASA_BATLLO);
		// At zoom 17, 75 px are about 67 m: the two museums 45 m apart share one pin in their middle.
		zoom(map, 17);
		// 22 places less one, because the two museums now share a pin.
		assertEquals(21, map.getMarkers().size());
		// The shared pin is expected at the midpoint of the two museums' coordinates.
		markerAt(map, new LatLng((MACBA.latitude + CCCB.latitude) / 2, (MACBA.longitude + CCCB.longitude) / 2));

		// Turned: the places kept in the saved state are drawn again at once.
		controller.recreate();
		map = mapOf(controller.get());
		// Checked with no wait, so the pins must come from the saved state and not from a new
		// search.
		assertFalse(map.getMarkers().isEmpty());
		zoom(map, 21);
		assertEquals(22, map.getMarkers().size());
	}

	@Test
	public void exploreHereSearchesWhereTheMapWasMovedAndLocateMeWhereTheDeviceIs() {
		AroundMapActivity a = openMap(BARCELONA).get();
		GoogleMap map = loadedMap(a);
		View explore = a.findViewById(R.id.map_btn_explore_here);
		// The button stays hidden until the map has been moved.
		assertFalse(explore.isShown());

		// The user drags the map to Madrid.
		View touchable = (View) mapFragment(a).getView().getParent();
		touchable.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MADRID, 15));
		touchable.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		// Runs 300 ms of the app's clock so delayed handlers after the touch can show the button.
		idle(300);
		assertTrue(explore.isShown());
		explore.performClick();
		// allNear stays false while a dialog shows or any pin is over 1 km from Madrid, so pins
		// left from Barcelona keep the wait going.
		waitFor("places around Madrid", () -> allNear(map, MADRID));

		// Location permissions, an enabled GPS provider and a last known fix in Paris must all be
		// in place before the locate-me item is tapped.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(PARIS));
		shadowOf(a).clickMenuItem(R.id.action_location);
		assertEquals(app().getString(R.string.location), ShadowToast.getTextOfLatestToast());
		waitFor("places around Paris", () -> allNear(map, PARIS));
	}

	@Test
	public void placePinShowsNameAndYuupsAndAGuestsYuupOpensLogin() throws Exception {
		// Counts stay on the shared server between runs, so the test reads a baseline first and
		// compares against it rather than against a fixed number.
		int yuups = yuupsOnServer("PLC_BCN_08");
		AroundMapActivity a = openMap(BARCELONA).get();
		showPlace(a, CASA_BATLLO, yuups);
		assertEquals("Casa Batlló", text(a, R.id.map_tv_item_name));

		a.findViewById(R.id.map_btn_item_yup).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen receives typewelcome 4, and the server count below must still equal the
		// baseline.
		assertEquals(4, login.getIntExtra("typewelcome", 0));
		assertEquals(yuups, yuupsOnServer("PLC_BCN_08"));
	}

	@Test
	public void signedInYuupCountsOnTheServerAndGoesToTheCityWall() throws Exception {
		// signIn stores this traveller as the app's "user", so the yuup is made as a signed-in
		// user.
		ParseObject me = Passports.signIn(Passports.guest("Yara", null, Passports.barcelona()));
		int yuups = yuupsOnServer("PLC_BCN_11");
		AroundMapActivity a = openMap(BARCELONA).get();
		showPlace(a, TAPIES, yuups);

		a.findViewById(R.id.map_btn_item_yup).performClick();
		// The yuppie_made toast marks the yuup as done; only after it are the server count and the
		// panel checked.
		waitFor("the yuup", () -> app().getString(R.string.yuppie_made).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(yuups + 1, yuupsOnServer("PLC_BCN_11"));
		assertEquals(yuupsText(yuups + 1), text(a, R.id.map_tv_item_data));
		// waitFor treats an AssertionError or exception from the condition as "not yet" and
		// retries. The assertions, and getFirst throwing while no post exists, therefore act as
		// the wait itself.
		waitFor("the wall post", () -> {
			ParseObject post = new ParseQuery<ParseObject>("Woomessage").whereEqualTo("wooguest", me).include("city").getFirst();
			// The post is the YUUP marker, the place name, a separator and the new count; with a
			// baseline of 5 it ends in "%*%6".
			assertEquals("#*#YUUP#*#Fundació Antoni Tàpies%*%" + (yuups + 1), post.getString("message"));
			assertEquals("CITY_BARCELONA_ES", post.getParseObject("city").getString("wooid"));
			return true;
		});
	}

	@Test
	public void placeDetailShowsPhotoAddressOpeningAndTakesAYuup() throws Exception {
		int yuups = yuupsOnServer("PLC_BCN_07");
		AroundMapActivity a = openMap(BARCELONA).get();
		showPlace(a, CATEDRAL, yuups);
		a.findViewById(R.id.map_container_place_data).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaceDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The place travels as a serializable extra keyed by its class name; its open_now value
		// decides which schedule string the detail screen must show.
		Places.Place place = (Places.Place) intent.getSerializableExtra(Places.Place.class.getName());

		// The detail screen is built from the same intent, as Android would start it.
		final PlaceDetailActivity d = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
		assertEquals("Catedral de Barcelona", text(d, R.id.place_tv_item_name));
		assertEquals("Pla de la Seu, Barcelona", text(d, R.id.place_tv_address));
		assertEquals(app().getString(place.opening_hours.open_now ? R.string.place_opened : R.string.place_closed),
				text(d, R.id.place_tv_schedule));
		waitFor("the yuups", () -> yuupsText(yuups).equals(text(d, R.id.place_tv_item_data)));
		// The photo comes from the replacement's photo address, seven eighths of the screen wide.
		final int width = d.getWindowManager().getDefaultDisplay().getWidth();
		waitFor("the photo", () -> ((ImageView) d.findViewById(R.id.place_iv)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) d.findViewById(R.id.place_iv)).getDrawable()).getBitmap().getWidth() == width - width / 8);

		d.findViewById(R.id.place_btn_yupit).performClick();
		waitFor("the yuup", () -> yuupsText(yuups + 1).equals(text(d, R.id.place_tv_item_data)));
		assertEquals(yuups + 1, yuupsOnServer("PLC_BCN_07"));
	}

	/** Opened with no place, in the intent or saved, the details close. */
	@Test
	public void placeDetailWithNoPlaceCloses() {
		// Running only create is enough, since the screen is already finishing when onCreate
		// returns.
		assertTrue(Robolectric.buildActivity(PlaceDetailActivity.class).create().get().isFinishing());
	}

	/** South of the equator, with no place around, the map still centres on the traveller. */
	@Test
	public void mapCentresOnATravellerSouthOfTheEquator() {
		// Negative latitude, so the map is centred on a point south of the equator.
		LatLng rio = new LatLng(-22.97, -43.18);
		GoogleMap map = mapOf(openMap(rio).get());
		// The camera target is checked only after the search has ended and must lie within 1 m of
		// the location passed in.
		waitFor("the search", () -> !busy());
		assertTrue(metres(rio, map.getCameraPosition().target) < 1);
	}

	@Test
	public void travellersAroundArePinnedAndOpenTheirProfileOrTheList() throws Exception {
		// false opens the map at the travellers' spot, so the travellers tab searches at once.
		Travellers t = new Travellers(false);
		AroundMapActivity a = t.map;
		GoogleMap map = mapOf(a);
		// Ana alone, Bo and the user together; those checked out or 2 km away are left out.
		assertEquals(2, map.getMarkers().size());

		// Ana's pin stands alone, 0.005° of latitude north of the spot, about 550 m.
		map.clickMarker(markerAt(map, t.anaAt));
		assertEquals("ana_" + sfx, text(a, R.id.map_tv_item_name));
		assertEquals("Barcelona, Spain", text(a, R.id.map_tv_item_data));
		assertEquals(app().getString(R.string.see_detail), text(a, R.id.map_btn_item_woopie));
		a.findViewById(R.id.map_btn_item_woopie).performClick();
		assertProfileOpened(a, t.ana);

		// seeAll taps the shared pin of Bo and the user; the panel then shows the last-woopie
		// title and "1 more".
		Intent list = t.seeAll();
		assertEquals(app().getString(R.string.last_woopie), text(a, R.id.map_tv_item_name));
		assertEquals(String.format(app().getString(R.string.num_woopies_more), 1), text(a, R.id.map_tv_item_data));
		assertEquals(WoopieListActivity.class.getName(), list.getComponent().getClassName());
		// The cluster's travellers reach the list as a serializable Data extra keyed by the
		// AroundWoopie class name; comparing sets ignores their order.
		AroundMapActivity.AroundWoopie.Data data = (AroundMapActivity.AroundWoopie.Data) list.getSerializableExtra(AroundMapActivity.AroundWoopie.class.getName());
		HashSet<String> ids = new HashSet<String>();
		for (AroundMapActivity.AroundWoopie w : data.list) ids.add(w.userParseId);
		assertEquals(new HashSet<String>(Arrays.asList(t.bo.getObjectId(), t.me.getObjectId())), ids);
	}

	@Test
	public void woopiesTabWithACityAndNoLocationWaitsForTheDeviceLocation() throws Exception {
		// true opens the map with a city but no location, so the travellers tab has nowhere to
		// search yet.
		Travellers t = new Travellers(true);
		AroundMapActivity a = t.map;
		GoogleMap map = mapOf(a);
		assertTrue(map.getMarkers().isEmpty());

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix is the travellers' spot, so the search that follows finds exactly Ana's pin and
		// the shared pin.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(t.x));
		shadowOf(a).clickMenuItem(R.id.action_location);
		waitFor("the travellers", () -> map.getMarkers().size() == 2 && !busy());
		markerAt(map, t.anaAt);
	}

	@Test
	public void woopieListOpensProfilesAndAChat() throws Exception {
		Travellers t = new Travellers(false);
		Intent intent = t.seeAll();
		// Bo is registered for chat here; the user was already registered by signIn, so a
		// conversation between them can be opened.
		ParseCloud.callFunction("createTolkuUser", map("userId", t.bo.getString("woooid"), "username", "Bo"));
		final WoopieListActivity l = Robolectric.buildActivity(WoopieListActivity.class, intent).setup().get();
		idle(100);
		ListView list = (ListView) l.findViewById(R.id.woopie_list);
		assertEquals(2, list.getChildCount());
		// Row order is not fixed, so Bo's row is found by its name text and the user's row is the
		// other one.
		int bo = text(list.getChildAt(0), R.id.woopie_tv_name).equals("Bo" + sfx + " Tester") ? 0 : 1;
		View boRow = list.getChildAt(bo), meRow = list.getChildAt(1 - bo);
		assertEquals("Bo" + sfx + " Tester", text(boRow, R.id.woopie_tv_name));
		assertEquals("Barcelona, Spain", text(boRow, R.id.woopie_tv_country));
		assertEquals(app().getString(R.string.you), text(meRow, R.id.woopie_tv_name));
		// The user's own row shows no chat button.
		assertFalse(meRow.findViewById(R.id.woopie_btn_chat).isShown());

		list.performItemClick(boRow, bo, bo);
		assertProfileOpened(l, t.bo);

		boRow.findViewById(R.id.woopie_btn_chat).performClick();
		// nextStarted polls, because the chat screen may be started only after background work has
		// produced the conversation id.
		Intent chat = nextStarted(l);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(t.bo.getString("woooid"), chat.getStringExtra("chat_with_id"));
		assertNotNull(chat.getStringExtra("idConversation"));
	}

	// ---- setup ----

	/** Travellers wooped in around a spot of their own, the user signed in among them. */
	private class Travellers {
		final LatLng x;
		final LatLng anaAt;
		final ParseObject me, ana, bo;
		final AroundMapActivity map;

		Travellers(boolean noLocation) throws Exception {
			Random r = new Random();
			// Each run picks a random spot in a 10° square (latitude 30 to 40, longitude −40 to
			// −30), so check-ins left by earlier runs are unlikely to fall inside this run's
			// search.
			x = new LatLng(30 + r.nextDouble() * 10, -40 + r.nextDouble() * 10);
			anaAt = new LatLng(x.latitude + 0.005, x.longitude);
			me = Passports.signIn(Passports.guest("Me", null, Passports.barcelona()));
			ana = Passports.guest("Ana", "ana_" + sfx, Passports.barcelona());
			bo = Passports.guest("Bo" + sfx, null, Passports.barcelona());
			long now = System.currentTimeMillis();
			// Each window runs from an hour ago to a day ahead, so these travellers count as
			// checked in now.
			woopie(me, x, now - HOUR, now + 24 * HOUR);
			woopie(ana, anaAt, now - HOUR, now + 24 * HOUR);
			woopie(bo, x, now - HOUR, now + 24 * HOUR);
			// "Gone" checked out a day ago, and "Far" is 0.02° north, about 2.2 km; both must stay
			// off the map.
			woopie(Passports.guest("Gone", null, Passports.barcelona()), x, now - 48 * HOUR, now - 24 * HOUR);
			woopie(Passports.guest("Far", null, Passports.barcelona()), new LatLng(x.latitude + 0.02, x.longitude), now - HOUR, now + 24 * HOUR);

			map = openMap(noLocation ? null : x).get();
			// The places search must finish before switching to navigation item 1, the travellers
			// tab.
			waitFor("the places", () -> !busy());
			map.getSupportActionBar().setSelectedNavigationItem(1);
			if (!noLocation) {
				// Only with a location can the travellers search run at once; with none, the map
				// is left empty for the test to fill.
				waitFor("the travellers", () -> !busy() && mapOf(map).getMarkers().size() == 2);
			}
			idle(500);
		}

		/** Taps the pin of Bo and the user, then "see all". */
		Intent seeAll() {
			// Spot x holds both the user's and Bo's check-ins, so its pin is a cluster whose
			// button reads see_all.
			mapOf(map).clickMarker(markerAt(mapOf(map), x));
			assertEquals(app().getString(R.string.see_all), text(map, R.id.map_btn_item_woopie));
			map.findViewById(R.id.map_btn_item_woopie).performClick();
			return shadowOf(map).getNextStartedActivity();
		}
	}

	/** A woop-in as the app makes it: the Woop of the hotel and the Woopie of the user. */
	private void woopie(ParseObject user, LatLng at, long in, long out) throws ParseException {
		// The Woop is never saved on its own: it is put unsaved into the Woopie, and Parse saves
		// it together with the Woopie.
		ParseObject woop = new ParseObject("Woop");
		// The id joins sfx and latitude, so hotels at different spots of one run stay distinct.
		woop.put("googleId", "HOTEL_" + sfx + "_" + at.latitude);
		woop.put("googleName", "Hostel " + sfx);
		woop.put("lat", at.latitude);
		woop.put("lon", at.longitude);
		ParseObject po = new ParseObject("Woopie");
		po.put("dateIn", new Date(in));
		po.put("dateOut", new Date(out));
		po.put("woop", woop);
		po.put("user", user);
		po.put("lat", at.latitude);
		po.put("lon", at.longitude);
		po.save();
	}

	private static int yuupsOnServer(String placeId) throws ParseException {
		List<ParseObject> yuups = new ParseQuery<ParseObject>("Yuup").whereEqualTo("googleId", placeId).find();
		// No Yuup row means zero; otherwise the yuppies count of the first row found is used.
		return yuups.isEmpty() ? 0 : yuups.get(0).getInt("yuppies");
	}

	// ---- the screens ----

	/** The map as the wall's explore button opens it, with the city and the location. */
	private static ActivityController<AroundMapActivity> openMap(LatLng at) {
		// The city and country match the ids that Passports.barcelona stores on the server.
		City city = new City("CITY_BARCELONA_ES", "Barcelona");
		city.country = new Country("ES", "Spain");
		Intent i = new Intent(app(), AroundMapActivity.class);
		i.putExtra("currentCity", (Parcelable) city);
		// A null location is still put, so the key exists with a null value; the cast selects the
		// Parcelable overload of putExtra.
		i.putExtra("currentLoc", (Parcelable) (at == null ? null : location(at)));
		return Robolectric.buildActivity(AroundMapActivity.class, i).setup();
	}

	private static MySupportMapFragment mapFragment(AroundMapActivity a) {
		return (MySupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map_view);
	}

	private static GoogleMap mapOf(AroundMapActivity a) {
		return mapFragment(a).getMap();
	}

	private static GoogleMap loadedMap(AroundMapActivity a) {
		final GoogleMap map = mapOf(a);
		// Waits for a finished search with pins drawn, then runs the looper a further 500 ms so
		// updates already posted are applied.
		waitFor("the places", () -> !busy() && !map.getMarkers().isEmpty());
		idle(500);
		return map;
	}

	/** Taps the single pin at the spot and waits for the panel's yuup count. */
	private static void showPlace(AroundMapActivity a, LatLng at, int yuups) {
		GoogleMap map = loadedMap(a);
		// At zoom 21 every place has its own pin, so the tapped pin is the place alone.
		zoom(map, 21);
		map.clickMarker(markerAt(map, at));
		assertTrue(a.findViewById(R.id.map_container_place_data).isShown());
		waitFor("the yuups", () -> yuupsText(yuups).equals(text(a, R.id.map_tv_item_data)));
	}

	private static void assertProfileOpened(Activity a, ParseObject wooguest) {
		Intent profile = nextStarted(a);
		assertEquals(PassportProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(wooguest.getObjectId(), ((User) profile.getParcelableExtra("profileuser")).parseId);
		// The profile must be opened in preview mode.
		assertTrue(profile.getBooleanExtra("preview", false));
	}

	private static Intent nextStarted(final Activity a) {
		// The one-slot array carries the polled intent out of the lambda. getNextStartedActivity
		// removes the intent from the queue, so it is kept on the first non-null poll.
		final Intent[] next = new Intent[1];
		waitFor("the next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void zoom(GoogleMap map, float zoom) {
		// Keeps the current centre and changes only the zoom, then runs 100 ms so the pins can be
		// redrawn.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom));
		idle(100);
	}

	private static Marker markerAt(GoogleMap map, LatLng at) {
		for (Marker m : map.getMarkers()) {
			// The 1 m tolerance absorbs rounding of pin positions.
			if (metres(at, m.getPosition()) < 1) return m;
		}
		// fail throws, so the null return is never reached.
		fail("no pin at " + at + " among " + map.getMarkers().size());
		return null;
	}

	private static boolean allNear(GoogleMap map, LatLng at) {
		// An empty map counts as not near, so a wait cannot pass in the gap between old pins being
		// cleared and new ones being drawn.
		if (busy() || map.getMarkers().isEmpty()) return false;
		for (Marker m : map.getMarkers()) {
			if (metres(at, m.getPosition()) > 1000) return false;
		}
		return true;
	}

	private static boolean busy() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String yuupsText(int n) {
		return String.format(app().getString(R.string.yuppies_num), n);
	}

	private static Location location(LatLng at) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at.latitude);
		l.setLongitude(at.longitude);
		// The fix is stamped with the current time so it reads as a fresh location.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static double metres(LatLng a, LatLng b) {
		float[] d = new float[1];
		// distanceBetween writes the distance in metres into d[0].
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
		return d[0];
	}

	private static HashMap<String, Object> map(String... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		// Arguments come as key and value pairs; an odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Runs the main looper for the given time of the app's clock. */
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Like Screens.await, but the app's clock runs too (the places' next page comes 2 s later). */
	private static void waitFor(String what, Callable<Boolean> condition) {
		// The deadline is 20 s of wall-clock time. Each round advances the app 100 ms and sleeps
		// 20 ms, so an immediate condition gets at most about 166 rounds, around 16.6 s of app
		// time.
		long end = System.currentTimeMillis() + 20000;
		AssertionError last = null;
		while (System.currentTimeMillis() < end) {
			idle(100);
			try {
				// Boolean.TRUE.equals treats a null result as false.
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (AssertionError e) {
				last = e;
			} catch (Exception e) {
				last = new AssertionError(e);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The last failed assertion is rethrown when there is one, so the report shows what was
		// actually wrong rather than only the timeout.
		throw last != null ? last : new AssertionError("timed out waiting for " + what);
	}
}
