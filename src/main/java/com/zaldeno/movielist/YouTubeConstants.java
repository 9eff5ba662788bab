/*
 * Holds shared string keys, request codes, user-status codes and API settings used across the
 * app's screens and preferences. Utils reads apiKey, clientId and PREFERENCES_YOUTUBE when it
 * builds YouTube requests and stores category labels; the other values are keys and codes that
 * callers agree on.
 */
package com.zaldeno.movielist;

/*
 * Constants used by this application 
 */
public class YouTubeConstants { 
   /**
    * Set as the key on every search and videos request built in Utils.
    */
   public static final String apiKey = "null";
   /**
    * Passed as the application name of every YouTube client built in Utils.
    */
   public static final String clientId = "CachePlayer";
   public static final String KEY_YOUTUBE_USER_NAME = "youtube_user_name";
   public static final String KEY_GOOGLE_USER_NAME = "google_user_name";
   public static final String KEY_GOOGLE_PASSWORD = "google_password";
   public static final String KEY_FEED_TYPE = "feedtype";
   public static final String KEY_CATEGORY_ID = "category_id";
   public static final String NAVIGATING_FROM = "FROM";
   public static final String KEY_FEED_ID = "feedid";
   public static final String KEY_SERVICE_STARTUP_REQUIRED = "service_startup_required";   
   public static final String KEY_DIALOG_STATE = "dialogstate";
   public static final String KEY_USER_STATUS = "user_status";
   /**
    * A negative flag, kept apart from the positive USER_ status codes further down.
    */
   public static final int KEY_USER_STATUS_FLAG_EXISTS = -1; 
   public static final String KEY_BUTTON_ID = "buttonid";
   public static final String KEY_CATEGORY_REQUEST_INDEX = "categoryindex";
   public static final String KEY_DETAILS_REQUEST_INDEX = "detailsid";
   public static final String KEY_FEATURED_REQUEST_INDEX = "featuredcatid";
   /**
    * These two keys are not final, so code can reassign them at runtime.
    */
   public static String KEY_SETTINGS_LOGGED_USER_NAME = "settings_logged_user_name";
   public static String KEY_SETTINGS_LOGGED_USER_PASSWORD = "settings_logged_user_password";
   public static final String KEY_REQUEST_CODE = "requestcode";
   public static final String KEY_FEED_BOARD_ID = "feed_board_id";
   public static final String KEY_VIDEO_ID = "videoid";
   public static final String VIDEO_INDEX = "VIDEO_INDEX";
   public static final String KEY_VALUE = "value";
   /**
    * A Long object rather than a primitive.
    */
   public static final Long MAX_VIDEOS_TO_SHOW = 20L;
   public static final String NO_THUMB = "NO_THUMB";
   /**
    * Name of the private preferences file where Utils saves and removes category labels.
    */
   public static final String PREFERENCES_YOUTUBE = "youtubeprefs";
   /**
    * The request codes below run from 1 to 5, with -1 meaning no specific request.
    */
   public static final int DEFAULT_REQUEST_CODE = -1;
   public static final int REQUEST_CODE_RATING = 1;
   public static final int REQUEST_CODE_HISTORY = 2;
   public static final int REQUEST_CODE_SUBSCRIPTION = 3;
   public static final int REQUEST_CODE_MY_VIDEOS = 4;
   public static final int REQUEST_CODE_RECORDED_VIDEO = 5;
   /**
    * User credential states, numbered 1 to 4.
    */
   public static final int USER_NO_CREDENTAILS = 1;
   public static final int USER_VALID_CREDENTAILS = 2;
   public static final int USER_NOT_AUTHENTICATED = 3;
   public static final int USER_INVALID_CREDENTAILS = 4;
   public static final int ORIENTATION_SENSOR_THRESHOLD = 5;
   public static final String VIDEO_FEEDS = "videos";
   public static final String STANDARD_FEEDS = "standardfeeds";
   public static final String USERS = "users";
   /**
    * Supported video formats
    */ 
   public static final String VIDEO_FORMAT_ID_3GP = "17";
   public static final String VIDEO_FORMAT_ID_MP4 = "18";
    
   /**
    * String recognizing status success message within the api call
    */   
   public static final String TAG_STATUS_OK = "status=ok";
   
   /**
    * Supported standard feed identifiers
    *
    */
   public static class StandardFeedIdentifier {
	   /**
	    * Standard feed id value "mostPopular".
	    */
	   public static final String MOST_POPULAR = "mostPopular";
   }   
}
