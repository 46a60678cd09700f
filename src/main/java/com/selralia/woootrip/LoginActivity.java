/*
 * Signs a user in through Facebook, Google+ or email and hands the result to the next screen.
 * Facebook and Google+ each give a provider id that ParseConnManager looks up, and stateLogin
 * records which provider is in progress. When Parse returns a user, it is saved under the "user"
 * key and UserLoggedActivity opens. When Parse finds none, a new User is built from the provider
 * profile and its avatar is fetched in getUserPic, after which the entry type decides whether it
 * is saved to Parse and registered with Tolku or passed on. Email sign-in runs in separate
 * activities, and their RESULT_OK closes this one.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.selralia.bases.utils.FileUtils;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		ParseConnManager.ParseUserCallbacks {
	private LoginButton loginButtonFacebok;
	private Button btnRegisterMail, btnLoginMail, btnLegal;
	private Button loginButtonGoogle, btnCancel;
	
	private ProgressDialog pDialog;
	private User tempUser;
	private PlusClient mPlusClient;

	private ProgressDialog mConnectionProgressDialog;
	private ConnectionResult mConnectionResult;

	private Session session;
	private UiLifecycleHelper uiHelper;
	private ParseConnManager parseConnManager;
	private User user;

	private static final String TAG = "WelcomeActivity";

	/**
	 * Bundle key that carries stateLogin across recreation.
	 */
	private static final String SAVE_STATE_REGISTER_TYPE = "registerType";

	/**
	 * Request code for the Google Play resolution flow started in onConnectionFailed. A successful
	 * result reconnects mPlusClient in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private static final int STATE_FB = 0;
	private static final int STATE_GPLUS = 1;
	private static final int STATE_EMAIL = 2;

	/**
	 * Taken from the "typewelcome" extra, or -1 when that extra is absent. Values 1 to 4 pick the
	 * description text. Above 0, Cancel only finishes this screen. Above 1, Cancel reads "exit". A
	 * value of 3 registers a new user here and returns RESULT_OK.
	 */
	private int typeWelcomeInApp;

	/**
	 * Which provider started the current attempt: STATE_FB, STATE_GPLUS or STATE_EMAIL, and -1
	 * before any. userFindError uses it to choose how to build the new user.
	 */
	private int stateLogin = -1;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Disconnects Google+ whenever the screen leaves view. A new sign-in click connects again.
		if (mPlusClient != null) {
			mPlusClient.disconnect();
		}
		
		// Persists whatever user is held, under the same "user" key that onCreate loads. Failures
		// are only logged.
		if (user != null) {
			try {
				user.save(this, "user");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current, because the Facebook callback reads the do_logout extra from
		// it.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Reports a screen view for this activity to Google Analytics before anything else runs.
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.LoginActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {

			typeWelcomeInApp = savedInstanceState.getInt("typewelcome");

			if (savedInstanceState.containsKey(SAVE_STATE_REGISTER_TYPE)) {
				stateLogin = savedInstanceState
						.getInt(SAVE_STATE_REGISTER_TYPE);
			}
		}
		setContentView(R.layout.activity_login);
		// instantiating facebook helper
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		mPlusClient = new PlusClient.Builder(this, this, this).setScopes(
				"https://www.googleapis.com/auth/plus.login", "profile").build();

		Bundle b = getIntent().getExtras();
		// Resets to -1 and then reads the extra from the intent, so the intent decides the value
		// even when one was restored from saved state.
		typeWelcomeInApp = -1;
		if (b != null) {
			if (b.containsKey("typewelcome")) {
				typeWelcomeInApp = b.getInt("typewelcome");
			}
		}

		try {
			// Loads any user saved earlier. On a read error, user stays null.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		/*
		 * Start Facebook Login
		 */
		loginButtonFacebok = (LoginButton) findViewById(R.id.welcome_btn_login_facebook);
		loginButtonFacebok.setReadPermissions(Arrays.asList("email",
				"public_profile"));
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/Raleway-Regular.ttf");
		loginButtonFacebok.setTypeface(type);

		loginButtonFacebok.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
					@Override
					public void onUserInfoFetched(GraphUser guser) {
						// A do_logout extra turns this callback into a logout: the active session
						// is closed, its token is cleared, and the extra is removed so that the
						// next callback signs in normally.
						if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("do_logout")) {
							getIntent().getExtras().remove("do_logout");
							Session.getActiveSession().closeAndClearTokenInformation();
							getIntent().removeExtra("do_logout");
						} else {
							// Marks the attempt as Facebook, so userFindError builds the new user
							// from tempUser.
							stateLogin = STATE_FB;
							if (guser != null) {
								tempUser = User.createFromGraphUser(guser);
								
								if (tempUser != null) {
									// Reuses a dialog that is already showing, so repeated
									// callbacks do not stack spinners.
									if (pDialog == null || !(pDialog.isShowing())) {
										pDialog = ProgressDialog.show(LoginActivity.this, "", "");
									}
									// Looks up the Facebook id in Parse. The answer arrives in
									// userFound or userFindError.
									parseConnManager.loadUserFromParse(tempUser.id);
								} else {
									// Facebook don't return an email
									// account
									Toast.makeText(
											LoginActivity.this,
											LoginActivity.this
													.getResources()
													.getString(
															R.string.register_error_facebook_mail),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

		/*
		 * End Facebook login
		 */

		/*
		 * Start Google+ Login
		 */
		loginButtonGoogle = (Button) findViewById(R.id.welcome_btn_login_google);
		loginButtonGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				// The result of connect arrives in onConnected or onConnectionFailed. The dialog
				// shown here is what onConnectionFailed checks to know that the user asked to sign
				// in.
				stateLogin = STATE_GPLUS;
				mPlusClient.connect();
				mConnectionProgressDialog = new ProgressDialog(
						LoginActivity.this);
				mConnectionProgressDialog.setMessage("Signing in...");

				mConnectionProgressDialog.show();

			}
		});
		btnCancel = (Button) findViewById(R.id.welcome_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (typeWelcomeInApp > 0) {
					LoginActivity.this.finish();
				} else {
					// With no typewelcome extra (-1) or with 0, MainActivity opens in place of
					// this screen.
					Intent i = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(i);
					LoginActivity.this.finish();
				}
			}
		});
		/*
		 * End Google+ Login
		 */

		/*
		 * Start Email Login/Register
		 */

		btnRegisterMail = (Button) findViewById(R.id.welcome_btn_mail_register);
		btnRegisterMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stateLogin = STATE_EMAIL;
				Intent intent;
				intent = new Intent(LoginActivity.this,
						EmailRegisterActivity.class);
				// Both email screens use REQUEST_CODE_REGISTER, so RESULT_OK from either one
				// finishes this activity in onActivityResult.
				startActivityForResult(intent, Constants.INTENT.REQUEST_CODE_REGISTER);
			}

		});

		/*
		 * Start Email Login
		 */
		btnLoginMail = (Button) findViewById(R.id.welcome_btn_already_registered);
		btnLoginMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent;
				intent = new Intent(LoginActivity.this, EmailLoginActivity.class);
				startActivityForResult(intent, Constants.INTENT.REQUEST_CODE_REGISTER);
			}
		});
		/*
		 * End Email Login
		 */

		btnLegal = (Button) findViewById(R.id.welcome_btn_legal_conditions);
		// The legal text is HTML from a string resource. The link movement method lets the links
		// inside it respond to touches.
		CharSequence sText = Html.fromHtml(getString(R.string.legal_conditions_login));
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sText);
		UnderlineSpan[] underlines = strBuilder.getSpans(0, 100, UnderlineSpan.class);
		btnLegal.setText(strBuilder);
		btnLegal.setMovementMethod(LinkMovementMethod.getInstance());
		
		btnLegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, LegalActivity.class);
				startActivity(i);
				
			}
		});

		// set title depending on where the user come from
		TextView tvDescription = (TextView) findViewById(R.id.login_tv_welcome);
		switch (typeWelcomeInApp) {
		case Constants.INTENT.EXTRA_WELCOME_CHAT:
			tvDescription.setText(getResources().getString(R.string.register_chat_screen));
			break;
		
		case Constants.INTENT.EXTRA_WELCOME_PROFILE:
			tvDescription.setText(getResources().getString(R.string.register_profile_screen));
			break;
		
		case Constants.INTENT.EXTRA_WELCOME_WOOGUESTS:
			tvDescription.setText(getResources().getString(R.string.register_wooguests_screen));
			break;
		
		case Constants.INTENT.EXTRA_WELCOME_YUP:
			tvDescription.setText(getResources().getString(R.string.register_yup_screen));
			break;

		default:
			break;
		}

		if (typeWelcomeInApp > 1) {
			btnCancel.setText(getResources().getString(R.string.exit));
		}

		// The manager reports back to this activity through the ParseUserCallbacks methods below.
		parseConnManager = new ParseConnManager();
		parseConnManager.setParseUserListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Facebook helper receives onResume, onPause, onDestroy, onSaveInstanceState and
		// onActivityResult, so that its session follows this activity's lifecycle.
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the provider and the entry type so that onCreate can read them back after
		// recreation.
		outState.putInt(SAVE_STATE_REGISTER_TYPE, stateLogin);
		outState.putInt("typewelcome", typeWelcomeInApp);
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session s, SessionState state, Exception exception) {

			// Keeps the latest Facebook session. The login itself continues in the button's user
			// info callback.
			session = s;
			state.isOpened();
		}

	};


	// Facebok Session
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Passes every result to the Facebook helper first, whatever the request code.
		uiHelper.onActivityResult(requestCode, responseCode, intent);
		
		if (responseCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_RESOLVE_ERR:
				// Clears the stored failure and retries the Google+ connection after the user has
				// resolved the problem.
				mConnectionResult = null;
				mPlusClient.connect();
				break;
				
			case Constants.INTENT.REQUEST_CODE_REGISTER:
				// An email login or registration screen finished with success, so this screen
				// closes too.
				finish();
				break;
			}
		}
		
		// Any outcome, including a cancelled resolution, hides the Google+ sign-in dialog.
		if (mConnectionProgressDialog != null) {
			if (mConnectionProgressDialog.isShowing()) {
				mConnectionProgressDialog.dismiss();
			}
		}
	}


	
	// Load user avatar
	private byte[] imageByteArray;

	/**
	 * Downloads the avatar at pic on a background thread, stores it as a public PNG file on the
	 * user, saves the user, and then completes the login according to the entry type.
	 */
	private void getUserPic(final String pic) {
		final String picURL = pic;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap avatar = null;
				Log.d(TAG, "Loading Picture");
				try {
					URL imageURL = new URL(picURL);
					InputStream in = imageURL.openConnection().getInputStream();
					try {
						avatar = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					// Re-encodes the decoded image as PNG at full quality into imageByteArray. A
					// failed download or decode is only logged, and a null avatar is returned.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
					imageByteArray = baos.toByteArray();
				} catch (Exception e) {
					Log.d("TAG", "Loading Picture FAILED");
					e.printStackTrace();
				}
				return avatar;
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				super.onPostExecute(bm);
				// Only a downloaded bitmap is written to a file and set as the user image. Without
				// one, the user is still saved and the flow goes on.
				if (bm != null) {
					File file;
					try {
						file = FileUtils.createPublicImageFile("profile", FileUtils.FILETYPE.PNG);
						FileUtils.saveBitmapAsImage(file, bm);
						user.setUserImageWithFile(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					user.save(LoginActivity.this, "user");
				} catch (IOException e) {
					e.printStackTrace();
				}

				
				Intent intent;
				switch (typeWelcomeInApp) {
				// Type 3 saves the user in Parse; userSavedSuccessfully then registers it with Tolku
				// and returns RESULT_OK to the caller. Every other type opens UserLoggedActivity.
				case Constants.INTENT.EXTRA_WELCOME_WOOGUESTS:
					
					parseConnManager.saveUserInParse(user);
					break;

				default: // woomap

					intent = new Intent(LoginActivity.this,
							UserLoggedActivity.class);
					startActivity(intent);
					LoginActivity.this.finish();
					break;
				}
			}
		}.execute();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Resolution starts only while the sign-in dialog is showing, which means the user clicked
		// the button. A failure from any other connect is only stored.
		if (mConnectionProgressDialog.isShowing()) {
			// The user clicked the sign-in button already. Start to resolve
			// connection errors.
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this,
							REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, connecting again retries, and a new
					// failure may come back here.
					mPlusClient.connect();
				}
			}
		}

		mConnectionResult = result;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (pDialog == null || !(pDialog.isShowing())) {
			pDialog = ProgressDialog.show(LoginActivity.this, "", "");
		}
		// Looks up the Google+ person id in Parse, as the Facebook path does with its id.
		parseConnManager.loadUserFromParse(mPlusClient.getCurrentPerson().getId());
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Type 3's new user is in Parse. It is registered with Tolku as UserLoggedActivity does it, and
	 * tolkuUserExist records the outcome. On success RESULT_OK returns to the caller; on an error a
	 * toast shows and this screen stays.
	 */
	@Override
	public void userSavedSuccessfully() {
		// Display name for Tolku: name and lastname joined by a space, the name alone when
		// lastname is empty, or the email when name is empty. For example, "Sam" and "Park" give
		// "Sam Park".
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
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				preferences.edit().putBoolean("tolkuUserExist", true).commit();
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void error(int error, String errorMsg) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				preferences.edit().putBoolean("tolkuUserExist", false).commit();
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The remaining Parse callbacks are left empty, because this screen does not use them.
	 */
	@Override
	public void userSavedFailed() {
	}

	@Override
	public void userLstReceived(List<User> userLst) {
	}

	@Override
	public void userCreatedSuccessfully(User user) { 
	}

	@Override
	public void errorCreatingUser(int iCode) {
	}

	/**
	 * Parse already knows this id, so the stored user replaces any local one and
	 * UserLoggedActivity opens.
	 */
	@Override
	public void userFound(User iUser) {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
		// Kept in user too, which onStop saves again under the same key.
		user = iUser;
		try {
			iUser.save(this, "user");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Intent intent;

		intent = new Intent(LoginActivity.this, UserLoggedActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Parse gave no user for the id. A new user is built from the provider recorded in stateLogin,
	 * and its avatar download then completes the login.
	 */
	@Override
	public void userFindError(int iCode) {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
		
		// With stateLogin at -1 or STATE_EMAIL, neither branch runs, so no user is built and no
		// screen opens.
		if (stateLogin == STATE_GPLUS) {
			user = User.createFromGoogle(mPlusClient);
			String pic = mPlusClient.getCurrentPerson().getImage().getUrl();
			// Cuts the image URL at "sz" and asks for 1000 pixels instead. For example,
			// "...photo.jpg?sz=50" becomes "...photo.jpg?sz=1000". A URL without "sz" is kept.
			int ind = pic.indexOf("sz");
			if (ind >= 0) {
				pic = pic.substring(0, ind);
				pic += "sz=1000";
			}
			getUserPic(pic);
		} else if (stateLogin == STATE_FB) {
			// Facebook attempts reuse the user made from the Graph profile, and the Graph picture
			// URL asks for a 1000 by 1000 image.
			user = tempUser;
			getUserPic("https://graph.facebook.com/" + user.id + "/picture?type=large&width=1000&height=1000");
		}
		// Hides the Google+ sign-in dialog whichever provider was used.
		if (mConnectionProgressDialog != null) {
			mConnectionProgressDialog.dismiss();
		}
	}

	/**
	 * Hides the lookup dialog and drops it, so the next lookup creates a fresh one.
	 */
	protected void hideProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			pDialog = null;
		}
	}
}
