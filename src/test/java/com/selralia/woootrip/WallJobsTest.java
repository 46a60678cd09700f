/*
 * Drives the city wall the way a user does, with Robolectric, against the local backend, and then
 * checks the wall's rules by feeding its callbacks directly. The static helpers fall into three
 * groups. Some seed server data (post, postsBy). Some set the device's state (location,
 * installApp). The rest read and work the screen (posts, row, rowMenu, clickDialog, nextScreen).
 * Each job test follows the same order: seed posts, set the location, build MainActivity, then
 * poll with Screens.await until the wall reflects the data before asserting. The instance fields
 * are shared by every test: a random tag, the application context and the saved targetSdkVersion,
 * which the @After method restores.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The city wall's jobs, run as a user runs them (MainActivity and the screens it opens, on the local
 * backend; each test makes its own users and posts, named with a random tag, in the cities of
 * stubs/places/places.json), then the rules the wall rests on.
 */
@Config(shadows = LocalGeocoder.class)
public class WallJobsTest extends AppTest {

	/**
	 * JUnit builds a fresh instance for every test method, so each test gets its own tag, and its
	 * posts can't collide with posts other tests leave on the shared backend. Masking with
	 * Long.MAX_VALUE clears the sign bit, so the base-36 string never starts with "-".
	 */
	final String tag = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Saved when the instance is built, because the camera test lowers targetSdkVersion on the
	 * live ApplicationInfo and resetStandIns has to put it back.
	 */
	final int targetSdk = app.getApplicationInfo().targetSdkVersion;

	@After
	public void resetStandIns() {
		// Share tests turn this flag on, so it is turned off after every test and later tests
		// start with it off.
		FacebookDialog.setAppPresent(false);
		// Writes the saved value back into the same ApplicationInfo object that the camera test
		// changed.
		app.getApplicationInfo().targetSdkVersion = targetSdk;
	}

	// ---- server data, made as the app makes it ----

	static ParseObject post(ParseObject guest, ParseObject city, String text, String plan) throws Exception {
		// Arguments after the class name alternate field name and value. Both city and
		// writtenFromCity get the same city, and plan may be null, which leaves planType unset.
		return Passports.save("Woomessage", "wooguest", guest, "city", city, "writtenFromCity", city, "message", text, "planType", plan);
	}

	/** Posts on the server by that Wooguest, newest first. */
	static List<ParseObject> postsBy(ParseObject guest) throws Exception {
		// The include calls fetch the city pointers along with each post, so tests can read
		// getParseObject("city").getString("wooid") without another fetch. Newest first makes
		// get(0) the post the guest made last.
		return ParseQuery.getQuery("Woomessage").whereEqualTo("wooguest", guest).include("city")
				.include("writtenFromCity").orderByDescending("createdAt").find();
	}

	// ---- the device and the screen ----

