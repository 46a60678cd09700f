/*
 * Exercises the travels of the passport profile against Parse data: the paged travel list,
 * NewTravelActivity as create and edit form, and TravelActivity with its posts, photo strip,
 * sharing and removal. Tests seed Travel and Woomessage rows with travel() and post(). They open
 * screens through profile() and firstTravel(), which wait until data is in and no ProgressDialog
 * shows, and they read lists through shown() and row(). A child's result is handed back with
 * receiveResult on the intent the parent started, so the parent's return path runs.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.woootrip.models.Travel;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The travels of the passport: the list, create, edit, view, share and remove a post. */
public class TravelJobsTest extends AppTest {

	/**
	 * JUnit 4 builds a fresh instance for each test method, so each test draws its own tag, and
	 * names carrying it tie screen assertions to rows this test created.
	 */
	final String tag = Passports.tag();

	@After
	public void noFacebookApp() {
		FacebookDialog.setAppPresent(false);
	}

	/**
	 * Dates are day offsets from now, negative for the past; for example, the list test's k = 3
	 * gives a stay from 35 to 30 days ago.
	 */
	static ParseObject travel(ParseObject guest, String name, int inDays, int outDays) throws Exception {
		return Passports.save("Travel", "user", guest, "travelName", name, "dateIn", Passports.daysFromNow(inDays),
				"dateOut", Passports.daysFromNow(outDays), "placePhoto", Passports.image("trip.png"));
	}

	/** A post of the guest on its city's wall (the server adds it to the travels of its day): text, or a photo. */
	static ParseObject post(ParseObject guest, String text, boolean photo) throws Exception {
		// With photo false, photoImage is passed as null, so the post is text only.
		return Passports.save("Woomessage", "wooguest", guest, "city", guest.getParseObject("city"), "message", text,
				"photoImage", photo ? Passports.image("photo.png") : null);
	}

	/** My travels tab, as the wall's profile entry opens the profile, once the first page is in. */
	static PassportProfileActivity profile() {
		return profile(new Intent(RuntimeEnvironment.getApplication(), PassportProfileActivity.class));
	}

	static PassportProfileActivity profile(Intent intent) {
		final PassportProfileActivity profile = Robolectric.buildActivity(PassportProfileActivity.class, intent).setup().get();
		// Besides the name, the wait requires that no ProgressDialog is showing, which these tests
		// take as the end of the travel load.
		Screens.await("the travels", () -> ((TextView) profile.findViewById(R.id.profile_tv_name)).length() > 0 && !busy());
		return profile;
	}

