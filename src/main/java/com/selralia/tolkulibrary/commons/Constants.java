/*
 * String and number keys for talking to the Parse REST API: URL path parts, class and
 * cloud-function names, header names, push payload keys and device-type values, plus the
 * SharedPreferences key that holds the logged Tolku user. Nested classes group the names, so they
 * are read as Constants.SERVICE.URL.BASE and so on. The classes hold only compile-time constants
 * and are never instantiated.
 */
package com.selralia.tolkulibrary.commons;

public class Constants {

    public static final String MESSAGE_CONTEXT_NULL = "context is null";

    /**
     * Inner classes here are non-static, which Java allows because their fields are compile-time
     * constant strings and ints.
     */
    public class SERVICE {

        public class URL {

            /**
             * Scheme and host only, with no trailing slash; the path constants below all start
             * with a slash.
             */
            public static final String BASE = "https://api.parse.com";                      // Parse base PATH

            /**
             * Ends with a slash, so a class name such as MESSAGE can be appended directly.
             */
            public static final String BASE_CLASSES = "/1/classes/";                        // Parse Class PATH

            public static final String BASE_FUNCTIONS = "/1/functions/";                    // Parse functions PATH

            public static final String FILES = "/1/files";                                  // Parse files

            /**
             * Class names, as opposed to the function names CREATE_TOLKUUSER and CREATE_CONVERSATION.
             */
            public static final String TOLKUUSER = "TolkuUser";                             // Tolku User

            public static final String TOLKUUSERCONVERSATION = "TolkuUserConversation";     // Tolku User Conversation

            public static final String CONVERSATION = "Conversation";                       // Conversation

            public static final String MESSAGE = "Message";                                 // Message

            public static final String CREATE_TOLKUUSER = "createTolkuUser";                // Create Tolku User (Function)

            public static final String CREATE_CONVERSATION = "createConversation";          // Create Conversation (Function)

        }

        /**
         * The two Parse header names carry the application id and REST API key. LIMIT_1000 is kept
         * as a string so it can be sent as a text parameter value.
         */
        public class HEADERS {
            public static final String CONTENT_TYPE = "Content-Type";
            public static final String CONTENT_TYPE_JSON = "application/json";
            public static final String CONTENT_TYPE_IMAGE = "image/jpeg";
            public static final String APPLICATION = "X-Parse-Application-Id";
            public static final String REST_API = "X-Parse-REST-API-Key";
            public static final String LIMIT = "limit";
            public static final String LIMIT_1000 = "1000";
        }

        /**
         * Keys and values for push payloads and for filtering installations by device type and
         * employee object id.
         */
        public class PUSH {
            public class JSON {
                public static final String ALERT = "alert";
                public static final String ACTION = "action";
                public static final String ACTION_VALUE = "com.selralia.tolku.UPDATE_STATUS";
                public static final String CONVERSATION = "conversation";
                public static final String OBJECT_ID = "objectId";

                public static final int OFFSET = 10;
                public static final int MAX_SIZE = 190;
            }

            public static final String DEVICE_TYPE = "deviceType";
            public static final String OBJECT_ID_EMPLOYEE = "objectIdEmployee";

            public static final String DEVICE_TYPE_ANDROID = "android";
            public static final String DEVICE_TYPE_IOS = "ios";
        }

    }

    /**
     * TolkuMessage.sendMessage reads the logged user's object id from default SharedPreferences
     * under this key.
     */
    public class SHARED_PREFERENCES {
        public static final String TOLKU_ID_USER_LOGGED = "tolkuIdUserLogged";
    }

}
