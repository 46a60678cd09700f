/*
 * Robolectric tests drive the woop-in and woop-out screens one step at a time against the backend
 * at BASE, and check both the widgets and the Parse rows that each step leaves behind. Before
 * every test, signIn grants the location permissions and signs a guest in, and keeps that Parse
 * guest and its User for queries and plan edits. The flow tests pass intents along by hand:
 * started takes the intent a screen launched, open builds and sets up that activity, and
 * receiveResult hands results back up the chain. The helpers woop and stay write Woop and Woopie
 * rows directly, so a test can begin in the middle of a stay, while lodgingNear and get read the
 * Places replacement over HTTP.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.Woopie;
import com.selralia.woootrip.receiver.WoopoutReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

/**
 * Woop in at a hotel and woop out, from the wall's woop button: the hotel map, the checkout date,
 * the plan and check-in, the checkout reminder, the checkout and its share button; then the rules
 * they rest on (the checkout dates offered, the plan each button chooses).
 */
@Config(shadows = LocalGeocoder.class)
public class WoopJobsTest extends AppTest {

	/**
	 * Read from the "woootrip.backend" system property, with a local default; lodgingNear builds
	 * its Places URL on it.
	 */
	static final String BASE = System.getProperty("woootrip.backend", "http://127.0.0.1:1337");
	/** Paris: two lodgings of the Places replacement lie within 1000 m, far enough apart for two pins at zoom 14. */
	static final double LAT = 48.8566, LNG = 2.3522;
	/**
	 * The map tests expect exactly these two names, one per pin.
	 */
	static final String MARAIS = "Hôtel du Marais Central", RIVOLI = "Hôtel Rivoli Châtelet";
	/**
	 * Action of the alarm that woopOutFromTheWall schedules by hand; that test expects the
	 * checkout to leave no scheduled alarm.
	 */
	static final String WOOP_OUT = "com.selralia.woootel.WOOP_OUT";
	/**
	 * Dates are compared to the minute, so the seconds and milliseconds between the test's
	 * Calendar and the app's value do not matter.
	 */
	static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private Application app;
	/**
	 * The guest's server row; the queries filter on it, and two tests refetch or delete it.
	 */
	private ParseObject guest;
	/**
	 * Local model of the guest; tests change its planType and store it under "user" for the plan
	 * screen to read.
	 */
	private User user;

