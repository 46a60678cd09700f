/*
 * Builds the splash screen, runs its launch delay, and checks which screen it starts next. Each
 * test changes one stored preference or the saved user between two calls to nextScreen and expects
 * a different destination.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selralia.woootrip.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class LauncherTest extends AppTest {

	/**
	 * Each call builds a fresh splash activity, so preferences committed between calls are read
	 * anew.
	 */
	private String nextScreen() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by the splash time lets the delayed launch run. Without it no
		// activity has been started yet, and getNextStartedActivity would give nothing to read.
		ShadowLooper.idleMainLooper(Constants.TIME_SPLASH_SCREEN, TimeUnit.MILLISECONDS);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunShowsOnboardingThenTheWall() {
		assertEquals(HelpActivity.class.getName(), nextScreen());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showhelp", true).commit();
		assertEquals(MainActivity.class.getName(), nextScreen());
	}

	@Test
	public void aStoredUserWhoLeftTheFirstLoginProfileGoesToCompleteIt() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("showhelp", true).commit();
		// A User saved under "user" while "loginCompleted" is unset sends the launcher to the
		// completion screen instead of the wall.
		new User().save(RuntimeEnvironment.getApplication(), "user");
		assertEquals(LoginCompletedActivity.class.getName(), nextScreen());

		prefs.edit().putBoolean("loginCompleted", true).commit();
		assertEquals(MainActivity.class.getName(), nextScreen());
	}
}
