/*
 * Posts a fixed "woop out" notification when it receives the matching broadcast action; tapping
 * the notification opens MainActivity.
 */
package com.selralia.woootrip.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selralia.woootrip.MainActivity;
import com.selralia.woootrip.R;

public class WoopoutReceiver extends BroadcastReceiver{
	/**
	 * Every notification from this receiver uses id 1, so a new one replaces the previous one
	 * instead of stacking.
	 */
	private static final int MY_NOTIFICATION_ID=1;
	private NotificationManager notificationManager;
	private Notification myNotification;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action or with no action are ignored.
		if(intent.getAction() != null && intent.getAction().equals("com.selralia.woootel.WOOP_OUT")){
			Intent myIntent = new Intent(context, MainActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 and no flags mean a matching existing PendingIntent is reused rather
			// than created anew.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,0, 
			    	myIntent,
			        0);
			    
			    myNotification = new NotificationCompat.Builder(context)
			        .setContentTitle(context.getResources().getString(R.string.woopout_notification_title))
			        .setContentText(context.getResources().getString(R.string.woopout_notification_content))
			        .setTicker(context.getResources().getString(R.string.app_name))
			        .setWhen(System.currentTimeMillis())
			        .setContentIntent(pendingIntent)
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setAutoCancel(true)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .build();
			    
			    String ns = Context.NOTIFICATION_SERVICE;
			    notificationManager = (NotificationManager) context.getSystemService(ns);
			    
			    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
		}
	}
}