	/** The device's position; null: location off. */
	static void location(Double lat, Double lng) {
		// lng is unboxed only when lat is non-null, so a non-null lat must come with a non-null
		// lng.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled exactly when a position is given; null therefore means location is off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
		// The network provider is always disabled, so the only fix the app can see is the GPS one
		// set below.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// When location is off, no last-known fix is stored at all.
		if (lat == null) return;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// The fix is stamped with the current time, so it reads as a fresh position.
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** The wall started at that position. */
	ActivityController<MainActivity> wallAt(Double lat, Double lng) {
		// The position has to be in place before setup(), because setup() runs create, start and
		// resume, and the wall may read the location during any of them.
		location(lat, lng);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Waits until the wall names the city and holds the post with that text. */
	static MainActivity awaitWall(final MainActivity wall, final String city, final String text) {
		// Both conditions must hold at once. A list still holding another city's posts, or a city
		// field that changed before the list reloaded, does not pass.
		Screens.await("the wall of " + city + " with " + text,
				() -> city.equals(text(wall, R.id.main_autocomp_city)) && texts(wall).contains(text));
		return wall;
	}

	MainActivity openBarcelona(String text) {
		// These coordinates are Barcelona's; the geocoder named in @Config resolves them to
		// "Barcelona, Spain".
		return awaitWall(wallAt(41.39, 2.17).get(), "Barcelona, Spain", text);
	}

	static String text(Activity screen, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		// isShown is true only when the view and all its ancestors are visible, so a visible view
		// inside a hidden panel counts as not shown.
		return screen.findViewById(id).isShown();
	}

	static void click(Activity screen, int id) {
		// performClick runs the click listener synchronously. Any work the listener posts still
		// needs the looper or Screens.await.
		screen.findViewById(id).performClick();
	}

	String str(int id) {
		return app.getString(id);
	}

	/** The posts of the wall's list, top to bottom. */
	static List<WallMessage> posts(MainActivity wall) {
		// The adapter's count includes header rows, which is why the loop starts past them.
		ListView list = (ListView) wall.findViewById(R.id.main_rlist_messages);
		List<WallMessage> shown = new ArrayList<WallMessage>();
		// Positions below getHeaderViewsCount() are headers. With one header, adapter item 1 is
		// the first post.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			shown.add((WallMessage) list.getAdapter().getItem(i));
		}
		return shown;
	}

	static List<String> texts(MainActivity wall) {
		List<String> texts = new ArrayList<String>();
		for (WallMessage m : posts(wall)) texts.add(m.message);
		return texts;
	}

	static String top(MainActivity wall) {
		// Returns null when the list is empty, so tests can compare it with equals on the expected
		// text.
		return posts(wall).isEmpty() ? null : posts(wall).get(0).message;
	}

	/** Scrolls the list to the post and returns its row. */
	static View row(MainActivity wall, String postId) {
		final ListView list = (ListView) wall.findViewById(R.id.main_rlist_messages);
		// Linear search through the posts. An id that isn't listed runs past the end and fails
		// with IndexOutOfBoundsException.
		int at = 0;
		while (!posts(wall).get(at).id.equals(postId)) at++;
		// setSelection takes adapter positions, which count the header rows. With one header, the
		// post at index 5 is position 6.
		final int pos = at + list.getHeaderViewsCount();
		list.setSelection(pos);
		// Scrolling lays out the rows later, so the loop waits until the position is actually
		// between the first and last visible rows.
		Screens.await("row " + pos, () -> list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition());
		// A ListView holds child views only for its visible rows, so the child index is the
		// adapter position minus the first visible position. Position 6 with row 4 at the top is
		// child 2.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Opens the row's options menu and picks the item. */
	static void rowMenu(MainActivity wall, String postId, int itemId) {
		// Clicking the row's options view opens a popup; the popup window Robolectric recorded
		// last is that one.
		row(wall, postId).findViewById(R.id.woowall_sp_options).performClick();
		ListView items = firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		// Walks the popup's menu items until the id matches. A menu without that item runs off the
		// end and fails.
		int i = 0;
		while (((MenuItem) items.getAdapter().getItem(i)).getItemId() != itemId) i++;
		// The index doubles as the row id passed to the item click.
		items.performItemClick(items.getChildAt(i), i, i);
	}

	static ListView firstList(View v) {
		// Depth-first search. The loop never runs when v is itself a ListView or is not a
		// ViewGroup, so the return below decides those cases.
		for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = firstList(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		// Returns null when the subtree holds no ListView, which lets the recursion above keep
		// looking in the next child.
		return v instanceof ListView ? (ListView) v : null;
	}

	static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs whatever the button's listener posted to the main looper, so its effects are in
		// place before the test continues.
		ShadowLooper.idleMainLooper();
	}

	static Intent nextScreen(Activity screen, Class<?> cls) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
		// can be checked only once. If nothing was started, next is null and the next line throws.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	static IntentForResult nextForResult(Activity screen, Class<?> cls) {
		// Like nextScreen, but for screens started with startActivityForResult. The returned
		// intent is what receiveResult needs later.
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	static void installApp(ComponentName activity, String action, String type) throws Exception {
		// The filter has the DEFAULT category, which implicit intents sent through startActivity
		// have to match.
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null type adds no data type, so the filter matches only intents that carry none.
		if (type != null) filter.addDataType(type);
		// Registering both the activity and its filter lets intent resolution find an app for this
		// action, the same way an installed app would.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	// ---- the jobs ----

	@Test
	public void cityByLocationShowsItsPostsNewestFirst() throws Exception {
		// Passports.guest makes a Wooguest with Barcelona as its home city.
		ParseObject poster = Passports.guest("Ana", null, Passports.barcelona());
		post(poster, Passports.barcelona(), "older " + tag, "Party");
		// Saved after "older", so it gets the later createdAt.
		post(poster, Passports.barcelona(), "newer " + tag, "Party");
		MainActivity wall = openBarcelona("older " + tag);

		List<WallMessage> shown = posts(wall);
		// Passes only when "newer" sits directly above "older" in the list.
		assertEquals(texts(wall).indexOf("older " + tag) - 1, texts(wall).indexOf("newer " + tag));
		for (int i = 0; i < shown.size(); i++) {
			// Timestamps are stored as strings and parsed as longs here. Equal neighbours are
			// allowed; the first row has no neighbour above and is skipped.
			assertTrue(i == 0 || Long.parseLong(shown.get(i - 1).timestamp) >= Long.parseLong(shown.get(i).timestamp));
			// Every post shown belongs to Barcelona, not just the two posts this test made.
			assertEquals("CITY_BARCELONA_ES", shown.get(i).city.id);
		}
		// Checks what is actually drawn on screen, not just the adapter's contents.
		assertTrue(Screens.visibleTexts(wall).contains("newer " + tag));
	}

	@Test
	public void noNetworkShowsRetryPanelRetryRecoversAndLocateAgainFollowsTheDevice() throws Exception {
		ParseObject poster = Passports.guest("Bea", null, Passports.barcelona());
		post(poster, Passports.barcelona(), "bcn " + tag, null);
		post(poster, Passports.city("CITY_MADRID_ES", "Madrid", "ES", "Spain"), "mad " + tag, null);
		// The current network info is saved so it can be put back after the offline part.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// No active network makes the device look offline before the wall is built.
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity wall = wallAt(41.39, 2.17).get();
		// Offline, the error panel is shown and the message list is hidden.
		assertTrue(shown(wall, R.id.wall_error_container));
		assertFalse(shown(wall, R.id.main_rlist_messages));

		// The network has to be back before Retry is pressed; otherwise the retry would find the
		// device still offline.
		shadowOf(network).setActiveNetworkInfo(connected);
		click(wall, R.id.main_btn_retry_connect);
		awaitWall(wall, "Barcelona, Spain", "bcn " + tag);
		assertFalse(shown(wall, R.id.wall_error_container));
		assertTrue(shown(wall, R.id.main_rlist_messages));

		// Moves the device to Madrid. The wall changes only when the locate button is pressed.
		location(40.42, -3.70);
		click(wall, R.id.main_btn_location);
		// Pressing the button shows the toast with R.string.location at once, before the new city
		// loads.
		assertEquals(str(R.string.location), ShadowToast.getTextOfLatestToast());
		awaitWall(wall, "Madrid, Spain", "mad " + tag);
		// Barcelona's post is gone, so the list was replaced rather than added to.
		assertFalse(texts(wall).contains("bcn " + tag));
	}

	@Test
	public void locationOffShowsItsPanelAndTheWallFollowsOnceItIsOn() throws Exception {
		// Valencia is not in the shared Passports helpers, so it is made here.
		ParseObject valencia = Passports.city("CITY_VALENCIA_ES", "Valencia", "ES", "Spain");
		post(Passports.guest("Ciro", null, valencia), valencia, "vlc " + tag, null);
		// Location off: GPS disabled and no last-known fix.
		ActivityController<MainActivity> screen = wallAt(null, null);
		MainActivity wall = screen.get();
		assertTrue(shown(wall, R.id.main_header_map_error_container));
		assertEquals(str(R.string.woowall_enable_location), text(wall, R.id.main_header_map_error_btn));

		click(wall, R.id.main_header_map_error_btn);
		// The panel's button opens the system location settings for a result.
		IntentForResult settings = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// In the settings the user turns location on, then comes back.
		screen.pause().stop();
		location(39.47, -0.38);
		screen.restart();
		// The result is RESULT_CANCELED, so the test passes only if the wall reads the new
		// location on its own when it comes back.
		shadowOf(wall).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		screen.resume();
		awaitWall(wall, "Valencia, Spain", "vlc " + tag);
		// Once Valencia is shown, the location panel is gone.
		assertFalse(shown(wall, R.id.main_header_map_error_container));
	}

	@Test
	public void searchAnotherCityThroughTheSuggestions() throws Exception {
		ParseObject poster = Passports.guest("Dora", null, Passports.barcelona());
		post(poster, Passports.barcelona(), "bcn " + tag, null);
		post(poster, Passports.city("CITY_LISBON_PT", "Lisbon", "PT", "Portugal"), "lis " + tag, null);
		MainActivity wall = openBarcelona("bcn " + tag);

		final AutoCompleteTextView field = (AutoCompleteTextView) wall.findViewById(R.id.main_autocomp_city);
		// The field has to be focused before typing.
		field.requestFocus();
		// Setting the text starts filtering for suggestions, which finish asynchronously.
		field.setText("Lis");
		Screens.await("suggestions", () -> field.getAdapter().getCount() > 0);
		// Typing "Lis" offers Lisbon first, with its country appended.
		assertEquals("Lisbon, Portugal", field.getAdapter().getItem(0));
		// Robolectric keeps the window's visibility GONE, so the field leaves the drop-down to us.
		field.showDropDown();
		ListView dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		// A real row view is built from the adapter so the click carries one, the way a tap would.
		dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);

		awaitWall(wall, "Lisbon, Portugal", "lis " + tag);
		// Barcelona's post is gone, so the searched city replaced the list.
		assertFalse(texts(wall).contains("bcn " + tag));
	}

	@Test
	public void wallPagesBy20RefreshAddsNewerAndScrollingLoadsOlder() throws Exception {
		ParseObject amsterdam = Passports.city("CITY_AMSTERDAM_NL", "Amsterdam", "NL", "Netherlands");
		ParseObject poster = Passports.guest("Eli", null, amsterdam);
		List<String> mine = new ArrayList<String>();
		// Names p1 to p27 are built, but only p1 to p25 are posted now. p26 and p27 come after the
		// first page has loaded.
		for (int i = 1; i <= 27; i++) {
			if (i <= 25) post(poster, amsterdam, "p" + i + " " + tag, null);
			// Inserting at index 0 keeps mine newest first: mine[0] is p27 and mine[26] is p1.
			mine.add(0, "p" + i + " " + tag);
		}
		final MainActivity wall = awaitWall(wallAt(52.37, 4.90).get(), "Amsterdam, Netherlands", "p25 " + tag);
		// The first page holds 20 posts: p25 down to p6, which is mine[2..22).
		assertEquals(mine.subList(2, 22), texts(wall));

		post(poster, amsterdam, "p26 " + tag, null);
		post(poster, amsterdam, "p27 " + tag, null);
		click(wall, R.id.main_header_btn_refresh);
		// After refresh the wall holds 22 posts: the new p27 and p26 on top of the first page.
		Screens.await("the newer posts", () -> posts(wall).size() == 22);
		assertEquals(mine.subList(0, 22), texts(wall));

		ListView list = (ListView) wall.findViewById(R.id.main_rlist_messages);
		// Scrolling to the last row makes the wall fetch the next, older page.
		list.setSelection(list.getCount() - 1);
		Screens.await("the older posts", () -> texts(wall).contains("p1 " + tag));
		// subList(0, 27) leaves room for older Amsterdam posts already on the server, which sort
		// below p1.
		assertEquals(mine, texts(wall).subList(0, 27));

		// Once all is paged, a new filter, then the same city searched again, page from the top anew
		filterResult(wall, null, null);
		// Exactly 20 means the list was cleared rather than kept at 27.
		Screens.await("the filtered first page", () -> posts(wall).size() == 20);
		list.setSelection(list.getCount() - 1);
		Screens.await("the filtered older posts", () -> texts(wall).contains("p1 " + tag));
		((TextView) wall.findViewById(R.id.main_autocomp_city)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Searching the same city again also starts over from a first page of 20.
		Screens.await("the searched city's first page", () -> posts(wall).size() == 20);
		// After each restart, scrolling must still reach p1, so older-page loading has not stopped
		// at the earlier end of data.
		list.setSelection(list.getCount() - 1);
		Screens.await("the searched city's older posts", () -> texts(wall).contains("p1 " + tag));
	}

	/** The row showing that text in the filter screen's tab (0 countries, 1 plan types), or -1. */
	static int filterRow(FilterActivity screen, int tab, String text) {
		// Fragment index equals the tab, so tab 0 is the countries fragment and tab 1 the plan
		// types fragment.
		ListView list = (ListView) screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.filter_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh row for each position and reads it as a TextView. Returns the first
			// matching position.
			if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) return i;
		}
		return -1;
	}

	/** Opens the filter screen, picks the row showing that text in the tab, and applies the filter. */
	static void filter(MainActivity wall, final int tab, final String text) {
		click(wall, R.id.main_header_btn_filter);
		// The intent is kept so the filter's answer can be sent back to the wall against it.
		IntentForResult started = nextForResult(wall, FilterActivity.class);
		// Robolectric doesn't start the next activity itself, so the filter screen is built here
		// from the wall's intent.
		final FilterActivity screen = Robolectric.buildActivity(FilterActivity.class, started.intent).setup().get();
		((ViewPager) screen.findViewById(R.id.filter_pager)).setCurrentItem(tab);
		// The rows load asynchronously, so this waits until the wanted text appears.
		Screens.await(text + " in the list", () -> filterRow(screen, tab, text) >= 0);
		((ListView) screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.filter_list))
				.performItemClick(null, filterRow(screen, tab, text), 0);
		// The OK menu item sets the result and finishes the screen; the assertion checks that it
		// finished.
		shadowOf(screen).clickMenuItem(R.id.action_ok);
		assertTrue(screen.isFinishing());
		// Sends the filter screen's own result code and data back to the wall, as Android would
		// when that screen finishes.
		shadowOf(wall).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void filterByCountryOrPlanTypeAndRemoveEachFilter() throws Exception {
		ParseObject lisbon = Passports.city("CITY_LISBON_PT", "Lisbon", "PT", "Portugal");
		// Home cities in two countries of their own, which no other data shares
		ParseObject homeA = Passports.row("City", "A_" + tag, "Aville", Passports.row("Country", "A" + tag, "Aland " + tag, null));
		ParseObject homeB = Passports.row("City", "B_" + tag, "Bville", Passports.row("Country", "B" + tag, "Bland " + tag, null));
		// Both posts are in Lisbon but come from different home countries and plan types.
		post(Passports.guest("Ada", null, homeA), lisbon, "sports " + tag, "Sports");
		post(Passports.guest("Bob", null, homeB), lisbon, "foodie " + tag, "Foodie");
		final MainActivity wall = awaitWall(wallAt(38.72, -9.14).get(), "Lisbon, Portugal", "sports " + tag);
		assertTrue(texts(wall).contains("foodie " + tag));

		// Tab 0 filters by the poster's home country: only Ada's Aland post remains.
		filter(wall, 0, "Aland " + tag);
		Screens.await("the country's posts", () -> texts(wall).contains("sports " + tag) && !texts(wall).contains("foodie " + tag));
		// The header's remove button clears only the country filter, and both posts come back.
		click(wall, R.id.btnRemoveFilterCity_header);
		Screens.await("all posts", () -> texts(wall).contains("foodie " + tag) && texts(wall).contains("sports " + tag));

		// Tab 1 filters by plan type: only the Foodie post remains.
		filter(wall, 1, "Foodie");
		Screens.await("the plan's posts", () -> texts(wall).contains("foodie " + tag) && !texts(wall).contains("sports " + tag));
		click(wall, R.id.btnRemoveFilterPlantype_header);
		Screens.await("all posts", () -> texts(wall).contains("foodie " + tag) && texts(wall).contains("sports " + tag));

		// A country with no cities nor travellers has no posts
		filterResult(wall, Country.getCountryFromParse(Passports.row("Country", "C" + tag, "Cland " + tag, null)), null);
		Screens.await("no posts", () -> shown(wall, R.id.main_iv_nomessages));
	}

	@Test
	public void filterScreenTurnedWhileCountriesLoadListsThemAndAnswersThePick() throws Exception {
		// Makes sure Barcelona, and with it Spain, is on the server for the countries list.
		Passports.barcelona();
		// recreate() destroys and rebuilds the screen right after setup, while the countries are
		// still loading, the same as a rotation.
		ActivityController<FilterActivity> turned = Robolectric.buildActivity(FilterActivity.class).setup().recreate();
		final FilterActivity screen = turned.get();
		Screens.await("Spain in the list", () -> filterRow(screen, 0, "Spain") >= 0);
		((ListView) screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.filter_list))
				.performItemClick(null, filterRow(screen, 0, "Spain"), 0);
		shadowOf(screen).clickMenuItem(R.id.action_ok);
		// The picked country comes back under the "city" extra, with its code "ES" as its id.
		assertEquals("ES", ((Country) shadowOf(screen).getResultIntent().getParcelableExtra("city")).id);
	}

