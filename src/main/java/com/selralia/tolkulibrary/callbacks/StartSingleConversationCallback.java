package com.selralia.tolkulibrary.callbacks;

/**
 * isNew tells whether the conversation was created rather than found.
 */
public interface StartSingleConversationCallback {

    /**
     * Success callback start or look for a single conversation
     * @param idConversation
     * @param isNew
     */
    void startSingleConversationCorrect(String idConversation, boolean isNew);

    /**
     * Error callback
     * @param idError
     * @param message
     */
    void error(int idError, String message);

}
