/*
 * Reacts to chat messages delivered through the Tolku receiver, deciding from the app's top
 * running activity how to surface each one. If the matching conversation is already open, that
 * chat screen is relaunched with the message. If the chat list is showing, the unread count is
 * bumped and the list relaunched. Otherwise the unread count is bumped and, unless disabled in
 * preferences, a system notification is posted. When the main screen is on top it is also brought
 * forward with a refresh flag.
 */
package com.selralia.woootrip.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selralia.tolkulibrary.database.DatabaseHelper;
import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.receiver.TolkuNotificationReceiver;
import com.selralia.woootrip.ChatActivity;
import com.selralia.woootrip.ChatLstActivity;
import com.selralia.woootrip.MainActivity;
import com.selralia.woootrip.R;
import com.selralia.woootrip.models.User;

import java.io.IOException;
import java.util.List;

public class NotificationReceiver extends TolkuNotificationReceiver {
	
	private static final String TAG = NotificationReceiver.class.getSimpleName();
	
	/**
	 * These fields are assigned in onReceive, after the superclass call, and read by the other
	 * methods.
	 */
	private Context mContext;
	private SharedPreferences preferences;
	private DatabaseHelper databaseHelper;
	private User user;	

	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		this.mContext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		databaseHelper = new DatabaseHelper(context);
		try {
			user = (User)User.load(mContext, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
    @Override
    public void messageReceive(Message message, long id) {
	    //STUFF TO DO when we receive a message
	    if(isInConversation(message.getIdConversation())){
		    Intent newIntent = new Intent(mContext,ChatActivity.class);
	        newIntent.putExtra("message", message.getMessage());
	        newIntent.putExtra("idConversation", message.getIdConversation());
	        newIntent.putExtra("from_notif", "from_notif");
	        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(newIntent);
	    } else {
	    	
	    	if(isInChatLst()) {
				//increment unread messages
				databaseHelper.incrementUnreadMessages(message.getIdConversation());
				Intent newIntent = new Intent(mContext,ChatLstActivity.class);
				newIntent.putExtra("from_notif", "from_notif");
			    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    mContext.startActivity(newIntent);			
	    	}else{		    	
	    	//If is not in Inbox create a notification
		    	
		    	//increment unread messages
		    	databaseHelper.incrementUnreadMessages(message.getIdConversation());
		    	
		    	//Check if the notifications are enabled
		    	boolean sendNotification = preferences.getBoolean("notificationsEnabled",true);
		    	
		    	if(sendNotification){
		    		//TODO Avatar to show in notification instead the default
		    		Bitmap largeIcon = null;
		    		String notificationTitle = "";
		    		Conversation conversation = databaseHelper.getConversation(message.getIdConversation());
		    		// Only one-to-one conversations with a known sender get the sender's username
		    		// as the title. Group chats, unknown conversations and unknown senders get the
		    		// generic notification title. The large icon is the launcher icon in every
		    		// case.
		    		if(conversation != null && !conversation.getIsGroup()){		
		    			TolkuUser tolkuUser = databaseHelper.getTolkuUser(message.getIdTolkuUserSender());			
							if(tolkuUser != null) {
								notificationTitle = tolkuUser.getUsername();
							}else{
								notificationTitle = mContext.getResources().getString(R.string.notification_title);
							}
							largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		    		}else{		    					  
		    			largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		    			notificationTitle = mContext.getResources().getString(R.string.notification_title);
		    		}				    				    				
			    	createNotification(notificationTitle, message.getMessageDecodedBase64(),id,message.getIdConversation(),largeIcon);
		    	}
	    	}
	    }
	    
	    //Refresh the main view
	    if(isInMain()){
	    	Intent newIntent = new Intent(mContext,MainActivity.class);
	    	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    newIntent.putExtra("refresh", true);
		    mContext.startActivity(newIntent);
		    Log.d(TAG, "GO TO CHAT LIST ACTIVITY");
	    }
	    
    }

    /**
     * Verify if the user is in inbox
     * @return True if is in inbox either false
     */
	private boolean isInChatLst(){
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, so every check here looks at a single top
        // activity.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(taskInfo != null && taskInfo.size() > 0){
	        ComponentName componentInfo = taskInfo.get(0).topActivity;
	        if(componentInfo != null && componentInfo.getClassName().equals(ChatLstActivity.class.getName())) return true;
        }
		return false;
	}
	
	/**
	 * Verify if the user is in conversation
	 * @param idConversation The id of the conversation to compare if is the active conversation
	 * @return True if is in conversation either false
	 */
	private boolean isInConversation(String idConversation){
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(taskInfo != null && taskInfo.size() > 0){
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo != null && componentInfo.getClassName().equals(ChatActivity.class.getName())){
                String idLastConversation = preferences.getString("idLastConversation",null);
	            return idLastConversation != null && idLastConversation.equals(idConversation);
            }
        }
        return false;
	}

    private boolean isInMain(){
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(taskInfo != null && taskInfo.size() > 0){
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo != null && componentInfo.getClassName().equals(MainActivity.class.getName())) return true;
        }
        return false;
    }

	/**
	 * Tapping opens MainActivity with the conversation id and clears activities above it.
	 */
	private void createNotification(String title, String text, long id, String idconversation,Bitmap largeIcon){
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.putExtra("idConversation", idconversation);
			intent.putExtra("from_notif", "from_notif");
			Log.e(TAG, "idConversation: " + idconversation);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // The message id, cast to int, is both the PendingIntent request code and the
		    // notification id. Different messages therefore get separate intents and
		    // notifications, while a repeated id replaces the earlier one. FLAG_ONE_SHOT lets each
		    // PendingIntent fire only once.
		    PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)id, intent,PendingIntent.FLAG_ONE_SHOT);					
			NotificationCompat.Builder mBuilder = 
			        new NotificationCompat.Builder(mContext);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setLargeIcon(largeIcon);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(text);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id allows the notification to be updated later on.
			mNotificationManager.notify((int)id, mBuilder.build());
	}
}
