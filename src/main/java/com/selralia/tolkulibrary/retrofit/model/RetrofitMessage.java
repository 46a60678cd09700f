/*
 * Gson-mapped Message row. A caller sets message, conversation and sender for a POST, and a GET
 * reply adds objectId and createdAt, which toMessage turns into a local Message.
 */
package com.selralia.tolkulibrary.retrofit.model;

import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.util.DateManager;

/**
 * A Message row: the body of a POST and the reply of a GET. message holds Base64 text;
 * conversation and sender are objectIds kept as plain strings.
 */
public class RetrofitMessage
{
    private String objectId;
    private String createdAt;
    private String message;
    private String conversation;
    private String sender;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConversation(String conversation) {
        this.conversation = conversation;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * The local message (text still Base64), or null when the reply lacks its id or conversation.
     */
    public Message toMessage() {
        if(objectId == null || conversation == null) return null;
        // The local id is left null, so inserting the result makes SQLite assign one. createdAt
        // goes through DateManager to become the timestamp, and sender may stay null.
        return new Message(null, objectId, message, sender, conversation, DateManager.getTimestampFromString(createdAt));
    }
}
