/*
 * Runs the app from its splash screen under Robolectric and prints each screen's visible texts.
 * The splash is built and printed, and the main looper is idled for the splash time. Then each
 * started intent is followed: its activity is built, idled and printed, until a screen starts
 * nothing.
 */
package com.selralia.woootrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The program's start under Robolectric (README: the start command), not one of the tests:
 * creates MainApplication and the launcher as Android would, lets the splash run its time and
 * prints the visible texts of each screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		// Advancing the main looper by the splash time lets work the splash delayed by that long
		// run.
		ShadowLooper.idleMainLooper(Constants.TIME_SPLASH_SCREEN, TimeUnit.MILLISECONDS);
		Intent next;
		// Each pass asks the screen just built what it started, so the chain ends at the first
		// screen that opens no other.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
			ShadowLooper.idleMainLooper();
			print(screen);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The class comes from the intent's component name; a name with no class becomes an
			// IllegalStateException.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : Screens.visibleTexts(screen)) System.out.println("   " + text);
	}
}
