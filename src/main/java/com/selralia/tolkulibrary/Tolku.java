/*
 * Sets up the Parse SDK and the local database, and registers or unregisters the app's user with
 * the Tolku server. Registration posts the user, then tags the current Parse installation with the
 * returned objectId. Only after that succeeds does it store the user in the local database and
 * save the objectId in default SharedPreferences under "tolkuIdUserLogged". That preference is the
 * shared marker of a logged user: unregisterUser and TolkuConversation read it, and unregisterUser
 * clears it. initialize runs DatabaseHelperUtil.init, the setup for the helper that the other
 * methods fetch.
 */
package com.selralia.tolkulibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.tolkulibrary.callbacks.LogoutCallback;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.retrofit.ServiceCallback;
import com.selralia.tolkulibrary.retrofit.ServiceHelper;
import com.selralia.tolkulibrary.retrofit.model.RetrofitGetTolkuUser;
import com.selralia.tolkulibrary.retrofit.response.RespInsertConversation;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Tolku {

	private static final String TAG = Tolku.class.getSimpleName();

	/**
	 * The Parse installation column that links a device to a Tolku user. The setter and the
	 * remover use the same name, so they stay paired.
	 */
	private static final String NAME_COLUMN_INSTALATION_TABLE = "objectIdUser";
	
	/**
	 * Method for initialize Tolku SDK
	 * @param context application context
	 */
	public static void initialize(Context context) {
		// Register parse objects and initialize REST connection
		String backend = ServiceHelper.getBackend();
		if(backend != null) Parse.initialize(new Parse.Configuration.Builder(context).applicationId(TolkuConstant.APPLICATION_ID)
				.clientKey(TolkuConstant.CLIENT_KEY).server(backend + "/1/").build());
		else Parse.initialize(context, TolkuConstant.APPLICATION_ID, TolkuConstant.CLIENT_KEY); 
		
		// Must follow the Parse setup in every call to initialize, because later calls fetch the
		// helper through DatabaseHelperUtil.getDatabaseHelper.
		DatabaseHelperUtil.init(context);
	}
	
	
	/**
	 * Registers a new user in the Tolku server and stores it locally.
	 * @param context application context
	 * @param idUserApp User id that represents this user in the application
	 * @param username User name
	 * @param callback LoginCallback where to return error and loginCorrect
	 */
	public static void registerNewUser(final Context context, final String idUserApp, final String username, final LoginCallback callback) {
		// With a null callback the method does nothing, not even the network call. Error codes are
		// -4 for a null context, -2 for an empty app id, -3 for an empty username and -1 for any
		// server-side problem. Context is checked first because the other messages need its
		// resources.
		if(callback != null) {
			if(context == null) callback.error(-4, "context is null");
			else if(idUserApp == null || idUserApp.equals("")) {
				callback.error(-2, context.getResources().getString(R.string.general_error_idusernull));
			}
			else if(username == null || username.equals("")) {
				callback.error(-3, context.getResources().getString(R.string.registerNewUser_error2));
			}
			else {
				RetrofitGetTolkuUser tolkuUser = new RetrofitGetTolkuUser();
				tolkuUser.setUserId(idUserApp);
				tolkuUser.setUsername(username);
				
				ServiceCallback<RespInsertConversation> callbackInsert = new ServiceCallback<RespInsertConversation>() {
					@Override
					public void success(RespInsertConversation result, Response response) {
						super.success(result, response);
						Log.e(TAG, "Success: postTolkuUser");
						
						// A server-reported error wins even if an objectId is also present.
						if(result.getError() != null) 
							callback.error(-1, result.getError());
						else {
							if(result.getObjectId() != null) { 
								 
								// save() on the installation blocks until Parse answers. Local
								// data is written only if it returns true, so a failed tag leaves
								// no logged user behind.
								boolean state = setObjectIdInstallation(result.getObjectId());
								
								if(state) {
									TolkuUser tolkuUser = new TolkuUser(null, result.getObjectId(), idUserApp, username);
									
									// Insert the user in the local database
									DatabaseHelperUtil.getDatabaseHelper().insertUser(tolkuUser);
									
									// Save Id Tolku User Logged
									SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
									// commit writes synchronously, so the key is readable as soon
									// as loginCorrect fires.
									sharedPrefs.edit().putString("tolkuIdUserLogged", result.getObjectId()).commit();
									
									callback.loginCorrect();
								}
								else callback.error(-1, context.getResources().getString(R.string.registerNewUser_error4));
									
							} 
							else callback.error(-1, context.getResources().getString(R.string.registerNewUser_error3));
						}
					}
					@Override
					public void failure(RetrofitError error) {
						super.failure(error);
						Log.e(TAG, "Failure: postTolkuUser");
						
						// Every transport or parse failure is reported the same way, as code -1
						// with the parser message.
						callback.error(-1, context.getResources().getString(R.string.general_error_parser));
					}
				};
				
				// The request is asynchronous, so this method returns before either callback runs.
				ServiceHelper.INSTANCE.getDataService().postTolkuUser(tolkuUser, callbackInsert);
			}
		}
	}
	
	
	/**
	 * Logged user logout from Tolku
	 */
	public static void unregisterUser(Context context, LogoutCallback callback) {
		// A null callback makes this a no-op. A null context gives -2, and a missing logged-user
		// id gives -1.
		if(callback != null) {
			if(context == null) callback.error(-2, "context is null");
			else {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				String objectIdTolkuUser = sharedPrefs.getString("tolkuIdUserLogged", null);
				if(objectIdTolkuUser == null) {
					callback.error(-1, context.getResources().getString(R.string.general_error_user_not_registered));
				}
				else {
					// The boolean result is ignored, so local cleanup goes ahead even if the
					// installation could not be updated.
					removeObjectIdInstallation();
					
					// Delete all data from local database
					DatabaseHelperUtil.getDatabaseHelper().deleteAll();
					
					// Delete id user logged
					sharedPrefs.edit().putString("tolkuIdUserLogged", null).commit();
					
					callback.logoutCorrect();
				}
			}
		}
	}
	
	
	/**
	 * Save the reference to user in Tolku Parse Installation
	 */
	private static boolean setObjectIdInstallation(String idObject) {
		// A null id returns false without touching the installation.
		if(idObject != null) {
			try {
				// Search Installation
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				installation.put(NAME_COLUMN_INSTALATION_TABLE, idObject);
				// Blocking save. A ParseException is printed and turned into a false return.
				installation.save();
				return true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * Delete the reference to user in Tolku Parse Installation
	 */
	private static boolean removeObjectIdInstallation() {
		// Clears the column and saves in one blocking step. A failure returns false instead of
		// throwing.
		try {
			// Search Installation
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.remove(NAME_COLUMN_INSTALATION_TABLE);
			installation.save();
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
}
