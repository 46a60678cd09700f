/*
 * Holds process-wide static state for the chat library: the application Context, a DatabaseHelper
 * slot, one slot per operation callback and a password. initialize stores the context and starts
 * the Parse SDK with that same context and the given keys.
 */
package com.selralia.tolkulibrary.util;

import android.content.Context;

import com.parse.Parse;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.tolkulibrary.callbacks.LogoutCallback;
import com.selralia.tolkulibrary.callbacks.RefreshUsersCallback;
import com.selralia.tolkulibrary.callbacks.SendMessageCallback;
import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.tolkulibrary.database.DatabaseHelper;

public class ChatManager
{
    private static final String TAG = ChatManager.class.getSimpleName();

    private static Context mContext;

    private static DatabaseHelper mDatabaseHelper;

    /**
     * Each static field holds at most one listener at a time, shared by every caller in the
     * process.
     */
    private static LoginCallback mLoginListener;
    private static RefreshUsersCallback mRefreshUsersListener;
    private static LogoutCallback mLogoutListener;
    private static StartSingleConversationCallback mStartSingleConversationListener;
    private static SendMessageCallback mSendMessageListener;

    private static String mPassword = null;

    /**
     * Parse must be initialized before other Parse SDK use. A second call replaces the stored
     * context.
     */
    public static void initialize(Context context, String applicationId, String clientKey)
    {
        mContext = context;
        Parse.initialize(mContext, applicationId, clientKey);
    }
}
