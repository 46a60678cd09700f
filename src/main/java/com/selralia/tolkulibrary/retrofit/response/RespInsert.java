/*
 * Holds the objectId and the createdAt string of an insert response.
 */
package com.selralia.tolkulibrary.retrofit.response;

import com.selralia.tolkulibrary.util.DateManager;

public class RespInsert extends RespBase
{
    private String objectId;
    private String createdAt;

    public String getObjectId() {
        return objectId;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public long getCreatedAtInMiliseconds()
    {
        // Returns -1 as a marker when createdAt is absent; otherwise DateManager parses the string
        // into milliseconds.
        return createdAt != null ? DateManager.getTimestampFromString(createdAt) : -1L;
    }

}
