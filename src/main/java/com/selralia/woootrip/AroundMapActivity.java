/*
 * Shows a map around the user's city or location with two tabs: nearby places from a Google Places
 * search, and nearby woopies from the Parse cloud function "getWoopinsAround". The loaders fill
 * placesData or aroundWoopieData. updateMap then turns the chosen list into Clusterkraf input
 * points, fits the camera and installs a marker-click handler that fills a bottom panel with
 * details and action buttons. Tab selection, LocationHelper fixes and the explore-here button all
 * pass through updateMapView, loadPlaces or loadWoopies, which read and write the shared
 * currentState and currentLocation. Touch events and camera changes together decide when the
 * explore-here button appears.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.bases.google.LocationHelper;
import com.selralia.bases.views.MySupportMapFragment;
import com.selralia.bases.views.TouchableWrapper;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.conn.places.GooglePlacesDownloader;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.views.ClusterMarkerOptionsChooser;
import com.squareup.picasso.Picasso;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.Options;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AroundMapActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseWoopiesCallbacks, LocationHelper.LocationHelperListener, ParseConnManager.ParseYuupiesCallbacks, TouchableWrapper.TouchableWrapperListener
{
	/**
	 * Category codes returned by getPlaceGeneralCategory, which returns -1 when a type matches
	 * none of them.
	 */
	private static final int EAT = 0;
	private static final int DRINK = 1;
	private static final int NIGHT_LIFE = 2;
	private static final int INTEREST = 3;
	private static final int FUN = 4;
	
	/**
	 * Zoom level used only when there are no points to fit, so the camera centers on the current
	 * location instead.
	 */
	private static final int ZOOM = 14;

	private static final String TAG = "AroundMapActivity";

	/**
	 * These values double as tab positions 0 and 1, because locationReceived passes currentState
	 * straight to updateMapView, which switches on a tab position.
	 */
	private static final int STATE_PLACES = 0;
	private static final int STATE_WOOPIES = 1;
	
	private Clusterkraf 	clusterkraf;	
	private GoogleMap 		map;
	
	private Location currentLocation;
	
	/**
	 * Points handed to Clusterkraf, each tagged with its Places.Place or AroundWoopie. updateMap
	 * rebuilds the list on every call, loadPlaces clears it on a new search, and
	 * centerMapInCurrentPoints reads it to fit the camera.
	 */
	private ArrayList<InputPoint> inputPointLst;
	
	private User 		user;
	private City 		currentCity;
	private Places 		placesData;

	private ProgressDialog pDialog;
	private ParseConnManager pConnManager;
	
    private Button btnExploreHere;
    
    private LocationHelper locationHelper;
    private int currentState = STATE_PLACES;
	
	/**
	 * One nearby woopie built from one map in the "data" list of the cloud result. It is
	 * Serializable so a whole list can go into the saved state and into the intent extra for
	 * WoopieListActivity.
	 */
	static class AroundWoopie implements Serializable
	{		
		private static final long serialVersionUID = -3543387411900972813L;
		
		public String woopParseId;
		public String woopieParseId;
		public String userParseId;
		public String userAlias;
		public boolean userShowAlias;
		public String userName;
		public String userLastName;
		
		public String city;
		public String plan_type;
		public String countryCode;
		public Integer userAge;
		
		public String woooid;
		
		public double lat;
		public double lon;
		
		public String imageUrl;
		
		/**
		 * Wraps the list so it can be put into a Bundle or Intent as a single Serializable value.
		 */
		static class Data implements Serializable
		{
			private static final long serialVersionUID = -7824414248516159213L;
			
			public List<AroundWoopie> list = new ArrayList<AroundWoopie>();
			
			public Data()
			{
				if(list == null)
				{
					list = new ArrayList<AroundWoopie>();
				}	
			}
			
			public void add(AroundWoopie obj)
			{
				list.add(obj);
			}
		}
		
		public String getCountryName()
		{
			// Builds a Locale with an empty language and the given country code, then asks for
			// that country's name in the default locale; returns null when there is no code.
			String countryName = countryCode == null ? null : new Locale("", countryCode).getDisplayCountry();
			
			return countryName;
		}

		/**
		 * Filled from "distanceto" in the cloud result, or 0 when that key is absent.
		 */
		public double distanceTo;

	}
	
	private HashMap<String, Integer> woopiesByHotel = new HashMap<String, Integer>();
	
	private AroundWoopie.Data aroundWoopieData;
	
	/**
	 * Bottom detail panel. Tab changes, camera moves and cluster updates hide it, and a marker
	 * click shows it.
	 */
	private View aroundDataContainer;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the menu items; action_location is handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.map_activity_actions, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch(item.getItemId())
		{
			case R.id.action_location:
			
				// Restarting the helper asks for a new fix, which arrives later in
				// locationReceived. The toast is shown even when there is no helper.
				if(locationHelper != null)
				{
					locationHelper.onStart();
				}
				
				Toast.makeText(this, getResources().getString(R.string.location), Toast.LENGTH_LONG).show();
			
	       		
				break;
				
			case android.R.id.home:
		       		
	       		// The close button in the action bar ends the screen with RESULT_CANCELED.
	       		setResult(RESULT_CANCELED);
	       		finish();
				break;
			 
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Both data sets, the city, the location and the tab state are saved so that recreating
		// the activity can redraw the map without a new request.
		outState.putSerializable("places", 	placesData);
		
		outState.putParcelable("currentCity", currentCity);
		outState.putParcelable("currentLoc", currentLocation);
		
		outState.putSerializable("woopies", aroundWoopieData);
		
		outState.putInt("currentState", currentState);
	
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		/*Google Analytics*/
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.AroundMapActivity));
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Intent extras give the starting city, location and tab state. Saved state read next then
		// overrides the data, city and location.
		Bundle b 		= getIntent().getExtras();
		
		if (b != null)
		{
			currentCity 		= b.getParcelable("currentCity");
			currentLocation		= b.getParcelable("currentLoc");
			currentState = b.getInt("currentState");
		}
		
		if(savedInstanceState != null)
		{
			aroundWoopieData = (AroundWoopie.Data)savedInstanceState.get("woopies");
			
			placesData 		= (Places)savedInstanceState.get("places");
			currentCity 		= savedInstanceState.getParcelable("currentCity");
			currentLocation 	= savedInstanceState.getParcelable("currentLoc");
		}
		
		if(currentCity == null && currentLocation == null)
		{
			// finish() only schedules the close, so the rest of onCreate still runs with both
			// values null.
			finish();
		}

		initActionBar(false, true, true, true);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_close);
		
		// Fallback title used when only a location was given.
		String cityNameStr = "Ciudad";
		
		if(currentCity != null)
		{
			cityNameStr = currentCity.name;
		}
		
		setActivityTitle(cityNameStr);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_places);
		
		initActionBar(false, false, false, false);
		
		// Tabs are added at the end of onCreate, after the map and data holders exist.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    locationHelper = new LocationHelper(this, false, -1.0F);
		
	    // Selecting a tab resets firstDragHappens, so the camera move caused by fitting the new
	    // points does not show the explore-here button. It then redraws with update false, which
	    // reuses cached data when there is any. Reselecting or unselecting a tab does nothing.
	    ActionBar.TabListener tabListener = new ActionBar.TabListener()
	    {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
            {
            	firstDragHappens = false;
            	updateMapView(tab.getPosition(), false);
            }

			@Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}

			@Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){}
	    };
	    
		inputPointLst = new ArrayList<InputPoint>();
		
		// Guarantees non-null holders for updateMapView and updateMap. A new Places may still have
		// null results, and updateMapView checks for that.
		if(placesData == null)
		{
			placesData = new Places();
		}
		
		if(aroundWoopieData == null)
		{
			aroundWoopieData = new AroundWoopie.Data();
		}
		
	    // Get a reference to the ImageView in the layout
	    ivAround = (ImageView)findViewById(R.id.map_iv_item);
		tvAroundName = (TextView)findViewById(R.id.map_tv_item_name);
		
		tvAroundData = (TextView)findViewById(R.id.map_tv_item_data);
		
		btnAroundYup = (Button)findViewById(R.id.map_btn_item_yup);
		btnAroundWoopie = (Button)findViewById(R.id.map_btn_item_woopie);

		
		aroundDataContainer = findViewById(R.id.map_container_place_data);
		// The panel stays hidden until a marker is clicked, and the button stays hidden until the
		// camera settles after a user drag.
		aroundDataContainer.setVisibility(View.INVISIBLE);
		
	    btnExploreHere = (Button)findViewById(R.id.map_btn_explore_here);
	    btnExploreHere.setVisibility(View.INVISIBLE);
	    // Moves the search center to the camera target and reloads the current tab. With no
	    // currentLocation, nothing is moved and the loaders return without a request, because both
	    // need a location.
	    btnExploreHere.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				if(currentLocation != null)
				{
					currentLocation.setLatitude(map.getCameraPosition().target.latitude);
					currentLocation.setLongitude(map.getCameraPosition().target.longitude);
				}
				
				btnExploreHere.setVisibility(View.GONE);
				
				if(currentState == STATE_PLACES)
				{				
					loadPlaces(null);
				}
				else
					loadWoopies();
			}
		});
		
		try
		{
			// If loading fails, user stays null. The rest of the screen treats that as logged out:
			// the yup button opens login and woopie labels show "you".
			user = (User)User.load(this, "user");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		MySupportMapFragment myMapFragment = ((MySupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_view));
		
		// The touch wrapper reports finger down and up to isTouched, which feeds mMapIsTouched for
		// the camera listener.
		map = myMapFragment.setTouchableWrapperListener(this).getMap();
		
		// Yup results come back through yuupieMade and yuupsReceived.
		pConnManager = new ParseConnManager().setParseWoopiesCallbacks(this).setParseYuupiesCallbacks(this);
		
		// Added last: the first addTab selects its tab at once, which needs the map and lists above.
	    getSupportActionBar().addTab(getSupportActionBar().newTab()
        	.setText(getResources().getString(R.string.places))
            .setTabListener(tabListener));
	    
	    // Second tab, position 1, which updateMapView maps to STATE_WOOPIES.
	    getSupportActionBar().addTab(getSupportActionBar().newTab()
	        	.setText(getResources().getString(R.string.woopies))
	            .setTabListener(tabListener));
	}

	/**
	 * pos is a tab position. For places, update true forces a new search even when cached results
	 * exist. For woopies, update is ignored and a request is made only when the list is empty. For
	 * example, a moved location on the woopies tab with cached woopies just redraws them.
	 */
	private void updateMapView(int pos, boolean update)
	{
		switch(pos)
		{
			case 0:
				currentState = STATE_PLACES;
				
				// The panel shows an item from the previous tab, so it is hidden before the map
				// changes.
				if(aroundDataContainer != null && aroundDataContainer.getVisibility() == View.VISIBLE)
				{
					aroundDataContainer.setVisibility(View.INVISIBLE);
				}
				
				if(placesData != null && placesData.results != null && placesData.results.size() != 0 && !update)
				{					
					updateMap(STATE_PLACES);
				}
				else
				{					
					loadPlaces(null);
				}


				break;
			
			case 1:
				currentState = STATE_WOOPIES;
				
				if(aroundDataContainer != null && aroundDataContainer.getVisibility() == View.VISIBLE)
				{
					aroundDataContainer.setVisibility(View.INVISIBLE);
				}
				
				if(aroundWoopieData != null && aroundWoopieData.list.size() != 0)
				{
					updateMap(STATE_WOOPIES);				
				}
				else
				{
					loadWoopies();
				}
				
				break;
	
			default:
				break;
		}
	}

	/**
	 * Does nothing until there is a location. The cloud result must hold a "data" list of maps.
	 * Numeric fields are cast to Double and "age" to Integer, so values of other boxed types throw
	 * here.
	 */
	private void loadWoopies()
	{
		if(currentLocation == null)
		{
			return;
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("lat", currentLocation.getLatitude());
		params.put("lon", currentLocation.getLongitude());
		
		// The dialog is dismissed in the callback, whatever the result.
		pDialog = ProgressDialog.show(this, "", "");
		
		ParseCloud.callFunctionInBackground("getWoopinsAround", params, new FunctionCallback<HashMap<String, Object>>()
	    {
			  @Override
			  public void done(HashMap<String, Object> result, ParseException e)
			  {
				  // The old list is cleared before the error check, so after a failure the map is
				  // redrawn empty, since updateMap runs in both branches.
				  if(aroundWoopieData != null && aroundWoopieData.list != null)
				  {
					  aroundWoopieData.list.clear();
				  }
				  
				  if(pDialog != null && pDialog.isShowing())
					{
						pDialog.dismiss();
					}
				  
				  // When e is null, result is read without a null check, so the function must
				  // return a map.
				  if(e == null && result.containsKey("data"))
				  {
	    			List<HashMap<String, Object>> woopieLst = (List<HashMap<String, Object>>)result.get("data");
	    			
		    		for(int i=0; i<woopieLst.size(); i++)
		    		{
		    			if(woopieLst.get(i) instanceof HashMap<?, ?>)
		    			{
			    			HashMap<String, Object> map = (HashMap<String, Object>)woopieLst.get(i);
			    			
			    			AroundWoopie around = new AroundWoopie();
			    			
			    			around.woopieParseId = (String)map.get("id");
			    			around.distanceTo = map.containsKey("distanceto") ? (Double)map.get("distanceto") : 0;
			    			
			    			// User fields are filled only when "user_id" is present. Otherwise
			    			// they stay null and userShowAlias stays false.
			    			if(map.containsKey("user_id"))
			    			{
				    			around.userParseId = (String)map.get("user_id");
				    			around.userAlias = (String)map.get("alias");
				    			around.userShowAlias = (Boolean)map.get("showAlias");
				    			around.userName = (String)map.get("user_name");
				    			around.userLastName = (String)map.get("user_lastname");
				    			
								around.plan_type = (String)map.get("plan_type");
								around.userAge = (Integer)map.get("age");
								around.woooid = (String)map.get("woooid");
								
				    			if(map.containsKey("place"))
				    			{
				    				around.city = (String)map.get("place");
				    			}
				    			
				    			around.countryCode = (String)map.get("country_id");				
				    			around.imageUrl = (String)map.get("image_url");
			    			}
			    			
			    			if(map.containsKey("woop_id"))
			    			{
				    			around.woopParseId = (String)map.get("woop_id");
			    			}
							
			    			// Missing coordinates default to 0, which places that marker at
			    			// latitude 0, longitude 0.
			    			around.lat = map.containsKey("lat") ? (Double)map.get("lat") : 0;
			    			around.lon = map.containsKey("lon") ? (Double)map.get("lon") : 0;
							
			    			aroundWoopieData.add(around);
		    			}
		    		}				    		

				  }
				  else
				  {
					  Toast.makeText(AroundMapActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
				  }
				  
				  updateMap(STATE_WOOPIES);
			  }
	    });
	}

	/**
	 * Joins every category string with "|" in the order fun, drink, eat, interest, night life,
	 * then drops the trailing bar. For example, ["a"] and ["b"] give "a|b|" and then "a|b". If all
	 * arrays are empty, substring(0, -1) throws, so at least one category must exist.
	 */
	public String getPlacesCategoryString()
	{
		String result = "";
		
		for(String str : Constants.MAP.MAP_CATEGORY_PLACES_FUN)
		{
			result += str + "|";
		}
		
		for(String str : Constants.MAP.MAP_CATEGORY_PLACES_DRINK)
		{
			result += str + "|";
		}
		
		for(String str : Constants.MAP.MAP_CATEGORY_PLACES_EAT)
		{
			result += str + "|";
		}
		
		for(String str : Constants.MAP.MAP_CATEGORY_PLACES_INTEREST)
		{
			result += str + "|";
		}
		
		for(String str : Constants.MAP.MAP_CATEGORY_PLACES_NIGHT_LIFE)
		{
			result += str + "|";
		}
		
		result = result.substring(0, result.length() - 1);
		
		return result;
		
	}
	
	/**
	 * Counts follow-up pages already requested in the current chain. It is reset when a chain
	 * completes or a follow-up page fails.
	 */
	private int countPlacesDownloaded = 0;
	
	/**
	 * A null token starts a new search: it clears the points and results, resets firstDragHappens
	 * and requests the first page. A non-null token waits, then requests that follow-up page. Both
	 * paths end in placesReceived, and nothing happens without a location.
	 */
	private void loadPlaces(final String _nextPageToken)
	{		
		if(currentLocation != null)
		{
			// An already showing dialog is reused, so a whole chain of pages keeps a single dialog
			// open.
			if(pDialog == null || !pDialog.isShowing())
			{	
				pDialog = ProgressDialog.show(this, "", "");
			}
		        
		     //start call
		     final GooglePlacesDownloader.GooglePlaceServices apiYuups = GooglePlacesDownloader.restAdapter.create(GooglePlacesDownloader.GooglePlaceServices.class);
		
		     // Coordinates are sent as "lat,lng", for example "40.4,-3.7".
		     String latlgn = "" + currentLocation.getLatitude() + "," + currentLocation.getLongitude();
		     
		     if(_nextPageToken == null)
		     {	    	 
		    	 if(inputPointLst != null)
		    	 {
		    		 inputPointLst.clear();
		    	 }
		    	 
		    	 if(placesData != null && placesData.results != null)
		    	 {
		    		 placesData.results.clear();
		    	 }
		    	 
		    	 firstDragHappens = false;
		    	 
				 apiYuups.getPlacesInLocation(latlgn, 1000, getPlacesCategoryString(), getResources().getString(R.string.api_key_places), new retrofit.Callback<Places>()
				 {
					 
					   @Override
					   public void failure(final RetrofitError retrofitError)
					   {
						   	// A failed first page leaves placesData empty and the map unchanged.
						   	if(pDialog != null && pDialog.isShowing())
							{	
								pDialog.dismiss();
							}

						   Toast thanksToast = Toast.makeText(AroundMapActivity.this, retrofitError.getLocalizedMessage(), Toast.LENGTH_LONG);
						   
						   thanksToast.show();
					   }
			
					   @Override
					   public void success(Places places, Response response)
					   {
						   placesReceived(places);  
					   }			
				});
		     }
		     else
		     {
		    	 // wait before requesting the next page
		    	 new CountDownTimer(2000, 1000)
		    	 {
		    		 // With a 2000 ms total, onFinish runs once after two seconds, and the ticks
		    		 // are ignored.
		    		 public void onTick(long millisUntilFinished) {}

		    	     public void onFinish()
		    	     {		    	     
		    	    	 apiYuups.getNextPlaces(_nextPageToken, getResources().getString(R.string.api_key_places), new retrofit.Callback<Places>()
				    	 {
				    		  @Override
				    		  public void failure(final RetrofitError retrofitError)
				    		  {
				    			  // The counter is reset so the next chain starts from zero. Pages
				    			  // already merged stay in placesData, but the map is not redrawn.
				    			  countPlacesDownloaded = 0;
				    			  
				    			  if(pDialog != null && pDialog.isShowing())
				    			  {	
				    				  pDialog.dismiss();
				    			  }

			    				Toast thanksToast = Toast.makeText(AroundMapActivity.this, retrofitError.getLocalizedMessage(), Toast.LENGTH_LONG);		    				   
			    				thanksToast.show();
				    		  }
			
				    		  @Override
				    		  public void success(Places places, Response response)
				    		  {
				    			  placesReceived(places);
				    		  }			
			        	});
		    	     }
		    	 }.start();
		     }
		}
	}
	
	/**
	 * Merges each page into placesData and follows next_page_token while fewer than two follow-up
	 * pages have been requested. Trace: first page, count 0 to 1, page 2 requested; page 2, count
	 * 1 to 2, page 3 requested; page 3, count is 2, so the chain stops and the map is drawn. At
	 * most three pages are merged per search.
	 */
	private void placesReceived(Places places)
	{
		Log.d(TAG, "success!");
		 
		if(placesData == null)
		{
			placesData = new Places();
		}
		
		placesData.addAllWithFirstType(places.results);
		
		if(countPlacesDownloaded != 2
				&& places.next_page_token != null && places.next_page_token.length() != 0)
		{
			countPlacesDownloaded++;
			loadPlaces(places.next_page_token);
		}
		else
		{		
			// Drawn only once, after the last page, then the counter is reset and the dialog
			// closed.
			updateMap(STATE_PLACES);
			
			countPlacesDownloaded = 0;
			
			if(pDialog != null && pDialog.isShowing())
			{
				pDialog.dismiss();
			}
		}
	}
	
	/**
	 * Views of the bottom panel, filled by the marker-click handler in updateMap.
	 */
	private TextView tvAroundData;
	
	private TextView tvAroundName;
	private ImageView ivAround;
	private Button btnAroundYup; 
	private Button btnAroundWoopie;
	
	/**
	 * Clears the markers and rebuilds the points from one list only, so every tag in one drawing
	 * is of a single kind. The click handler tells the kinds apart by instanceof. A new
	 * Clusterkraf is built on every call, and the camera is fitted only when a location is known.
	 */
	private void updateMap(int state)
	{
		inputPointLst.clear();
		map.clear();
		
		switch(state)
		{
			case STATE_PLACES:
				if(placesData != null && placesData.results != null)
				{
					for(Places.Place place : placesData.results)
					{
						inputPointLst.add(new InputPoint(new LatLng(place.geometry.location.lat, place.geometry.location.lng), place));
					}
				}
				break;
				
			case STATE_WOOPIES:
				if(aroundWoopieData != null)
				{	
					for(AroundWoopie around : aroundWoopieData.list)
					{
						inputPointLst.add(new InputPoint(new LatLng(around.lat, around.lon), around));
					}
				}
				break;
			default:
				break;
		}		
		
		if(map != null && inputPointLst != null)
		{		
			if(currentLocation != null)
			{
				centerMapInCurrentPoints();
				
				// The my-location dot is shown but its button hidden; the menu's location action
				// restarts location updates instead.
				map.setMyLocationEnabled(true);
				map.getUiSettings().setMyLocationButtonEnabled(false);
			}		
			
			Options options = new Options();
			ClusterMarkerOptionsChooser c;
			
			if(state == STATE_PLACES)
			{
				// Places use the six pins from createPlaceResourceLst; woopies use a single pin
				// list.
				c = new ClusterMarkerOptionsChooser(this, createPlaceResourceLst(), R.drawable.ic_pin_empty_places, false);
			}
			else
			{
				List<Integer> woopieFakeResourceLst = new ArrayList<Integer>();
				woopieFakeResourceLst.add(R.drawable.ic_pin_woopie_default);
				
				c = new ClusterMarkerOptionsChooser(this, woopieFakeResourceLst, R.drawable.ic_pin_empty, false);
			}
			
			options.setMarkerOptionsChooser(c);
			// Markers closer than 75 screen pixels are merged into one cluster.
			options.setPixelDistanceToJoinCluster(75);
			
			clusterkraf = new Clusterkraf(map, options, inputPointLst)
			{
				@Override
				protected void updateClustersAndTransition()
				{
					if(aroundDataContainer.getVisibility() == View.VISIBLE)
					{
						aroundDataContainer.setVisibility(View.INVISIBLE);
					}
					
					super.updateClustersAndTransition();
				}
				
				@Override
				protected boolean onMyEventMarkerClick(Marker marker, final ClusterPoint clusterPoint)
				{
					marker.setTitle(null);
					
					// A single place: fill the panel with its name and yup count, a yup button,
					// and a tap-to-detail action.
					if(clusterPoint.size() == 1 && clusterPoint.getPointAtOffset(0).getTag() instanceof Places.Place)
					{						
						super.onMyEventMarkerClick(marker, clusterPoint);
						
						if(!aroundDataContainer.isShown())
						{
							aroundDataContainer.setVisibility(View.VISIBLE);
							aroundDataContainer.startAnimation(AnimationUtils.loadAnimation(AroundMapActivity.this, R.anim.anim_bottom_view_in));
						}
						
						final Places.Place place = (Places.Place)clusterPoint.getPointAtOffset(0).getTag();
						
						ivAround.setVisibility(View.GONE);
					
						tvAroundName.setText(place.name);
						
						// A yups value of -1 or lower means the count is unknown. It is then
						// requested from ParseConnManager, and the answer arrives in
						// yuupsReceived, which stores it and updates this text.
						if(place.yups > -1)
						{
							tvAroundData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_yup, 0, 0, 0);
							tvAroundData.setText(String.format(getResources().getString(R.string.yuppies_num), place.yups));
						}
						else
						{
							pConnManager.getYuupNumWithPlace(place);	
						}
						
						btnAroundYup.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View view)
							{
								// When logged in, the yup goes through makeYuupInPlace and returns
								// in yuupieMade, which closes this dialog. When not, the login
								// screen opens with the yup welcome type.
								if(user != null)
								{
									pDialog = ProgressDialog.show(AroundMapActivity.this, "", "");
									
									pConnManager.makeYuupInPlace(place);
								}
								else
								{
									Intent i = new Intent(AroundMapActivity.this, LoginActivity.class);
									i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_YUP);
																		
									startActivity(i);
									overridePendingTransition(R.anim.popup_in, 0);
								}
							}
						});
						
						btnAroundYup.setVisibility(View.VISIBLE);
						btnAroundWoopie.setVisibility(View.GONE);
											
						aroundDataContainer.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								Intent i = new Intent(AroundMapActivity.this, PlaceDetailActivity.class);
								
								// The place is passed under its class name as the extra key.
								i.putExtra(Places.Place.class.getName(), place);
								startActivity(i);
							}
						});
					}
					else
					{
						// Woopie markers, single or clustered. The first point's woopie fills the
						// panel, and larger clusters are relabeled below.
						if(clusterPoint.size() > 0 && clusterPoint.getPointAtOffset(0).getTag() instanceof AroundWoopie)
						{											
							if(!aroundDataContainer.isShown())
							{
								aroundDataContainer.setVisibility(View.VISIBLE);
								aroundDataContainer.startAnimation(AnimationUtils.loadAnimation(AroundMapActivity.this, R.anim.anim_bottom_view_in));
							}
							
							final AroundWoopie around = (AroundWoopie)clusterPoint.getPointAtOffset(0).getTag();
							
							ivAround.setVisibility(View.VISIBLE);
						
							// Label order: "you" when nobody is logged in or the ids match, then
							// the alias when the woopie shows it, otherwise first and last name.
							if(user == null)
							{
								tvAroundName.setText(getResources().getString(R.string.you));
							}
							else if(user.parseId != null && around.userParseId != null && user.parseId.equals(around.userParseId))
							{
								tvAroundName.setText(getResources().getString(R.string.you));																
							}
							else if(around.userShowAlias)
							{
								tvAroundName.setText(around.userAlias);
							}
							else
							{
								tvAroundName.setText(around.userName + " " + around.userLastName);
							}
							
							// Shows the city, plus ", " and the country name when the code is
							// known, for example "Madrid, Spain"; otherwise the line is hidden.
							if(around.city != null && around.city.length() > 0)
							{
								String placeStr = around.city;
								
								if(around.getCountryName() != null)
								{
									placeStr += ", " + around.getCountryName();
								}
								
								tvAroundData.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);						
								tvAroundData.setVisibility(View.VISIBLE);
								tvAroundData.setText(placeStr);
							}
							else
							{
								tvAroundData.setVisibility(View.INVISIBLE);
							}
							
							btnAroundWoopie.setText(getResources().getString(R.string.to_chat));
							
							btnAroundYup.setVisibility(View.GONE);
							btnAroundWoopie.setVisibility(View.VISIBLE);
							
							Picasso.with(AroundMapActivity.this).load(around.imageUrl).transform(new ProcessBitmapForPicasso()).into(ivAround);
							
							//Si son muchos woopies en el mismo punto se muestran asi:
							if(clusterPoint.size() > 1)
							{								
								final ClusterPoint _clusterPoint = clusterPoint;
								
								// A cluster of 4 shows the last-woopie label and a count of 3
								// more. The button lists them all.
								tvAroundName.setText(getResources().getString(R.string.last_woopie));
								tvAroundData.setText(String.format(getResources().getString(R.string.num_woopies_more), clusterPoint.size() - 1));
								
								btnAroundYup.setVisibility(View.GONE);
								btnAroundWoopie.setVisibility(View.VISIBLE);
								btnAroundWoopie.setText(getResources().getString(R.string.see_all));
								
								btnAroundWoopie.setOnClickListener(new View.OnClickListener()
								{
									
									@Override
									public void onClick(View v)
									{
										// Every tag can be cast to AroundWoopie here, because a
										// woopies drawing holds only AroundWoopie points.
										AroundWoopie.Data data = new AroundWoopie.Data();
										
										for(int i=0; i<_clusterPoint.size(); i++)
										{
											data.add((AroundWoopie)_clusterPoint.getPointAtOffset(i).getTag());
										}
										
										Intent i = new Intent(AroundMapActivity.this, WoopieListActivity.class);
										
										i.putExtra(AroundWoopie.class.getName(), data);
										startActivity(i);
									}
								});
								
								// Replaces any place-detail listener left from an earlier click,
								// so tapping the panel does nothing.
								aroundDataContainer.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
									}
								});
								
								// Returning here skips the super call at the end of the handler.
								return false;
							}
							else
							{
								aroundDataContainer.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v){}
								});
								
								// For the user's own woopie, matched by id ignoring case, both
								// buttons are hidden. Any other single woopie gets a detail
								// button.
								if(clusterPoint.size() == 1 && user != null && user.id.equalsIgnoreCase(around.woooid))
								{
									btnAroundYup.setVisibility(View.GONE);
									btnAroundWoopie.setVisibility(View.INVISIBLE);
								}
								else
								{								
									btnAroundYup.setVisibility(View.GONE);
									btnAroundWoopie.setVisibility(View.VISIBLE);
									btnAroundWoopie.setText(getResources().getString(R.string.see_detail));
									
									btnAroundWoopie.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											pDialog = ProgressDialog.show(AroundMapActivity.this, "", "");
											
											// Fetches the woopie's Wooguest record and opens its
											// profile in preview mode, or shows a server error
											// toast.
											ParseQuery<ParseObject> pQuery = ParseQuery.getQuery("Wooguest");
											pQuery.getInBackground(around.userParseId, new GetCallback<ParseObject>()
											{
												@Override
												public void done(ParseObject po, ParseException pe)
												{
													if(pDialog != null && pDialog.isShowing())
													{	
														pDialog.dismiss();
													}
													
													if(pe == null)
													{
														Intent i = new Intent(AroundMapActivity.this, PassportProfileActivity.class);
														i.putExtra("profileuser", (Parcelable)User.createUserFromParse(po));
														i.putExtra("preview", true);
														
														startActivity(i);
													}
													else
													{
														Toast.makeText(AroundMapActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
													}
												}
											});
										}
									});
								}
							}
						} //if woopie
					}
					
					// Reached for single places, single woopies and unmatched clusters; only the
					// multi-woopie path returns earlier.
					return super.onMyEventMarkerClick(marker, clusterPoint);
				} //method
			};
			
			// The camera listener goes through Clusterkraf, so panel hiding and button logic run
			// on every camera change.
			clusterkraf.setOnCameraChangeListener(mOnCameraChangeListener);
		}
	} //method

	/**
	 * Six pin resources in a fixed order: fun, eat, drink, monument, night life, then a general
	 * place pin.
	 */
	public static List<Integer> createPlaceResourceLst()
	{
		List<Integer> resourcePlaceLst = new ArrayList<Integer>();
		
		resourcePlaceLst.add(R.drawable.ic_pin_fun_default);
		resourcePlaceLst.add(R.drawable.ic_pin_eat_default);
		resourcePlaceLst.add(R.drawable.ic_pin_drink_default);
		resourcePlaceLst.add(R.drawable.ic_pin_monument_default);
		resourcePlaceLst.add(R.drawable.ic_pin_nightlife_default);
		resourcePlaceLst.add(R.drawable.ic_pin_place_default);
		
		return resourcePlaceLst;
	}
	
	/**
	 * With no points, the camera jumps to the current location at ZOOM 14. Otherwise the camera
	 * animates to fit all points with 100 px of padding.
	 */
	private void centerMapInCurrentPoints()
	{		
		if(inputPointLst == null || inputPointLst.size() <= 0)
		{			
			CameraUpdate cam = null;
			
			if(currentLocation != null)
			{
				cam = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), ZOOM);
			}
			
			if(cam != null)
			{
				map.moveCamera(cam);
			}
		}
		else
		{
			// Bounds grow to include every point, so the whole result set fits on screen.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			for (InputPoint m :inputPointLst)
			{
				builder.include(m.getMapPosition());
			}
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			map.animateCamera(cu);
		}
	}
	
    public void onStart()
    {
        // Flurry sessions are paired with onStart and onStop.
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	/**
	 * The callbacks below, up to addressReceived, have empty bodies.
	 */
	@Override
	public void woopiesCountReceived(int count, boolean now, String placeId)
	{
	}

	@Override
	public void woopieSubmittedSuccessfully()
	{
	}

	@Override
	public void woopieSubmittedFailed(){}

	@Override
	public void isWoopie(String woopieId){}

	@Override
	public void didWoopout(boolean ok)
	{		
	}

	@Override
	public void woopieCalendarOutReceived(Calendar calOut)
	{
	}

	@Override
	public void addressReceived(Address address)
	{
	}

	/**
	 * update is true only when a previous location exists and the new fix differs in latitude or
	 * longitude. The first fix gives false, so cached data is reused. For example, (40.0, -3.0)
	 * followed by (40.0, -3.1) gives true, which forces a new places search.
	 */
	@Override
	public void locationReceived(Location location)
	{
		boolean update = false;
		
		if(currentLocation != null && location != null 
				&& (currentLocation.getLatitude() != location.getLatitude() || currentLocation.getLongitude() != location.getLongitude()))
		{
			update = true;
		}
		
		currentLocation = location;
		
		updateMapView(currentState, update);
	}

	/**
	 * Answer to makeYuupInPlace. On success it copies the new count into the cached place with the
	 * same place_id, posts the yup to the wall, refreshes the panel text and sends an analytics
	 * event. On failure it only closes the dialog.
	 */
	@Override
	public void yuupieMade(Places.Place place, boolean ok)
	{
		if(pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
			
		if(ok)
		{
			Toast thanksToast = Toast.makeText(this, getResources().getString(R.string.yuppie_made), Toast.LENGTH_LONG);		    				   
			thanksToast.show();
			
			for(Places.Place _place : placesData.results)
			{
				if(_place.place_id.equalsIgnoreCase(place.place_id))
				{
					_place.yups = place.yups;
					break;
				}
			}
			
			// Wall post parameters: current location, the place's name, its new yup count and the
			// user's id.
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			params.put("lat", currentLocation.getLatitude());
			params.put("lon", currentLocation.getLongitude());
			params.put("googleName", place.name);
			params.put("yuppies", place.yups);
			params.put("wooguest", user.id);
			
			ParseCloud.callFunctionInBackground("postYuupToWall", params, new FunctionCallback<HashMap<String, Object>>()
		    {
				  @Override
				  public void done(HashMap<String, Object> result, ParseException e)
				  {
					  if(pDialog != null && pDialog.isShowing())
					  {
						  pDialog.dismiss();
					  }
					  
					  if(e != null)
					  {
						  Toast.makeText(AroundMapActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
					  }
				  }
		    });
			
			if(tvAroundData.getVisibility() == View.VISIBLE)
			{
				tvAroundData.setText(String.format(getResources().getString(R.string.yuppies_num), place.yups));
			}
			
			((MainApplication)getApplication()).sendEvent(R.string.event_category_yupit, R.string.event_action_yupit, 0);			
		}
	}

	
	/**
	 * Checks the arrays in the order drink, eat, fun, interest, night life, and the first match
	 * wins, so a type listed twice gets the earlier category; -1 when none match.
	 */
	private int getPlaceGeneralCategory(String type)
	{
		int type_converted = -1;
		
		for(String tFun : Constants.MAP.MAP_CATEGORY_PLACES_DRINK)
		{
			if(tFun.equalsIgnoreCase(type))
			{
				type_converted = DRINK;
				
				return type_converted;
			}
		}
		
		for(String tFun : Constants.MAP.MAP_CATEGORY_PLACES_EAT)
		{
			if(tFun.equalsIgnoreCase(type))
			{
				type_converted = EAT;
				
				return type_converted;
			}
		}
		
		for(String tFun : Constants.MAP.MAP_CATEGORY_PLACES_FUN)
		{
			if(tFun.equalsIgnoreCase(type))
			{
				type_converted = FUN;
				
				return type_converted;
			}
		}
		
		for(String tFun : Constants.MAP.MAP_CATEGORY_PLACES_INTEREST)
		{	
			if(tFun.equalsIgnoreCase(type))
			{
				type_converted = INTEREST;
				
				return type_converted;
			}
		}
		
		for(String tFun : Constants.MAP.MAP_CATEGORY_PLACES_NIGHT_LIFE)
		{
			if(tFun.equalsIgnoreCase(type))
			{
				type_converted = NIGHT_LIFE;
				
				return type_converted;
			}
		}
		
		return type_converted;
	}

	/**
	 * Answer to getYuupNumWithPlace. Storing the count in the cached place lets the next click
	 * show it without asking again.
	 */
	@Override
	public void yuupsReceived(Places.Place place, int num)
	{
		if(pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
		
		for(Places.Place _place : placesData.results)
		{
			if(_place.place_id.equalsIgnoreCase(place.place_id))
			{
				_place.yups = num;
				break;
			}
		}
		
		if(tvAroundData.getVisibility() == View.VISIBLE)
		{
			tvAroundData.setText(String.format(getResources().getString(R.string.yuppies_num), num));
		}
	}

    /**
     * True while a finger is on the map, as reported by the touch wrapper.
     */
    protected boolean mMapIsTouched = false;
    
	@Override
	public void isTouched(boolean touch)
	{
		mMapIsTouched = touch;

		// Any touch hides the button; it can reappear only after the finger lifts and the camera
		// changes again.
		btnExploreHere.setVisibility(View.GONE);
	}

	/**
	 * Hides the panel on every camera change. The button appears only when no finger is down and
	 * firstDragHappens is already set. Trace: a new search clears the flag, the fit animation
	 * changes the camera and sets the flag with the button hidden, and a later user drag ending
	 * with the finger up fades the button in.
	 */
	private final GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener()
	{
	  @Override
	  public void onCameraChange(final CameraPosition pCameraPosition)
	  {
		  aroundDataContainer.setVisibility(View.INVISIBLE);
		  
		  Log.d(TAG, "cameraChange: " + mMapIsTouched);
		  
		  if(!mMapIsTouched && firstDragHappens)
		  {
			  btnExploreHere.setVisibility(View.VISIBLE);
			  btnExploreHere.startAnimation(AnimationUtils.loadAnimation(AroundMapActivity.this, R.anim.anim_fadein_with_delay));
		  }
		  else
		  {
			  firstDragHappens = true;
			  btnExploreHere.setVisibility(View.GONE);
		  }
		  
	  }
	};

	/**
	 * Cleared by a tab selection or a new places search, and set by the first camera change after
	 * that.
	 */
	private boolean firstDragHappens = false;

	/**
	 * Required by the implemented callback interfaces; these bodies are empty.
	 */
	@Override
	public void woopCoordsReceived(double lat, double lng){}

	@Override
	public void woopReceived(String woopName){}
}
