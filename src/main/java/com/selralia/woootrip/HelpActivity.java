/*
 * Runs a four-page onboarding carousel. The pager shows the backgrounds, and each page selection
 * reaches the indicator's listener, which calls animate to swap in that page's title, subtitle and
 * phone image, spring them into place and recolor the login button. The city image is shown only
 * while the last page is on screen. The login button stores the "showhelp" flag, then opens
 * LoginCompletedActivity if a User saved under "user" can be loaded and LoginActivity otherwise;
 * the "from_profile" extra hides this button.
 */
package com.selralia.woootrip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.woootrip.adapters.ScreenSlidePagerAdapter;
import com.selralia.woootrip.models.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;

public class HelpActivity extends FragmentActivity {

	private FragmentStatePagerAdapter adapter;

	private ViewPager viewPager;

	/**
	 * The four arrays are parallel and indexed by page number, so a page added here needs an entry
	 * in each of them.
	 */
	private Integer[] imageBackground = { R.drawable.bkg_onboard1,
			R.drawable.bkg_onboard2, R.drawable.bkg_onboard1,
			R.drawable.bkg_onboard2 };

	private Integer[] imageArray = { R.drawable.img_onboarding_1,
			R.drawable.img_onboarding_2, R.drawable.img_onboarding_3,
			R.drawable.img_onboarding_4 };

	private Integer[] titleIdArray = { R.string.onboard1, R.string.onboard2,
			R.string.onboard3, R.string.onboard4 };

	private Integer[] subtitleIdArray = { R.string.subonboard1,
			R.string.subonboard2, R.string.subonboard3, R.string.subonboard4 };

	private Button btnLogin;
	private TextView tvTitle;
	private TextView tvSubtitle;
	private ImageView ivPhone;
	private RelativeLayout rlParent;
	private ImageView ivCity;
	private Animation animationTitleIn;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.HelpActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		animationTitleIn = AnimationUtils.loadAnimation(this,
				R.anim.help_title_in);

		btnLogin = (Button) findViewById(R.id.help_btn_login);
		tvTitle = (TextView) findViewById(R.id.help_tv_title);
		tvSubtitle = (TextView) findViewById(R.id.help_tv_subtitle);
		ivPhone = (ImageView) findViewById(R.id.help_iv_phone);
		rlParent = (RelativeLayout) findViewById(R.id.help_rl_parent);
		ivCity = (ImageView) findViewById(R.id.help_iv_city);

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(HelpActivity.this);

				// commit writes the flag synchronously, before the next screen starts.
				pref.edit().putBoolean("showhelp", true).commit();

				User user = null;
				// A load that throws leaves user null, which routes to the login screen.
				try {
					user = (User) User.load(HelpActivity.this,
							"user");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (user != null) {
					
					startActivity(new Intent(HelpActivity.this,
							LoginCompletedActivity.class));
					finish();

				} else {
					startActivity(new Intent(HelpActivity.this,
							LoginActivity.class));
					finish();
				}

			}
		});

		// The pager adapter receives only the backgrounds; titles, subtitles and phone images are
		// applied outside the pager by animate.
		adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
				imageBackground, R.layout.item_vp_help);
		viewPager = (ViewPager) findViewById(R.id.help_vp);
		viewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_ALL_CACHES);
		viewPager.setAdapter(adapter);

		// Bind the indicator to the pager
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.help_indicator);
		titleIndicator.setViewPager(viewPager);
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

				// position is the leftmost page on screen, so the image shows on the last page and
				// hides as soon as the user swipes back toward page 2. While position is 3, each
				// scroll callback reloads and restarts the fade-in.
				if (position == 3) {
					ivCity.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(
							HelpActivity.this, R.anim.anim_fadein);
					ivCity.startAnimation(anim);
				} else {
					ivCity.setVisibility(View.INVISIBLE);
				}

			}

			@Override
			public void onPageSelected(int position) {

				animate(position);

				// Even pages get the dark blue button, odd pages the green one.
				switch (position) {

				case 0:
					btnLogin.setBackgroundResource(R.drawable.states_dark_blue);
					break;

				case 1:
					btnLogin.setBackgroundResource(R.drawable.states_green);
					break;

				case 2:
					btnLogin.setBackgroundResource(R.drawable.states_dark_blue);
					break;

				case 3:
					btnLogin.setBackgroundResource(R.drawable.states_green);
					break;

				default:
					break;
				}

			}
		});

		// The pager reports no selection for its starting page, so page 0 is passed to the
		// indicator by hand, which passes it on to the listener above to set the first title,
		// image and button color.
		titleIndicator.onPageSelected(0);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null
				&& bundle.containsKey("from_profile")) {

			findViewById(R.id.help_btn_login).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * page must be 0 to 3, the range of the arrays. The springs are new on each call, so they
	 * start from 0 and the animation replays in full.
	 */
	public void animate(int page) {

		tvTitle.setText(getResources().getString(titleIdArray[page]));
		tvSubtitle.setText(getResources().getString(subtitleIdArray[page]));
		ivPhone.setImageResource(imageArray[page]);

		tvTitle.startAnimation(animationTitleIn);

		SpringSystem springSystemScale = SpringSystem.create();
		Spring springScale = springSystemScale.createSpring();
		// Low friction lets the spring overshoot before settling at 1.
		springScale.getSpringConfig().tension = 120.0;
		springScale.getSpringConfig().friction = 4.0;

		springScale.addListener(new SimpleSpringListener() {
			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onSpringUpdate(Spring spring) {
				// You can observe the updates in the spring
				// state by asking its current value in onSpringUpdate.
				float value = (float) spring.getCurrentValue();
				// Maps spring value 0 to scale 0.75 and value 1 to full size; midway, 0.5 gives
				// 0.875.
				float s = 0.75f + (1f - 0.75f) * value;

				// Values within 0.01 of 1 snap to exactly 1, so small leftover oscillation does
				// not show.
				if (s >= 0.99f && s <= 1.0f || s >= 1.0f && s <= 1.01f) {
					s = 1.0f;
				}

				// setScaleX and setScaleY are called only above API level 11.
				if (android.os.Build.VERSION.SDK_INT > 11) {
					ivPhone.setScaleX(s);
					ivPhone.setScaleY(s);
				}
			}
		});

		// Moving the end value from 0 to 1 starts the animation.
		springScale.setEndValue(1);

		SpringSystem springSystemTranslate = SpringSystem.create();
		Spring springTranslate = springSystemTranslate.createSpring();
		springTranslate.getSpringConfig().tension = 120.0;
		springTranslate.getSpringConfig().friction = 6.0;

		springTranslate.addListener(new SimpleSpringListener() {
			@SuppressLint("NewApi")
			@Override
			public void onSpringUpdate(Spring spring) {
				// You can observe the updates in the spring
				// state by asking its current value in onSpringUpdate.
				float value = (float) spring.getCurrentValue();
				float s = value;

				if (s >= 0.96f && s <= 1.0f || s >= 1.0f && s <= 1.04f) {
					s = 1.0f;
				}

				// At value 0 the title sits 50 pixels lower and rises to its place as the value
				// reaches 1; value 0.5 gives 25. Values within 0.04 of 1 are snapped, but a larger
				// overshoot such as 1.1 briefly lifts the title 5 pixels above its place.
				float translationY = (1.0f - s) * 50.0f;

				if (android.os.Build.VERSION.SDK_INT > 11) {
					tvTitle.setTranslationY(translationY);
				}
			}
		});

		springTranslate.setEndValue(1);
	}

}
