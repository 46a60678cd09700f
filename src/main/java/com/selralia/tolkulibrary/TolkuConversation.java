/*
 * Reads and creates chats for the logged user, whose objectId comes from the "tolkuIdUserLogged"
 * preference. getChats and getSingleConversation answer from the local database alone.
 * startSingleConversation makes sure the other user is stored locally, downloading it first if
 * needed, then reuses a local single conversation or posts a new one and stores it with one
 * membership row per participant. The asynchronous steps share static state: the latest listener
 * and three counters. A new call overwrites the listener and resets the counters.
 */
package com.selralia.tolkulibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.tolkulibrary.callbacks.TolkuUserCallback;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;
import com.selralia.tolkulibrary.retrofit.QueryManager;
import com.selralia.tolkulibrary.retrofit.ServiceCallback;
import com.selralia.tolkulibrary.retrofit.ServiceHelper;
import com.selralia.tolkulibrary.retrofit.model.RetrofitConversation;
import com.selralia.tolkulibrary.retrofit.response.RespGetListUsers;
import com.selralia.tolkulibrary.retrofit.response.RespInsertConversation;
import com.selralia.tolkulibrary.util.ItemChat;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TolkuConversation {

	private static final String TAG = TolkuConversation.class.getSimpleName();
	
	/**
	 * Listener of the most recent startSingleConversation call, reached later by the asynchronous
	 * callbacks.
	 */
	private static StartSingleConversationCallback mStartSingleConversationListener;
	
	/**
	 * Download counters. checkIfCreateConversation acts only once completed plus failed equals the
	 * total.
	 */
	private static int totalTolkuUsers;
	private static int completeTolkuUsers;
	private static int errorTolkuUsers;
	
	
	/**
	 * Returns null when context is null, no user is logged in, or the database returns no list.
	 * Otherwise it builds one ItemChat per membership row of the logged user, in the order the
	 * database returns them.
	 */
	public static ArrayList<ItemChat> getChats(Context context) {
		ArrayList<ItemChat> result = null;
		
		if(context != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String objectIdTolkuUser = sharedPrefs.getString("tolkuIdUserLogged", null);
			if(objectIdTolkuUser != null) {
				ArrayList<TolkuUserConversation> listTolkuUserConversations = 
						DatabaseHelperUtil.getDatabaseHelper().getTolkuUserConversationsFromUser(objectIdTolkuUser);
				if(listTolkuUserConversations != null) {
					result = new ArrayList<ItemChat>();
					for(int i = 0; i < listTolkuUserConversations.size(); i++) {
						
						ItemChat itemChat = new ItemChat();
						
						itemChat.setTolkuUserConversation(listTolkuUserConversations.get(i));
						
						Conversation conversation = DatabaseHelperUtil.getDatabaseHelper().getConversation(listTolkuUserConversations.get(i).getIdConversation());
						if(conversation != null) itemChat.setConversation(conversation);
						
						// The last message is looked up only when the conversation exists and
						// names one.
						if(conversation != null && conversation.getIdLastMessage() != null) {
								Message lastMessage = DatabaseHelperUtil.getDatabaseHelper().getMessage(conversation.getIdLastMessage());
								if(lastMessage != null) itemChat.setLastMessage(lastMessage);
						}
					
						if(conversation != null && conversation.getObjectId() != null) {
							ArrayList<TolkuUser> participantsEmployee = 
									DatabaseHelperUtil.getDatabaseHelper().getTolkuUserFromConversation(conversation.getObjectId(), objectIdTolkuUser);
							if(participantsEmployee != null) itemChat.setParticipants(participantsEmployee);
						}
						
						// The item is added even when its conversation is not found, carrying only
						// the membership row.
						result.add(itemChat);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Local lookup only, with no server call.
	 */
	public static Conversation getConversation(String idConversation) {
		return DatabaseHelperUtil.getDatabaseHelper().getConversation(idConversation);
	}
	
	/**
	 * Start new single conversation or return objectId if already exists.
	 * @param context Application context
	 * @param idUserApp Identifier of a another user of your application. 
	 * @param listener Method return after checking server for existence of single conversation. 
	 * if not exists create single conversation to server.
	 */
	public static void startSingleConversation(final Context context, final String idUserApp, final StartSingleConversationCallback listener) {
		// A null listener makes this a no-op. Codes are -3 for a null context, -2 for an empty app
		// id, and -1 for no logged user or a later failure.
		if(listener != null) {
			if(context == null) listener.error(-3, "context is null");
			else {
				// Stored before validation so that error reports and later callbacks all go
				// through the same field.
				mStartSingleConversationListener = listener;
				if(idUserApp == null || idUserApp.equals("")) {
					mStartSingleConversationListener.error(-2, context.getResources().getString(R.string.general_error_idusernull));
				}
				else {
					// Test TolkuUserLoggedRegistered
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					String objectIdTolkuUser = sharedPrefs.getString("tolkuIdUserLogged", null);
					if(objectIdTolkuUser == null) {
						mStartSingleConversationListener.error(-1, context.getResources().getString(R.string.general_error_user_not_registered));
					}
					else {
						// Reset download counters
						totalTolkuUsers = 1;
						completeTolkuUsers = 0;
						errorTolkuUsers = 0;
						
						TolkuUserCallback tolkuUserListener = new TolkuUserCallback() {
							@Override
							public void tolkuUserCorrect() {
								completeTolkuUsers++;
								checkIfCreateConversation(context, idUserApp);
							}
							@Override
							public void error(int error) {
								errorTolkuUsers++;
								checkIfCreateConversation(context, idUserApp);
							}
						};
						
						// true means the id is treated as an application user id when querying the
						// server.
						downloadTolkuUser(idUserApp, tolkuUserListener, true);
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns silently until every download has reported. After that it creates the conversation
	 * only if none failed.
	 */
	private static void checkIfCreateConversation(final Context context, final String idUserApp) {
		// Last TolkuUser downloaded
		if(totalTolkuUsers == (completeTolkuUsers + errorTolkuUsers)) {
			// Correct container data
			if(totalTolkuUsers == completeTolkuUsers) {
				createSingleConversation(context, idUserApp);
			}
			// Error, some TolkuUser is missing
			else {
				mStartSingleConversationListener.error(-1, context.getResources().getString(R.string.startSingleConversation_error1));
			}
		}
	}
	
	
	private static void createSingleConversation(final Context context, final String idUserApp) {
		// User1 is the other participant, found by app id in the local database. User2 is the
		// logged user.
		final String objectIdTolkuUser1 = DatabaseHelperUtil.getDatabaseHelper().getObjectIdOfTolkuUser(idUserApp);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String objectIdTolkuUser2 = sharedPrefs.getString("tolkuIdUserLogged", null);
		
		if(objectIdTolkuUser1 == null || objectIdTolkuUser2 == null) {
			mStartSingleConversationListener.error(-1, context.getResources().getString(R.string.general_error));
		}
		else {
			// Checks only the local database. A match is reported with true, meaning it already
			// existed, and no request is sent.
			String idConversationExist = DatabaseHelperUtil.getDatabaseHelper().existsSingleConversation(objectIdTolkuUser1, objectIdTolkuUser2);
			if(idConversationExist == null) {
				
				ServiceCallback<RespInsertConversation> 
					onPostConversationCallback = new ServiceCallback<RespInsertConversation>() {

					@Override
					public void success(RespInsertConversation result, Response response) {
						super.success(result, response);
						Log.e(TAG, "Success: postConversation");
						
						if(result.getError() != null) mStartSingleConversationListener.error(-1, result.getError());
						else {
							if(result.getObjectId() != null) {
								Conversation conversation = new Conversation();
								conversation.setObjectId(result.getObjectId());
								conversation.setIsGroup(false);
								
								// Local rows are written only after the server returns an
								// objectId: the conversation plus one membership row per
								// participant.
								DatabaseHelperUtil.getDatabaseHelper().insertConversation(conversation);
								
								saveTolkuUserConversation(result.getObjectId(), objectIdTolkuUser1);
								saveTolkuUserConversation(result.getObjectId(), objectIdTolkuUser2);
								
								// false marks a newly created conversation.
								mStartSingleConversationListener.startSingleConversationCorrect(result.getObjectId(), false);
							}
							else mStartSingleConversationListener.error(-1, context.getResources().getString(R.string.general_error));
						}
						
					}

					@Override
					public void failure(RetrofitError error) {
						super.failure(error);
						Log.e(TAG, "Failure: postConversation");
						mStartSingleConversationListener.error(-1, context.getResources().getString(R.string.general_error_parser));
					}

				};

				RetrofitConversation conversation = new RetrofitConversation();
				
				// Participants are sent with the other user first, then the logged user.
				List<String> participants = new ArrayList<String>();
				participants.add(objectIdTolkuUser1);
				participants.add(objectIdTolkuUser2);
				
				conversation.setParticipants(participants);
				conversation.setIsGroup(false);
				
				ServiceHelper.INSTANCE.getDataService().postConversation(conversation, onPostConversationCallback);
			} 
			else mStartSingleConversationListener.startSingleConversationCorrect(idConversationExist, true);
		}
		
	}
	
	
	/**
	 * listener is not null-checked. An empty id gives error(-2). If getObjectIdOfTolkuUser finds
	 * the id locally, tolkuUserCorrect fires at once on the calling thread without a request. That
	 * local lookup ignores withIdUserApp.
	 */
	public static void downloadTolkuUser(final String idUserAppOrTolku, final TolkuUserCallback listener, boolean withIdUserApp) {
		if(idUserAppOrTolku == null || idUserAppOrTolku.equals("")) {
			listener.error(-2);
		}
		else {
			String objectIdTolkuUser = DatabaseHelperUtil.getDatabaseHelper().getObjectIdOfTolkuUser(idUserAppOrTolku);
			if(objectIdTolkuUser == null) {
				
				ServiceCallback<RespGetListUsers> 
						getTolkuUserCallback = new ServiceCallback<RespGetListUsers>() {

							@Override
							public void success(RespGetListUsers listTolkuUsers, Response response) {
								super.success(listTolkuUsers, response);
								Log.e(TAG, "Success: getTolkuUserFromIdUserApp");
								
								ArrayList<TolkuUser> tolkuUsers = listTolkuUsers.getListTolkuUsers();
								// Every user returned is inserted. An empty or missing list counts
								// as an error (-1).
								if(tolkuUsers != null && tolkuUsers.size() > 0) {
									DatabaseHelperUtil.getDatabaseHelper().insertUsers(tolkuUsers);
									listener.tolkuUserCorrect();
								}
								else {
									listener.error(-1);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								super.failure(error);
								Log.e(TAG, "Failure: getTolkuUserFromIdUserApp");
								listener.error(-1);
							}
						};
						
						// The flag selects the query: by application user id or by Tolku id. Both
						// go to the same endpoint.
						if(withIdUserApp) {
							ServiceHelper.INSTANCE.getDataService().getTolkuUserFromIdUserApp(QueryManager.getQueryForGetTolkuUsersOfIdUserApp(idUserAppOrTolku), getTolkuUserCallback);
						}
						else {
							ServiceHelper.INSTANCE.getDataService().getTolkuUserFromIdUserApp(QueryManager.getQueryForGetTolkuUsersOfIdTolku(idUserAppOrTolku), getTolkuUserCallback);
						}
			}
			else {
				listener.tolkuUserCorrect();
			}
		}
	}
	
	
	/**
	 * Inserts one membership row linking a user objectId to a conversation.
	 */
	private static void saveTolkuUserConversation(String idConversation, String objectId) {
		TolkuUserConversation tolkuUserConversation = new TolkuUserConversation();
		tolkuUserConversation.setIdConversation(idConversation);
		tolkuUserConversation.setIdTolkuUser(objectId);
		
		DatabaseHelperUtil.getDatabaseHelper().insertTolkuUserConversation(tolkuUserConversation);
	}
	
	
	/**
	 * 
	 * @param context
	 * @param idUserApp
	 * @return null, si no puede poner el id, o el objectId si ya existe el id en el objeto
	 */
	public static String getSingleConversation(Context context, String idUserApp) {
		// Synchronous and local-only counterpart of startSingleConversation. Returns null if
		// either id is null, the other user is not stored locally, no user is logged in, or no
		// single conversation exists.
		String result = null;
		
		if(idUserApp == null || context == null) {
			result = null;
		}
		else {
			String objectIdTolkuUser1 = DatabaseHelperUtil.getDatabaseHelper().getObjectIdOfTolkuUser(idUserApp);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String objectIdTolkuUser2 = sharedPrefs.getString("tolkuIdUserLogged", null);
			if(objectIdTolkuUser1 != null && objectIdTolkuUser2 != null) {
				result = DatabaseHelperUtil.getDatabaseHelper().existsSingleConversation(objectIdTolkuUser1, objectIdTolkuUser2);
			}
		}
		
		return result;
	}
	
}
