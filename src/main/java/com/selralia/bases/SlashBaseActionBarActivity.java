/*
 * Base activity that subclasses configure through protected setters and that applies that setup to
 * the support action bar when its onCreate runs, so the setters must be called before
 * super.onCreate. setDrawer wires a navigation drawer list to a SlashDrawerListener, which both
 * customises each row and receives taps. It also overrides both activity starters to apply the
 * chosen transition, and offers a network check and a single loading dialog.
 */
package com.selralia.bases;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.bases.models.ItemNavigationMenu;
import com.selralia.woootrip.R;

import java.util.ArrayList;
import java.util.List;

public class SlashBaseActionBarActivity extends ActionBarActivity {
	/**
	 * Holds the runtime class name, so each subclass gets its own name rather than this base
	 * class's.
	 */
	public String TAG = getClass().getName();
	/**
	 * At most one loading dialog is referenced here; showProgressDialog replaces it and
	 * hideProgressDialog clears it.
	 */
	private ProgressDialog pDialog;
	
	private String mTitle;
	private View mActionBarView;
	/**
	 * These resource ids count as unset at zero, because onCreate and the start overrides only use
	 * values above zero.
	 */
	private int mActionBarBackgroundDrawableId;
	private int mActionBarLayoutId;
	private int mActionBarLogoDrawableId;
	private int mAnimationChangeActivityInId;
	private int mAnimationChangeActivityOutId;
	
	/**
	 * Defaults applied in onCreate when initActionBar is not called first.
	 */
	private boolean mDisplayHomeAsUpEnabled = true;
	private boolean mHomeButtonEnabled = true;
	private boolean mDisplayShowTitleEnabled = false;
	private boolean mDisplayShowCustomEnabled = false;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private int mDrawerId;
	private List<ItemNavigationMenu> mNavigationMenuItems;
	private SlashDrawerListener dListener;
	private ObjectListAdapter<ItemNavigationMenu> adapter;
	
	public interface SlashDrawerListener{
		void onItemSelected(ItemNavigationMenu item);
		void makeDrawerItemView(View view, ItemNavigationMenu item, int position);
	}

	/**
	 * Only stores the flags, and onCreate reads them once, so calling this after super.onCreate
	 * has no effect on the bar.
	 */
	protected void initActionBar(boolean displayHomeAsUpEnabled, boolean homeButtonEnabled, boolean displayShowTitleEnabled, boolean displayShowCustomEnabled){
        mDisplayHomeAsUpEnabled = displayHomeAsUpEnabled;
        mHomeButtonEnabled = homeButtonEnabled;
        mDisplayShowTitleEnabled = displayShowTitleEnabled;
        mDisplayShowCustomEnabled = displayShowCustomEnabled;
    }

	protected void setActionBarResources(int backgroundDrawableId, int layoutId, int logoDrawableId){
        mActionBarBackgroundDrawableId = backgroundDrawableId;
        mActionBarLayoutId = layoutId;
        mActionBarLogoDrawableId = logoDrawableId;
    }

	protected void setActivityTitle(String title){
        mTitle = title;
    }

	protected void setAnimationActivityStart(int animationChangeActivityInId, int animationChangeActivityOutId) {
		mAnimationChangeActivityInId = animationChangeActivityInId;
		mAnimationChangeActivityOutId = animationChangeActivityOutId;
	}

	protected void hideActionBar() {
		if(getSupportActionBar() != null)
			getSupportActionBar().hide();
	}

