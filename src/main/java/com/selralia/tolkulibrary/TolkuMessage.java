/*
 * Sends a chat message for the logged-in user and reads stored messages back out of the local
 * database. sendMessage validates its input, posts the encoded text to the remote data service,
 * and on success stores the message locally before handing it to the listener. The logged user's
 * object id comes from the default SharedPreferences, and DatabaseHelperUtil must already be
 * initialized because both methods go through its shared DatabaseHelper. Before being returned,
 * every message has its sender object id swapped for the app user id.
 */
package com.selralia.tolkulibrary;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selralia.tolkulibrary.callbacks.SendMessageCallback;
import com.selralia.tolkulibrary.commons.Constants;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.retrofit.ServiceCallback;
import com.selralia.tolkulibrary.retrofit.ServiceHelper;
import com.selralia.tolkulibrary.retrofit.model.RetrofitMessage;
import com.selralia.tolkulibrary.retrofit.response.RespInsert;
import com.selralia.tolkulibrary.util.CheckConnectivity;
import com.selralia.tolkulibrary.util.EncryptionManager;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TolkuMessage {

    /**
     * Log tag; both service callbacks log under it with Log.e, on success as well as on failure.
     */
    private static final String TAG = TolkuMessage.class.getSimpleName();

    /**
     * Send a message from the Logged User
     *
     * @param context
     * @param message        message from the logged user
     * @param idConversation Object Id of the conversation
     * @param listener
     */
    public static void sendMessage(final Context context, final String message, final String idConversation, final SendMessageCallback listener) {
        // When context is null the method returns without calling the listener, so the caller gets
        // no result of any kind.
        if (context != null) {
            // A null value here means no Tolku user has been stored as logged in under this key.
            String objectIdTolkuUser = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.SHARED_PREFERENCES.TOLKU_ID_USER_LOGGED, null);
            if (objectIdTolkuUser == null) {
                // The checks run in this order and only the first failing one is reported: with a
                // null message and a null conversation id the listener gets -2, not -3. The code
                // -1 is reused below for server and parse failures.
                listener.error(-1, context.getResources().getString(R.string.general_error_user_not_registered));
            } else if (message == null || message.equals("")) {
                listener.error(-2, context.getResources().getString(R.string.sendMessage_error1));
            } else if (idConversation == null) {
                listener.error(-3, context.getResources().getString(R.string.sendMessage_error2));
            } else if (!CheckConnectivity.checkConnectivity(context)) {
                listener.error(-4, context.getResources().getString(R.string.sendMessage_error3));
            } else {
                ServiceCallback<RespInsert> onPostMessageCallback = new ServiceCallback<RespInsert>() {
                    @Override
                    public void success(RespInsert respInsert, Response response) {
                        super.success(respInsert, response);
                        Log.e(TAG, "Success: postMessage");
                        // An error text from the server wins even when an object id was also
                        // returned.
                        if (respInsert.getError() != null) {
                            listener.error(-1, respInsert.getError());
                        } else if (respInsert.getObjectId() != null) {
                            // newMessage writes the row and updates the conversation's last
                            // message before the listener hears of it, so the message is already
                            // in local storage when sendMessageCorrect runs.
                            Message mes = newMessage(respInsert.getObjectId(), respInsert.getCreatedAtInMiliseconds(), message, objectIdTolkuUser, idConversation);
                            // The sender is swapped only after newMessage has inserted the row, so
                            // the stored row keeps the Tolku object id and only the object passed
                            // to the listener carries the app user id, which is null if no local
                            // TolkuUser matches.
                            String idUserApp = DatabaseHelperUtil.getDatabaseHelper().getIdUserAppOfTolkuUser(objectIdTolkuUser);
                            mes.setIdTolkuUserSender(idUserApp);
                            listener.sendMessageCorrect(mes);
                        } else {
                            // Reached when the response carries neither an error nor an object id.
                            listener.error(-1, context.getResources().getString(R.string.general_error));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        Log.e(TAG, "Failure: postMessage");
                        // Every transport or parsing failure collapses into code -1, and nothing
                        // is written locally.
                        listener.error(-1, context.getResources().getString(R.string.general_error_parser));
                    }
                };
                RetrofitMessage req = new RetrofitMessage();
                // The request carries the EncryptionManager-encoded text. newMessage gets the text
                // as passed in and encodes its local copy through setMessageEncodedBase64.
                req.setMessage(EncryptionManager.encodeBase64(message));
                req.setConversation(idConversation);
                req.setSender(objectIdTolkuUser);
                // The result arrives only through onPostMessageCallback, so no local write happens
                // until the service replies.
                ServiceHelper.INSTANCE.getDataService().postMessage(req, onPostMessageCallback);
            }
        }
    }

    /**
     * Get Messages from a Tolku Conversation in an ArrayList
     *
     * @param idConversation    Object Id of the conversation.
     * @param countLastMessages limit of messages to return
     * @return ArrayList<Message> messages list
     */
    public static ArrayList<Message> getMessagesFromConversation(String idConversation, Integer countLastMessages) {
        // Newest messages come first, limited to countLastMessages when it is positive. The list
        // is null when idConversation is null or the query fails.
        ArrayList<Message> list = DatabaseHelperUtil.getDatabaseHelper().getLastMessagesFromConversation(idConversation, countLastMessages);
        for (int i = 0; list != null && i < list.size(); i++) {
            Message message = list.get(i);
            // Only the returned objects get the app user id; the database rows keep the Tolku
            // object id because nothing writes them back.
            String idUserApp = DatabaseHelperUtil.getDatabaseHelper().getIdUserAppOfTolkuUser(message.getIdTolkuUserSender());
            message.setIdTolkuUserSender(idUserApp);
            list.set(i, message);
        }
        return list;
    }

    /**
     * Persists a sent message and points its conversation at it. updateLastMessageConversation
     * does nothing when the conversation is not stored locally, but the message row is inserted
     * either way.
     */
    private static Message newMessage(String objectId, long timestamp, String messageNotEncoded, String objectIdSender, String idConversation) {
        Message message = new Message();
        message.setMessageEncodedBase64(messageNotEncoded);
        message.setIdTolkuUserSender(objectIdSender);
        message.setIdConversation(idConversation);
        message.setTimestamp(timestamp);
        message.setObjectId(objectId);
        DatabaseHelperUtil.getDatabaseHelper().insertMessage(message);
        DatabaseHelperUtil.getDatabaseHelper().updateLastMessageConversation(idConversation, objectId);
        return message;
    }
}
