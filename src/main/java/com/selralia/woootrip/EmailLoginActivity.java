/*
 * Lets a user log in with an email address and password: onCreate wires the two buttons and
 * creates a ParseConnManager that answers through this class's ParseUserCallbacks methods. Done
 * checks the input locally, then calls getParseUserWithEmailAndPassword, and the manager replies
 * with userFound or userFindError. On success the user is saved to a local file,
 * UserLoggedActivity is started and this screen finishes with RESULT_OK, while Cancel finishes
 * with RESULT_CANCELED. Screen views go to the analytics tracker, and start and stop go to Flurry
 * sessions.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailLoginActivity extends Activity implements ParseConnManager.ParseUserCallbacks{

	private static final String TAG = EmailLoginActivity.class.getName();
	private Button btCancel;
	private Button btDone;
	private EditText etEmail;
	private EditText etPassword;
	private User user;
	private ParseConnManager parseConnManager;
	private String email;
	private String password;

	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with onEndSession in onStop, so each visible period of the screen is one Flurry
	  // session.
	  FlurryAgent.onStartSession(this);

	}

	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);

	}
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    // Get tracker.
	    Tracker t = ((MainApplication) getApplication()).getTracker();
	    // Set screen name.
		 t.setScreenName(getString(R.string.EmailLoginActivity));
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_login);

		etEmail = (EditText) findViewById(R.id.email_login_et_mail_username);
		etPassword = (EditText) findViewById(R.id.email_login_et_password);
		btCancel = (Button) findViewById(R.id.email_login_btn_cancel);
		btDone = (Button) findViewById(R.id.email_login_btn_done);
		
		if(savedInstanceState!=null)
		{
			email = savedInstanceState.getString(etPassword.getText().toString());
			password = savedInstanceState.getString(etPassword.getText().toString());
		}	
		if (email!=null)
		{
			etEmail.setText(email);
		}
		if (password!=null)
		{
			etPassword.setText(password);
		}
		
		btDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email;
					String password;
					
					if(etEmail.getText() != null)
					{
						email = etEmail.getText().toString();
					}
					else
					{
						email = "";
					}
					if(etPassword.getText() != null)
					{
						password = etPassword.getText().toString();
					} 
					else
					{
						password = "";
					}
					// The order of checks matters: an empty email already fails the pattern, so
					// the empty-fields message only appears for a valid email with a blank
					// password.
					boolean emailValid = isEmailValid(email);
					user = new User();
					if (!emailValid)
					{
						Toast.makeText(EmailLoginActivity.this, getResources().getString(R.string.error_email), Toast.LENGTH_LONG).show();
					}
					else
					{
						
						if (email.length() == 0 || password.length() == 0)
						{
							Toast.makeText(EmailLoginActivity.this, getResources().getString(R.string.error_empty_fields), Toast.LENGTH_LONG).show();
						}
						else
						{
							user.email = etEmail.getText().toString();
							user.password = etPassword.getText().toString();
							
							// The answer does not come back as a return value but through
							// userFound or userFindError.
							parseConnManager.getParseUserWithEmailAndPassword(user.email, user.password);
						}
					}
					
				}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EmailLoginActivity.this.setResult(RESULT_CANCELED);
				EmailLoginActivity.this.finish();
			}
		});
		
		// Created after the listeners are set, which works because click events are only delivered
		// after onCreate returns.
		this.parseConnManager = new ParseConnManager();
		parseConnManager.setParseUserListener(this);
	}
	
	public static boolean isEmailValid(String str) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = str;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid; 
	}

	@Override
	public void userSavedSuccessfully() {
		//Not implemented
	}

	@Override
	public void userSavedFailed() {
		//Not implemented

	}

	@Override
	public void userLstReceived(List<User> userLst) {
		//Not implemented

	}

	@Override
	public void userCreatedSuccessfully(User user) {
		//Not implemented
	}

	@Override
	public void errorCreatingUser(int reason) {
		//Not implemented
	}

	@Override
	public void userFound(User user) {
		// A failed save is only printed and the login still goes ahead.
		try {
			user.save(this,Constants.FILES.USER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this,UserLoggedActivity.class);
		startActivity(intent);
		// RESULT_OK tells the activity that started this screen for a result that the login
		// succeeded.
		setResult(RESULT_OK);
		finish();
		
	}

	@Override
	public void userFindError(int reason) {
		// A reason equal to USER_EXISTS (-1) shows login_error, and any other reason shows
		// login_already_registered.
		if (reason == Constants.CALLBACK_RESULTS.USER_EXISTS)
		{
			Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
		} 
		else
		{
			Toast.makeText(this, getResources().getString(R.string.login_already_registered), Toast.LENGTH_LONG).show();
		}
		
	}
}
