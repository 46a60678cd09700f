/*
 * Lets the user choose a checkout date for a selected place and shows the woopie counts for it.
 * onCreate builds the date choices and creates a Woopie from the Place in the extras and the
 * stored user. It then sends two count requests, whose answers woopiesCountReceived writes into
 * the two text views. Picking a date sets the woopie's check-in and check-out times. The OK action
 * passes the woopie and city on to WoopinSelectPlanActivity, and a RESULT_OK from there closes
 * this screen with RESULT_OK.
 */
package com.selralia.woootrip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.Woopie;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WoopinSelectDateActivity extends WoootelBaseActionBarActivity
		implements ParseConnManager.ParseWoopiesCallbacks {
	private TextView tvTotal, tvNow, tvHotelName;
	private Woopie woopie;
	private ParseConnManager parseConnManager;
	/**
	 * Parallel to dateWoopoutStringLst: the spinner position indexes both lists, so they must keep
	 * the same length and order.
	 */
	List<Calendar> calLst;
	private ObjectListAdapter<String> adapter;
	List<String> dateWoopoutStringLst;
	private Spinner spCheckoutDate;
	private int woopiesNow = 0;
	private int woopiesTotal = 0;
	private User user;
	private City currentCity;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.woopin, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Sends the woopie with the dates last set by the spinner; the result returns in
		// onActivityResult.
		case R.id.action_ok:
			Intent i = new Intent(WoopinSelectDateActivity.this,
					WoopinSelectPlanActivity.class);
			i.putExtra(Woopie.class.getName(), (Parcelable) woopie);
			i.putExtra(City.class.getName(), (Parcelable) currentCity);
			
			startActivityForResult(i, Constants.INTENT.REQUEST_WOOPIN);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(Woopie.class.getName(), woopie);
		outState.putInt("now", woopiesNow);
		outState.putInt("total", woopiesTotal);
		outState.putParcelable(City.class.getName(), currentCity);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get tracker
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.WoopinSelectDateActivity));
		t.send(new HitBuilders.AppViewBuilder().build());
		initActionBar(false, true, true, true);
		setActionBarResources(R.drawable.bkg_actionbar, 0,
				R.drawable.bt_navbar_back);
		setActivityTitle(getResources().getString(R.string.woopin));

		super.onCreate(savedInstanceState);
		// Restoring happens after super.onCreate, and the extras read later in this method replace
		// the restored woopie and city when a Place is present.
		if (savedInstanceState != null) {
			woopie = savedInstanceState.getParcelable(Woopie.class.getName());
			woopiesNow = savedInstanceState.getInt("now");
			woopiesTotal = savedInstanceState.getInt("total");
			currentCity = savedInstanceState.getParcelable(City.class.getName());
		}
		setContentView(R.layout.activity_woopin_selectdate);
		tvNow = (TextView) findViewById(R.id.woopin_tv_woopies_now);
		tvTotal = (TextView) findViewById(R.id.woopin_tv_woopies_total);
		tvHotelName = (TextView) findViewById(R.id.woopin_tv_hotel_name);
		spCheckoutDate = (Spinner) findViewById(R.id.woopin_sp_woopout_dates);

		// init calendar list
		calLst = new ArrayList<Calendar>();
		dateWoopoutStringLst = new ArrayList<String>();
		// Entry 0 is tomorrow at the current time of day, labelled "tomorrow". The loop then adds
		// days 1 to 7 at 23:59. At 10:00 on the 5th, entry 0 is the 6th at 10:00, entry 1 the 6th
		// at 23:59 and entry 7 the 12th at 23:59.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		calLst.add(cal);
		dateWoopoutStringLst.add(getResources().getString(R.string.tomorrow));
		for (int i = 1; i <= 7; i++) {
			Calendar _cal = Calendar.getInstance();
			_cal.add(Calendar.DAY_OF_MONTH, i);
			_cal.set(Calendar.HOUR_OF_DAY, 23);
			_cal.set(Calendar.MINUTE, 59);
			calLst.add(_cal);
			// The label is the month abbreviation, the weekday abbreviation and the day of the
			// month, in the device locale.
			dateWoopoutStringLst.add(new SimpleDateFormat("LLL EEE dd ",
					Locale.getDefault()).format(_cal.getTime()));
		}

		// Writes the text straight onto the row view, so the root of item_filter must be a
		// TextView.
		adapter = new ObjectListAdapter<String>(this, R.layout.item_filter,
				dateWoopoutStringLst) {
			@Override
			protected void processView(View view, String item,
					int position) {
				super.processView(view, item, position);
				((TextView) view).setText(item);
			};
		};

		spCheckoutDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// Check-in is reset to the moment of selection, and check-out is taken from the
				// entry at the same position.
				woopie.calIn = Calendar.getInstance().getTimeInMillis();
				woopie.calOut = calLst.get(position).getTimeInMillis();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spCheckoutDate.setAdapter(adapter);

		try {
			user = (User) User.load(WoopinSelectDateActivity.this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		Bundle extras = getIntent().getExtras();
		
		// The woopie is rebuilt from the Place in the extras, checking in now and checking out at
		// entry 0, tomorrow at this time.
		if (extras != null && extras.containsKey(Places.Place.class.getName())) {
			Places.Place p = (Places.Place) extras.get(Places.Place.class.getName());
			woopie = new Woopie(p, user);
			woopie.calIn = Calendar.getInstance().getTimeInMillis();
			woopie.calOut = calLst.get(0).getTimeInMillis();

			currentCity = extras.getParcelable(City.class.getName());
		}
		tvHotelName.setText(woopie.place.name);
		parseConnManager = new ParseConnManager()
				.setParseWoopiesCallbacks(this);
		// Both requests differ only in the flag, and each answer comes back through
		// woopiesCountReceived.
		parseConnManager.getWoopiesNowIn(woopie, false);
		parseConnManager.getWoopiesNowIn(woopie, true);
	}

	/**
	 * These callbacks belong to the interface but are not needed on this screen.
	 */
	@Override
	public void woopCoordsReceived(double lat, double lng) {
	}

	@Override
	public void woopReceived(String woopName) {
	}

	/**
	 * A count below 0 marks a failed request and shows an error text in place of the formatted
	 * count.
	 */
	@Override
	public void woopiesCountReceived(int count, boolean now, String placeId) {
		if (now) {
			if (count > -1) {
				tvNow.setText(String.format(getResources().getString(R.string.num_woopies_now),count));
			} else {
				tvNow.setText("error now");
			}
		} else {
			if (count > -1) {
				tvTotal.setText(String.format(getResources().getString(R.string.num_woopies_total),count));
			} else {
				tvTotal.setText("error total");
			}
		}
	}

	@Override
	public void woopieCalendarOutReceived(Calendar cal) {

	}

	/**
	 * Passes a successful plan selection back so the map screen can close as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.INTENT.REQUEST_WOOPIN
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void isWoopie(String woopId) {
	}

	@Override
	public void woopieSubmittedSuccessfully() {
	}

	@Override
	public void woopieSubmittedFailed() {
	}

	@Override
	public void didWoopout(boolean arg0) {
	}

}
