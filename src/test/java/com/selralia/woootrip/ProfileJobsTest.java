/*
 * Drives the passport profile screen and its edit form under Robolectric against Parse data, and
 * checks what each action shows and what it stores. Each test seeds rows with the Passports
 * helpers and opens a screen through open() or edit(), which block in Screens.await until the name
 * field holds text. It then taps menu items or views and waits again before asserting on views,
 * toasts, started intents or rows read back with ParseQuery. Dialogs are answered through
 * confirm(), and a child's result is handed back with receiveResult on the intent the parent
 * started.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.woootrip.adapters.ProfileViewPager;
import com.selralia.woootrip.fragments.ProfilePhotoFragment;
import com.selralia.woootrip.models.ProfilePhoto;
import com.selralia.woootrip.models.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The passport profile's jobs: own and others' profiles, the edit, blocked users and the menu. */
@Config(shadows = LocalGeocoder.class)
public class ProfileJobsTest extends AppTest {

	/**
	 * JUnit runs this after every test, passed or failed, so the app-present flag that the invite
	 * test switches on never reaches a later test's menu handling.
	 */
	@After
	public void noFacebookApp() {
		FacebookDialog.setAppPresent(false);
	}

	/** The profile as the wall opens it (no extras: my own), once showData has named the user. */
	static PassportProfileActivity open(Intent intent) {
		// Callers hand in intents that carry only extras, or none for the signed-in guest's own
		// profile, so setting the class here gives each of them the component the launch needs.
		intent.setClass(RuntimeEnvironment.getApplication(), PassportProfileActivity.class);
		final PassportProfileActivity profile = Robolectric.buildActivity(PassportProfileActivity.class, intent).setup().get();
		// A name with at least one character marks the user's data as shown; returning earlier
		// would let assertions race the background load.
		Screens.await("the profile", () -> ((TextView) profile.findViewById(R.id.profile_tv_name)).length() > 0);
		return profile;
	}

	/** The profile edit, once it has filled its form. */
	static ProfileEditActivity edit(Intent intent) {
		final ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
		// The tests start changing fields right after this returns, so it first waits until the
		// name field has been filled.
		Screens.await("the form", () -> ((TextView) edit.findViewById(R.id.profile_edit_et_name)).length() > 0);
		return edit;
	}

	/**
	 * Reads the photo behind page i from the arguments of the fragment the ProfileViewPager
	 * adapter builds, under "imageId"; a pager with another adapter type throws
	 * ClassCastException.
	 */
	static ProfilePhoto page(ViewPager pager, int i) {
		return ((ProfileViewPager) pager.getAdapter()).getItem(i).getArguments().getParcelable("imageId");
	}

	/**
	 * The button is a DialogInterface.BUTTON_ constant; in these tests NEUTRAL is followed by
	 * Passports.pick, and POSITIVE by Passports.shoot or by a delete.
	 */
	static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Draining the main looper runs whatever the click posted, so a picker request or a
		// removed wall view is in place before the caller looks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void myProfileShowsMyDataWoopInAndBlurredCover() throws Exception {
		ParseObject me = Passports.guest("Lena", "lenaontour", Passports.madrid());
		Passports.profilePhoto(me);
		Passports.profilePhoto(me);
		final ParseObject woop = Passports.save("Woop", "googleName", "Hostal Sol " + Passports.tag());
		// The stay runs from one day ago to two days ahead, so it covers today, and the profile is
		// expected to name this woop's place.
		Passports.save("Woopie", "user", me, "woop", woop, "dateIn", Passports.daysFromNow(-1), "dateOut", Passports.daysFromNow(2));
		Passports.signIn(me);

		final PassportProfileActivity profile = open(new Intent());
		// open() waits only for the name; the place of the stay may come later, so it gets its own
		// wait.
		Screens.await("the woop-in place", () -> Screens.visibleTexts(profile).contains(woop.getString("googleName")));
		List<String> texts = Screens.visibleTexts(profile);
		// visibleTexts holds whole trimmed texts, so each expected value must be a TextView's full
		// text, not a part of a longer one.
		for (String shown : new String[] { "lenaontour", "31", "Madrid, Spain", "Lena travels light" })
			assertTrue(shown + " in " + texts, texts.contains(shown));

