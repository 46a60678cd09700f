/*
 * Drives the account flows under Robolectric the way a user meets them. Each test starts a screen,
 * taps its views or feeds it a sign-in result, and waits for the backend work to settle. It then
 * checks which activity came next, the user stored on the device, the shared-preference flags and
 * the Parse rows. Ids and e-mails carry `tag`, so each test's lookups key on values built for that
 * test. City lookups resolve through the `LocalGeocoder` shadow instead of the platform geocoder.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.woootrip.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The account jobs, run as a user runs them: from the screens the app opens, against the local backend. */
@Config(shadows = LocalGeocoder.class)
public class AccountJobsTest extends AccountScreens {

	// ---- 1. start and onboarding

	@Test
	public void onboardingShowsFourPagesAndItsButtonOpensLogin() {
		HelpActivity help = start(HelpActivity.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_vp);
		View indicator = help.findViewById(R.id.help_indicator);
		TextView title = (TextView) help.findViewById(R.id.help_tv_title);
		int[] titles = { R.string.onboard1, R.string.onboard2, R.string.onboard3, R.string.onboard4 };
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			// Passing false skips smooth scrolling, so each page is current at once when the title
			// and the indicator's `mCurrentPage` are read.
			pager.setCurrentItem(page, false);
			assertEquals(text(titles[page]), title.getText().toString());
			assertEquals(page, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
		}

		click(help, R.id.help_btn_login);
		// Leaving onboarding records `showhelp` and finishes the help screen, so it is not left
		// under the login screen.
		assertTrue(prefs().getBoolean("showhelp", false));
		opened(help, LoginActivity.class);
		assertTrue(help.isFinishing());
	}

	// ---- 2, 3. social sign-in

	@Test
	public void facebookSignInLoadsAKnownUserAndCreatesANewOne() throws Exception {
		String fbId = "fb" + tag;
		// An older account is stored on the device first, so the sign-in has to replace it with
		// the server row matched by the Facebook id.
		storeUser("fbold" + tag, "fbold" + tag + "@example.com", 0);
		ParseObject known = newWooguest(fbId, fbId + "@example.com", null, 0);
		LoginActivity login = signInWithFacebook(fbId, fbId + "@example.com");
		awaitNext(login, "known Facebook user");
		opened(login, UserLoggedActivity.class);
		login.onStop(); // it keeps the account found, not the older one it loaded
		// Both the object id and the name must come from the server row created above, not from
		// the older stored user.
		assertEquals(known.getObjectId(), storedUser().parseId);
		assertEquals("Ana", storedUser().name);

		String newId = "fbnew" + tag;
		// The active Facebook session is cleared so the second sign-in does not reuse the first
		// account's session.
		Session.setActiveSession(null);
		login = signInWithFacebook(newId, newId + "@example.com");
		awaitNext(login, "new Facebook user");
		opened(login, UserLoggedActivity.class);
		User created = storedUser();
		assertEquals(newId, created.id);
		assertEquals(newId + "@example.com", created.email);
		// A first-time Facebook user has no Parse id yet; registerType 0 marks Facebook here,
		// against 1 for Google and 2 for e-mail in the other tests.
		assertNull(created.parseId);
		assertEquals(0, created.registerType);
	}

