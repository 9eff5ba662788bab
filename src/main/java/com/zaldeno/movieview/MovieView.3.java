package com.zaldeno.movieview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import com.zaldeno.htmlparser.CaptionManager;

/**
 * Full-screen video player activity: it resolves the intent's URI against the media store, loads
 * saved settings and captions, and optionally resumes from a bookmark.
 */
public class MovieView extends Activity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG;
    private VideoViewEx mVideoView;

    private CaptionManager mSmi;

    private boolean mStartPlay = false;
    private boolean mPlayingWhenLocked = false;
    private boolean mbForRightHands = false;
    private boolean mbReverseVolume = false;
    private boolean mbUseLongClick = false;
    private TextView mTitle;
    private boolean mTouchLockStatus = false;
    private float mCaptionSize = 14;
    private int mCheckLoacal = 0;
    private int mCaptionPos = 0;
    private int mCaptionAbove = -1;
    private String mDefaultCaptionColor = "FFFFFFFF";
    private boolean mbUseRotate = false;
    private boolean mbUseRortrait = false;
    private boolean mFinishOnCompletion;
    private String mLastPlayFile = null;
    private boolean mbAutoPause = false;
    private int mbAspectMode = 0;
    private boolean mbSeekOnDragging = false;
    private int mTouchSlop;
    private int mTouchSlopVDrag;
    private int mTouchSlopVLDrag;
    private int mTouchSlopHDrag;
    private int mMovie_ID=-1;
    private Uri mUri;
    private String DATA = null;
    String TITLE = null;
    private boolean mIsStreaming;
    private long mStartPos = 0;
    private int mScreenwidth;
    private int mScreenheight = 0;
    private boolean mIsYouTube = false;

    /**
     * Reads the intent, finishing the activity if it or its data URI is null. For "file" URIs it
     * looks up the media store id; for other URIs it queries the id, path and title. It then loads
     * settings and writes missing defaults, and starts or resumes playback.
     */
    private void initLayout() {
        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        mUri = intent.getData();

        if (null == mUri) {
            finish();
            return;
        }
        mStartPos = intent.getLongExtra("startpos", 0);

        String scheme = mUri.getScheme();
        DATA = null;
        TITLE = intent.getStringExtra(Intent.EXTRA_TITLE);
        // Only the "file" scheme is compared without regard to case here; the path and last
        // segment become DATA and TITLE, overriding any EXTRA_TITLE.
        if ((scheme != null) && (scheme.compareToIgnoreCase("file") == 0)) {
            // Local file: look up its media store id
            DATA = mUri.getPath();
            TITLE = mUri.getLastPathSegment();

            Cursor cursor = null;
            Uri curi = Uri.parse("content://media/external/video/media");
            String movieColumns[] = { MediaStore.Video.Media._ID };
            String selection;
            String selArgs[];
            // The media store may record a path with or without the "/mnt" prefix, so a path
            // lacking it is matched both as given and with "/mnt" prepended; a path already under
            // "/mnt" is matched only as given.
            if (DATA.startsWith("/mnt")) {
                selArgs = new String[] { DATA };
                selection = "_data = ?";

            } else {
                selArgs = new String[] { DATA, "/mnt" + DATA };
                selection = "_data = ?  OR _data = ?";

            }
            try {

                cursor = getContentResolver().query(curi, movieColumns, selection, selArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mMovie_ID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    // From here on the file is addressed through its media store id, so mUri no
                    // longer has the "file" scheme once a row is found; with no match, mUri and
                    // mMovie_ID (-1) stay unchanged.
                    mUri = Uri.parse("content://media/external/video/media/" + mMovie_ID);
                }
            } catch (SQLiteException SQLiteEx) {
                Log.e(TAG, "SQLite Exception" + SQLiteEx.toString());
            } catch (IllegalStateException ISEx) {
                Log.e(TAG, "IllegalStateException" + ISEx.toString());
            } catch (IllegalArgumentException IAEx) {
                Log.e(TAG, "IllegalArgumentException" + IAEx.toString());
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Cursor cursor = null;
            String movieColumns[] = { "_id", "_data", "title" };
            try {

                cursor = getContentResolver().query(mUri, movieColumns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Every row overwrites the id, path and title, so if the query returns several
                    // rows the last one wins.
                    do {
                        mMovie_ID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        DATA = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        TITLE = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException SQLiteEx) {
                Log.e(TAG, "SQLite Exception" + SQLiteEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (IllegalStateException ISEx) {
                Log.e(TAG, "IllegalStateException" + ISEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (IllegalArgumentException IAEx) {
                Log.e(TAG, "IllegalArgumentException" + IAEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (UnsupportedOperationException UOEx) {
                Log.e(TAG, "UnsupportedOperationException" + UOEx.toString());
                Log.e(TAG, mUri.toString());
            } catch (SecurityException SEx) {
                Log.e(TAG, "SecurityException" + SEx.toString());
                Log.e(TAG, mUri.toString());
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // An http or rtsp URL counts as YouTube only if DownloadUrlParser recognises it;
        // "vnd.youtube" always does.
        if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
        } else if ("vnd.youtube".equalsIgnoreCase(scheme)) {
            mIsYouTube = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        // A stored value that fails to parse and a key that is missing both give mCheckLoacal 1,
        // yet a missing key is saved as "0", so the next launch reads 0.
        if (prefs.contains("caption_encode")) {
            try {
                mCheckLoacal = Integer
                        .parseInt(prefs.getString("caption_encode", "0")
                        );
            } catch (NumberFormatException e) {
                mCheckLoacal = 1;
            }

        } else {
            mCheckLoacal = 1;
            edit.putString("caption_encode", "0");

        }
        // Streams with no title from the intent or the query fall back to the URL's last path
        // segment.
        if ((TITLE == null) && ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))) {
            TITLE = mUri.getLastPathSegment();
        }

        // ＳＭＩファイル
        mSmi = new CaptionManager();
        // Captions are looked up next to a local path when one is known, otherwise by URL for
        // YouTube and http, never for rtsp.
        if (DATA != null) {
            setCaptionFile(DATA);
        } else if ("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            setCaptionFile(mUri.toString());
        }

        mIsStreaming = false;
        if ("vnd.youtube".equalsIgnoreCase(scheme)) {
            mIsStreaming = true;

        } else if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mIsStreaming = true;
        }

        // The playing checker is scheduled 300 ms out, before any playback call below is made.
        mHandler.postDelayed(mPlayingChecker, 300);
        // The previous "lastfile" is read before it is overwritten with this file's path; DATA may
        // be null for streams, which stores null.
        mLastPlayFile = prefs.getString("lastfile", null);
        edit.putString("lastfile", DATA);
        // resume_ask 1 asks in a dialog, 2 resumes from the bookmark without asking, and any other
        // value starts from the beginning; 2 is also the default when the setting is missing or
        // unparsable.
        int resume_ask = 2;
        if (prefs.contains("ask_resume")) {
            try {
                resume_ask = Integer.parseInt(prefs.getString("ask_resume", "2"));
            } catch (NumberFormatException e) {
                resume_ask = 2;
            }
        } else {

            edit.putString("ask_resume", "2");// 確認しない
        }
        if (!prefs.contains("caption_show")) {

            edit.putBoolean("caption_show", true);
        }
        if (!prefs.contains("caption_ruby")) {

            edit.putBoolean("caption_ruby", true);
        }
        try {
            mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
        } catch (NumberFormatException e) {
            mbAspectMode = 0;
        }
        if (prefs.contains("auto_pause")) {
            mbAutoPause = prefs.getBoolean("auto_pause", false);
        } else {
            mbAutoPause = false;
        }

        if (prefs.contains("seek_move")) {
            mbSeekOnDragging = prefs.getBoolean("seek_move", false);

        } else {
            mbSeekOnDragging = false;
        }
        mTouchLockStatus = prefs.getBoolean("touch_lock", false);
        updateLockButton();
        if (!prefs.contains("caption_size")) {

            edit.putString("caption_size", "20");
        }
        if (!prefs.contains("caption_pos")) {

            edit.putString("caption_pos", "0");
            mCaptionPos = 0;
        } else {
            try {
                mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
            } catch (NumberFormatException e) {
                mCaptionPos = 0;
            }
        }
        if (!prefs.contains("skip_time")) {

            edit.putString("skip_time", "20");
        }
        if (!prefs.contains("skip_method")) {

            edit.putString("skip_method", "0");
        }
        if (!prefs.contains("show_time")) {

            edit.putString("show_time", "3");
        }
        mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF");

        setCaptionPanelPos(mCaptionAbove, mCaptionPos);

        if (prefs.contains("right_handler")) {
            mbForRightHands = prefs.getBoolean("right_handler", false);
        } else {
            mbForRightHands = false;
            edit.putBoolean("right_handler", false);
        }
        swapButton(mbForRightHands);

        if (prefs.contains("reverse_volume")) {
            mbReverseVolume = prefs.getBoolean("reverse_volume", false);
        } else {
            mbReverseVolume = false;
            edit.putBoolean("reverse_volume", false);
        }
        if (prefs.contains("play_on_lock")) {
            mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);
        } else {
            mPlayingWhenLocked = false;
            edit.putBoolean("play_on_lock", false);
        }

        if (prefs.contains("use_long_skip")) {
            mbUseLongClick = prefs.getBoolean("use_long_skip", false);
        } else {
            mbUseLongClick = false;
            edit.putBoolean("use_long_skip", false);
        }
        updateAspect();
        
        try {
            mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopVDrag = 0;
        }
        // Zero means no sensitivity was chosen, so the system touch slop is used and saved back as
        // the setting.
        if (mTouchSlopVDrag == 0) {
            mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();

            edit.putString("vdrag_sensitivity", Integer.toString(mTouchSlopVDrag));
        }

        try {
            mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopVLDrag = 0;
        }

        if (mTouchSlopVLDrag == 0) {
            mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop();
            edit.putString("vleftdrag_sensitivity", Integer.toString(mTouchSlopVLDrag));
        }
        try {
            mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity", "0"));

        } catch (NumberFormatException e) {
            mTouchSlopHDrag = 0;
        }
        if (mTouchSlopHDrag == 0) {
            mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();

            edit.putString("hdrag_sensitivity", Integer.toString(mTouchSlopHDrag));
        }
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The defaults written above are committed before caption_size is read back below, so a
        // first launch reads the stored "20".
        edit.commit();

        try {
            mCaptionSize = Float
                    .parseFloat(prefs.getString("caption_size", "20")
                            );
        } catch (NumberFormatException e) {
            // An unparsable size falls back to 14, not to the stored default of 20.
            mCaptionSize = 14;
        }
        updateCaptionSizeAndColor();

        // 前回の続きから
        Integer bookmark = getBookmark();

        // YouTube playback goes through changeYouTubeUrl instead of setVideoURI; the bookmark
        // position is handed over through mStartPos.
        if (mIsYouTube) {

            if (bookmark != null) {
                if (resume_ask == 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.resume_playing_title);
                    builder.setMessage(String.format(
                            getString(R.string.resume_playing_message),
                            Utils.stringForTime(bookmark))
                            );
                    // Dismissing the resume dialog without choosing closes the player, not just
                    // the dialog.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.resume_playing_resume,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // mStartPos is set before changeYouTubeUrl is called, so
                                    // resuming and restarting differ only in this value.
                                    mStartPos = bookmark;

                                    changeYouTubeUrl(mUri.toString());
                                }
                            });
                    builder.setNegativeButton(R.string.resume_playing_restart,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    changeYouTubeUrl(mUri.toString());
                                }
                            });
                    builder.show();
                } else if (resume_ask == 2) {
                    mStartPos = bookmark;

                    changeYouTubeUrl(mUri.toString());
                } else {

                    changeYouTubeUrl(mUri.toString());
                }
            } else {

                changeYouTubeUrl(mUri.toString());
            }
        } else {
            // The music service is asked to pause before the video is started, so the two never
            // play at once.
            Intent intent2 = new Intent("com.android.music.musicservicecommand");
            intent2.putExtra("command", "pause");

            sendBroadcast(intent2);

            mVideoView.setVideoURI(mUri);
            mVideoView.requestFocus();

            // An explicit "startpos" extra takes precedence over the bookmark and is cleared after
            // use, so the bookmark is not consulted.
            if (mStartPos > 0) {
                seek((int) mStartPos);
                mVideoView.start();
                mStartPos = 0;
                mStartPlay = true;
            } else if (bookmark != null) {
                if (resume_ask == 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.resume_playing_title);
                    builder.setMessage(String.format(
                            getString(R.string.resume_playing_message),
                            Utils.stringForTime(bookmark))
                            );
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.resume_playing_resume,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Resuming rewinds 2000 ms so the user sees a little context,
                                    // e.g. a bookmark of 65000 resumes at 63000; a bookmark of
                                    // 2000 or less is used unchanged so the position never goes
                                    // negative.
                                    resumePlay(bookmark > 2000 ? bookmark - 2000 : bookmark);
                                }
                            });
                    builder.setNegativeButton(R.string.resume_playing_restart,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mVideoView.start();
                                    mStartPlay = true;
                                }
                            });
                    builder.show();
                } else if (resume_ask == 2) {
                    // Same 2000 ms rewind as the dialog's resume choice.
                    resumePlay(bookmark > 2000 ? bookmark - 2000 : bookmark);
                } else {
                    mVideoView.start();
                    mStartPlay = true;
                }
            } else {
                mVideoView.start();
                mStartPlay = true;
            }
        }
        // The screen size is recorded only after playback has been set up.
        Display disp = getWindowManager().getDefaultDisplay();
        mScreenwidth = disp.getWidth();
        mScreenheight = disp.getHeight();

        setMovieTitle(TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);

        setContentView(R.layout.movie_view);

        initControllerView();
        // Without read permission, initLayout is deferred until onRequestPermissionsResult; the
        // request code 9 must match the one checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                shouldShowRequestPermissionRationale(permission);
                // 权限请求
                requestPermissions(new String[] { permission }, 9);
                return;
            }
        }
        initLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, an empty result or any other request code shows a message when possible and
        // closes the player, since nothing has been loaded.
        if (requestCode == 9 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLayout();
        } else {

            if (permissions.length > 0) {
                Toast.makeText(this, String.format(getString(R.string.permission_requre), permissions[0]), Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }


    private void setMovieTitle(String str) {
        if (mTitle != null) {
            mTitle.setText(str);
        }

    }

    /**
     * Sensor-driven rotation applies only when enabled and on Gingerbread or later; mbUseRortrait
     * then allows portrait as well. Otherwise the screen is fixed to landscape.
     */
    private void setScreenOrientation() {
        if (mbUseRotate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mbUseRortrait) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            }
        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
