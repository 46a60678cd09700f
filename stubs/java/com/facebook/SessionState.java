/* Stand-in for the Facebook Android SDK 3.x: SessionState, the states of a Session. */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    /**
     * Only OPENED counts as open here, while the SDK also counts OPENED_TOKEN_UPDATED as open.
     */
    public boolean isOpened() {
        return this == OPENED;
    }
}
