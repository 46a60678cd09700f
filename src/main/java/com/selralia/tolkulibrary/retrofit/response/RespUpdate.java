/*
 * Carries the updatedAt string of an update response, with a getter and a setter.
 */
package com.selralia.tolkulibrary.retrofit.response;

public class RespUpdate extends RespBase
{
    private String updatedAt;

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