	/** A signed-in user as the e-mail login leaves it: a Wooguest on the server, the User stored under "user". */
	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both permissions are granted so the screens that read the last known location do not
		// stop at a permission check.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		guest = Passports.signIn(Passports.guest("Wanda", null, null));
		user = User.createUserFromParse(guest);
	}

	/** Lets the screens' background tasks end before Parse is reset for the next test. */
	@Test
	public void woopInAtAHotelFromTheWallThenTheCheckoutReminder() throws Exception {
		// Counted before the flow, because the date screen shows the counts from before this
		// test's own check-in adds a stay.
		int now = woopies("PLC_PAR_01", true), total = woopies("PLC_PAR_01", false);

		Activity wall = openWall();
		ImageButton woopButton = (ImageButton) wall.findViewById(R.id.main_header_btn_woopin);
		// A null tag means the wall offers woop in; after a check-in the tag holds the Woopie's
		// objectId, and the button opens WoopoutActivity instead.
		assertNull(woopButton.getTag());
		woopButton.performClick();
		Intent toMap = started(wall);

		// 1. The lodging around, one pin each; a pin shows the hotel and its woop-in button.
		WoopinMapActivity hotels = (WoopinMapActivity) open(toMap);
		GoogleMap map = ((SupportMapFragment) hotels.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
		// Clicking a pin fills map_tv_hotel_name, so the loop collects each pin's hotel and keeps
		// the Marais marker to select again afterwards.
		Screens.await("the hotel pins", () -> map.getMarkers().size() == 2);
		Set<String> names = new HashSet<String>();
		Marker marais = null;
		for (Marker pin : map.getMarkers()) {
			map.clickMarker(pin);
			String name = ((TextView) hotels.findViewById(R.id.map_tv_hotel_name)).getText().toString();
			names.add(name);
			if (name.equals(MARAIS)) marais = pin;
		}
		assertEquals(new HashSet<String>(Arrays.asList(MARAIS, RIVOLI)), names);
		// Marais is selected again so the info panel and the woop-in button both refer to it, not
		// to the last pin the loop clicked.
		map.clickMarker(marais);
		assertTrue(Screens.visibleTexts(hotels).containsAll(Arrays.asList(MARAIS, "Rue de Rivoli, 40, Paris")));
		hotels.findViewById(R.id.map_btn_woopin).performClick();
		Intent toDate = started(hotels);

		// 2. How many are there now and in all; the fourth date is three nights on.
		Activity date = open(toDate);
		// The expected texts reuse now and total from the start of the test.
		Screens.await("the counts", () -> Screens.visibleTexts(date).containsAll(Arrays.asList(MARAIS,
				now + " woopies here now", total + " woopies in total")));
		((Spinner) date.findViewById(R.id.woopin_sp_woopout_dates)).setSelection(3);
		// Idling the main looper delivers the spinner's selection callback before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		// Expected checkout for position 3: three days on at 23:59, e.g. from day D at 14:05 to
		// day D+3 at 23:59.
		Calendar out = Calendar.getInstance();
		out.add(Calendar.DAY_OF_MONTH, 3);
		out.set(Calendar.HOUR_OF_DAY, 23);
		out.set(Calendar.MINUTE, 59);
		shadowOf(date).clickMenuItem(R.id.action_ok);
		Intent toPlan = started(date);

		// 3. Foodie, done: the stay and the plan on the server, the post on the wall, the alarm.
		Activity plan = open(toPlan);
		plan.findViewById(R.id.item_select_plan_btn_foodie).performClick();
		// Taken after the plan click; dateIn is set earlier on the date screen, so it must fall in
		// the minute before this.
		long clicked = System.currentTimeMillis();
		shadowOf(plan).clickMenuItem(R.id.action_ok);
		Screens.await("the check-in", plan::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());

		// include("woop") brings the pointed Woop back already fetched, so its fields can be read
		// without a second query.
		ParseObject woopie = ParseQuery.getQuery("Woopie").whereEqualTo("user", guest).include("woop").getFirst();
		ParseObject woop = woopie.getParseObject("woop");
		// These are the Marais entry's coordinates, not the device's LAT and LNG, so the Woop
		// takes the hotel's own position.
		assertEquals(Arrays.asList("PLC_PAR_01", MARAIS, 48.8575, 2.355), Arrays.asList(woop.getString("googleId"),
				woop.getString("googleName"), woop.getDouble("lat"), woop.getDouble("lon")));
		long in = woopie.getDate("dateIn").getTime();
		assertTrue(in <= clicked && in > clicked - 60000);
		assertEquals(MINUTE.format(out.getTime()), MINUTE.format(woopie.getDate("dateOut")));
		// fetch reloads the guest, since the local copy predates the check-in.
		assertEquals("Foodie", guest.fetch().getString("plantype"));
		ParseObject post = ParseQuery.getQuery("Woomessage").whereEqualTo("wooguest", guest).getFirst();
		// The wall post joins the literal markers, the hotel name with its city, and the checkout
		// date as dd/MM/yyyy.
		assertEquals("#*#WOOPIN#*#" + MARAIS + ", Paris%*%" + new SimpleDateFormat("dd/MM/yyyy").format(out.getTime()),
				post.getString("message"));
		assertEquals("Foodie", post.getString("planType"));

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The reminder fires, with a wakeup, exactly at the stored checkout time.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(woopie.getDate("dateOut").getTime(), alarm.triggerAtTime);

		// Each screen hands the success back; the wall's button then offers woop out.
		shadowOf(date).receiveResult(toPlan, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(date).getResultCode());
		shadowOf(hotels).receiveResult(toDate, Activity.RESULT_OK, null);
		assertTrue(hotels.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hotels).getResultCode());
		shadowOf(wall).receiveResult(toMap, Activity.RESULT_OK, null);
		// The wall reloads after the result, and its button's tag becomes the new stay's objectId.
		Screens.await("the woop-out button", () -> woopie.getObjectId().equals(woopButton.getTag()));
		woopButton.performClick();
		Intent toWoopout = started(wall);
		assertEquals(WoopoutActivity.class.getName(), toWoopout.getComponent().getClassName());
		// The woop-out screen receives only the Woopie's objectId, under the Woopie class name.
		assertEquals(woopie.getObjectId(), toWoopout.getStringExtra(Woopie.class.getName()));

		// 4. At checkout time the alarm posts the reminder, which opens the wall; other actions post nothing.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An unrelated action must post no notification; only the alarm's intent leads to the
		// reminder.
		app.sendBroadcast(new Intent(app, WoopoutReceiver.class).setAction("other"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// fireAlarm sends the alarm's pending intent, and idling lets WoopoutReceiver handle it.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Woopout time", shadowOf(reminder).getContentTitle().toString());
		assertEquals(app.getString(R.string.woopout_notification_content), shadowOf(reminder).getContentText().toString());
		// The reminder's content intent starts MainActivity, which shows up as the app's next
		// started activity.
		reminder.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void woopOutFromTheWall() throws Exception {
		// Began a day ago and ends in a day, so the wall sees a stay under way and offers woop
		// out.
		ParseObject woopie = stay(woop("PLC_PAR_02", RIVOLI, 48.859, 2.347), guest, -DAY, DAY);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAY, PendingIntent.getBroadcast(app, 0,
				new Intent(app, WoopoutReceiver.class).setAction(WOOP_OUT), PendingIntent.FLAG_ONE_SHOT));

		Activity wall = openWall();
		ImageButton woopButton = (ImageButton) wall.findViewById(R.id.main_header_btn_woopin);
		Screens.await("the woop-out button", () -> woopie.getObjectId().equals(woopButton.getTag()));
		woopButton.performClick();
		Intent toWoopout = started(wall);
		Activity woopout = open(toWoopout);
		Screens.await("the city of the stay", () -> "Paris".equals(
				((TextView) woopout.findViewById(R.id.woopout_tv_city)).getText().toString()));

		woopout.findViewById(R.id.woopout_btn_done).performClick();
		long clicked = System.currentTimeMillis();
		Screens.await("the checkout", woopout::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(woopout).getResultCode());
		long outAt = woopie.fetch().getDate("dateOut").getTime();
		// Checkout moves dateOut from tomorrow to now; one second of slack allows for the save
		// happening during performClick, before clicked is read.
		assertTrue(outAt >= clicked - 1000 && outAt <= System.currentTimeMillis());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		shadowOf(wall).receiveResult(toWoopout, Activity.RESULT_OK, null);
		// Both conditions are needed: the tag is cleared, and the button is shown again for woop
		// in.
		Screens.await("the woop-in button again", () -> woopButton.getTag() == null && woopButton.isShown());
		woopButton.performClick();
		assertEquals(WoopinMapActivity.class.getName(), started(wall).getComponent().getClassName());
	}

	@Test
	public void shareFromTheCheckoutOfAStayWithNoKnownCity() throws Exception {
		// The random id means woop() finds no existing row and makes a new one, placed in open
		// sea.
		ParseObject woopie = stay(woop("SEA-" + UUID.randomUUID(), "Ocean Lodge", 0.5, -30), guest, -DAY, DAY);
		// The City extra here is a plain String, yet the screen must still show the text for a
		// stay with no known city.
		Activity woopout = open(new Intent(app, WoopoutActivity.class)
				.putExtra(Woopie.class.getName(), woopie.getObjectId()).putExtra(City.class.getName(), "Paris"));
		Screens.await("the no-city text", () -> Screens.visibleTexts(woopout).contains("Your stay has ended."));

		woopout.findViewById(R.id.woopout_btn_share).performClick();
		Intent chooser = started(woopout);
		// The share text is wrapped in a chooser; the real ACTION_SEND intent is its EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** South of the equator the hotel map centres on the traveller; located again, each hotel keeps one pin of its own. */
	@Test
	public void hotelMapCentresOnTheTravellerAndLocatedAgainShowsEachHotelOnce() throws Exception {
		Location south = new Location(LocationManager.GPS_PROVIDER);
		south.setLatitude(-22.97);
		south.setLongitude(-43.18);
		WoopinMapActivity hotels = (WoopinMapActivity) open(new Intent(app, WoopinMapActivity.class).putExtra("currentLoc", south));
		GoogleMap map = ((SupportMapFragment) hotels.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
		// The camera starts on the currentLoc extra, before any search has finished.
		assertEquals(-22.97, map.getCameraPosition().target.latitude, 1e-6);
		// The search shows a dialog; waiting for it to close means the pins are in.
		Screens.await("the search", () -> !ShadowDialog.getLatestDialog().isShowing());

		// Locating twice in Paris must still leave two pins, so the second search adds no
		// duplicate markers.
		inParis();
		for (int i = 0; i < 2; i++) {
			shadowOf(hotels).clickMenuItem(R.id.action_location);
			Screens.await("the hotels", () -> !ShadowDialog.getLatestDialog().isShowing());
		}
		assertEquals(2, map.getMarkers().size());
		Set<String> names = new HashSet<String>();
		for (Marker pin : map.getMarkers()) {
			map.clickMarker(pin);
			names.add(((TextView) hotels.findViewById(R.id.map_tv_hotel_name)).getText().toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList(MARAIS, RIVOLI)), names);
	}

	/** Done with no plan chosen checks in all the same; for a traveller the server no longer has it fails and says so; with no stored traveller the plan screen closes. */
	@Test
	public void checkInWithNoPlanOrAnUnknownTravellerOrNoStoredOne() throws Exception {
		// A saved user with no plan makes the plan screen open with nothing chosen.
		user.planType = null;
		user.save(app, "user");
		City paris = new City("CITY_PARIS_FR", "Paris");
		paris.country = new Country("FR", "France");
		// The casts pick the Parcelable overload of putExtra.
		Intent toPlan = new Intent(app, WoopinSelectPlanActivity.class).putExtra(City.class.getName(), (Parcelable) paris)
				.putExtra(Woopie.class.getName(), (Parcelable) new Woopie(lodgingNear(LAT, LNG), user));
		Activity plan = open(toPlan);
		shadowOf(plan).clickMenuItem(R.id.action_ok);
		Screens.await("the check-in", plan::isFinishing);
		// Exactly one stay is saved, even with no plan chosen.
		assertEquals(1, ParseQuery.getQuery("Woopie").whereEqualTo("user", guest).count());

		// With the guest gone from the server, the same intent is reopened and the check-in must
		// fail with woopin_error.
		guest.delete();
		shadowOf(open(toPlan)).clickMenuItem(R.id.action_ok);
		Screens.await("the error", () -> app.getString(R.string.woopin_error).equals(ShadowToast.getTextOfLatestToast()));

		// With no stored "user", the screen finishes during setup, before any click.
		app.deleteFile("user");
		assertTrue(open(toPlan).isFinishing());
	}

	/** The checkout of a stay just ended opens, and a checkout the server refuses says so; neither leaves the screen blocked. */
	@Test
	public void checkoutOfAStayJustEndedOrGoneLeavesTheScreenFree() throws Exception {
		// Ended one second ago, so the screen opens a stay that is already over.
		ParseObject woopie = stay(woop("PLC_PAR_02", RIVOLI, 48.859, 2.347), guest, -DAY, -1000);
		Activity woopout = open(new Intent(app, WoopoutActivity.class).putExtra(Woopie.class.getName(), woopie.getObjectId()));
		Screens.await("the screen", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Deleting the stay makes Done fail with server_error, and the loading dialog must be
		// dismissed afterwards.
		woopie.delete();
		woopout.findViewById(R.id.woopout_btn_done).performClick();
		Screens.await("the error", () -> app.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Wooped in "now" counts only the stays under way at the hotel; "in all" counts every stay there. */
	@Test
	public void hotelCountsStaysUnderWayNowAndAllInTotal() throws Exception {
		// A random place_id keeps other tests' stays at this hotel out of the counts.
		Places.Place hotel = lodgingNear(LAT, LNG);
		hotel.place_id = "TEST-" + UUID.randomUUID();
		ParseObject woop = woop(hotel.place_id, hotel.name, 0.5, -30);
		// Past, current and future stays: only the middle one has dateIn < now < dateOut, which
		// gives 1 now and 3 in total.
		stay(woop, guest, -3 * DAY, -DAY);
		stay(woop, guest, -DAY, DAY);
		stay(woop, guest, DAY, 2 * DAY);
		Activity date = open(new Intent(app, WoopinSelectDateActivity.class).putExtra(Places.Place.class.getName(), hotel));
		Screens.await("the counts", () -> Screens.visibleTexts(date).containsAll(Arrays.asList(
				"1 woopies here now", "3 woopies in total")));
	}

	/** Checkout is tomorrow at this hour, or the end (23:59) of one of the next seven days; check-in is now. */
	@Test
	public void checkoutDatesOfferedAreTomorrowThenTheNextSevenNights() throws Exception {
		Places.Place hotel = lodgingNear(LAT, LNG);
		// Taken before the screen opens, so calIn must lie between this and the moment it is
		// checked.
		long opened = System.currentTimeMillis();
		Activity date = open(new Intent(app, WoopinSelectDateActivity.class).putExtra(Places.Place.class.getName(), hotel));
		Spinner dates = (Spinner) date.findViewById(R.id.woopin_sp_woopout_dates);
		// "Tomorrow", followed by seven dated entries.
		assertEquals(8, dates.getCount());
		assertEquals("Tomorrow", dates.getItemAtPosition(0));
		for (int i = 0; i < 8; i++) {
			dates.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(date).clickMenuItem(R.id.action_ok);
			Woopie woopie = started(date).getParcelableExtra(Woopie.class.getName());
			assertTrue(woopie.calIn >= opened && woopie.calIn <= System.currentTimeMillis());
			Calendar out = Calendar.getInstance();
			out.setTimeInMillis(opened);
			// Positions 0 and 1 are both one day on: 0 keeps the hour (from 14:05 on day D to
			// about 14:05 on D+1), while 1 ends at D+1 23:59 and 7 at D+7 23:59.
			out.add(Calendar.DAY_OF_MONTH, Math.max(i, 1));
			if (i == 0) {
				assertTrue(Math.abs(woopie.calOut - out.getTimeInMillis()) < 60000);
			} else {
				out.set(Calendar.HOUR_OF_DAY, 23);
				out.set(Calendar.MINUTE, 59);
				assertEquals(MINUTE.format(out.getTime()), MINUTE.format(new Date(woopie.calOut)));
				// The label's format keeps its trailing space and uses the default locale.
				assertEquals(new SimpleDateFormat("LLL EEE dd ").format(out.getTime()), dates.getItemAtPosition(i));
			}
		}
	}

	/** Each plan button marks itself alone and makes its own plan the user's; the current plan comes pre-selected. */
	@Test
	public void eachPlanButtonChoosesItsOwnPlan() throws Exception {
		// Couple is index 5 in the arrays below, so it should come pre-selected.
		user.planType = PlanType.PlanTypeCreator().getPlanType("Couple");
		user.save(app, "user");
		Woopie stay = new Woopie(lodgingNear(LAT, LNG), user);
		ActivityController<WoopinSelectPlanActivity> screen = Robolectric.buildActivity(WoopinSelectPlanActivity.class,
				new Intent(app, WoopinSelectPlanActivity.class).putExtra(Woopie.class.getName(), (android.os.Parcelable) stay)).setup();
		Activity plan = screen.get();
		// The two arrays line up by index; a button's name need not match its plan's description.
		String[] buttons = { "party", "hipster", "fashionist", "business", "single", "couple", "family", "relax",
				"arty", "foodie", "backpacker", "gfriendly" };
		String[] plans = { "Party", "Sports", "Fashionist", "Business", "Single", "Couple", "Family", "Relax",
				"Arty-Farty", "Foodie", "Backpacker", "G Friendly" };
		View[] views = new View[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			// Each id is looked up by name at runtime from the prefix and the button name.
			views[i] = plan.findViewById(plan.getResources().getIdentifier("item_select_plan_btn_" + buttons[i], "id", plan.getPackageName()));
		}
		assertSelected(views, 5);
		for (int i = 0; i < buttons.length; i++) {
			views[i].performClick();
			assertSelected(views, i);
			Bundle state = new Bundle();
			// The saved state exposes the Woopie the screen holds, and its user's planType shows
			// which plan the click set.
			screen.saveInstanceState(state);
			Woopie saved = state.getParcelable(Woopie.class.getName());
			assertEquals(buttons[i], plans[i], saved.user.planType.description);
		}
	}

	private static void assertSelected(View[] views, int chosen) {
		// Exactly one button is selected, the chosen one.
		for (int i = 0; i < views.length; i++) assertEquals("button " + i, i == chosen, views[i].isSelected());
	}

	// ---- setup shared by the tests

	static final long DAY = 24L * 3600 * 1000;

	/** The wall of a signed-in user located in Paris, once it has loaded. */
	private Activity openWall() {
		// Set before the wall is built, so that its first location read finds Paris.
		inParis();
		Activity wall = Robolectric.buildActivity(MainActivity.class).setup().get();
		View woopButton = wall.findViewById(R.id.main_header_btn_woopin);
		// Waits until the city is shown and the button can be clicked, so that tests click a
		// loaded wall.
		Screens.await("the wall of Paris", () -> Screens.visibleTexts(wall).contains("Paris, France")
				&& woopButton.isShown() && woopButton.isEnabled());
		return wall;
	}

	/** The device's last known location: Paris. */
	private void inParis() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled as well, so the last known location on it can be used.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		// A current fix time keeps the location from looking old.
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	private static Intent started(Activity from) {
		// Fails at once if the click started nothing, instead of failing later with a null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// The intent must name its component; setup runs the activity through create, start and
		// resume.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** The first lodging the Places replacement gives around a point, as the hotel map receives it. */
	private static Places.Place lodgingNear(double lat, double lng) throws IOException {
		// The query asks for lodgings within 1000 m of the point.
		String json = get(BASE + "/maps/api/place/search/json?location=" + lat + "," + lng + "&radius=1000&types=lodging&key=k");
		// Only the first result is kept; an empty result throws.
		Places.Place place = new Gson().fromJson(json, Places.class).results.get(0);
		// The category is set by hand, as the hotel map's place carries it.
		place.category = "lodging";
		return place;
	}

	/** The Woop of a hotel, found or made as the app's check-in does. */
	private static ParseObject woop(String placeId, String name, double lat, double lng) throws ParseException {
		// An existing Woop with this googleId is returned as it stands, even if its name or
		// position differs.
		List<ParseObject> found = ParseQuery.getQuery("Woop").whereEqualTo("googleId", placeId).find();
		if (!found.isEmpty()) return found.get(0);
		ParseObject woop = new ParseObject("Woop");
		woop.put("googleId", placeId);
		woop.put("googleName", name);
		woop.put("lat", lat);
		woop.put("lon", lng);
		woop.save();
		return woop;
	}

	/** A stay of the guest as the app's check-in saves it, from and to these offsets from now. */
	private static ParseObject stay(ParseObject woop, ParseObject guest, long in, long out) throws ParseException {
		ParseObject woopie = new ParseObject("Woopie");
		// Both offsets are measured from one now, so out - in is exact.
		long now = System.currentTimeMillis();
		woopie.put("dateIn", new Date(now + in));
		woopie.put("dateOut", new Date(now + out));
		woopie.put("woop", woop);
		woopie.put("user", guest);
		// The stay copies its hotel's position.
		woopie.put("lat", woop.getDouble("lat"));
		woopie.put("lon", woop.getDouble("lon"));
		woopie.save();
		return woopie;
	}

	private static int woopies(String placeId, boolean now) throws ParseException {
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Woopie")
				.whereMatchesQuery("woop", ParseQuery.getQuery("Woop").whereEqualTo("googleId", placeId));
		// The bounds are strict, so a stay ending exactly now is not counted as under way.
		if (now) q.whereLessThan("dateIn", new Date()).whereGreaterThan("dateOut", new Date());
		return q.count();
	}

	static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// With \A as the delimiter, the whole body is read as one token; an empty body gives
			// "". An error status makes getInputStream throw IOException.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