	static void send(MainActivity wall, String text) {
		((EditText) wall.findViewById(R.id.main_et_message)).setText(text);
		click(wall, R.id.main_bt_send);
	}

	@Test
	public void postTextOnTopSavedWithUserCityAndWrittenFromThenDeleteIt() throws Exception {
		ParseObject me = Passports.guest("Dan", null, Passports.barcelona());
		post(me, Passports.barcelona(), "first " + tag, null);
		// Signed in as the guest who made the first post, so the wall can post as that guest.
		Passports.signIn(me);
		final MainActivity wall = openBarcelona("first " + tag);

		send(wall, "hello " + tag);
		Screens.await("the post on top", () -> ("hello " + tag).equals(top(wall)));
		// The message field is cleared once the post succeeds.
		assertEquals("", text(wall, R.id.main_et_message));
		// The post as saved in the Woomessage class
		ParseObject saved = postsBy(me).get(0);
		assertEquals("hello " + tag, saved.getString("message"));
		assertEquals("CITY_BARCELONA_ES", saved.getParseObject("city").getString("wooid"));
		assertEquals("CITY_BARCELONA_ES", saved.getParseObject("writtenFromCity").getString("wooid"));
		// No plan was picked, yet the post is saved with planType "Party".
		assertEquals("Party", saved.getString("planType"));
		// A text-only post has no photo file.
		assertNull(saved.getParseFile("photoImage"));
		// The poster's own rows show R.string.you instead of the poster's name.
		assertEquals(str(R.string.you), ((TextView) row(wall, saved.getObjectId()).findViewById(R.id.woowall_tv_user_name)).getText().toString());

		rowMenu(wall, saved.getObjectId(), R.id.action_delete);
		// Delete asks for confirmation; BUTTON_POSITIVE confirms.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Only the deleted post leaves the list; the earlier post stays.
		Screens.await("the post gone", () -> !texts(wall).contains("hello " + tag) && texts(wall).contains("first " + tag));
		// The post is gone from the Woomessage class on the server as well.
		assertEquals(0, ParseQuery.getQuery("Woomessage").whereEqualTo("objectId", saved.getObjectId()).count());
	}

