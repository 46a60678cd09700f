/*
 * Holds the app's shared constants as public static final fields grouped into nested classes, read
 * by qualified name such as Constants.INTENT.REQUEST_WOOPIN or
 * Constants.CALLBACK_RESULTS.USER_EXISTS. The groups cover intent request codes and extra keys,
 * Google Places endpoints, shared-preference keys, callback result codes, map place categories,
 * plan types, font asset paths, and table and field names for stored records. Apart from the
 * string building in GOOGLE_PLACES and the arrays in MAP, every value is a fixed literal.
 */
package com.selralia.woootrip;

public class Constants {

	/**
	 * These markers contain * and %, which are regular-expression metacharacters, so any split or
	 * match built from them with String.split or Pattern must quote them first.
	 */
	public static final String REGISTERED_PATTERN = "#*#REGISTERED#*#";
	public static final String WOOPIN_PATTERN = "#*#WOOPIN#*#";
	public static final String YUPIT_PATTERN = "#*#YUUP#*#";
	public static final String YUPIT_PATTERN_END = "%*%";
	
	//Constants for Wall Spinner
	public static final int WALL_SPINNER_SELECT = 0;
	/**
	 * Values run 0 to 3 with no gaps, with 0 reserved for the neutral selection and the actions
	 * starting at 1.
	 */
	public static final int WALL_SPINNER_SHARE_FACEBOOK = 1;
	public static final int WALL_SPINNER_SHARE_TWITTER = 2;
	public static final int WALL_SPINNER_DELETE = 3;
	
	public static final int TIME_SPLASH_SCREEN = 2000;
	
	public static final boolean NOTIFICATIONS_ENABLED_DEFAULT = true;

	
	/**
	 * Fixed count of 7, used wherever the woop-out date range is sized from this constant.
	 */
	public static final int NUM_DATES_WOOPOUT = 7;

	/**
	 * An inner class used only as a namespace; its static constants are read without creating any
	 * instance of it or of Constants.
	 */
	public class INTENT {
		public static final String EXTRA_COUNTRY_MAIN_WOOWALL = "country";
		/**
		 * Request codes are all distinct (10, the values ending in 4 from 24 to 114, 55, 65 and
		 * 1004 to 1007), so a result handler can tell replies apart; any new code must avoid these
		 * values.
		 */
		public static final int REQUEST_CODE_REGISTER = 10;
		public static final int REQUEST_WOOPIN = 24;
		public static final int REQUEST_PROFILE = 34;
		public static final int REQUEST_SELECT_FILTER = 44;
		public static final int REQUEST_TAKE_PHOTO_GALLERY = 54;
		public static final int REQUEST_TAKE_PHOTO_GALLERY_WALL = 55;
		public static final int REQUEST_TAKE_PHOTO_CAMERA = 64;
		public static final int REQUEST_TAKE_PHOTO_CAMERA_WALL = 65;
		public static final int REQUEST_PROFILE_EDIT = 74;
		public static final int REQUEST_DATE_PICKER = 84;
		public static final int REQUEST_SHARE_FACEBOOK = 94;
		public static final int REQUEST_SHARE_TWITTER = 104;
		public static final int REQUEST_CONFIRM_GALLERY_PHOTO = 114;
		/**
		 * The KitKat gallery codes sit in the 1000 range, away from the other requests, and each
		 * is paired with its non-KitKat code by name only.
		 */
		public static final int REQUEST_TAKE_PHOTO_GALLERY_KITKAT = 1004;
		public static final int REQUEST_TAKE_PHOTO_GALLERY_KITKAT_WALL = 1005;
		public static final int REQUEST_EDIT_TRAVEL = 1007;
		public static final int REQUEST_UPDATE_TRAVEL = 1006;

		/**
		 * Used as an intent action string, so a sender and receiver must use exactly this value
		 * for the broadcast to match.
		 */
		public static final String EXTRA_ACTION_WOOPOUT_RECEIVER = "com.selralia.woootel.WOOP_OUT";

		public static final String EXTRA_KEY_CURRENT_CITY = "currentCity";

		public static final String EXTRA_KEY_CONFIRM_GALLERY_PHOTO = "confirmPhoto";

		/**
		 * The key under which one of the EXTRA_WELCOME_* values (1 to 4) is passed.
		 */
		public static final String KEY_EXTRA_WELCOME_TYPE = "typewelcome";
		public static final int EXTRA_WELCOME_CHAT = 1;
		public static final int EXTRA_WELCOME_PROFILE = 2;
		public static final int EXTRA_WELCOME_WOOGUESTS = 3;
		public static final int EXTRA_WELCOME_YUP = 4;
		