	protected void allowTabNavigation() {
		if(getSupportActionBar() != null)
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	protected void allowTabNavigation(int tabBackgroundDrawableId) {
		if(getSupportActionBar() != null){
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			getSupportActionBar().setStackedBackgroundDrawable(getResources().getDrawable(tabBackgroundDrawableId));
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Steps run in this order because a custom layout below calls setDisplayOptions with only
		// DISPLAY_SHOW_CUSTOM, which replaces the four display flags just applied.
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(mDisplayHomeAsUpEnabled);
		actionBar.setHomeButtonEnabled(mHomeButtonEnabled);
		actionBar.setDisplayShowTitleEnabled(mDisplayShowTitleEnabled);
		actionBar.setDisplayShowCustomEnabled(mDisplayShowCustomEnabled);
		if(mTitle != null)
			actionBar.setTitle(mTitle);
		if(mActionBarBackgroundDrawableId > 0)
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(mActionBarBackgroundDrawableId));
		if(mActionBarLayoutId > 0){
			// Inflated with no parent and kept so getActionBarView can hand it to subclasses; it
			// stays null when no layout id was set.
			mActionBarView = getLayoutInflater().inflate(mActionBarLayoutId, null);
			actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		if(mActionBarLogoDrawableId > 0)
			actionBar.setLogo(mActionBarLogoDrawableId);
    }

	public View getActionBarView(){
		return mActionBarView;
	}

    /**
     * Uses findViewById, so the content view holding both ids must already be set. With drawerId
     * at zero or below nothing is stored, so closeDrawer and openDrawer do nothing and
     * isDrawerOpened returns false.
     */
    protected void setDrawer(SlashDrawerListener listener, int drawerId, int listDrawerId, List<ItemNavigationMenu> menuItemsLst, int currentView) {
    	if(listener == null)
    		System.out.print("You MUST to implement DrawerListener");
    	
    	if(drawerId > 0){
    		dListener = listener;
	    	// The items are copied into a new list, and that same copy backs the adapter and the
	    	// click lookup, so a row position maps to the same item in both.
	    	mNavigationMenuItems = new ArrayList<ItemNavigationMenu>();
	    	mNavigationMenuItems.addAll(menuItemsLst);
	        mDrawerLayout = (DrawerLayout) findViewById(drawerId);
	        mDrawerList = (ListView) findViewById(listDrawerId);
	        
	        adapter = new ObjectListAdapter<ItemNavigationMenu>(this, currentView, mNavigationMenuItems) {
				@Override
				protected void processView(View view, ItemNavigationMenu item, int index) {
					// The base hook runs first, then the listener fills in the row for its item.
					super.processView(view, item, index);
					dListener.makeDrawerItemView(view, item, index);
				}
			};
			
			mDrawerList.setAdapter(adapter);
	        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dListener.onItemSelected(mNavigationMenuItems.get(position));
					
				}
	        });
    	}
    }

    protected void closeDrawer(){
    	if(mDrawerLayout != null)
    		mDrawerLayout.closeDrawer(mDrawerList);
    }

    protected void openDrawer(){
    	if(mDrawerLayout != null)
    		mDrawerLayout.openDrawer(mDrawerList);
    }

    protected boolean isDrawerOpened(){
    	return mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(mDrawerList);
    }
    
    @Override
    public void startActivityForResult(final Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        
        // Both ids must be above zero; overridePendingTransition applies to the activity start
        // that was just requested.
        if(mAnimationChangeActivityInId > 0 && mAnimationChangeActivityOutId > 0)
        	overridePendingTransition(mAnimationChangeActivityInId,mAnimationChangeActivityOutId);
    }

    @Override
    public void startActivity(final Intent intent) {
        super.startActivity(intent);
        
        if(mAnimationChangeActivityInId > 0 && mAnimationChangeActivityOutId > 0)
        	overridePendingTransition(mAnimationChangeActivityInId,mAnimationChangeActivityOutId);
    }

    /**
     * Returns true only when an active network exists and reports both connected and available;
     * reading it needs the network-state permission.
     */
    public boolean checkNetwork() {
		 ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		 NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		 return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable());
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	protected void showProgressDialog() {
        // Any dialog still showing is dismissed and its reference cleared first, so the check
        // below passes and a new dialog is always shown.
        hideProgressDialog();

        if (pDialog == null || !pDialog.isShowing()) {
            pDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        }
    }

    protected void hideProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            // Clearing the reference lets showProgressDialog create a fresh dialog next time.
            pDialog = null;
        }
    }
}