	@Test
	public void aPostWhoseAuthorIsGoneFromTheServerFailsAndKeepsItsText() throws Exception {
		ParseObject me = Passports.guest("Olga", null, Passports.barcelona());
		post(me, Passports.barcelona(), "first " + tag, null);
		Passports.signIn(me);
		final MainActivity wall = openBarcelona("first " + tag);
		// Deletes the signed-in guest from the server while the wall is still open.
		me.delete();
		send(wall, "kept " + tag);
		// Lets pending work finish, so the failed save has run before the field is checked.
		Passports.settle();
		// The failed post leaves its text in the field, so nothing typed is lost.
		assertEquals("kept " + tag, text(wall, R.id.main_et_message));
	}

	@Test
	public void afterPostingOrWoopingInTheReloadedWallDropsPostsDeletedElsewhere() throws Exception {
		ParseObject me = Passports.guest("Pia", null, Passports.barcelona());
		ParseObject first = post(me, Passports.barcelona(), "first " + tag, null);
		ParseObject second = post(me, Passports.barcelona(), "second " + tag, null);
		Passports.signIn(me);
		final MainActivity wall = openBarcelona("first " + tag);

		// Deleted on the server only; the wall still shows it.
		first.delete();
		send(wall, "new " + tag);
		// Posting reloads the wall, so the post deleted elsewhere disappears.
		Screens.await("the wall without the first", () -> ("new " + tag).equals(top(wall)) && !texts(wall).contains("first " + tag));
		second.delete();
		final View woop = wall.findViewById(R.id.main_header_btn_woopin);
		// The woop-in button is used only once its tag is null and it is shown. The exploring test
		// waits on the same pair.
		Screens.await("woop in offered", () -> woop.getTag() == null && woop.isShown());
		woop.performClick();
		// A RESULT_OK from the woop-in map also reloads the wall, and that drops the second
		// deleted post.
		shadowOf(wall).receiveResult(nextForResult(wall, WoopinMapActivity.class).intent, Activity.RESULT_OK, null);
		Screens.await("the wall without the second", () -> !texts(wall).contains("second " + tag) && texts(wall).contains("new " + tag));
	}

