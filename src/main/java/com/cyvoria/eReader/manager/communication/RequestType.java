/*
 * Lists the kinds of request the communication layer works with, and gives each one a fixed string
 * through its own toString override. Other code compares against that string, not the enum name.
 * ResultCodeReciver uses REQUEST_RESULT_CODE's string as its broadcast filter action. It also
 * matches the "request type" extra against the strings of five constants: GET_APP_VERSION,
 * GET_BOOK_LIST, GET_MR_PACKAGE_LIST, ORDER_BOOK_NOTIFICATION and DELETE_ORDER_BOOK_NOTIFICATION.
 * Every string equals its constant's name except two, GET_AUDIO_PKGCATEGORY_V5 and
 * GET_3D_BOOK_JPG, so name() and toString() are not interchangeable.
 */
package com.cyvoria.eReader.manager.communication;

/**
 * Each constant has its own class body, so getClass() on a constant gives an anonymous subclass;
 * use getDeclaringClass() to reach RequestType itself. Declaration order sets ordinal() and the
 * order of values(), so inserting a constant shifts the ordinals of every constant after it.
 */
public enum RequestType {
	/**
	 * This constant and ORDER_BOOK_NOTIFICATION are the pair that isOrderRequest in
	 * ResultCodeReciver recognises. A "-1" or "1" result for either only shows a toast, and only
	 * when a reader activity owns the receiver.
	 */
	DELETE_ORDER_BOOK_NOTIFICATION {
	    // The string is a literal, so renaming the constant changes name() but not this value, and
	    // the wire string stays the same.
	    public String toString() {
	        return "DELETE_ORDER_BOOK_NOTIFICATION";
	    }	    
	},
	FILE_DOWNLOAD {
	    public String toString() {
	        return "FILE_DOWNLOAD";
	    }
	},
	/**
	 * GET_APP_VERSION, GET_BOOK_LIST and GET_MR_PACKAGE_LIST are the three request types
	 * isBookListRequest accepts. A "-1" result for any of them sets the app update state to
	 * APP_SESSION_KEY_FAIL.
	 */
	GET_APP_VERSION {
	    public String toString() {
	        return "GET_APP_VERSION";
	    }
	},	
	GET_BOOK_INFO {
	    public String toString() {
	        return "GET_BOOK_INFO";
	    }
	},
	/**
	 * Compared by string in isBookListRequest, so a change to this return value changes which
	 * failures lead to the logout or experience-end dialog.
	 */
	GET_BOOK_LIST {
	    public String toString() {
	        return "GET_BOOK_LIST";
	    }	    
	},
	/**
	 * Also one of the book-list requests, so it gets the same session-key failure handling as
	 * GET_BOOK_LIST.
	 */
	GET_MR_PACKAGE_LIST {
	    public String toString() {
	        return "GET_MR_PACKAGE_LIST";
	    }	    
	},
	GET_PUSH_LIST {
	    public String toString() {
	        return "GET_PUSH_LIST";
	    }	    
	},
	GET_RECOMMEND_KEYWORD {
	    public String toString() {
	        return "GET_RECOMMEND_KEYWORD";
	    }	    
	},
	GET_RECOMMEND_ARTICLE {
	    public String toString() {
	        return "GET_RECOMMEND_ARTICLE";
	    }	    
	},
	GET_RECOMMEND_ARTICLE_TYPE {
	    public String toString() {
	        return "GET_RECOMMEND_ARTICLE_TYPE";
	    }	    
	},
	GET_WEB_ARTICLE {
	    public String toString() {
	        return "GET_WEB_ARTICLE";
	    }	    
	},
	GET_WEB_ARTICLE_TYPES {
	    public String toString() {
	        return "GET_WEB_ARTICLE_TYPES";
	    }	    
	},
	GET_WEB_ARTICLE_INTERACTION {
	    public String toString() {
	        return "GET_WEB_ARTICLE_INTERACTION";
	    }	    
	},
	POST_WEB_ARTICLE_INTERACTION {
	    public String toString() {
	        return "POST_WEB_ARTICLE_INTERACTION";
	    }	    
	},
	DELETE_WEB_ARTICLE_INTERACTION {
	    public String toString() {
	        return "DELETE_WEB_ARTICLE_INTERACTION";
	    }	    
	},	
	UNCOLLECT_ARTICLES {
	    public String toString() {
	        return "UNCOLLECT_ARTICLES";
	    }	    
	},	
	GET_WEB_ARTICLE_CONTENT {
	    public String toString() {
	        return "GET_WEB_ARTICLE_CONTENT";
	    }	    
	},

