/*
 * Shows a user's travels as a paged list with New travel and Show more buttons. On activity
 * creation it builds the adapter, registers itself as travel callback of a new ParseConnManager,
 * and starts GetTravels if nothing is loaded. GetTravels shows a progress dialog, calls the
 * manager with countMoreTravel on a background thread, then calls showTravels on the main thread.
 * travelReceived appends each batch to travelList and sets allTravel on a short batch, which hides
 * Show more. A RESULT_OK return from a new or opened travel resets paging and reloads.
 */
package com.selralia.woootrip.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selralia.woootrip.Constants;
import com.selralia.woootrip.NewTravelActivity;
import com.selralia.woootrip.R;
import com.selralia.woootrip.TravelActivity;
import com.selralia.woootrip.adapters.PassportAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.Travel;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.views.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ProfilePassaportFragment extends FragmentBase implements ParseConnManager.ParseTravelCallbacks, PassportAdapter.PassportInterface {

	private static final String PARAM_USER = "user";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_IS_MY_PROFILE = "isMyProfile";
	/**
	 * Set by newInstance and returned by getInstance, so it refers only to the most recently
	 * created fragment.
	 */
	private static ProfilePassaportFragment mInstance;

	private ParseConnManager pConnManager;
	private List<Travel> travelList = new ArrayList<Travel>();
	private int width;
	private User user;
	private TextView tvNoItems;
	private TextView tvNoItemsMessage;
	private ExpandableListView mListView;

	private PassportAdapter adapter;

	private Button btnNewTravel;
	private Button btnShowMore;

	/**
	 * Number of Show more taps since the last reset; 0 for the first load. It is passed to
	 * getTravelList on each fetch.
	 */
	private int countMoreTravel = 0;

	/**
	 * Becomes true after a short batch or travelNotFound(1), and is cleared by a RESULT_OK reload.
	 */
	private boolean allTravel = false;
	private boolean isMyProfile;

	public static ProfilePassaportFragment getInstance() {
		return mInstance;
	}

	public static ProfilePassaportFragment newInstance(User param_user,
			boolean isMyProfile, int param_width) {

		mInstance = new ProfilePassaportFragment();
		// The 1 is only an initial capacity hint; all three entries still fit.
		Bundle args = new Bundle(1);
		args.putParcelable(PARAM_USER, param_user);
		args.putBoolean(PARAM_IS_MY_PROFILE, isMyProfile);
		args.putInt(PARAM_WIDTH, param_width);

		mInstance.setArguments(args);

		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, user stays null and GetTravels fails on user.parseId, so the fragment
		// must be created through newInstance.
		if (getArguments() != null){
			user = getArguments().getParcelable(PARAM_USER);
			isMyProfile = getArguments().getBoolean(PARAM_IS_MY_PROFILE);
			width = getArguments().getInt(PARAM_WIDTH);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_profile_passaport,
				container, false);

		btnNewTravel = (Button) rootView
				.findViewById(R.id.profile_bt_new_travel);
		tvNoItems = (TextView) rootView.findViewById(R.id.profile_tv_empty);
		tvNoItemsMessage = (TextView) rootView
				.findViewById(R.id.profile_tv_empty_end);

		mListView = (ExpandableListView) rootView.findViewById(R.id.profile_lv);

		btnShowMore = (Button) rootView.findViewById(R.id.profile_bt_more);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initListeners();
		mListView.setExpanded(true);

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.item_null,
				null, false);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(ll);

		// The adapter gets copies: travelReceived adds to travelList off the main thread.
		adapter = new PassportAdapter(mActivity, new ArrayList<Travel>(travelList), this, width);
		mListView.setAdapter(adapter);

		initConnManager();

		// travelList is never null here. A non-empty list left from an earlier view is shown again
		// without refetching.
		if (travelList == null || travelList.size() == 0)
			new GetTravels().execute();
		else
			showTravels();
	}

	private void initListeners() {
		btnNewTravel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, NewTravelActivity.class);
				startActivityForResult(i, Constants.INTENT.REQUEST_UPDATE_TRAVEL);
			}
		});

		btnShowMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Incremented before the fetch, so the request covers the batch after the ones
				// already loaded.
				countMoreTravel++;
				new GetTravels().execute();
			}
		});

	}

	private void initConnManager() {
		pConnManager = new ParseConnManager();
		pConnManager.setParseTravelCallbacks(this);
	}

	private void showTravels() {
		if (travelList != null && travelList.size() > 0) {
			// Passes a copy, so later appends in travelList do not reach the adapter until the
			// next showTravels call.
			adapter.updateData(new ArrayList<Travel>(travelList));
			tvNoItems.setVisibility(View.GONE);
			tvNoItemsMessage.setVisibility(View.GONE);
			btnShowMore.setVisibility(View.VISIBLE);
		} else {
			adapter.updateData(new ArrayList<Travel>());
			tvNoItems.setVisibility(View.VISIBLE);
			tvNoItemsMessage.setVisibility(View.VISIBLE);
			btnShowMore.setVisibility(View.GONE);
		}

		// Overrides the visibility set above. For example, an empty list with allTravel false
		// still shows Show more.
		if (allTravel) {
			btnShowMore.setVisibility(View.GONE);
		} else {
			btnShowMore.setVisibility(View.VISIBLE);
		}
	}

	private class GetTravels extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {

			// onPostExecute only sees the travels that travelReceived appended before
			// getTravelList returned.
			pConnManager.getTravelList(user.parseId, countMoreTravel);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			showTravels();
			hideProgressDialog();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_UPDATE_TRAVEL is used both for a new travel and for opening one. RESULT_OK from
		// either reloads from page 0.
		if (requestCode == Constants.INTENT.REQUEST_UPDATE_TRAVEL) {
			if (resultCode == Activity.RESULT_OK) {
				// All three resets are needed: starting again from count 0 with allTravel cleared
				// into an empty list avoids duplicates and restores Show more.
				countMoreTravel = 0;
				allTravel = false;
				// The adapter keeps the old list until showTravels passes a copy of this one
				// through updateData.
				travelList = new ArrayList<Travel>();
				new GetTravels().execute();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/*************************************************************************************************/
	/********************** PARSE TRAVEL CALLBACKS ***************************************************/
	/*************************************************************************************************/

	@Override
	public void travelReceived(List<Travel> travelList) {
		if (travelList != null && travelList.size() > 0) {
			this.travelList.addAll(travelList);
			// For example, with MAX_TRAVEL_DOWNLOADED at 10, a batch of 7 sets allTravel. An empty
			// or null batch leaves it unchanged.
			if (travelList.size() < Constants.PARSE.MAX_TRAVEL_DOWNLOADED)
				allTravel = true;
		}
	}

	/*************************************************************************************************/
	/************************** TRAVEL CALLBACKS *****************************************************/
	/*************************************************************************************************/
	@Override
	public void travelNotFound(int result) {
		// Only result code 1 ends paging; any other code leaves Show more available.
		if (result == 1)
			allTravel = true;
	}
	@Override
	public void onClickTravel(int position) {

		// Indexes travelList directly; the adapter's copy comes from travelList, in the same
		// order.
		Travel travel = this.travelList.get(position);
		
		Intent intent = new Intent(mActivity, TravelActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("travel", travel);
		intent.putExtras(mBundle);
		intent.putExtra("preview", isMyProfile);
		// "preview" carries isMyProfile. Request code REQUEST_UPDATE_TRAVEL means a RESULT_OK return
		// reloads the list.
		startActivityForResult(intent, Constants.INTENT.REQUEST_UPDATE_TRAVEL);
	}

}
