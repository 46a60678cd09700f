/*
 * Handles a push broadcast whose extras carry a JSON string holding a message objectId, fetches
 * that message from the remote service and stores it locally. If the message's conversation
 * already exists in the local database, the message is inserted at once. Otherwise the chain runs
 * newConversation, downloadConversation and createConversation, then downloads every member user
 * and, for a group with no stored image, the group image, before inserting the message. Each step
 * starts only from the previous asynchronous callback's success, and a failed service call logs
 * and ends the chain. The context and database helper fields set in onReceive are shared by all
 * these callbacks.
 */
package com.selralia.tolkulibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.selralia.tolkulibrary.TolkuConversation;
import com.selralia.tolkulibrary.callbacks.TolkuUserCallback;
import com.selralia.tolkulibrary.commons.Constants;
import com.selralia.tolkulibrary.database.DatabaseHelper;
import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;
import com.selralia.tolkulibrary.retrofit.QueryManager;
import com.selralia.tolkulibrary.retrofit.ServiceCallback;
import com.selralia.tolkulibrary.retrofit.ServiceHelper;
import com.selralia.tolkulibrary.retrofit.model.RetrofitConversation;
import com.selralia.tolkulibrary.retrofit.model.RetrofitMessage;
import com.selralia.tolkulibrary.retrofit.response.RespGetListUserConversations;
import com.selralia.tolkulibrary.util.ImageProfileManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TolkuNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = TolkuNotificationReceiver.class.getSimpleName();
	/**
	 * Extras key under which the push payload JSON string arrives.
	 */
	private static final String JSON_DATA = "com.parse.Data";

	private Context mContext;

    /**
     * Reassigned on every broadcast and read later from callbacks that run after onReceive has
     * returned.
     */
    private DatabaseHelper databaseHelper;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A malformed payload throws JSONException, which the outer catch turns into a stack
			// trace, so the broadcast is dropped.
			String data = intent.getExtras().getString(JSON_DATA);
			JSONObject json = new JSONObject(data);
			if (json != null) {
                Log.e(TAG, "Data: " + json);
                mContext = context;
				databaseHelper = new DatabaseHelper(mContext);

				String idMessage = null;
				try {
					// A payload without "objectId" leaves idMessage null, and nothing is fetched.
					idMessage = json.getString("objectId");
				} catch (JSONException e) {
					e.printStackTrace();
				}

                if(idMessage != null){
                    ServiceCallback<RetrofitMessage> onGetMessageCallback = new ServiceCallback<RetrofitMessage>() {
                        @Override
                        public void success(RetrofitMessage retrofitMessage, Response response) {
                            super.success(retrofitMessage, response);
                            Log.e(TAG, "Success: getMessageFromIdMessage");
                            Message message = retrofitMessage.toMessage();
                            if(message != null){
                                // Yields the local Long key, or -1 when no stored conversation has
                                // this objectId; -1 selects the download path.
                                long idCon = existsConversation(message.getIdConversation());
                                if(idCon == -1){
                                    //new conversation
                                    newConversation(message);
                                }else{
                                    addMessage(message, idCon);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
                            Log.e(TAG, "Failure: getMessageFromIdMessage");
                        }
                    };
                    // Asynchronous: onReceive returns before success runs, so the callback depends
                    // on the fields assigned above.
                    ServiceHelper.INSTANCE.getDataService().getMessageFromIdMessage(idMessage, onGetMessageCallback);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void messageReceive(Message message, long idConversation){

	}

    private void newConversation(final Message message){

        if(message != null){
            //All tolku users of conversation
            ServiceCallback<RespGetListUserConversations> onGetTolkuUserConversationsCallback = new ServiceCallback<RespGetListUserConversations>() {
                @Override
                public void success(RespGetListUserConversations retrofitListTolkuUserConversation, Response response) {
                    super.success(retrofitListTolkuUserConversation, response);
                    Log.e(TAG, "Success: getTolkuUserConversationsFromConversation");
                    ArrayList<TolkuUserConversation> tolkuUserConversations = retrofitListTolkuUserConversation.getTolkuUserConversations();
                    // A null or empty member list stops here, so no conversation row is created
                    // and the message is not stored.
                    if(tolkuUserConversations != null && tolkuUserConversations.size() > 0){
                        downloadConversation(message.getIdConversation(), message.getObjectId(), message, tolkuUserConversations);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    Log.e(TAG, "Failure: getTolkuUserConversationsFromConversation");
                }
            };
            // Queries the user-conversation links whose conversation id matches the message's,
            // passing the limit header constant.
            ServiceHelper.INSTANCE.getDataService().getTolkuUserConversationsFromConversation(Constants.SERVICE.HEADERS.LIMIT_1000,
                    QueryManager.getQueryForGetTolkuUsersOfConversation(message.getIdConversation()), onGetTolkuUserConversationsCallback);
        }
    }

	/**
	 * Download a conversation and the tolkuUsers that participate
	 */
	private void downloadConversation(final String idConversation, final String idMessage, final Message message, final ArrayList<TolkuUserConversation> tolkuUserConversations){
        ServiceCallback<RetrofitConversation> onGetConversationCallback = new ServiceCallback<RetrofitConversation>() {
            @Override
            public void success(RetrofitConversation retrofitConversation, Response response) {
                super.success(retrofitConversation, response);
                Log.e(TAG, "Success: getConversation");
                // A response without an objectId stores nothing and ends the chain.
                if (retrofitConversation.getObjectId() != null) {
                    // Inserts the conversation, with this message as its last message and an
                    // unread count of 0, together with all membership links, before any user
                    // download starts.
                    final long idConversation = createConversation(retrofitConversation.toConversation(), idMessage, tolkuUserConversations);
                    // Re-reads the row just inserted, by the message's conversation objectId, so
                    // the group checks below see the stored values.
                    final Conversation conversation = databaseHelper.getConversation(message.getIdConversation());

                    //We download all TolkuUsers who belong to the group
                    TolkuUserCallback tolkuUserListener = new TolkuUserCallback() {
                        // Counted for this download alone, so downloads at the same time do not mix.
                        int totalTolkuUsers = tolkuUserConversations.size();
                        int completeTolkuUsers = 0;
                        int errorTolkuUsers = 0;

                        @Override
                        public void tolkuUserCorrect() {
                            completeTolkuUsers++;
                            // Only the callback that brings the finished count up to the total
                            // moves on. With 3 members, 2 successes and 1 error give 3 == 2 + 1
                            // but 3 != 2, so neither the image download nor addMessage runs; 3
                            // successes proceed.
                            if(totalTolkuUsers == (completeTolkuUsers + errorTolkuUsers)){
                                if(totalTolkuUsers == completeTolkuUsers){
                                    // The group image is fetched only for a group conversation
                                    // that has a URL and no stored bytes; any other case adds the
                                    // message right away.
                                    if(conversation != null && conversation.getIsGroup() &&
                                            conversation.getImageGroup() == null && conversation.getImageGroupUrl() != null){
                                        //download image group
                                        new DownloadImageGroupAsyncTask(message, idConversation).execute(conversation);
                                    }else{
                                        addMessage(message, idConversation);
                                    }
                                }
                            }
                        }

                        @Override
                        public void error(int code) {
                            errorTolkuUsers++;
                            if(totalTolkuUsers == (completeTolkuUsers + errorTolkuUsers)){
                                if(totalTolkuUsers == completeTolkuUsers){
                                    if(conversation != null && conversation.getIsGroup() &&
                                            conversation.getImageGroup() == null && conversation.getImageGroupUrl() != null){
                                        //download image group
                                        new DownloadImageGroupAsyncTask(message, idConversation).execute(conversation);
                                    }else{
                                        addMessage(message, idConversation);
                                    }
                                }
                            }
                        }
                    };

                    // Starts one download per link, all sharing the same listener and therefore
                    // the same counters.
                    for (TolkuUserConversation tolkuUserConversation : tolkuUserConversations) {
                        TolkuConversation.downloadTolkuUser(tolkuUserConversation.getIdTolkuUser(), tolkuUserListener, false);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                Log.e(TAG, "Failure: getConversation");
            }
        };
        ServiceHelper.INSTANCE.getDataService().getConversation(idConversation, onGetConversationCallback);
	}
	
	/**
	 * Downloads the group image off the main thread, then on the main thread stores the bytes and
	 * adds the message.
	 */
	private class DownloadImageGroupAsyncTask extends AsyncTask<Conversation, Void, Void>{

		private Bitmap bitmap;
		private byte[] data;
		private Conversation conversation;
		private Message myMessage;
		private long myId;

		DownloadImageGroupAsyncTask(Message message, long idConversation){
			myMessage = message;
			myId = idConversation;
		}

		@Override
		protected Void doInBackground(Conversation... params) {
			conversation = params[0];
			// A null bitmap leaves data null, so onPostExecute skips the database update.
			bitmap = ImageProfileManager.downloadImage(conversation.getImageGroupUrl());
			if(bitmap != null){
				// data holds the bytes of the original bitmap, taken before rounding; the rounded
				// bitmap is only used for the non-null check in onPostExecute.
				data = ImageProfileManager.bitmapToArrayByte(bitmap);
				bitmap = ImageProfileManager.getRoundedCornerBitmap(bitmap);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(bitmap != null && data != null){
				conversation.setImageGroup(data);
				databaseHelper.updateConversation(conversation);
			}
			// Runs whether or not the image was obtained, so the message is stored either way.
			addMessage(myMessage, myId);
		}
		
	}

	/**
	 * A new message has been received. Saved in bd and passed to messageReceive
	 *
	 * @param message the message to add
	 * @param idConversation the id of the conversation that the message belongs
	 */
	private void addMessage(Message message, long idConversation){

		// -1 is the not-found value from existsConversation; with it, or with a null message,
		// nothing is written.
		if(idConversation != -1 && message != null){
			//update last message of the conversation
			databaseHelper.updateLastMessageConversation(message.getIdConversation(), message.getObjectId());
			// The conversation's last-message reference is updated before the message row is
			// inserted; messageReceive then gets the same message and local key.
			databaseHelper.insertMessage(message);
			messageReceive(message, idConversation);
		}

	}

	/**
	 * Check if a conversation exists in the database
	 *
	 * @param idConversation the id of the conversation
	 * @return the id if it exists or -1 if dont
	 */
	private long existsConversation(String idConversation){
		// Looks the conversation up by its String objectId, not by the local Long key it returns.
		Conversation conversation = databaseHelper.getConversation(idConversation);
		if(conversation == null){
			return -1;
		}
		return conversation.getId();
	}

    private long createConversation(Conversation conversation, String objectIdLastMessage, ArrayList<TolkuUserConversation> tolkuUserConversations){
        // Returns the Long id the object holds after insertConversation, so the result depends on
        // that insert filling it in.
        conversation.setIdLastMessage(objectIdLastMessage);
        conversation.setCountMessageUnread(0);
        databaseHelper.insertConversation(conversation);
        //insert tolku user conversations
        databaseHelper.insertTolkuUserConversations(tolkuUserConversations);
        return conversation.getId();
    }
	
}
