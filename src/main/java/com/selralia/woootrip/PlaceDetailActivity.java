/*
 * Shows a single place passed in as a Serializable extra: its name, address, open-now status, yup
 * count and first photo, with a button to add a yup. The activity registers itself as
 * ParseConnManager's callback target, so makeYuupInPlace answers in yuupieMade and
 * getYuupNumWithPlace answers in yuupsReceived, and both dismiss the progress dialog. The place
 * and user are saved to instance state under their class names, and the place is read back in
 * onCreate. Flurry sessions run from onStart to onStop.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class PlaceDetailActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseYuupiesCallbacks {

	private ImageView ivPhoto;
	private TextView tvAroundData, tvAroundName, tvAddress, tvSchedule;
	private Button btnAround;
	private final static String TAG = "PlaceDetailActivity";
	private User user;
	private ProgressDialog pDialog;
	private Places.Place place;
	private ParseConnManager pConnManager;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = false;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys are the class names, matching the lookups in onCreate.
		outState.putSerializable(Places.Place.class.getName(), place);
		outState.putSerializable(User.class.getName(), user);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.PlaceDetailActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.place = (Places.Place) extras.getSerializable(Places.Place.class.getName());
		}
		// Read after the extras, so a restored place overrides the one from the intent.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(Places.Place.class.getName())) {
			place = (Places.Place) savedInstanceState.get(Places.Place.class.getName());
		}

		// finish() does not stop onCreate, so it returns here; super.onCreate() must still be
		// called first, or Android throws SuperNotCalledException.
		if (place == null) {
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
		
		initActionBar(false,true,true, true); 
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_close);
		this.setActivityTitle(place.name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_places_detail);

		try {
			// A failed load is only logged, and the screen stays open.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Registering this activity routes both server replies to the callback methods below.
		pConnManager = new ParseConnManager().setParseYuupiesCallbacks(this);
		tvAroundName = (TextView) findViewById(R.id.place_tv_item_name);
		tvAroundData = (TextView) findViewById(R.id.place_tv_item_data);
		ivPhoto = (ImageView) findViewById(R.id.place_iv);
		btnAround = (Button) findViewById(R.id.place_btn_yupit);
		tvAddress = (TextView) findViewById(R.id.place_tv_address);
		tvSchedule = (TextView) findViewById(R.id.place_tv_schedule);

		tvAroundName.setText(place.name);
		tvAddress.setText(place.vicinity);
		btnAround.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress dialog with an empty title and message, closed in yuupieMade.
				pDialog = ProgressDialog.show(PlaceDetailActivity.this, "", "");
				pConnManager.makeYuupInPlace(place);
			}
		});
		// Without opening hours the schedule row is hidden entirely.
		if (place.opening_hours != null) {
			tvSchedule.setText(place.opening_hours.open_now ? getResources()
					.getString(R.string.place_opened) : getResources()
					.getString(R.string.place_closed));
			tvSchedule
					.setTextColor(place.opening_hours.open_now ? getResources()
							.getColor(R.color.green) : getResources().getColor(
							R.color.red));
		} else {
			tvSchedule.setVisibility(View.GONE);
		}
		// A positive stored count is shown at once; zero starts a fetch that is answered in
		// yuupsReceived.
		if (place.yups > 0) {
			tvAroundData.setText(String.format(getResources().getString(
					R.string.yuppies_num),
					place.yups));
		} else {
			pConnManager.getYuupNumWithPlace(place);
		}

		if (place.photos != null && place.photos.size() > 0) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// The requested photo width is seven eighths of the display: 1080 - 135 = 945. Only
			// the first photo reference is used.
			String pathPhoto = Constants.GOOGLE_PLACES.PLACES_PHOTO_URL
					+ String.valueOf(display.getWidth()
							- (display.getWidth() / 8))
					+ "&photoreference="
					+ place.photos.get(0).photo_reference
					+ "&sensor=true&key="
					+ getResources().getString(R.string.api_key_places);
			Picasso.with(this).load(pathPhoto).into(ivPhoto);
		}
	}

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
	public void yuupieMade(Places.Place place, boolean ok) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		if (ok) {
			Toast.makeText(
					PlaceDetailActivity.this,
					PlaceDetailActivity.this.getResources().getString(
							R.string.yuppie_made), Toast.LENGTH_LONG).show();
			// Shows the yups count carried by the place passed to the callback.
			if (tvAroundData.getVisibility() == View.VISIBLE) {
				tvAroundData.setText(String.format(getResources().getString(
						R.string.yuppies_num),
						place.yups));
			}
			((MainApplication) getApplication()).sendEvent(R.string.event_category_yupit, R.string.event_action_yupit, 0);
		} else {
			Toast.makeText(
					PlaceDetailActivity.this,
					PlaceDetailActivity.this.getResources().getString(
							R.string.server_error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void yuupsReceived(Places.Place place, int num) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		// Stores the fetched count on the place passed to the callback before updating the text.
		place.yups = num;
		if (tvAroundData.getVisibility() == View.VISIBLE) {
			tvAroundData.setText(String.format(getResources().getString(
					R.string.yuppies_num),
					num));
		}
	}
}
