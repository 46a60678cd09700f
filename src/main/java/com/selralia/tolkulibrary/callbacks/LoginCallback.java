package com.selralia.tolkulibrary.callbacks;

/**
 * Login outcome; error carries a numeric code and readable text.
 */
public interface LoginCallback {

    /**
     * Success login
     */
    void loginCorrect();

    /**
     * Error
     * @param idError
     * @param message
     */
    void error(int idError, String message);

}