	/**
	 * Checks every dialog shown so far and skips dismissed ones through isShowing; it returns
	 * false when no ProgressDialog was ever shown.
	 */
	static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing()) return true;
		return false;
	}

	/** The names of the travels, or the texts of the posts, that the screen's list shows. */
	static List<String> shown(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		List<String> shown = new ArrayList<String>();
		// Starts after the headers, since the adapter's count and positions include them; items
		// must be a Travel, read as its name, or a WallMessage, read as its message, and any other
		// type throws ClassCastException.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			shown.add(item instanceof Travel ? ((Travel) item).getTravelName() : ((WallMessage) item).message);
		}
		return shown;
	}

	static View row(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// populateItems makes the ListView build its child views; position then counts from the
		// first row after the headers, as in shown().
		shadowOf(list).populateItems();
		return list.getChildAt(list.getHeaderViewsCount() + position);
	}

	/** The first travel of my travels tab, tapped, once its posts are in. */
	static TravelActivity firstTravel() {
		return firstTravel(profile());
	}

	static TravelActivity firstTravel(PassportProfileActivity profile) {
		// Tapping the cover image starts TravelActivity for a result; the test builds that
		// activity itself from the started intent.
		row(profile, R.id.profile_lv, 0).findViewById(R.id.item_passport_iv).performClick();
		final TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
		Screens.await("the travel's posts", () -> ((ListView) travel.findViewById(R.id.lvWall)).getAdapter() != null);
		return travel;
	}

	/** The photo strip heading the posts. */
	static ViewGroup strip(TravelActivity travel) {
		ListView list = (ListView) travel.findViewById(R.id.lvWall);
		// Position 0 is the header, so a fresh header view is built with a null convertView and
		// the strip is found in it, not in the view on screen.
		return (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.galleryTravel);
	}

	/** Picks the day in the date dialog the field opens, and saves it. */
	static void pickDay(Activity screen, int fieldId, Date day) {
		screen.findViewById(fieldId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Calendar and DatePicker both count months from 0, so the month is passed as read; the
		// dialog's save button is what writes the day into the field.
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.dialog_save).performClick();
	}

	static String day(Date date) {
		// Dates are compared as day strings in the default zone, so the time of day a server date
		// carries cannot break equality.
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void travelsTabListsFiveAPageNewestFirstAndLoadsTheNext() throws Exception {
		ParseObject me = Passports.lena();
		// Worked: Trip k runs from 10k + 5 to 10k days ago, so Trip 0 is newest and Trip 6 oldest.
		// Because the trips are saved shuffled, page one can show Trips 0 to 4 only by ordering on
		// the dates.
		for (int k : new int[] { 3, 0, 6, 1, 5, 2, 4 }) travel(me, "Trip " + k, -10 * k - 5, -10 * k);

		final PassportProfileActivity profile = profile();
		assertEquals(Arrays.asList("Trip 0", "Trip 1", "Trip 2", "Trip 3", "Trip 4"), shown(profile, R.id.profile_lv));
		View more = profile.findViewById(R.id.profile_bt_more);
		assertTrue(more.isShown());
		more.performClick();
		// The next page arrives in the background; once all seven are listed, the more button must
		// be hidden.
		Screens.await("the next page", () -> shown(profile, R.id.profile_lv).size() == 7);
		assertEquals(Arrays.asList("Trip 5", "Trip 6"), shown(profile, R.id.profile_lv).subList(5, 7));
		assertFalse(more.isShown());
	}

	@Test
	public void createTravelSavesItWithItsCoverAndListsIt() throws Exception {
		ParseObject me = Passports.lena();
		Passports.mediaInstalled();
		final PassportProfileActivity profile = profile();
		profile.findViewById(R.id.profile_bt_new_travel).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
		NewTravelActivity create = Robolectric.buildActivity(NewTravelActivity.class, asked.intent).setup().get();
		((EditText) create.findViewById(R.id.new_travel_tv_location)).setText("Lisbon " + tag);
		Date in = Passports.daysFromNow(-20), out = Passports.daysFromNow(-12);
		// In is 20 days ago and out 12, so the dates are in order and the form accepts them.
		pickDay(create, R.id.new_travel_et_from_date, in);
		pickDay(create, R.id.new_travel_et_to_date, out);
		assertEquals(day(out), text(create, R.id.new_travel_et_to_date));
		create.findViewById(R.id.new_travel_ib_photo).performClick();
		// POSITIVE leads to Passports.shoot here; NEUTRAL elsewhere leads to Passports.pick.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Passports.shoot(create);

		create.findViewById(R.id.new_travel_bt_create).performClick();
		Screens.await("the travel saved", create::isFinishing);
		assertEquals(create.getString(R.string.new_travel_created), ShadowToast.getTextOfLatestToast());
		ParseObject saved = new ParseQuery<ParseObject>("Travel").whereEqualTo("user", me).getFirst();
		assertEquals("Lisbon " + tag, saved.getString("travelName"));
		assertEquals(day(in), day(saved.getDate("dateIn")));
		assertEquals(day(out), day(saved.getDate("dateOut")));
		assertNotNull(saved.getParseFile("placePhoto"));

		// The form's own result intent goes back to the profile, which must then list exactly the
		// new travel.
		shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		Screens.await("the new travel listed", () -> shown(profile, R.id.profile_lv).equals(Arrays.asList("Lisbon " + tag)));
	}

	@Test
	public void editTravelUpdatesItAndTheTravelShowsEachPostOnce() throws Exception {
		ParseObject me = Passports.lena();
		ParseObject trip = travel(me, "Rome " + tag, -1, 3);
		post(me, "Pasta time " + tag, false);
		// The travel runs from yesterday to three days ahead, so both posts fall in it: one with
		// text, one a photo with empty text.
		post(me, "", true);
		Passports.mediaInstalled();
		final TravelActivity travel = firstTravel();
		assertEquals(2, shown(travel, R.id.lvWall).size());

		travel.findViewById(R.id.btnEdit).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(travel).getNextStartedActivityForResult();
		NewTravelActivity edit = Robolectric.buildActivity(NewTravelActivity.class, asked.intent).setup().get();
		assertEquals("Rome " + tag, text(edit, R.id.new_travel_tv_location));
		assertEquals(day(trip.getDate("dateOut")), text(edit, R.id.new_travel_et_to_date));
		((EditText) edit.findViewById(R.id.new_travel_tv_location)).setText("Roma " + tag);
		edit.findViewById(R.id.new_travel_ib_photo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Passports.pick(edit);
		edit.findViewById(R.id.new_travel_bt_create).performClick();
		Screens.await("the travel saved", edit::isFinishing);
		assertEquals(edit.getString(R.string.travel_edited), ShadowToast.getTextOfLatestToast());
		ParseObject saved = new ParseQuery<ParseObject>("Travel").get(trip.getObjectId());
		assertEquals("Roma " + tag, saved.getString("travelName"));
		// A new cover must give a new file URL, so the saved file really changed.
		assertNotEquals(trip.getParseFile("placePhoto").getUrl(), saved.getParseFile("placePhoto").getUrl());

		shadowOf(travel).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// The title must change at once from the returned data, before the posts reload.
		assertEquals("Roma " + tag, text(travel, R.id.placeTravel));
		Screens.await("the posts again", () -> ((ListView) travel.findViewById(R.id.lvWall)).getAdapter() != null);
		Passports.settle();
		// After the reload there are still two posts, one header and one strip photo, so reloading
		// must not append posts, headers or photos a second time.
		assertEquals(2, shown(travel, R.id.lvWall).size());
		assertEquals(1, ((ListView) travel.findViewById(R.id.lvWall)).getHeaderViewsCount());
		assertEquals(1, strip(travel).getChildCount());
		assertEquals(Activity.RESULT_OK, shadowOf(travel).getResultCode());
	}

	@Test
	public void viewTravelShowsItsDatesPostsAndPhotosFullScreen() throws Exception {
		ParseObject me = Passports.lena();
		ParseObject trip = travel(me, "Paris " + tag, -2, 4);
		post(me, "Croissant " + tag, false);
		ParseObject photo = post(me, "", true);
		post(me, "Louvre " + tag, false);
		TravelActivity travel = firstTravel();

		SimpleDateFormat dm = new SimpleDateFormat("dd/MM");
		List<String> texts = Screens.visibleTexts(travel);
		// The dates line shows both ends as dd/MM, joined by " to ".
		assertTrue(texts.toString(), texts.contains("Paris " + tag)
				&& texts.contains(dm.format(trip.getDate("dateIn")) + " to " + dm.format(trip.getDate("dateOut"))));
		// Posts run newest first: the last text saved, then the photo post with its empty text,
		// then the first text.
		assertEquals(Arrays.asList("Louvre " + tag, "", "Croissant " + tag), shown(travel, R.id.lvWall));
		Passports.settle();
		// The cover must be a BitmapDrawable background holding a bitmap; any other drawable type
		// fails the cast.
		assertNotNull("the cover", ((BitmapDrawable) travel.findViewById(R.id.imageTravel).getBackground()).getBitmap());

		String url = photo.getParseFile("photoImage").getUrl();
		ViewGroup strip = strip(travel);
		assertEquals(1, strip.getChildCount());
		((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
		// One photo post gives one strip child, and the first child inside it is the tappable
		// image.
		Intent full = shadowOf(travel).getNextStartedActivity();
		assertEquals(FullScreenPhotoActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(url, full.getStringExtra("photoFullScreen"));
		// Row 1 is the photo post; its own image must open the same full-screen URL as the strip.
		row(travel, R.id.lvWall, 1).findViewById(R.id.woowall_iv_image).performClick();
		assertEquals(url, shadowOf(travel).getNextStartedActivity().getStringExtra("photoFullScreen"));
	}

	@Test
	public void shareAPostToFacebookOrTwitterAndRemoveItFromTheTravel() throws Exception {
		ParseObject me = Passports.lena();
		final ParseObject trip = travel(me, "Berlin " + tag, -1, 1);
		post(me, "", true);
		final ParseObject gone = post(me, "Currywurst " + tag, false);
		post(me, "Techno " + tag, false);
		// Registering an activity with a text/plain SEND filter under the Twitter package makes
		// the package manager report that app, so the Twitter item has a target.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		apps.addActivityIfNotPresent(twitter);
		apps.addIntentFilterForActivity(twitter, send);
		final TravelActivity travel = firstTravel();
		assertEquals(Arrays.asList("Techno " + tag, "Currywurst " + tag, ""), shown(travel, R.id.lvWall));

		FacebookDialog.setAppPresent(true);
		row(travel, R.id.lvWall, 1).findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.menu_share_facebook));
		FacebookDialog shared = FacebookDialog.getLastPresented();
		assertEquals(FacebookDialog.Kind.SHARE, shared.getKind());
		assertTrue(shared.getName(), shared.getName().endsWith("Currywurst " + tag));

		row(travel, R.id.lvWall, 1).findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.menu_share_twitter));
		// The started chooser wraps the SEND intent in EXTRA_INTENT; that intent must target the
		// Twitter package and end with the post text.
		Intent tweet = shadowOf(travel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith("Currywurst " + tag));

		row(travel, R.id.lvWall, 2).findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.menu_share_twitter));
		// The travel's own start is still on the list below it, so wait for the chooser itself.
		Screens.await("the photo's chooser", () -> Intent.ACTION_CHOOSER.equals(shadowOf(travel).peekNextStartedActivity().getAction()));
		tweet = shadowOf(travel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", tweet.getType());
		assertTrue(new File(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		row(travel, R.id.lvWall, 1).findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmation the post leaves this list, the travel reports RESULT_OK, and the
		// server's messagesId drops from three ids to two without it.
		Screens.await("the post removed", () -> shown(travel, R.id.lvWall).equals(Arrays.asList("Techno " + tag, "")));
		assertEquals(Activity.RESULT_OK, shadowOf(travel).getResultCode());
		Screens.await("the travel's posts on the server", () -> {
			List<Object> ids = new ParseQuery<ParseObject>("Travel").get(trip.getObjectId()).getList("messagesId");
			return ids.size() == 2 && !ids.contains(gone.getObjectId());
		});
		assertNotNull("the post stays on the wall", new ParseQuery<ParseObject>("Woomessage").get(gone.getObjectId()));
	}

	@Test
	public void aYuupPostWithAPercentInItsPlaceShowsAndSharesItsCount() throws Exception {
		ParseObject me = Passports.lena();
		travel(me, "Porto " + tag, -1, 1);
		// The stored text packs a place holding a percent sign and a count of 5; the row must end
		// with "5 " plus the yups label, and the Facebook share must keep the place with its
		// percent sign.
		post(me, "#*#YUUP#*#100% Burger%*%5", false);
		TravelActivity travel = firstTravel();
		View row = row(travel, R.id.lvWall, 0);
		String count = "5 " + travel.getString(R.string.yups_wall);
		assertTrue(((TextView) row.findViewById(R.id.woowall_tv_message)).getText().toString().endsWith(count));

		FacebookDialog.setAppPresent(true);
		row.findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.menu_share_facebook));
		String shared = FacebookDialog.getLastPresented().getName();
		assertTrue(shared, shared.contains("100% Burger. ") && shared.contains(count));
	}

	@Test
	public void recycledRowsShowOnlyTheirOwnTravelAndPost() throws Exception {
		ParseObject me = Passports.lena();
		travel(me, "Oslo " + tag, -1, 1);
		// This second travel has no travelName and ended 8 days ago, so newest first it sits at
		// position 1, below Oslo.
		Passports.save("Travel", "user", me, "dateIn", Passports.daysFromNow(-9), "dateOut", Passports.daysFromNow(-8));
		post(me, "Fjord " + tag, false);
		// An empty post without a photo: its row must hide both message and image.
		post(me, "", false);
		PassportProfileActivity profile = profile();
		TravelActivity travel = firstTravel(profile);
		List<String> posts = shown(travel, R.id.lvWall);
		ListView list = (ListView) travel.findViewById(R.id.lvWall);
		View text = row(travel, R.id.lvWall, posts.indexOf("Fjord " + tag));
		// Passing the text row as convertView makes the adapter reuse it, so the empty post must
		// not show the text or image left over from it.
		View empty = list.getAdapter().getView(list.getHeaderViewsCount() + posts.indexOf(""), text, list);
		assertNotEquals(View.VISIBLE, empty.findViewById(R.id.woowall_tv_message).getVisibility());
		assertNotEquals(View.VISIBLE, empty.findViewById(R.id.woowall_iv_image).getVisibility());
		// Sharing the empty post has no assertion; it only must not throw.
		empty.findViewById(R.id.woowall_sp_options).performClick();
		Passports.clickPopupItem(travel.getString(R.string.menu_share_facebook));

		ListView travels = (ListView) profile.findViewById(R.id.profile_lv);
		View named = row(profile, R.id.profile_lv, 0);
		// Reusing the named travel's row for the nameless one must clear the place to "" rather
		// than keep the old name.
		View reused = travels.getAdapter().getView(travels.getHeaderViewsCount() + 1, named, travels);
		assertEquals("", ((TextView) reused.findViewById(R.id.item_passport_tv_place)).getText().toString());
	}

	@Test
	public void aGuestSeesTheTravelOfAnotherTraveller() throws Exception {
		ParseObject ana = Passports.guest("Ana", null, Passports.madrid());
		travel(ana, "Cadiz " + tag, -1, 1);
		// The post carries a writtenFromCity besides the guest's own city, and its row's location
		// must read "Spain".
		Passports.save("Woomessage", "wooguest", ana, "city", ana.getParseObject("city"), "writtenFromCity", Passports.barcelona(), "message", "Sun " + tag);
		TravelActivity travel = firstTravel(profile(new Intent().putExtra("profileuser", (Parcelable) User.createUserFromParse(ana)).putExtra("preview", true)));
		assertEquals(Arrays.asList("Sun " + tag), shown(travel, R.id.lvWall));
		assertEquals("Spain", ((TextView) row(travel, R.id.lvWall, 0).findViewById(R.id.woowall_tv_user_location)).getText().toString());
	}

	@Test
	public void theTravelsTabEmptiesWhenItsLastTravelIsGone() throws Exception {
		ParseObject me = Passports.lena();
		ParseObject trip = travel(me, "Lima " + tag, -3, -1);
		PassportProfileActivity profile = profile();
		row(profile, R.id.profile_lv, 0).findViewById(R.id.item_passport_iv).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(profile).getNextStartedActivityForResult();
		// The travel is deleted on the server while its screen is open, so the profile's reload on
		// RESULT_OK must come back empty.
		trip.delete();
		shadowOf(profile).receiveResult(opened.intent, Activity.RESULT_OK, null);
		Screens.await("the reload", () -> !busy());
		assertEquals(Arrays.asList(), shown(profile, R.id.profile_lv));
	}

	@Test
	public void aNewTravelTakesAPhotoPickedFromAnyDocumentProvider() throws Exception {
		ParseObject me = Passports.lena();
		Passports.mediaInstalled();
		NewTravelActivity create = Robolectric.buildActivity(NewTravelActivity.class).setup().get();
		((EditText) create.findViewById(R.id.new_travel_tv_location)).setText("Quito " + tag);
		pickDay(create, R.id.new_travel_et_from_date, Passports.daysFromNow(-3));
		pickDay(create, R.id.new_travel_et_to_date, Passports.daysFromNow(-1));
		create.findViewById(R.id.new_travel_ib_photo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The id from Passports.Media.add becomes the document id under the downloads documents
		// authority, so the pick arrives as a document URI.
		String id = Passports.Media.add(Passports.write(File.createTempFile("pick", ".png", create.getCacheDir())).getPath());
		// Drains what the NEUTRAL click posted, so the picker request is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult asked = shadowOf(create).getNextStartedActivityForResult();
		Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", id);
		shadowOf(create).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
		create.findViewById(R.id.new_travel_bt_create).performClick();
		Screens.await("the travel saved", create::isFinishing);
		assertNotNull(new ParseQuery<ParseObject>("Travel").whereEqualTo("user", me).getFirst().getParseFile("placePhoto"));
	}

	@Test
	public void anEditThatCannotBeSavedSaysSoAndKeepsTheForm() throws Exception {
		ParseObject trip = travel(Passports.lena(), "Lyon " + tag, -3, -1);
		Intent toEdit = new Intent().putExtra("edit_travel", true).putExtra("travel_to_edit", (Parcelable) Travel.createTravelFromParse(trip));
		final NewTravelActivity edit = Robolectric.buildActivity(NewTravelActivity.class, toEdit).setup().get();
		// Deleting the row after the edit form opened makes the save fail; the form must toast
		// server_error and stay open.
		trip.delete();
		((EditText) edit.findViewById(R.id.new_travel_tv_location)).setText("Lugdunum " + tag);
		edit.findViewById(R.id.new_travel_bt_create).performClick();
		Screens.await("the answer", () -> !busy());
		assertEquals(edit.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	// ---- the rules ----

	@Test
	public void noTravelsSayItselfAndOfferNoNextPage() throws Exception {
		Passports.lena();
		PassportProfileActivity empty = profile();
		assertTrue(empty.findViewById(R.id.profile_tv_empty).isShown());
		assertFalse(empty.findViewById(R.id.profile_bt_more).isShown());
	}

	@Test
	public void aNewTravelNeedsItsFieldsAndDatesInOrder() throws Exception {
		ParseObject me = Passports.lena();
		NewTravelActivity create = Robolectric.buildActivity(NewTravelActivity.class).setup().get();
		View done = create.findViewById(R.id.new_travel_bt_create);
		// Worked in order: no fields gives error_empty_fields, and so do a location and from date
		// alone; a to date 2 days ahead before a from date 5 days ahead gives error_travel_dates.
		// No Travel is saved.
		done.performClick();
		assertEquals(create.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());

		((EditText) create.findViewById(R.id.new_travel_tv_location)).setText("Oslo");
		pickDay(create, R.id.new_travel_et_from_date, Passports.daysFromNow(5));
		done.performClick();
		assertEquals(create.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		pickDay(create, R.id.new_travel_et_to_date, Passports.daysFromNow(2));
		done.performClick();
		assertEquals(create.getString(R.string.error_travel_dates), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertEquals(0, new ParseQuery<ParseObject>("Travel").whereEqualTo("user", me).count());
	}
}
