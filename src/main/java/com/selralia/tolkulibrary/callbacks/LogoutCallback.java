package com.selralia.tolkulibrary.callbacks;

/**
 * Logout outcome; error carries a numeric code and readable text.
 */
public interface LogoutCallback {

    /**
     * Success logout
     */
    void logoutCorrect();

    /**
     * Error
     * @param idError
     * @param message
     */
    void error(int idError, String message);

}
