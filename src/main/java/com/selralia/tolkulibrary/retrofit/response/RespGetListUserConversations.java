/*
 * Turns each RetrofitTolkuUserConversation in results into database objects in three ways: the
 * user-conversation link itself, its Conversation, or the participant links for a given user id.
 * Every getter walks results in order and creates its list only on the first entry. So it returns
 * null when results is null or empty.
 */
package com.selralia.tolkulibrary.retrofit.response;

import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;
import com.selralia.tolkulibrary.retrofit.model.RetrofitTolkuUserConversation;

import java.util.ArrayList;
import java.util.List;

public class RespGetListUserConversations extends RespBase
{
    private List<RetrofitTolkuUserConversation> results = new ArrayList<RetrofitTolkuUserConversation>();

    public ArrayList<TolkuUserConversation> getTolkuUserConversations()
    {
        ArrayList<TolkuUserConversation> list = null;
        for(int i = 0; results != null && i < results.size(); i++)
        {
            if(i == 0)
            {
                list = new ArrayList<TolkuUserConversation>();
            }
            list.add(results.get(i).toTolkuUserConversation());
        }
        return list;
    }

    public ArrayList<Conversation> getConversations()
    {
        ArrayList<Conversation> list = null;
        for(int i = 0; results != null && i < results.size(); i++)
        {
            if(i == 0)
            {
                list = new ArrayList<Conversation>();
            }
            Conversation con = results.get(i).toConversation();
            // Entries whose conversion gives null are dropped, so the list can be shorter than
            // results; e.g. 3 results with one null conversion give a list of 2.
            if(con != null)
            {
                list.add(con);
            }
        }
        return list;
    }

    /**
     * idObjectTolkuUser is handed unchanged to each entry, and the participant lists are
     * concatenated into one flat list in result order.
     */
    public ArrayList<TolkuUserConversation> getParticipantsTolkuUserConversations(String idObjectTolkuUser)
    {
        ArrayList<TolkuUserConversation> list = null;
        for(int i = 0; results != null && i < results.size(); i++)
        {
            if(i == 0)
            {
                list = new ArrayList<TolkuUserConversation>();
            }
            ArrayList<TolkuUserConversation> participants = results.get(i).getParticipantsTolkuUserConversation(idObjectTolkuUser);
            // A null participant list from an entry adds nothing, and the loop goes on to the next
            // entry.
            if(participants != null)
            {
                list.addAll(participants);
            }
        }
        return list;
    }


}