	/**
	 * The returned string matches the constant name character for character. Code that compares
	 * against it should use the constant rather than retype the literal.
	 */
	GET_USER_RENT_HISTOY{
	    public String toString() {
	        return "GET_USER_RENT_HISTOY";
	    }	    	
	},
	GET_RECOMMEND_BOOK{
	    public String toString() {
	        return "GET_RECOMMEND_BOOK";
	    }		    
	},
	GET_TRAIL_BOOK{
	    public String toString() {
	        return "GET_TRAIL_BOOK";
	    }		    
	},
	
	/**
	 * Same rule as above: the string equals the constant name exactly, so compare through the
	 * constant.
	 */
	GET_WELECOME_LIST{
		public String toString() {
			return "GET_WELECOME_LIST";
		}
	},	
	/**
	 * Second half of the order-request pair checked by isOrderRequest; see
	 * DELETE_ORDER_BOOK_NOTIFICATION.
	 */
	ORDER_BOOK_NOTIFICATION {
	    public String toString() {
	        return "ORDER_BOOK_NOTIFICATION";
	    }	    
	},
	
	GET_ALL_BOOK_LIST {
	    public String toString() {
	        return "GET_ALL_BOOK_LIST";
	    }	    
	},
	GET_PKG_BOOK_LIST_ONLY {
	    public String toString() {
	        return "GET_PKG_BOOK_LIST_ONLY";
	    }	    
	},
	SEND_LOG_TO_SERVER{
	    public String toString() {
	        return "SEND_LOG_TO_SERVER";
	    }		
	},
	SEND_ERROR_BACK_TO_SERVER{
	    public String toString() {
	        return "SEND_ERROR_BACK_TO_SERVER";
	    }		
	},
	/**
	 * Its string is the action of the IntentFilter that ResultCodeReciver.registerReceiver
	 * installs. Any broadcast meant for that receiver must carry exactly this action, with the
	 * extras "request type", "result code" and "ticket".
	 */
	REQUEST_RESULT_CODE{
	    public String toString() {
	        return "REQUEST_RESULT_CODE";
	    }		
	},
	
	GET_SERVER_IP{
	    public String toString() {
	        return "GET_SERVER_IP";
	    }		
	},
	
	GET_BOOK_STRUCTURE{
	    public String toString() {
	        return "GET_BOOK_STRUCTURE";
	    }		
	},
	
	GET_PREFERENCE{
	    public String toString() {
	        return "GET_PREFERENCE";
	    }		
	},
	
	GET_PIS_READING{
	    public String toString() {
	        return "GET_PIS_READING";
	    }		
	},
	
	GET_COUPON_TICKET {
	    public String toString() {
	        return "GET_COUPON_TICKET";
	    }
	},
	
	UPLOAD_GCM_TOKEN {
	    public String toString() {
	        return "UPLOAD_GCM_TOKEN";
	    }	    
	},
	
	SEND_VISIT_WEB_SITE {
	    public String toString() {
	        return "SEND_VISIT_WEB_SITE";
	    }	    
	},
	
	GET_SELECTION_LASTEST {
	    public String toString() {
	        return "GET_SELECTION_LASTEST";
	    }
	},
	
	GET_SELECTION_SINGLE_ARTICLE {
	    public String toString() {
	        return "GET_SELECTION_SINGLE_ARTICLE";
	    }
	},
	
	GET_SELECTION_SINGLE_ARTICLE_RECOMMEND {
	    public String toString() {
	        return "GET_SELECTION_SINGLE_ARTICLE_RECOMMEND";
	    }
	},
	
	// SessionKey 2 otp
	SESSION_KEY_2_OTP {
	    public String toString() {
	        return "SESSION_KEY_2_OTP";
	    }
	},
	
	// OTP 2 SessionKey
	OTP_2_SESSION_KEY {
	    public String toString() {
	        return "OTP_2_SESSION_KEY";
	    }
	},
	
	PIS_POST_USER_UPGRADE {
	    public String toString() {
	        return "PIS_POST_USER_UPGRADE";
	    }
	},
	