		public static final String EXTRA_KEY_EDIT_TRAVEL = "edit_travel";

		public static final String EXTRA_KEY_PHOTO_FULL_SCREEN = "photoFullScreen";
		public static final String EXTRA_KEY_PROFILE_USER = "profileuser";
		public static final String EXTRA_KEY_PROFILE_IS_PREVIEW = "preview";
		/**
		 * The literal is "city" although the constant says country, so writers and readers must
		 * both go through the constant rather than the literal.
		 */
		public static final String EXTRA_KEY_COUNTRY = "city";
		public static final String EXTRA_KEY_COUNTRY_LST = "cityLst";
		public static final String EXTRA_KEY_CURRENT_LOCATION = "currentLoc";
		public static final String EXTRA_KEY_PLANTYPE = "plantype";
		public static final String EXTRA_KEY_PLANTYPE_LST = "plantypeLst";
		public static final String EXTRA_KEY_CHAT_WITH = "chat_with";
		public static final String EXTRA_KEY_CHAT_WITH_ID = "chat_with_id";
		public static final String EXTRA_KEY_CHAT_MESSAGE = "message";
		public static final String EXTRA_KEY_CHAT_FROM_NOTIF = "from_notif";
		public static final String EXTRA_KEY_DATE_FROM_LOGIN = "dateFromLogin";
		public static final String EXTRA_KEY_TRAVEL = "travel_to_edit";
		public static final String EXTRA_ID_CONVERSATION = "idConversation";
		public static final String EXTRA_KEY_LOGOUT = "do_logout";
		
		public static final String EXTRA_KEY_FROM_CHAT = "from_chat";
		public static final String EXTRA_KEY_FROM_PROFILE = "from_profile";

	}
	
	public class ANIM {
		public static final int ANIM_CALENDAR_DURATION = 1000;
	}
	
	public class GOOGLE_PLACES {
		public static final String PLACES_URL = System.getProperty("woootrip.backend", "https://maps.googleapis.com") + "/maps/api/place";
		public static final String TYPE_AUTOCOMPLETE = "/autocomplete/json";
		/**
		 * Ends with "maxwidth=", so the caller must append a width, for example SIZES.SIZE_PHOTO
		 * gives .../place/photo?maxwidth=1000.
		 */
		public static final String PLACES_PHOTO_URL = PLACES_URL + "/photo?maxwidth=";
		
		/**
		 * A separate constant from MAP.RADIUS, so changing one leaves the other at 1000.
		 */
		public static final int RADIUS = 1000;
		public static final String WOOPIES_AROUND = "getWoopinsAround";
		
		public static final int LIMIT_PLACES_NEXT_PAGE = 2000;
		
	}
	
	/**
	 * Key names in shared preferences; renaming a value makes previously stored settings
	 * unreadable under the new key.
	 */
	public class SHARED_PREFERENCES {
		public static final String ID_USER_LOGGED = "idUserLogged";
		public static final String ID_LAST_CONVERSATION = "idLastConversation";
		public static final String NEXT_FEATURES = "nextFeatures";
		public static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
		public static final String SHOW_HELP = "showhelp";
		public static final String IS_LOGIN_COMPLETED = "loginCompleted";
		public static final String TOLKU_USER_EXIST = "tolkuUserExist";
		
		
	}
	
	/**
	 * RESULT_OK here is 1 and USER_EXISTS is -1, the same number as Activity.RESULT_OK, so these
	 * codes must not be mixed with activity result codes.
	 */
	public class CALLBACK_RESULTS {
		public static final int RESULT_OK = 1;
		public static final int RESULT_ERROR = 0;
		public static final int USER_EXISTS = -1;

	}
	
	public class FILES {
		/**
		 * Name of the local file that EmailLoginActivity passes to User.save after a successful
		 * login.
		 */
		public static final String USER = "user";
	}
	
	public class FILTER {
		public static final String KEY = "filter";
		
		/**
		 * Star filters are stored as words from ANY to FIVE rather than as numbers.
		 */
		public static final String FILTER_ANY_STAR = "ANY";
		public static final String FILTER_ONE_STAR = "ONE";
		public static final String FILTER_TWO_STAR = "TWO";
		public static final String FILTER_THREE_STAR = "THREE";
		public static final String FILTER_FOUR_STAR = "FOUR";
		public static final String FILTER_FIVE_STAR = "FIVE";

	}
	
	public class ORDER {
		public static final String KEY = "order";
		
		/**
		 * Values 1 and 2, stored under the "order" key.
		 */
		public static final int ORDER_BY_PROX = 1;
		public static final int ORDER_BY_PRICE = 2;
	}
	
	public class SIZES {
		public static final int SIZE_PHOTO = 1000;
	}
	
