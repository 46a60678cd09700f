/*
 * Runs the sign-up screen. On Done it reads the five text fields and rejects empty fields, a
 * malformed email or mismatched passwords with a toast. Otherwise it shows a loading dialog and
 * hands a new User to ParseConnManager.registerUser. The manager reports back through the
 * ParseUserCallbacks methods of this activity. On success the user is stored locally under the key
 * "user", the logged-in screen opens and this one finishes with RESULT_OK; on failure the dialog
 * closes and an error toast appears. Cancel finishes with RESULT_CANCELED, and Flurry sessions
 * follow onStart and onStop.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class EmailRegisterActivity extends Activity implements ParseConnManager.ParseUserCallbacks {
	private static final String TAG = EmailLoginActivity.class.getName();

	// Components
	private EditText etName;
	private EditText etLastname;
	private EditText etEmail;
	private EditText etPassword;
	private EditText etPasswordRepeat;
	private Button btCancel;
	private Button btDone;

	/**
	 * Values read back in onCreate from savedInstanceState and written into the matching fields
	 * when not null; the Done handler uses its own locals instead.
	 */
	private String name;
	private String lastname;
	private String email;
	private String password;

	// Modelo
	private User user;
	/**
	 * Created at the end of onCreate with this activity as its listener, and only used after a
	 * Done click, so it exists by the time registerUser is called.
	 */
	private ParseConnManager parseConnManager;

	// Dialog
	private ProgressDialog pDialog;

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
	protected void onCreate(Bundle savedInstanceState) {

		// Reports a screen view to Google Analytics before the layout is set up.
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.EmailRegisterActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_register);

		etName = (EditText) findViewById(R.id.email_register_et_name);
		etLastname = (EditText) findViewById(R.id.email_register_et_lastname);
		etEmail = (EditText) findViewById(R.id.email_register_et_mail);
		etPassword = (EditText) findViewById(R.id.email_register_et_password);
		etPasswordRepeat = (EditText) findViewById(R.id.email_register_et_repeat_password);
		btCancel = (Button) findViewById(R.id.email_register_btn_cancel);
		btDone = (Button) findViewById(R.id.email_register_btn_done);

		if (savedInstanceState != null) {
			name = savedInstanceState.getString(etName.getText().toString());
			lastname = savedInstanceState.getString(etLastname.getText()
					.toString());
			email = savedInstanceState
					.getString(etPassword.getText().toString());
			password = savedInstanceState.getString(etPassword.getText()
					.toString());
		}

		if (name != null) {

			etName.setText(name);
		}

		if (lastname != null) {

			etLastname.setText(lastname);
		}

		if (email != null) {

			etEmail.setText(email);
		}

		if (password != null) {

			etPassword.setText(password);
		}

		btDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// These locals shadow the fields of the same names; a null Editable becomes an
				// empty string so the length checks below can run.
				String name, lastname, email, password, passwordRepeat;

				if (etName.getText() != null) {

					name = etName.getText().toString();

				} else {

					name = "";
				}

				if (etLastname.getText() != null) {

					lastname = etLastname.getText().toString();

				} else {

					lastname = "";
				}

				if (etEmail.getText() != null) {

					email = etEmail.getText().toString();

				} else {

					email = "";
				}

				if (etPassword.getText() != null) {

					password = etPassword.getText().toString();

				} else {

					password = "";
				}

				if (etPasswordRepeat.getText() != null) {

					passwordRepeat = etPasswordRepeat.getText().toString();

				} else {

					passwordRepeat = "";
				}

				boolean emailValid = isEmailValid(etEmail.getText().toString());

				// Checks run in order and only the first failure is reported: empty fields, then
				// email format, then password match. For example, an empty last name together with
				// a bad email shows only the empty-fields message.
				if (name.length() == 0 || lastname.length() == 0
						|| email.length() == 0 || password.length() == 0
						|| passwordRepeat.length() == 0) {

					Toast.makeText(
							EmailRegisterActivity.this,
							getResources().getString(
									R.string.error_empty_fields),
							Toast.LENGTH_LONG).show();

				} else if (!emailValid) {

					Toast.makeText(EmailRegisterActivity.this,
							getResources().getString(R.string.error_email),
							Toast.LENGTH_LONG).show();

				} else if (!password.equals(passwordRepeat)) {

					Toast.makeText(EmailRegisterActivity.this,
							getResources().getString(R.string.error_passwords),
							Toast.LENGTH_LONG).show();

				} else {

					// The dialog stays up until userCreatedSuccessfully or errorCreatingUser
					// dismisses it.
					pDialog = ProgressDialog.show(
							EmailRegisterActivity.this,
							"",
							getResources().getString(R.string.loading));

					user = new User();

					// The email doubles as the user's id.
					user.id = etEmail.getText().toString();

					user.name = etName.getText().toString();

					user.lastname = etLastname.getText().toString();

					user.email = etEmail.getText().toString();

					user.password = etPassword.getText().toString();

					// The outcome is handled by userCreatedSuccessfully and errorCreatingUser,
					// which close the dialog.
					parseConnManager.registerUser(user);

				}

			}

		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(Activity.RESULT_CANCELED);

				finish();

			}

		});

		parseConnManager = new ParseConnManager();
		// Routes the manager's results back to the callback methods of this activity.
		parseConnManager.setParseUserListener(this);
	}

	/***
	 * Este método comprueba la validez de un email.
	 * 
	 * @param email
	 *            El parámetro email contiene el texto del email a validar.
	 * @return Un valor true o false en función de si el email es válido.
	 */

	public static boolean isEmailValid(String email) {

		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {

			isValid = true;
		}

		return isValid;
	}

	@Override
	public void userSavedSuccessfully() {

	}

	@Override
	public void userSavedFailed() {

	}

	@Override
	public void userCreatedSuccessfully(User user) {

		try {

			// Stored under "user", the key HelpActivity loads to decide where its login button
			// leads. A failed save is only printed, and the flow still moves on to the logged-in
			// screen.
			user.save(this, "user");

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

		Intent intent = new Intent(EmailRegisterActivity.this,
				UserLoggedActivity.class);

		startActivity(intent);
		// Set before finish so the caller receives RESULT_OK when this activity closes.
		setResult(Activity.RESULT_OK);

		finish();

	}

	@Override
	public void errorCreatingUser(int result) {

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

		// Only the user-exists code gets its own message; any other code shows the generic server
		// error.
		if (result == Constants.CALLBACK_RESULTS.USER_EXISTS) {

			Toast.makeText(EmailRegisterActivity.this,
					getResources().getString(R.string.register_error_already_exists),
					Toast.LENGTH_LONG).show();

		} else {

			Toast.makeText(EmailRegisterActivity.this,
					getResources().getString(R.string.server_error),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void userFound(User user) {

	}

	@Override
	public void userFindError(int result) {

	}

	@Override
	public void userLstReceived(List<User> result) {

	}
}