	GET_BOOK_SHELF_TYPE {
	    public String toString() {
	        return "GET_BOOK_SHELF_TYPE";
	    }	    
	},
		
	// V5
	SYNC_PKG_CATEGORY {
	    public String toString() {
	        return "SYNC_PKG_CATEGORY";
	    }	    
	},
	GET_BOOK_LIST_V5 {
	    public String toString() {
	        return "GET_BOOK_LIST_V5";
	    }	    
	},
	GET_BANNER_INFO {
	    public String toString() {
	        return "GET_BANNER_INFO";
	    }	    
	},
	GET_SINGLE_BOOK_V5 {
	    public String toString() {
	        return "GET_SINGLE_BOOK_V5";
	    }	    
	},
	GET_USER_DOWNLOAD_RECORD_V5 {
	    public String toString() {
	        return "GET_USER_DOWNLOAD_RECORD_V5";
	    }	    
	},
	GET_USER_BUY_RECOMMEND_V5 {
	    public String toString() {
	        return "GET_USER_BUY_RECOMMEND_V5";
	    }	    
	},
	GET_BANNER_ARTICLE_PACKAGE_V5 {
	    public String toString() {
	        return "GET_BANNER_ARTICLE_PACKAGE_V5";
	    }
	},
	/**
	 * The suffix is lower-case "v5" here and in GET_MISSION_POINTS_v5. String.equals is
	 * case-sensitive, so a lookup spelled with "_V5" will not match either of them.
	 */
	GET_MISSION_AUTH_TOKEN_v5 {
	    public String toString() {
	        return "GET_MISSION_AUTH_TOKEN_v5";
	    }
	},
	GET_MISSION_POINTS_v5 {  
	    public String toString() {
	        return "GET_MISSION_POINTS_v5";
	    }
	},
	GET_MISSION_ACTIVITY_V5 {
	    public String toString() {
	        return "GET_MISSION_ACTIVITY_V5";
	    }
	},
	GET_MISSION_ACTIVITY_CONTENT_V5 {
	    public String toString() {
	        return "GET_MISSION_ACTIVITY_CONTENT_V5";
	    }
	},
	GET_MISSION_SIGNIN_V5 {
	    public String toString() {
	        return "GET_MISSION_SIGNIN_V5";
	    }
	},
	GET_MISSION_AWARDS_V5 {
	    public String toString() {
	        return "GET_MISSION_AWARDS_V5";
	    }
	},
	GET_MISSION_AWARDS_CONTENT_V5 {
	    public String toString() {
	        return "GET_MISSION_AWARDS_CONTENT_V5";
	    }
	},
	GET_MISSION_EXCHANGE_RECORD_V5 {
	    public String toString() {
	        return "GET_MISSION_EXCHANGE_RECORD_V5";
	    }
	},
	GET_MISSION_DOEXCHANGE_V5 {
	    public String toString() {
	        return "GET_MISSION_DOEXCHANGE_V5";
	    }
	},
	GET_MISSION_EXCHANGE_V5 {
	    public String toString() {
	        return "GET_MISSION_EXCHANGE_V5";
	    }
	},
	GET_MISSION_ACTIVITY_SEARCH_LIST_V5 {
	    public String toString() {
	        return "GET_MISSION_ACTIVITY_SEARCH_LIST_V5";
	    }
	},
	GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5 {
	    public String toString() {
	        return "GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5";
	    }
	},
	GET_MISSION_OTP_V5 {
	    public String toString() {
	        return "GET_MISSION_OTP_V5";
	    }
	},
	SET_PUSH_CLICK_LOG_V5 {
	    public String toString() {
	        return "SET_PUSH_CLICK_LOG_V5";
	    }
	},
	GET_BLOG_CATEGORIES_V5 {
	    public String toString() {
	        return "GET_BLOG_CATEGORIES_V5";
	    }
	},
	GET_BLOG_CATEGORY_DATA_V5 {
	    public String toString() {
	        return "GET_BLOG_CATEGORY_DATA_V5";
	    }
	},
	SET_USER_DOWNLOAD_LOG_V5 {
	    public String toString() {
	        return "SET_USER_DOWNLOAD_LOG_V5";
	    }
	},
	SET_AUDIO_DOWNLOAD_LOG_V5 {
	    public String toString() {
	        return "SET_AUDIO_DOWNLOAD_LOG_V5";
	    }
	},
	GET_SUGGEST_BOOKS_V5 {
	    public String toString() {
	        return "GET_SUGGEST_BOOKS_V5";
	    }
	},
	GET_IAP_INFO {
	    public String toString() {
	        return "GET_IAP_INFO";
	    }
	},
	SEND_IAP_RECEIPT {
	    public String toString() {
	        return "SEND_IAP_RECEIPT";
	    }
	},
	