		// Two photos make three pages: the first, under the data, is the first photo blurred.
		ViewPager pager = (ViewPager) profile.findViewById(R.id.profile_view_pager);
		// Worked: two stored photos give the cover page plus one page each, 1 + 2 = 3, and the
		// cover reuses page 1's image URL.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(page(pager, 1).getImageUrl(), page(pager, 0).getImageUrl());
		View data = profile.findViewById(R.id.profile_ll_data);
		// Both directions are checked, so a panel that only hides or only shows fails: a photo
		// page hides the data and the cover brings it back.
		pager.setCurrentItem(2);
		assertEquals(View.GONE, data.getVisibility());
		pager.setCurrentItem(0);
		assertEquals(View.VISIBLE, data.getVisibility());
	}

	@Test
	public void anotherUsersProfileShowsTheirDataAndOpensAChatWithThem() throws Exception {
		// The city has only a wooid, and the origin view is expected to be INVISIBLE rather than
		// show a partial label.
		ParseObject ana = Passports.guest("Ana", null, Passports.save("City", "wooid", "CITY_" + Passports.tag())); // a city without a name
		Passports.profilePhoto(ana);
		ParseObject chatter = Passports.save("TolkuUser", "userId", ana.getString("woooid"), "username", "Ana Tester");
		Passports.lena();

		// As the wall opens a poster's profile.
		final PassportProfileActivity profile = open(new Intent().putExtra("from_chat", false)
				.putExtra("profileuser", (Parcelable) User.createUserFromParse(ana)).putExtra("preview", true));
		List<String> texts = Screens.visibleTexts(profile);
		// The texts must hold the opened user's name and status but not "lenaontour", so only that
		// user's data is shown.
		assertTrue(texts.toString(), texts.contains("Ana Tester") && texts.contains("Ana travels light") && !texts.contains("lenaontour"));
		ViewPager pager = (ViewPager) profile.findViewById(R.id.profile_view_pager);
		// One photo gives the cover page plus one ProfilePhotoFragment page.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(((ProfileViewPager) pager.getAdapter()).getItem(1) instanceof ProfilePhotoFragment);
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_tv_origin).getVisibility());

		shadowOf(profile).clickMenuItem(R.id.action_chat_to);
		// The chat may start only after background work, so the started intent is polled instead
		// of read at once.
		Screens.await("the chat", () -> shadowOf(profile).peekNextStartedActivity() != null);
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ana.getString("woooid"), ((User) chat.getParcelableExtra("chat_with")).id);
		// Reading the conversation back by the id in the extra proves the row exists and lists the
		// chat user's objectId.
		ParseObject conversation = new ParseQuery<ParseObject>("Conversation").get(chat.getStringExtra("idConversation"));
		assertTrue(conversation.getList("participants").contains(chatter.getObjectId()));
	}

	@Test
	public void editMyProfileSavesItAndTheProfileShowsIt() throws Exception {
		final ParseObject me = Passports.guest("Lena", null, Passports.madrid());
		// This is the first wall photo and must survive: the second is deleted later, and the
		// saved set is checked for this one.
		ParseObject kept = Passports.profilePhoto(me);
		Passports.profilePhoto(me);
		Passports.signIn(me);
		Passports.mediaInstalled();
		final PassportProfileActivity profile = open(new Intent());

		shadowOf(profile).clickMenuItem(R.id.action_edit);
		ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
		assertTrue(asked.intent.getBooleanExtra("from_profile", false));
		final ProfileEditActivity edit = edit(asked.intent);
		ViewGroup wall = (ViewGroup) edit.findViewById(R.id.profile_edit_ll_galley);
		assertEquals(2, wall.getChildCount());

		EditText name = (EditText) edit.findViewById(R.id.profile_edit_et_name);
		name.setText("Helena");
		((EditText) edit.findViewById(R.id.profile_edit_et_status)).setText("Off to Paris");
		edit.findViewById(R.id.profile_edit_bt_male).performClick();
		((EditText) edit.findViewById(R.id.profile_edit_actv_city)).setText("Paris, France");
		// The age field opens a date dialog; the birth date from Passports.yearsAgo(40, -3) must
		// be saved as age 40, and the male button as gender 1.
		edit.findViewById(R.id.profile_edit_et_age).performClick();
		Passports.pickDate(Passports.yearsAgo(40, -3));

		// Then a wall photo from the gallery, and the second server photo deleted.
		edit.findViewById(R.id.profile_edit_ib_add).performClick();
		confirm(DialogInterface.BUTTON_NEUTRAL);
		Passports.pick(edit);
		// Worked: two stored photos plus the picked one give 3 wall views; deleting index 1, the
		// second stored photo, leaves 2.
		assertEquals(3, wall.getChildCount());
		wall.getChildAt(1).findViewById(R.id.ib_edit_photo).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		Screens.await("the photo deleted", () -> edit.getString(R.string.edit_profile_delete_photo).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, wall.getChildCount());
		// A profile photo from a documents app whose ids have no colon; the form keeps its edits.
		edit.findViewById(R.id.profile_edit_iv).performClick();
		confirm(DialogInterface.BUTTON_NEUTRAL);
		// The result is returned under the picker's own request intent, so the form receives the
		// request code it used.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildDocumentUri("com.example.documents", "7")));
		assertEquals("Helena", name.getText().toString());

		shadowOf(edit).clickMenuItem(android.R.id.home);
		// Home is what saves here; all server reads below come only after the form is finishing.
		Screens.await("the profile saved", edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// include("city") fetches the city pointer's fields along with the guest, so its wooid can
		// be read without a second fetch.
		ParseObject saved = new ParseQuery<ParseObject>("Wooguest").include("city").get(me.getObjectId());
		assertEquals("Helena", saved.getString("name"));
		assertEquals("Off to Paris", saved.getString("status"));
		assertEquals(1, saved.getInt("gender"));
		assertEquals(40, saved.getInt("age"));
		// The typed city label must resolve to this wooid; the class runs with the LocalGeocoder
		// shadow from its @Config.
		assertEquals("CITY_PARIS_FR", saved.getParseObject("city").getString("wooid"));
		List<String> photos = new ArrayList<String>();
		for (ParseObject p : new ParseQuery<ParseObject>("ProfilePhotos").whereEqualTo("userId", me.getObjectId()).find())
			photos.add(p.getObjectId());
		// Worked: two stored photos, minus the deleted one, plus the picked one leave 2, and one
		// of them is the kept photo.
		assertTrue(photos.toString(), photos.size() == 2 && photos.contains(kept.getObjectId()));
		// The chat user's name changes after the form has already finished, so it is polled rather
		// than read once.
		Screens.await("the chat name", () -> "Helena Tester".equals(new ParseQuery<ParseObject>("TolkuUser")
				.whereEqualTo("userId", me.getString("woooid")).getFirst().getString("username")));

		shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Screens.await("the new data", () -> Screens.visibleTexts(profile).contains("Helena Tester"));
		List<String> texts = Screens.visibleTexts(profile);
		// The city is matched against the whole list's text, so any shown text containing "Paris,"
		// passes.
		assertTrue(texts.toString(), texts.contains("40") && texts.contains("Off to Paris") && texts.toString().contains("Paris,"));
		assertEquals("France", ((User) User.load(profile, "user")).getCountryName());
	}

	@Test
	public void blockedUsersAreListedAndUnblockedFromTheList() throws Exception {
		ParseObject me = Passports.guest("Lena", "lenaontour", Passports.madrid());
		// This only adds the second guest to the relation in memory; the save() on the next line
		// stores it.
		me.getRelation("usersBlocked").add(Passports.guest("Ana", "anablocked", Passports.madrid()));
		me.save();
		Passports.signIn(me);

		PassportProfileActivity profile = open(new Intent());
		shadowOf(profile).clickMenuItem(R.id.action_users_blocked);
		final BlockedListActivity blocked = Passports.next(profile);
		final ListView list = (ListView) blocked.findViewById(R.id.blocked_list);
		Screens.await("the blocked users", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// populateItems makes the ListView build its rows; without that, the username is in no
		// view.
		shadowOf(list).populateItems();
		assertTrue(Screens.visibleTexts(blocked).contains("anablocked"));

		shadowOf(list).performItemClick(0);
		Screens.await("the unblock", () -> blocked.getString(R.string.chat_user_unblocked_ok).equals(ShadowToast.getTextOfLatestToast()));
		Screens.await("the emptied list", () -> blocked.findViewById(R.id.blocked_list_container).getVisibility() == View.INVISIBLE);
		// The relation is read back from the server, which proves the unblock was stored and not
		// only removed from the list.
		assertTrue(me.getRelation("usersBlocked").getQuery().find().isEmpty());
	}

	@Test
	public void inviteFriendsAsksForTheMessageDialogOrSaysItCannot() throws Exception {
		Passports.lena();
		PassportProfileActivity profile = open(new Intent());

		// With the flag on, the invite item must present a MESSAGE dialog carrying the link and
		// the store listing; with it off, it falls back to the fb_invite_error toast.
		FacebookDialog.setAppPresent(true);
		shadowOf(profile).clickMenuItem(R.id.action_invite_friends);
		FacebookDialog invite = FacebookDialog.getLastPresented();
		assertEquals(FacebookDialog.Kind.MESSAGE, invite.getKind());
		assertEquals("http://www.travelapp.example/", invite.getLink());
		assertTrue(invite.getDescription().contains("https://play.google.com/store/apps/details?id=com.selralia.woootrip"));

		FacebookDialog.setAppPresent(false);
		shadowOf(profile).clickMenuItem(R.id.action_invite_friends);
		assertEquals(profile.getString(R.string.fb_invite_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutAndHelpOpenTheLegalTextsAndTheHelpWithoutLogin() throws Exception {
		Passports.lena();
		PassportProfileActivity profile = open(new Intent());

		shadowOf(profile).clickMenuItem(R.id.action_about);
		assertTrue(Passports.next(profile) instanceof LegalActivity);
		shadowOf(profile).clickMenuItem(R.id.action_help);
		HelpActivity help = Passports.next(profile);
		// isShown is false when the view or any parent is hidden, so this passes however the help
		// screen hides the login button.
		assertFalse(help.findViewById(R.id.help_btn_login).isShown());
	}

	// ---- the rules ----

	@Test
	public void theWallTakesSixPhotosAtMost() throws Exception {
		ParseObject me = Passports.guest("Lena", "lenaontour", Passports.madrid());
		// Worked: five stored photos fill five of the six places, so the add button stays VISIBLE.
		for (int i = 0; i < 5; i++) Passports.profilePhoto(me);
		Passports.signIn(me);
		Passports.mediaInstalled();
		ProfileEditActivity edit = edit(new Intent().putExtra("from_profile", true));
		ViewGroup wall = (ViewGroup) edit.findViewById(R.id.profile_edit_ll_galley);
		View add = edit.findViewById(R.id.profile_edit_ib_add);
		assertEquals(5, wall.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());

		add.performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		Passports.shoot(edit);
		// The sixth photo reaches the limit, and the add button must become GONE.
		assertEquals(6, wall.getChildCount());
		assertEquals(View.GONE, add.getVisibility());

		// Deleting the newest photo, at index 5, leaves five; the count is read straight after
		// confirm, with no wait, and the add button must return.
		wall.getChildAt(5).findViewById(R.id.ib_edit_photo).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, wall.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());
	}
}
