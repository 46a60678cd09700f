/*
 * Plain data holder for one conversation row. It carries a nullable Long local key beside a String
 * objectId, a last-message reference, an unread count, and group subject and image fields. Every
 * field is boxed or a reference, so any of them stays null until set, and neither the constructors
 * nor the setters check values. The receiver fills the last message and unread count before
 * insertion, and later writes downloaded image bytes back through setImageGroup.
 */
package com.selralia.tolkulibrary.database.model;

public class Conversation {

    private Long id;
    /**
     * String key that the receiver matches when it looks a conversation up by a message's
     * conversation id; it is separate from the Long id.
     */
    private String objectId;
    /**
     * Holds a message objectId: createConversation stores the triggering message's objectId here.
     */
    private String idLastMessage;
    private Integer countMessageUnread;
    private Boolean isGroup;
    private String subjectGroup;
    private String imageGroupUrl;
    /**
     * Raw image bytes kept by reference; the constructor, getter and setter all pass the same
     * array without copying it.
     */
    private byte[] imageGroup;
    private String imageGroupName;

    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    /**
     * Sets every field in declaration order with no checks, so nulls pass straight through.
     */
    public Conversation(Long id, String objectId, String idLastMessage, Integer countMessageUnread,
            Boolean isGroup, String subjectGroup, String imageGroupUrl, byte[] imageGroup, String imageGroupName) {
        this.id = id;
        this.objectId = objectId;
        this.idLastMessage = idLastMessage;
        this.countMessageUnread = countMessageUnread;
        this.isGroup = isGroup;
        this.subjectGroup = subjectGroup;
        this.imageGroupUrl = imageGroupUrl;
        this.imageGroup = imageGroup;
        this.imageGroupName = imageGroupName;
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

    public String getIdLastMessage() {
        return idLastMessage;
    }

    public void setIdLastMessage(String idLastMessage) {
        this.idLastMessage = idLastMessage;
    }

    public Integer getCountMessageUnread() {
        return countMessageUnread;
    }

    public void setCountMessageUnread(Integer countMessageUnread) {
        this.countMessageUnread = countMessageUnread;
    }

    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getSubjectGroup() {
        return subjectGroup;
    }

    public void setSubjectGroup(String subjectGroup) {
        this.subjectGroup = subjectGroup;
    }

    public String getImageGroupUrl() {
        return imageGroupUrl;
    }

    public void setImageGroupUrl(String imageGroupUrl) {
        this.imageGroupUrl = imageGroupUrl;
    }

    /**
     * The caller gets the stored array itself, so changing its contents changes this object.
     */
    public byte[] getImageGroup() {
        return imageGroup;
    }

    public void setImageGroup(byte[] imageGroup) {
        this.imageGroup = imageGroup;
    }

    public String getImageGroupName() {
        return imageGroupName;
    }

    public void setImageGroupName(String imageGroupName) {
        this.imageGroupName = imageGroupName;
    }

}
