/*
 * Maps each RetrofitTolkuUser in results to a TolkuUser, keeping their order.
 */
package com.selralia.tolkulibrary.retrofit.response;

import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.retrofit.model.RetrofitTolkuUser;

import java.util.ArrayList;
import java.util.List;

public class RespGetListUsers extends RespBase
{
    private List<RetrofitTolkuUser> results = new ArrayList<RetrofitTolkuUser>();

    public ArrayList<TolkuUser> getListTolkuUsers()
    {
        ArrayList<TolkuUser> list = null;
        for(int i = 0; results != null && i < results.size(); i++)
        {
            // The list is created only on the first entry, so null or empty results return null,
            // not an empty list.
            if(i == 0)
            {
                list = new ArrayList<TolkuUser>();
            }
            list.add(results.get(i).toTolkuUser());
        }
        return list;
    }


}
