/*
 * Static helpers used across the app: date and duration formatting, fragment and dialog lookup,
 * device and network queries, soft keyboard control, and string utilities for hashing, HTML
 * entities and video id extraction. The formatting methods share static SimpleDateFormat
 * instances, and the static block pins two of them to UTC. The fragment helpers build on each
 * other: addf uses ff so a tagged fragment is not added twice, and sdf calls hdf, which uses fdf,
 * to dismiss any dialog under the same tag before showing a new one. isToday and isYesterday
 * depend on getDateString's output format.
 */
package io.tm.kpop.stream.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseDialogFragment;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.base.BaseYouTubeFragment;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Util {
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM", Locale.US);
    private static SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Uses the US locale, so day and month names stay English. isToday and isYesterday compare
     * their input against strings in exactly this form.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM, dd, yyyy", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("mm:ss");
    private static SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat upcomingFormat = new SimpleDateFormat("yy. M. d. HH:mm");

    static {
        // getTimeString formats durations: in UTC they read the same in every device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Indexed by a nibble value from 0 to 15 in toHexString.
     */
    private static final String HEXES = "0123456789ABCDEF";

    /**
     * The argument must be an Activity or a Fragment; any other type fails the Fragment cast. A
     * Fragment that is not attached returns null from getActivity.
     */
    public static Activity getActivity(Object activityOrFragment) {

        if (activityOrFragment instanceof Activity)
            return (Activity) activityOrFragment;
        else
            return ((Fragment) activityOrFragment).getActivity();
    }

    /**
     * Whether the device's smallest screen width is at least 600dp.
     */
    public static boolean isTablet(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();
        // smallestScreenWidthDp exists from API 13 (HONEYCOMB_MR2), so older devices always report
        // false here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                && conf.smallestScreenWidthDp >= 600;
    }


    public static String getMACAddress() {
        String MAC = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Only the interface named wlan0 is used; a later match would overwrite MAC, but each
            // name normally appears once.
            for (NetworkInterface intf : interfaces) {
                // wlan0 is the Wi-Fi interface
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac != null) {

                    StringBuilder sbuilder = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // A negative byte is still printed as two unsigned hex digits by %02X, for
                        // example (byte) 0xF0 gives "F0:".
                        sbuilder.append(String.format("%02X:", mac[i]));
                    }
                    // Drops the trailing colon, so {0x0A, 0x1B} becomes "0A:1B" rather than
                    // "0A:1B:".
                    if (sbuilder.length() > 0) {
                        sbuilder.deleteCharAt(sbuilder.length() - 1);
                    }

                    MAC = sbuilder.toString();
                }

            }
        } catch (Exception ex) {
        }

        // Any exception above is swallowed, and both that case and a missing wlan0 address lead to
        // this fixed fallback string.
        if (TextUtils.isEmpty(MAC))
            MAC = "00:00:00:00:00:00";

        return MAC;
    }

    public static String getVersion(Context context) {

        try {
            // Returns the manifest versionName; "0.0.0" is returned only if the package's own info
            // cannot be found.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0.0";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Requires an active network that also reports connected; a network that is still
        // connecting counts as unavailable.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public static String getNetworkConnectionType(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Returns null when there is no active network, so callers must handle null as well as a
        // type name.
        return (activeNetwork == null) ? null : activeNetwork.getTypeName();
    }

    public static void lockRotation(Activity activity) {
        // Locks to the sensor variant of the current orientation, so the screen can still turn 180
        // degrees within it. Any other orientation value leaves the request unchanged.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    public static void unlockRotation(Activity activity) {
        // UNSPECIFIED hands orientation back to the system, which undoes lockRotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void hideKeyBoard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusView = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (currentFocusView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    public static void hideKeyBoard(final View v) {
        // Focus is cleared before hiding so the view does not keep focus while the keyboard is
        // closed.
        v.clearFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyBoard(final View v) {
        // Focus is requested first because showSoftInput acts on the view that should receive
        // input.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public static <T extends BaseFragment> T addf(final FragmentManager fm,
                                                  final String tag, BaseFragment.BaseFragmentCreator<T> creator) {

        // Reuses a fragment already registered under the tag; the creator is called only when none
        // is found.
        T fragment = ff(fm, tag);
        if (fragment == null) {
            fragment = creator.create();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(creator.getFrameId(), fragment, tag);
            // commit() schedules the transaction, so the new fragment is returned before it is
            // attached to the manager.
            ft.commit();
        }
        return fragment;

    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T ff(FragmentManager fm,
                                                final String tag) {

        // A null manager or tag returns null instead of throwing; otherwise the result is whatever
        // findFragmentByTag holds, including null when nothing has the tag.
        if (fm == null || tag == null)
            return null;

        final Fragment fragment = fm.findFragmentByTag(tag);
        try {
            return (T) fragment;
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            return null;
        }

    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseYouTubeFragment> T fyf(FragmentManager fm,
                                                        final String tag) {

        if (fm == null || tag == null)
            return null;

        final Fragment fragment = fm.findFragmentByTag(tag);
        try {
            return (T) fragment;
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            return null;
        }

    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseDialogFragment> T fdf(FragmentManager fm,
                                                       final String tag) {

        if (fm == null || tag == null)
            return null;

        final Fragment fragment = fm.findFragmentByTag(tag);
        try {
            return (T) fragment;
        } catch (Exception e) {
            return null;
        }

    }

    public static void hdf(FragmentManager fragmentManager, String tag) {
        DialogFragment fragment = fdf(fragmentManager, tag);
        if (fragment != null)
            fragment.dismissAllowingStateLoss();
    }

    public static void sdf(FragmentManager fragmentManager,
                           final BaseDialogFragment fragment) {
        // A dialog without a tag is never shown, because the tag is what hdf uses to find and
        // dismiss an earlier copy.
        if (fragmentManager == null || fragment == null || fragment.getDialogTag() == null)
            return;
        // Dismisses any dialog already under this tag before the new one is shown.
        hdf(fragmentManager, fragment.getDialogTag());
        try {
            // Exceptions from show, such as showing after state was saved, are dropped, so the
            // dialog may silently not appear.
            fragment.show(fragmentManager, fragment.getDialogTag());
        } catch (Exception e) {
        }
    }

    public static String convertToStringTime(long milTime) {
        long totalSec = milTime / 1000;
        long hour = totalSec / 3600;
        long hourSec = 3600 * hour;
        // Example: 3,725,000 ms gives totalSec 3725, hour 1, min (3725 - 3600) / 60 = 2, sec 5, so
        // the result is "01:02:05".
        long min = (totalSec - hourSec) / 60;
        long sec = totalSec - (hourSec + 60 * min);

        // Under an hour the hour field is left out: 65,000 ms gives "01:05".
        if (hour > 0)
            return String.format("%02d:%02d:%02d", hour, min, sec);

        return String.format("%02d:%02d", min, sec);
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi / 160 (DENSITY_DEFAULT). Example: 10 dp at 480 dpi gives 10 * 3 =
        // 30 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String toHexString(byte[] raw) {
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Masking before the shift keeps both indexes in 0 to 15 even for negative bytes.
            // Example: (byte) 0xAF gives "AF", and the output is always two characters per byte.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static String sha256(String base) {
        // getBytes() uses the platform default charset, so the same text could hash differently
        // under another charset.
        byte[] buffer = base.getBytes();
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(buffer);
            // The 32-byte digest becomes 64 uppercase hex characters.
            return toHexString(digest.digest());

        } catch (NoSuchAlgorithmException e) {
            return "00000000000000000000000000000000";
        }
    }

    public static String optString(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null, and both cases return Java null
        // instead of a string.
        if (object.isNull(key))
            return null;

        return object.optString(key);
    }

    public static String optString(JSONArray array, int position) {
        // Same rule as the object version, applied by index.
        if (array.isNull(position))
            return null;

        return array.optString(position);
    }

    public static String getTimeString(long milTime) {
        // One hour or more uses HH:mm:ss, otherwise mm:ss. The UTC formatters read the value as a
        // duration: 65,000 ms gives "01:05". HH wraps at 24 hours, so 90,000,000 ms (25 h) gives
        // "01:00:00".
        if (milTime >= 3600000) {
            return timeFormat.format(new Date(milTime));
        } else {
            return shortTimeFormat.format(new Date(milTime));
        }
    }

    public static String getDateString(long milTime) {
        return dateFormat.format(new Date(milTime));
    }

    public static String getFullDateString(long milTime) {
        return fullDateFormat.format(new Date(milTime));
    }

    public static String getCompareDateString(long milTime) {
        return compareDateFormat.format(new Date(milTime));
    }

    public static String getUpcomingDateString(long milTime) {
        return upcomingFormat.format(new Date(milTime));
    }

    public static String getDay(long milTime) {
        return dayFormat.format(new Date(milTime));
    }

    public static String getHour(long milTime) {
        return hourFormat.format(new Date(milTime));
    }

    public static String getMonth(long milTime) {
        return monthFormat.format(new Date(milTime));
    }

    public static boolean isToday(String value) {
        // Compares case-insensitively with today's date in the device time zone, formatted by
        // getDateString.
        return getDateString(System.currentTimeMillis()).equalsIgnoreCase(value);
    }

    public static String convertMillisToHMmSs(long millis) {
        // Whole days are dropped by % 24.
        // Example: 90,061,000 ms (25 h 1 min 1 s) gives "1 hr 01 min 01 sec".
        long hr = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long min = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format("%d hr %02d min %02d sec", hr, min, sec);
    }

    public static boolean isYesterday(String value) {
        // Subtracts exactly 86,400,000 ms from now before formatting, then compares the same way
        // as isToday.
        return getDateString(System.currentTimeMillis() - (1000 * 60 * 60 * 24)).equalsIgnoreCase(value);
    }

    public static String getTimerString(int hour, int min) {
        StringBuilder sb = new StringBuilder();

        // Hours 12 to 23 give "PM"; the hour is printed as hour % 12 without padding. Example:
        // (13, 5) gives "PM 1:05", and (12, 5) gives "PM 0:05".
        sb.append((hour / 12) > 0 ? "PM " : "AM ");
        sb.append((hour % 12) + ":");
        sb.append(String.format("%02d", min));

        return sb.toString();
    }

    /**
     * Handles only the named and numeric forms listed below; any other entity passes through
     * unchanged. Each replace is literal, not a regex.
     */
    public static String decodeHtmlEntities(String text) {
        String newText = text;

        newText = newText.replace("&quot;", "\"");
        newText = newText.replace("&#34;", "\"");

        // Order matters. &amp; is decoded after the quote entities but before &lt;, &gt; and
        // &apos;. So "&amp;lt;" ends as "<", while "&amp;quot;" ends as "&quot;".
        newText = newText.replace("&amp;", "&");
        newText = newText.replace("&#38;", "&");

        newText = newText.replace("&lt;", "<");
        newText = newText.replace("&#60;", "<");

        newText = newText.replace("&gt;", ">");
        newText = newText.replace("&#62;", ">");

        newText = newText.replace("&apos;", "'");
        newText = newText.replace("&#39;", "'");

        return newText;
    }

    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.find()) {
            vId = matcher.group();
        }
        if (TextUtils.isEmpty(vId)) {
        }
        // Returns null when no prefix matches, and an empty string when a prefix is followed
        // directly by a stop character.
        return vId;
    }

    public static void showToast(Activity activity, String text, boolean isTop) {
        View layout = activity.getLayoutInflater().inflate(R.layout.layout_toast,
                activity.findViewById(R.id.toast_layout_root));

        TextView textView = layout.findViewById(R.id.text_message);
        textView.setText(text);

        Toast toast = new Toast(activity.getApplicationContext());
        // The top variant is centred vertically with no offset; the bottom variant is raised 150
        // pixels from the bottom edge.
        toast.setGravity(isTop ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM, 0, isTop ? 0 : 150);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
