/*
 * Converts each entry in a message-list response's results into a database Message, keeping their
 * order. An empty or null results list yields null rather than an empty list, so callers must
 * check for null.
 */
package com.selralia.tolkulibrary.retrofit.response;

import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.retrofit.model.RetrofitMessage;

import java.util.ArrayList;
import java.util.List;

public class RespGetAllMessagesConversation extends RespBase
{
    private List<RetrofitMessage> results = new ArrayList<RetrofitMessage>();

    public ArrayList<Message> getAllMessagesConversation()
    {
        ArrayList<Message> list = null;
        for(int i = 0; results != null && i < results.size(); i++)
        {
            // The list is created only on the first pass, which is why zero results leaves it
            // null.
            if(i == 0)
            {
                list = new ArrayList<Message>();
            }
            list.add(results.get(i).toMessage());
        }
        return list;
    }
}
