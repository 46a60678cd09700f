/*
 * Lets the user edit their profile (name, last name, birth date and age, gender, status, city,
 * alias), their profile picture and a strip of up to six wall photos, and sends the result to
 * Parse. The boolean extra "from_profile" chooses one of two modes: profile editing, where the
 * action bar's home button saves, or first login, where the action bar is hidden and a start
 * button checks that the alias is free before saving. onCreate loads the user and starts
 * GetProfilePhotos, which asks ParseConnManager for the wall photos and then rebuilds the strip
 * and fills the fields. saveNewData copies the fields into user, resolves the typed city through
 * Places and the Geocoder (or GetAddressTask), then calls saveUserInCloud. userSavedSuccessfully
 * stores the user locally and finishes the screen. The user, the photo list, gender, mBirthDate,
 * the shared progress dialog and aliasExist are fields that these callbacks and tasks all read and
 * write.
 */
package com.selralia.woootrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.utils.FileUtils;
import com.selralia.bases.utils.GetAddressTask;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.woootrip.adapters.PlacesAutoCompleteAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.places.GooglePlacesDownloader;
import com.selralia.woootrip.fragments.DatePickerFragment;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.ProfilePhoto;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Results from ParseConnManager come back through the two implemented callback interfaces, not as
 * return values, so several methods below exist only to receive them.
 */
public class ProfileEditActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseUserCallbacks, ParseConnManager.ParseProfilePhotosCallbacks {

	private final static String TAG = ProfileEditActivity.class.getSimpleName();

	/**
	 * Holds the wall item view inflated last; getImagesTravel reuses it on each pass of its loop.
	 */
	private View vGallery;
	private ImageView ivProfile, ivWallEmpty;
	private EditText etName, etLastname, etAge, etAlias,
			etStatus;
	private AutoCompleteTextView autoCompEtCity;
	private Button btWelcomeLogin;
	
	/**
	 * Created before the camera starts and passed to it as EXTRA_OUTPUT, so the camera writes the
	 * picture straight into the file; onActivityResult reads the same field back when the result
	 * arrives.
	 */
	private File photoFile, photoFileWall;
	/**
	 * 0 means no choice yet, 1 male and 2 female, as set by the two buttons; with 0 the start
	 * button refuses to go on and saveNewData leaves user.gender unchanged.
	 */
	private int gender = 0;
	private ProgressDialog pDialog;
	/**
	 * Size that Picasso resizes and crops each wall thumbnail to: half the screen width, and that
	 * width divided by 1.75. For example, a 1080 px wide screen gives 540 by 308, since 540 / 1.75
	 * = 308.57 is truncated.
	 */
	private int mWidth, mHeight;

	/**
	 * Replaced by a fresh instance each time the age field is clicked.
	 */
	private DialogFragment dialogPicker = new DatePickerFragment();

	/**
	 * Filled from user.birthDate in showData or by onSelectDate; the start button needs it to be
	 * set.
	 */
	private Date mBirthDate;
	private TextView tvName, tvLastname, btSexMale, btSexFemale,
			tvWelcomeLogin;
	private LinearLayout llWallPhotos, llGeneralPhotos, llAlias;
	private ImageButton ibAddWallPhoto;

	private User user;
	/**
	 * Wall photos shown in the strip. Photos loaded from the server carry a parseId; photos added
	 * here have none until SaveProfilePhotosInParse uploads them.
	 */
	private List<ProfilePhoto> mPhotoList = new ArrayList<ProfilePhoto>();
	/**
	 * Gets the same server photos as mPhotoList in profilePhotosReceived; additions and removals
	 * made on this screen change only mPhotoList.
	 */
	private List<ProfilePhoto> mPhotoListParse = new ArrayList<ProfilePhoto>();
	/**
	 * The wall photo built last in onActivityResult; a new instance is made for each result, so
	 * every list entry is a separate object.
	 */
	private ProfilePhoto mWallPhoto = new ProfilePhoto();

	// Parts of the places autocomplete URL used by the city adapter
	private static final String PLACES_API_BASE = Constants.GOOGLE_PLACES.PLACES_URL;
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String OUT_JSON = "/json";
	/**
	 * Shared manager for loading, uploading and deleting wall photos, with its photo callbacks
	 * pointed at this activity in onCreate. Saving the user and searching aliases use a new
	 * manager for each call instead.
	 */
	private ParseConnManager pConnManager;

