/*
 * Lets the user browse folders and pick a subtitle file whose name ends in .smi, .srt or .sbv,
 * then returns that file's absolute path to the caller. A FolderBrowser holds the current listing.
 * setFolder points the browser at a path, shows the path in the header, can save it under the
 * 'lastcaptionpath' preference, and tells MovieListAdapter to redraw. The adapter and the click
 * handler both find rows by position through that browser, so list positions and browser indexes
 * must stay in step. Only the browser is kept across configuration changes, through the map built
 * in onRetainNonConfigurationInstance and read back in onCreate.
 */
package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeno.movielist.FolderBrowser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class FileList extends Activity {

	public static final String TAG = "FileList";
	
	/**
	 * Key of the Intent extra that carries the chosen file's absolute path back to the caller.
	 */
	public static final String CAPTION_FILE = "CAPTION_FILE";
    
    /**
     * Holds the current folder listing. The adapter and onListClicked both read entries from it by
     * index.
     */
    private FolderBrowser mFolders;
    
    private MovieListAdapter mListAdapter;
    private TextView mLastPathTextView;
    private ListView mlv;
    /**
     * Read from the 'show_hidden' preference in onCreate and passed to every setFolder call.
     */
    private boolean mShowHidden = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filelist);
        
        // On a configuration change the folder browser is handed back from
        // onRetainNonConfigurationInstance, so the listing survives rotation without being
        // rebuilt.
        Object previous = getLastNonConfigurationInstance();
        
        if (previous != null) {
            @SuppressWarnings("unchecked")
			HashMap<String, Object> h = (HashMap<String, Object>)previous;
            
            mFolders = (FolderBrowser)h.get("mFolders");
        }
        
        // A first launch, or a retained map missing an entry, falls back to a fresh browser.
        if (mFolders == null) {
        	mFolders = new FolderBrowser();
        }
        
        // The adapter belongs to this activity and its inflater, so it is not retained.
        mListAdapter = new MovieListAdapter(this);

        final Button buttonCancel = (Button) findViewById(R.id.buttoncancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });		
        
		// This view must be found before the setFolder calls below, because setFolder writes the
		// path into it.
		mLastPathTextView = (TextView) findViewById(R.id.textdir);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FileList.this);
		mShowHidden = sp.getBoolean("show_hidden", false);
		
		// The folder saved under 'lastcaptionpath' by an earlier run. It is null on first use, and
		// then the external storage root is opened and saved.
		String dir = sp.getString("lastcaptionpath", null);
		if (dir == null) {
			setFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), true, true, mShowHidden);
		} else {
			// A stored path is not saved again here. adjust is still on, so a folder deleted since
			// then resolves to its nearest existing parent.
			setFolder(dir, false, true, mShowHidden);
		}
		
		// The adapter is attached only after setFolder has filled mFolders. The earlier
		// notifyDataSetChanged simply had no list observing it yet.
		mlv = (ListView) findViewById(R.id.filelist);
		mlv.setAdapter(mListAdapter);
		mlv.setOnItemClickListener(mImageClicklistener);		
		
    }       
    
    /**
     * Accepts a name that ends in .smi, .srt or .sbv, ignoring case. For example, 'Movie.SRT'
     * lowercases to 'movie.srt' and passes, while 'movie.avi' does not. The filter is handed to
     * the browser on every folder change.
     */
    private FilenameFilter mFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			String name = filename.toLowerCase();
			if (name.endsWith(".smi") ||
					name.endsWith(".srt") || 
					name.endsWith(".sbv")){
				return true;
			}
			return false;
		}

    };
    
    /**
     * Ignores taps when there is no browser or the index is outside 0 to getCount()-1. A '..'
     * entry opens the path from its getParent(), and a directory opens itself; both save the new
     * folder as the last path. Any other entry ends the activity with a result.
     */
    protected void onListClicked(int idx) {
    	if (mFolders == null) {
    		return;
    	}
    	int len = mFolders.getCount();
    	if (idx >= 0 && idx < len) {
    		File f = mFolders.getFile(idx);
    		if (f!=null && f.getName().compareTo("..") == 0) {
    			setFolder(f.getParent(), true, false, mShowHidden);
    		} else if (f != null) {
    			if (f.isDirectory()) {
    				setFolder(f.getAbsolutePath(), true, false, mShowHidden);
    			} else {
    				// The absolute path travels in the Intent under CAPTION_FILE with result code
    				// 5, and finish then returns control to the caller.
    				Intent intent = new Intent(FileList.this, FileList.class);
    				intent.putExtra(CAPTION_FILE, f.getAbsolutePath());
                    setResult(5, intent);
                    finish();    				
    			}
    		}
    	}
    }
    
    private AdapterView.OnItemClickListener mImageClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View v, int position,
				long id) {
			onListClicked(position);
		}
    	
    }; 
    
    
    /**
     * Keeps the browser across configuration changes under the key onCreate reads back.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        HashMap<String,Object> map = new HashMap<String,Object>();
        
        map.put("mFolders", mFolders);
        return map;
    }
    
    /*
     * 
     * FileList의 리스트 Adapter
     */
    private class MovieListAdapter extends BaseAdapter {
    	/**
    	 * Created once from the activity context and used only when getView has no recycled row to
    	 * reuse.
    	 */
    	private LayoutInflater mInflater;
    	
    	public MovieListAdapter(final Context context) {
    		mInflater = LayoutInflater.from(context);
		}
    	
        /**
         * The row count follows mFolders, so notifyDataSetChanged after a folder change is enough
         * to redraw the list. It is 0 while there is no browser.
         */
        @Override
        public int getCount() {
        	if (mFolders != null) {
        		return mFolders.getCount();
        	}
            return 0;
        }

        /**
         * Item and id are both just the position. The file itself is looked up through
         * mFolders.getFile.
         */
        @Override
        public Object getItem(final int i) {
            return i;
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	ViewHolder holder;
        	
            // A new row is inflated and its children are cached in a ViewHolder stored as the
            // view's tag. A recycled row reuses that holder and skips the findViewById calls.
            if (convertView == null) {
            	convertView = mInflater .inflate(R.layout.list_item, null);
            	
            	holder = new ViewHolder();
            	holder.text = (TextView) convertView .findViewById(R.id.text);
            	holder.desc = (TextView) convertView .findViewById(R.id.desc);
            	holder.icon = (ImageView) convertView .findViewById(R.id.icon);
            	holder.icon_frame = convertView.findViewById(R.id.frame_videothumb);

            	holder.iconfolder = (ImageView) convertView .findViewById(R.id.iconfolder);
            	holder.bookmark = (TextView) convertView .findViewById(R.id.bookmark);
            	holder.startPosition = (TextView) convertView .findViewById(R.id.desc_position);
            	holder.duration = (TextView) convertView .findViewById(R.id.desc_duration);            	            
            	convertView.setTag(holder);
                
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
        	// These three fields are hidden on every bind, for new and recycled rows alike, so
        	// they never show in this list.
        	holder.bookmark.setVisibility(View.GONE);
        	holder.startPosition.setVisibility(View.GONE);
        	holder.duration.setVisibility(View.GONE);
        	
            if (mFolders != null) {
            	File f = mFolders.getFile(position);
            	
            	if (f != null) {
            		// The '..' row shows its name, an empty description and the up-folder icon.
            		// The thumbnail frame is hidden here, as it is for the other rows.
            		if (f.getName().compareTo("..") == 0) {
                    	holder.text.setText(f.getName());
                    	holder.text.setTextColor(Color.WHITE);
                    	holder.desc.setText("");
                    	holder.iconfolder.setImageBitmap( 
                        		BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_up));
                    	holder.iconfolder.setVisibility(View.VISIBLE);
                    	holder.icon_frame.setVisibility(View.GONE);
            			
            		} else {
	                	// All other rows show the file name with the full path beneath it.
	                	String path = f.getAbsolutePath();
	                	holder.text.setText(f.getName());
	                	holder.desc.setText(path);
	                	
	                	// Directories get the folder icon and files the page icon. The bitmap is
	                	// decoded from resources on each bind.
	                	if (f.isDirectory()) {
	                		holder.iconfolder.setImageBitmap( 
	                        		BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder));
	                		holder.iconfolder.setVisibility(View.VISIBLE);
	                    	holder.icon_frame.setVisibility(View.GONE);
	                	} else {
	                		holder.iconfolder.setImageBitmap( 
	                        		BitmapFactory.decodeResource(getResources(), R.drawable.page_white));
	                		holder.iconfolder.setVisibility(View.VISIBLE);
	                    	holder.icon_frame.setVisibility(View.GONE);
	                	}
            		}
            	}
            
            }
            return convertView;
        }
    }
    
    /**
     * Caches a row's child views so they are looked up once per inflated row.
     */
    private class ViewHolder {
    	public ImageView icon;
    	public View icon_frame;
    	public ImageView iconfolder;
    	public TextView text;
    	public TextView desc;
    	public TextView duration;
    	public TextView startPosition;
    	public TextView bookmark;
    }

    /**
     * With adjust on, a missing path is first cut back to an existing ancestor. With saveAsPref
     * on, the resulting path is stored as 'lastcaptionpath'. The header, the listing and the
     * adapter are then updated in that order, so mLastPathTextView and mListAdapter must already
     * be set.
     */
    private void setFolder(String path, boolean saveAsPref, boolean adjust, boolean showhidden) {
    	if (adjust) {
    		// walk up to the nearest existing parent folder
	    	File f;
	    	// For example, if '/mnt/sdcard/subs/old' is missing but '/mnt/sdcard/subs' exists, the
	    	// loop stops at '/mnt/sdcard/subs'.
	    	while(true) {
	    		f = new File(path);
	    		if (f.exists()) {
	    			break;
	    		}
	    		int pos = path.lastIndexOf("/");
	    		// For '/x' the slash is at index 0, and a path with no slash gives -1. Either way
	    		// the loop ends and keeps that path even if it does not exist.
	    		if (pos > 0) {
	    			path = path.substring(0, pos);
	    		} else {
	    			break;
	    		}
	    	}
    	}

    	if (saveAsPref) {
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor spe = sp.edit();
    		spe.putString("lastcaptionpath", path);
    		spe.commit();
    	}
    	
    	mLastPathTextView.setText(path);
    	    	
        // The adapter reads straight from mFolders, so it is notified only after the listing has
        // been replaced.
        mFolders.setFolder(path, mFilter, 0, showhidden);
        mListAdapter.notifyDataSetChanged();    	
    }

}
