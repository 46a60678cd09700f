/*
 * Reports whether the device has a connected active network, answering false when the context, the
 * connectivity service or the active network is missing.
 */
package com.selralia.tolkulibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectivity {

	/**
	 * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
	 */
	public static boolean checkConnectivity(Context context) {
		if(context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
