/*
 * Base of reply bodies, holding the error text a Parse REST reply may carry, or null when none
 * came.
 */
package com.selralia.tolkulibrary.retrofit.response;

/**
 * Fields every Parse REST reply may carry when it reports an error.
 */
public class RespBase
{
    private String error;

    public RespBase() {
    }

    /**
     * The server's error text, or null when the reply carries none.
     */
    public String getError() {
        return error;
    }
}
