/*
 * Lists the nearby woopies passed in through the intent, one row per entry, with photo, plan-type
 * color, display name and place. Tapping a row fetches that person's Parse record and opens a
 * preview of their passport profile. The row's chat button starts a Tolku conversation and opens
 * ChatActivity. The list data survives recreation through the saved instance state, and a shared
 * progress dialog covers both network calls.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.tolkulibrary.TolkuConversation;
import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.woootrip.AroundMapActivity.AroundWoopie;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class WoopieListActivity  extends WoootelBaseActionBarActivity {
	private ListView list;
	private User user;
	/**
	 * Read from the intent extras, replaced by the saved state when one exists, and stored again
	 * in onSaveInstanceState.
	 */
	private AroundWoopie.Data data;
	/**
	 * Lookup table that maps a row's plan_type to its color drawable.
	 */
	private PlanType.Data plantTypeData;
	private ObjectListAdapter<AroundWoopie> adapter;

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
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same class-name key that onCreate reads back.
		outState.putSerializable(AroundWoopie.class.getName(), data);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed ();
		finish ();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Get the tracker
	    Tracker t = ((MainApplication) getApplication()).getTracker();
	    // Set screen name
	    t.setScreenName(getString(R.string.WoopieListActivity));
	    t.send(new HitBuilders.AppViewBuilder().build());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			data = (AroundWoopie.Data) extras.getSerializable(AroundWoopie.class.getName());				
		} 
		// Saved state takes precedence over the intent extras after recreation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(AroundWoopie.class.getName())) {
				data = (AroundWoopie.Data) savedInstanceState.getSerializable(AroundWoopie.class.getName());
			}
		}
		// With no data there is nothing to list; super.onCreate is still called because Android
		// requires it even when the activity finishes immediately.
		if (data == null) {
			finish();
			super.onCreate(savedInstanceState);
			return;
		}

		initActionBar(false, true, true, true);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_states_back);
		// The title shows the row count, for example 3 entries formatted into woopies_num.
		setActivityTitle(String.format(getResources().getString(R.string.woopies_num),data.list.size()));
		super.onCreate(savedInstanceState);
		try {
			user = (User)User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_woopie_list);
		list = (ListView)findViewById(R.id.woopie_list);
		plantTypeData = PlanType.PlanTypeCreator();

		// Binds every row; the click listeners capture the row's item in _item so the callbacks
		// use the right person.
		adapter = new ObjectListAdapter<AroundWoopie>(this, R.layout.item_woopie, data.list) {
			@Override
			protected void processView(View v, AroundWoopie aroundWoopie, int position) {
				super.processView(v, aroundWoopie, position);
				final AroundWoopie _item = aroundWoopie;

				if (aroundWoopie.imageUrl != null) {
					ImageView iv = (ImageView)v.findViewById(R.id.iv_profile);
					Picasso.with(WoopieListActivity.this).load(aroundWoopie.imageUrl).transform(new com.selralia.woootrip.views.ProcessBitmapForPicasso()).into(iv);					
				}

				if (aroundWoopie.plan_type != null) {
					v.findViewById(R.id.v_plantypecolor).setBackgroundResource(plantTypeData.getPlanType(aroundWoopie.plan_type).colorDrawable);
				}

				TextView tv = (TextView)v.findViewById(R.id.woopie_tv_name);
				// Name rule: "you" for the current user's own row, then the alias if it is shown
				// and non-empty, otherwise first and last name joined by a space.
				if (user != null && user.parseId.equalsIgnoreCase(aroundWoopie.userParseId)) {
					tv.setText(getResources().getString(R.string.you));
				} else {
					if (aroundWoopie.userShowAlias && aroundWoopie.userAlias != null && aroundWoopie.userAlias.length() > 0) {
						tv.setText(aroundWoopie.userAlias);
					} else {
						tv.setText(aroundWoopie.userName + " " + aroundWoopie.userLastName);
					}			
				}
				tv = (TextView)v.findViewById(R.id.woopie_tv_country);
				// For example, city "Lima" and country "Peru" give "Lima, Peru"; with no city the
				// field is hidden but keeps its space in the layout.
				if (aroundWoopie.city != null && aroundWoopie.city.length() > 0) {
					String place = aroundWoopie.city;
					if (aroundWoopie.getCountryName() != null) {
						place += ", " + aroundWoopie.getCountryName();
					}
					tv.setText(place);				
				} else {
					tv.setVisibility(View.INVISIBLE);
				}
				Button btn = (Button)v.findViewById(R.id.woopie_btn_chat);
				// There is no chat button without a logged-in user or on the user's own row, which
				// is matched by woooid against user.id.
				if (user == null || (user != null && aroundWoopie.woooid.equalsIgnoreCase(user.id))) {
					btn.setVisibility(View.INVISIBLE);
				} else {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (pDialog == null || !pDialog.isShowing()) {
								pDialog = ProgressDialog.show(WoopieListActivity.this, "","");
							}
							// Tolku returns the conversation id, and ChatActivity receives both
							// that id and the other person's woooid.
							TolkuConversation.startSingleConversation(WoopieListActivity.this, _item.woooid, new StartSingleConversationCallback() {
								
								@Override
								public void startSingleConversationCorrect(String idConversation,
										boolean exist) {
									if (pDialog != null && pDialog.isShowing()) {
										pDialog.dismiss();
									}
									Intent i = new Intent(WoopieListActivity.this, ChatActivity.class);
									i.putExtra("chat_with_id", _item.woooid);
									i.putExtra("idConversation", idConversation);
									startActivity(i);
								}								
								@Override
								public void error(int errorCode, String message) {
									if (pDialog != null && pDialog.isShowing()) {
										pDialog.dismiss();
									}
									Toast.makeText(WoopieListActivity.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					});
				}
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
				// The row click loads the person's full record by userParseId from the "Wooguest"
				// Parse class before opening their profile in preview mode.
				pDialog = ProgressDialog.show(WoopieListActivity.this, "", "");
				ParseQuery<ParseObject> pQuery = ParseQuery.getQuery("Wooguest");
				pQuery.getInBackground(data.list.get(index).userParseId,new GetCallback<ParseObject>() {
					public void done(ParseObject object, ParseException e) {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();						
						}
						if (e == null) {
							Intent i= new Intent(WoopieListActivity.this, PassportProfileActivity.class);
							i.putExtra("profileuser", (Parcelable) User.createUserFromParse(object));
							i.putExtra("preview", true);
							startActivity(i);
						} else {
							Toast.makeText(WoopieListActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
}
