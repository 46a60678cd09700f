/*
 * Reads a conversation insert's objectId, which this response nests inside a result object instead
 * of holding it at the top level.
 */
package com.selralia.tolkulibrary.retrofit.response;

public class RespInsertConversation extends RespBase
{
    public Result result;

    public String getObjectId()
    {
        return result.getObjectId();
    }

    private class Result
    {
        private String objectId;

        public String getObjectId() {
            return objectId;
        }
    }
}
