/*
 * Shows lodging places near a location as clustered pins on a map and lets the user pick one to
 * continue to the date screen. onCreate takes the city and location from the intent extras, then
 * from saved state, and calls setLocation. If a location is known, setLocation centers the map and
 * starts loadHotels; otherwise it starts the LocationHelper, whose locationReceived callback
 * stores the fix and calls setLocation again. loadHotels and placesReceived call each other to
 * collect up to three result pages into placesData, then updateMap builds the clusters. A
 * RESULT_OK coming back from the date screen closes this screen with RESULT_OK as well.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selralia.bases.google.LocationHelper;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.conn.places.GooglePlacesDownloader;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.views.ClusterMarkerOptionsChooser;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.Options;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WoopinMapActivity extends WoootelBaseActionBarActivity implements LocationHelper.LocationHelperListener{
	private static final String TAG = "HotelListActivity";
	private GoogleMap map;
	private Clusterkraf clusterkraf;
	private TextView tvHotelName, tvHotelData;
	private ImageButton btnWoopin;
	private LocationHelper locationHelper;
	private ProgressDialog pDialog;
	private Places placesData;
	private User user;
	private View placeContainer;
	/**
	 * Built only when paging ends and holds one point per place, so it stays null while the first
	 * search is still running; updateMap checks for that.
	 */
	private ArrayList<InputPoint> inputPointLst;

	/**
	 * At least one of currentCity and currentLocation must come from the extras or saved state;
	 * with neither, onCreate calls finish.
	 */
	private City currentCity;

	private Location currentLocation;
	/**
	 * Counts the follow-up pages requested in the current search. It runs from 0 to 2 and
	 * placesReceived uses it to end the paging.
	 */
	private int countPlacesDownloaded=0;
	private Spinner spDateUntil;
	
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
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.map_activity_actions, menu);
	    return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
            	setResult(RESULT_CANCELED);
                finish();
                break;
            // Restarting the helper asks for a fresh fix. When it arrives, locationReceived moves
            // the camera and runs a new search.
            case R.id.action_location:
                if (locationHelper != null) {
                	locationHelper.onStart();
                	Toast.makeText(this, getResources().getString(R.string.location), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                itemHandled = super.onOptionsItemSelected(item);
                break;
        }
        return itemHandled;
	}
    
	/**
	 * These keys match the ones onCreate reads back after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("places", placesData);
		outState.putParcelable(City.class.getName(), currentCity);
		outState.putParcelable("currentLoc", currentLocation);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get tracker
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.WoopinMapActivity));
		t.send(new HitBuilders.AppViewBuilder().build());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			currentCity = extras.getParcelable("currentCity");
			currentLocation = extras.getParcelable("currentLoc");
		}
		// Saved state is read after the extras, so restored values replace the ones from the
		// intent.
		if (savedInstanceState != null) {
			placesData = (Places) savedInstanceState.get("places");
			if (savedInstanceState.containsKey(City.class.getName())) {
				currentCity = savedInstanceState
						.getParcelable(City.class.getName());
			}
			if (savedInstanceState.containsKey("currentLoc")) {
				currentLocation = savedInstanceState
						.getParcelable("currentLoc");
			}
		}

		initActionBar(false, true, true, true);
		setActionBarResources(R.drawable.bkg_actionbar, 0,
				R.drawable.bt_navbar_close);
		setActivityTitle(currentCity != null ? currentCity.name : "Ciudad");

		if (currentCity == null && currentLocation == null) {
			finish();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_woopin);

		initActionBar(false, false, false, false);
		// Created here but started only when no location is known or the user taps the location
		// action.
		locationHelper = new LocationHelper(this, false, -1.0F);
		placesData = new Places();
		tvHotelName = (TextView) findViewById(R.id.map_tv_hotel_name);
		tvHotelData = (TextView) findViewById(R.id.map_tv_hotel_data);
		btnWoopin = (ImageButton) findViewById(R.id.map_btn_woopin);
		placeContainer = findViewById(R.id.map_container_data);
		placeContainer.setVisibility(View.INVISIBLE);

		// If loading fails, the error is printed and user stays null.
		try {
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_view);
		map = mapFragment.getMap();

		// setup map listeners
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				if (placeContainer.getVisibility() == View.VISIBLE) {
					placeContainer.setVisibility(View.INVISIBLE);
					updateMap();
				}

			}
		});
		// Moving the camera also hides an open place panel and rebuilds the clusters.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition arg0) {
				if (placeContainer.getVisibility() == View.VISIBLE) {
					placeContainer.setVisibility(View.INVISIBLE);
					updateMap();
				}
				Log.d(TAG, "onCameraChangeListener");
			}
		});

		setLocation();
	}

	/**
	 * Either starts a search at the known location or asks the helper for one. In the second case
	 * locationReceived calls back here once a fix arrives, and this branch then takes the first
	 * path.
	 */
	private void setLocation() {
		if (currentLocation != null) {
			CameraUpdate cam = null;
			if (currentLocation != null) {
				cam = CameraUpdateFactory.newLatLngZoom(new LatLng(
						currentLocation.getLatitude(), currentLocation
								.getLongitude()), Constants.MAP.DEFAULT_ZOOM);
			}
			if (cam != null) {
				map.moveCamera(cam);
			}
			// Turns on the map's own my-location layer once the camera has been placed.
			map.setMyLocationEnabled(true);

			loadHotels(null);
		} else {
			locationHelper.onStart();
			Toast.makeText(this, getResources().getString(R.string.location),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null token starts a new search; any other token fetches the next page of the same search.
	 * Either way the answer goes to placesReceived. The progress dialog is created only if none is
	 * showing, so one dialog spans the whole chain of pages. It is dismissed on a failure or after
	 * the last page.
	 */
	private void loadHotels(String nextPageToken) {
		if(placesData==null){
			placesData = new Places();
		}
		if(placesData.results==null){
			placesData.results = new ArrayList<Places.Place>();
		}
		GooglePlacesDownloader.GooglePlaceServices apiHotels = GooglePlacesDownloader.restAdapter.create(GooglePlacesDownloader.GooglePlaceServices.class);
		// The Places query expects the location as "lat,lng", for example "40.4,-3.7".
		String latlng = currentLocation.getLatitude()+","+currentLocation.getLongitude();
		if(pDialog==null || !pDialog.isShowing()){
			pDialog = ProgressDialog.show(WoopinMapActivity.this, "", "");
		}
		// A null token means the first page: lodging within 1000 m of currentLocation. It starts a
		// new search, so the results and the page counter of the last one are dropped.
		if(nextPageToken==null){
			placesData.results.clear();
			countPlacesDownloaded = 0;
			apiHotels.getPlacesInLocation(latlng, 1000, "lodging", getResources().getString(R.string.api_key_places), new retrofit.Callback<Places>() {
	
				@Override
				public void success(Places places, Response response) {
					Log.d(TAG, "success!");
					placesReceived(places);
				}
	
				@Override
				public void failure(RetrofitError retrofitError) {
					Log.d(TAG, "error: "+retrofitError.getLocalizedMessage());
					if(pDialog!=null && pDialog.isShowing()){
						pDialog.dismiss();
					}
				}
			});
		} else {
			// A next-page token from the Places API does not work right away, so the request waits
			// 2000 ms. The 1000 ms ticks do nothing.
			new CountDownTimer(2000,1000) {
				
				@Override
				public void onTick(long arg0) {
				}
				
				@Override
				public void onFinish() {
					apiHotels.getNextPlaces(nextPageToken, getResources().getString(R.string.api_key_places), new retrofit.Callback<Places>() {
						
						@Override
						public void success(Places places, Response response) {
							placesReceived(places);
						}
						
						@Override
						public void failure(RetrofitError retrofitError) {
							if(pDialog!=null && pDialog.isShowing()){
								pDialog.dismiss();
							}
							// On a failed follow-up page the error text is shown to the user after
							// the dialog closes.
							Toast.makeText(WoopinMapActivity.this, retrofitError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}.start();
		}

	}
	/**
	 * Appends each received page to placesData with the category "lodging". Then it either
	 * requests the next page or builds the map points.
	 */
	private void placesReceived(Places places){
		Log.d(TAG, "success!");
		if(placesData==null){
			placesData = new Places();
		}
		placesData.addAllWithCategory(places.results, "lodging");
		// Each page is appended to placesData, and the markers are built only once paging stops.
		// The counter starts at 0, so pages 1 and 2 raise it to 1 and 2, and page 3 stops the
		// chain. That gives at most three pages, up to 60 places at the API's 20 per page. A new
		// search resets the counter in loadHotels.
		if (countPlacesDownloaded==2 || places.next_page_token == null || places.next_page_token.length()==0){
			inputPointLst = new ArrayList<InputPoint>(placesData.results.size());
			for (Places.Place place : placesData.results) {
				// Each point carries its Place as the tag, and the marker click handler reads it
				// back.
				inputPointLst.add(new InputPoint(new LatLng(place.geometry.location.lat, place.geometry.location.lng), place));
			}
			updateMap();
			if(pDialog!=null && pDialog.isShowing()){
				pDialog.dismiss();
			}
		} else {
			countPlacesDownloaded++;
			loadHotels(places.next_page_token);
		}
	}

	/**
	 * Builds the clusters with the marker chooser and the 75-pixel join distance.
	 */
	private void updateMap() {
		// Does nothing until at least one place has been received. Each call clears the previous
		// pins and builds a new Clusterkraf over the whole list.
		if (map != null && inputPointLst!=null && inputPointLst.size()>0) {
			map.clear();
			Options options = new Options();
			options.setMarkerOptionsChooser(new ClusterMarkerOptionsChooser(this,
					AroundMapActivity.createPlaceResourceLst(), R.drawable.ic_pin_empty,true));
			// Pins closer than 75 screen pixels are merged into one cluster marker.
			options.setPixelDistanceToJoinCluster(75);
			clusterkraf = new Clusterkraf(map, options, inputPointLst) {
				@Override
				protected void updateClustersAndTransition() {
					if (placeContainer.isShown()) {
						placeContainer.setVisibility(View.INVISIBLE);
					}
					super.updateClustersAndTransition();
				}

				@Override
				protected boolean onMyEventMarkerClick(Marker marker,
						ClusterPoint clusterPoint) {
					marker.setTitle(null);

					// Only a cluster holding exactly one place opens the panel; larger clusters go
					// straight to the base class handling.
					if (clusterPoint.size() == 1
							&& clusterPoint.getPointAtOffset(0).getTag() instanceof Places.Place) {
						// The slide-in animation plays only when the panel appears, not when the
						// user switches from one single pin to another.
						if (!placeContainer.isShown()) {
							placeContainer.setVisibility(View.VISIBLE);
							placeContainer.startAnimation(AnimationUtils
									.loadAnimation(WoopinMapActivity.this,
											R.anim.anim_top_view_in));
						}
						final Places.Place place = (Places.Place) clusterPoint.getPointAtOffset(
								0).getTag();
						tvHotelName.setText(place.name);
						tvHotelData.setText(place.vicinity);
						// The listener is replaced on each tap, so the button always sends the
						// place shown last.
						btnWoopin.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								 Intent i = new Intent(WoopinMapActivity.this,
										 WoopinSelectDateActivity.class);
								 i.putExtra(Places.Place.class.getName(), place);
								 i.putExtra(City.class.getName(), (Parcelable) currentCity);
								 startActivityForResult(i, Constants.INTENT.REQUEST_WOOPIN);
							}
						});
					}

					return super.onMyEventMarkerClick(marker, clusterPoint);
				}
			};
		}
	}
	/**
	 * A RESULT_OK from the date screen, which forwards its own from the plan screen, closes this
	 * screen with RESULT_OK too.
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
	/**
	 * Only the location callback is used on this screen; addresses are ignored.
	 */
	@Override
	public void addressReceived(Address address) {
	}

	/**
	 * Stores the fix and reruns setLocation, which now has a location and starts a new search
	 * around it.
	 */
	@Override
	public void locationReceived(Location location) {
		this.currentLocation = location;
		setLocation();
	}

}
