package com.selralia.woootrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

/**
 * The launcher: shows the splash for TIME_SPLASH_SCREEN, then the onboarding until HelpActivity
 * has stored "showhelp", and the wall once it has.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean helpShown = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this)
						.getBoolean(Constants.SHARED_PREFERENCES.SHOW_HELP, false);
				startActivity(new Intent(SplashActivity.this, helpShown ? MainActivity.class : HelpActivity.class));
				finish();
			}
		}, Constants.TIME_SPLASH_SCREEN);
	}
}
