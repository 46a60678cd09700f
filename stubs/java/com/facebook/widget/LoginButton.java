/* Stand-in for the Facebook Android SDK 3.x: LoginButton, a Button that logs in to Facebook with the
   active Session, or logs out when it is open, and reports the signed-in user (null when there is
   none) to its UserInfoChangedCallback, from the main looper. The account a login returns is set by
   the caller of the stand-in with setAccount; without one the login fails as when the user cancels
   it. */
package com.facebook.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private static GraphUser account;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            fetchUserInfo();
        }
    };
    private UserInfoChangedCallback userInfoChangedCallback;
    private Session trackedSession;
    private Session userInfoSession;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = new Session(getContext());
                    Session.setActiveSession(session);
                }
                track(session);
                // Logging out happens at once, while the SDK's button by default first asks the
                // user to confirm it.
                if (session.isOpened()) {
                    session.closeAndClearTokenInformation();
                } else {
                    session.openForRead(account);
                }
            }
        });
    }

    /** Stand-in hook: the account the next Facebook login returns; null makes it fail (cancelled). */
    public static void setAccount(GraphUser user) {
        account = user;
    }

    /**
     * The permissions are ignored, while the SDK's button asks for them when its login opens the
     * session.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        track(Session.getActiveSession());
        fetchUserInfo();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        track(null);
    }

    private void track(Session session) {
        if (trackedSession == session) {
            return;
        }
        if (trackedSession != null) {
            trackedSession.removeCallback(sessionCallback);
        }
        trackedSession = session;
        if (session != null) {
            session.addCallback(sessionCallback);
        }
    }

    /** Reports the open session's user once per session, or null while no session is open. */
    private void fetchUserInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                GraphUser user = null;
                if (session != null && session.isOpened()) {
                    if (session == userInfoSession) {
                        return;
                    }
                    user = session.getAccount();
                }
                userInfoSession = user != null ? session : null;
                if (userInfoChangedCallback != null) {
                    userInfoChangedCallback.onUserInfoFetched(user);
                }
            }
        });
    }
}