	/**
	 * Returns "GET_AUDIO_PKGCATEGORY", without the _V5 suffix. As a result,
	 * RequestType.valueOf(GET_AUDIO_PKGCATEGORY_V5.toString()) throws IllegalArgumentException,
	 * because valueOf matches on name() and not on toString().
	 */
	GET_AUDIO_PKGCATEGORY_V5 {
	    public String toString() {
	        return "GET_AUDIO_PKGCATEGORY";
	    }
	},
	GET_AUDIO_BOOKLIST_V5 {
	    public String toString() {
	        return "GET_AUDIO_BOOKLIST_V5";
	    }
	},
	
	GET_AUDIO_INFO_V5 {
	    public String toString() {
	        return "GET_AUDIO_INFO_V5";
	    }
	},
	
	SEND_WORLD_BOOK_DAY_USER_LOCATION_V5 {
	    public String toString() {
	        return "SEND_WORLD_BOOK_DAY_USER_LOCATION_V5";
	    }
	},
	
	GET_AR_DATA_V5 {
	    public String toString() {
	        return "GET_AR_DATA_V5";
	    }
	},
	
	SET_COOKIE_CLICK_LOG_V5 {
	    public String toString() {
	        return "SET_COOKIE_CLICK_LOG_V5";
	    }
	},
	
	HIDE_BOOK_DOWNLOAD_LOG_V5 {
	    public String toString() {
	        return "HIDE_BOOK_DOWNLOAD_LOG_V5";
	    }
	},
	
	GET_RECOMMENDER_V5 {
	    public String toString() {
	        return "GET_RECOMMENDER_V5";
	    }
	},	
	
	GET_COMPANY_AR_DATA {
	    public String toString() {
	        return "GET_COMPANY_AR_DATA";
	    }
	},
	
	/**
	 * Returns "GET_DOWNLOAD_BOOK_JPG", which shares no name with the constant. Anything matching
	 * this request by string must use that value, and valueOf on it throws
	 * IllegalArgumentException.
	 */
	GET_3D_BOOK_JPG {
	    public String toString() {
	        return "GET_DOWNLOAD_BOOK_JPG";
	    }
	},
	
	GET_NEW_AR_OBJ_ZIP {
	    public String toString() {
	        return "GET_NEW_AR_OBJ_ZIP";
	    }
	},
	GET_OMIA_EVENT_ARTICLE {
	    public String toString() {
	        return "GET_OMIA_EVENT_ARTICLE";
	    }
	},
	
	
	GET_OMIA_EVENT_ARTICLE_RECOMMEND {
	    public String toString() {
	        return "GET_OMIA_EVENT_ARTICLE_RECOMMEND";
	    }
	},
	
	FAMILY_CHECK {
	    public String toString() {
	        return "FAMILY_CHECK";
	    }
	},
	
	
	GET_POPULAR {
	    public String toString() {
	        return "GET_POPULAR";
	    }
	},
	
	GET_NEW_RELEASE {
	    public String toString() {
	        return "GET_NEW_RELEASE";
	    }
	},
	
	GET_FAVORITE {
	    public String toString() {
	        return "GET_FAVORITE";
	    }
	},
	
	GET_READ_USUAL {
	    public String toString() {
	        return "GET_READ_USUAL";
	    }
	},
	
	GET_HOME_DATA {
	    public String toString() {
	        return "GET_HOME_DATA";
	    }
	},
	
	GET_BOOK_SEARCH_RESULT {
	    public String toString() {
	        return "GET_BOOK_SEARCH_RESULT";
	    }
	},
	
	/**
	 * The last constant ends with a trailing comma and no semicolon, which Java allows only while
	 * the enum has no fields or methods. Adding members after the constants requires a ";" first.
	 */
	SET_PRIVACY_STATEMENT_CONFIRM_LOG {
		public String toString() {
			return "SET_PRIVACY_STATEMENT_CONFIRM_LOG";
		}
	},
}
