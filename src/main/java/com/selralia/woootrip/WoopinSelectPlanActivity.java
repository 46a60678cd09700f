/*
 * Lets the stored user pick one of twelve plan types and then check in (woopin) with the woopie
 * and city passed in the intent extras. onCreate loads the user, restores or reads the woopie and
 * city, and marks the user's current plan, while click changes that plan. The OK action saves the
 * user, submits the woopie through ParseConnManager and schedules the check-out alarm. A
 * successful submit then posts a wall message. The progress dialog shown on OK is closed by the
 * submit-failure or wall-message callbacks, and both wall-message outcomes end the screen with
 * RESULT_OK.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.selralia.woootrip.models.Woopie;
import com.selralia.woootrip.receiver.WoopoutReceiver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WoopinSelectPlanActivity extends WoootelBaseActionBarActivity implements
		ParseConnManager.ParseWoopiesCallbacks, ParseConnManager.ParseWallCallbacks {
	private static final String TAG = "SelectPlanActivity";

	/**
	 * Set from saved state or intent extras in onCreate; its calOut is read as epoch milliseconds
	 * both for the alarm time and for the wall message date.
	 */
	private Woopie woopie;
	private User user;
	private City currentCity;
	/**
	 * Looks plan types up by description in onCreate and by id in click.
	 */
	private PlanType.Data planTypeData;
	/**
	 * The index is the plan type id: onCreate selects btnSelectPlanArray[currentPlanType.id] and
	 * click stores getById(i), so a button placed at the wrong index would show or save a
	 * different plan.
	 */
	private Button btnSelectPlanArray[];
	private ParseConnManager parseConnManager;
	/**
	 * Shown on OK and dismissed only in the callbacks, so it covers both the submit and the wall
	 * post that follows it.
	 */
	private ProgressDialog pDialog;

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
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		// The home and OK branches leave result false; only other items are passed to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_ok:
			try {
				// Persists the plan chosen in click before submitting; a failed save is only
				// printed and the submit still goes ahead.
				user.save(this, "user");
			} catch (IOException e) {
				e.printStackTrace();
			}
			woopie.user = user;
			pDialog = ProgressDialog.show(this, "", "");
			// The outcome arrives in woopieSubmittedSuccessfully or woopieSubmittedFailed.
			parseConnManager.submitWoopie(woopie);
			// Scheduled straight away, without waiting for the submit outcome.
			createAlarmWoopout();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Keys are the class names, matching the reads in onCreate.
		outState.putParcelable(Woopie.class.getName(), woopie);
		outState.putParcelable(City.class.getName(), currentCity);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    final Tracker t = ((MainApplication) getApplication()).getTracker();
	    t.setScreenName(getString(R.string.WoopinSelectPlanActivity));
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
		// When the intent carries extras, the values read further down replace these restored
		// ones.
		if (savedInstanceState != null) {
			woopie = savedInstanceState.getParcelable(Woopie.class.getName());
			currentCity = savedInstanceState.getParcelable(City.class.getName());
		}
		
		initActionBar(false, true, true, true);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
		setActivityTitle(getResources().getString(R.string.woopin));
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woopin_selectplan);


		try {
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Every later step reads user, so the screen closes when no stored user could be read.
		if (user == null) {
			finish();
			return;
		}

		planTypeData = PlanType.PlanTypeCreator();

		// Twelve slots, one per plan type id from 0 to 11; for example, party sits at 0, so
		// tapping it stores getById(0).
		btnSelectPlanArray = new Button[12];
		btnSelectPlanArray[8] = (Button) findViewById(R.id.item_select_plan_btn_arty);
		btnSelectPlanArray[10] = (Button) findViewById(R.id.item_select_plan_btn_backpacker);
		btnSelectPlanArray[3] = (Button) findViewById(R.id.item_select_plan_btn_business);
		btnSelectPlanArray[5] = (Button) findViewById(R.id.item_select_plan_btn_couple);
		btnSelectPlanArray[6] = (Button) findViewById(R.id.item_select_plan_btn_family);
		btnSelectPlanArray[2] = (Button) findViewById(R.id.item_select_plan_btn_fashionist);
		btnSelectPlanArray[9] = (Button) findViewById(R.id.item_select_plan_btn_foodie);
		btnSelectPlanArray[11] = (Button) findViewById(R.id.item_select_plan_btn_gfriendly);
		btnSelectPlanArray[1] = (Button) findViewById(R.id.item_select_plan_btn_hipster);
		btnSelectPlanArray[0] = (Button) findViewById(R.id.item_select_plan_btn_party);
		btnSelectPlanArray[4] = (Button) findViewById(R.id.item_select_plan_btn_single);
		btnSelectPlanArray[7] = (Button) findViewById(R.id.item_select_plan_btn_relax);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stamps the freshly loaded user on the passed woopie; the OK action sets it again
			// after the user may have changed plan.
			woopie = (Woopie) extras.get(Woopie.class.getName());
			woopie.user = user;
			currentCity = (City) extras.getParcelable(City.class.getName());
		}

		parseConnManager = new ParseConnManager().setParseWoopiesCallbacks(this)
				.setParseWallListener(this);

		// Clears every button, then selects the one whose index equals the id of the user's stored
		// plan; a negative id leaves none selected.
		if (user.planType != null) {
			PlanType currentPlanType = planTypeData.getPlanType(user.planType.description);

			for (int i = 0; i < btnSelectPlanArray.length; i++) {
				btnSelectPlanArray[i].setSelected(false);
			}
			if (currentPlanType.id >= 0) {
				btnSelectPlanArray[currentPlanType.id].setSelected(true);
			}
		}
	}

	public void click(final View v) {
		// Deselects all buttons and reselects only the one whose id matches the tapped view, so
		// one plan is marked at a time; the plan is kept in memory and only saved on OK.
		for (int i = 0; i < btnSelectPlanArray.length; i++) {
			btnSelectPlanArray[i].setSelected(false);
			if (v.getId() == btnSelectPlanArray[i].getId()) {
				btnSelectPlanArray[i].setSelected(true);
				user.planType = planTypeData.getById(i);
			}
		}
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

		// Track the woopin event
		((MainApplication) this.getApplication()).sendEvent(R.string.event_category_wooopin,
				R.string.event_action_wooopin_woopin, 0);

		// Add a message to the wall
		Date date = new Date(woopie.calOut);
		// Formats the check-out time as day/month/four-digit year in the default locale, for the
		// end of the wall message.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String dateText = dateFormat.format(date);

		// The message is the formatted woopin text with the place and city names, then the closing
		// text, then the date.
		String msg = this.getResources().getString(R.string.woopin_wall_msg, woopie.place.name,
				currentCity.name);
		msg += this.getResources().getString(R.string.woopin_wall_msg_end);
		msg += dateText;
		// Completion arrives in wooMessagePublishedSuccessfully or wooMessagePublishedFailed, and
		// both close the dialog and the screen.
		parseConnManager.publishWallMessage(msg, null, user, currentCity, currentCity);

	}

	@Override
	public void woopieSubmittedFailed() {
		// The screen stays open after a failed submit, so OK can be pressed again.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		Toast.makeText(this, getResources().getString(R.string.woopin_error), Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void isWoopie(String woopieId) {
	}

	@Override
	public void didWoopout(boolean ok) {
	}

	@Override
	public void woopieCalendarOutReceived(Calendar calOut) {
	}

	private void createAlarmWoopout() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Uses the same receiver, action and request code 0 as WoopoutActivity.removeAlarmWoopout,
		// so that method's intent matches this one and can cancel the alarm.
		Intent intent = new Intent(this, WoopoutReceiver.class);
		intent.setAction("com.selralia.woootel.WOOP_OUT");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		// RTC_WAKEUP fires at the wall-clock time woopie.calOut, given in milliseconds, and wakes
		// the device to deliver the WOOP_OUT broadcast to WoopoutReceiver.
		am.set(AlarmManager.RTC_WAKEUP, woopie.calOut, pendingIntent);
	}

	@Override
	public void wooMessagePublishedSuccessfully(WallMessage wallMessage) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void wooMessagePublishedFailed() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		Toast.makeText(this, getResources().getString(R.string.woopin_error_publish_msg),
				Toast.LENGTH_LONG).show();

		// The woopin has been submitted successfully, so Wallmessage failed does not matter
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void wallMessagesReceivedSuccessfully(List<WallMessage> resultLst) {

	}

	@Override
	public void wallMessagesReceivedFailed() {
	}

	@Override
	public void woopCoordsReceived(double lat, double lng) {
	}

	@Override
	public void woopReceived(String woopName) {

	}

	@Override
	public void wallMessageDeletedSuccessfully() {

	}

	@Override
	public void wallMessageDeletedError() {

	}
}
