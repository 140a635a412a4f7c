/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one key and one default
 * per setting. Every setter goes through a put overload that commits the change synchronously, so
 * a read right after a set sees the new value. Getters fall back to the class defaults when a key
 * was never written or after clearSP has run. Two checks combine stored values with a rule: the
 * review prompt needs its flag plus an open count of at least five, and the banner ad comes back a
 * fixed time after its stored close time.
 */
package io.tm.kpop.stream.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SPController {
    private static final String SHOW_TUTORIAL = "show_tutorial";
    private static final boolean DEFAULT_SHOW_TUTORIAL = true;

    private static final String CHANNEL_LIST_VERSION = "channel_list_version";
    private static final String DEFAULT_CHANNEL_LIST_VERSION = "0";

    private static final String INIT_CHANNEL_LIST = "init_channel_list";
    private static final boolean DEFAULT_INIT_CHANNEL_LIST = false;

    private static final String ADD_CHANNEL_LIST = "add_channel_list";
    private static final String DEFAULT_ADD_CHANNEL_LIST = "";

    private static final String PLAYER_SHUFFLE_MODE = "player_shuffle_mode";
    private static final int DEFAULT_PLAYER_SHUFFLE_MODE = 0;

    private static final String PLAYER_REPEAT_MODE = "player_repeat_mode";
    private static final int DEFAULT_PLAYER_REPEAT_MODE = 0;

    private static final String FIRST_START = "first_start";
    private static final boolean DEFAULT_FIRST_START = true;

    private static final String CHECK_CATEGORY_UPDATE_VERSION = "check_category_update_version";
    private static final String DEFAULT_CHECK_CATEGORY_UPDATE_VERSION = "-1";

    private static final String SETTING_LOCATIONS = "setting_locations";
    private static final String DEFAULT_SETTING_LOCATIONS = "kr";

	/**
	 * Keep the stored key as is or saved values are lost.
	 */
	private static final String SETTING_LIVE_LOCATIONS = "setting_live_locations";
	private static final String DEFAULT_SETTING_LIVE_LOCATIONS = "kr";


    private static final String SHOW_REVIEW_NOTI = "show_review_noti";
    private static final boolean DEFAULT_SHOW_REVIEW_NOTI = true;

    private static final String REVIEW_NOTI_OPEN_COUNT = "review_noti_open_count";
    private static final int DEFAULT_REVIEW_NOTI_OPEN_COUNT = 0;
    /**
     * Threshold for isShowReviewNoti: the open count must reach this value before the prompt is
     * allowed.
     */
    private static final int REVIEW_NOTI_OPEN_COUNT_LIMIT = 5;

    private static final String CLOSE_BANNER_AD_AT = "close_banner_ad_at";
    /**
     * Marks that the banner was never closed; isShowBannerAd treats this value as "show".
     */
    private static final long DEFAULT_CLOSE_BANNER_AD_AT = -1;

    /**
     * Set once in the constructor; protected so subclasses read and write the same preferences
     * file through the put overloads.
     */
    protected SharedPreferences sp;

    /**
     * Uses the package's default preferences file, so any other code calling
     * getDefaultSharedPreferences on this package sees the same keys.
     */
    public SPController(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isShowTutorial() {
        return sp.getBoolean(SHOW_TUTORIAL, DEFAULT_SHOW_TUTORIAL);
    }

    public void setShowTutorial(boolean showTutorial) {
        put(SHOW_TUTORIAL, showTutorial);
    }

    public String getChannelListVersion() {
        return sp.getString(CHANNEL_LIST_VERSION, DEFAULT_CHANNEL_LIST_VERSION);
    }

    public void setChannelListVersion(String version) {
        put(CHANNEL_LIST_VERSION, version);
    }

    public boolean isInitChannelList() {
        return sp.getBoolean(INIT_CHANNEL_LIST, DEFAULT_INIT_CHANNEL_LIST);
    }

    public void setInitChannelList(boolean init) {
        put(INIT_CHANNEL_LIST, init);
    }

    public String getAddChannelList() {
        return sp.getString(ADD_CHANNEL_LIST, DEFAULT_ADD_CHANNEL_LIST);
    }

    public void setAddChannelList(String list) {
        put(ADD_CHANNEL_LIST, list);
    }

    public int getPlayerShuffleMode() {
        return sp.getInt(PLAYER_SHUFFLE_MODE, DEFAULT_PLAYER_SHUFFLE_MODE);
    }

    public void setPlayerShuffleMode(int mode) {
        put(PLAYER_SHUFFLE_MODE, mode);
    }

    public int getPlayerRepeatMode() {
        return sp.getInt(PLAYER_REPEAT_MODE, DEFAULT_PLAYER_REPEAT_MODE);
    }

    public void setPlayerRepeatMode(int mode) {
        put(PLAYER_REPEAT_MODE, mode);
    }

    public boolean isFirstStart() {
        return sp.getBoolean(FIRST_START, DEFAULT_FIRST_START);
    }

    public void setFirstStart(boolean isFirstStart) {
        put(FIRST_START, isFirstStart);
    }

    public String getCheckCategoryUpdateVersion() {
        return sp.getString(CHECK_CATEGORY_UPDATE_VERSION, DEFAULT_CHECK_CATEGORY_UPDATE_VERSION);
    }

    public void setCheckCategoryUpdateVersion(String version) {
        put(CHECK_CATEGORY_UPDATE_VERSION, version);
    }

    public String getSettingLocations() {
        return sp.getString(SETTING_LOCATIONS, DEFAULT_SETTING_LOCATIONS);
    }

    public void setSettingLocations(String locations) {
        put(SETTING_LOCATIONS, locations);
    }

	public String getSettingLiveLocations() {
		return sp.getString(SETTING_LIVE_LOCATIONS, DEFAULT_SETTING_LIVE_LOCATIONS);
	}

	public void setSettingLiveLocations(String locations) {
		put(SETTING_LIVE_LOCATIONS, locations);
	}

    /**
     * Returns only the stored flag, without the open-count gate that isShowReviewNoti adds.
     */
    public boolean getShowReviewNoti() {
        return sp.getBoolean(SHOW_REVIEW_NOTI, DEFAULT_SHOW_REVIEW_NOTI);
    }

    public void setShowReviewNoti(boolean show) {
        put(SHOW_REVIEW_NOTI, show);
    }

    public int getReviewNotiOpenCount() {
        return sp.getInt(REVIEW_NOTI_OPEN_COUNT, DEFAULT_REVIEW_NOTI_OPEN_COUNT);
    }

    public void setReviewNotiOpenCount(int count) {
        put(REVIEW_NOTI_OPEN_COUNT, count);
    }

    /**
     * Both conditions must hold. With the flag true, a count of 4 gives false and a count of 5
     * gives true; with the flag false, the result is false at any count.
     */
    public boolean isShowReviewNoti() {
        return getShowReviewNoti() && getReviewNotiOpenCount() >= REVIEW_NOTI_OPEN_COUNT_LIMIT;
    }

    /**
     * Writes 0 directly, so five more addReviewNotiOpenCount calls are needed before
     * isShowReviewNoti can return true again.
     */
    public void resetReviewNotiOpenCount() {
        put(REVIEW_NOTI_OPEN_COUNT, 0);
    }

    /**
     * Reads the stored count and writes it back plus one. Starting from the default 0, five calls
     * store 5, which meets the limit.
     */
    public void addReviewNotiOpenCount() {
        put(REVIEW_NOTI_OPEN_COUNT, getReviewNotiOpenCount() + 1);
    }

    /**
     * Takes epoch milliseconds, because isShowBannerAd compares it with
     * System.currentTimeMillis().
     */
    public void setBannerAdCloseAt(long milTime) {
        put(CLOSE_BANNER_AD_AT, milTime);
    }

    public long getBannerAdCloseAt() {
        return sp.getLong(CLOSE_BANNER_AD_AT, DEFAULT_CLOSE_BANNER_AD_AT);
    }

    public boolean isShowBannerAd() {
        final long closeAt = getBannerAdCloseAt();
        final long currentMillis = System.currentTimeMillis();
        // The pause is 60,000 ms in debug builds and 86,400,000 ms otherwise. Math.abs means a
        // clock set back past the window also shows the ad. Example: closed 2 hours ago gives
        // 7,200,000 ms, which is over the debug window (true) and under the release window
        // (false).
        if (LogUtil.DEBUG_MODE)
            return closeAt == DEFAULT_CLOSE_BANNER_AD_AT || Math.abs(currentMillis - closeAt) > 60000; // 60초
        else
            return closeAt == DEFAULT_CLOSE_BANNER_AD_AT || Math.abs(currentMillis - closeAt) > 86400000 ; // 1일
    }

    /**
     * Clears every key in the default file, not only the keys defined here. Afterwards all getters
     * return their defaults, for example isFirstStart becomes true again.
     */
    public void clearSP(){
        sp.edit().clear().commit();
    }

    /**
     * Each overload opens a fresh editor, and commit() writes to storage on the calling thread
     * before it returns.
     */
    protected void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    protected void put(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    protected void put(String key, float value) {
        sp.edit().putFloat(key, value).commit();
    }

    protected void put(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }

    protected void put(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    protected void put(String key, Set<String> values) {
        sp.edit().putStringSet(key, values).commit();
    }
}
