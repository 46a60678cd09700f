/*
 * Shared helpers for tests that need server rows and device services. They provide travellers and
 * cities saved to the Parse backend, a signed-in user, a fake media store and camera app, and
 * small drivers for dialogs, popups and the next screen. guest makes a Wooguest row linked to a
 * City that city and row find or create; signIn then stores that traveller as the app's "user" and
 * registers it for chat before returning. mediaInstalled must run before shoot or pick, since both
 * rely on the Media provider and its static PATHS map, which mediaInstalled clears. Several
 * helpers idle the main looper so a screen has made its request or shown its result before the
 * next step.
 */
package com.selralia.woootrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.woootrip.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

/** Travellers, their photos and the device's camera and gallery, for the profile and travel tests. */
public class Passports {

	/**
	 * Image bytes used for every uploaded photo and every file written here.
	 */
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

	static String tag() {
		// Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text never starts with a
		// minus sign.
		return Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
	}

	/** A row saved on the server with these fields (name, value, ...; null values left out). */
	static ParseObject save(String cls, Object... fields) throws ParseException {
		ParseObject po = new ParseObject(cls);
		// Fields come as name and value pairs, and a null value leaves the field unset.
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] != null) po.put((String) fields[i], fields[i + 1]);
		po.save();
		return po;
	}

	/** The City row the app's queries find for that place id (with its Country), made if none. */
	static ParseObject city(String placeId, String name, String code, String countryName) throws ParseException {
		// The Country is found or made first so that a new City can point to it; a Country row
		// gets no country field because its null is skipped.
		return row("City", placeId, name, row("Country", code, countryName, null));
	}

	static ParseObject row(String cls, String wooid, String name, ParseObject country) throws ParseException {
		// Looks rows up by wooid, so repeated calls, across tests and runs, reuse the same row
		// instead of adding duplicates.
		List<ParseObject> found = ParseQuery.getQuery(cls).whereEqualTo("wooid", wooid).setLimit(1000).find();
		return found.isEmpty() ? save(cls, "wooid", wooid, "name", name, "country", country) : found.get(0);
	}

	/** A Wooguest with the fields User.createUserFromParse reads, as register and the profile save leave it. */
	static ParseObject guest(String name, String alias, ParseObject city) throws ParseException {
		// Lowercased name plus a random tag, e.g. "ana-" followed by the tag, makes the woooid and
		// email unique per call.
		String id = name.toLowerCase(Locale.US) + "-" + tag();
		// showAlias is true exactly when an alias is given, and the birth date is 31 years before
		// today, matching age 31.
		return save("Wooguest", "woooid", id, "email", id + "@mail.test", "password", com.selralia.woootrip.conn.parse.ParseConnManager.hashPassword("secret"), "registerType", 2, "name", name,
				"lastname", "Tester", "alias", alias, "showAlias", alias != null, "gender", 2, "age", 31, "birthDate", yearsAgo(31, 0),
				"status", name + " travels light", "plantype", "Party", "city", city);
	}

	/** The traveller signed in as the app's login leaves one: "user" stored, registered in the chat. */
	static ParseObject signIn(ParseObject guest) throws IOException {
		User user = User.createUserFromParse(guest);
		user.save(RuntimeEnvironment.getApplication(), "user");
		final String[] result = new String[1];
		// Registration reports back through a callback; the one-slot array carries "ok" or the
		// error message out of it.
		Tolku.registerNewUser(RuntimeEnvironment.getApplication(), user.id, user.getUserName(), new LoginCallback() {
			public void loginCorrect() {
				result[0] = "ok";
			}

			public void error(int idError, String message) {
				result[0] = message;
			}
		});
		Screens.await("the chat registration", () -> result[0] != null);
		// Any registration error fails the calling test with its message.
		if (!"ok".equals(result[0])) throw new AssertionError(result[0]);
		return guest;
	}

	static ParseObject barcelona() throws ParseException {
		return city("CITY_BARCELONA_ES", "Barcelona", "ES", "Spain");
	}

	static ParseObject madrid() throws ParseException {
		return city("CITY_MADRID_ES", "Madrid", "ES", "Spain");
	}

	/** The traveller of most tests, signed in. */
	static ParseObject lena() throws Exception {
		return signIn(guest("Lena", "lenaontour", madrid()));
	}

	/** Today's day and month, years back, plus some days. */
	static Date yearsAgo(int years, int plusDays) {
		Calendar c = Calendar.getInstance();
		// Years are taken off first, then days added; years 31 and plusDays 0 give today's day and
		// month 31 years back.
		c.add(Calendar.YEAR, -years);
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		return c.getTime();
	}

	static Date daysFromNow(int days) {
		return yearsAgo(0, days);
	}

	static ParseFile image(String name) throws ParseException {
		ParseFile file = new ParseFile(name, PNG);
		file.save();
		return file;
	}

	static ParseObject profilePhoto(ParseObject guest) throws ParseException {
		return save("ProfilePhotos", "userId", guest.getObjectId(), "photo", image("wall.png"));
	}

	static File write(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(PNG);
		out.close();
		return file;
	}

	/** The device's media store (gallery picks, files handed to the camera) and a camera app. */
	static void mediaInstalled() {
		Media.PATHS.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Shoot";
		// Registers an activity for the image capture intent so the app finds a camera to launch;
		// that activity is never run.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** The camera app takes the photo the screen asked for into the file it named. */
	static void shoot(Activity screen) throws IOException {
		// Lets the screen post its capture request before it is read.
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// The same intent also sits in the started-activities queue; it is removed only when it is
		// next there, so later next-screen checks do not see it.
		if (shadowOf(screen).peekNextStartedActivity() == asked.intent) shadowOf(screen).getNextStartedActivity();
		Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A file Uri gives the path directly; otherwise the Uri's last segment is a row id handed
		// out by Media's scan_file and is looked up in PATHS.
		write(new File("file".equals(output.getScheme()) ? output.getPath() : Media.PATHS.get(output.getLastPathSegment())));
		// No data intent is returned, since the photo is already in the file the screen named.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	/** The gallery returns a picked image: a media store row, named by a documents Uri. */
	static void pick(Activity screen) throws IOException {
		// The picked file is written and registered in Media first, so the id in the documents Uri
		// resolves when the app queries the store.
		String id = Media.add(write(File.createTempFile("pick", ".png", screen.getCacheDir())).getPath());
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// A documents Uri under the media documents authority with document id "image:" plus the
		// row id.
		Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** Image files by row id; scan_file adds one, as the platform asks for a camera's file Uri. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that test code and the provider instance share it; mediaInstalled clears it.
		 */
		static final Map<String, String> PATHS = new HashMap<String, String>();

		static String add(String path) {
			// Entries are only removed by clear, so size plus one is always a fresh id: the first
			// add gives "1".
			String id = Integer.toString(PATHS.size() + 1);
			PATHS.put(id, path);
			return id;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method))
				out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(add(arg))));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// The first selection argument is taken as the row id; an unknown id gives an empty
			// cursor with only the DATA column.
			if (PATHS.containsKey(args[0])) rows.addRow(new Object[] { PATHS.get(args[0]) });
			return rows;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Waits until the background tasks are done and their results are on screen. */
	static void settle() {
		// AsyncTask's shared pool counts as done when no task runs and none is queued; the looper
		// then runs so results posted back to the main thread reach the screen.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Screens.await("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		ShadowLooper.idleMainLooper();
	}

	/** Sets the date on the date picker dialog shown last and confirms it. */
	static void pickDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Runs the looper so the dialog requested by the last action is showing.
		ShadowLooper.idleMainLooper();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, as updateDate expects, so the value passes through
		// unchanged.
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the item with that title in the popup menu shown last (a row's options). */
	static void clickPopupItem(String title) {
		// A popup is not in the activity's view tree, so the window manager's private mViews list
		// of root views is read, and the last one is taken as the popup.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		ListView items = find(windows.get(windows.size() - 1), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by toString, so the adapter's items must print as their titles.
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View view, Class<V> cls) {
		if (cls.isInstance(view)) return (V) view;
		// Depth-first search that returns the first match in pre-order, or null; views that are
		// not ViewGroups have no children to visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	/** The screen the activity started last, run as Android would run it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Loads the class named in the intent and builds it with that intent through setup, so the
		// new screen sees the extras; the intent is taken off the started queue.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}
}
