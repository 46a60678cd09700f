/*
 * Groups the data shown for one chat: the user's conversation link, the Conversation, its last
 * Message and the participant TolkuUsers. Only getUserLastMessage does more than get or set: it
 * resolves the last message's sender among the participants.
 */
package com.selralia.tolkulibrary.util;

import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;

import java.util.ArrayList;

public class ItemChat
{
    private TolkuUserConversation mTolkuUserConversation;
    private Message mLastMessage;
    private Conversation mConversation;
    private ArrayList<TolkuUser> mParticipants;

    public TolkuUserConversation getTolkuUserConversation() {
        return mTolkuUserConversation;
    }

    public void setTolkuUserConversation(TolkuUserConversation tolkuUserConversation) {
        mTolkuUserConversation = tolkuUserConversation;
    }

    public Message getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        mLastMessage = lastMessage;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public ArrayList<TolkuUser> getParticipants() {
        return mParticipants;
    }

    public void setParticipants(ArrayList<TolkuUser> participants) {
        mParticipants = participants;
    }

    /**
     * A linear search that matches each participant's objectId against the last message's sender
     * id and returns the first match. It returns null when the participants, the last message or
     * the sender id is null, or when no participant matches. For example, participants with ids A
     * and B and sender B return the second one. Each participant's objectId must be non-null,
     * since equals is called on it.
     */
    public TolkuUser getUserLastMessage()
    {
        TolkuUser user = null;
        for(int i = 0; mParticipants != null && mLastMessage != null && i < mParticipants.size(); i++)
        {
            if(mLastMessage.getIdTolkuUserSender() != null && mParticipants.get(i).getObjectId().equals(mLastMessage.getIdTolkuUserSender()))
            {
                user = mParticipants.get(i);
                break;
            }
        }
        return user;
    }

}
