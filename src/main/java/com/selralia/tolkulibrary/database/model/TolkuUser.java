/*
 * Plain entity for one row of the TOLKU_USER table, read and written by TolkuUserDao. id is the
 * local row key, set after insert. objectId is the server's id for the user, idUserApp the user's
 * id in the host application, and username a display name. Any field may be null, and a null field
 * is stored as SQL NULL.
 */
package com.selralia.tolkulibrary.database.model;

/**
 * A chat user: the server objectId and the id of the same user in the application.
 */
public class TolkuUser {

    private Long id;
    private String objectId;
    private String idUserApp;
    private String username;

    public TolkuUser() {
    }

    public TolkuUser(Long id) {
        this.id = id;
    }

    public TolkuUser(Long id, String objectId, String idUserApp, String username) {
        this.id = id;
        this.objectId = objectId;
        this.idUserApp = idUserApp;
        this.username = username;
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

    public String getIdUserApp() {
        return idUserApp;
    }

    public void setIdUserApp(String idUserApp) {
        this.idUserApp = idUserApp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
