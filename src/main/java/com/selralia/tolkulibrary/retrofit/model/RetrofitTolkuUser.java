/*
 * Holds one TolkuUser row from a Parse REST reply and turns it into the local TolkuUser, with the
 * first constructor argument left null.
 */
package com.selralia.tolkulibrary.retrofit.model;

import com.selralia.tolkulibrary.database.model.TolkuUser;

/**
 * A TolkuUser row as the Parse REST API returns it.
 */
public class RetrofitTolkuUser
{
    private String objectId;
    private String userId;
    private String username;

    public TolkuUser toTolkuUser() {
        return new TolkuUser(null, objectId, userId, username);
    }
}
