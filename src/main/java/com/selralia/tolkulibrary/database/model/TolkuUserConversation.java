/*
 * Plain data holder that links one user to one conversation by their String ids, with its own Long
 * local key and String objectId. Fields start null and are set through the constructors or setters
 * without checks. The receiver fetches lists of these for a conversation, stores them, and uses
 * getIdTolkuUser to download each member.
 */
package com.selralia.tolkulibrary.database.model;

public class TolkuUserConversation {

    private Long id;
    private String objectId;
    /**
     * Passed as the user id when each member of a newly stored conversation is downloaded.
     */
    private String idTolkuUser;
    private String idConversation;

    public TolkuUserConversation() {
    }

    public TolkuUserConversation(Long id) {
        this.id = id;
    }

    public TolkuUserConversation(Long id, String objectId, String idTolkuUser, String idConversation) {
        this.id = id;
        this.objectId = objectId;
        this.idTolkuUser = idTolkuUser;
        this.idConversation = idConversation;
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

    public String getIdTolkuUser() {
        return idTolkuUser;
    }

    public void setIdTolkuUser(String idTolkuUser) {
        this.idTolkuUser = idTolkuUser;
    }

    public String getIdConversation() {
        return idConversation;
    }

    public void setIdConversation(String idConversation) {
        this.idConversation = idConversation;
    }

}