	@Test
	public void facebookAccountWithoutEmailIsRefused() {
		LoginActivity login = signInWithFacebook("fbnomail" + tag, null);
		// With a null e-mail the sign-in must stop at the error toast and launch nothing.
		awaitToast(text(R.string.register_error_facebook_mail));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void googleSignInLoadsAKnownUserAndCreatesANewOne() throws Exception {
		String gId = "gp" + tag;
		ParseObject known = newWooguest(gId, gId + "@example.com", null, 1);
		// A bare Intent means login was opened on its own, not from the wall as in the guest test,
		// so success leads to the welcome screen.
		LoginActivity login = signInWithGoogle(gId, new Intent());
		awaitNext(login, "known Google+ user");
		opened(login, UserLoggedActivity.class);
		assertEquals(known.getObjectId(), storedUser().parseId);

		String newId = "gpnew" + tag;
		login = signInWithGoogle(newId, new Intent());
		awaitNext(login, "new Google+ user");
		opened(login, UserLoggedActivity.class);
		User created = storedUser();
		assertEquals(newId, created.id);
		assertEquals(newId + "@example.com", created.email);
		assertEquals(1, created.registerType);

		// The third sign-in only checks that a photo URL without a size part still reaches the
		// welcome screen.
		googlePhoto = "http://127.0.0.1:1/photo.jpg";
		login = signInWithGoogle("gpnosz" + tag, new Intent());
		awaitNext(login, "new Google+ user with a photo URL without size");
		opened(login, UserLoggedActivity.class);
	}

	// ---- 4, 5. e-mail register and log in

	@Test
	public void registerWithEmailCreatesTheUserOnTheServer() throws Exception {
		String email = "reg" + tag + "@example.com";
		EmailRegisterActivity register = fillRegister("Eva", email, "pw1", "pw1");
		awaitNext(register, "registered");
		opened(register, UserLoggedActivity.class);
		// E-mail accounts are found by their e-mail column; their woooid holds the e-mail too and
		// registerType is 2.
		ParseObject po = wooguest("email", email);
		assertEquals(email, po.getString("woooid"));
		assertEquals("Eva", po.getString("name"));
		assertEquals(2, po.getInt("registerType"));
		assertEquals(po.getObjectId(), storedUser().parseId);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// the password is kept hashed on the server, and logs in
		assertNotEquals("pw1", po.getString("password"));
		// Logging in with the plain password shows the server compares it against the hashed value
		// rather than the raw text.
		EmailLoginActivity emailLogin = logIn(email, "pw1");
		awaitNext(emailLogin, "logged in");
		opened(emailLogin, UserLoggedActivity.class);
	}

	@Test
	public void registerChecksItsFieldsAndRefusesAKnownEmail() throws Exception {
		String email = "dup" + tag + "@example.com";
		// A row with the same e-mail exists before the form is sent, so only the last, otherwise
		// valid, attempt reaches the duplicate check.
		newWooguest(email, email, "pw", 2);
		fillRegister("", email, "pw", "pw");
		// Empty fields, a malformed e-mail and mismatched passwords are refused locally, so the
		// latest toast can be read at once; the duplicate needs a server round trip and is
		// awaited.
		assertEquals(text(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		fillRegister("Eva", "dup" + tag + "@example", "pw", "pw");
		assertEquals(text(R.string.error_email), ShadowToast.getTextOfLatestToast());
		fillRegister("Eva", email, "pw", "other");
		assertEquals(text(R.string.error_passwords), ShadowToast.getTextOfLatestToast());
		EmailRegisterActivity register = fillRegister("Eva", email, "pw", "pw");
		awaitToast(text(R.string.register_error_already_exists));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		String email = "log" + tag + "@example.com";
		ParseObject po = newWooguest(email, email, "secret", 2);
		EmailLoginActivity emailLogin = logIn(email, "secret");
		awaitNext(emailLogin, "logged in");
		opened(emailLogin, UserLoggedActivity.class);
		assertEquals(po.getObjectId(), storedUser().parseId);
		assertEquals(email, storedUser().email);

		emailLogin = logIn(email, "wrong");
		// A wrong password ends in the error toast with no next screen.
		awaitToast(text(R.string.login_error));
		assertNull(shadowOf(emailLogin).getNextStartedActivity());
		logIn("log" + tag + "@example", "secret");
		// The malformed address is refused before any request, so no waiting is needed.
		assertEquals(text(R.string.error_email), ShadowToast.getTextOfLatestToast());
	}

	// ---- 6. legal texts

	@Test
	public void legalTextsLoadTheirThreePagesFromAssets() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_legal_conditions);
		LegalActivity legal = next(login, LegalActivity.class);
		WebView web = (WebView) legal.findViewById(R.id.activity_about_legal_webview);
		// The privacy page loads first by default; each button then swaps the page in the same
		// WebView.
		assertEquals("file:///android_asset/legal/privacy.html", shadowOf(web).getLastLoadedUrl());
		click(legal, R.id.activity_about_legal_middle_button);
		assertEquals("file:///android_asset/legal/community.html", shadowOf(web).getLastLoadedUrl());
		click(legal, R.id.activity_about_legal_right_button);
		assertEquals("file:///android_asset/legal/cookies.html", shadowOf(web).getLastLoadedUrl());
		// The button selection follows the page shown: only the right one is selected after
		// cookies loads.
		assertTrue(legal.findViewById(R.id.activity_about_legal_right_button).isSelected());
		assertFalse(legal.findViewById(R.id.activity_about_legal_left_button).isSelected());
		for (String page : new String[] { "privacy", "community", "cookies" }) {
			// `read()` returns -1 at end of stream, so an empty asset fails this check as well as
			// a missing one.
			assertTrue(legal.getAssets().open("legal/" + page + ".html").read() > 0);
		}
	}

	// ---- 7. guest, then log in from the wall

	@Test
	public void guestReadsTheWallLogsInFromItsLoginBarPostsAndLogsOut() throws Exception {
		// The fixed position is what lets the wall later show Barcelona as its city.
		WallJobsTest.location(41.39, 2.17);
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_cancel);
		// The wall is built from the intent the login screen launched, and `setup()` takes it
		// through create, start and resume.
		ActivityController<MainActivity> wall = Robolectric.buildActivity(MainActivity.class, opened(login, MainActivity.class)).setup();
		assertNull(storedUser());
		assertEquals(View.VISIBLE, wall.get().findViewById(R.id.main_btn_login).getVisibility());

		click(wall.get(), R.id.main_btn_login);
		Intent toLogin = openedForResult(wall.get());
		// Login opened from the wall carries typewelcome 3, which changes how it ends after
		// sign-in.
		assertEquals(3, toLogin.getIntExtra("typewelcome", 0));
		String gId = "gpwall" + tag;
		login = signInWithGoogle(gId, toLogin);
		assertTrue(Screens.visibleTexts(login).contains(text(R.string.register_wooguests_screen)));
		// From the wall, login finishes with RESULT_OK instead of opening the welcome screen.
		Screens.await("login back to the wall", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(prefs().getBoolean("tolkuUserExist", false));
		// The wall is paused and stopped before the result arrives and restarted after, following
		// the order the platform uses when returning from a started-for-result screen.
		wall.pause().stop();
		shadowOf(wall.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
		wall.restart().start().resume();
		assertEquals(gId, storedUser().id);
		// Once logged in, the login bar is hidden and the send bar is shown.
		assertEquals(View.INVISIBLE, wall.get().findViewById(R.id.main_btn_login).getVisibility());
		assertEquals(View.VISIBLE, wall.get().findViewById(R.id.main_ll_send).getVisibility());

		Screens.await("the wall's city", () -> "Barcelona, Spain".equals(textOf(wall.get(), R.id.main_autocomp_city)));
		WallJobsTest.send(wall.get(), "hola " + tag);
		// Exactly one post must match, both by its text and by the author row for the Google id.
		Screens.await("the post stored", () -> new ParseQuery<ParseObject>("Woomessage").whereEqualTo("message", "hola " + tag)
				.whereEqualTo("wooguest", wooguest("woooid", gId)).count() == 1);
		logOut(wall.get());
	}

	// ---- 8. welcome screen

	@Test
	public void welcomeSetsThePhotoAndRegistersTheUser() throws Exception {
		String fbId = "fbwelcome" + tag;
		storeUser(fbId, fbId + "@example.com", 0);
		UserLoggedActivity welcome = start(UserLoggedActivity.class);
		assertTrue(Screens.visibleTexts(welcome).contains("Fb"));
		assertTrue(Screens.visibleTexts(welcome).contains(text(R.string.another_moment)));

		// Picking a photo shows the confirmation text and uploads it as `profileImage` before the
		// gray button is tapped.
		takePhoto(welcome, R.id.user_logged_iv_profile);
		assertTrue(Screens.visibleTexts(welcome).contains(text(R.string.login_nice_picture)));
		Screens.await("profile photo on the server", () -> {
			ParseObject po = wooguest("woooid", fbId);
			// The row is checked for null because it can be missing until the upload has saved it.
			return po != null && po.getParseFile("profileImage") != null;
		});

		click(welcome, R.id.user_logged_btn_gray);
		awaitNext(welcome, "registered with Tolku");
		Intent edit = opened(welcome, ProfileEditActivity.class);
		// `from_profile` false marks the first-login path through the profile form.
		assertFalse(edit.getBooleanExtra("from_profile", true));
		assertTrue(prefs().getBoolean("tolkuUserExist", false));
		assertNotNull(new ParseQuery<ParseObject>("TolkuUser").whereEqualTo("userId", fbId).getFirst());
	}

	// ---- 9. first-login profile

	@Test
	public void firstLoginProfileSavesCityAndCountryThenOpensTheWall() throws Exception {
		String email = "first" + tag + "@example.com";
		// Another account already holds the alias typed first, so the first tap on start must
		// collide.
		ParseObject other = newWooguest("other" + tag, "other" + tag + "@example.com", null, 2);
		other.put("alias", "taken" + tag);
		other.save();
		ParseObject po = newWooguest(email, email, "pw", 2);
		// The device user is built from the server row, so the form fills from the server values
		// awaited below.
		storeUser(User.createUserFromParse(po));

		Intent intent = new Intent(app, ProfileEditActivity.class).putExtra("from_profile", false);
		ProfileEditActivity edit = start(ProfileEditActivity.class, intent);
		Screens.await("the form filled", () -> "Ana".equals(textOf(edit, R.id.profile_edit_et_name)));
		typeKeys(edit, R.id.profile_edit_et_alias, "taken" + tag);
		click(edit, R.id.profile_edit_et_age);
		Passports.pickDate(new GregorianCalendar(1990, Calendar.MAY, 20).getTime());
		click(edit, R.id.profile_edit_bt_female);
		pickCity(edit, R.id.profile_edit_actv_city, "Amsterd", "Amsterdam, Netherlands");
		click(edit, R.id.profile_edit_bt_start);
		awaitToast(text(R.string.login_alias_already_exists));

		// The rejected alias is cleared before typing the free one; typing alone would append to
		// it.
		clear(edit, R.id.profile_edit_et_alias);
		typeKeys(edit, R.id.profile_edit_et_alias, "free" + tag);
		click(edit, R.id.profile_edit_bt_start);
		awaitNext(edit, "profile saved");
		opened(edit, MainActivity.class);
		assertTrue(prefs().getBoolean("loginCompleted", false));
		ParseObject saved = wooguest("email", email);
		assertEquals("free" + tag, saved.getString("alias"));
		// Gender 2 follows the female button; the complete-profile test expects 1 after the male
		// button.
		assertEquals(2, saved.getInt("gender"));
		assertNotNull(saved.getDate("birthDate"));
		ParseObject city = saved.getParseObject("city").fetch();
		assertEquals("CITY_AMSTERDAM_NL", city.getString("wooid"));
		assertNotNull(city.getParseObject("country").fetch().getString("wooid"));
		// The stored user also gets the city's country, not only the server row.
		assertEquals("NL", storedUser().city.country.id);
	}

	// ---- 10. complete profile

	@Test
	public void completeProfilePostsTheNewUserOnItsCityWall() throws Exception {
		String email = "complete" + tag + "@example.com";
		// With a user already stored, the help screen's login button leads to profile completion
		// rather than the login screen.
		storeUser("fbcomplete" + tag, email, 0);
		HelpActivity help = start(HelpActivity.class);
		click(help, R.id.help_btn_login);
		LoginCompletedActivity complete = next(help, LoginCompletedActivity.class);

		click(complete, R.id.user_logged_btn_green);
		// An empty form is refused locally, with the toast shown at once.
		assertEquals(text(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		click(complete, R.id.user_logged_et_age);
		Passports.pickDate(new GregorianCalendar(1985, Calendar.JANUARY, 2).getTime());
		click(complete, R.id.user_logged_bt_male);
		takePhoto(complete, R.id.user_logged_iv_profile); // the photo keeps the fields filled in
		pickCity(complete, R.id.user_logged_actv_city, "Lisb", "Lisbon, Portugal");
		click(complete, R.id.user_logged_btn_green);
		awaitNext(complete, "profile completed");
		opened(complete, MainActivity.class);
		assertTrue(prefs().getBoolean("loginCompleted", false));

		ParseObject saved = wooguest("email", email);
		assertEquals(1, saved.getInt("gender"));
		assertNotNull(saved.getDate("birthDate"));
		assertNotNull(saved.getParseFile("profileImage"));
		ParseObject post = new ParseQuery<ParseObject>("Woomessage").whereEqualTo("wooguest", saved).include("city").getFirst();
		// Completing the profile posts this fixed marker message on the wall of the chosen city.
		assertEquals("#*#REGISTERED#*#", post.getString("message"));
		assertEquals("CITY_LISBON_PT", post.getParseObject("city").getString("wooid"));
	}

	// ---- 11. log out

	@Test
	public void logOutFromTheProfileMenuReturnsToLogin() throws Exception {
		String email = "out" + tag + "@example.com";
		// Signing in and setting both flags lets the wall open as a fully logged-in user.
		Passports.signIn(newWooguest(email, email, "pw", 2));
		prefs().edit().putBoolean("loginCompleted", true).putBoolean("tolkuUserExist", true).commit();

		logOut(start(MainActivity.class));
	}

	/** Logs out from the wall's profile menu; the login screen opens and the account is gone from the device. */
	private void logOut(MainActivity wall) {
		shadowOf(wall).clickMenuItem(R.id.action_profile);
		// The profile screen is opened for result; its result, handed back to the wall, is what
		// makes the wall open login.
		Intent toProfile = openedForResult(wall);
		PassportProfileActivity profile = start(PassportProfileActivity.class, toProfile);
		shadowOf(profile).clickMenuItem(R.id.action_logout);
		Screens.await("logged out", profile::isFinishing);
		shadowOf(wall).receiveResult(toProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		LoginActivity login = next(wall, LoginActivity.class);

		assertNull(storedUser());
		SharedPreferences prefs = prefs();
		// The defaults passed are the opposite of the expected values, so a flag that is still set
		// fails as well as one that is still true.
		assertFalse(prefs.getBoolean("loginCompleted", true));
		assertFalse(prefs.getBoolean("tolkuUserExist", true));
		assertNull(prefs.getString("tolkuIdUserLogged", null));
		// Logout also drops the user from the Parse installation.
		assertNull(ParseInstallation.getCurrentInstallation().get("objectIdUser"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcome_btn_login_facebook).getVisibility());
	}
}
