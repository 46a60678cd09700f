package com.selralia.tolkulibrary.retrofit.response;

/**
 * Fields every Parse REST reply may carry when it reports an error.
 */
public class RespBase
{
    private Integer code;
    private String error;

    public RespBase() {
    }

    public Integer getCode() {
        return code;
    }

    /**
     * The server's error text, or null when the reply carries none.
     */
    public String getError() {
        return error;
    }
}
