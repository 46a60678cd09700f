/*
 * Retrofit interface that ServiceHelper turns into HTTP calls on one shared client, which adds the
 * application headers to each request. Every method is asynchronous: it returns at once, and the
 * outcome arrives in the Callback as success or failure. where strings come from QueryManager, and
 * the model classes are written to JSON bodies and parsed from replies by Retrofit's Gson
 * converter.
 */
package com.selralia.tolkulibrary.retrofit;

import com.selralia.tolkulibrary.commons.Constants;
import com.selralia.tolkulibrary.retrofit.model.RetrofitConversation;
import com.selralia.tolkulibrary.retrofit.model.RetrofitGetTolkuUser;
import com.selralia.tolkulibrary.retrofit.model.RetrofitMessage;
import com.selralia.tolkulibrary.retrofit.response.RespGetListUserConversations;
import com.selralia.tolkulibrary.retrofit.response.RespGetListUsers;
import com.selralia.tolkulibrary.retrofit.response.RespInsert;
import com.selralia.tolkulibrary.retrofit.response.RespInsertConversation;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The Parse REST calls of the library (classes and cloud functions).
 */
public interface DataService {

	/** Cloud function createTolkuUser: finds or creates the TolkuUser, replies {"result":{"objectId"}}. */
	@POST(Constants.SERVICE.URL.BASE_FUNCTIONS + Constants.SERVICE.URL.CREATE_TOLKUUSER)
	void postTolkuUser(@Body RetrofitGetTolkuUser body, Callback<RespInsertConversation> callback);

	/** Cloud function createConversation: replies {"result":{"objectId"}}. */
	@POST(Constants.SERVICE.URL.BASE_FUNCTIONS + Constants.SERVICE.URL.CREATE_CONVERSATION)
	void postConversation(@Body RetrofitConversation body, Callback<RespInsertConversation> callback);

	/**
	 * Creates a Message row directly through the classes endpoint rather than through a cloud
	 * function; the reply is parsed as RespInsert.
	 */
	@POST(Constants.SERVICE.URL.BASE_CLASSES + Constants.SERVICE.URL.MESSAGE)
	void postMessage(@Body RetrofitMessage body, Callback<RespInsert> callback);

	/** TolkuUser rows matching a where JSON (see QueryManager). */
	@GET(Constants.SERVICE.URL.BASE_CLASSES + Constants.SERVICE.URL.TOLKUUSER)
	void getTolkuUserFromIdUserApp(@Query("where") String where, Callback<RespGetListUsers> callback);

	/**
	 * objectId fills the {objectId} segment of the path, and the reply is that single row.
	 */
	@GET(Constants.SERVICE.URL.BASE_CLASSES + Constants.SERVICE.URL.MESSAGE + "/{objectId}")
	void getMessageFromIdMessage(@Path("objectId") String objectId, Callback<RetrofitMessage> callback);

	/**
	 * limit goes into the query parameter named by Constants.SERVICE.HEADERS.LIMIT. where should
	 * be a QueryManager string such as {"conversation":"abc"}.
	 */
	@GET(Constants.SERVICE.URL.BASE_CLASSES + Constants.SERVICE.URL.TOLKUUSERCONVERSATION)
	void getTolkuUserConversationsFromConversation(@Query(Constants.SERVICE.HEADERS.LIMIT) String limit,
			@Query("where") String where, Callback<RespGetListUserConversations> callback);

	/**
	 * Fetches one Conversation row by objectId; RetrofitConversation.toConversation turns the
	 * reply into a local entity.
	 */
	@GET(Constants.SERVICE.URL.BASE_CLASSES + Constants.SERVICE.URL.CONVERSATION + "/{objectId}")
	void getConversation(@Path("objectId") String objectId, Callback<RetrofitConversation> callback);

}
