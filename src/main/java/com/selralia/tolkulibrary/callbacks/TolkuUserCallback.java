package com.selralia.tolkulibrary.callbacks;

/**
 * Register outcome; error carries only a numeric code, no text.
 */
public interface TolkuUserCallback {

    /**
     * Success register user
     */
    void tolkuUserCorrect();

    /**
     * Error register user
     * @param idError
     */
    void error(int idError);

}