	/**
	 * Stays true when the extra is missing, so a plain launch opens the profile editing mode.
	 */
	private boolean fromProfile = true;
	private View vAlias;

	/**
	 * Written by userFound or userFindError while SearchAliasInParse runs, and read in that task's
	 * onPostExecute to decide whether to save.
	 */
	private boolean aliasExist = false;

    /**
     * Returns true without inflating any menu resource here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result =false;
        switch (item.getItemId()) {
            case android.R.id.home:
                saveNewData();
                break;
            case R.id.action_watch:
                Intent i = new Intent(this,PassportProfileActivity.class);
                User tempUser = User.createTempUserFrom(user);
                tempUser.name = etName.getText()!=null ?  etName.getText().toString():"";
                tempUser.lastname = etLastname.getText()!=null?  etLastname.getText().toString():"";
                // An empty age field gives 0 in the preview.
                tempUser.age = (etAge.getText()!=null&&etAge.getText().length()>0) ? Integer.parseInt(etAge.getText().toString()) : 0;
                tempUser.gender = (gender!=0)?gender:0;
                tempUser.status = etStatus.getText()!=null?etStatus.getText().toString():"";
                String city,country;
                // The city text is split on commas. For example, "Paris, France" gives the city
                // "Paris" and the country " France" with its leading space kept; an empty field
                // splits to one empty string, so no City is made.
                String selectedArray[] = autoCompEtCity.getText().toString().split(",");
                if (selectedArray.length > 0) {
                    city = selectedArray[0] != null ? selectedArray[0] : "";
                    // The city name is passed as both arguments here, whereas saveNewData passes
                    // the place id first.
                    if (city.length() > 0)
                        tempUser.city = new City(city, city);
                }
                if (selectedArray.length > 1) {
                    country = selectedArray[1] != null ? selectedArray[1] : "";
                    if (country.length() > 0)
                        tempUser.city.country = new Country("", country);
                }
                // The cast picks the putExtra overload for Parcelable.
                i.putExtra("profileuser", (Parcelable)tempUser);
                i.putExtra("preview", true);
                startActivity(i);
                break;
            default:
        		result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the user object, which holds only values already copied into it, so onCreate can
		// restore it in preference to loading it from storage again.
		outState.putParcelable("profileuser", user);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.ProfileEditActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		fromProfile = getIntent().getBooleanExtra("from_profile", true);
		if(fromProfile){
			initActionBar(false, true,  true, false);
			setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.ic_action_accept);
			setActivityTitle(getResources().getString(R.string.done));
		}
		// In first-login mode the action bar is hidden only after super.onCreate, when
		// getSupportActionBar can return it.
		super.onCreate(savedInstanceState);
		if(!fromProfile){
			getSupportActionBar().hide();
		}
		setContentView(R.layout.activity_profile_edit);

		// The saved state wins over stored data. Any load failure finishes the activity.
		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey("profileuser")) {
			user = (User) savedInstanceState
					.get("profileuser");
		} else {
			try {
				user = (User) User.load(this, "user");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				finish();
			}
		}
		// finish() does not stop this method, so the return is what keeps the view setup below
		// from running with a null user.
		if (user == null) {
			finish();
			return;
		}

		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int mScreenHeight = localDisplayMetrics.heightPixels;
		int mScreenWidth = localDisplayMetrics.widthPixels;
		// mScreenHeight is read but only the width sets the thumbnail size.
		mWidth = (mScreenWidth / 2);
		mHeight = (int) (mWidth/1.75);

		autoCompEtCity = (AutoCompleteTextView) findViewById(R.id.profile_edit_actv_city);
		// The adapter gets the Places autocomplete URL made of the base URL, "/autocomplete" and
		// "/json".
		autoCompEtCity.setAdapter(new PlacesAutoCompleteAdapter(this,
				R.layout.item_filter, PLACES_API_BASE + TYPE_AUTOCOMPLETE
						+ OUT_JSON));

		autoCompEtCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selected = String.valueOf(parent.getItemAtPosition(position));
				// The chosen item's text replaces the field; saveNewData and the preview later
				// split that text on commas into city and country.
				autoCompEtCity.setText(selected);
			}
		});
		etName = (EditText) findViewById(R.id.profile_edit_et_name);
		etLastname = (EditText) findViewById(R.id.profile_edit_et_last_name);
		etAlias = (EditText) findViewById(R.id.profile_edit_et_alias);
		tvName = (TextView) findViewById(R.id.profile_edit_tv_name);
		tvLastname = (TextView) findViewById(R.id.profile_edit_tv_lastname);
		etAge = (EditText) findViewById(R.id.profile_edit_et_age);
		btSexMale = (TextView) findViewById(R.id.profile_edit_bt_male);
		btSexFemale = (TextView) findViewById(R.id.profile_edit_bt_female);
		llWallPhotos = (LinearLayout) findViewById(R.id.profile_edit_ll_galley);
		ibAddWallPhoto = (ImageButton) findViewById(R.id.profile_edit_ib_add);
		etStatus = (EditText) findViewById(R.id.profile_edit_et_status);

		tvWelcomeLogin = (TextView) findViewById(R.id.profile_edit_tv_login);
		btWelcomeLogin = (Button) findViewById(R.id.profile_edit_bt_start);
		llGeneralPhotos = (LinearLayout) findViewById(R.id.profile_edit_ll_photos);
		llAlias = (LinearLayout) findViewById(R.id.profile_edit_ll_alias);
		vAlias = findViewById(R.id.profile_edit_v_alias);
		ivWallEmpty = (ImageView) findViewById(R.id.profile_edit_iv_empty);

		// Profile mode hides the first-login welcome, start button and alias row; first-login mode
		// hides the wall photo section and turns on the alias filter and start button.
		if(fromProfile){
			tvWelcomeLogin.setVisibility(View.GONE);
			btWelcomeLogin.setVisibility(View.GONE);
			llAlias.setVisibility(View.GONE);
			vAlias.setVisibility(View.GONE);
		} else {
			llGeneralPhotos.setVisibility(View.GONE);
			// Alias accepts letters, spaces, digits, '_', '-' and '.'
			etAlias.setFilters(new InputFilter[] {new InputFilter() {
		        @Override
		        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {

		            // The filter sees each inserted chunk as a whole, and the whole chunk must
		            // match one pattern. Typing "a" or "7" is kept, "@" is dropped by returning
		            // "", and a pasted "ab12" is dropped too, because no single pattern covers
		            // both letters and digits.
		            if(!src.equals("")&& !src.toString().matches("[a-zA-Z ]+")
		            		&& !src.toString().matches("[0-9]+")
		            		&& !src.toString().matches("_")
		            		&& !src.toString().matches("-")
		            		&& !src.toString().matches("\\.")){
		                return "";
		            }
		            return src;
		        }
		    }});
			btWelcomeLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every field except status must be filled. The keyboard is hidden, then
					// SearchAliasInParse checks the alias, and only a free alias leads on to
					// saveNewData.
					if (mBirthDate != null
							&& !etAlias.getText().toString().equals("")
							&& !etName.getText().toString().equals("")
							&& !etLastname.getText().toString().equals("")
							&& gender != 0
							&& autoCompEtCity.getText() != null
							&& autoCompEtCity.getText().length() > 0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								autoCompEtCity.getWindowToken(), 0);
						new SearchAliasInParse().execute();
					} else {
						Toast.makeText(
								ProfileEditActivity.this,
								getResources().getString(
										R.string.error_empty_fields),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		etAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new picker is built on each click from etAge and the current mBirthDate and
				// replaces the earlier dialogPicker.
				dialogPicker = DatePickerFragment.newInstance(etAge, true, mBirthDate, false);
				dialogPicker.setTargetFragment(dialogPicker, Constants.INTENT.REQUEST_DATE_PICKER);
				dialogPicker.show(getSupportFragmentManager(), "datePicker");
			}
		});

		ivProfile = (ImageView) findViewById(R.id.profile_edit_iv);
		// Tapping the profile picture offers gallery (neutral button) or camera (positive button);
		// either result is handled in onActivityResult.
		ivProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ProfileEditActivity.this);

				alert.setTitle(getResources().getString(
						R.string.change_photo));
				alert.setMessage(getResources().getString(
						R.string.change_foto_message));
				alert.setNeutralButton(
						getResources().getString(
								R.string.change_foto_gallery),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Below API 19 the picker uses ACTION_GET_CONTENT (54),
								// otherwise ACTION_OPEN_DOCUMENT (1004). onActivityResult turns
								// each into a path with a different User method.
								if (Build.VERSION.SDK_INT < 19) {
								    Intent intent = new Intent();
								    intent.setAction(Intent.ACTION_GET_CONTENT);
								    intent.setType("image/*");
				                    startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY);
								}else{
					                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					                intent.addCategory(Intent.CATEGORY_OPENABLE);
					                intent.setType("image/*");
					                startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT);
								}
							}
						});
				alert.setPositiveButton(
						getResources().getString(
								R.string.change_foto_camera),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent takePictureIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera starts only if some app can handle the capture intent
								// and the target file could be created; otherwise the tap does
								// nothing.
								if (takePictureIntent
										.resolveActivity(getPackageManager()) != null) {
									photoFile = null;
									try {
										photoFile = FileUtils
												.createPublicImageFile(
														"profile",
														FileUtils.FILETYPE.JPG);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									if (photoFile != null) {
										takePictureIntent
												.putExtra(
														MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(photoFile));
										startActivityForResult(
												takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA);
									}
								}
							}
						});
				
				alert.create().show();
			}
		});

		// Each gender button sets the field and recolours both buttons through checkSex.
		btSexFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = 2;
				checkSex();
			}
		});

		btSexMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = 1;
				checkSex();
			}
		});

		// The wall gallery always uses ACTION_GET_CONTENT, whatever the API level;
		// onActivityResult then picks the path conversion by API level.
		ibAddWallPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ProfileEditActivity.this);

				alert.setTitle(getResources().getString(
						R.string.change_photo));
				alert.setMessage(getResources().getString(
						R.string.change_foto_message));
				alert.setNeutralButton(
						getResources().getString(
								R.string.change_foto_gallery),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_WALL);
							}
						});
				alert.setPositiveButton(
						getResources().getString(
								R.string.change_foto_camera),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent takePictureIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								if (takePictureIntent
										.resolveActivity(getPackageManager()) != null) {
									// The wall camera has its own file field, so a pending profile
									// photo file is not overwritten.
									photoFileWall = null;
									try {
										photoFileWall = FileUtils
												.createPublicImageFile(
														"profile",
														FileUtils.FILETYPE.JPG);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									if (photoFileWall != null) {
										takePictureIntent
												.putExtra(
														MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(photoFileWall));
										startActivityForResult(
												takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA_WALL);
									}
								}
							}
						});
				
				alert.create().show();
			}
		});

		// pConnManager must exist before GetProfilePhotos runs, since that task calls it in the
		// background.
		pConnManager = new ParseConnManager();
		pConnManager.setProfilePhotosCallbacks(this);

		new GetProfilePhotos().execute();
	}

	/**
	 * Rebuilds the wall strip from mPhotoList, one inflated item per photo, and hides the add
	 * button once six photos are shown. Each delete calls this method again, so the strip always
	 * follows the list.
	 */
	private void getImagesTravel() {
		llWallPhotos.removeAllViews();
		if (mPhotoList != null && mPhotoList.size() > 0) {
			ivWallEmpty.setVisibility(View.GONE);
			if (mPhotoList.size() == 6)
				ibAddWallPhoto.setVisibility(View.GONE);
			else if (mPhotoList.size() < 6)
				ibAddWallPhoto.setVisibility(View.VISIBLE);
			else if(mPhotoList.size() == 0)
				ivWallEmpty.setVisibility(View.VISIBLE);
			for (int i = 0; i < mPhotoList.size(); i++) {
				vGallery = getLayoutInflater().inflate(
						R.layout.item_iv_wall_edit_profile, null);
				ImageView photo = (ImageView) vGallery
						.findViewById(R.id.iv_profile);
				ImageButton deletePhoto = (ImageButton) vGallery
						.findViewById(R.id.ib_edit_photo);
				
				// Both tags hold the list index at build time; the full rebuild after each delete
				// keeps the tags matched to the shifted positions.
				photo.setTag(i);
				deletePhoto.setTag(i);
				
				// Source order is the image Uri, then the local file path, then a non-empty server
				// URL; a photo with none of these keeps an empty image view.
				if (mPhotoList.get(i).getImage() != null) {
					Picasso.with(this).load(mPhotoList.get(i).getImage()).resize(mWidth, mHeight).centerCrop().into(photo);
				} else if (mPhotoList.get(i).getImagePath() != null) {
					Picasso.with(this).load(mPhotoList.get(i).getImagePath()).resize(mWidth, mHeight).centerCrop().into(photo);
				}
				else if (mPhotoList.get(i).getImageUrl() != null && mPhotoList.get(i).getImageUrl().equals("")==false) {
					Picasso.with(this).load(mPhotoList.get(i).getImageUrl()).resize(mWidth, mHeight).centerCrop().into(photo);
				}
				
				deletePhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int photoPosition = (Integer) v.getTag();
						AlertDialog.Builder alert = new AlertDialog.Builder(
								ProfileEditActivity.this);
						
						alert.setMessage(getResources().getString(R.string.alert_delete_image));
						alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Canceled.
							}
						});
						alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A photo saved on the server gets a removal request, whose
								// outcome shows through photoDeletedSuccessfully or
								// photoDeletedFailed; an unsaved photo only shows the deleted
								// message. In both cases it leaves the list and the strip at once,
								// without waiting for the server.
								if(mPhotoList.get(photoPosition).parseId!=null){
									pConnManager.removeWallPhoto(mPhotoList.get(photoPosition).parseId);
								} else {
									Toast.makeText(
											ProfileEditActivity.this,
											getResources().getString(
													R.string.edit_profile_delete_photo),
											Toast.LENGTH_SHORT).show();
								}
									mPhotoList.remove(photoPosition);
									getImagesTravel();
							}
						});
						alert.create().show();
					}
				});
				llWallPhotos.addView(vGallery);
			}
		} else {
			ivWallEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the values 1 and 2 change the buttons; with 0 they keep whatever state they had.
	 */
	private void checkSex() {
		if (gender == 1) {
			btSexMale.setSelected(true);
			btSexMale.setTextColor(getResources().getColor(R.color.blue));
			btSexFemale.setSelected(false);
			btSexFemale.setTextColor(getResources().getColor(
					R.color.grey_disabled));
		} else if (gender == 2) {
			btSexMale.setSelected(false);
			btSexMale.setTextColor(getResources().getColor(R.color.grey_disabled));
			btSexFemale.setSelected(true);
			btSexFemale.setTextColor(getResources().getColor(R.color.pink));
		}
	}

	/**
	 * Copies the user into the views. The alias is shown only in first-login mode, and the birth
	 * date is copied into mBirthDate so that saving without opening the picker keeps it.
	 */
	private void showData() {
		
		if(!fromProfile && user.alias!=null && user.alias.length()>0){
			etAlias.setText(user.alias);
		}
		if(user.status!=null && user.status.length()>0){
			etStatus.setText(user.status);
		}
		if(user.birthDate != null){
			mBirthDate = user.birthDate;
		}
		if (user.getUserImagePath() != null) {
			// A width of 0 means the view has not been laid out yet, so the circle bitmap is
			// decoded in a pre-draw listener, at the measured size, once one is known.
			if(ivProfile.getWidth() == 0){
				ViewTreeObserver viewTree = ivProfile.getViewTreeObserver();
				viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int finalHeight = ivProfile.getMeasuredHeight();
						int finalWidth = ivProfile.getMeasuredWidth();
						Bitmap processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(finalWidth, finalHeight, user.getUserImagePath()));
						if(processedBitmap != null){
							// The view is resized to the bitmap so the circle is not stretched.
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(processedBitmap.getWidth(), processedBitmap.getHeight());
							ivProfile.setLayoutParams(lp);
							ivProfile.setImageBitmap(processedBitmap);
						}
						return true;
					}
				});
			} else {
				Bitmap processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(ivProfile.getWidth(), ivProfile.getHeight(), user.getUserImagePath()));
				if(processedBitmap != null){
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(processedBitmap.getWidth(), processedBitmap.getHeight());
					ivProfile.setLayoutParams(lp);
					ivProfile.setImageBitmap(processedBitmap);
				}
			}
		} else if (user.getUserImageUrl() != null && user.getUserImageUrl().length() > 0) {
			// Only when no local image path exists is the remote URL loaded, through the
			// ProcessBitmapForPicasso transform.
			Picasso.with(this).load(user.getUserImageUrl()).transform(new ProcessBitmapForPicasso()).into(ivProfile);
		}

		if (user.city != null && user.city.country != null) {
			// Written in the same "city, country" form that saveNewData splits on commas.
			autoCompEtCity.setText(user.city.name + ", " + user.city.country.name);
		}

		if (user.name != null) {
			etName.setText(user.name);
		}

		if (user.lastname != null) {
			etLastname.setText(user.lastname);
		}

		// An age of 0 leaves the field empty.
		if (user.age != 0) {
			etAge.setText(String.valueOf(user.age));
		}

		// With a stored gender of 0 both buttons are greyed; otherwise the value is copied into
		// the gender field so that a save without a new tap keeps it.
		if (user.gender == 0) {
			btSexMale.setSelected(false);
			btSexMale.setTextColor(getResources().getColor(
					R.color.grey_disabled));
			btSexFemale.setSelected(false);
			btSexFemale.setTextColor(getResources().getColor(
					R.color.grey_disabled));
		} else {
			if (user.gender == 1) {
				gender = 1;
			} else if (user.gender == 2) {
				gender = 2;
			}
			checkSex();
		}
	}

	/**
	 * Copies the edited values into user, then saves it to the server, after resolving the city
	 * when one is typed. In profile mode the wall photo upload starts at the same time, on its own
	 * task.
	 */
	private void saveNewData() {
		if (fromProfile)
			new SaveProfilePhotosInParse().execute();
		else 
			if(etAlias.getText() != null && etAlias.getText().length()>0){
				user.alias = etAlias.getText().toString();
			}
		
		// The else above covers only the alias line; everything from here runs in both modes.
		if(etStatus.getText() != null && etStatus.getText().length()>0){
			// Only non-empty fields overwrite the user, so clearing a field keeps the old value;
			// an empty status is the one exception and gets the default login status text.
			user.status = etStatus.getText().toString();
		}else{
			user.status = getResources().getString(R.string.login_status);
		}

		// Always true, so saveUserInCloud uses the alias as the username whenever the alias is not
		// null.
		user.showAlias = true;

		if(etName.getText() != null && etName.getText().length()>0){
			user.name = etName.getText().toString();
		}
		if(etLastname.getText() != null && etLastname.getText().length()>0){
			user.lastname = etLastname.getText().toString();
		}

		if(etAge.getText() != null && etAge.getText().length()>0){
			user.age = Integer.parseInt(etAge.getText().toString());
		}
		
		if(mBirthDate != null){
			user.birthDate = mBirthDate;
		}

		if(gender!=0){
			user.gender = gender;
		}
		
		if(autoCompEtCity.getText() != null && autoCompEtCity.getText().length()>0){
			final String addressStr = autoCompEtCity.getText().toString();

			// An English-locale Geocoder is used; only the first match's coordinates and country
			// code are read.
			final Geocoder coder = new Geocoder(this, new Locale("en"));
			new AsyncTask<Void, Void, String>() {
				List<Address> address;

				@Override
				protected String doInBackground(Void... params) {
					GooglePlacesDownloader down = new GooglePlacesDownloader();
					String placeID =  down.getPlaceId(ProfileEditActivity.this, addressStr);
					// Asks for up to 5 matches and uses only the first. The geocoder goes to the
					// network too, so it runs here; with nothing found or an IOException, the
					// address is resolved by GetAddressTask instead.
					if(placeID!=null && placeID.length()>0){
						try {
							address = coder.getFromLocationName(addressStr, 5);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return placeID;
				}
				
				@Override
				protected void onPostExecute(final String placeID) {
					// For example, "Madrid, Spain" with a place id and a geocoder match gives
					// City(placeID, "Madrid") and a Country made of the match's country code and "
					// Spain".
					if(placeID!=null && placeID.length()>0){
							if (address != null && address.size() > 0) {
								Address location = address.get(0);
								Location targetLocation = new Location("");//provider name is unnecessary
						        targetLocation.setLatitude(location.getLatitude());
						        targetLocation.setLongitude(location.getLongitude());
						        
						        final String city;
								final String country;
								String selectedArray[] = autoCompEtCity.getText().toString().split(",");
								if (selectedArray.length > 0) {
									city = selectedArray[0] != null ? selectedArray[0] : "";
									if (city.length() > 0)
										user.city = new City(placeID, city);
								}
								if (selectedArray.length > 1) {
									country = selectedArray[1] != null ? selectedArray[1] : "";
									if (country.length() > 0)
										user.city.country = new Country(location.getCountryCode(), country);
								}
								saveUserInCloud();
							} else{
								getAddressIfServiceNotAvailable(addressStr, placeID);
							}
					}else{
						if (null != pDialog && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						Toast.makeText(
								ProfileEditActivity.this,
								getResources().getString(
										R.string.server_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		} else {
			saveUserInCloud();
		}		
	}
	
	/**
	 * Fills the city from GetAddressTask's result: the locality, or the sub-admin area when there
	 * is no locality, plus its country code and name. A null result leaves the city unchanged, and
	 * the user is saved either way.
	 */
	private void getAddressIfServiceNotAvailable(final String addressInput, final String placeID) {
		new GetAddressTask(this) {
	        @Override
	        protected void onPostExecute(Address result) {
	            super.onPostExecute(result);
		        
	            if(result!=null){
            		String tempCity = "";
            		if(result.getLocality() != null){
            			tempCity = result.getLocality();
            		}else{
            			tempCity = result.getSubAdminArea();
            		}
            		user.city = new City(placeID, tempCity);
            		user.city.country = new Country(result.getCountryCode(), result.getCountryName());
            	}
	            saveUserInCloud();
	        }
	    }.execute(addressInput);
	}
	
	/**
	 * Saves the user through a new manager, whose result comes back in userSavedSuccessfully or
	 * userSavedFailed, then sets the username. For example, with no alias, a name of "A" and a
	 * last name of "B" give the username "A B".
	 */
	private void saveUserInCloud(){
		ParseConnManager pConn = new ParseConnManager();
		pConn.setParseUserListener(this);

		pConn.saveUserInParse(user);
		if(user.showAlias && user.alias!=null){
			pConn.updateUsername(user.id,user.alias); 
		}else{
			pConn.updateUsername(user.id,user.name + " " + user.lastname); 
		}
	}

	/**
	 * Flurry sessions open and close with the activity's start and stop.
	 */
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
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match the intents started above. 64 and 65 are the profile and wall
		// cameras, 54 and 1004 the profile gallery before and from API 19, and 55 the wall
		// gallery.
		if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA && resultCode == RESULT_OK) {
			// The camera has already written into photoFile; only its path is handed to the user.
			if (photoFile != null) {
	            user.setUserImageWithFile(photoFile);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.cammera_error),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY && resultCode == RESULT_OK) {
            // Both profile gallery branches turn the returned Uri into a file path, with the User
            // method that matches how the picker was started.
            Uri selectedImage = data.getData();
            user.setUserImagePathWithUri(this,selectedImage);
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            user.setUserImagePathWithKitkatDoc(this,selectedImage);
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA_WALL && resultCode == RESULT_OK) {
			// The wall photo keeps both the file and its Uri and is tied to the user's parseId,
			// but it has no parseId of its own, so it counts as unsaved.
			if (photoFileWall != null) {
				mWallPhoto = new ProfilePhoto();
				mWallPhoto.setImageWithFile(photoFileWall);
				mWallPhoto.setImageUri(Uri.fromFile(photoFileWall));
				mWallPhoto.setUserId(user.parseId);
				mPhotoList.add(mWallPhoto);
				getImagesTravel();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.cammera_error),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_WALL && resultCode == RESULT_OK
				&& data != null) {
			mWallPhoto = new ProfilePhoto();
			mWallPhoto.setImageUri( data.getData() );
			// The Uri is turned into a path with the method that matches the API level, as for the
			// profile image.
			if(Build.VERSION.SDK_INT < 19){
				if(mWallPhoto.getImage() != null){
					mWallPhoto.setImagePathWithUri(this,mWallPhoto.getImage());
				}
			}else{
				if(mWallPhoto.getImage() != null){
					mWallPhoto.setImagePathWithKitkatDoc(this,mWallPhoto.getImage());
				}
			}
			mWallPhoto.setUserId(user.parseId);
			mPhotoList.add(mWallPhoto);
			getImagesTravel();
		}

		// Runs for every result, including cancelled ones. Only the profile image the user may have
		// just changed is shown again, as showData shows it; showData would put back the fields
		// being edited.
		if (mPhotoList.size() == 6)
			ibAddWallPhoto.setVisibility(View.GONE);
		else if (mPhotoList.size() < 6)
			ibAddWallPhoto.setVisibility(View.VISIBLE);
		// A cancelled profile request still redraws the image at the path the user already had.
		if (requestCode != Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA_WALL && requestCode != Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_WALL) {
			Bitmap processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(ivProfile.getWidth(), ivProfile.getHeight(), user.getUserImagePath()));
			if(processedBitmap != null){
				ivProfile.setLayoutParams(new RelativeLayout.LayoutParams(processedBitmap.getWidth(), processedBitmap.getHeight()));
				ivProfile.setImageBitmap(processedBitmap);
			}
		}
	}

	/**
	 * Stores only the date; the age text is not changed here.
	 */
	public void onSelectDate(Date selectedDate) {
		mBirthDate = selectedDate;
	}

	/**
	 * Saves the user locally under "user", the key onCreate loads from, then leaves the screen; a
	 * local write failure is only logged.
	 */
	@Override
	public void userSavedSuccessfully() {
		if (null != pDialog && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		try {
			user.save(this, "user");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(fromProfile){
			setResult(RESULT_OK);
			finish();
		}else{
			// The login flag is committed synchronously before MainActivity starts, and this
			// activity finishes so that back does not return to it.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferences.edit().putBoolean("loginCompleted", true).commit();
			Intent next = new Intent(this, MainActivity.class);
		
			startActivity(next);
			if (null != pDialog && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			finish();
		}
	}

	@Override
	public void userSavedFailed() {
		if (null != pDialog && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		Toast.makeText(
				ProfileEditActivity.this,
				getResources()
						.getString(R.string.server_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Loads the wall photos with the progress dialog showing, then builds the strip and fills the
	 * fields from whatever mPhotoList holds at onPostExecute.
	 */
	private class GetProfilePhotos extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is shown only if none is showing, since all tasks share pDialog.
			if (null == pDialog || !pDialog.isShowing()) {
				pDialog = ProgressDialog.show(ProfileEditActivity.this, "", getResources().getString(R.string.loading));
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			pConnManager.getProfilePhotosList(user.parseId);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			getImagesTravel();
			showData();
			if(null != pDialog && pDialog.isShowing()){
				pDialog.dismiss();
			}
		}
	}
	
	/**
	 * Uploads only the wall photos with no parseId, which are those added on this screen.
	 */
	private class SaveProfilePhotosInParse extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null == pDialog || !pDialog.isShowing()) {
				pDialog = ProgressDialog.show(ProfileEditActivity.this, "", getResources().getString(R.string.saving));
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			for(int i = 0; i < mPhotoList.size(); i++){
				if (mPhotoList.get(i).parseId==null) {
					pConnManager.savePhotoProfilePager(mPhotoList.get(i));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(null != pDialog && pDialog.isShowing()){
				pDialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Runs the alias search in the background; onPostExecute either blocks with a toast or
	 * continues to saveNewData, depending on aliasExist.
	 */
	private class SearchAliasInParse extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null == pDialog || !pDialog.isShowing()) {
				pDialog = ProgressDialog.show(ProfileEditActivity.this, "", getResources().getString(R.string.checking_alias));
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			ParseConnManager pConn = new ParseConnManager();
			pConn.setParseUserListener(ProfileEditActivity.this);
			pConn.searchByAlias(etAlias.getText().toString());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(null != pDialog && pDialog.isShowing()){
				pDialog.dismiss();
			}
			if(aliasExist){
				Toast.makeText(
						ProfileEditActivity.this,
						getResources().getString(
								R.string.login_alias_already_exists),
						Toast.LENGTH_SHORT).show();
			}else{
				saveNewData();
			}
		}
	}

	/**
	 * Left empty; this screen neither lists nor creates users.
	 */
	@Override
	public void userLstReceived(List<User> userLst) {}

	@Override
	public void userCreatedSuccessfully(User user) {}

	@Override
	public void errorCreatingUser(int result) {}

	/**
	 * A match counts as taken unless it is the current user, so keeping one's own alias is
	 * allowed. If either id is null, the alias counts as taken.
	 */
	@Override
	public void userFound(User user) {
		if(this.user.id != null && user.id != null && this.user.id.equals(user.id)){
			aliasExist = false;
		}else{
			aliasExist = true;
		}
	}

	@Override
	public void userFindError(int error) {
		// Only error code 1 clears the flag; any other code counts as taken, so the save does not
		// go ahead.
		if(error == 1){
			aliasExist = false;
		}else{
			aliasExist = true;
		}
	}

	@Override
	public void profilePhotosReceived(List<ProfilePhoto> photosList) {
		// Appends to both lists without clearing them; a null list is ignored.
		if (photosList != null) {
			mPhotoList.addAll(photosList);
			mPhotoListParse.addAll(photosList);
		}
	}

	@Override
	public void profilePhotosNotFound(int result) {
	}

	@Override
	public void photoDeletedSuccessfully() {
		Toast.makeText(this, getResources().getString(R.string.edit_profile_delete_photo), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void photoDeletedFailed() {
		Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}
}
