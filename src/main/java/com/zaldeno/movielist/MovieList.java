/*
 * A list fragment that shows videos in one of three modes and acts on the row the user picks: the
 * whole media-store video list, media-store buckets that open into their videos, or a file system
 * folder browser. mViewMode decides how every list position is read. When a bucket is open, row 0
 * is a ".." row, so list positions sit one above image indices. rebake and allImages rebuild
 * mAllImages from ImageManager, setFolder reloads the FolderBrowser, and the adapter reads
 * whichever source the mode selects. NextPlay stores a pending index, and onResume turns it into
 * the next playback when the user comes back from the player. Deletions go through DeleteDialog
 * with request code 2, and afterDelete updates the list.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.R;
import com.zaldeno.movieview.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Owns all list state, including the static scroll position, and the adapter's getCount and
 * getView read these fields directly rather than keeping copies.
 */
public class MovieList extends ListFragment {
	public static final String TAG = "MovieList";
	public static final String PATH_PARAM = "fullpath";
	public static final String EMPTY_STRING = "";
	/**
	 * These values are passed as the order argument of ContextMenu.add, so they fix the order of
	 * the context menu entries (play, delete, remove history, share, details).
	 */
	public static final int POSITION_VIEWPLAY = 1;
	public static final int POSITION_DELETE = 2;
	public static final int POSITION_REMOVEHISTORY = 3;
	public static final int POSITION_SHARE = 4;
	public static final int POSITION_DETAILS = 5;
	
	/**
	 * A marker for mNextPlayIndex that asks onResume to pick a random row. It is -2 so it cannot
	 * be mistaken for -1, which means no pending playback.
	 */
	public static final int RANDOMPLAY_INDEX = -2;
	
	private View mNoImagesView;
	private View mNoImages;
	private ProgressBar mScanProgress;
	private TextView mNoImagesViewTitle;
	private ListView mlv;
	private MovieListAdapter mListAdapter;
	/**
	 * The video list for the two media-store modes. allImages only builds a new list while this is
	 * null, so rebake nulls it first to force a reload.
	 */
	private IImageList mAllImages;
	/**
	 * The bucket shown in bucket mode, or null to show the bucket list itself. It is persisted
	 * under "burketid" and cleared by reloadFlatFolder when it no longer matches a bucket.
	 */
	private String mBurketId;
	// 0: all videos, 1: bucket folders, 2: file system folders
	private int mViewMode = 0;
	private boolean mShowHidden = false;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Stays true from onPause until onResume, and canHandleEvent uses it to refuse context menus
	 * while the fragment is paused.
	 */
	private boolean mPausing = true;
	/**
	 * Read from the "delete_caption" preference. When true, a matching caption file is added to
	 * each video delete request.
	 */
	private boolean mbDeleteSubtitle = true;
	private final Handler mHandler = new Handler();
	/**
	 * Each message runs rescanList, so a caller such as setSortOrder can ask for a reload without
	 * doing it inside its own call stack.
	 */
	private Handler mReScanHandler = new Handler() {
		public void handleMessage(Message message) {
			rescanList();
		}
	};
	/**
	 * The last played path from preferences with a leading "/mnt" removed. The adapter compares
	 * row paths against it in both raw and stripped form to highlight the row.
	 */
	private String mLastPlayFile = null;
	/**
	 * The unstripped last played path. setLastFileForMenu nulls it when the file no longer exists,
	 * so playLastFile only launches existing files.
	 */
	private String mLastPlayFileFullPath = null;
	/**
	 * Read from "click_list_method". 0 opens rows in MovieView, and any other value sends a
	 * generic ACTION_VIEW intent.
	 */
	private int mListClickMethod;
	
	/**
	 * The index of the last started playback. In bucket mode this is the image index, one below
	 * the list row, and NextPlay adds the row back.
	 */
	private int mPlayIndex = -1;
	/**
	 * A pending index set by NextPlay and consumed in onResume. playVideo resets it to -1 first,
	 * so a pending index is used at most once.
	 */
	private int mNextPlayIndex = -1;
	/**
	 * Indices already played during random play, so getNextRandomPlayIndex avoids repeats until
	 * every candidate has been played.
	 */
	private ArrayList<Integer> mPlayedIndexArray = new ArrayList<Integer>();
	/**
	 * Set by NextPlay under REPEAT_ALL so onResume wraps an out-of-range neighbour index through
	 * getRepeatAllPlayIndex.
	 */
	private boolean mbNeedRepeatAllCheck = false;
	
	private boolean mbScanning;
	/**
	 * The position of the row waiting for a DeleteDialog result, or -1. In bucket mode with a
	 * bucket open it holds the image index, not the list row.
	 */
	private int mDeleteIndex = -1;
	/**
	 * When set, choosing a video returns its path to the caller through sendPickAndFinish instead
	 * of playing it.
	 */
	private boolean mIsPickIntent = false;
	
	private int mInclusion;
	private int mSortOrder;
	private FolderBrowser mFolders;
	/**
	 * The bucket rows shown when mBurketId is null in bucket mode, rebuilt by reloadFlatFolder in
	 * the current sort order.
	 */
	private ArrayList<FolderItem> mFlatFolder;
	private Locale mLocale;
	
	/**
	 * Static so the scroll position saved in onDestroy outlives the fragment instance. A value of
	 * -1 means there is nothing to restore.
	 */
	private static int mLastListPosCourse = -1;
	private static int mLastListPosFine = -1;
	
	static MovieList newInstance() {
		return new MovieList();
	}

	/**
	 * In folder mode this reloads the folder currently shown. In either media-store mode it
	 * rebuilds the video list from the media store.
	 */
	protected void rescanList() {
		if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if(mFolders != null) {
				setFolder(mFolders.getLastPath()); //refresh the current folder
			}
		} else {
			rebake(false, false);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Keeps this fragment object across configuration changes, so fields such as mFolders and
		// mListAdapter survive a rotation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.movie_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListActivity(getActivity());
	}
	
	/**
	 * Order matters here. The bucket id from the launching intent comes first, a retained map may
	 * replace it, and the saved preference is used only if it is still null. The scroll position
	 * is restored only after the adapter is attached to the list.
	 */
	private void initListActivity(Activity act) {
		Uri u = act.getIntent().getData();
		if (u != null) {
			mBurketId = u.getQueryParameter("bucketId");
		}
		// Reads back the map built by onRetainNonConfigurationInstance. A value of the wrong type
		// is logged and skipped, and the fields below then fall back to new objects.
		Object o = act.getLastNonConfigurationInstance();
		if (o != null) {
			try {
				if (o instanceof HashMap<?, ?>) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) o;
					mFolders = (FolderBrowser) map.get("mFolders");
					mListAdapter = (MovieListAdapter) map.get("mListAdapter");
					mBurketId = (String) map.get("mBurketId");
				}
			} catch (ClassCastException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		Configuration config = getResources().getConfiguration();
		mLocale = config.locale;
		// FolderBrowser gets the current locale, and reloadFlatFolder passes the same mLocale to
		// ImageManager.
		if(mFolders == null)
			mFolders = new FolderBrowser(mLocale);
		if (mListAdapter == null) {
			mListAdapter = new MovieListAdapter(act);
		}
		SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(act);
        mLastPlayFile = mPrefs.getString("lastfile", null);
        // The full path is passed before the "/mnt" prefix is stripped, so the existence check
        // runs on the stored path. For example, "/mnt/sdcard/a.mp4" is checked as is and then kept
        // as "/sdcard/a.mp4" for highlighting.
        setLastFileForMenu(mLastPlayFile);
        if(mLastPlayFile != null && mLastPlayFile.startsWith("/mnt")) {
        	mLastPlayFile = mLastPlayFile.substring(4);
        }
        // The mode is stored as a string preference and parsed here. Any value that is not an
        // integer throws NumberFormatException, and the default "1" is bucket mode.
        mViewMode = Integer.parseInt(mPrefs.getString("list_view_mode", "1"));
        mShowHidden = mPrefs.getBoolean("show_hidden", false);
        String burketid = mPrefs.getString("burketid", null);
        if(mBurketId == null)
        	mBurketId = burketid;
        mSortOrder = mPrefs.getInt("list_sort", 0);
        String lastpath = mPrefs.getString("lastpath", null);
        // Loads the last browsed folder into the browser even when the current mode is not folder
        // mode, so switching to folder mode later starts there.
        if(lastpath != null)
        	mFolders.setFolder(lastpath, mSortOrder, mShowHidden);
		View v = getView();
		mlv = getListView();
		mlv.setAdapter(mListAdapter);
		mlv.setDivider(null);
		mlv.setOnItemClickListener(mItemClicklistener);
		mlv.setOnCreateContextMenuListener(new CreateContextMenuListener());
		mNoImagesView = v.findViewById(R.id.no_images);
		mNoImages = v.findViewById(R.id.no_pictures_image);
		mScanProgress = (ProgressBar) v.findViewById(R.id.scan_progress);
		mNoImagesViewTitle = (TextView) v.findViewById(R.id.no_image_title);
		
		// restore the list position saved in onDestroy
		if (mLastListPosCourse >= 0) {
    		mlv.setSelectionFromTop(mLastListPosCourse, mLastListPosFine);
    		// Reset after one use, so a later onActivityCreated without a new onDestroy does not
    		// jump back to the same place.
    		mLastListPosCourse = -1;
    	}
		
		EditPreferences.ShowUpdate(act, false);
	}
	
