/*
 * Plain entity for one row of the MESSAGE table, filled by MessageDao from a cursor or built from
 * a server reply. id is the local row key and objectId the server id; the sender and the
 * conversation are held as string ids. message holds whatever text is set: setMessage stores it
 * unchanged, while the Base64 pair passes it through EncryptionManager on the way in and on the
 * way out.
 */
package com.selralia.tolkulibrary.database.model;

import com.selralia.tolkulibrary.util.EncryptionManager;

/**
 * A chat message. The text is stored Base64-encoded, as the server keeps it.
 */
public class Message {

    /**
     * Null until the row is inserted; MessageDao then writes the generated row id back here.
     */
    private Long id;
    private String objectId;
    private String message;
    private String idTolkuUserSender;
    private String idConversation;
    private Long timestamp;

    public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    public Message(Long id, String objectId, String message, String idTolkuUserSender, String idConversation, Long timestamp) {
        this.id = id;
        this.objectId = objectId;
        this.message = message;
        this.idTolkuUserSender = idTolkuUserSender;
        this.idConversation = idConversation;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** The stored (Base64) text. */
    public String getMessage() {
        return message;
    }

    /**
     * Stores the value as given, so pass text already in Base64 if getMessageDecodedBase64 is to
     * read it back.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getIdTolkuUserSender() {
        return idTolkuUserSender;
    }

    public void setIdTolkuUserSender(String idTolkuUserSender) {
        this.idTolkuUserSender = idTolkuUserSender;
    }

    public String getIdConversation() {
        return idConversation;
    }

    public void setIdConversation(String idConversation) {
        this.idConversation = idConversation;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /** Stores the plain text encoded in Base64. */
    public void setMessageEncodedBase64(String plainMessage) {
        // Overwrites any earlier text in the same field that setMessage uses.
        this.message = EncryptionManager.encodeBase64(plainMessage);
    }

    /** The plain text, decoded from the stored Base64. */
    public String getMessageDecodedBase64() {
        return EncryptionManager.decodeBase64(message);
    }

}
