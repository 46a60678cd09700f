/*
 * Gson-mapped Conversation row whose field names match the JSON keys. A caller sets participants
 * and isGroup before posting. A reply fills objectId, subjectGroup and imageGroup, which
 * toConversation copies into a local Conversation.
 */
package com.selralia.tolkulibrary.retrofit.model;

import com.selralia.tolkulibrary.database.model.Conversation;

import java.util.List;

/**
 * A Conversation row: the body of createConversation and the reply of a GET. Gson leaves null
 * fields out of a body.
 */
public class RetrofitConversation
{
    private String objectId;
    private List<String> participants;
    /**
     * Boxed, so an unset flag stays null and is omitted from a body.
     */
    private Boolean isGroup;
    private String subjectGroup;
    /**
     * Read from a reply; only its url and name are kept.
     */
    private ParseFile imageGroup;

    /** A Parse file field: {"__type":"File","name","url"}. */
    public static class ParseFile
    {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * The local conversation, without local id, last message or unread count; a missing isGroup
     * counts as false.
     */
    public Conversation toConversation() {
        Conversation conversation = new Conversation();
        conversation.setObjectId(objectId);
        // The null check avoids a NullPointerException from unboxing.
        conversation.setIsGroup(isGroup != null && isGroup);
        conversation.setSubjectGroup(subjectGroup);
        // Without an image, the URL and name stay unset on the conversation.
        if(imageGroup != null) {
            conversation.setImageGroupUrl(imageGroup.getUrl());
            conversation.setImageGroupName(imageGroup.getName());
        }
        return conversation;
    }
}
