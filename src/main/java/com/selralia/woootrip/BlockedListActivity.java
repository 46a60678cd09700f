/*
 * Shows the current user's blocked users and lets a tap on a row unblock that user. onCreate loads
 * the stored user, shows a blank progress dialog and asks ParseConnManager for the blocked list.
 * blockedListReceived copies the result into listUser, and refreshLst dismisses the dialog and
 * either builds the adapter once or notifies it. A row tap shows the dialog again and requests an
 * unblock: success reloads the list through the same path, while failure only shows a toast.
 * Flurry sessions open in onStart and close in onStop.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlockedListActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseBlockCallbacks {
	
	// Constants
	private static final String TAG = "BlockedListActivity";
	
	// Controls
	private ListView lvBlocked;
	private ViewGroup containerMessages;
	/**
	 * One dialog field is reused: it is shown in onCreate and on each row tap, and dismissed by
	 * refreshLst, the unblock callbacks or onDestroy.
	 */
	private ProgressDialog pDialog;
	
	// Data
	private List<User> listUser = new ArrayList<User>();
	/**
	 * Loaded in onCreate and passed to every block and unblock request; it is left null if loading
	 * throws.
	 */
	private User user;
	/**
	 * Null until the first non-empty list arrives, and refreshLst uses that null to choose between
	 * building and notifying.
	 */
	private ObjectListAdapter<User> adapter;
	
	// Connection
	private ParseConnManager parseConnManager;
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's back button closes the screen, then falls through to return false.
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes away, so it is not left showing over a
		// destroyed activity.
		if ( pDialog != null && pDialog.isShowing() ) {
			pDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// GA TRACKER INITIALIZATION
		Tracker t = ((MainApplication) getApplication()).getTracker();
		// The screen name is set before the hit is sent, so the view hit carries it.
		t.setScreenName(getString(R.string.BlockedListActivity));
		
		// GA HIT THE TRACKER
		t.send(new HitBuilders.AppViewBuilder().build());	
		
		try {
			// Reads the user saved under the "user" key; on either exception only the stack trace
			// is printed.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Actionbar settings
		initActionBar(false, true, true, false);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
		setActivityTitle(getResources().getString(R.string.blocked_users));
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_blocked_list);		
				
		lvBlocked = (ListView) findViewById(R.id.blocked_list);
				
		// Stays up until blockedListReceived arrives and refreshLst dismisses it.
		pDialog = ProgressDialog.show(BlockedListActivity.this, "", "");
		
		// Initialize parse manager instance
		parseConnManager = new ParseConnManager().setParseBlockCallbacks(this);
		
		// Execute call
		parseConnManager.getBlockedUsers(user);
		
	}
	
	// Parse Block callbacks //////////////////////////////////

	@Override
	public void userBlockedSuccessfully() {
		// Do nothing.
	}

	@Override
	public void userBlockedFailed() {
		// Do nothing.
	}

	@Override
	public void isBlocked(boolean isBlocked, User user, User owerUser) {
		// Do nothing.
	}

	@Override
	public void userUnblockedSuccessfully() {
		
		// Closes the dialog that the row tap opened; the reload that follows does not show it
		// again.
		if ( pDialog != null && pDialog.isShowing() ) {
			pDialog.dismiss();
		}
		
		Toast.makeText(this, getResources().getString(R.string.chat_user_unblocked_ok), Toast.LENGTH_SHORT).show();
		
		// reload our blocked list
		parseConnManager.getBlockedUsers(user);
	}

	@Override
	public void userUnblockedFailed() {
		
		if ( pDialog != null && pDialog.isShowing() ) {
			pDialog.dismiss();
		}
		
		Toast.makeText(this, getResources().getString(R.string.chat_user_unblocked_ko), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void blockedListReceived(List<User> blockedList) {
		
		// The list is refilled in place; a null result leaves it empty, which refreshLst treats as
		// no blocked users.
		if ( listUser == null ) {
			listUser = new ArrayList<User>();
		}
		
		listUser.clear();
		
		if ( blockedList != null ) {
		
			listUser.addAll(blockedList);
		
		}
		
		refreshLst();
		
	}
		
	
	// Private stuff ////////////////////////////////	

	private void initLst() {
		
		adapter = new ObjectListAdapter<User>(BlockedListActivity.this, R.layout.item_blocked, listUser) {
			
			@Override
			protected void processView(View view, User item, int position) {
				
				super.processView(view, item, position);
				
				TextView tv = (TextView) view.findViewById(R.id.blocked_tv_name);
				// Alias only when the user chose to show it and it is non-empty; otherwise the
				// name and last name joined by a space.
				if ( item.showAlias && item.alias != null && item.alias.length() > 0 ) {
					tv.setText(item.alias);
				} else {
					tv.setText(item.name + " " + item.lastname);
				}
				
				tv = (TextView) view.findViewById(R.id.blocked_tv_location);
				// Country name is set only when both the city and its country are present.
				if ( item.city != null && item.city.country != null ) {
					tv.setText(item.city.country.name);
				}											
				
				ImageView iv = (ImageView) view.findViewById(R.id.iv_profile);
				
				// A user without a photo has an empty URL, which Picasso refuses
				if ( item.getUserImageUrl() != null && item.getUserImageUrl().length() > 0 ) {
					Picasso.with(BlockedListActivity.this).load(item.getUserImageUrl()).transform(new com.selralia.woootrip.views.ProcessBitmapForPicasso()).into(iv);
				}
				
				// Colours the plan-type strip with the drawable of the user's plan.
				if ( item.planType != null ) {
					view.findViewById(R.id.v_plantypecolor).setBackgroundResource(item.planType.colorDrawable);
				}
				
			};
			
		};
		
		lvBlocked.setAdapter(adapter);
		// Tapping a blocked user unblocks it
		lvBlocked.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Position indexes listUser directly, because the adapter's rows come from that
				// same list.
				pDialog = ProgressDialog.show(BlockedListActivity.this, "", "");
				
				parseConnManager.unblockUser(user, listUser.get(position));
			}

		});
		
	}
	
	private void refreshLst() {
		
		if ( pDialog != null && pDialog.isShowing() ) {
			pDialog.dismiss();
		}
		
		// Non-empty list: the first call builds the adapter and wires the tap listener, and later
		// calls only notify it.
		if ( listUser != null && listUser.size() > 0 ) {			
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			} else {
				initLst();
			}
		} else {
			// An empty list hides the whole list container, and an existing adapter is notified so
			// the removed rows go away.
			findViewById(R.id.blocked_list_container).setVisibility(View.INVISIBLE);
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
		
	}

}
