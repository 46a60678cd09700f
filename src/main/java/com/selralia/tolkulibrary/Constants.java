/*
 * Shared string keys and settings for the library: preference keys, Parse REST header names and
 * values, URL pieces for Parse classes, functions and files, and the field names and limits of
 * push payloads. Every member is a compile-time constant grouped by nested classes, so callers
 * reach values through paths such as Constants.SERVICE.HEADERS.LIMIT.
 */
package com.selralia.tolkulibrary;

public class Constants {
	
	public static final boolean NOTIFICATIONS_ENABLED_DEFAULT = true;
	
	/**
	 * Keys for the default SharedPreferences store. Tolku and TolkuConversation read and write the
	 * logged-user id under the literal "tolkuIdUserLogged", which is not among these keys.
	 */
	public class SHARED_PREFERENCES {

		 public static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
		 
		 public static final String ID_EMPLOYEE_LOGGED = "idEmployeeLogged";
		 public static final String FIRST_DOWNLOAD_DATA = "firstDownloadData";
		 public static final String FIRST_DOWNLOAD_COLLEAGUES = "firstDownloadColleagues";
		 public static final String ID_LAST_CONVERSATION = "idLastConversation";
	}
	
	public class SERVICE {
		
		public class HEADERS {
			
			/**
			 * Header names that the Parse REST API uses to authenticate each request with the
			 * application id and REST key.
			 */
			public static final String REST_API		  	= "X-Parse-REST-API-Key";
			public static final String APPLICATION		= "X-Parse-Application-Id";
			
			public static final String CONTENT_TYPE		= "Content-Type";
			public static final String CONTENT_TYPE_JSON = "application/json";
			public static final String CONTENT_TYPE_IMAGE = "image/jpeg";
			
			/**
			 * The limit is kept as a string because it is sent as a query value, not as a number.
			 */
			public static final String LIMIT 			= "limit";
			public static final String LIMIT_1000 		= "1000";
		}
		
		public class URL {
			
			/**
			 * BASE is the host, and each path below starts with the REST version segment "/1/".
			 */
			public static final String BASE 			= "https://api.parse.com";
			public static final String BASE_CLASSES		= "/1/classes/";
			public static final String BASE_FUNCTIONS 	= "/1/functions/";
			public static final String FILES 			= "/1/files";	
			
			/**
			 * Parse class names and a cloud function name, placed after BASE_CLASSES or
			 * BASE_FUNCTIONS.
			 */
			public static final String CONVERSATION 	= "Conversation";
			public static final String CREATE_CONVERSATION = "createConversation";
			public static final String TOLKUUSER 		= "TolkuUser";
			public static final String TOLKUUSERCONVERSATION 	= "TolkuUserConversation";
			public static final String MESSAGE 			= "Message";
			
		}
		
		public class PUSH {
			/**
			 * Field names and the Android and iOS values that a push installation is matched on.
			 */
			public static final String DEVICE_TYPE 		= "deviceType";	
			public static final String OBJECT_ID_EMPLOYEE = "objectIdEmployee";	
			public static final String DEVICE_TYPE_ANDROID 	= "android";	
			public static final String DEVICE_TYPE_IOS 		= "ios";	
			
			public class JSON {
		        public static final int OFFSET = 10;
		        public static final int MAX_SIZE = 190;
		        /**
		         * Keys inside the push JSON body, plus the fixed action string sent as the value
		         * of ACTION.
		         */
		        public static final String ALERT = "alert";
		        public static final String ACTION = "action";
		        public static final String CONVERSATION = "conversation";
		        public static final String OBJECT_ID = "objectId";
		        public static final String ACTION_VALUE = "com.selralia.tolku.UPDATE_STATUS";
		        
			}
			
		}
		
	}
	
	
	
}
