package com.selralia.tolkulibrary;

public final class R {

	public static final class string {
		public static final int general_error 						= 2131427403;
		public static final int general_error_parser 				= 2131427404;
		public static final int general_error_idusernull 			= 2131427405;
		public static final int general_error_user_not_registered 	= 2131427406;
		public static final int registerNewUser_error2 				= 2131427407;
		public static final int registerNewUser_error3 				= 2131427408;
		public static final int registerNewUser_error4 				= 2131427409;
		public static final int startSingleConversation_error1 		= 2131427410;
		public static final int sendMessage_error1 					= 2131427411;
		public static final int sendMessage_error2 					= 2131427412;
		public static final int sendMessage_error3 					= 2131427413;
		
	}

	
}