	/** Waits for a new post of the user, with a photo, on the server and on top of the wall showing it. */
	static WallMessage awaitPhotoPost(final MainActivity wall, final ParseObject me, final String before) throws Exception {
		// The top post must differ from the previous top and must match this guest's newest post
		// on the server, so a post already shown can't pass.
		Screens.await("the photo post", () -> !posts(wall).isEmpty() && !posts(wall).get(0).id.equals(before)
				&& posts(wall).get(0).id.equals(postsBy(me).get(0).getObjectId()));
		WallMessage top = posts(wall).get(0);
		// The row's image URL is the URL of the file saved on the server.
		assertEquals(postsBy(me).get(0).getParseFile("photoImage").getUrl(), top.imageMessage);
		// The photo row shows its image view.
		assertTrue(row(wall, top.id).findViewById(R.id.woowall_iv_image).isShown());
		return top;
	}

	@Test
	public void postPhotoFromGalleryOrCameraSeeItFullScreenThenATextPostCarriesNoPhoto() throws Exception {
		ParseObject me = Passports.guest("Eva", null, Passports.barcelona());
		post(me, Passports.barcelona(), "first " + tag, null);
		Passports.signIn(me);
		final MainActivity wall = openBarcelona("first " + tag);

		// Gallery, then the confirmation screen
		click(wall, R.id.main_bt_send_photo);
		// In the photo dialog, the neutral button opens the gallery.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		IntentForResult pick = shadowOf(wall).getNextStartedActivityForResult();
		// The gallery is opened with ACTION_OPEN_DOCUMENT.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		String picked = app.getCacheDir() + "/picked.png";
		// Passports.write puts an image at the picked path so the wall has a real file to read.
		Passports.write(new File(picked));
		// The picker's answer is a file Uri to that image.
		shadowOf(wall).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + picked)));
		// A picked photo first goes to the confirmation screen, which is started for a result.
		IntentForResult confirm = nextForResult(wall, ConfirmPhotoActivity.class);
		ConfirmPhotoActivity confirmScreen = Robolectric.buildActivity(ConfirmPhotoActivity.class, confirm.intent).setup().get();
		click(confirmScreen, R.id.ib_done);
		// The confirmation screen's result code goes back to the wall; ib_done means post it.
		shadowOf(wall).receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(), null);
		// The previous top id is passed so the wait ignores the post that was already there.
		WallMessage picture = awaitPhotoPost(wall, me, posts(wall).get(0).id);

		// The row's image, full screen
		row(wall, picture.id).findViewById(R.id.woowall_iv_image).performClick();
		Intent full = nextScreen(wall, FullScreenPhotoActivity.class);
		// The full-screen screen receives the post's image URL.
		assertEquals(picture.imageMessage, full.getStringExtra("photoFullScreen"));
		final ImageView image = (ImageView) Robolectric.buildActivity(FullScreenPhotoActivity.class, full).setup().get()
				.findViewById(R.id.iv_message);
		// Picasso hands finished images over in batches, on a delay of its own thread's clock.
		Screens.await("the photo", () -> {
			// Advances the main looper's clock by 300 ms on every poll, so Picasso's delayed batch
			// gets delivered.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			return image.getDrawable() != null;
		});

		// Camera, published as taken. Robolectric has no media provider to turn the file Uri into
		// a content Uri, as Android does for apps that target an older system.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
		// An app that handles ACTION_IMAGE_CAPTURE, so the camera intent resolves.
		installApp(new ComponentName("com.example.camera", "com.example.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE, null);
		click(wall, R.id.main_bt_send_photo);
		// In the photo dialog, the positive button opens the camera.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		IntentForResult shot = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Writes an image to the path the wall passed in EXTRA_OUTPUT, which is where a camera app
		// saves its shot.
		Passports.write(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera's result carries no data; the photo is only in the output file.
		shadowOf(wall).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// The camera photo is posted without a confirmation screen.
		awaitPhotoPost(wall, me, picture.id);

		// A gallery photo cancelled at the confirmation screen doesn't go with the next text
		click(wall, R.id.main_bt_send_photo);
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		pick = shadowOf(wall).getNextStartedActivityForResult();
		shadowOf(wall).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + picked)));
		confirm = nextForResult(wall, ConfirmPhotoActivity.class);
		confirmScreen = Robolectric.buildActivity(ConfirmPhotoActivity.class, confirm.intent).setup().get();
		// Cancel on the confirmation screen sends back its own result code.
		click(confirmScreen, R.id.ib_cancel);
		shadowOf(wall).receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(), null);

		send(wall, "words " + tag);
		Screens.await("the text post", () -> ("words " + tag).equals(top(wall)));
		// The text post saved after the cancel has no photo file.
		assertNull(postsBy(me).get(0).getParseFile("photoImage"));
		// On the wall, a post without a photo has an empty imageMessage, not null.
		assertEquals("", posts(wall).get(0).imageMessage);
	}

	@Test
	public void theConfirmationShowsABigPhotoSampledDownAsItIsPosted() throws Exception {
		File big = new File(app.getCacheDir(), "big.png");
		// A 4000×3000 image written with the JVM's ImageIO.
		ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", big);
		ConfirmPhotoActivity screen = Robolectric.buildActivity(ConfirmPhotoActivity.class,
				new Intent().putExtra("confirmPhoto", big.getPath())).setup().get();
		// The confirmation screen shows the bitmap at 2000 pixels wide, half the file's width.
		assertEquals(2000, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void sharePostToFacebookAndToTwitter() throws Exception {
		ParseObject me = Passports.guest("Gil", null, Passports.barcelona());
		// An empty-text post that then gets a photo file and is saved again.
		ParseObject picture = post(me, Passports.barcelona(), "", null);
		picture.put("photoImage", Passports.image("photo.png"));
		picture.save();
		ParseObject mine = post(me, Passports.barcelona(), "look " + tag, null);
		Passports.signIn(me);
		MainActivity wall = openBarcelona("look " + tag);
		// The shared text is R.string.share_wall_message, a space, then the post's text.
		String shared = str(R.string.share_wall_message) + " look " + tag;

		// With this flag set, Facebook sharing goes to FacebookDialog, whose last presented dialog
		// is checked below.
		FacebookDialog.setAppPresent(true);
		rowMenu(wall, mine.getObjectId(), R.id.action_share_facebook);
		assertEquals(FacebookDialog.Kind.SHARE, FacebookDialog.getLastPresented().getKind());
		assertEquals(shared, FacebookDialog.getLastPresented().getName());

		rowMenu(wall, mine.getObjectId(), R.id.action_share_twitter);
		// With no Twitter app installed, a Twitter share shows only the error toast.
		assertEquals(str(R.string.tw_share_error), ShadowToast.getTextOfLatestToast());

		// A composer that takes ACTION_SEND with text/plain.
		installApp(new ComponentName("com.twitter.android", "com.twitter.android.Composer"), Intent.ACTION_SEND, "text/plain");
		rowMenu(wall, mine.getObjectId(), R.id.action_share_twitter);
		IntentForResult chooser = shadowOf(wall).getNextStartedActivityForResult();
		// The share opens a chooser wrapping the send intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent tweet = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		// The send intent is aimed at the Twitter package.
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(shared, tweet.getStringExtra(Intent.EXTRA_TEXT));

		rowMenu(wall, picture.getObjectId(), R.id.action_share_twitter);
		// Sharing a photo post takes asynchronous work, so this waits for the chooser.
		Screens.await("the photo tweet", () -> shadowOf(wall).peekNextStartedActivityForResult() != null);
		tweet = shadowOf(wall).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", tweet.getType());
		// The stream Uri points to a non-empty file holding the photo.
		assertTrue(new File(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void rowAvatarOpensThePostersProfileOrLoginForAGuest() throws Exception {
		ParseObject poster = Passports.guest("Ines", null, Passports.barcelona());
		ParseObject theirs = post(poster, Passports.barcelona(), "hi " + tag, null);
		ActivityController<MainActivity> screen = wallAt(41.39, 2.17);
		MainActivity wall = awaitWall(screen.get(), "Barcelona, Spain", "hi " + tag);

		row(wall, theirs.getObjectId()).findViewById(R.id.iv_profile).performClick();
		// A visitor who is not signed in is sent to login with typewelcome 2.
		assertEquals(2, nextScreen(wall, LoginActivity.class).getIntExtra("typewelcome", 0));

		// Back from logging in
		Passports.signIn(Passports.guest("Joe", null, Passports.barcelona()));
		// Pause and resume let the wall see the new session.
		screen.pause().resume();
		row(wall, theirs.getObjectId()).findViewById(R.id.iv_profile).performClick();
		Intent profile = nextScreen(wall, PassportProfileActivity.class);
		// The profile screen gets the poster as a User whose id is the poster's woooid.
		assertEquals(poster.getString("woooid"), ((User) profile.getParcelableExtra("profileuser")).id);
		final PassportProfileActivity passport = Robolectric.buildActivity(PassportProfileActivity.class, profile).setup().get();
		// The profile screen loads and shows the poster's name.
		Screens.await("the poster's name", () -> Screens.visibleTexts(passport).contains("Ines Tester"));
	}

	@Test
	public void rowChatOpensAConversationThenChatListFromMenuAndUnreadBadge() throws Exception {
		ParseObject poster = Passports.guest("Kai", null, Passports.barcelona());
		// The poster's chat account, as the app's login makes it
		ParseCloud.callFunction("createTolkuUser", Collections.singletonMap("userId", poster.getString("woooid")));
		ParseObject theirs = post(poster, Passports.barcelona(), "talk " + tag, null);
		Passports.signIn(Passports.guest("Lea", null, Passports.barcelona()));
		ActivityController<MainActivity> screen = wallAt(41.39, 2.17);
		final MainActivity wall = awaitWall(screen.get(), "Barcelona, Spain", "talk " + tag);

		// The row's private-message button starts a chat with the poster.
		row(wall, theirs.getObjectId()).findViewById(R.id.woowall_bt_send_private).performClick();
		// The chat opens asynchronously, so this waits until a screen has been started.
		Screens.await("the chat", () -> shadowOf(wall).peekNextStartedActivity() != null);
		Intent chat = nextScreen(wall, ChatActivity.class);
		assertEquals(poster.getString("woooid"), ((User) chat.getParcelableExtra("chat_with")).id);
		String conversation = chat.getStringExtra("idConversation");
		// The conversation is on the server with two participants: the signed-in guest and the
		// poster.
		assertEquals(2, ParseQuery.getQuery("Conversation").get(conversation).getList("participants").size());
		final ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		Screens.await("the poster's name", () -> Screens.visibleTexts(chatScreen).contains("Kai Tester"));

		// Back on the wall: the chat list from the menu; then a message arrives (what the chat's
		// notification receiver stores) and the unread badge leads there too.
		assertNull(wall.findViewById(R.id.notif_count));
		shadowOf(wall).clickMenuItem(R.id.action_chat);
		nextScreen(wall, ChatLstActivity.class);
		// Stores one unread message for the conversation in the local database.
		DatabaseHelperUtil.getDatabaseHelper().incrementUnreadMessages(conversation);
		// Pause and resume make the wall count the unread messages again.
		screen.pause().resume();
		Screens.await("the badge", () -> wall.findViewById(R.id.notif_count) != null);
		// The badge shows the unread count, 1.
		assertEquals("1", text(wall, R.id.notif_count));
		click(wall, R.id.notif_count);
		nextScreen(wall, ChatLstActivity.class);
	}

	@Test
	public void exploreAndWoopInOpenTheirScreensAtTheWallsCityAndPosition() throws Exception {
		ParseObject me = Passports.guest("Nia", null, Passports.barcelona());
		post(me, Passports.barcelona(), "stay " + tag, null);
		Passports.signIn(me);
		final MainActivity wall = openBarcelona("stay " + tag);

		click(wall, R.id.main_header_btn_explore);
		// Explore opens the map around the wall's city.
		Intent around = nextScreen(wall, AroundMapActivity.class);
		assertEquals("CITY_BARCELONA_ES", ((City) around.getParcelableExtra("currentCity")).id);
		// The exact coordinates set by wallAt come through, hence the tiny tolerance.
		assertEquals(41.39, ((Location) around.getParcelableExtra("currentLoc")).getLatitude(), 1e-9);

		final View woop = wall.findViewById(R.id.main_header_btn_woopin);
		// The woop-in button is used only once its tag is null and it is shown.
		Screens.await("woop in offered", () -> woop.getTag() == null && woop.isShown());
		woop.performClick();
		IntentForResult in = nextForResult(wall, WoopinMapActivity.class);
		assertEquals("CITY_BARCELONA_ES", ((City) in.intent.getParcelableExtra("currentCity")).id);
		// Woop in gets the same city and device position as explore.
		assertEquals(2.17, ((Location) in.intent.getParcelableExtra("currentLoc")).getLongitude(), 1e-9);
	}

	@Test
	public void aSouthernPositionMovesTheMapAndAMissingAddressShowsTheError() throws Exception {
		// A southern, eastern position whose latitude is negative.
		MainActivity wall = wallAt(-33.87, 151.21).get();
		final SupportMapFragment map = (SupportMapFragment) wall.getSupportFragmentManager().findFragmentById(R.id.main_header_map_view);
		// Exact equality works because the camera is set from the same double the test passed in.
		Screens.await("the map at the position", () -> map.getMap().getCameraPosition().target.latitude == -33.87);

		// A second wall with location off.
		MainActivity off = wallAt(null, null).get();
		// A null address makes the wall show R.string.woowall_error_location in an alert dialog.
		off.addressReceived(null);
		assertEquals(str(R.string.woowall_error_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- the rules the wall rests on, fed through its callbacks for ParseConnManager's pages ----

	final PlanType.Data plans = PlanType.PlanTypeCreator();

	static User user(String id, String countryCode) {
		// A user whose id also serves as its name.
		User u = new User();
		u.id = id;
		u.name = id;
		// A null country code leaves the user without a home city, so no country filter can match
		// that user.
		if (countryCode != null) {
			u.city = new City("home-" + id, "Home");
			u.city.country = new Country(countryCode, countryCode);
		}
		return u;
	}

	/** A post whose text is its id. */
	WallMessage msg(String id, long time, User by, String plan) {
		// The message text equals the id, so texts(wall) can be compared with ids. The image is
		// empty and the timestamp is the time as a string.
		return new WallMessage(id, id, "", by, String.valueOf(time), plan != null ? plans.getPlanType(plan) : null, null, null);
	}

	/** The filter screen's answer as FilterActivity sends it (an unset filter as null). */
	void filterResult(MainActivity wall, Country country, String plan) {
		// The click starts FilterActivity, and that same intent gets the answer, so no filter
		// screen is built.
		click(wall, R.id.main_header_btn_filter);
		// The casts pick the Parcelable overload of putExtra, so a null filter goes in as a null
		// extra.
		shadowOf(wall).receiveResult(shadowOf(wall).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("city", (Parcelable) country).putExtra("plantype", (Parcelable) (plan != null ? plans.getPlanType(plan) : null)));
	}

	@Test
	public void pagesMergeWithoutDuplicatesNewestFirst() {
		MainActivity wall = wallAt(null, null).get();
		User ana = user("ana", "ES");
		// The page arrives oldest first but is shown newest first: c(3000), then a(1000).
		wall.wallMessagesReceivedSuccessfully(Arrays.asList(msg("a", 1000, ana, null), msg("c", 3000, ana, null)));
		assertEquals(Arrays.asList("c", "a"), texts(wall));
		// A later page holding a post already shown
		wall.wallMessagesReceivedSuccessfully(Arrays.asList(msg("c", 3000, ana, null), msg("b", 2000, ana, null), msg("d", 500, ana, null)));
		// c appears once, b is merged between c and a, and d goes last.
		assertEquals(Arrays.asList("c", "b", "a", "d"), texts(wall));
	}

	@Test
	public void aRowReusedFromAPhotoPostShowsAPostWithNeitherTextNorPhoto() {
		MainActivity wall = wallAt(null, null).get();
		User ana = user("ana", "ES");
		// An image-only post with time 2000 above an empty post with time 1000.
		wall.wallMessagesReceivedSuccessfully(Arrays.asList(new WallMessage("p", "", "file:///p.png", ana, "2000", null, null, null),
				new WallMessage("e", "", "", ana, "1000", null, null, null)));
		ListView list = (ListView) wall.findViewById(R.id.main_rlist_messages);
		// Position 1 is the first post because position 0 is the header; the photo row shows its
		// image.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.woowall_iv_image).getVisibility());
		// Reuses the photo post's row for the empty post, as the list does when scrolling.
		row = list.getAdapter().getView(2, row, list);
		// A reused row hides the image left over from the photo post.
		assertEquals(View.GONE, row.findViewById(R.id.woowall_iv_image).getVisibility());
		// The message view is shown even though the text is empty.
		assertEquals(View.VISIBLE, row.findViewById(R.id.woowall_tv_message).getVisibility());
		// It has nothing to share
		wall.onClickShare(1, 1);
	}

	@Test
	public void aPostKeepsItsIdAndItsPlansColourThroughAParcel() {
		Parcel parcel = Parcel.obtain();
		// A post with a plan, written into the parcel.
		parcel.writeParcelable(msg("a", 1000, user("ana", "ES"), "Party"), 0);
		// Reading starts from the beginning only after the position is reset.
		parcel.setDataPosition(0);
		// WallMessage's class loader lets the parcel find the class for its nested objects.
		WallMessage back = parcel.readParcelable(WallMessage.class.getClassLoader());
		assertEquals("a", back.id);
		// The plan's colour drawable survives the round trip.
		assertEquals(plans.getPlanType("Party").colorDrawable, back.planType.colorDrawable);
	}

	@Test
	public void clientSideFiltersKeepOnlyMatchingCountryAndPlan() {
		MainActivity wall = wallAt(null, null).get();
		// fr and es have home countries; homeless has no home city.
		User fr = user("fr", "FR"), es = user("es", "ES"), homeless = user("nohome", null);
		List<WallMessage> page = Arrays.asList(msg("fr-party", 6, fr, "Party"), msg("fr-none", 5, fr, null),
				msg("es-party", 4, es, "Party"), msg("es-foodie", 3, es, "Foodie"), msg("nohome-party", 2, homeless, "Party"));
		// Each filter replaces the last one.
		filterResult(wall, new Country("FR", "France"), null);
		wall.wallMessagesReceivedSuccessfully(page);
		// Only posts by users whose home country is FR, whatever their plan.
		assertEquals(Arrays.asList("fr-party", "fr-none"), texts(wall));
		filterResult(wall, null, "Party");
		wall.wallMessagesReceivedSuccessfully(page);
		// Party posts only, including the homeless user's; fr-none is gone, so changing the filter
		// cleared the list.
		assertEquals(Arrays.asList("fr-party", "es-party", "nohome-party"), texts(wall));
		filterResult(wall, new Country("ES", "Spain"), "Party");
		wall.wallMessagesReceivedSuccessfully(page);
		// Both filters together keep only es-party.
		assertEquals(Arrays.asList("es-party"), texts(wall));
		filterResult(wall, null, null);
		wall.wallMessagesReceivedSuccessfully(page);
		// No filter shows all five posts.
		assertEquals(5, posts(wall).size());
	}

	@Test
	public void yuupPostShowsThePlaceAndCountOnTheWallAndInTheShare() throws Exception {
		User me = user("me", "ES");
		// Saved as the current user, the same way the wall stores it.
		me.save(app, "user");
		MainActivity wall = wallAt(null, null).get();
		// A YUUP message holds the place after the prefix and the count after %*%.
		WallMessage five = msg("#*#YUUP#*#Park Guell%*%5", 2000, me, null), one = msg("#*#YUUP#*#Bar Pinotxo%*%1", 1000, me, null);
		// The place itself contains a "%", which shows that only the full %*% separator ends it.
		WallMessage three = msg("#*#YUUP#*#100% Montaditos%*%3", 500, me, null);
		wall.wallMessagesReceivedSuccessfully(Arrays.asList(five, one, three));

		// List positions 1 to 3 are the three posts, after the header.
		ListView list = (ListView) wall.findViewById(R.id.main_rlist_messages);
		String has = str(R.string.yup_wall_msg_number_sub);
		// The row reads R.string.yup_wall_msg_subs and the place, a blank line, then
		// R.string.yup_wall_msg_number_sub, the count and R.string.yups_wall.
		assertEquals(str(R.string.yup_wall_msg_subs) + " Park Guell\n\n" + has + " 5 " + str(R.string.yups_wall),
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.woowall_tv_message)).getText().toString());
		// A count of 1 uses the singular R.string.yup_wall.
		assertTrue(((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.woowall_tv_message)).getText().toString()
				.endsWith(has + " 1 " + str(R.string.yup_wall)));
		// A count of 3 uses the plural R.string.yups_wall again.
		assertTrue(((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.woowall_tv_message)).getText().toString()
				.endsWith(has + " 3 " + str(R.string.yups_wall)));

		FacebookDialog.setAppPresent(true);
		// The first argument is the post's index without the header; 0 is Park Guell.
		wall.onClickShare(0, 1);
		// The share text puts ". " in place of the blank line and ends with
		// R.string.share_wall_title.
		assertEquals(str(R.string.yup_wall_msg_subs) + " Park Guell. " + has + " 5 " + str(R.string.yups_wall) + " "
				+ str(R.string.share_wall_title), FacebookDialog.getLastPresented().getName());
		// Index 2 is the Montaditos post.
		wall.onClickShare(2, 1);
		// The "%" inside the place name survives into the share text.
		assertTrue(FacebookDialog.getLastPresented().getName().startsWith(str(R.string.yup_wall_msg_subs) + " 100% Montaditos. " + has + " 3 "));
	}
}
