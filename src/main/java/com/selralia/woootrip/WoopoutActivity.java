/*
 * Shows the user's current stay and lets them check out (woopout) of the woopie whose id comes
 * from the intent extras or saved state. On opening, a progress dialog stays up while
 * ParseConnManager callbacks fetch the check-out time, the woopie user and the stay's coordinates.
 * Geocoder then turns those coordinates into a city name. The done button calls doWoopout: a
 * successful didWoopout cancels the alarm set at woopin and closes with RESULT_OK, and a failed
 * one shows a server error and keeps the screen open. The share button opens a plain-text share
 * chooser.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.Woopie;
import com.selralia.woootrip.receiver.WoopoutReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WoopoutActivity extends Activity implements ParseConnManager.ParseWoopiesCallbacks {
	private static final String TAG = "WoopoutActivity";

	/**
	 * Saved and restored under the Woopie class name; the intent extra, read later in onCreate,
	 * overrides the restored value.
	 */
	private String woopieId;
	/**
	 * Check-out time from the server, null until woopieCalendarOutReceived; while it is null, a
	 * successful woopout skips cancelling the alarm.
	 */
	private Calendar calOut;
	private ParseConnManager parseConnManager;
	private ProgressDialog pDialog;

	private TextView tvDescr;
	private TextView tvCity;
	private Button btnFinish;
	private ImageButton btnShare;
	private User user;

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
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.woopin, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(Woopie.class.getName(), woopieId);

		if (calOut != null) {
			// Stored only when known, as epoch milliseconds; the restore checks containsKey, so a
			// missing time stays null instead of becoming 0.
			outState.putLong(Calendar.class.getName(), calOut.getTimeInMillis());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_woopout);

		try {
			// A failed load leaves user null, and the request chain then stops at
			// woopieCalendarOutReceived.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (savedInstanceState != null) {
			woopieId = savedInstanceState.getString(Woopie.class.getName());
			if (savedInstanceState.containsKey(Calendar.class.getName())) {
				// Rebuilds a Calendar in the default time zone from the saved milliseconds.
				calOut = Calendar.getInstance();
				calOut.setTime(new Date(savedInstanceState.getLong(Calendar.class.getName())));
			}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			woopieId = extras.getString(Woopie.class.getName());
		}
		parseConnManager = new ParseConnManager().setParseWoopiesCallbacks(this);

		tvDescr = (TextView) findViewById(R.id.woopout_tv_city_title);
		tvCity = (TextView) findViewById(R.id.woopout_tv_city);

		btnFinish = (Button) findViewById(R.id.woopout_btn_done);
		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Reuses a dialog that is already showing, so repeated taps don't stack dialogs.
				if (pDialog == null || !pDialog.isShowing()) {
					pDialog = ProgressDialog.show(WoopoutActivity.this, "", "");
				}

				// The answer arrives in didWoopout.
				parseConnManager.doWoopout(woopieId);
			}
		});

		btnShare = (ImageButton) findViewById(R.id.woopout_btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = WoopoutActivity.this.getResources().getString(
						R.string.share_text);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				// Lets the user pick any app that handles ACTION_SEND for plain text.
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});

		// The dialog stays up through the chain of requests. Here the check-out time is fetched,
		// then the woopie user is requested if a user was loaded. Coordinates are requested from
		// isWoopie. The dialog is closed in woopCoordsReceived (woopReceived when they can't be
		// had), or early when no user was loaded.
		if (pDialog == null || !pDialog.isShowing()) {
			pDialog = ProgressDialog.show(this, "", "");
		}
		parseConnManager.getWoopieCalendarOut(woopieId);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void woopiesCountReceived(final int count, final boolean inCity, final String placeId) {

	}

	@Override
	public void woopieSubmittedSuccessfully() {
	}

	@Override
	public void woopieSubmittedFailed() {
	}

	@Override
	public void isWoopie(String woopieId) {
		parseConnManager.getCoordsOfWoopie(woopieId);
	}

	@Override
	public void didWoopout(boolean ok) {
		if (ok) {
			if (calOut != null) {
				removeAlarmWoopout();
			}

			((MainApplication) this.getApplication()).sendEvent(R.string.event_category_wooopin,
					R.string.event_action_wooopin_wooopout, 0);

			setResult(Activity.RESULT_OK);
			finish();
		} else {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void removeAlarmWoopout() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Rebuilds the intent WoopinSelectPlanActivity used for the alarm, with the same receiver,
		// action and request code 0; AlarmManager.cancel matches on these, so the pending
		// check-out broadcast is dropped.
		Intent intent = new Intent(this, WoopoutReceiver.class);
		intent.setAction("com.selralia.woootel.WOOP_OUT");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);
		am.cancel(pendingIntent);
	}

	@Override
	public void woopieCalendarOutReceived(Calendar calOut) {
		this.calOut = calOut;

		// Without a user the woopie user is not requested, so the coordinates are never fetched
		// and the dialog is closed here.
		if (user != null) {
			parseConnManager.getWoopieUser(user);
		} else {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

	@Override
	public void woopCoordsReceived(double lat, double lng) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		Geocoder coder = new Geocoder(this, Locale.getDefault());
		List<Address> address;
		try {
			// Asks for at most one address; getFromLocation blocks the calling thread and throws
			// IOException when the geocoding service or network is unavailable, which falls back
			// to the no-city description.
			address = coder.getFromLocation(lat, lng, 1);
			if (address != null && address.size() > 0) {
				Address location = address.get(0);
				String city;
				// Prefers the locality (the city) and falls back to the sub-admin area, such as a
				// county, when no locality is reported.
				if (location.getLocality() != null) {
					city = location.getLocality();
				} else {
					city = location.getSubAdminArea();
				}
				tvCity.setText(city);
			} else {
				tvDescr.setText(getResources().getString(R.string.woopout_description_nocity));
			}
		} catch (IOException e1) {
			tvDescr.setText(getResources().getString(R.string.woopout_description_nocity));
		}
	}

	@Override
	public void woopReceived(String woopName) {
		// Reached when the coordinates of the stay could not be had.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

}
