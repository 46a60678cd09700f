/*
 * Write-only request object: Gson writes the two fields under their own names and omits any that
 * is unset.
 */
package com.selralia.tolkulibrary.retrofit.model;

/**
 * Body of the createTolkuUser cloud function: {"userId", "username"}.
 */
public class RetrofitGetTolkuUser
{
    private String userId;
    private String username;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
