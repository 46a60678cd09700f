/*
 * Collects birth date, gender, home city and an optional profile photo after login, then finishes
 * sign-up. onCreate loads the stored User, prefills the form through showData, and the done button
 * passes the User to ParseConnManager.registerUser. The creation callback, or an already-exists
 * error, registers the user with Tolku; on success saveNewData resolves the city to a place ID and
 * country, and saveUserInCloud sends everything to the postRegisterToWall cloud function. On
 * success the User is stored locally, the loginCompleted preference is set and MainActivity
 * replaces this screen. Failures hide the progress dialog and show a server error toast.
 */
package com.selralia.woootrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.selralia.bases.utils.Base64;
import com.selralia.bases.utils.FileUtils;
import com.selralia.bases.utils.GetAddressTask;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.woootrip.adapters.PlacesAutoCompleteAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.places.GooglePlacesDownloader;
import com.selralia.woootrip.fragments.DatePickerFragment;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LoginCompletedActivity extends FragmentActivity implements ParseConnManager.ParseUserCallbacks
{
	private static final String TAG = "UserLoggedActivity";
	
	/**
	 * Joined with TYPE_AUTOCOMPLETE and OUT_JSON, giving PLACES_URL + "/autocomplete/json", which
	 * is the endpoint handed to the city suggestions adapter.
	 */
	private static final String PLACES_API_BASE = Constants.GOOGLE_PLACES.PLACES_URL;
	
	private static final String OUT_JSON = "/json";
	
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	
	private ImageView ivProfile;
	
	private Button btnDone, btSexMale, btSexFemale; 
	
	private EditText etAge;
	
	private AutoCompleteTextView autoCompEtCity;
	
	private DialogFragment dialogPicker = new DatePickerFragment();
	
	/**
	 * Selected gender: 0 means none chosen, 1 is set by the male button and 2 by the female one.
	 * The done button refuses to continue while it is 0.
	 */
	private int gender = 0;
	
    private ParseConnManager parseConnManager;
    
    private User user;
    
    private File photoFile;
    
    private ProgressDialog pDialog;
    
    /**
     * Only a picked suggestion (onItemClick) or the stored user (showData) sets mCity and
     * mCountry. Text typed without picking a suggestion leaves them unchanged.
     */
    private String mCity;
    /**
     * mCityId and mCountryId are set only when the geocoder finds a match in saveNewData.
     * Otherwise they stay null, and are sent to the cloud as null.
     */
    private String mCityId;
    private String mCountry;
    private String mCountryId;
    
    /**
     * Only showData and onSelectDate set this, so a birth date must come from the stored user or
     * from the date picker.
     */
    private Date mBirthDate;
    
    private Bitmap processedBitmap;
	    
	private boolean mBackPressed = false;
	
	// ***********************************************************
	//  Methods.
	// ***********************************************************
	
	public void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(this);
    }

    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        Tracker t = ((MainApplication) getApplication()).getTracker();
        t.setScreenName(getString(R.string.UserLoggedActivity));
        t.send(new HitBuilders.AppViewBuilder().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_login);
		try
		{
			// If loading fails, user stays null and showData closes the activity.
			user = (User) User.load(LoginCompletedActivity.this, "user");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// I get the view objects.
		this.ivProfile = (ImageView) findViewById(R.id.user_logged_iv_profile);
		this.btnDone = (Button) findViewById(R.id.user_logged_btn_green);
		this.autoCompEtCity = (AutoCompleteTextView) findViewById(R.id.user_logged_actv_city); 
		
		this.etAge = (EditText) findViewById(R.id.user_logged_et_age);
		this.btSexMale = (Button) findViewById(R.id.user_logged_bt_male);
		this.btSexFemale = (Button) findViewById(R.id.user_logged_bt_female);
		
		// Suggestions are fetched by the adapter from the Places autocomplete URL built above.
		this.autoCompEtCity.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.item_filter, PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON));
		
		this.autoCompEtCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A suggestion splits at commas into city (first part) and country (last part).
				// For example, "Paris, Île-de-France, France" gives "Paris" and " France", with
				// the leading space kept because split does not trim. A suggestion without commas,
				// "Paris", uses "Paris" for both.
				String str = String.valueOf(parent.getItemAtPosition(position));
				String [] strArray = str.split(",");
				mCity = strArray[0];
				mCountry = strArray[strArray.length - 1];
				autoCompEtCity.setText(str);
			}
		});
		
		this.ivProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlertForTakePicture();
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    // All four values must be present before registering. The age text itself is not
			    // checked here.
			    if(mBirthDate == null || mCity == null || mCountry == null || gender == 0){
			        Toast.makeText(LoginCompletedActivity.this, getResources().getString(R.string.error_empty_fields), Toast.LENGTH_LONG).show();
			    } else{
				    showProgressDialog();
				    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Closes the keyboard opened by the city field so the progress dialog is not
					// covered.
					imm.hideSoftInputFromWindow(autoCompEtCity.getWindowToken(), 0);
					// The outcome returns asynchronously through the ParseUserCallbacks methods of
					// this activity, registered as listener at the end of onCreate.
					parseConnManager.registerUser(user);
			    }
			}
		});

		this.ivProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlertForTakePicture();
			}
		});
		this.etAge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker is given the age field and the current birth date. The chosen date
				// comes back through onSelectDate.
				dialogPicker = DatePickerFragment.newInstance(etAge, true, mBirthDate, true);
				dialogPicker.setTargetFragment(dialogPicker, Constants.INTENT.REQUEST_DATE_PICKER);
				dialogPicker.show(getSupportFragmentManager(), "datePicker");
			}
		});
		this.btSexFemale.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gender = 2;
				checkSex();
			}
		});
		this.btSexMale.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gender = 1;
				checkSex();
			}
		});
		// showData may call finish() when no user was loaded. parseConnManager is created
		// afterwards, but it is only used from the done click, which runs after onCreate returns.
		showData();
		this.parseConnManager = new ParseConnManager();
        this.parseConnManager.setParseUserListener(this);
	}

	private void saveNewData()
	{	
	    showProgressDialog();
	    // Age is parsed from the field text only when the text is non-empty. Each of the following
	    // values is copied to the user only when it was actually set.
	    if(etAge.getText() != null && etAge.getText().length() > 0 ){
		    user.age = Integer.parseInt(etAge.getText().toString());
	    }
	    
	    if(mBirthDate != null ){
	        user.birthDate = mBirthDate;
	    }
	    
	    if(gender != 0 ){
	        user.gender = gender;
	    }
	    
	    // With both city and country known, the place ID is looked up first. If either is empty,
	    // the user is saved without touching user.city.
	    if(mCity != null && mCity.length() > 0 && mCountry != null && mCountry.length() > 0){
	        // For example, mCity "Paris" and mCountry " France" give "Paris,  France", which is
	        // used for both the place ID lookup and the geocoder.
	        final String addressStr = mCity + ", " + mCountry;
    		final Geocoder coder = new Geocoder(this, new Locale("en"));
    		new AsyncTask<Void, Void, String>() {
    			List<Address> address;
    
    			@Override
    			protected String doInBackground(Void... params) {
    				GooglePlacesDownloader down = new GooglePlacesDownloader();
    				String placeID = down.getPlaceId(LoginCompletedActivity.this, addressStr);
    				// The geocoder goes to the network too, so it runs here; with nothing found or an
    				// IOException, address stays null.
    				if(placeID != null && placeID.length() > 0){
    					try {
    						address = coder.getFromLocationName(addressStr, 5);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    				return placeID;
    			}
    			
    			protected void onPostExecute(String placeID){
    				// Runs on the main thread. A missing place ID aborts the save with a server
    				// error, and the geocoder result is then ignored.
    				if(placeID != null && placeID.length() > 0){
    						if (address == null || address.size() == 0)
    		                {
    		    	        	getAddressIfServiceNotAvailable(addressStr, placeID);
    		                } else {
    		                	// Only the first of up to five geocoder matches is used. The city
    		                	// keeps the place ID with the chosen city name, and the country
    		                	// uses the geocoder's country code as its id.
    		                	Address location = address.get(0);
    			                Location fkLocation = new Location("");
    			                fkLocation.setLatitude(location.getLatitude());
    			                fkLocation.setLongitude(location.getLongitude());
    			                user.city = new City(placeID, mCity);
    			                mCityId = placeID;
    			                if(mCountry != null && mCountry.length() > 0){
    			                    user.city.country = new Country(location.getCountryCode(), mCountry);
    			                    mCountryId = location.getCountryCode();
    			                }
    			                saveUserInCloud();
    		                }
    				} else {
				        hideProgressDialog();
                        Toast.makeText(LoginCompletedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
    				}
    			}
    		}.execute();
	    } else {
	        saveUserInCloud();
	    }
	}	

	/**
	 * Fallback when the geocoder gave nothing: GetAddressTask resolves the same text. mCityId and
	 * mCountryId are not updated here.
	 */
	private void getAddressIfServiceNotAvailable(String addressInput, final String placeID) 
	{
		
		new com.selralia.bases.utils.GetAddressTask(LoginCompletedActivity.this){
	        @Override
	        protected void onPostExecute(Address result) 
	        {
	            super.onPostExecute(result);
	            // With no result, user.city keeps its previous value and the save still goes
	            // ahead.
	            if (result != null)
	            {
	                // Uses the locality, or the sub-admin area when the address has no locality.
	                String locality = result.getLocality() != null ? result.getLocality() : result.getSubAdminArea();
	                user.city = new City(placeID, locality);
	                user.city.country = new Country(result.getCountryCode(), result.getCountryName());
	            }
                saveUserInCloud();
	        }
	    }.execute(addressInput);
	}
	
	/**
	 * Calls the cloud function postRegisterToWall. A local image path takes precedence over the
	 * image URL, and an IOException while reading the photo only leaves "photo" out. The photo is
	 * read off the main thread, as the URL is downloaded; the cloud call follows on the main thread.
	 */
	private void saveUserInCloud(){
		final HashMap<String, Object> params = new HashMap<String, Object>();
		// The user's Parse id identifies the record. The other fields are added in onPostExecute.
		params.put("woooguest", user.parseId);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				try {
					if(user.getUserImagePath() != null){
						params.put("photo", Base64.encodeFromFile(user.getUserImagePath()));
					} else if(user.getUserImageUrl() != null){
						params.put("photo", Base64.encodeBytes(FileUtils.convertBitmapToByteArray(BitmapFactory.decodeStream(new URL(user.getUserImageUrl()).openStream()))));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// These fields are added on the main thread after the photo step finishes, so
				// params is not written from both threads at once.
				params.put("birthDate", user.birthDate);
				params.put("cityId", mCityId);
				params.put("city", mCity);
				params.put("country", mCountry);
				params.put("countryId", mCountryId);
				params.put("gender", user.gender);
				ParseCloud.callFunctionInBackground("postRegisterToWall", params, new FunctionCallback<HashMap<String, Object>>() {
		          public void done(HashMap<String, Object> data, ParseException e) 
		          {
		              // On success, saves the user locally before marking login as completed, then
		              // opens MainActivity and closes this screen.
		              if (e == null) {
		                  try {
		                      user.save(LoginCompletedActivity.this, "user");
		                  } catch (IOException e1) {
		                      e1.printStackTrace();
		                  }
		                  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginCompletedActivity.this);
		                  // commit() writes synchronously, so the flag is stored before
		                  // MainActivity starts.
		                  preferences.edit().putBoolean("loginCompleted", true).commit();
		                  startActivity(new Intent(LoginCompletedActivity.this, MainActivity.class));
		                  hideProgressDialog();
		                  finish();
		                  Log.d(TAG, "User saved successfully");
		              } else {
		                  hideProgressDialog();
		                  Toast.makeText(LoginCompletedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
		              }
		          }
		      });
			}
		}.execute();
	}
	
	/**
	 * Marks the chosen gender button selected with white text and the other green. Values other
	 * than 1 and 2 change nothing.
	 */
	private void checkSex()
	{
		if (gender == 1)
		{
			btSexMale.setSelected(true);
			btSexMale.setTextColor(getResources().getColor(R.color.white));
			btSexFemale.setSelected(false);
			btSexFemale.setTextColor(getResources().getColor(R.color.green));
		}
		else if (gender == 2)
		{
			btSexMale.setSelected(false);
			btSexMale.setTextColor(getResources().getColor(R.color.green));
			btSexFemale.setSelected(true);
			btSexFemale.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Fills the form from the stored user. A local image path is shown in preference to the URL.
	 */
	private void showData()
	{
		if (user != null)
		{
			// A non-empty local path wins. Otherwise the URL image is loaded with Picasso and
			// cropped to a circle.
			if(user.getUserImagePath() != null && user.getUserImagePath().length() > 0)
				showProfileImage();
			else if(user.getUserImageUrl() != null && user.getUserImageUrl().length() > 0){
				Picasso.with(this)
	    	    .load(user.getUserImageUrl())
	    	    .transform(new ProcessBitmapForPicasso())
	    	    .into(ivProfile);
			}
			
			if(user.birthDate != null){
			    mBirthDate = user.birthDate;
			}
			
			if(user.city != null){
			    autoCompEtCity.setText(user.city.name);
			    mCity = user.city.name;
			    if(user.city.country != null){
			        autoCompEtCity.append(", " + user.city.country.name);
			        mCountry = user.city.country.name;
			    }
			}
			
			// Age is shown only together with a stored birth date. An age without one clears the
			// field.
			if(user.age != 0){
				if(user.birthDate == null ){
				    etAge.setText("");
				} else {
				    etAge.setText(String.valueOf(user.age));
				    mBirthDate = user.birthDate;
				}
			}
			
			// Buttons are set from the stored gender. An unknown stored value leaves gender at 0
			// and the buttons unchanged.
			if(user.gender == 0){
			    gender = 0;
				btSexMale.setSelected(false);
				btSexMale.setTextColor(getResources().getColor(R.color.green));
				btSexFemale.setSelected(false);
				btSexFemale.setTextColor(getResources().getColor(R.color.green));
			} else {
				if(user.gender == 1){
				    gender = 1;
				} else if(user.gender == 2){
				    gender = 2;
				}
				
				checkSex();
			}
		} else {
		    // Without a loaded user there is nothing to complete, so the activity closes.
		    finish();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes match showAlertForTakePicture: 64 camera, 54 gallery below API 19,
		// 1004 document picker on 19 and above. Only the photo is shown again, so the fields being
		// filled in keep their values.
		if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA && resultCode == RESULT_OK)
		{
			user.setUserImageWithFile(photoFile); 
		} 
		else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY && resultCode == RESULT_OK)
		{
			user.setUserImagePathWithUri(this, data.getData());
		}
		else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT && resultCode == RESULT_OK)
		{
			user.setUserImagePathWithKitkatDoc(this, data.getData());
		}
		// Any OK result, including the three above, redraws the image from the user's stored image
		// path.
		if (resultCode == RESULT_OK) {
			showProfileImage();
		}
	}
	
	private void showProfileImage()
	{
		// Width is 0 before the first layout, so decoding waits for a pre-draw callback that
		// supplies the measured size. The bitmap is decoded to fit the view and cut to a circle.
		if(ivProfile.getWidth() == 0){
			ViewTreeObserver viewTree = ivProfile.getViewTreeObserver();
			viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
			{
				@Override
				public boolean onPreDraw() {
					int finalHeight = ivProfile.getMeasuredHeight();
					int finalWidth = ivProfile.getMeasuredWidth();
					
					processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(finalWidth, finalHeight, user.getUserImagePath()));
					ivProfile.setImageBitmap(processedBitmap);
	
					return true;
				}
			});
		} else {
			processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(ivProfile.getWidth(), ivProfile.getHeight() , user.getUserImagePath()));
			ivProfile.setImageBitmap(processedBitmap);
		}
	}

	private void showAlertForTakePicture()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.change_photo));
		alert.setMessage(getResources().getString(R.string.change_foto_message));

		alert.setNeutralButton(getResources().getString(R.string.change_foto_gallery), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// We show the gallery.	
				if(Build.VERSION.SDK_INT < 19){
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_GET_CONTENT);
				    intent.setType("image/*");
				    startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY);
				} else {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT);
				}	
			}
		});

		alert.setPositiveButton(getResources().getString(R.string.change_foto_camera), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// We show the camera.
			    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // The camera is launched only when an app can handle the intent and the target
			    // file could be created. photoFile is kept so onActivityResult can attach it to
			    // the user.
			    if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
			    {
			        photoFile = null;
			        try 
			        {
			        	photoFile = FileUtils.createPublicImageFile("profile", FileUtils.FILETYPE.JPG);
			        } catch (IOException ex) 
			        {
			        	ex.printStackTrace();
			        }
			
			        if (photoFile != null) 
			        {
			            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			            startActivityForResult(takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA);
			        }
			    }
			}
		});
		
		alert.create().show();
		
	}

	/**
	 * Receives the date chosen in the picker and stores it for the done check and for saveNewData.
	 */
	public void onSelectDate(Date selectedDate)
	{
		 mBirthDate = selectedDate;
	}

    /**
     * Stores the user locally, then replaces this screen with MainActivity.
     */
    @Override
    public void userSavedSuccessfully()
    {
        try {
            this.user.save(LoginCompletedActivity.this, "user");
        } catch (IOException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, MainActivity.class));
        hideProgressDialog();
        finish();
        Log.d(TAG, "User saved successfully");
    }

    @Override
    public void userSavedFailed()
    {
        hideProgressDialog();
        Log.d(TAG, "Error saving user");
        Toast.makeText(this, this.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
    }
    
    private void showProgressDialog() {
        // Any dialog already showing is dismissed first, so at most one progress dialog is open at
        // a time.
        hideProgressDialog();
        if (pDialog == null || !pDialog.isShowing()) 
        {
            pDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        }
    }
    
    private void hideProgressDialog()
    {
        if (pDialog != null && pDialog.isShowing()) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Clearing the reference lets showProgressDialog create a new dialog next time.
            pDialog = null;
        }
    }

    @Override
    public void userLstReceived(List<User> userLst)
    {
    }

    @Override
    public void userCreatedSuccessfully(User user)
    {
        // The display name is the first name plus last name when present; with no first name the
        // email is used. For example, name "Ana" with lastname "" gives "Ana".
        String username = "";
        if(user.name.length() > 0){
            username = user.name;
            if(user.lastname.length() > 0){
                username = username + " " + user.lastname;
            }
        } else {
            username = user.email;
        }
        // Uses the user passed in by the callback. Success records tolkuUserExist and continues
        // with saveNewData; an error records false and returns to LoginActivity.
        Tolku.registerNewUser(this, user.id, username, new LoginCallback() {
			@Override
			public void loginCorrect() {
				Log.d("Register new user succ", "ok");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginCompletedActivity.this);
		    	preferences.edit().putBoolean("tolkuUserExist", true).commit();
				saveNewData();
			}

			@Override
			public void error(int error, String errorStr) {
				Log.d("Register new user succ", "error");
				
				hideProgressDialog();
		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginCompletedActivity.this);
		    	preferences.edit().putBoolean("tolkuUserExist", false).commit();
				Toast.makeText(LoginCompletedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
				
				startActivity(new Intent(LoginCompletedActivity.this, LoginActivity.class));
				finish();
			}
		});
    }

    @Override
    public void userFound(User user)
    {
    }

    @Override
    public void userFindError(int error)
    {
    }

    @Override
    public void errorCreatingUser(int result)
    {
        // -1: the user already exists
        if (result == Constants.CALLBACK_RESULTS.USER_EXISTS)
        {
          String username = "";
          if(user.name.length() > 0){
              username = user.name;
              if(user.lastname.length() > 0){
                  username = username + " " + user.lastname;
              }
          } else {
              username = user.email;
          }
          Tolku.registerNewUser(this, user.id, username, new LoginCallback() {
  			@Override
  			public void loginCorrect() {
  				Log.d("Register new user", "ok");
  				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginCompletedActivity.this);
  		    	preferences.edit().putBoolean("tolkuUserExist", true).commit();
  		    	saveNewData();
  			}

  			@Override
  			public void error(int error, String errorStr) {
  				Log.d("Register new user", "error");
  				
  				hideProgressDialog();
  		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginCompletedActivity.this);
  		    	preferences.edit().putBoolean("tolkuUserExist", false).commit();
  				Toast.makeText(LoginCompletedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
  				
  				startActivity(new Intent(LoginCompletedActivity.this, LoginActivity.class));
  				finish();
  			}
  		});
        }
    }
    
    /**
     * Lets Picasso crop downloaded profile images to a circle before showing them.
     */
    class ProcessBitmapForPicasso implements Transformation
    {

	    @Override 
	    public String key() {
	        // Picasso uses this fixed key to tell this transformation's cached results from
	        // others.
	        return "bitmapForPicaso";
	    }

		@Override
		public Bitmap transform(Bitmap bmp) {
			return ImageUtils.bitmapToCircle(bmp);
		}
	    
	}
}
