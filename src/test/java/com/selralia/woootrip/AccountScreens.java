package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.ILocationManager;
import android.location.provider.IGeocodeCallback;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import com.selralia.woootrip.models.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** What the account tests share: the user's hands on the account screens, and the backend's answers. */
public abstract class AccountScreens extends AppTest {

	protected final String tag = UUID.randomUUID().toString().substring(0, 8);
	protected final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signNobodyIn() {
		LoginButton.setAccount(null);
		Session.setActiveSession(null);
		PlusClient.setAccount(null, null);
	}

	@After
	public void signOut() {
		signNobodyIn();
	}

	// ---- screens

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** The intent of the screen the activity opened, checked to be of that class. */
	protected static Intent opened(Activity from, Class<? extends Activity> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen opened from " + from.getClass().getSimpleName(), intent);
		assertEquals(intent.toString(), cls.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The intent of the screen the activity opened for a result. */
	protected static Intent openedForResult(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		if (shadowOf(from).peekNextStartedActivity() == intent) shadowOf(from).getNextStartedActivity();
		return intent;
	}

	/** The screen the activity opened, run as the app runs it. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		return start(cls, opened(from, cls));
	}

	protected static void awaitNext(final Activity from, String what) {
		Screens.await(what, () -> shadowOf(from).peekNextStartedActivity() != null);
	}

	protected static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types key by key, as the input filters see a keyboard. */
	protected static void typeKeys(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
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
		Screens.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected User storedUser() {
		try {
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
		return new ParseQuery<ParseObject>("Wooguest").whereEqualTo(key, value).getFirst();
	}

	protected static ParseObject newWooguest(String woooid, String email, String password, int registerType) throws Exception {
		ParseObject po = new ParseObject("Wooguest");
		po.put("woooid", woooid);
		po.put("name", "Ana");
		po.put("lastname", "Known");
		po.put("email", email);
		if (password != null) po.put("password", password);
		po.put("registerType", registerType);
		po.save();
		return po;
	}

	// ---- sign-in

	protected LoginActivity signInWithFacebook(final String id, final String email) {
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
					public String getUrl() { return "http://127.0.0.1:1/photo.jpg?sz=50"; }
				};
			}
		}, id + "@example.com");
		LoginActivity login = start(LoginActivity.class, intent.setClass(app, LoginActivity.class));
		click(login, R.id.welcome_btn_login_google);
		return login;
	}

	protected EmailRegisterActivity fillRegister(String name, String email, String password, String repeat) {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_mail_register);
		EmailRegisterActivity register = next(login, EmailRegisterActivity.class);
		type(register, R.id.email_register_et_name, name);
		type(register, R.id.email_register_et_lastname, "Reg");
		type(register, R.id.email_register_et_mail, email);
		type(register, R.id.email_register_et_password, password);
		type(register, R.id.email_register_et_repeat_password, repeat);
		click(register, R.id.email_register_btn_done);
		return register;
	}

	protected EmailLoginActivity logIn(String email, String password) {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.welcome_btn_already_registered);
		EmailLoginActivity emailLogin = next(login, EmailLoginActivity.class);
		type(emailLogin, R.id.email_login_et_mail_username, email);
		type(emailLogin, R.id.email_login_et_password, password);
		click(emailLogin, R.id.email_login_btn_done);
		return emailLogin;
	}

	// ---- profile forms

	/** Taps the photo, chooses the camera, and answers as a camera app that took a picture. */
	protected void takePhoto(Activity a, int photoId) throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(a, photoId);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent capture = openedForResult(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** The device's media scanner, which Android asks to turn a camera intent's file:// output into its own Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/** Taps the age field and sets that day in the date picker. month is 0-based. */
	protected static void pickBirthDate(Activity a, int ageId, int year, int month, int day) {
		click(a, ageId);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the city field and picks that suggestion of the Places replacement. */
	protected static void pickCity(Activity a, int cityId, String typed, String choice) {
		final AutoCompleteTextView city = (AutoCompleteTextView) a.findViewById(cityId);
		city.requestFocus();
		city.setText(typed);
		Screens.await("city suggestions", () -> city.getAdapter().getCount() > 0);
		int position = 0;
		while (!choice.equals(city.getAdapter().getItem(position))) position++;
		if (!city.isPopupShowing()) city.showDropDown();
		ListPopupWindow popup = ReflectionHelpers.getField(city, "mPopup");
		popup.getListView().performItemClick(new View(a), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(choice, city.getText().toString());
	}

	/** Android's Geocoder answers a place name with this one address (the device's geocoding service). */
	protected static void feedGeocoder(String locality, String countryCode, String countryName, double lat, double lng) {
		final Address address = new Address(Locale.ENGLISH);
		address.setLocality(locality);
		address.setCountryCode(countryCode);
		address.setCountryName(countryName);
		address.setLatitude(lat);
		address.setLongitude(lng);
		final ILocationManager service = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
		ILocationManager geocoding = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
				new Class<?>[] { ILocationManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("forwardGeocode")) {
						((IGeocodeCallback) args[1]).onResults(Collections.singletonList(address));
						return null;
					}
					return method.invoke(service, args);
				});
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, geocoding);
	}
}