	public class REGISTER_TYPE{
		/**
		 * Register types are numbered 0 to 2; PARSE.REGISTER_TYPE is a different class holding
		 * table and field names, so the two must be qualified.
		 */
		public static final int FB = 0;
		public static final int GPLUS = 1;
		public static final int EMAIL = 2;
	}
	
	/**
	 * The only nested class declared static; its arrays are created once at class initialisation
	 * and every reader shares the same array objects.
	 */
	public static class MAP{

		public static final int RADIUS = 1000;
		public static final String[] MAP_CATEGORY_PLACES_FUN = new String[]{"aquarium", "casino", "shopping_mall", "zoo", "park"};
		public static final String[] MAP_CATEGORY_PLACES_EAT = new String[]{"food", "restaurant"};
		public static final String[] MAP_CATEGORY_PLACES_DRINK = new String[]{"bar", "cafe"};
		public static final String[] MAP_CATEGORY_PLACES_INTEREST = new String[]{"art_gallery", "church", "hindu_temple", "museum", "stadium", "synagogue", "mosque"};
		public static final String[] MAP_CATEGORY_PLACES_NIGHT_LIFE = new String[]{"amusement_park", "night_club"};
		/**
		 * A single type string, unlike the category lists above, which are arrays.
		 */
		public static final String MAP_CATEGORY_HOTELS = "lodging";
		
		public static final int FUN_ID = 0;
		public static final int EAT_ID = 1;
		public static final int DRINK_ID = 2;
		public static final int INTEREST_ID = 3;
		public static final int NIGHT_ID = 4;
		/**
		 * Follows the five category ids 0 to 4 as the next free number.
		 */
		public static final int DEFAULT_ID = 5;
		public static final int DEFAULT_ZOOM = 14;
	}

	/**
	 * Declared out of numeric order; the ids 0 to 11 each appear once, and NO_PLAN is -1 for no
	 * plan type.
	 */
	public class PLAN_TYPE {
		public static final int ARTY_FARTY = 8;
		public static final int BACKPACKER = 10;
		public static final int BUSINESS = 3;
		public static final int COUPLE = 5;
		public static final int FAMILY = 6;
		public static final int FASHIONIST = 2;
		public static final int RELAX = 7;
		public static final int SINGLE = 4;
		public static final int SPORTS = 1;
		public static final int PARTY = 0;
		public static final int FOODIE = 9;
		public static final int NO_PLAN = -1;
		public static final int GFRIENDLY = 11;
	}
	
	public class TYPEFACE {
		public static final String MYRIADPRO = "fonts/MyriadPro-Regular.otf";
		public static final String MYRIADPRO_BOLD = "fonts/MyriadPro-Bold.otf";
		public static final String PACIFICO = "fonts/Pacifico.ttf";
		public static final String RALEWAY_BOLD = "fonts/Raleway-Bold.ttf";
		public static final String RALEWAY_MEDIUM = "fonts/Raleway-Medium.ttf";
		public static final String RALEWAY_REGULAR = "fonts/Raleway-Regular.ttf";
		public static final String RALEWAY_SEMIBOLD = "fonts/Raleway-SemiBold.ttf";
}
	
	public class PARSE {
	
		/**
		 * Batch sizes: at most 20 wall messages and 5 travels per download.
		 */
		public static final int MAX_WALL_MESSAGES_DOWNLOAD = 20; 
		public static final int MAX_TRAVEL_DOWNLOADED = 5; 
		
		public static final String PUBLISH_NEW_USER_IN_WALL = "postRegisterToWall";
		
		public class USER {
			/**
			 * Two separate tables hold user records, one for app users and one under the Tolku
			 * name.
			 */
			public static final String TABLE_NAME = "Wooguest";
			public static final String TABLE_NAME_TOLKU = "TolkuUser";

			public static final String KEY_OBJECT_ID = "objectId";
			public static final String KEY_NAME = "name";
			public static final String KEY_LASTNAME = "lastname";
			public static final String KEY_EMAIL = "email";
			public static final String KEY_PASSWORD = "password";
			public static final String KEY_IMAGE = "profileImage";
			public static final String KEY_SEX = "gender";
			public static final String KEY_AGE = "age";
			public static final String KEY_PLANTYPE = "plantype";
			public static final String KEY_STATUS = "status";
			/**
			 * The key is spelled "woooid" with three o's, unlike the "wooid" key in CITY and
			 * COUNTRY, so the two are not interchangeable.
			 */
			public static final String KEY_ID = "woooid";
			public static final String KEY_CITY = "city";
			/**
			 * Field holding the users this user has blocked.
			 */
			public static final String KEY_BLOCKED = "usersBlocked";
			public static final String KEY_REGISTER_TYPE = "registerType";
			public static final String KEY_BIRTH_DATE = "birthDate";
			public static final String KEY_ALIAS = "alias";
			public static final String KEY_SHOW_ALIAS = "showAlias";

			
			//To get the tolku user
			public static final String KEY_TOLKU_USER_ID = "userId";
			public static final String KEY_TOLKU_USER_NAME = "username";

		}
		public class WOOPIE {
			/**
			 * A woopie record links a user and a woop with check-in and check-out dates.
			 */
			public static final String TABLE_NAME = "Woopie";
			
