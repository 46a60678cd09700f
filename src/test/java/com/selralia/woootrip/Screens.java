/*
 * await drains the main looper in a polling loop, and the conditions it is given are often built
 * on visibleTexts, which walks the view tree from the window's decor view.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reads a screen as a person sees it, and waits for what the app does in the background. */
public class Screens {

	/** The texts of the shown TextViews of the screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view ends the walk, so its children are skipped even when they are VISIBLE
		// themselves.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are dropped, so "" never appears in the list.
			if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	/**
	 * Runs the main looper until the condition holds (network calls and background tasks post
	 * their results there), failing after 20 seconds.
	 */
	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				// A condition that throws fails the test at once, through the catches below,
				// instead of being retried; the deadline is checked only after a false result,
				// every 50 ms.
				if (Boolean.TRUE.equals(condition.call())) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
