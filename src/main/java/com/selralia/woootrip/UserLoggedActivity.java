/*
 * Shows a freshly logged-in user's greeting and profile photo, and lets them replace the photo
 * from the gallery or the camera. The user is read from local storage, pushed to Parse through
 * ParseConnManager, and written back locally only after Parse confirms the save. The main button
 * registers the user with Parse and then with Tolku. A successful registration opens
 * ProfileEditActivity, and a failed one returns to LoginActivity. The progress dialog is shared
 * between the button handler and the Tolku callbacks that dismiss it.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.utils.FileUtils;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the ParseConnManager listener, so save and create results come back through
 * the callback methods below; the list and find callbacks are left empty.
 */
public class UserLoggedActivity extends Activity implements ParseConnManager.ParseUserCallbacks {
	
	private static final String TAG = "UserLoggedActivity";

	private TextView tvHello;
	private TextView tvName;
	private TextView tvMessage;
	private TextView tvSecondMessage;

	private ImageView ivProfile;
	private Button btnGray;
	
	/**
	 * Created by the main button and dismissed by whichever registration callback finishes the
	 * flow.
	 */
	private ProgressDialog pDialog;

	/**
	 * Target file for a camera capture; it is set before the camera intent starts and read back in
	 * onActivityResult as the new image source.
	 */
	private File photoFile;
	private boolean mBackPressed = false;

	/**
	 * Stays null if the local load fails, in which case showData closes the activity.
	 */
	private User user;
	