			public static final String KEY_DATE_IN = "dateIn";
			public static final String KEY_DATE_OUT = "dateOut";
			public static final String KEY_USER = "user";
			public static final String KEY_WOOP = "woop";
		}
		public class WOOP {
			public static final String TABLE_NAME = "Woop";
			
			public static final String KEY_LAT = "lat";
			public static final String KEY_LON = "lon";
			public static final String KEY_GOOGLE_ID = "googleId";
			public static final String KEY_GOOGLE_NAME = "googleName";
		}
		public class YUUP {
			public static final String TABLE_NAME = "Yuup";
			
			public static final String KEY_GOOGLE_ID = "googleId";
			public static final String KEY_GOOGLE_NAME = "googleName";
			public static final String KEY_LAT = "lat";
			public static final String KEY_LON = "lon";
			/**
			 * Field holding the users who gave this place a yuup.
			 */
			public static final String KEY_YUPPIES = "yuppies";

			public static final String PUBLISH_YUP_IN_WALL = "postYuupToWall";

		}

		public class CITY {
			public static final String TABLE_NAME = "City";
			
			public static final String KEY_COUNTRY = "country";
			
			public static final String KEY_NAME = "name";
			public static final String KEY_ID = "wooid";
		}
		
		public class MESSAGE {
			/**
			 * Also 20, but independent of MAX_WALL_MESSAGES_DOWNLOAD, so each must be changed on
			 * its own.
			 */
			public static final int LOADED_MESSAGES = 20;
			public static final String TABLE_NAME = "Woomessage";
			
			public static final String KEY_MESSAGE = "message";
			public static final String KEY_CITY = "city";
			public static final String KEY_PLANTYPE = "planType";
			/**
			 * In this table the user field is "wooguest", while WOOPIE and TRAVEL use "user" and
			 * PROFILE_PHOTOS uses "userId", so each query must use its own table's key.
			 */
			public static final String KEY_USER = "wooguest";
			public static final String KEY_IMAGE = "photoImage";
			public static final String KEY_WRITTEN_FROM_CITY = "writtenFromCity";
			public static final String KEY_OBJECT_ID = "objectId";
		}
		
		public class COUNTRY {
			public static final String TABLE_NAME = "Country";
			
			public static final String KEY_ID = "wooid";
			public static final String KEY_NAME = "name";
			
		}

		public class PROFILE_PHOTOS {
			public static final String TABLE_NAME = "ProfilePhotos";
			
			public static final String KEY_PHOTO = "photo";
			public static final String KEY_USER = "userId";
			public static final String KEY_PARSE_ID = "objectId";

		}
		
		public class GENDER {
			/**
			 * 0 means no gender set; male is 1 and female is 2 even though female is declared
			 * first.
			 */
			public static final int SEX_NULL = 0;
			public static final int SEX_FEMALE= 2;
			public static final int SEX_MALE = 1;
		}
		
		public class REGISTER_TYPE {
			public static final String TABLE_NAME = "RegisterType";
			
			public static final String KEY_DESCRIPTION = "description";
			public static final String KEY_TYPE_ID = "typeId";

		}
		
		public class TRAVEL {
			/**
			 * Travel status codes run 0 for upcoming, 1 for in progress and 2 for finished.
			 */
			public static final int STATUS_NEXT_TRAVEL = 0;
			public static final int STATUS_IN_PROGRESS = 1;
			public static final int STATUS_FINISHED = 2;
			public static final String TABLE_NAME = "Travel";
			
			public static final String KEY_TRAVEL_NAME = "travelName";
			public static final String KEY_DATE_IN = "dateIn";
			public static final String KEY_DATE_OUT = "dateOut";
			public static final String KEY_MESSAGES_ID = "messagesId";
			/**
			 * Reuses the "objectId" field name that USER, MESSAGE and PROFILE_PHOTOS also use for
			 * a record's id.
			 */
			public static final String KEY_PARSE_ID = "objectId";

			public static final String KEY_PLACE_PHOTO = "placePhoto";
			public static final String KEY_USER = "user";
			
		}
		

	}

}