	/**
	 * Packs the three fields that initListActivity reads back, under the same keys it uses.
	 */
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mFolders", mFolders);
		map.put("mListAdapter", mListAdapter);
		map.put("mBurketId", mBurketId);
		return map;
	}
	
    @Override
    public void onDestroy() {
    	// Saves the first visible row and the pixel offset of its top, which setSelectionFromTop
    	// needs to restore the exact scroll offset. For example, row 12 scrolled 30 px up is
    	// stored as 12 and -30.
    	if (mlv != null) {
    		mLastListPosCourse = mlv.getFirstVisiblePosition();
        	View cv = mlv.getChildAt(0);
        	if (cv != null) {
        		mLastListPosFine =cv.getTop();
        	}
    	}
    	
    	super.onDestroy();
    }

	private void showWoring() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.error_title);
    	builder.setMessage(R.string.error_getinfo);
    	builder.show();
	}
	
	/**
	 * Uses the same "list_sort" key that initListActivity and onResume read.
	 */
	private void saveSortOrder() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("list_sort", mSortOrder);
		editor.commit();
	}
	
	/**
	 * Persists the folder as "lastpath" before loading it, so the next start reopens this folder.
	 * The list is disabled during the load so taps cannot reach rows that are being replaced.
	 */
	private void setFolder(String folder) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putString("lastpath", folder);
		editor.commit();
		mlv.setEnabled(false);
		mFolders.setFolder(folder, mSortOrder, mShowHidden);
		mlv.setEnabled(true);
		mListAdapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener mItemClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			onItemClicked(position);
		}
	};

	/**
	 * Taps always allow folder navigation, which is the true second argument. The third argument
	 * picks MovieView only when mListClickMethod is 0.
	 */
	public void onItemClicked(int position) {
		playVideo(position, true, (mListClickMethod == 0));
	}
	
	/**
	 * Interprets the position according to mViewMode: it navigates folders or buckets, returns a
	 * picked path, or starts a player. Only a started player activity counts as played. When
	 * isLoadPreviousPlayindex is false, as for onResume auto-advance, the ".." and directory rows
	 * do nothing, so automatic playback never changes folder.
	 */
	private void playVideo(int position, boolean isLoadPreviousPlayindex, boolean isKlycorMovieViewPlay) {
		
		mNextPlayIndex = -1;
		// only a started playback is recorded as played
		boolean played = false;
		
		if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if(mFolders == null)
				return;
			int nCount = mFolders.getCount();
    		if(position < 0 || position >= nCount)
    			return;
    		File f = mFolders.getFile(position);
    		if(f == null)
    			return;
    		// A ".." row stands for the parent folder, and getParent gives the path to open.
    		if(f.getName().compareTo("..") == 0) {
    			//Up one level.
    			if(isLoadPreviousPlayindex) {
    				setFolder(f.getParent());
    			}
    		} else
    		if(f.isDirectory()) {
    			if(isLoadPreviousPlayindex) {
	    			//Go to folder
	    			setFolder(f.getAbsolutePath());
    			}
    		} else {
    			// A picked file ends the activity with its path instead of playing.
    			if (isPickIntent()) {
    				sendPickAndFinish(f.getAbsolutePath());
    			} else {
        			playVideoFile(isKlycorMovieViewPlay, f.getAbsolutePath());
        			played = true;
    			}
    		}
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			if(mAllImages == null)
				return;
			// A null bucket id means the list currently shows buckets, so the position selects a
			// FolderItem rather than a video.
			String bucket = mAllImages.getBucketId();
    		if(bucket == null) {
    			if (mFlatFolder == null) return;
    			if (position >= mFlatFolder.size()) return;
    			
    			FolderItem fi = mFlatFolder.get(position);
        		if(fi != null) {
        			// Opening a bucket does not depend on isLoadPreviousPlayindex. The list is
        			// rebuilt for that bucket's videos.
        			mBurketId = fi.getKey();
        			rebake(false, false);    				
        		}
    		} else {
    			// Row 0 is the ".." row that goes back to the bucket list. It is honoured only on
    			// a user action.
    			if(position == 0){
    				if(isLoadPreviousPlayindex) {
    					mBurketId = null;
    					rebake(false, false);
    				}
    			} else {
    				// Converts the list row to an image index by dropping the ".." row. For
    				// example, row 3 becomes image 2, and that value is what gets recorded as
    				// mPlayIndex below.
    				--position;
    				if(position < 0 || position >= mAllImages.getCount()) {
    					return;
    				}
    	            IImage image = mAllImages.getImageAt(position);
    	            if (image == null) return;
    	            if (isPickIntent()) {
    	        		sendPickAndFinish(image.getDataPath());
    	            } else {
    	            	// The media-store URI of the video. A bucketId from the launching intent's
    	            	// data is appended as a query parameter so the player gets the same bucket
    	            	// context.
    	            	Uri uri = image.fullSizeImageUri();
    	        		Intent intent = getActivity().getIntent();
    	    			Uri u = intent.getData();
    	    			if(u != null) {
    	    				String bid = u.getQueryParameter("bucketId");
    	    				if(bid != null)
    	    					uri = uri.buildUpon().appendQueryParameter("bucketId", bid).build();
    	    			}
            			
            			Intent player;
            			// MovieView is started explicitly and gets the URI as its data further
            			// down. Otherwise the system resolves a player for ACTION_VIEW on the URI.
            			if (isKlycorMovieViewPlay) {
            				player = new Intent(getActivity(), MovieView.class);
            			} else {
                            player = new Intent(Intent.ACTION_VIEW, uri);
            			}
            			
            			if (image instanceof VideoObject)
            				player.putExtra("android.intent.extra.screenOrientation", 0);
                        
            			try {
            				if (isKlycorMovieViewPlay) {
            					player.setData(uri);
            				}
	            			// Any launch failure, such as no activity for ACTION_VIEW, is
	            			// swallowed, and played stays false so nothing is recorded.
	            			startActivity(player);
	            			played = true;
						} catch (Exception e) {
						}
    	            }
    			}
    		}
    		
		} else {
			// In all-videos mode the list position is the image index, and out-of-range positions
			// (for example, a NextPlay neighbour past the end) return without playing.
			if (position < 0 || position >= mAllImages.getCount()) return;
			
			IImage image = mAllImages.getImageAt(position);
            if (image == null) return;
            
            if (isPickIntent()) {
        		sendPickAndFinish(image.getDataPath());
            } else {            
            	Uri uri = image.fullSizeImageUri();
        		Intent intent = getActivity().getIntent();
    			Uri u = intent.getData();
    			if(u != null) {
    				String bid = u.getQueryParameter("bucketId");
    				if(bid != null)
    					uri = uri.buildUpon().appendQueryParameter("bucketId", bid).build();
    			}
    			
    			Intent player;
    			if (isKlycorMovieViewPlay) {
    				player = new Intent(getActivity(), MovieView.class);
    			} else {
                    player = new Intent(Intent.ACTION_VIEW, uri);
    			}
    			
    			if (image instanceof VideoObject)
    				player.putExtra("android.intent.extra.screenOrientation", 0);
                
    			try {
    				if (isKlycorMovieViewPlay) {
    					player.setData(uri);
    				}                			
        			startActivity(player);
        			played = true;
				} catch (Exception e) {
				}
            }
		}
		
		// Records the position as adjusted above. In bucket mode it is the image index, which
		// NextPlay and the random and repeat helpers expect.
		if (played) {
			mPlayIndex = position;
			mPlayedIndexArray.add(position);
		}
	}
	
	private Uri getUriFromFile(String filePath) {
		Uri uri = null;
		Uri selectUri = Uri.parse("content://media/external/video/media");
		
		String projection[] = {
				"_id"
		};
		
		String selection = MediaStore.Video.Media.DATA + " = ?";
		String[] selectionArgs = {
			filePath
		};
	
		Cursor cursor = null;
		
		try {
			cursor = getActivity().getContentResolver().query(selectUri, projection, selection, selectionArgs, null);
			// moveToFirst is false for an empty result, which leaves uri null. Only the first
			// match is used if the path appears more than once.
			if (cursor != null && cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex("_id");
				int id = cursor.getInt(idColumn);
				uri = Uri.parse(selectUri + "/" + id);
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "getUriFromFile : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return uri;
	}
	
	private void playVideoFile(boolean isMovieViewPlay, String filePath) {
		Uri uri = getUriFromFile(filePath);
		Intent intent;
		if (uri != null) {
			if (isMovieViewPlay) {
				intent = new Intent(getActivity(), MovieView.class);
				intent.setData(uri);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		} else {
			if (isMovieViewPlay) {
				intent = new Intent(getActivity(), MovieView.class);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
			}
			
			intent.setDataAndType(Uri.parse("file://" + filePath), "video/*");
		}
		
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Always opens MovieView. The path is null when there is no last file or when it no longer
	 * existed the last time setLastFileForMenu ran.
	 */
	public void playLastFile() {
		if (mLastPlayFileFullPath != null) {
			playVideoFile(true, mLastPlayFileFullPath);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops media broadcasts and releases the image list and the folder entries while paused.
		// onResume registers a new receiver and reloads the data.
		mPausing = true;
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mAllImages != null) {
			mAllImages.deactivate();
		}
		if(mFolders != null)
			mFolders.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		mPausing = false;
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The media mount and scanner broadcasts carry file: data URIs, and an IntentFilter
		// without a matching data scheme would not match them.
		f.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A new mount reloads the list. An unmount reloads it as empty if storage is no
				// longer readable. Scanner start shows the scanning state with an empty list, and
				// scanner finish reloads.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					rebake(false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					// SD结构被拔出
					String state = Environment.getExternalStorageState();
					boolean unmounted;
					if (Environment.MEDIA_MOUNTED.equals(state)
							|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
						unmounted = false;
					else
						unmounted = true;

					if (unmounted) {
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.wait),
								Toast.LENGTH_LONG).show();
					}
					// When unmounted is true, rebake builds an empty list instead of querying
					// storage that is gone.
					rebake(unmounted, false);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.wait),
							Toast.LENGTH_LONG).show();
					rebake(false, true);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					rebake(false, false);
				}
			}
		};
		getActivity().registerReceiver(mReceiver, f);
		
		// Preferences are read again because the settings screen may have changed them while this
		// fragment was paused.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mLastPlayFile = mPrefs.getString("lastfile", null);
        setLastFileForMenu(mLastPlayFile);
        if(mLastPlayFile != null && mLastPlayFile.startsWith("/mnt")) {
        	mLastPlayFile = mLastPlayFile.substring(4);
        }
        mSortOrder = mPrefs.getInt("list_sort", 0);
        
        mListClickMethod = Integer.parseInt(mPrefs.getString("click_list_method", "0"));
        mbDeleteSubtitle = mPrefs.getBoolean("delete_caption", true);

		mShowHidden = mPrefs.getBoolean("show_hidden", false);
        int vm = Integer.parseInt(mPrefs.getString("list_view_mode", "1"));
        // The literal 2 here matches mode 2 in the mViewMode comment. It refreshes the folder
        // browser and clears any scanning state left from a media-store mode.
        if(vm == 2) {
        	showScanningDialog(false);
        	mFolders.setFolder(mFolders.getLastPath(), mSortOrder, mShowHidden);
        } else {
            String burketid = mPrefs.getString("burketid", null);
            if(mBurketId == null)
            	mBurketId = burketid;
            // All-videos mode always queries without a bucket filter, even if a bucket id was
            // stored.
            if(vm == 0)
            	mBurketId = null;
            // Starts in the scanning state when the media scanner is running, which shows an empty
            // list until the scanner-finished broadcast arrives.
            rebake(false, ImageManager.isMediaScannerScanning(getActivity().getContentResolver()));
        }
        // A mode change makes the recorded indices meaningless, so the random-play history is
        // cleared. Resetting the adapter makes the ListView rebuild its rows under the new mode.
        if (mViewMode != vm) {
        	mPlayedIndexArray.clear();
        	
        	mViewMode = vm;
            mlv.setAdapter(mListAdapter);
        }
        mListAdapter.notifyDataSetChanged();
        
        boolean isKlycorMovieViewPlay = true;
        // Resolves what NextPlay requested. The random marker becomes a random row, and under
        // REPEAT_ALL an out-of-range neighbour wraps around. For other modes the plain neighbour
        // is played, and playVideo ignores it if it is out of range.
        if (mNextPlayIndex == RANDOMPLAY_INDEX) {
        	mNextPlayIndex = getNextRandomPlayIndex();
        } else	if (mbNeedRepeatAllCheck) {
        	mbNeedRepeatAllCheck = false;
        	mNextPlayIndex = getRepeatAllPlayIndex(mNextPlayIndex);
        }
        
        // Auto-advance uses MovieView unless the external-player click method is set, and passes
        // false so that ".." and directory rows are skipped.
        if (mNextPlayIndex >= 0) {
        	if (mListClickMethod != 0) {
        		isKlycorMovieViewPlay = false;
        	}
        	playVideo(mNextPlayIndex, false, isKlycorMovieViewPlay);
        }
	}

	// Reload all images.
	private void rebake(boolean unmounted, boolean scanning) {
		// Disables the list while the list is rebuilt. Re-enabling and the empty-view update are
		// posted to mHandler, so they run later, after onResume has also updated mViewMode.
		mlv.setEnabled(false);
		// Must be nulled, not just deactivated, because allImages returns the existing list when
		// one is present.
		if (mAllImages != null) {
			mAllImages.deactivate();
			mAllImages = null;
		}
		showScanningDialog(scanning);
		// While scanning, the list is an empty placeholder and the bucket id is not saved.
		// Otherwise a lost mount yields an empty list too, through allImages(false).
		if (scanning) {
			mAllImages = ImageManager.emptyImageList();
		} else {
			mAllImages = allImages(!unmounted);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putString("burketid", mBurketId);
			editor.commit();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mlv.setEnabled(true);
				mListAdapter.notifyDataSetChanged();
				updateNoImages();
			}
		});
	}

	/**
	 * There are three states. Nothing to show and no scan hides the empty view, a scan shows the
	 * scanning title and progress bar, and an empty list shows the no-videos image. getString
	 * throws IllegalStateException when the fragment is not attached, which the catch absorbs.
	 */
	private void updateNoImages(boolean shouldShow) {
		if (mNoImagesView == null) return;
		try {
			if(!shouldShow && !mbScanning) {
				mNoImagesView.setVisibility(View.GONE);
			}
			else {
				if(mbScanning) {
					mNoImagesViewTitle.setText(getString(R.string.scanning_title));
					mNoImages.setVisibility(View.GONE);
					mScanProgress.setVisibility(View.VISIBLE);
				} else {
					mNoImagesViewTitle.setText(getString(R.string.image_gallery_NoImageView_text));
					mNoImages.setVisibility(View.VISIBLE);
					mScanProgress.setVisibility(View.GONE);
				}
				mNoImagesView.setVisibility(View.VISIBLE);
			}
		} catch (IllegalStateException ex) {
			Log.d(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Folder mode is empty when the browser has no entries. The media-store modes ask mAllImages,
	 * which must already be set.
	 */
	private void updateNoImages() {
		if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			updateNoImages(mFolders.getCount() <= 0);
		} else {
			updateNoImages(mAllImages.isEmpty());
		}
	}

	/**
	 * Rebuilds the bucket list and clears mBurketId when the stored id is no longer among the
	 * buckets, for example after that folder was deleted, so the next query falls back to no
	 * bucket filter.
	 */
	private void reloadFlatFolder() {
		
		mFlatFolder = ImageManager.getBucketIds(getActivity().getContentResolver(), mLocale, mSortOrder);
		boolean found = false;
		if (mFlatFolder != null) {
			if (mBurketId != null) {
				for (int i = 0; i < mFlatFolder.size(); ++i) {
					FolderItem fi = mFlatFolder.get(i);
					if (fi != null) {
						String s = fi.getKey();
						if(s != null && s.equals(mBurketId)) {
							found = true;
							break;
						}
					}
				}
			}
		}
		if(!found)
			mBurketId = null;
	}
	
	/**
	 * Builds the list lazily and only when mAllImages is null. It reloads buckets first, because
	 * that can reset mBurketId before it is passed as the query's bucket filter. With size false
	 * it returns an empty list without querying.
	 */
	private synchronized IImageList allImages(boolean size) {
		if (mAllImages == null) {
			reloadFlatFolder();
        	mInclusion = 4;
    		if (!size) {
    			mAllImages = ImageManager.emptyImageList();
    		} else {
				mAllImages = ImageManager.allImages(
	                    getActivity().getContentResolver(),
	                    ImageManager.DataLocation.NONE,
	                    mInclusion, mSortOrder, mBurketId);    			
    		}
		}
		return mAllImages;
	}

	/**
	 * Sets mbScanning before updateNoImages, which reads that flag to choose between the scanning
	 * and no-videos views.
	 */
	private void showScanningDialog(boolean scanning) {
	
		mbScanning = scanning;
		updateNoImages(scanning);
	}

	/**
	 * Item 0 of the dialog scans from the storage root. Any other item scans only the folder
	 * currently open.
	 */
	private void dialogScan() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.scanning_title);
		builder.setItems(R.array.select_scanning_items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					mediaScan(true); //from root
				} else {
					mediaScan(false); //scan a file or folder.
				}
				
			}
			
		});
		builder.show();
		
	}
	
	/**
	 * A partial scan is possible only in folder mode with a known path, and it broadcasts
	 * ACTION_MEDIA_SCANNER_SCAN_FILE for that path. A full scan is refused with a toast from
	 * KitKat on, and on older systems it shows the scanning state and broadcasts a mount of
	 * external storage.
	 */
	private void mediaScan(boolean all) {
		boolean showDlg = true;
		if (mViewMode == EditPreferences.LIST_MODE_FOLDER && !all && mFolders != null) {
			String path = mFolders.getLastPath();
			if (path != null) {
				//using path for scanning.
				Uri uri = Uri.parse("file://"+path);
		        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		        getActivity().sendBroadcast(intent);
		        showDlg = false;
		        Toast.makeText(getActivity(), getResources().getString(R.string.scanning_folder), Toast.LENGTH_SHORT).show();
			}
		}
		
		if (showDlg) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Toast.makeText(getActivity(), getResources().getString(R.string.msg_not_support_folder_scan), Toast.LENGTH_SHORT).show();
			} else {
				showScanningDialog(true);
				Intent i=new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+Environment.getExternalStorageDirectory()));
		        getActivity().sendBroadcast(i);
			}
		}
	}

	/**
	 * Caches the row's child views in the row tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
        TextView text;
        TextView date;
        TextView desc;
        TextView startPosition;
        TextView duration;
        TextView bookmark;
        ImageView icon;
        ImageView iconfolder;
        View icon_frame ;
    }
	
	/**
	 * Reads the outer fragment's mode, folder browser, image list and bucket list on every call,
	 * so notifyDataSetChanged is enough after any of them change.
	 */
	private class MovieListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * One downloader serves all rows, and it loads thumbnails into the given ImageView by
		 * path.
		 */
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public MovieListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * In bucket mode, an empty placeholder list counts as zero rows. An open bucket has one
		 * extra row for "..". For example, 5 videos give 6 rows, and a bucket list with 3 buckets
		 * gives 3.
		 */
		public int getCount() {
        	if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
        		return mFolders != null ? mFolders.getCount() : 0;
        	} else if(mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
        		if (mAllImages == null) return 0;
        		if (mAllImages instanceof ImageManager.EmptyImageList) return 0;
        		String key = mAllImages.getBucketId();
        		if(key == null) {
            		return mFlatFolder != null ? mFlatFolder.size() : 0;
        		} else {
        			return mAllImages.getCount() + 1;//one item for parent folder
        		}
        	} else {
        		return mAllImages != null ? mAllImages.getCount() : 0;
        	}
        }

		/**
		 * Items are addressed by position only, and callers resolve them through the mode-specific
		 * sources.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		/**
		 * Rows are recycled across row types, so every branch sets the visibility of each child it
		 * uses. Otherwise a folder row could keep the thumbnail or bookmark of a video row drawn
		 * before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v;
	        ViewHolder holder;
	        if (convertView == null) {
	            v = mInflater.inflate(R.layout.list_item, null);
	            holder = new ViewHolder();
	            holder.text = (TextView) v.findViewById(R.id.text);
	            holder.desc = (TextView) v.findViewById(R.id.desc);
	            holder.iconfolder = (ImageView) v.findViewById(R.id.iconfolder);
	            holder.icon_frame = v.findViewById(R.id.frame_videothumb);
	            holder.icon = (ImageView) v.findViewById(R.id.icon);
	            holder.bookmark = (TextView) v.findViewById(R.id.bookmark);
	            holder.startPosition = (TextView) v.findViewById(R.id.desc_position);
	            holder.duration = (TextView) v.findViewById(R.id.desc_duration);
	            holder.date = (TextView) v.findViewById(R.id.desc_date);

	            v.setTag(holder);
	        } else {
	            v = convertView;
	            holder = (ViewHolder) v.getTag();
	        }
	        if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
	        	if(mFolders == null)
	        		return v;
	        	File f = mFolders.getFile(position);
	        	if(f == null)
	        		return v;
	        	// A ".." row may take two lines and shows only the folder-up icon.
	        	if(f.getName().compareTo("..") == 0) {
	        		holder.text.setText(f.getName());
		            holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));
		            holder.text.setMaxLines(2);
		            
		            holder.desc.setText("");
		            holder.desc.setVisibility(View.GONE);
		            
		            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_up);
		            holder.iconfolder.setImageBitmap(b);
		            holder.iconfolder.setVisibility(View.VISIBLE);
		            holder.icon_frame.setVisibility(View.GONE);
		            holder.bookmark.setVisibility(View.GONE);
		            holder.startPosition.setVisibility(View.GONE);
		            holder.duration.setVisibility(View.GONE);
		            holder.date.setVisibility(View.GONE);
	        	} else {
		        	String path = f.getAbsolutePath();
		            holder.text.setText(f.getName());
		            holder.text.setMaxLines(1);
		            holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));
		            
		            holder.desc.setText(path);
		            holder.desc.setVisibility(View.VISIBLE);
		            // Highlights the last played file. The row path is also compared with "/mnt"
		            // removed, so "/mnt/sdcard/a.mp4" matches a stored "/sdcard/a.mp4".
		            if(mLastPlayFile != null && path != null) {
		            	String tmp = null;
		            	if(path.startsWith("/mnt")) {
		            		tmp = path.substring(4);
		            	}
		            	if(path.equals(mLastPlayFile)
		            			|| (tmp != null && tmp.equals(mLastPlayFile))) {
		            		holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
		            	}
		            }
		            if (f.isDirectory()) {
		            	Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_up);
		            	holder.iconfolder.setImageBitmap(b);
		            	holder.iconfolder.setVisibility(View.VISIBLE);
		            	holder.icon_frame.setVisibility(View.GONE);
		            	holder.bookmark.setVisibility(View.GONE);
		            	holder.date.setVisibility(View.GONE);
		            	holder.startPosition.setVisibility(View.GONE);
		            	holder.duration.setVisibility(View.GONE);
		            } else {
		            	long time = f.lastModified();
		            	String timeStr = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_24HOUR);
		            	holder.date.setText(timeStr);
		            	holder.date.setVisibility(View.VISIBLE);
		            	
		        		// The thumbnail is loaded by path through the downloader, because folder
		        		// entries have no media-store thumbnail.
		        		imageDownloader.download(mContext, path, holder.icon);
			            holder.icon_frame.setVisibility(View.VISIBLE);
			            holder.iconfolder.setVisibility(View.GONE);
			            Util.VideoInfo para = new Util.VideoInfo();
			            // Util.getVideoInfo fills duration and bookmark for the path. When it
			            // fails, the progress views are hidden.
			            if (Util.getVideoInfo(mContext, path, para)) {
			            	int duration = para.duration;
			            	int bookmark = para.bookmark;
			            	if (bookmark > 0 && duration > 0) {
			            		// The bookmark as a percentage of the duration picks one of three
			            		// marks. For example, 30 of 100 gives 30, the middle mark. Under
			            		// 25 gives the first mark and over 90 the third. Both values must
			            		// be positive, which also keeps the division from being by zero.
			            		int pos = bookmark * 100 / duration;
			            		if (pos < 25) {
			            			holder.bookmark.setText(R.string.mark_bookmark1);
			            		} else if (pos > 90) {
			            			holder.bookmark.setText(R.string.mark_bookmark3);
			            		} else {
			            			holder.bookmark.setText(R.string.mark_bookmark2);
			            		}
			            		holder.bookmark.setVisibility(View.VISIBLE);
			            		// This text is replaced a few steps below with the bookmark time,
			            		// so the row shows the bookmark position rather than this value.
			            		timeStr = Utils.stringForTime(f.lastModified());
			        			holder.startPosition.setText(timeStr);
			            	} else {
			            		holder.bookmark.setVisibility(View.GONE);
			            	}
			            	
			            	// The position and duration views are shown only when the duration is
			            	// known.
			            	if (duration > 0) {
			            		holder.startPosition.setVisibility(View.VISIBLE);
			            		holder.duration.setVisibility(View.VISIBLE);
			            	} else {
			            		holder.startPosition.setVisibility(View.GONE);
			            		holder.duration.setVisibility(View.GONE);
			            	}
			            	holder.startPosition.setText(Utils.stringForTime(bookmark));
			            	holder.duration.setText(" / " + Utils.stringForTime(duration));
			            } else {
			            	holder.bookmark.setVisibility(View.GONE);
			            	holder.startPosition.setVisibility(View.GONE);
		            		holder.duration.setVisibility(View.GONE);
			            }
		            }
	        	}
	        } else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
	        	if(mAllImages == null)
	        		return v;
	            String bucket = mAllImages.getBucketId();
	    		// With no bucket open, every row is a bucket showing its FolderItem value, and the
	    		// position indexes mFlatFolder directly.
	    		if(bucket == null) {
                	if(mFlatFolder == null)
                		return v;
                    FolderItem fi = mFlatFolder.get(position);
                    if(fi != null) {
                    	// folder
                    	holder.text.setText(String.valueOf(fi.getValue()));
                    	holder.text.setMaxLines(2);
                    	holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));

                    	holder.desc.setText("");
                        holder.desc.setVisibility(View.GONE);
                        
                        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder);
                        holder.iconfolder.setImageBitmap(b);
                        holder.iconfolder.setVisibility(View.VISIBLE);
                        holder.icon_frame.setVisibility(View.GONE);
                        holder.bookmark.setVisibility(View.GONE);
                        holder.date.setVisibility(View.GONE);
                        holder.startPosition.setVisibility(View.GONE);
                        holder.duration.setVisibility(View.GONE);
                    }
                    return v;
	    		} else {
	    			// Row 0 of an open bucket is the synthetic ".." row, which has no image behind
	    			// it.
	    			if(position == 0) {
		        		holder.text.setText("..");
		                holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));
		                
		                holder.desc.setText("");
		                holder.desc.setVisibility(View.GONE);
		                
		                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_up);
		                holder.iconfolder.setImageBitmap(b);
		                holder.iconfolder.setVisibility(View.VISIBLE);
		                holder.icon_frame.setVisibility(View.GONE);
		                holder.bookmark.setVisibility(View.GONE);
		                
		                holder.startPosition.setVisibility(View.GONE);
		                holder.duration.setVisibility(View.GONE);
		                holder.date.setVisibility(View.GONE);
		        	} else {
		        		// Drops the ".." row so the position indexes mAllImages. For example, row
		        		// 1 is image 0.
		        		position--;
		        		IImage image = mAllImages.getImageAt(position);
		            	if(image == null)
		            		return v;
		            	
		            	String path = image.getDataPath();
		            	holder.text.setText(image.getTitle());
		            	holder.text.setMaxLines(1);
			            holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));
			            
			            holder.desc.setText(path);
			            holder.desc.setVisibility(View.VISIBLE);
			            
			            if(mLastPlayFile != null) {
			            	String tmp = null;
			            	if(path.startsWith("/mnt")) {
			            		tmp = path.substring(4);
			            	}
			            	if(path.equals(mLastPlayFile)
			            			|| (tmp != null && tmp.equals(mLastPlayFile))) {
			            		holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
			            	}
			            }
			            
			            long time = image.getDateTaken();
			            String timeStr = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_24HOUR);
			            holder.date.setText(timeStr);
		            	// The duration comes from the media store, while the bookmark comes from
		            	// Util.getVideoInfo. Without info, the start position shows as zero.
		            	holder.duration.setText(" / " + Utils.stringForTime(image.getDuration()));
		            	holder.startPosition.setVisibility(View.VISIBLE);
		            	holder.duration.setVisibility(View.VISIBLE);
		            	holder.date.setVisibility(View.VISIBLE);
			            Util.VideoInfo para = new Util.VideoInfo();
			            if (Util.getVideoInfo(mContext, path, para)) {
			            	int duration = para.duration;
			            	int bookmark = para.bookmark;
			            	if (bookmark > 0 && duration > 0) {
			            		int pos = bookmark * 100 / duration;
			            		if (pos < 25) {
			            			holder.bookmark.setText(R.string.mark_bookmark1);
			            		} else if (pos > 90) {
			            			holder.bookmark.setText(R.string.mark_bookmark3);
			            		} else {
			            			holder.bookmark.setText(R.string.mark_bookmark2);
			            		}
			            		holder.bookmark.setVisibility(View.VISIBLE);
			            	} else {
			            		holder.bookmark.setVisibility(View.GONE);
			            	}
			            	holder.startPosition.setText(Utils.stringForTime(bookmark));
			            } else {
			            	holder.bookmark.setVisibility(View.GONE);
			            	holder.startPosition.setText(Utils.stringForTime(0L));
			            }
		            	
		            	imageDownloader.download(mContext, path, holder.icon);
			            holder.icon_frame.setVisibility(View.VISIBLE);
			            holder.iconfolder.setVisibility(View.GONE);
	        		}
	            	return v;
	    		}
	        } else {
	        	if(mAllImages == null)
	        		return v;
            	IImage image = mAllImages.getImageAt(position);
            	
            	if(image == null)
            		return v;

            	String path = image.getDataPath();
            	holder.text.setText(image.getTitle());
            	holder.text.setMaxLines(1);
	            holder.text.setTextColor(mContext.getResources().getColor(R.color.title_white));
	            
	            holder.desc.setText(path);
	            holder.desc.setVisibility(View.VISIBLE);
	            
	            if(mLastPlayFile != null && path != null) {
	            	String tmp = null;
	            	if(path.startsWith("/mnt")) {
	            		tmp = path.substring(4);
	            	}
	            	if(path.equals(mLastPlayFile)
	            			|| (tmp != null && tmp.equals(mLastPlayFile))) {
	            		holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
	            	}
	            	
	            }
	            
	            long time = image.getDateTaken();
	            String timeStr = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_24HOUR);
	            holder.date.setText(timeStr);
            	holder.duration.setText(" / " + Utils.stringForTime(image.getDuration()));
            	holder.startPosition.setVisibility(View.VISIBLE);
            	holder.duration.setVisibility(View.VISIBLE);
            	holder.date.setVisibility(View.VISIBLE);
	            Util.VideoInfo para = new Util.VideoInfo();
	            if (Util.getVideoInfo(mContext, path, para)) {
	            	int duration = para.duration;
	            	int bookmark = para.bookmark;
	            	if (bookmark > 0 && duration > 0) {
	            		int pos = bookmark * 100 / duration;
	            		if (pos < 25) {
	            			holder.bookmark.setText(R.string.mark_bookmark1);
	            		} else if (pos > 90) {
	            			holder.bookmark.setText(R.string.mark_bookmark3);
	            		} else {
	            			holder.bookmark.setText(R.string.mark_bookmark2);
	            		}
	            		holder.bookmark.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.bookmark.setVisibility(View.GONE);
	            	}
	            	holder.startPosition.setText(Utils.stringForTime(bookmark));
	            } else {
	            	holder.bookmark.setVisibility(View.GONE);
	            	holder.startPosition.setText(Utils.stringForTime(0L));
	            }
	            
            	// Prefers the media store's mini thumbnail. The tag is cleared so the downloader
            	// can tell this view is no longer waiting for one of its loads. Otherwise the
            	// downloader loads by path.
            	Bitmap miniThumbBitmap = image.miniThumbBitmap();                
            	if (miniThumbBitmap != null) {
                    holder.icon.setImageBitmap(miniThumbBitmap);
                    holder.icon.setTag(null);
                } else {
    	        	imageDownloader.download(mContext, path, holder.icon);
                }
	            holder.icon_frame.setVisibility(View.VISIBLE);
	            holder.iconfolder.setVisibility(View.GONE);
	        }
	        return v;
		}
	};
	
	/**
	 * Only true between onResume and onPause.
	 */
	boolean canHandleEvent() {
		return !mPausing;
	}

	/**
	 * Builds the long-press menu for a row and handles its items. Each handler reads the row
	 * position from the item's AdapterContextMenuInfo and applies the same mode-dependent offsets
	 * as playVideo.
	 */
	private class CreateContextMenuListener implements View.OnCreateContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			if (!canHandleEvent())
				return;

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info == null) {
				return;
			}

			// isItem decides whether any menu appears, and isFolder decides whether the items that
			// only suit files are left out.
			int position = info.position;
			boolean isFolder = false;
			boolean isItem = false;
			if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
				if ((mFolders != null) && (position >= 0) && (position < mFolders.getCount())) {
		        	File f = mFolders.getFile(position);
		        	if (f != null) {
		        		// The ".." entry gets no menu, so it can never be deleted or shared.
		        		if(f.getName().compareTo("..") == 0) {
		        			isItem = false;
		        		} else {
		        			isItem = true;
		        			
		        			if (f.isDirectory()) {
		        				isFolder = true;
		        			} else {
		        				isFolder = false;
		        			}
		        		}
		        	}
				}
			} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
				if(mAllImages == null) {
					isItem = false;
				} else if(mAllImages.getBucketId() == null) {
					isItem = true;
					isFolder = true;
				} else {
					isFolder = false;
					// Row 0 of an open bucket is "..", which gets no menu.
					if(position == 0)
						isItem = false;
					else
						isItem = true;
				}
			} else {
				isItem = true;
			}
			
			if (!isItem)
				return;

			menu.setHeaderTitle(R.string.video_context_menu_header);
			
			// Every item uses item id 0 and its own click listener, so items are told apart by
			// listener and not by id. The first item reads "open" for folders and "play" for
			// videos.
			menu.add(0, 0, POSITION_VIEWPLAY, (isFolder ? R.string.open : R.string.video_play))
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									return onViewPlayClicked(item);
								}
							}).setIcon(R.drawable.ic_media_play);

			menu.add(0, 0, POSITION_DELETE, R.string.menu_delete).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return onDeleteClicked(item);
						}
					}).setAlphabeticShortcut('d').setIcon(R.drawable.ic_menu_delete);
			
			// Remove history and share apply to single files only.
			if (!isFolder) {
				menu.add(0, 0, POSITION_REMOVEHISTORY, R.string.menu_remove_history).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								return onRemoveHistoryClicked(item);
							}
						}).setAlphabeticShortcut('h');
				menu.add(0, 0, POSITION_SHARE, R.string.share).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								return onShareClicked(item);
							}
						}).setAlphabeticShortcut('s');
			}
			
			// Details needs an IImage, which exists only in the media-store modes.
			if(mViewMode != EditPreferences.LIST_MODE_FOLDER && !isFolder) {
				menu.add(0, 0, POSITION_DETAILS, R.string.details).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								return onDetailsClicked(item);
							}
						}).setIcon(R.drawable.ic_menu_view_details);
			}
		}

		/**
		 * Passing true lets "open" navigate into folders, and passing false always uses an
		 * ACTION_VIEW player, whatever the click method setting is.
		 */
		protected boolean onViewPlayClicked(MenuItem item) {
			int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			playVideo(pos, true, false);
			return true;
		}
		
		public void closeSilently(Closeable c) {
			if (c == null) return;
			try {
				c.close();
			} catch (Throwable t) {
				// do nothing
			}
		}
		
		/**
		 * Uses the stream's available() count as the size, and returns -1 when there is no stream
		 * or it throws. The stream is closed on every path.
		 */
		public long getImageFileSize(IImage image) {
			InputStream stream = image.fullSizeImageData();
			if (stream == null) return -1;
			
			try {
				return stream.available();
			} catch (IOException e) {
        		return -1;
			} finally {
				closeSilently(stream);
			}
		}
		
		/**
		 * A null string leaves the row's default text.
		 */
		private void setDetailsValue(View d, String s, int id) {
			if (s != null) {
    			TextView tv = (TextView) d.findViewById(id);
    			tv.setText(s);
    		}
		}
		
		private void hideDetailsRow(View d, int id) {
			View v = d.findViewById(id);
			v.setVisibility(View.GONE);
		}

		/**
		 * Shows a dialog with thumbnail, name, size and date taken. It hides the duration, frame
		 * rate, bit rate, format, codec and resolution rows, which are never filled here.
		 */
		protected boolean onDetailsClicked(MenuItem item) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        	if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
        		return true;
        	} else {
        		// Turns the bucket-mode row into an image index. For example, row 2 is image 1,
        		// and the ".." row becomes -1, which the range check rejects.
        		if(mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER)
        			position--;
        		Activity act = getActivity();
        		if(position < 0 || position >= mAllImages.getCount()) {
	        		return true;
        		}
	            IImage image = mAllImages.getImageAt(position);
	            if (image == null) return false;
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(act);
    			final View dview = View.inflate(act, R.layout.detailsview, null);
    			
    			Bitmap miniThumbBitmap = image.miniThumbBitmap();
    			ImageView iv = (ImageView) dview.findViewById(R.id.details_thumbnail_image);
    			iv.setImageBitmap(miniThumbBitmap);
    			
    			TextView tv = (TextView) dview.findViewById(R.id.details_image_title);
    			tv.setText(image.getDisplayName());
    			
    			// A size of -1 leaves the value empty instead of formatting a negative number.
    			long fsize = this.getImageFileSize(image);
    			String s = "";
    			if (fsize >= 0) {
    				s = Formatter.formatFileSize(act, fsize);
    			}
    			setDetailsValue(dview, s, R.id.details_file_size_value);
    			
    			hideDetailsRow(dview, R.id.details_duration_row);
    			hideDetailsRow(dview, R.id.details_frame_rate_row);
    			hideDetailsRow(dview, R.id.details_bit_rate_row);
    			hideDetailsRow(dview, R.id.details_format_row);
    			hideDetailsRow(dview, R.id.details_codec_row);
    			hideDetailsRow(dview, R.id.details_resolution_row);
    			
    			s = "";
    			// A date taken of 0 counts as unknown, and the date row is hidden.
    			if (image.getDateTaken() != 0) {
    				Date d = new Date(image.getDateTaken());
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    s = sdf.format(d);
    			}
    			
    			if (s != "") {
    				setDetailsValue(dview, s, R.id.details_date_taken_value);
    			} else {
    				hideDetailsRow(dview, R.id.details_date_taken_row);
    			}
    			
    			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		         public void onClick(DialogInterface dialog, int which) {
    		              dialog.dismiss();
    		         }
    		    });
    			builder.setIcon(android.R.drawable.ic_dialog_info)
    				.setTitle(R.string.details_panel_title)
    				.setView(dview)
    				.show();
        	}
			return true;
		}

		protected boolean onShareClicked(MenuItem item) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			shareFile(position);
			return true;
		}
		
		protected boolean onRemoveHistoryClicked(MenuItem item) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			removeHistory(position);
			return true;
		}

		/**
		 * Builds the paths to delete and hands them to DeleteDialog with request code 2.
		 * onActivityResult then calls afterDelete, which uses the index stored in mDeleteIndex.
		 */
		protected boolean onDeleteClicked(MenuItem item) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        	if(mViewMode == EditPreferences.LIST_MODE_FOLDER) {
        		if(mFolders != null && position >= 0 && position < mFolders.getCount()) {
    	        	File f = mFolders.getFile(position);
    	        	if(f != null) {
    	        		// Stored before launching, because afterDelete uses this position to
    	        		// remove the entry once the dialog returns.
    	        		mDeleteIndex = position;
    	        		if(f.isDirectory()) { //delete a folder
    	        			String[] list = {f.getAbsolutePath()};
    	        			Intent intent = new Intent();
	        				intent.setClass(getActivity(), DeleteDialog.class)
	        					.putExtra("extra_path", list);
	        				startActivityForResult(intent, 2);
    	        		} else {
    	        			String[] list;
    	        			// A caption file found by CaptionManager is deleted together with its
    	        			// video. For example, a video with a subtitle file gives a two-element
    	        			// list.
    	        			if (mbDeleteSubtitle) {
    		        			String cap = CaptionManager.getCaptionFile(f.getAbsolutePath());
    		        			
    		        			if (cap != null) {
    		        				list = new String[2];
    		        				list[0] = f.getAbsolutePath();
    		        				list[1] = cap;
    		        			} else {
    		        				list = new String[1];
    		        				list[0] = f.getAbsolutePath();
    		        			}
    	        			} else {
    	        				list = new String[1];
	        					list[0] = f.getAbsolutePath();
    	        			}
    	        			Intent intent = new Intent();
	        				intent.setClass(getActivity(), DeleteDialog.class)
	        					.putExtra("extra_path", list);
	        				startActivityForResult(intent, 2);
    	        		}
    	        	}
        		}
			} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
				// With no bucket open, the row is a bucket. Its folder path comes from
				// Util.getFolderFromBurketID, and afterDelete reloads the bucket list.
				String bucket = mAllImages.getBucketId();
        		if(bucket == null) {
        			if (mFlatFolder == null) return true;
        			if (position < mFlatFolder.size()) {
        				FolderItem fi = mFlatFolder.get(position);
		        		if(fi != null) {
		        			mDeleteIndex = position;
		        			String key = fi.getKey();
		        			String folder = Util.getFolderFromBurketID(getActivity(), key);
		        			String[] list = new String[1];
		        			list[0] = folder;
		        			Intent intent = new Intent();
	        				intent.setClass(getActivity(), DeleteDialog.class)
	        					.putExtra("extra_path", list);
	        				startActivityForResult(intent, 2);
		        		}
        			}
	    		} else {
    				// Converts the row to an image index. The stored mDeleteIndex is that image
    				// index, which afterDelete passes to getImageAt.
    				position--;
    				if(position < 0 || position >= mAllImages.getCount()) {
    					return true;
    				}
	    			IImage image = mAllImages.getImageAt(position);
					if(image != null) {
						mDeleteIndex = position;
						String path = image.getDataPath();
						String[] list;
						if (mbDeleteSubtitle) {
							String cap = CaptionManager.getCaptionFile(path);
							if (cap != null) {
			        			list = new String[2];
			        			list[0] = path;
			        			list[1] = cap;
							} else {
								list = new String[1];
								list[0] = path;
							}
						} else {
							list = new String[1];
							list[0] = path;
						}
						Intent intent = new Intent();
        				intent.setClass(getActivity(), DeleteDialog.class)
        					.putExtra("extra_path", list);
        				startActivityForResult(intent, 2);
					}
	    		}
			} else {
				if(position < 0 || position >= mAllImages.getCount()) {
					return true;
				}
				IImage image = mAllImages.getImageAt(position);
				if(image != null) {
					mDeleteIndex = position;
					String path = image.getDataPath();
					String[] list;
					if (mbDeleteSubtitle) {
						String cap = CaptionManager.getCaptionFile(path);
						if (cap != null) {
		        			list = new String[2];
		        			list[0] = path;
		        			list[1] = cap;
						} else {
							list = new String[1];
							list[0] = path;
						}
					} else {
						list = new String[1];
						list[0] = path;
					}
					Intent intent = new Intent();
    				intent.setClass(getActivity(), DeleteDialog.class)
    					.putExtra("extra_path", list);
    				startActivityForResult(intent, 2);
				}
			}
			return true;
		}
	}
	
	/**
	 * Resolves the row to a file the same way the other handlers do. A video with a caption file
	 * offers a choice of what to send, and a video without one is shared directly.
	 */
	private void shareFile(int position) {
		File f = null;
		if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if (mFolders != null && position >= 0 && position < mFolders.getCount()) {
				f = mFolders.getFile(position);
			}
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			// Drops the ".." row. Share is offered only for videos, so this branch only runs with
			// a bucket open.
			position--;
			if (position >= 0 && position < mAllImages.getCount()) {
				IImage image = mAllImages.getImageAt(position);
				if(image != null) {
					String path = image.getDataPath();
					f = new File(path);
				}
			}
		} else {
			if (position >= 0 && position < mAllImages.getCount()) {
				IImage image = mAllImages.getImageAt(position);
				if(image != null) {
					String path = image.getDataPath();
					f = new File(path);
				}
			}
		}
		
		if(f != null) {
			CaptionManager cap = new CaptionManager();
			String path = f.getAbsolutePath();
			// A positive result means a caption file exists. getCaptionFile on the same instance
			// then returns its path.
			if (cap.isCaptionFileExist(path) > 0) {
				final String filePath = f.getAbsolutePath();
				final String captionFilePath = cap.getCaptionFile();
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_dialog_menu_generic)
						.setTitle(R.string.share)
						.setItems(R.array.share_items_list, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Item 0 of the share list sends the video, and any other item
								// sends the caption file.
								if (which == 0) {
									shareCaptionFile(getString(R.string.share_video), filePath);
								} else {
									shareCaptionFile(getString(R.string.caption_share), captionFilePath);
								}
								dialog.dismiss();
							}
						}).show();
			} else { //no subtitle.
				shareCaptionFile(getString(R.string.share_video), f.getAbsolutePath());
			}
		}
		
	}
	
	private void shareCaptionFile(String title, String filePath) {
		if (filePath ==null) return;
		
		File f = new File(filePath);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getActivity(), "com.zaldeno.movieview.provider", f)
				: Uri.fromFile(f);
		Utils.launchSendFile(getActivity(), title, f.getName(), null, uri);
		
	}

	/**
	 * Removes the stored play history for one file through Utils.removeHistory. The redraw
	 * afterwards lets rows update their bookmark marks. Directories are ignored.
	 */
	private void removeHistory(int position) {
		if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if (mFolders != null && position >= 0 && position < mFolders.getCount()) {
	        	File f = mFolders.getFile(position);
	        	if(f != null) {
	        		mDeleteIndex = position;
	        		if(!f.isDirectory()) {
	        			String filePath = f.getAbsolutePath();
	        			Utils.removeHistory(getActivity(), filePath);
	        		}
	        	}
			}
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			position--;
			if (position >= 0 && position < mAllImages.getCount()) {
			    IImage image = mAllImages.getImageAt(position);
				if(image != null) {
					mDeleteIndex = position;
					String path = image.getDataPath();
					Utils.removeHistory(getActivity(), path);
				}
			}
    		
		} else {
			if (position >= 0 && position < mAllImages.getCount()) {
				IImage image = mAllImages.getImageAt(position);
				if(image != null) {
					mDeleteIndex = position;
					String path = image.getDataPath();
					Utils.removeHistory(getActivity(), path);
				}
			}
		}
		// Redraws every row, because row contents depend on the history just changed.
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the list after DeleteDialog reports that it ran. Folder mode drops the entry from
	 * the browser, the bucket list is rebuilt from the media store, and an open bucket or the full
	 * list drops the image at mDeleteIndex.
	 */
	private void afterDelete() {
		if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if (mFolders != null && mDeleteIndex >= 0 && mDeleteIndex < mFolders.getCount()) {
				mFolders.remove(mDeleteIndex);
				mListAdapter.notifyDataSetChanged();
				updateNoImages(mFolders.getCount() <= 0);
			}
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			if(mAllImages.getBucketId() == null) {
				reloadFlatFolder();
				mListAdapter.notifyDataSetChanged();
			} else {
				// The range check matters because mDeleteIndex may be -1, or the list may have
				// shrunk since the delete started.
				if (mDeleteIndex >= 0 && mDeleteIndex < mAllImages.getCount()) {
					IImage image = mAllImages.getImageAt(mDeleteIndex);
					if(image != null) {
						mAllImages.removeImage(image);
						mListAdapter.notifyDataSetChanged();
						updateNoImages(mAllImages.isEmpty());
					}
				}
			}
			
		} else {
			if (mDeleteIndex >= 0 && mDeleteIndex < mAllImages.getCount()) {
				IImage image = mAllImages.getImageAt(mDeleteIndex);
				if(image != null) {
					mAllImages.removeImage(image);
					mListAdapter.notifyDataSetChanged();
					updateNoImages(mAllImages.isEmpty());
				}
			}
		}
		// Cleared on every path, so a later result cannot remove a row by mistake.
		mDeleteIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 2) {
			// A result other than cancel updates the list, even when it is not RESULT_OK. Any such
			// result then shows a failure toast, with a separate message from KitKat on.
			if(resultCode != Activity.RESULT_CANCELED) {
				afterDelete();
				if(resultCode != Activity.RESULT_OK) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Toast.makeText(getActivity(), R.string.inform_fail_delete_kitkat, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), R.string.inform_fail_delete, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Picks a random row that is not in mPlayedIndexArray. When all candidates have been played,
	 * the history is cleared and a new round starts. With one candidate or fewer, it returns
	 * mPlayIndex unchanged.
	 */
	private int getNextRandomPlayIndex() {
		int index = mPlayIndex;
		int playCount = -1;
		if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if (mFolders == null) return index;
			
			int folderCount = mFolders.getCount();
			// In folder mode, candidates start at the first non-directory entry and run to the
			// end. For example, entries "..", one folder and three files give startIndex 2,
			// playCount 3, and rows 2 to 4.
			int startIndex = 0;
			for (int i = 0; i < folderCount; i++) {
				File f = mFolders.getFile(i);
				if (f != null) {
					if ((f.getName().compareTo("..") != 0) && !f.isDirectory()) {
						startIndex = i;
						break;
					}
				}
			}
			
			playCount = folderCount - startIndex;
			if (playCount <= 1) {
				return index;
			}
			
			// A full history means every candidate was played, and without clearing it the loop
			// below would never end.
			if (mPlayedIndexArray.size() >= playCount) {
    			mPlayedIndexArray.clear();
    		}
			
			Random random = new Random();
			do {
				int randomIndex = random.nextInt(playCount);
				index = randomIndex + startIndex;
			} while (mPlayedIndexArray.contains(Integer.valueOf(index)));
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			// Random play in bucket mode needs an open bucket. Indices are drawn as image indices,
			// matching what playVideo records, and the ".." row is added back afterwards. For
			// example, 4 videos give rows 1 to 4.
			if ((mAllImages == null) || (mAllImages.getBucketId() == null)) return index;
			
			playCount = mAllImages.getCount();
			if (playCount <= 1) {
				return index;
			}
			
			if (mPlayedIndexArray.size() >= playCount) {
    			mPlayedIndexArray.clear();
    		}
			
			Random random = new Random();
			int realIndex = -1;
			do {
				realIndex = random.nextInt(playCount);
			} while (mPlayedIndexArray.contains(Integer.valueOf(realIndex)));
			
			// Real video list index. Exclude "..(folder up)" list item.
			index = realIndex + 1;
		} else {
			if (mAllImages == null) {
				playCount = 0;
			} else {
				playCount = mAllImages.getCount();
			}
			
			if (playCount <= 1) {
				return index;
			}
			
			if (mPlayedIndexArray.size() >= playCount) {
    			mPlayedIndexArray.clear();
    		}
			
			Random random = new Random();
			do {
				index = random.nextInt(playCount);
			} while (mPlayedIndexArray.contains(Integer.valueOf(index)));
		}
		
		return index;
	}
	
	/**
	 * Wraps a neighbour index produced by NextPlay back into range, so REPEAT_ALL runs past either
	 * end. In the media-store modes, past the end goes to the first video and before the start
	 * goes to the last. Indices in range are returned as given.
	 */
	private int getRepeatAllPlayIndex(int playIndex) {
		int repeatAllPlayIndex = 0;

		if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
			if (mFolders == null) return playIndex;
			
			int nCount = mFolders.getCount();
			
			for (int i = 0; i < nCount; i++) {
				File f = mFolders.getFile(i);
				if (f == null) continue;
				
				if ((f.getName().compareTo("..") != 0) && !f.isDirectory()) {
					repeatAllPlayIndex = i;
					break;
				}
			}
			
			// In folder mode, the start of the range is the first playable file. For example, with
			// 5 entries and the first file at row 2, index 5 becomes 2, index 1 becomes 4, and 3
			// stays 3.
			if (playIndex >= nCount) {
				// wrap to the first playable file
			} else if (playIndex < repeatAllPlayIndex) {
				repeatAllPlayIndex = nCount - 1;
			} else {
				repeatAllPlayIndex = playIndex;
			}
		} else if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
			// In mode 1 the index passed in is a list position; less the ".." row it is an image
			// index, which is compared against the image count. The result gains the row back.
			if ((mAllImages == null) || (mAllImages.getBucketId() == null)) return playIndex;
			
			int nCount = 0;

			if (mAllImages != null) {
				nCount = mAllImages.getCount();
			}
			
			// For example, with 3 videos, row 4 becomes image 3, which wraps to 0 and returns row
			// 1. Row 0 becomes -1, which wraps to image 2 and returns row 3.
			--playIndex;
			if (playIndex >= nCount) {
				repeatAllPlayIndex = 0;
			} else if ( playIndex < 0) {
				repeatAllPlayIndex = nCount - 1;
			} else {
				repeatAllPlayIndex = playIndex;
			}
			
			// Real video list index. Exclude "..(folder up)" list item.
			++repeatAllPlayIndex;
		} else {
			int nCount = 0;

			if (mAllImages != null) {
				nCount = mAllImages.getCount();
			}
			
			// For example, with 3 videos, index 3 wraps to 0 and index -1 wraps to 2. With no
			// list, nCount is 0 and -1 is returned, which onResume treats as nothing to play.
			if (playIndex >= nCount) {
				repeatAllPlayIndex = 0;
			} else if ( playIndex < 0) {
				repeatAllPlayIndex = nCount - 1;
			} else {
				repeatAllPlayIndex = playIndex;
			}
		}

		return repeatAllPlayIndex;
	}
	
	/**
	 * Does not start playback itself. It stores the request in mNextPlayIndex, and onResume acts
	 * on it when this fragment comes back to the foreground.
	 */
	public void NextPlay(int playMode, boolean isUp) {
		if (playMode == EditPreferences.REPEAT_RANDOM) {
			// random play: the index is chosen in onResume
			mNextPlayIndex = RANDOMPLAY_INDEX;
		} else {
			// mPlayIndex holds the image index in bucket mode, so adding 1 turns it back into a
			// list row. For example, image 2 is row 3, and the next row is 4.
			int tempPlayIndex = mPlayIndex;
			if (mViewMode == EditPreferences.LIST_MODE_FLAT_FOLDER) {
				// Real video list index. Exclude "..(folder up)" list item.
				++tempPlayIndex;
			}

			if (isUp) {
				mNextPlayIndex = tempPlayIndex - 1;
			} else {
				mNextPlayIndex = tempPlayIndex + 1;
			}

			// Only REPEAT_ALL wraps. In any other mode, a neighbour out of range is rejected by
			// playVideo's range checks, so playback stops at either end of the list.
			if (playMode == EditPreferences.REPEAT_ALL) {
				mbNeedRepeatAllCheck = true;
			}

			// Sequential play resets the random history, so a later random run starts fresh.
			mPlayedIndexArray.clear();
		}
	}
	
	/**
	 * Keeps the path only while the file exists on disk. Otherwise the full path is set to null,
	 * which makes playLastFile do nothing.
	 */
	private void setLastFileForMenu(String lastPlayFile) {
    	mLastPlayFileFullPath = lastPlayFile;
    	if(mLastPlayFileFullPath == null) {
    		return;
    	}
    	
    	File theFile = new File(mLastPlayFileFullPath);

		if (!theFile.exists()) {
			mLastPlayFileFullPath = null;
			return;
    	}
    }
	
    /**
     * Returns the path parsed as the data URI of the result with RESULT_OK, then closes the
     * hosting activity. A null path does nothing.
     */
    private void sendPickAndFinish(String f) {
    	if (f != null) {
    		Intent intent = new Intent(null, Uri.parse(f));
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
    	}
    }
    
    // Getter, setter
    public String getLastPlayFileFullPath() {
		return mLastPlayFileFullPath;
	}
    
    public int getSortOrder() {
    	return mSortOrder;
    }
    
    /**
     * Saves the order, then asks mReScanHandler to reload with no delay, so the list is rebuilt in
     * the new order once the current call has returned.
     */
    public void setSortOrder(int sortOrder) {
    	mSortOrder = sortOrder;
    	saveSortOrder();
    	
    	mReScanHandler.sendEmptyMessageDelayed(0, 0);
    }
    
    private boolean isPickIntent() {
    	return mIsPickIntent;
    }
    
    public void setPickIntent(boolean isPickIntent) {
    	mIsPickIntent = isPickIntent;
    }
    
    /**
     * Folder mode lets the user choose between the whole storage and the current folder. The
     * media-store modes always ask for a full scan.
     */
    public void mediaScan() {
    	if (mViewMode == EditPreferences.LIST_MODE_FOLDER) {
    		dialogScan();
    	} else {
    		mediaScan(true);
    	}
    }
}
