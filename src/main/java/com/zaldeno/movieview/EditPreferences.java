/*
 * Builds the player's settings screen from an XML preference layout and keeps each list
 * preference's summary in step with the value stored in shared preferences. onCreate finds the
 * widgets by key, seeds checkboxes, and enables or fills some items from the launching intent.
 * onResume refreshes every summary through the update methods and only then registers this
 * activity as a change listener, which onPause removes, so edits while visible go through
 * onSharedPreferenceChanged to the same methods. Static helpers show the update notice on a
 * version change or on request and confirm history removal; two preferences route their clicks
 * here.
 */
package com.zaldeno.movieview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.bolero.ui.Analytics;
import com.bolero.ui.CaptionPosPreference;
import com.bolero.ui.SeekBarPreference;
import com.bolero.ui.SensitivityPreference;
import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;
import com.zaldeno.movielist.Util;

public class EditPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, 
																	Preference.OnPreferenceClickListener {
	private static final String TAG = "EditPreferences";

	/**
	 * Default caption colour, matched case-insensitively against the colour value array in
	 * colorChanged and used when no colour is stored.
	 */
	public static final String DEFAULT_CAPTION_COLOR = "FFFFFFFF";
	/**
	 * Default for the dictionary mode setting, used when the key is absent and matched against the
	 * dictionary value array.
	 */
	public static final String DEFAULT_DICTIONARY_URL = "http://m.endic.naver.com/search.nhn?query="; 
	/**
	 * Default caption size as stored text, used both when refreshing on resume and when the size
	 * key changes.
	 */
	public static final String DEFATULT_CPATION_SIZE = "20";
	/**
	 * Keys under which settings live in the default shared preferences; several also name
	 * preferences in the XML layout, so a key change must be made in both places.
	 */
	public static final String KEY_CPATION_SIZE = "caption_size"; 
	public static final String KEY_CPATION_POS = "caption_pos"; 
	public static final String KEY_CPATION_LANG = "caption_lang"; 
	public static final String KEY_CPATION_ENCODE = "caption_encode"; 
	public static final String KEY_CPATION_COLOR = "captioncolor"; 
	public static final String KEY_BURKET_ID = "burketid";
	public static final String KEY_BRIGHTNESS = "brightness";
	public static final String KEY_REPEAT_MODE = "repeatmode"; 
	public static final String KEY_SEEKONDRAGGING = "seek_move"; 
	public static final String KEY_SKIP_TIME = "skip_time"; 
	public static final String KEY_SKIP_METHOD = "skip_method"; 
	public static final String KEY_SHOW_TIME = "show_time"; 
	public static final String KEY_HIDE_NAVIBAR = "hide_navi"; 
	public static final String KEY_USE_ROTATE = "rotate_on"; 
	public static final String KEY_USE_PORTRAIT = "use_portrait"; 
	public static final String KEY_DICTIONARY_MODE = "dictionarymode";
	public static final String KEY_WORDSORD = "wordsort";
	public static final String KEY_TOUCH_LOCK = "touch_lock";
	public static final String KEY_LAST_PLAY_FILE = "lastfile";
	public static final String KEY_FROM = "call_from";
	public static final String KEY_ABREPEAT_MODE = "abrepeatmode";
	public static final String KEY_ABREPEAT_A = "abrepeatmode_a";
	public static final String KEY_ABREPEAT_B = "abrepeatmode_b";
	public static final String KEY_CPATION_SHOW = "caption_show";
	public static final String KEY_CPATION_RUBY = "caption_ruby";
	public static final String KEY_LAST_PATH = "lastpath";
	public static final String KEY_LASTCAPTION_PATH = "lastcaptionpath";
	public static final String KEY_DRAG_SENSITIVITY = "vdrag_sensitivity";
	public static final String KEY_VLDRAG_SENSITIVITY = "vleftdrag_sensitivity";
	public static final String KEY_HDRAG_SENSITIVITY = "hdrag_sensitivity";
	public static final String KEY_PLAY_ON_LOCK = "play_on_lock";
	public static final String KEY_CLICK_LIST = "click_list_method";
	public static final String KEY_CLICK_WORDLIST = "click_wordlist";
	public static final String KEY_LONGCLICK_METHOD = "longclick_key";
	public static final String KEY_VDRAG_METHOD = "vdrag_method";
	public static final String KEY_VLEFTDRAG_METHOD = "vleftdrag_method";
	public static final String KEY_HDRAG_METHOD = "hdrag_method";
	public static final String KEY_USELONG_SKIP = "use_long_skip";
	public static final String KEY_REMOVE_HISTORY = "delete_history";
	public static final String KEY_REMOVE_CAPTION = "delete_caption";
	public static final String KEY_SHOW_HIDDEN = "show_hidden";
    public static final String KEY_AUTO_SYNC = "auto_sync";
    public static final String KEY_AUTO_PAUSE = "auto_pause";
	public static final String KEY_AUTO_BRIGHTNESS = "auto_brightness";

    /**
     * Keys for settings of the online video feature, declared here so other classes can share the
     * names.
     */
    public static final String KEY_YOUTUBE_LAST_3D = "key_youtube_last_3d";
	public static final String KEY_YOUTUBE_USE_LAST = "key_youtube_use_last";
	public static final String KEY_YOUTUBE_LAST_RESOLUTION = "key_youtube_last_resolution";

	public static final String KEY_LIST_SORT = "list_sort";
	public static final String KEY_SHOW_REMAIN = "show_remain"; 
	public static final String KEY_ASPECT_MODE = "aspect_mode2";
	/**
	 * A default value for skip time, not a key; onSharedPreferenceChanged falls back to it, while
	 * onResume uses the same literal "20".
	 */
	public static final String KEY_SKIP_TIME_DEFAULT = "20";
	public static final String KEY_VIEW_MODE = "list_view_mode";
	public static final String KEY_ASK_RESUME = "ask_resume";
	public static final String KEY_RIGHT_HANDLER = "right_handler";
	public static final String KEY_APP_VERSION = "package_version";
	public static final String KEY_REVERSE_VOLUME = "reverse_volume";
	

	/**
	 * Caption language value that stands for all languages, shown when no language has been
	 * stored.
	 */
	public static final String CAPTION_ALL = "ALL";
	/**
	 * Bounds for the caption size and caption position values.
	 */
	public static final int CAPTION_SIZE_MIN = 14;
	public static final int CAPTION_SIZE_MAX = 60;
	public static final int CAPTION_POS_MAX = 100;

	/**
	 * Repeat mode codes; updateRepeatMode treats any parsed value outside REPEAT_NONE to
	 * REPEAT_ALL as REPEAT_NONE when choosing the title.
	 */
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_ONE = 1;
	public static final int REPEAT_NEXT = 2;
	public static final int REPEAT_RANDOM = 3;
	public static final int REPEAT_ALL = 4;

	/**
	 * Skip method codes for the skip method setting.
	 */
	public static final int SKIP_METHOD_TIME = 0;
	public static final int SKIP_METHOD_CAPTION = 1;
	
	/**
	 * List view mode codes; only LIST_MODE_FOLDER enables the show-hidden checkbox in
	 * updateListViewMode.
	 */
	public static final int LIST_MODE_DB = 0;
	public static final int LIST_MODE_FLAT_FOLDER = 1;
	public static final int LIST_MODE_FOLDER = 2;

	/**
	 * Codes for actions a vertical or horizontal drag can trigger.
	 */
	public static final int VDRAG_METHOD_NONE = 0;
	public static final int VDRAG_METHOD_VOLUME = 1;
	public static final int VDRAG_METHOD_BRIGHT = 2;
	public static final int VDRAG_METHOD_PREVNEXT = 3;
	public static final int VDRAG_METHOD_SYNC = 4;
	public static final int VDRAG_METHOD_SEEK = 5;
	public static final int VDRAG_METHOD_PAUSE = 6;
	public static final int VDRAG_METHOD_DIC = 7;

	/**
	 * Codes for actions a long click can trigger.
	 */
	public static final int LONGCLICK_METHOD_NONE = 0;
	public static final int LONGCLICK_METHOD_DIC = 1;
	public static final int LONGCLICK_METHOD_PLAY = 2;
	public static final int LONGCLICK_METHOD_LOCK = 3;

	/**
	 * Caption widgets found by key on the preference screen in onCreate; the update methods check
	 * most of them for null before use.
	 */
	private SeekBarPreference mCaptionSize;
	private CaptionPosPreference mCaptionPos;
	private ListPreference mCaptionLang ;
	private ListPreference mCaptionEncode;
	private ListPreference mCaptionColor;
	private CheckBoxPreference mShowCaption;
	private CheckBoxPreference mCaptionRuby;
	private CheckBoxPreference mDeleteSubtitle;
	
	/**
	 * Playback, gesture, list and maintenance widgets; each drag method list is paired with a
	 * sensitivity widget that it enables or disables.
	 */
	private ListPreference mRepeatMode ;
	private ListPreference mContinueMode ;
	private ListPreference mSkipTime ;
	private ListPreference mSkipMethod ;
	private ListPreference mShowTime;
	private CheckBoxPreference mHideNavi;
	private CheckBoxPreference mScreenRotate;
	private CheckBoxPreference mScreenPortrait;
	private CheckBoxPreference mShowHidden;
	private ListPreference mDicMode;
	private ListPreference mAskResumeMode;
	private ListPreference mAspectMode;
	private ListPreference mListClickMethod;
	private ListPreference mWordListClickMethod;
	private ListPreference mLongClickMethod;
	private ListPreference mVerticalDragMethod;
	private ListPreference mVerticalLeftDragMethod;
	private ListPreference mHorizontalDragMethod;
	private SensitivityPreference mSensitivityVdrag;
	private SensitivityPreference mSensitivityVLdrag;
	private SensitivityPreference mSensitivityHdrag;
	private ListPreference mListViewMode;
	private Preference mRemoveHistory;
	private Preference mAppVersion;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be loaded before any findPreference call below, or every lookup returns
		// nothing.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Screen size is read once here to size the caption position widget.
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);

		mCaptionSize = (SeekBarPreference)getPreferenceScreen().findPreference(KEY_CPATION_SIZE);
		mCaptionPos = (CaptionPosPreference)getPreferenceScreen().findPreference(KEY_CPATION_POS);
		if(mCaptionPos != null)
			mCaptionPos.setScreenHeight(display.widthPixels - 20);

		mCaptionLang = (ListPreference)getPreferenceScreen().findPreference(KEY_CPATION_LANG);
		mCaptionEncode = (ListPreference)getPreferenceScreen().findPreference(KEY_CPATION_ENCODE);
		mCaptionColor = (ListPreference)getPreferenceScreen().findPreference(KEY_CPATION_COLOR);
		mRepeatMode = (ListPreference)getPreferenceScreen().findPreference(KEY_REPEAT_MODE);
		mSkipTime = (ListPreference)getPreferenceScreen().findPreference(KEY_SKIP_TIME);
		mSkipMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_SKIP_METHOD);
		mShowTime = (ListPreference)getPreferenceScreen().findPreference(KEY_SHOW_TIME);
		mDicMode = (ListPreference)getPreferenceScreen().findPreference(KEY_DICTIONARY_MODE);
		mAskResumeMode = (ListPreference)getPreferenceScreen().findPreference(KEY_ASK_RESUME);
		mListClickMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_CLICK_LIST);
		mWordListClickMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_CLICK_WORDLIST);
		mLongClickMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_LONGCLICK_METHOD);
		mVerticalDragMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_VDRAG_METHOD);
		mVerticalLeftDragMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_VLEFTDRAG_METHOD);
		mHorizontalDragMethod = (ListPreference)getPreferenceScreen().findPreference(KEY_HDRAG_METHOD);
		mListViewMode = (ListPreference)getPreferenceScreen().findPreference(KEY_VIEW_MODE);
		mAspectMode = (ListPreference)getPreferenceScreen().findPreference(KEY_ASPECT_MODE);
		mAppVersion = getPreferenceScreen().findPreference(KEY_APP_VERSION);
		// Only the version item and the history item get this activity as click listener, so
		// onPreferenceClick sees just these two keys.
		mAppVersion.setOnPreferenceClickListener(this);
		mRemoveHistory = getPreferenceScreen().findPreference(KEY_REMOVE_HISTORY);
		mRemoveHistory.setOnPreferenceClickListener(this);

		// Checkbox values are copied from storage explicitly, with true as the default when a key
		// has never been written.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		mHideNavi = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_HIDE_NAVIBAR);
		if(mHideNavi != null) { 
			if(prefs != null)
				mHideNavi.setChecked(prefs.getBoolean(KEY_HIDE_NAVIBAR, true));
			// Below Ice Cream Sandwich the navigation bar, rotation and portrait options stay
			// visible but cannot be changed.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mHideNavi.setEnabled(false);
			}
		}
		
		mScreenRotate = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_USE_ROTATE);
		if(mScreenRotate != null) { 
			if(prefs != null)
				mScreenRotate.setChecked(prefs.getBoolean(KEY_USE_ROTATE, true));
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mScreenRotate.setEnabled(false);
			}
		}

		mScreenPortrait = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_USE_PORTRAIT);
		if(mScreenPortrait != null) { 
			if(prefs != null)
				mScreenPortrait.setChecked(prefs.getBoolean(KEY_USE_PORTRAIT, true));
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mScreenPortrait.setEnabled(false);
			}
		}

		mShowHidden = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_SHOW_HIDDEN);
		
		mDeleteSubtitle = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_REMOVE_CAPTION);
		if(mDeleteSubtitle != null) { 
			if(prefs != null)
				mDeleteSubtitle.setChecked(prefs.getBoolean(KEY_REMOVE_CAPTION, true));
		}

		mShowCaption = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CPATION_SHOW);
		if(mShowCaption != null) { 
			if(prefs != null)
				mShowCaption.setChecked(prefs.getBoolean(KEY_CPATION_SHOW, true));
		}
		
		mCaptionRuby = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CPATION_RUBY);
		if(mCaptionRuby != null) { 
			if(prefs != null)
				mCaptionRuby.setChecked(prefs.getBoolean(KEY_CPATION_RUBY, true));
		}
		
		// Caption encoding is editable only when the caller passed KEY_FROM equal to
		// MainActivity.TAG, ignoring case; a missing or different extra disables it.
		Intent intent = getIntent();
		String from = intent.getStringExtra(KEY_FROM);
		
		if(from!= null ) {
			if(from.compareToIgnoreCase(MainActivity.TAG) == 0) {
				mCaptionEncode.setEnabled(true);
			}
			else {
				mCaptionEncode.setEnabled(false);
			}
		} else { 
			mCaptionEncode.setEnabled(false);
		}
		
		// The caller may pass the available caption languages as a string array; the same array
		// serves as both labels and values, so the stored value is the label text itself.
		Bundle bundle = intent.getExtras();
		if(bundle != null 
				&& bundle.containsKey(KEY_CPATION_LANG)){
			String[] langs = bundle.getStringArray(KEY_CPATION_LANG);

			if(langs != null) {
				mCaptionLang.setEnabled(true);
				mCaptionLang.setEntries(langs);
				mCaptionLang.setEntryValues(langs);
			}
			else {
				// A key present with a null array, or no key at all, disables the language list.
				mCaptionLang.setEnabled(false);
			}
		}
		else {
			mCaptionLang.setEnabled(false);
		}
		
		mSensitivityVdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_DRAG_SENSITIVITY);
		mSensitivityVLdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_VLDRAG_SENSITIVITY);
		mSensitivityHdrag = (SensitivityPreference)getPreferenceScreen().findPreference(KEY_HDRAG_SENSITIVITY);

		// Fills the version item summary with the installed version name.
		getVersion();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports a screen view every time the screen comes to the foreground, including after
		// returning from another activity.
		Analytics.getInstance(this).sendScreenView("EditPreferences");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes every summary from storage because values may have changed while the screen
		// was away, using the same defaults as the change handler.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		if(prefs != null) {
			updateCaptionSizeTitle(prefs.getString(KEY_CPATION_SIZE, DEFATULT_CPATION_SIZE));
			updateCaptionPos(prefs.getString(KEY_CPATION_POS, "0"));
			if(mCaptionLang != null) {
				String cur = prefs.getString(KEY_CPATION_LANG, CAPTION_ALL);
				// The stored language is pushed into the list even if it is not among the entries
				// supplied by the intent, and its text becomes the summary.
				mCaptionLang.setValue(cur);
				mCaptionLang.setSummary(cur);
			}
			updateCaptionEncode(prefs.getString(KEY_CPATION_ENCODE, "0"));
			updateRepeatMode(prefs.getString(KEY_REPEAT_MODE, "0"));
			updateSkipTime( prefs.getString(KEY_SKIP_TIME, "20"));
			updateSkipMethod( prefs.getString(KEY_SKIP_METHOD, "0"));
			updateShowTime( prefs.getString(KEY_SHOW_TIME, "3"));
			updateDictionary( prefs.getString(KEY_DICTIONARY_MODE, DEFAULT_DICTIONARY_URL));
			updateAskResumMode( prefs.getString(KEY_ASK_RESUME, "2"));
			updateAspectMode( prefs.getString(KEY_ASPECT_MODE, "0"));
			updateListClickMethod( prefs.getString(KEY_CLICK_LIST, "0"));
			updateWordListClickMethod( prefs.getString(KEY_CLICK_WORDLIST, "1"));
			updateLongClickMethod( prefs.getString(KEY_LONGCLICK_METHOD, "0"));
			updateVerticalDragMethod( prefs.getString(KEY_VDRAG_METHOD, "0"));
			updateVerticalLeftDragMethod( prefs.getString(KEY_VLEFTDRAG_METHOD, "0"));
			updateHorizontalDragMethod( prefs.getString(KEY_HDRAG_METHOD, "0"));
			updateListViewMode( prefs.getString(KEY_VIEW_MODE, "1"));
			updateSensitivityTitle(mSensitivityVdrag, prefs.getString(KEY_DRAG_SENSITIVITY, "20"));
			updateSensitivityTitle(mSensitivityVLdrag, prefs.getString(KEY_VLDRAG_SENSITIVITY, "20"));
			updateSensitivityTitle(mSensitivityHdrag, prefs.getString(KEY_HDRAG_SENSITIVITY, "20"));
			
			// Colour is refreshed last among the summaries; colorChanged matches it against the
			// known colour list.
			String captionColor = prefs.getString(KEY_CPATION_COLOR, DEFAULT_CAPTION_COLOR);
			colorChanged(captionColor);
		}

		// Registration comes after the refresh so the setValue calls above, which write to
		// storage, do not re-enter onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registration in onResume; without it the listener would keep running against
		// a paused screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Dispatches on the changed key to the same update method onResume uses, with matching
		// defaults so a removed key shows the same fallback; keys not listed, such as the
		// checkboxes, get no summary refresh here.
		if( key.equals(KEY_CPATION_SIZE) ) {
			String param = sharedPreferences.getString(KEY_CPATION_SIZE, DEFATULT_CPATION_SIZE);
			updateCaptionSizeTitle(param);
		}
		else if( key.equals(KEY_CPATION_POS) ) {
			if(mCaptionPos != null) {
				String param = sharedPreferences.getString(KEY_CPATION_POS, "0");
				updateCaptionPos(param);
			}
		}
		else if( key.equals(KEY_CPATION_LANG) ) {
			// Only the summary is set, since the list widget already holds the value the user just
			// picked.
			if(mCaptionLang != null) {
				String param = sharedPreferences.getString(KEY_CPATION_LANG, CAPTION_ALL);
				mCaptionLang.setSummary(param);
			}
		}
		else if( key.equals(KEY_CPATION_ENCODE) ) {
			String param = sharedPreferences.getString(KEY_CPATION_ENCODE, "0");
			updateCaptionEncode(param);
		}
		else if( key.equals(KEY_CPATION_COLOR) ) {
			String param = sharedPreferences.getString(KEY_CPATION_COLOR, DEFAULT_CAPTION_COLOR);
			colorChanged(param);
		}
		else if( key.equals(KEY_SKIP_TIME) ) {
			String param = sharedPreferences.getString(KEY_SKIP_TIME, KEY_SKIP_TIME_DEFAULT);
			updateSkipTime(param);
		}
		else if( key.equals(KEY_SKIP_METHOD) ) {
			String param = sharedPreferences.getString(KEY_SKIP_METHOD, "0");
			updateSkipMethod(param);
		}
		else if( key.equals(KEY_SHOW_TIME) ) {
			String param = sharedPreferences.getString(KEY_SHOW_TIME, "3");
			updateShowTime(param);
		}
		else if( key.equals(KEY_ASPECT_MODE) ) {
			String param = sharedPreferences.getString(KEY_ASPECT_MODE, "0");
			updateAspectMode(param);
		}
		else if( key.equals(KEY_REPEAT_MODE) ) {
			if(mRepeatMode != null) {
				String param = sharedPreferences.getString(KEY_REPEAT_MODE, "0");
				updateRepeatMode(param);
			}
		}
		else if (key.equals(KEY_DICTIONARY_MODE)) {
			String param = sharedPreferences.getString(KEY_DICTIONARY_MODE, DEFAULT_DICTIONARY_URL);
			updateDictionary(param);
		}
		else if (key.equals(KEY_ASK_RESUME)) {
			String param = sharedPreferences.getString(KEY_ASK_RESUME, "2");
			updateAskResumMode(param);
		}
		else if (key.equals(KEY_LONGCLICK_METHOD)) {
			String param = sharedPreferences.getString(KEY_LONGCLICK_METHOD, "0");
			updateLongClickMethod(param);
		}
		else if (key.equals(KEY_VDRAG_METHOD)) {
			String param = sharedPreferences.getString(KEY_VDRAG_METHOD, "0");
			updateVerticalDragMethod(param);
		}
		else if (key.equals(KEY_VLEFTDRAG_METHOD)) {
			String param = sharedPreferences.getString(KEY_VLEFTDRAG_METHOD, "0");
			updateVerticalLeftDragMethod(param);
		}
		else if (key.equals(KEY_HDRAG_METHOD)) {
			String param = sharedPreferences.getString(KEY_HDRAG_METHOD, "0");
			updateHorizontalDragMethod(param);
		}
		else if( key.equals(KEY_CLICK_LIST) ) {
			String param = sharedPreferences.getString(KEY_CLICK_LIST, "0");
			updateListClickMethod(param);
		}
		else if( key.equals(KEY_CLICK_WORDLIST) ) {
			String param = sharedPreferences.getString(KEY_CLICK_WORDLIST, "1");
			updateWordListClickMethod(param);
		}
		else if( key.equals(KEY_VIEW_MODE) ) {
			String param = sharedPreferences.getString(KEY_VIEW_MODE, "1");
			updateListViewMode(param);
		}
		else if( key.equals(KEY_DRAG_SENSITIVITY) ) {
			String param = sharedPreferences.getString(KEY_DRAG_SENSITIVITY, "20");
			updateSensitivityTitle(mSensitivityVdrag, param);
		}
		else if( key.equals(KEY_VLDRAG_SENSITIVITY) ) {
			String param = sharedPreferences.getString(KEY_VLDRAG_SENSITIVITY, "20");
			updateSensitivityTitle(mSensitivityVLdrag, param);
		}
		else if( key.equals(KEY_HDRAG_SENSITIVITY) ) {
			String param = sharedPreferences.getString(KEY_HDRAG_SENSITIVITY, "20");
			updateSensitivityTitle(mSensitivityHdrag, param);
		}
	}
	
	private void updateCaptionSizeTitle(String text)
	{
		// The summary is a format string from resources with the raw stored size inserted, for
		// example "20" with the default.
		if(mCaptionSize == null) return;
		
		String msg = String.format(getResources().getString(R.string.setting_caption_size_desc),text);
		mCaptionSize.setSummary(msg);
	}

	private void updateCaptionPos(String text)
	{
		if(mCaptionPos == null) return;
		
		String msg = String.format(getResources().getString(R.string.setting_caption_pos_desc),text);
		mCaptionPos.setSummary(msg);
	}

	/**
	 * Parses text as an integer, so non-numeric text throws NumberFormatException; out-of-range
	 * numbers such as "7" show the title at REPEAT_NONE while the value is still set to "7".
	 */
	private void updateRepeatMode(String text)
	{
		if(mRepeatMode == null) return;
		
		Resources res = getResources();
		String[] titles = res.getStringArray(R.array.repeat_titles);
		int cur = Integer.parseInt(text);
		if(cur < REPEAT_NONE || cur > REPEAT_ALL) cur = REPEAT_NONE;
		mRepeatMode.setValue(text);
		mRepeatMode.setSummary(titles[cur]);
	}

	/**
	 * The stored id is parsed and used directly as an index into the title array, so it must be a
	 * number within that array's bounds.
	 */
	private void updateListViewMode(String id) {
		if(mListViewMode == null) return;
		Resources res = getResources();
		String[] titles = res.getStringArray(R.array.view_mode_titles);
		int cur = Integer.parseInt(id);

		mListViewMode.setValue(id);
		mListViewMode.setSummary(titles[cur]);

		// Hidden files can only be toggled in folder mode; every other mode disables the checkbox.
		if(mShowHidden != null) {
			if(cur == LIST_MODE_FOLDER)
				mShowHidden.setEnabled(true);
			else
				mShowHidden.setEnabled(false);
		}
	}

	/**
	 * Linear case-insensitive search of the colour values; on a match the summary uses that
	 * colour's title, otherwise it uses the raw value with a "#" prefix, so "ff00ff00" absent from
	 * the list appears as "#ff00ff00".
	 */
	private void colorChanged(String color) {
		Resources res = getResources();
		String[] colors = res.getStringArray(R.array.caption_color_values);
		String[] titles = res.getStringArray(R.array.caption_color_titles);

		int cur;
		for(cur = 0 ; cur < colors.length ; cur++) {
			if(colors[cur].compareToIgnoreCase(color) == 0) {
				break;
			}
		}
		
		if(cur < colors.length) {				
			mCaptionColor.setValue(color);
			String msg = String.format(getString(R.string.caption_color_message), titles[cur]);
			mCaptionColor.setSummary(msg);
		}
		else {
			String msg = String.format(getString(R.string.caption_color_message), "#" + color);
			mCaptionColor.setValue(color);
			mCaptionColor.setSummary(msg);
		}
	}
	
	public void continueChanged(String id) {
		int cur = Integer.parseInt(id);
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.continue_key_titles);
		mContinueMode.setValue(id);
		mContinueMode.setSummary(values[cur]);
	}

	/**
	 * Looks up the stored value among the skip time values ignoring case; the value is kept either
	 * way, and the summary shows the matching title or, when nothing matches, the raw value, so
	 * "45" absent from the list is shown as "45".
	 */
	private void updateSkipTime(String id) {
		if(mSkipTime == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.skiptime_key_values);
		String[] titles = res.getStringArray(R.array.skiptime_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		mSkipTime.setValue(id);
		if(cur < values.length) {
			String msg = String.format(getString(R.string.skiptime_key_desc), titles[cur]);
			mSkipTime.setSummary(msg);
		}
		else {
			String msg = String.format(getString(R.string.skiptime_key_desc), id);
			mSkipTime.setSummary(msg);
		}
	}
	
	/**
	 * Same lookup as updateSkipTime, over the skip method arrays: matched values show their title,
	 * unmatched ones their raw text.
	 */
	private void updateSkipMethod(String id) {
		if(mSkipMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.skipmethod_key_values);
		String[] titles = res.getStringArray(R.array.skipmethod_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		mSkipMethod.setValue(id);
		if(cur < values.length) {
			String msg = String.format(getString(R.string.skipmethod_key_desc), titles[cur]);
			mSkipMethod.setSummary(msg);
		}
		else {
			String msg = String.format(getString(R.string.skipmethod_key_desc), id);
			mSkipMethod.setSummary(msg);
		}
	}

	/**
	 * Same lookup as updateSkipTime, over the show time arrays; the default passed in is "3".
	 */
	private void updateShowTime(String time) {
		if(mShowTime == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.showtime_key_values);
		String[] titles = res.getStringArray(R.array.showtime_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(time) == 0) {
				break;
			}
		}
		
		mShowTime.setValue(time);
		if(cur < values.length) {
			String msg = String.format(getString(R.string.showtime_key_desc), titles[cur]);
			mShowTime.setSummary(msg);
		}
		else {
			String msg = String.format(getString(R.string.showtime_key_desc), time);
			mShowTime.setSummary(msg);
		}
	}
	
	/**
	 * Same lookup over the dictionary arrays; the stored value may be any string, which is shown
	 * as-is when it is not one of the listed values.
	 */
	private void updateDictionary(String id) {
		if(mDicMode == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.dictionary_values);
		String[] titles = res.getStringArray(R.array.dictionary_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		mDicMode.setValue(id);
		if(cur < values.length) {
			String msg = String.format(getString(R.string.dictionary_desc), titles[cur]);
			mDicMode.setSummary(msg);
		}
		else {
			String msg = String.format(getString(R.string.dictionary_desc), id);
			mDicMode.setSummary(msg);
		}
	}

	/**
	 * Unlike the skip and time methods, an unmatched value is replaced by the second entry of the
	 * value list, and setValue writes that replacement back to storage; the summary is the bare
	 * title with no format string.
	 */
	private void updateAskResumMode(String id) {
		if(mAskResumeMode == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.ask_resume_values);
		String[] titles = res.getStringArray(R.array.ask_resume_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mAskResumeMode.setValue(id);
		String msg = titles[cur];
		mAskResumeMode.setSummary(msg);
	}

	/**
	 * Same replace-on-miss rule as updateAskResumMode: an unknown stored aspect value becomes
	 * values[1] and is persisted through setValue.
	 */
	private void updateAspectMode(String id) {
		if(mAspectMode == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.aspect_mode_values);
		String[] titles = res.getStringArray(R.array.aspect_mode_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mAspectMode.setValue(id);
		String msg = titles[cur];
		mAspectMode.setSummary(msg);
	}

	/**
	 * Same replace-on-miss rule for caption encoding; this runs even when onCreate disabled the
	 * list, so the summary still reflects storage.
	 */
	private void updateCaptionEncode(String id) {
		if(mCaptionEncode == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.caption_encode_values);
		String[] titles = res.getStringArray(R.array.caption_encode_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mCaptionEncode.setValue(id);
		String msg = titles[cur];
		mCaptionEncode.setSummary(msg);
	}
	
	/**
	 * Same replace-on-miss rule over the list click arrays.
	 */
	private void updateListClickMethod(String id) {
		if(mListClickMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.listclick_key_values);
		String[] titles = res.getStringArray(R.array.listclick_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mListClickMethod.setValue(id);
		String msg = titles[cur];
		mListClickMethod.setSummary(msg);
	}
	
	/**
	 * Same replace-on-miss rule over the word list click arrays; the default passed in is "1".
	 */
	private void updateWordListClickMethod(String id) {
		if(mWordListClickMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.wordlistclick_key_values);
		String[] titles = res.getStringArray(R.array.wordlistclick_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mWordListClickMethod.setValue(id);
		String msg = titles[cur];
		mWordListClickMethod.setSummary(msg);
	}
	
	/**
	 * Same replace-on-miss rule over the long click arrays.
	 */
	private void updateLongClickMethod(String id) {
		if(mLongClickMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.longclick_key_values);
		String[] titles = res.getStringArray(R.array.longclick_key_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mLongClickMethod.setValue(id);
		String msg = titles[cur];
		mLongClickMethod.setSummary(msg);
	}
	
	/**
	 * Same replace-on-miss rule; in addition, the first entry of the drag value list disables the
	 * vertical drag sensitivity widget and any other entry enables it.
	 */
	private void updateVerticalDragMethod(String id) {
		if(mVerticalDragMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.vdrag_method_values);
		String[] titles = res.getStringArray(R.array.vdrag_method_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mVerticalDragMethod.setValue(id);
		String msg = titles[cur];
		mVerticalDragMethod.setSummary(msg);
		
		if(cur == 0) {
			if(mSensitivityVdrag != null)
				mSensitivityVdrag.setEnabled(false);
		}
		else {
			if(mSensitivityVdrag != null)
				mSensitivityVdrag.setEnabled(true);
		}
	}
	
	/**
	 * Uses the same value and title arrays as the vertical drag list, with its own widget and its
	 * own sensitivity control.
	 */
	private void updateVerticalLeftDragMethod(String id) {
		if(mVerticalLeftDragMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.vdrag_method_values);
		String[] titles = res.getStringArray(R.array.vdrag_method_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mVerticalLeftDragMethod.setValue(id);
		String msg = titles[cur];
		mVerticalLeftDragMethod.setSummary(msg);
		
		if(cur == 0) {
			if(mSensitivityVLdrag != null)
				mSensitivityVLdrag.setEnabled(false);
		}
		else {
			if(mSensitivityVLdrag != null)
				mSensitivityVLdrag.setEnabled(true);
		}
	}
	
	/**
	 * Also uses the vertical drag arrays, so horizontal drags offer the same choices; index 0
	 * disables the horizontal sensitivity widget.
	 */
	private void updateHorizontalDragMethod(String id) {
		if(mHorizontalDragMethod == null) return;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.vdrag_method_values);
		String[] titles = res.getStringArray(R.array.vdrag_method_titles);
		int cur;
		for(cur = 0 ; cur < values.length ; cur++) {
			if(values[cur].compareToIgnoreCase(id) == 0) {
				break;
			}
		}
		
		if(cur >= values.length) {
			cur = 1;
			id = values[cur];
		}
		
		mHorizontalDragMethod.setValue(id);
		String msg = titles[cur];
		mHorizontalDragMethod.setSummary(msg);

		if(cur == 0) {
			if(mSensitivityHdrag != null)
				mSensitivityHdrag.setEnabled(false);
		}
		else {
			if(mSensitivityHdrag != null)
				mSensitivityHdrag.setEnabled(true);
		}
	}
	
	/**
	 * Writes the value into the sensitivity widget and formats it into the summary; null text
	 * falls back to the system scaled touch slop for this context, as a decimal string.
	 */
	private void updateSensitivityTitle(SensitivityPreference pref, String text)
	{
		if(pref == null) return;
		
		String result = text;

		if(text == null) {
			ViewConfiguration vc = ViewConfiguration.get(this);
			result = Integer.toString(vc.getScaledTouchSlop());
		}
		String msg = String.format(getResources().getString(R.string.sensitivity_value), result);
		pref.setValue(result);
		pref.setSummary(msg);
	}

	/**
	 * Reads the version name of this package from the package manager; if the package cannot be
	 * found, the stack trace is printed and the summary is left unchanged.
	 */
	private void getVersion() { 
		PackageManager pm = getBaseContext().getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getBaseContext().getPackageName(), 0);
			setStringSummary(KEY_APP_VERSION, pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If setting the summary throws a runtime exception, a default device info string from
	 * resources is used instead.
	 */
	private void setStringSummary(String key, String value) { 
		try {
			findPreference(key).setSummary(value);
		} catch (RuntimeException e) {
			findPreference(key).setSummary(
					getResources().getString(R.string.device_info_default));
		}
	}

	/**
	 * In normal mode, compares the installed versionCode with the one saved in the "VER"
	 * preferences file (0 on first run), saves the installed code with a synchronous commit, and
	 * lets Util.resetSettings act on the old code before anything is shown.
	 */
	public static void ShowUpdate(final Context context, boolean force_show) {
		final SharedPreferences pref = context.getSharedPreferences("VER", 0);
		int stored = 0, installed = 0;
		try {
			// When forced, no version is read or saved and both counters stay 0, so only
			// force_show opens the notice.
			if(force_show == false) {
				installed = context.getPackageManager().getPackageInfo(
										context.getPackageName(), 0).versionCode;
				stored = pref.getInt("version", 0);
				
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("version", installed);
				edit.commit();

				Util.resetSettings(context, stored);
			}
			// Example: stored 0 and installed 12 opens the notice once; on later starts stored
			// equals installed and nothing opens. The context is cast to Activity, so any failure,
			// including a non-Activity context, is caught and ignored below.
			if(stored < installed || force_show == true) {
				Intent it = new Intent(context, UpdateNotify.class);
				((Activity)context).startActivityForResult(it, 0);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Removal runs only after the user confirms; cancel just closes the dialog. Utils here
	 * resolves to this package, passing null as the second argument.
	 */
	public static void AskRemoveHistory(final Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.delete_history)
				.setMessage(R.string.delete_history_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Utils.removeHistory(context, null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();		
	}

	/**
	 * Confirms before clearing search history through the Utils class of the list package, named
	 * in full to tell it apart from the unqualified Utils above.
	 */
	public static void AskRemoveSearchHistory(final Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.youtube_clear_history)
				.setMessage(R.string.youtube_clear_history_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						com.zaldeno.movielist.Utils.removeSearchHistory(context);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();		
	}

	/**
	 * Keys are compared ignoring case; the version item forces the update notice and the history
	 * item asks for removal. Returning true marks every click seen here as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equalsIgnoreCase(KEY_APP_VERSION) == true) {
			ShowUpdate(this, true);
		}
		else if(preference.getKey().equalsIgnoreCase(KEY_REMOVE_HISTORY) == true) {
			AskRemoveHistory(this);
		}
		return true;
	}
}
