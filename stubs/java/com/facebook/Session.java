/* Stand-in for the Facebook Android SDK 3.x: Session, the Facebook login of the app, with the one
   active session and its status callbacks (called from the main looper, as the SDK does). Nobody is
   signed in by the stand-in itself: openForRead is given the account the login returned (see
   LoginButton.setAccount), and without one the login fails as when the user cancels it. */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private GraphUser account;

    /**
     * The context is ignored, while the SDK's Session reads the application ID and any cached
     * token from it, so a session here always starts as CREATED.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public final void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    /**
     * Stands in for the SDK's login: opens the session for the account the login returned, or,
     * with none, closes it as CLOSED_LOGIN_FAILED like a login the user cancelled.
     */
    public final void openForRead(GraphUser account) {
        if (account != null) {
            this.account = account;
            setState(SessionState.OPENED, null);
        } else {
            this.account = null;
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("User canceled log in."));
        }
    }

    /** Stands in for the Graph "me" request: the signed-in account, or null when not open. */
    public final GraphUser getAccount() {
        return isOpened() ? account : null;
    }

    public final void closeAndClearTokenInformation() {
        account = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(final SessionState newState, final Exception exception) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }
}
