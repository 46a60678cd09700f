/*
 * Base for the Robolectric tests. After each test it waits until the app's AsyncTask work has
 * stayed quiet, then resets Parse, so the next test's fresh application starts clean.
 */
package com.selralia.woootrip;

import android.os.AsyncTask;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** The tests' common ground: the app under Robolectric, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Lets the screens' background work end, then resets Parse for the next test's application. */
	@After
	public void resetParse() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Ends only after three rounds in a row find no active pool thread; a busy round sets the
		// count back to 0, so quiet, busy, quiet, quiet, quiet takes five rounds.
		for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0) {
			CountDownLatch done = new CountDownLatch(1);
			// The serial executor runs its tasks one after another, so this marker counts down
			// only after every task queued there before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			Screens.await("background tasks", () -> done.getCount() == 0 && pool.getActiveCount() == 0);
			// The pause between rounds gives work that a finishing task starts time to show as
			// active.
			Thread.sleep(100);
		}
		// Reset comes last, when no background work can still reach Parse.
		ParseReset.reset();
	}
}