	private ParseConnManager parseConnManager;
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so the analytics session spans exactly the visible
		// period.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Get the tracker
	    Tracker t = ((MainApplication) getApplication()).getTracker();
	    // Set screen name
	    t.setScreenName(getString(R.string.UserLoggedActivity));
	    t.send(new HitBuilders.AppViewBuilder().build());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_logged);
		try {
			// Reads the same "user" key that userSavedSuccessfully writes; on either exception the
			// field stays null.
			user = (User) User.load(this, "user");	
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ivProfile = (ImageView)findViewById(R.id.user_logged_iv_profile);
		btnGray = (Button)findViewById(R.id.user_logged_btn_gray);
		tvHello = (TextView)findViewById(R.id.user_logged_tv_hello);
		tvName = (TextView)findViewById(R.id.user_logged_tv_name);
		tvMessage = (TextView)findViewById(R.id.user_logged_tv_add_change_photo);
		tvSecondMessage = (TextView)findViewById(R.id.user_logged_tv_message);

		ivProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAlertForTakePicture();
			}
		});
		
		btnGray.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is created only when none is showing, so repeated taps do not stack
				// dialogs while registerUser is still pending.
				if (pDialog == null || !pDialog.isShowing()) {
					pDialog = ProgressDialog.show(UserLoggedActivity.this, "", getResources().getString(R.string.saving));
				}
				parseConnManager.registerUser(user);
			}
		});
		
		// Runs before parseConnManager exists because it only touches views; when it calls finish
		// for a null user, the rest of onCreate still executes.
		showData();
		parseConnManager = new ParseConnManager();
		parseConnManager.setParseUserListener(this);
		if (user != null) {
			// The startup sync; its success lands in userSavedSuccessfully, which refreshes the
			// local copy.
			parseConnManager.saveUserInParse(user);
		}
	}

	/**
	 * Picks one of three screen states by image source: a local file path first, then a remote
	 * URL, then no photo. For example, an empty path with a non-empty URL takes the second branch
	 * and Picasso loads the URL circle-cropped.
	 */
	private void showData() {
		if (user != null) {
			tvName.setText(user.name);			
			if (user.getUserImagePath() != null && user.getUserImagePath().length() > 0) {
				showProfileImage();
				btnGray.setText(getResources().getString(R.string.done));
				tvMessage.setText(getResources().getText(R.string.login_nice_picture));
				tvSecondMessage.setText(getResources().getText(R.string.login_photo_profile));
				tvHello.setText(getResources().getText(R.string.woo));
			} else if (user.getUserImageUrl() != null && user.getUserImageUrl().length() > 0) {
				btnGray.setText(getResources().getString(R.string.done));
				tvMessage.setText(getResources().getText(R.string.login_nice_picture));
				tvSecondMessage.setText(getResources().getText(R.string.login_photo_profile));
				tvHello.setText(getResources().getText(R.string.woo));
				Picasso.with(this).load(user.getUserImageUrl()).transform(new ProcessBitmapForPicasso()).into(ivProfile);
			} else {
				tvHello.setText(getResources().getText(R.string.hello));
				tvMessage.setText(getResources().getText(R.string.login_complete_profile));
				tvSecondMessage.setText(getResources().getText(R.string.login_add_photo));
				btnGray.setText(getResources().getString(R.string.another_moment));
			}			
		} else {
			// Without a user there is nothing to show or register.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code maps to its own image setter. A cancelled result skips all three, but
		// the user is still re-saved to Parse and the screen redrawn.
		if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA && resultCode == RESULT_OK) {
			user.setUserImageWithFile(photoFile);
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY && resultCode == RESULT_OK) {
			// The pre-KitKat gallery returns a content Uri from ACTION_GET_CONTENT, and the KitKat
			// branch returns a document Uri from ACTION_OPEN_DOCUMENT; the request codes match the
			// ones set in showAlertForTakePicture.
			user.setUserImagePathWithUri(this, data.getData());
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT && resultCode == RESULT_OK) {
			user.setUserImagePathWithKitkatDoc(this, data.getData());				
		}
		parseConnManager.saveUserInParse(user);
		showData();
	}

	/**
	 * Decoding needs the view's target size. Before layout the width is 0, so decoding is deferred
	 * to a pre-draw pass, when the measured size is known; returning true lets that draw proceed.
	 */
	private void showProfileImage() {
		if (ivProfile.getWidth() == 0) {
			ViewTreeObserver viewTree = ivProfile.getViewTreeObserver();
			viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					int finalHeight = ivProfile.getMeasuredHeight();
					int finalWidth = ivProfile.getMeasuredWidth();
					Bitmap processedBitmap =  ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(finalWidth, finalHeight, user.getUserImagePath())); 
					ivProfile.setImageBitmap(processedBitmap);
					return true;
				}
			});
		} else {
			Bitmap processedBitmap =  ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(ivProfile.getWidth(), ivProfile.getHeight(), user.getUserImagePath())); 
			ivProfile.setImageBitmap(processedBitmap);
		}
	}

	private void showAlertForTakePicture() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.change_photo));
		alert.setMessage(getResources().getString(R.string.change_foto_message));
		alert.setNeutralButton(getResources().getString(R.string.change_foto_gallery), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// API 19 is where ACTION_OPEN_DOCUMENT becomes available, which is why the request
				// code differs between the branches.
				if (android.os.Build.VERSION.SDK_INT < 19) {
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

		alert.setPositiveButton(getResources().getString(R.string.change_foto_camera), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);				
				// Ensure that there's a camera activity to handle the intent
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					photoFile = null;
					try {
						// The file must exist before the camera starts so the camera app can write
						// the full image to it through EXTRA_OUTPUT; the camera is launched only
						// if creation succeeded.
						photoFile = FileUtils.createPublicImageFile("profile", FileUtils.FILETYPE.JPG);
					} catch (IOException ex) {
						// Error occurred while creating the File
						ex.printStackTrace();
					}
					// Continue only if the File was successfully created
					if (photoFile != null) {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photoFile));
						startActivityForResult(takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA);
					}
				}				
			}
		});
		AlertDialog ad = alert.create();
		ad.show();
	}
	
	/**
	 * A Picasso transformation that circle-crops the downloaded bitmap; key() returns a constant
	 * name that Picasso uses to tell this transformation apart in its cache.
	 */
	class ProcessBitmapForPicasso implements Transformation {

		@Override
		public String key() {
			return "bitmapForPicaso";
		}

		@Override
		public Bitmap transform(Bitmap bmp) {
			return ImageUtils.bitmapToCircle(bmp);
		}
	}

	@Override
	public void userSavedSuccessfully() {
		try {
			// Local persistence happens only after Parse confirms the save, under the same "user"
			// key that onCreate loads.
			user.save(this, "user");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "User saved successfully");
		
	}

	@Override
	public void userSavedFailed() {
		Log.d(TAG, "Error saving user");
	}

	@Override
	public void userLstReceived(List<User> userLst) {
	}

	@Override
	public void userCreatedSuccessfully(User user) {
		// The parameter shadows the field here. Display name example: name "Ana" with lastname
		// "Ruiz" gives "Ana Ruiz", and an empty name falls back to the email.
		String username = "";
		if (user.name.length() > 0) {
			username = user.name;
			if (user.lastname.length() > 0) {
				username += " " + user.lastname;
			}
		} else {
			username = user.email;
		}
		// Registers with Tolku under user.id. On success it stores tolkuUserExist as true and
		// opens ProfileEditActivity with from_profile false. On error it stores false, shows a
		// server error and returns to LoginActivity. Both paths dismiss the dialog and finish this
		// activity.
		Tolku.registerNewUser(this, user.id, username, new LoginCallback() {
			
			@Override
			public void loginCorrect() {
				Log.d("Register new user succ", "ok");
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserLoggedActivity.this);
				preferences.edit().putBoolean("tolkuUserExist", true).commit();
				Intent i = new Intent(UserLoggedActivity.this, ProfileEditActivity.class);
				i.putExtra("from_profile", false);
				startActivity(i);
				finish();
			}
			
			@Override
			public void error(int error, String errorMsg) {
				Log.d("Register new user succ", "error");
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserLoggedActivity.this);
				preferences.edit().putBoolean("tolkuUserExist", false).commit();
				Toast.makeText(UserLoggedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
				startActivity(new Intent(UserLoggedActivity.this, LoginActivity.class));
				finish();
			}
		});
	}

	@Override
	public void userFound(User user) {
	}

	@Override
	public void errorCreatingUser(int error) {
		// Only error code -1 continues to Tolku registration, the same way as
		// userCreatedSuccessfully(). This path uses the field user, not a parameter. Other codes
		// close the dialog and show a server error, so the button can be tapped again.
		if (error == Constants.CALLBACK_RESULTS.USER_EXISTS) {
			String username = "";
			if (user.name.length() > 0) {
				username = user.name;
				if (user.lastname.length() > 0) {
					username += " " + user.lastname;
				}
			} else {
				username = user.email;
			}
			Tolku.registerNewUser(this, user.id, username, new LoginCallback() {
				
				@Override
				public void loginCorrect() {
					Log.d("Register new user", "ok");
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserLoggedActivity.this);
					preferences.edit().putBoolean("tolkuUserExist", true).commit();
					Intent i = new Intent(UserLoggedActivity.this, ProfileEditActivity.class);
					i.putExtra("from_profile", false);
					startActivity(i);
					finish();
				}
				
				@Override
				public void error(int error, String errorMsg) {
					Log.d("Register new user", "error");
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserLoggedActivity.this);
					preferences.edit().putBoolean("tolkuUserExist", false).commit();
					Toast.makeText(UserLoggedActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
					startActivity(new Intent(UserLoggedActivity.this, LoginActivity.class));
					finish();
				}
			});
		} else {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void userFindError(int error) {
	}
}
