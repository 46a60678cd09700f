/*
 * Launch screen that waits for the splash delay, then opens exactly one next screen and finishes
 * itself. The choice reads two flags from the default shared preferences and the user stored under
 * the key "user".
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.selralia.woootrip.models.User;

import java.io.IOException;

/**
 * The launcher: shows the splash for TIME_SPLASH_SCREEN, then the onboarding until HelpActivity
 * has stored "showhelp". After that, a user stored on the device whose first-login profile is not
 * done ("loginCompleted") goes to LoginCompletedActivity, and anyone else to the wall.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The Runnable runs on the main thread after the delay. If loading the stored user throws,
		// the wall stays as the next screen.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
				Class<?> next = HelpActivity.class;
				if (preferences.getBoolean(Constants.SHARED_PREFERENCES.SHOW_HELP, false)) {
					next = MainActivity.class;
					try {
						// Example: with help already shown, a stored user and no login-completed
						// flag, LoginCompletedActivity opens; with no stored user, the wall opens.
						if (User.load(SplashActivity.this, "user") != null
								&& !preferences.getBoolean(Constants.SHARED_PREFERENCES.IS_LOGIN_COMPLETED, false)) {
							next = LoginCompletedActivity.class;
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				startActivity(new Intent(SplashActivity.this, next));
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}
		}, Constants.TIME_SPLASH_SCREEN);
	}
}
