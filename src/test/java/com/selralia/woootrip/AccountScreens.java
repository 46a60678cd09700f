/*
 * Gives the account tests a shared way to drive the sign-in, registration and profile screens, and
 * to read or seed what the device and the backend store. Each test begins and ends with no
 * Facebook, session or Google account set. The sign-in helpers first set the account a login
 * button will report, then start LoginActivity and tap that button. Screen helpers follow the
 * intents a screen started: opened checks and pops the next one, next runs it, and click idles the
 * main looper so the tap's posted work is done before the next step. The stored user lives under
 * the key user, and backend rows live in the Wooguest class.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/** What the account tests share: the user's hands on the account screens, and the backend's answers. */
public abstract class AccountScreens extends AppTest {

	/**
	 * Eight characters of a random UUID, new for each test instance, so values built from it
	 * differ between tests.
	 */
	protected final String tag = UUID.randomUUID().toString().substring(0, 8);
	/**
	 * The application of the current test; start, text, prefs and the stored user all go through
	 * it.
	 */
	protected final Context app = RuntimeEnvironment.getApplication();
	/** The photo URL of the Google account signInWithGoogle signs in. */
	protected String googlePhoto = "http://127.0.0.1:1/photo.jpg?sz=50";

	@Before
	public void signNobodyIn() {
		// With all three accounts cleared, a login tap finds nobody unless the test sets an
		// account first.
		LoginButton.setAccount(null);
		Session.setActiveSession(null);
		PlusClient.setAccount(null, null);
	}

	@After
	public void signOut() {
		// Clears the same accounts after the test so none carries into the next one.
		signNobodyIn();
	}

