/*
 * Reads a TolkuUserConversation row whose conversation field may be a bare id string or the whole
 * conversation object. From it, the methods build the local link, the local Conversation, and the
 * links of the other participants. Every method parses the JSON again with a new Gson through
 * getIncludedConversation, so nothing is cached between calls.
 */
package com.selralia.tolkulibrary.retrofit.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;

import java.util.ArrayList;

/**
 * A TolkuUserConversation row: {"objectId", "tolkuUser": TolkuUser objectId, "conversation": ...}.
 * conversation is the Conversation objectId as a string, or the Conversation object itself when
 * the query asked for include=conversation.
 */
public class RetrofitTolkuUserConversation
{
    private String objectId;
    private String tolkuUser;
    /**
     * Kept as a raw JsonElement because its JSON type differs between replies, and the methods
     * below branch on that type.
     */
    private JsonElement conversation;

    /** The included conversation, or null when only its id came. */
    private RetrofitConversation getIncludedConversation() {
        if(conversation == null || !conversation.isJsonObject()) return null;
        return new Gson().fromJson(conversation, RetrofitConversation.class);
    }

    public String getIdConversation() {
        // A missing field and a JSON null both give null. A primitive, e.g. "abc123", is the id
        // itself; otherwise the id is read from the included object.
        if(conversation == null || conversation.isJsonNull()) return null;
        if(conversation.isJsonPrimitive()) return conversation.getAsString();
        RetrofitConversation included = getIncludedConversation();
        return included != null ? included.getObjectId() : null;
    }

    public TolkuUserConversation toTolkuUserConversation() {
        return new TolkuUserConversation(null, objectId, tolkuUser, getIdConversation());
    }

    /**
     * The conversation when the reply included it, else null.
     */
    public Conversation toConversation() {
        RetrofitConversation included = getIncludedConversation();
        // An included object without an objectId also gives null, so a partial object never
        // becomes a Conversation.
        return included != null && included.getObjectId() != null ? included.toConversation() : null;
    }

    /**
     * Links of the included conversation's other participants (all but idObjectTolkuUser), or
     * null when the reply did not include the conversation.
     */
    public ArrayList<TolkuUserConversation> getParticipantsTolkuUserConversation(String idObjectTolkuUser) {
        RetrofitConversation included = getIncludedConversation();
        if(included == null || included.getParticipants() == null) return null;
        ArrayList<TolkuUserConversation> list = new ArrayList<TolkuUserConversation>();
        for(String participant : included.getParticipants()) {
            // Null entries and the given user's own id are skipped. The new links carry no
            // objectId of their own, only the participant and the conversation id.
            if(participant != null && !participant.equals(idObjectTolkuUser)) {
                list.add(new TolkuUserConversation(null, null, participant, included.getObjectId()));
            }
        }
        return list;
    }
}
