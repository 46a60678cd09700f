/*
 * Shows three legal texts, privacy, community and cookies, in one WebView, with three buttons that
 * act as tabs. The pages are HTML files bundled in the app's assets. onCreate opens the privacy
 * page with the left button marked, and each button hands its tab id to checkSelectedTab, which
 * loads that page and restyles all three buttons together. The home item in the action bar closes
 * the screen.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;

public class LegalActivity extends WoootelBaseActionBarActivity {

	private WebView webView;
	private Button rightButton, middleButton, leftButton;
	private boolean loaded;
	private static final String TAG = "WooWallActivity";
	/**
	 * Tab ids passed from the button listeners to checkSelectedTab: the left, middle and right
	 * buttons send 0, 1 and 2 in that order.
	 */
	private static final int PRIVACY_TAB 	= 0;
	private static final int COMMUNITY_TAB 	= 1;
	private static final int COOKIES_TAB 	= 2;
	
	
	private PlanType.Data planTypeData;
	private User user;
	private ProgressDialog pDialog;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.legal_activity_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result 	= true;
		
		switch (item.getItemId()) {
			case android.R.id.home: { 
				this.finish();
				// Returns false after finishing, so the home item is reported as not handled here.
				result 	= false;
				break;
			}
			default: {
				// Any other item goes to the base class, and its answer is returned.
				result 	= super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActionBar(false, true, true, false);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
		setActivityTitle(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_legal);
		
		initActionBar(false, false, false, false);
		
		leftButton   			= (Button)findViewById(R.id.activity_about_legal_left_button);
		middleButton		 	= (Button)findViewById(R.id.activity_about_legal_middle_button);
		rightButton 			= (Button)findViewById(R.id.activity_about_legal_right_button);
		
		webView					= (WebView) findViewById(R.id.activity_about_legal_webview);
		// Opens on the privacy page. The file name under the legal asset folder comes from a
		// string resource, so resource qualifiers can point to a different file.
		webView.loadUrl("file:///android_asset/legal/"+getResources().getString(R.string.legal_privacy_text));
		
		// Marks the left tab as current to match the page just loaded. The other two buttons keep
		// their layout colors until a tab is clicked.
		leftButton.setSelected(true);
		leftButton.setTextColor(getResources().getColor(android.R.color.white));
		
		webView.getSettings().setDefaultFontSize(20);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkSelectedTab(PRIVACY_TAB);
			}
		});
		
		middleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkSelectedTab(COMMUNITY_TAB);
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkSelectedTab(COOKIES_TAB);
			}
		});
		
	}
	
	/**
	 * Loads the asset page for the tab and restyles all three buttons, so that exactly one is
	 * selected with white text and the other two show light blue.
	 */
	private void checkSelectedTab(int selectedTab) {
		
		switch (selectedTab) {
			case PRIVACY_TAB: {
				webView.loadUrl("file:///android_asset/legal/"+getResources().getString(R.string.legal_privacy_text));
				leftButton.setSelected(true);
				middleButton.setSelected(false);
				rightButton.setSelected(false);
				leftButton.setTextColor(getResources().getColor(android.R.color.white));
				middleButton.setTextColor(getResources().getColor(R.color.light_blue));
				rightButton.setTextColor(getResources().getColor(R.color.light_blue));
				break;
			}
			
			case COMMUNITY_TAB: {
				webView.loadUrl("file:///android_asset/legal/"+getResources().getString(R.string.legal_community_text));
				leftButton.setSelected(false);
				middleButton.setSelected(true);
				rightButton.setSelected(false);
				leftButton.setTextColor(getResources().getColor(R.color.light_blue));
				middleButton.setTextColor(getResources().getColor(android.R.color.white));
				rightButton.setTextColor(getResources().getColor(R.color.light_blue));
				break;
			}
			
			case COOKIES_TAB: {
				webView.loadUrl("file:///android_asset/legal/"+getResources().getString(R.string.legal_cookies_text));
				leftButton.setSelected(false);
				middleButton.setSelected(false);
				rightButton.setSelected(true);
				leftButton.setTextColor(getResources().getColor(R.color.light_blue));
				middleButton.setTextColor(getResources().getColor(R.color.light_blue));
				rightButton.setTextColor(getResources().getColor(android.R.color.white));
				break;
			}
			
				
			// An unknown tab id leaves the page and the buttons unchanged.
			default:
				break;
		}
		
	}
	
	
}
