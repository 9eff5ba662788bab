/*
 * Gathers static helpers for an Android video-list app: duration and "time ago" text,
 * default-preference access, the window progress spinner, a list footer that shows loading or
 * error state, video playback intents, 3D playback found by reflection, Wi-Fi checks, and YouTube
 * Data API request builders. Most methods are independent and take a Context. makeTimeString
 * shares one formatter, builder and argument array across calls. Category labels move from
 * getCategories to saveYouTubeCategories, which stores them under "category"-prefixed keys in the
 * youtubeprefs file; removeYouTubeCategories deletes them again by that prefix.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.zaldeno.movieview.R;
import com.zaldeno.movieview.YoutubeView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class contains several useful functions
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Starts at -1 before any tab index is stored; package-private, so other classes in this
     * package set and read it.
     */
    static int sActiveTabIndex = -1;

    static boolean bLogin = false;
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * One transport and one JSON factory are shared by every client that getYouTube builds.
     */
    public final static HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public final static JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Menu item ids 1 to 8, one per screen or action.
     */
    public static final int MENU_HOME = 1;
    public static final int MENU_BROWSE = 2;
    public static final int MENU_SEARCH = 3;
    public static final int MENU_MYCHANNEL = 4;
    public static final int MENU_POLICYSETTING = 5;
    public static final int MENU_SETTING = 6;
    public static final int MENU_SERVER_LIST = 7;
    public static final int MENU_UPLOAD = 8;

    public static final int MAX_PRIORITY = 5;

    /**
     * Caches the reflected setStereoView method after the first successful lookup in is3DDevice;
     * it stays null while the lookup fails.
     */
    private static Method mSetStereoView = null;

    /**
     * Builder, formatter and argument array are reused by every makeTimeString call rather than
     * allocated per call.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Picks the short format below one hour and the long one from 3600 seconds up, then fills five
     * arguments that the format string may pick from. For secs = 3725 the long format gets hours
     * 1, total minutes 62, minutes-in-hour 2, total seconds 3725 and seconds-in-minute 5.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        // The builder is cleared first, because the shared formatter appends to it and older
        // output would otherwise lead the result.
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * The preference helpers all use the app's default SharedPreferences; the setters use commit,
     * which writes synchronously before returning.
     */
    static int getIntPref(Context context, String name, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(name, def);
    }

    static void setIntPref(Context context, String name, int value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt(name, value);
        ed.commit();
    }

    static String getStringPref(Context context, String name, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, def);
    }

    static void setStringPref(Context context, String name, String value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(name, value);
        ed.commit();
    }

    static void removePref(Context context, String name) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.remove(name);
        ed.commit();
    }


    /**
     * The window must have requested FEATURE_INDETERMINATE_PROGRESS before its content was set, or
     * these setFeatureInt calls have no visible effect.
     */
    public static void setSpinnerState(Activity activity, boolean state) {
        if (state) {
            // Switch the progress to indeterminate mode, then show it
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_INDETERMINATE_ON);
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_ON);
        } else {
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_OFF);
        }
    }

    /**
     * Shows a fixed, non-cancelable authentication-error dialog; its OK listener does nothing, so
     * pressing the button only closes the dialog.
     */
    public static void showErrorDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.error_title)
                .setMessage(R.string.msg_error_authentication)
                .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Returns null for a null stream or a read error, which is printed. The stream is not closed
     * here.
     */
    public static byte[] readFromStream(InputStream in) {
        if (in == null) {
            return null;
        }

        // Reads 1024 bytes at a time into an output buffer that starts at 2048 bytes and grows as
        // needed.
        byte[] buffer = new byte[1024];

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(2048);
        try {
            while (true) {
                int read = in.read(buffer);
                if (read == -1) break;
                byteOutputStream.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            return null;
        }
        return byteOutputStream.toByteArray();
    }

    /**
     * Builds a vnd.youtube: URI from the id; it goes either to the in-app YoutubeView through an
     * explicit intent or to any app handling ACTION_VIEW. Both intents also carry the id as the
     * VIDEO_ID extra. When no activity matches, a toast is shown instead.
     */
    public static void launchPlayYouTubeActivity(Context context, String videoId, boolean useYoutubeView) {
        try {
            Uri uri = Uri.parse("vnd.youtube:" + videoId);
            Intent intent;
            if (useYoutubeView) {
                intent = new Intent(context, YoutubeView.class);
                intent.setData(uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            intent.putExtra("VIDEO_ID", videoId);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.msg_error_noyoutubeplayer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calculate and return time elapsed from some given date to current(now) date
     *
     * @param published_date date represented by corresponding DateTime object
     * @return time elapsed time string
     */
    public static String getBeforeTimeString(Context context, DateTime published_date) {
        if (published_date == null) {
            return "";
        }

        // The elapsed time is whole seconds, truncated, between now and the DateTime's millisecond
        // value.
        Date now = new Date();
        long seconds = (now.getTime() - published_date.getValue()) / 1000;

        String time_string;
        // Each bucket divides by its own unit, with 30-day months and 365-day years. For 90000
        // seconds (25 hours) the hour test fails, so days = 1; for 8 days the result is 1 week,
        // and 29 days still gives 4 weeks.
        if (seconds < 60) {
            time_string = String.format(context.getString(R.string.secondago), seconds);
        } else if (seconds < 60 * 60) {
            long minutes = seconds / 60;
            time_string = String.format(context.getString(R.string.minuteago), minutes);
        } else if (seconds < 60 * 60 * 24) {
            long hours = seconds / (60 * 60);
            time_string = String.format(context.getString(R.string.hourago), hours);
        } else if (seconds < 60 * 60 * 24 * 7) {
            long days = seconds / (60 * 60 * 24);
            time_string = String.format(context.getString(R.string.dayago), days);
        } else if (seconds < 60 * 60 * 24 * 30) {
            long weeks = seconds / (60 * 60 * 24 * 7);
            time_string = String.format(context.getString(R.string.weekago), weeks);
        } else if (seconds < 60 * 60 * 24 * 365) {
            long months = seconds / (60 * 60 * 24 * 30);
            time_string = String.format(context.getString(R.string.monthago), months);
        } else {
            long years = seconds / (60 * 60 * 24 * 365);
            time_string = String.format(context.getString(R.string.yearago), years);
        }
        return time_string;
    }

    /**
     * True below seven days, the same point at which getBeforeTimeString switches from days to
     * weeks; a null date counts as not new.
     */
    public static boolean isNew(DateTime published_date) {
        if (published_date == null) {
            return false;
        }

        Date now = new Date();
        long seconds = (now.getTime() - published_date.getValue()) / 1000;

        return seconds < (60 * 60 * 24 * 7);
    }

    /**
     * Scales by the display density; on a density-2.0 screen 16 dip becomes 32 pixels.
     */
    public static float convertDipToPixel(Context context, float dip) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
        return pixel;
    }

    interface OnUpdateStatusCb {
        void onUpdateStatus();
    }

    ;
    /**
     * Holds a single callback; each setOnUpdateStatusCb call replaces the previous one, and null
     * clears it.
     */
    static private OnUpdateStatusCb mStatusCb = null;

    public static void setOnUpdateStatusCb(OnUpdateStatusCb statusCb) {
        mStatusCb = statusCb;
    }

    /**
     * Inflates the status layout with no parent, starts it in loading mode and adds it as a footer
     * of the list, returning it so callers can switch its mode later.
     */
    public static View addStatusView(Context context, ListView listView) {
        LayoutInflater inflateService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflateService.inflate(R.layout.status, null);

        setStatusViewMode(view, 0);

        listView.addFooterView(view);
        return view;
    }

    /**
     * Zero means loading (text, spinner); any other value means a network error (error text, icon,
     * retry button). It expects the view to hold the msg_text, error_icon, progressbar and
     * btn_retry children.
     */
    public static void setStatusViewMode(View view, int error) {
        if (error == 0) {
            ((TextView) view.findViewById(R.id.msg_text)).setText(R.string.loading);
            ((ImageView) view.findViewById(R.id.error_icon)).setVisibility(View.GONE);
            ((ProgressBar) view.findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.btn_retry)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.msg_text)).setText(R.string.msg_error_network);
            ((ImageView) view.findViewById(R.id.error_icon)).setVisibility(View.VISIBLE);
            ((ProgressBar) view.findViewById(R.id.progressbar)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn_retry)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether VideoView has a public setStereoView(boolean) method. Success is cached, but
     * a failed lookup is not, so each call on a device without it repeats the reflection.
     */
    public static boolean is3DDevice() {
        if (mSetStereoView != null) {
            return true;
        }
        try {
            mSetStereoView = VideoView.class.getMethod("setStereoView", new Class[]{boolean.class});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing on devices without the method; exceptions thrown by the reflective call are
     * discarded.
     */
    public static void setStereoView(VideoView view, boolean view3D) {
        if (!is3DDevice()) {
            return;
        }
        try {
            mSetStereoView.invoke(view, new Boolean(view3D));
        } catch (Exception e) {
        }
    }

    /**
     * Clears every saved search query for the suggestion provider with this authority.
     */
    public static void removeSearchHistory(Context context) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                "com.zaldeno.movieview.MySuggestionProvider", 1);
        suggestions.clearHistory();
    }

    /**
     * Reports true while Wi-Fi is connected or still connecting; a null context, service or
     * network info gives false.
     */
    public static boolean isWIFIConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null) {
                    return wifiNetworkInfo.isConnectedOrConnecting();
                }
            }
        }
        return false;
    }

    /**
     * Prefix for category keys in the youtubeprefs file: category id "10" is stored under
     * "category10".
     */
    public static final String KEY_EDIT_CATEGORY = "category";

    /**
     * The Data API client; its root comes from the system property youtube.api.root when set.
     */
    private static YouTube getYouTube() {
        // A new client is built on each call, with no request initializer, so requests rely on the
        // API key set by the callers below.
        return new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, null)
                .setRootUrl(System.getProperty("youtube.api.root", "https://www.googleapis.com/"))
                .setApplicationName(YouTubeConstants.clientId).build();
    }

    /**
     * Asks for the id and snippet parts and limits results to videos; the caller still sets the
     * query and any paging before executing.
     */
    public static YouTube.Search.List getYouTubeSearch() throws IOException {
        YouTube.Search.List search = getYouTube().search().list(Arrays.asList("id", "snippet"));
        search.setKey(YouTubeConstants.apiKey);
        search.setType(Arrays.asList("video"));
        return search;
    }

    /**
     * Asks for id, snippet and contentDetails; the caller still sets which video ids to fetch.
     */
    public static YouTube.Videos.List getYouTubeVideos() throws IOException {
        YouTube.Videos.List videos = getYouTube().videos().list(Arrays.asList("id", "snippet", "contentDetails"));
        videos.setKey(YouTubeConstants.apiKey);
        return videos;
    }

    /**
     * Category id to label in the locale's language; null when the list can't be read.
     */
    public static HashMap<String, String> getCategories(Locale locale) {
        try {
            // Only the language code (for example "en" from en_US) is passed on. Exceptions other
            // than these two propagate to the caller.
            return Categories.executeGet(locale.getLanguage());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entries are added to what is already stored; ids not in this map keep any older label. A
     * null map throws.
     */
    public static void saveYouTubeCategories(Context context, HashMap<String, String> categories) {
        SharedPreferences.Editor ed = context.getSharedPreferences(YouTubeConstants.PREFERENCES_YOUTUBE,
                Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> category : categories.entrySet()) {
            ed.putString(KEY_EDIT_CATEGORY + category.getKey(), category.getValue());
        }
        ed.commit();
    }

    public static void removeYouTubeCategories(Context context) {
        SharedPreferences sp = context.getSharedPreferences(YouTubeConstants.PREFERENCES_YOUTUBE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Removes every key in the file that begins with "category", whichever method wrote it.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(KEY_EDIT_CATEGORY)) {
                ed.remove(key);
            }
        }
        ed.commit();
    }
}
