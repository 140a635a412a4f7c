/*
 * Holds app-wide constants in one place: result codes, intent and argument keys, HTTP header names
 * and values, JSON field names, site base addresses, and integer ids for menus, tabs and channel
 * categories. Nothing here runs. Other code reads these static fields, so changing a value changes
 * it for every caller at once, including keys that a sender and a receiver or a JSON payload must
 * agree on.
 */
package io.tm.kpop.stream.common;

public class Common {
    /**
     * Success is zero and each failure is a distinct negative number, so a caller can test for any
     * error with a sign check.
     */
    public static final int RESULT_CODE_ERROR_OK = 0;
    public static final int RESULT_CODE_ERROR_NO_RESPONSE = -1;
    public static final int RESULT_CODE_ERROR_UNKNOWN = -2;
    public static final int RESULT_CODE_ERROR_CANCELED = -3;
    public static final int TIMEOUT = 20000;

    /**
     * Key names for passing values between components; both sides must use the same string.
     */
    public static final String PARAM_PROGRESS_MESSAGE = "progressMessage";
    public static final String PARAM_SHOW_ERROR_MESSAGE = "showErrorMessage";

    public static final String INTENTFILTER_BROADCAST_TIMER = "broadcast_timer";

    public static final String INTENT_CHANNEL_ITEM = "intent_channel_item";

    public static final String ID_CHANNEL_DETAIL_ADS = "id_channel_detail_ads";

    /**
     * Header names and values sent with requests; HEADER_NO_CACHE is the value that goes with
     * HEADER_CACHE_CONTROL.
     */
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_NO_CACHE = "no-cache";
    public static final String HEADER_APPLICATION_VERSION = "APPLICATION_VERSION";
    public static final String HEADER_OS = "OS";

    //JSON key value
    public static final String TAG_KIND = "kind";
    public static final String TAG_ETAG = "etag";
    public static final String TAG_ID = "id";
    public static final String TAG_CHANNEL_TITLE = "channelTitle";
    public static final String TAG_SNIPPET = "snippet";
    public static final String TAG_PUBLISHED_AT = "publishedAt";
    public static final String TAG_TITLE = "title";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_THUMBNAILS = "thumbnails";
    public static final String TAG_DEFAULT = "default";
    public static final String TAG_MEDIUM = "medium";
    public static final String TAG_HIGH = "high";
    public static final String TAG_URL = "url";

    /**
     * JSON keys are compared case-sensitively, so each string must match the payload's field name
     * exactly.
     */
    public static final String TAG_CHANNEL_ID = "channelId";
    public static final String TAG_VIDEO_ID = "videoId";

    public static final String URL_S = "https://socialblade.com";
    /**
     * Unlike its neighbours this field is not final, so any code may reassign it and every later
     * reader sees the new value.
     */
    public static String URL_Y = "https://www.youtube.com";
    public static final String URL_Y_M = "https://m.youtube.com";

    public static final String URL_S_SHORT = "socialblade.com";

    /**
     * Not final, and it ends with an empty id parameter, so callers append the value after it.
     */
    public static String PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=";


    /**
     * Each group counts up from zero, and separate groups reuse the same numbers, so an int alone
     * does not say which group it belongs to.
     */
    public static final int MAIN_MENU_IDOL = 0;
    public static final int MAIN_MENU_TV = 1;
    public static final int MAIN_MENU_LIBRARY = 2;

    public static final int CATEGORY_AGENCY = 0;
    public static final int CATEGORY_CHANNEL = 1;
    public static final int CATEGORY_COVER_DANCE = 2;
    public static final int CATEGORY_REACTION = 3;
    public static final int CATEGORY_LYRICS = 4;
    public static final int CATEGORY_OTHERS = 5;

    public static final String STR_ADDED = "channel_added";
    public static final String MAIN_PLAYLIST = "PLPu6sDJpfomWp9kb3AkuL_hkiv0pkNnNC";


    /**
     * Paired with ARG_MAIN_URL_LIST below.
     */
    public static final int API_CODE_MAIN_URL_LIST = 2000;
    public static final String ARG_MAIN_URL_LIST = "main_url_list";

    public static final int MAIN_TAB_HOT = 0;
    public static final int MAIN_TAB_LIVE = 1;
    public static final int MAIN_TAB_MY = 2;
    public static final int MAIN_TAB_PLAYLIST = 3;
}