	// ---- screens

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start and resume, so its views are ready when it
		// is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		// The intent names the class itself, as an explicit start would.
		return start(cls, new Intent(app, cls));
	}

	/** The intent of the screen the activity opened, checked to be of that class. */
	protected static Intent opened(Activity from, Class<? extends Activity> cls) {
		// Pops the head of the started queue, so each call checks a different, later start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen opened from " + from.getClass().getSimpleName(), intent);
		// A null component makes the actual name null, which fails against the class name; the
		// intent's text is the failure message.
		assertEquals(intent.toString(), cls.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The intent of the screen the activity opened for a result. */
	protected static Intent openedForResult(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// A start for a result may also be at the head of the plain queue; popping that same
		// object keeps a later opened call from seeing it again.
		if (shadowOf(from).peekNextStartedActivity() == intent) shadowOf(from).getNextStartedActivity();
		return intent;
	}

	/** The screen the activity opened, run as the app runs it. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Checks the class first, then runs that exact intent, so the extras the first screen put
		// in reach the second.
		return start(cls, opened(from, cls));
	}

	protected static void awaitNext(final Activity from, String what) {
		// Waits for a queued start without removing it, so opened or next can still take it.
		Screens.await(what, () -> shadowOf(from).peekNextStartedActivity() != null);
	}

	protected static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so the assert fails for
		// a tap that does nothing.
		assertTrue(a.findViewById(id).performClick());
		// Runs what the tap posted to the main looper before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types key by key, as the input filters see a keyboard. */
	protected static void typeKeys(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		// Appending one character at a time runs the field's input filters on each keystroke; the
		// assert fails if a filter dropped or changed any character.
		for (char c : text.toCharArray()) field.append(String.valueOf(c));
		assertEquals(text, field.getText().toString());
	}

	protected static void clear(Activity a, int id) {
		((EditText) a.findViewById(id)).getText().clear();
	}

	protected static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected String text(int resId) {
		return app.getString(resId);
	}

	protected static void awaitToast(String text) {
		// Only the latest toast counts: an earlier toast with this text does not end the wait once
		// another has replaced it.
		Screens.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected User storedUser() {
		try {
			// Any failure to load, including no stored user, comes back as null instead of an
			// exception.
			return (User) User.load(app, "user");
		} catch (Exception e) {
			return null;
		}
	}

	protected void storeUser(User user) throws Exception {
		user.save(app, "user");
	}

	/** A user as a sign-in stores it. */
	protected void storeUser(String id, String email, int registerType) throws Exception {
		// The names match those signInWithFacebook's account reports, so the stored user looks
		// like one that sign-in made.
		User user = new User();
		user.id = id;
		user.email = email;
		user.name = "Fb";
		user.lastname = "User";
		user.registerType = registerType;
		storeUser(user);
	}

	// ---- the backend

	protected static ParseObject wooguest(String key, Object value) throws Exception {
		// The first Wooguest row whose key equals value.
		return new ParseQuery<ParseObject>("Wooguest").whereEqualTo(key, value).getFirst();
	}

	protected static ParseObject newWooguest(String woooid, String email, String password, int registerType) throws Exception {
		// The password is hashed as the app hashes it before storing, or left null for accounts
		// without one; name and last name are the same for every row made here.
		return Passports.save("Wooguest", "woooid", woooid, "name", "Ana", "lastname", "Known", "email", email, "password", password == null ? null : ParseConnManager.hashPassword(password),
				"registerType", registerType);
	}

	// ---- sign-in

	protected LoginActivity signInWithFacebook(final String id, final String email) {
		// The account the Facebook button will report; the e-mail is reachable only through asMap,
		// under the key email.
		LoginButton.setAccount(new GraphUser() {
			public String getId() { return id; }
			public String getFirstName() { return "Fb"; }
			public String getLastName() { return "User"; }
			public Map<String, Object> asMap() { return Collections.<String, Object>singletonMap("email", email); }
		});
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_login_facebook);
		return login;
	}

	/** Signs in the Google account id (e-mail id@example.com) on the LoginActivity of that intent. */
	protected LoginActivity signInWithGoogle(final String id, Intent intent) {
		// Set before the screen starts so the login tap finds it; the photo URL is read from
		// googlePhoto when asked, so a test can change that field before signing in.
		PlusClient.setAccount(new Person() {
			public String getId() { return id; }
			public Name getName() {
				return new Name() {
					public String getGivenName() { return "Gp"; }
					public String getFamilyName() { return "User"; }
				};
			}
			public Image getImage() {
				return new Image() {
					// nothing answers there: the avatar download fails at once
					public String getUrl() { return googlePhoto; }
				};
			}
		}, id + "@example.com");
		// setClass retargets the caller's intent itself and keeps its extras, so the test chooses
		// what LoginActivity starts with.
		LoginActivity login = start(LoginActivity.class, intent.setClass(app, LoginActivity.class));
		click(login, R.id.welcome_btn_login_google);
		return login;
	}

	protected EmailRegisterActivity fillRegister(String name, String email, String password, String repeat) {
		LoginActivity login = start(LoginActivity.class);
		// The form is reached from the login screen, the same way a user reaches it.
		click(login, R.id.welcome_btn_mail_register);
		EmailRegisterActivity register = next(login, EmailRegisterActivity.class);
		// The last name is always Reg; password and repeat are typed separately so a test can make
		// them differ.
		type(register, R.id.email_register_et_name, name);
		type(register, R.id.email_register_et_lastname, "Reg");
		type(register, R.id.email_register_et_mail, email);
		type(register, R.id.email_register_et_password, password);
		type(register, R.id.email_register_et_repeat_password, repeat);
		// The returned screen lets the test check the errors it shows or what it opened next.
		click(register, R.id.email_register_btn_done);
		return register;
	}

	protected EmailLoginActivity logIn(String email, String password) {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_already_registered);
		EmailLoginActivity emailLogin = next(login, EmailLoginActivity.class);
		// The e-mail goes into the field that also takes a username.
		type(emailLogin, R.id.email_login_et_mail_username, email);
		type(emailLogin, R.id.email_login_et_password, password);
		click(emailLogin, R.id.email_login_btn_done);
		return emailLogin;
	}

	// ---- profile forms

	/** Taps the photo, chooses the camera, and answers as a camera app that took a picture. */
	protected static void takePhoto(Activity a, int photoId) throws Exception {
		// Called before the tap, so the device already has the media apps the photo choice needs.
		Passports.mediaInstalled();
		click(a, photoId);
		// The latest dialog is the one the photo tap opened, and its positive button chooses the
		// camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Passports.shoot(a);
	}

	/** Types into the city field and picks that suggestion of the Places replacement. */
	protected static void pickCity(Activity a, int cityId, String typed, String choice) {
		final AutoCompleteTextView city = (AutoCompleteTextView) a.findViewById(cityId);
		// Focused before the text goes in, as when a user types.
		city.requestFocus();
		city.setText(typed);
		// The wait ends once the adapter holds at least one suggestion.
		Screens.await("city suggestions", () -> city.getAdapter().getCount() > 0);
		int position = 0;
		while (!choice.equals(city.getAdapter().getItem(position))) position++;
		// A row can be clicked only in a shown drop-down, so the drop-down is opened if filtering
		// left it closed.
		if (!city.isPopupShowing()) city.showDropDown();
		// The popup is a private field of the view, read by reflection to reach its list.
		ListPopupWindow popup = ReflectionHelpers.getField(city, "mPopup");
		popup.getListView().performItemClick(new View(a), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// After the click's posted work runs, the field must hold exactly the chosen suggestion.
		assertEquals(choice, city.getText().toString());
	}
}
