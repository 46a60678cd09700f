package com.selralia.tolkulibrary.callbacks;

import com.selralia.tolkulibrary.database.model.Message;

/**
 * In TolkuMessage, error codes run from -1 to -4. On success, the message's sender holds the app
 * user id.
 */
public interface SendMessageCallback {

    /**
     * Success callback send message
     * @param message
     */
    void sendMessageCorrect(Message message);

    /**
     * Errors callback
     * @param idError
     * @param message
     */
    void error(int idError, String message);

}
