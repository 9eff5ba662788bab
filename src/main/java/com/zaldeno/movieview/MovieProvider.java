/*
 * Serves movie records, playback bookmarks and saved words from a SQLite database through content
 * URIs under the authority PackageName + '.MovieProvider'. URI_MATCHER turns each URI into a code,
 * and query, insert, update and delete switch on that code. Collection codes act on a whole table,
 * while item codes (a numeric last segment) narrow the request to one _id. updateDatabase builds
 * and migrates the schema, including a wordsview view that joins words to their movie, and it runs
 * both on creation and on upgrade. The writable database is opened once in onCreate, and if that
 * fails every data method returns null or 0.
 */
package com.zaldeno.movieview;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class MovieProvider extends ContentProvider {

    private static final String TAG = "MovieProvider";

    /**
     * The authority is this name plus '.MovieProvider'. It is used both in URI_MATCHER and in the
     * public URIs, so all of them change together.
     */
    public static final String PackageName = "com.zaldeno.movieview";

    /**
     * Columns of the movieinfo table, with _ID coming from BaseColumns. TITLE and SYNC are added
     * later by ALTER TABLE, not by the CREATE statement.
     */
    public static final class MovieInfo implements BaseColumns {
    	public static final String FULLPATH = "fullpath";
    	public static final String BOOKMARK = "bookmark";
    	public static final String DURATION = "duration";
    	public static final String PLAYDATE = "playdate";
    	public static final String TITLE = "title";
    	public static final String SYNC = "sync";
    }
    
    /**
     * Columns of the bookmark table. ISINTERNALDB, MOVIE_ID and PLAYTIME are NOT NULL and together
     * make up bookmark_index, while DESC may be null.
     */
    public static final class MovieBookmark implements BaseColumns {
    	public static final String ISINTERNALDB = "isinternaldb";
    	public static final String MOVIE_ID = "movie_id";
    	public static final String PLAYTIME = "playtime";
    	public static final String DESC = "desc";
    }

    /**
     * Columns of the words table. WORD is UNIQUE and NOT NULL, so inserting a duplicate word
     * fails. MOVIE_ID may be null and is the column wordsview joins to movieinfo._id.
     */
    public static final class Words implements BaseColumns {
    	public static final String WORD = "word";
    	public static final String MOVIE_ID = "movie_id";
    	public static final String PLAYTIME = "playtime";
    	public static final String DESC = "desc";
    	public static final String VIEWCOUNT = "viewcount";
    	public static final String IMPORTANT = "important";
    	/**
    	 * Its value is the column name 'modifid', the name the CREATE TABLE uses, so refer to the
    	 * column through this constant.
    	 */
    	public static final String MODIFIED = "modifid";
    }
    
    
    private static final String DATABASE_NAME = "moviebookmark.db";
    /**
     * Exposes the schema version and file name constants to other code.
     */
    public int getDbVersion() {
    	return DB_VERSION;
    }
    public String getDbName() {
    	return DATABASE_NAME;
    }
    
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases, passing the stored
     * version as oldversion.
     */
    private static final int DB_VERSION = 8;

    /**
     * The codes URI_MATCHER returns for each path. They only need to differ from one another and
     * from UriMatcher.NO_MATCH.
     */
    private static final int MOVIEINFO = 1;
    private static final int MOVIEINFO_ID = 2;
    private static final int MOVIEBOOKMARK = 3;
    private static final int MOVIEBOOKMARK_ID = 4;
    private static final int WORDS = 7;
    private static final int WORDS_ID = 8;
    private static final int WORDSVIEW = 9;

    
    /**
     * '#' matches one numeric segment, so words/5 yields WORDS_ID while words/abc matches no code.
     */
    private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "movieinfo", MOVIEINFO);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "movieinfo/#", MOVIEINFO_ID);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "bookmark", MOVIEBOOKMARK);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "bookmark/#", MOVIEBOOKMARK_ID);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "words", WORDS);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "words/#", WORDS_ID);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "wordsview", WORDSVIEW);
    }
    
   
    /**
     * These are the public URIs clients use. Their authority and paths must match the patterns
     * registered in URI_MATCHER.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PackageName + ".MovieProvider/movieinfo");
   	public static final Uri BOOKMARK_URI = Uri.parse("content://" + PackageName + ".MovieProvider/bookmark");
   	public static final Uri WORDS_URI = Uri.parse("content://" + PackageName + ".MovieProvider/words");
   	public static final Uri WORDSVIEW_URI = Uri.parse("content://" + PackageName + ".MovieProvider/wordsview");
   	
    /**
     * Brings any older schema up to the current one, and builds a fresh one when called with
     * oldversion 0. Every step is additive: tables are created only when missing, the view with IF
     * NOT EXISTS, and later columns through version-gated ALTER TABLE, so one path serves every
     * starting version.
     */
    private static void updateDatabase(SQLiteDatabase db, int oldversion, int newversion) {

    	Log.i(TAG, "onUpgrade (" + oldversion + ", " + newversion + ")");
    	Log.w(TAG, "Upgrading database, which will destroy all old data");
    	// Schemas before version 3 are discarded and every stored row is lost. Indexes are dropped
    	// before their tables. On a fresh database the IF EXISTS clauses make these statements
    	// no-ops.
    	if (oldversion < 3) {
    		db.execSQL("DROP INDEX IF EXISTS"
                + " words_important_index");
    		db.execSQL("DROP INDEX IF EXISTS"
                + " words_viewcount_index");    		
    		db.execSQL("DROP TABLE IF EXISTS words");
    		db.execSQL("DROP INDEX IF EXISTS"
                + " bookmark_index");
    		db.execSQL("DROP TABLE IF EXISTS bookmark");
    		db.execSQL("DROP TABLE IF EXISTS movieinfo");
    	}
        // movieinfo table
        {
	    	// A table counts as present when sqlite_master lists it. The cursor is closed in
	    	// finally even if creation throws.
	    	Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='movieinfo'", null);
	    	try {
	        	if (c.getCount() == 0) {
		            db.execSQL("CREATE TABLE IF NOT EXISTS movieinfo (" +
		            		MovieInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				            MovieInfo.FULLPATH + " TEXT "  + " NOT NULL, " +
				            MovieInfo.BOOKMARK + " INTEGER" + " NOT NULL, " +
				            MovieInfo.DURATION + " INTEGER" + " NOT NULL, " +
				            MovieInfo.PLAYDATE + " LONG" + " NOT NULL" +	
		            ");");
        	}
	    	} finally {
	    		c.close();
	    	}
        }

        {
	    	Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='bookmark'", null);
	    	try {
	        	if (c.getCount() == 0) {
		            db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (" +
		            		MovieBookmark._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		            		MovieBookmark.ISINTERNALDB + " INTEGER " + " NOT NULL, " +                      
		            		MovieBookmark.MOVIE_ID + " INTEGER" + " NOT NULL, " +
		            		MovieBookmark.PLAYTIME + " INTEGER" + " NOT NULL, " +
		            		MovieBookmark.DESC + " TEXT" +
 		            ");");

		            // The index is created inside the missing-table branch, so a bookmark table
		            // that already exists keeps whatever indexes it has.
		            db.execSQL("CREATE INDEX IF NOT EXISTS bookmark_index on bookmark(" +
		            		MovieBookmark.ISINTERNALDB + ", " +                      
		            		MovieBookmark.MOVIE_ID + ", " +
		            		MovieBookmark.PLAYTIME + ");");
	        	}
	    	} finally {
	    		c.close();
	    	}        
        }
        
        {
        	// words table
	    	Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='words'", null);
	    	try {
	        	if (c.getCount() == 0) {
		            db.execSQL("CREATE TABLE IF NOT EXISTS words (" +
		            		Words._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		            		Words.WORD + " TEXT"  + " UNIQUE NOT NULL, " +
		            		Words.DESC + " TEXT, " +
		            		Words.VIEWCOUNT + " INTEGER" + " NOT NULL, " +
		            		Words.IMPORTANT + " INTEGER" + " NOT NULL, " +
		            		Words.MODIFIED + " INTEGER" + " NOT NULL, " +
		            		Words.MOVIE_ID + " INTEGER, " +
		            		Words.PLAYTIME + " INTEGER " +
		            ");");
		            
		            db.execSQL("CREATE INDEX IF NOT EXISTS words_viewcount_index on " + "words" + "(" +
		            		 Words.VIEWCOUNT + ");");
		            db.execSQL("CREATE INDEX IF NOT EXISTS words_important_index on " + "words" + "(" +
		            		 Words.IMPORTANT + ");");
	        	}
	    	} finally {
	    		c.close();
	    	}        
            
        }
        
        
        { 
        	// The view selects words._id aliased as _id ahead of all other columns. That way the
        	// _id a caller reads is the word's id, even though movieinfo also has an _id. The LEFT
        	// OUTER JOIN keeps words with no matching movie and leaves their movieinfo columns
        	// null.
        	StringBuffer sql = new StringBuffer();
        	sql.append("CREATE VIEW IF NOT EXISTS wordsview as SELECT ");
        	sql.append("words");
        	sql.append(".");
        	sql.append(Words._ID);
        	sql.append(" AS ");
        	sql.append(Words._ID);
        	sql.append(", ");
        	
        	sql.append("* FROM ");
        	sql.append("words");
        	sql.append(" LEFT OUTER JOIN ");
        	sql.append("movieinfo");
        	sql.append(" ON ");
        	
        	sql.append("words");
        	sql.append(".");
        	sql.append(Words.MOVIE_ID);
        	sql.append("=");
        	sql.append("movieinfo");
        	sql.append(".");
        	sql.append(MovieInfo._ID);
        	sql.append(" ");

        	sql.append(";");
    	
        	db.execSQL(sql.toString());
        }
        
        // * TITLE 추가
        if (oldversion < 5) {
        	// TITLE and SYNC are not in the CREATE statement, so even a fresh database with
        	// oldversion 0 gets them here. Starting from 4, both ALTERs run; from 5, only SYNC is
        	// added; from 6 or 7, neither runs.
        	db.execSQL("ALTER TABLE " + "movieinfo" + " ADD COLUMN " + 
        			MovieInfo.TITLE + " TEXT;");
        }
        // * SYNC 추가 
        if (oldversion <= 5) {
        	db.execSQL("ALTER TABLE " + "movieinfo" + " ADD COLUMN " + 
        			MovieInfo.SYNC + " INTEGER;");
        }

    }

    /**
     * Opens moviebookmark.db at DB_VERSION. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower, and both lead into updateDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            
            // Passing 0 makes every version check true, so a new database also runs the drop and
            // ALTER steps.
            updateDatabase(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {

            updateDatabase(db, oldversion, newversion);
        }
    }

    /**
     * Stays null if opening failed, and each data method checks it first.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        
        try {
            // An SQLiteException is logged and not rethrown, so onCreate reports false.
            db = new DatabaseHelper(getContext()).getWritableDatabase();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Caught SQLiteException.", ex);
        }

	    return (db == null ? false : true);
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        if (db == null) {
			return null;
		}

    	int match = URI_MATCHER.match(url);

    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	switch (match) {
	        case MOVIEINFO:
	        	qb.setTables("movieinfo");
	        	// A 'distinct' query parameter with any value turns on SELECT DISTINCT, and every
	        	// matched code honours it.
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	break;
	        case MOVIEINFO_ID:
	        	qb.setTables("movieinfo");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	// For item URIs the second path segment, such as 12 in movieinfo/12, goes into the
	        	// WHERE clause. SQLiteQueryBuilder ANDs it with the caller's selection.
	        	qb.appendWhere(MovieInfo._ID + " = " + url.getPathSegments().get(1));
	        	break;
	        case MOVIEBOOKMARK:
	        	qb.setTables("bookmark");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	break;
	        case MOVIEBOOKMARK_ID:
	        	qb.setTables("bookmark");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	qb.appendWhere(MovieBookmark._ID + " = " + url.getPathSegments().get(1));
	        	break;	 
	        case WORDS:
	        	qb.setTables("words");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	break;	        	
	        case WORDS_ID:
	        	qb.setTables("words");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	qb.appendWhere(Words._ID + " = " + url.getPathSegments().get(1));
	        	break;
	        	
	        case WORDSVIEW:
	        	qb.setTables("wordsview");
	        	if (url.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
	        	break;	        	
	        default:
        }

        // If no sort order is specified use the default
        String orderBy;
        // An empty or null sortOrder becomes null, which leaves row order to SQLite.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        if (c != null) {
			// Registers the cursor for change notifications on the request URI, so the
			// notifyChange calls in insert, update and delete can reach it.
			c.setNotificationUri(getContext().getContentResolver(), url);
		}
        return c;
    }

    @Override
    public String getType(Uri url) {
    	// Unmatched URIs return null. wordsview shares the words collection type, and there is no
    	// item type for it.
    	String ret = null;
        int match = URI_MATCHER.match(url);
        switch (match) {
	        case MOVIEINFO:
	        	ret = "vnd.android.cursor.dir/vnd.soulmovie.movieinfo";
	        	break;
	        case MOVIEINFO_ID:
	        	ret = "vnd.android.cursor.item/vnd.soulmovie.movieinfo";
	        	break;
	        case MOVIEBOOKMARK:
	        	ret = "vnd.android.cursor.dir/vnd.soulmovie.bookmark";
	        	break;
	        case MOVIEBOOKMARK_ID:
	        	ret = "vnd.android.cursor.item/vnd.soulmovie.bookmark";
	        	break;
	        case WORDS:
	        case WORDSVIEW:
	        	ret = "vnd.android.cursor.dir/vnd.soulmovie.words";
	        	break;	        	
	        case WORDS_ID:
	        	ret = "vnd.android.cursor.item/vnd.soulmovie.words";
	        	break;
	        	
	    }        
    	return ret;
    }
    
    
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        if (db == null) {
			return null;
		}

        int match = URI_MATCHER.match(url);

    	// Only collection URIs accept inserts. Item URIs and unknown URIs return null without
    	// touching the database.
    	if (match != MOVIEINFO && match != MOVIEBOOKMARK
    			&& match != WORDS) { // 지원되는 URL이 아니면 리턴
    		return null; 
    	}
        ContentValues values;
        // Works on a copy of the caller's values, and a null argument becomes an empty set.
        if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
        
        Uri ret = null;
    	long rowId;
        switch (match) {
        case MOVIEINFO:
	        rowId = db.insert("movieinfo", null, values);
	        // SQLiteDatabase.insert returns -1 when the row is rejected, for instance when a NOT
	        // NULL column is absent, so ret stays null. On success the new id is appended:
	        // bookmark plus row 7 gives .../bookmark/7.
	        if (rowId > 0) {
	            ret = ContentUris.withAppendedId(url, rowId);
	        }
        	break;
        case MOVIEBOOKMARK:
	        rowId = db.insert("bookmark", null, values);
	        if (rowId > 0) {
	            ret = ContentUris.withAppendedId(url, rowId);
	        }
        	break;
        case WORDS:
	        rowId = db.insert("words", null, values);
	        if (rowId > 0) {
	            ret = ContentUris.withAppendedId(url, rowId);
	        }
            break;
        default:
        }

        // Observers are notified only when a row was actually added.
        if (ret != null) {
            getContext().getContentResolver().notifyChange(url, null);
        }
        return ret;
    }

    /**
     * The same string as BaseColumns._ID, the primary key of all three tables.
     */
    private String getIdColumnName() {
    	return "_id";
    }
    
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        if (db == null) {
			return 0;
		}

        int count = 0;
        int match = URI_MATCHER.match(url);
        
        switch (match) {
	        case MOVIEINFO:
	        	count = db.delete("movieinfo", where, whereArgs);
	            break;
	            
	        case MOVIEINFO_ID:
	            {
	                String segment = url.getPathSegments().get(1);
	                // The matcher's '#' admits only digits, but a number beyond the long range
	                // makes parseLong throw NumberFormatException.
	                long itemId = Long.parseLong(segment);
	                // The caller's where is wrapped in parentheses and ANDed with the id test, for
	                // example _id=12 AND (bookmark>0). This keeps an OR inside it from widening
	                // the match past that id. whereArgs bind to the placeholders in that part.
	                String extra = "";
	                if (!TextUtils.isEmpty(where)) {
	                    extra = " AND (" + where + ")";
	                }
	                count = db.delete("movieinfo",
	                        getIdColumnName() + "=" + itemId + extra, whereArgs);
	            }
	            break;
	        case MOVIEBOOKMARK:
	        	count = db.delete("bookmark", where, whereArgs);
	            break;
	            
	        case MOVIEBOOKMARK_ID:
	            {
	                String segment = url.getPathSegments().get(1);
	                long itemId = Long.parseLong(segment);
	                String extra = "";
	                if (!TextUtils.isEmpty(where)) {
	                    extra = " AND (" + where + ")";
	                }
	                count = db.delete("bookmark",
	                        getIdColumnName() + "=" + itemId + extra, whereArgs);
	            }
	            break;
	        case WORDS:
	        	count = db.delete("words", where, whereArgs);
	            break;
	            
	        case WORDS_ID:
	            {
	                String segment = url.getPathSegments().get(1);
	                long itemId = Long.parseLong(segment);
	                String extra = "";
	                if (!TextUtils.isEmpty(where)) {
	                    extra = " AND (" + where + ")";
	                }
	                count = db.delete("words",
	                        getIdColumnName() + "=" + itemId + extra, whereArgs);
	            }
	            break;
	            
	        default:
        }

        // Notifies observers even when nothing was deleted or the URI matched no code.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
    
    
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        if (db == null) {
			return 0;
		}
        int count = 0;
        int match = URI_MATCHER.match(url);
        
        switch (match) {
        case MOVIEINFO:
        	count = db.update("movieinfo", values, where, whereArgs);
        	break;
        case MOVIEINFO_ID:
            {
                // Unlike delete, the id segment goes in as text without parsing. The where
                // handling is otherwise the same.
                String segment = url.getPathSegments().get(1);
                String extra = "";
                if (!TextUtils.isEmpty(where)) {
                    extra = " AND (" + where + ")";
                }
                count = db.update("movieinfo", values, getIdColumnName() + "=" + segment + extra,
                        whereArgs);
            }
        	break;
        case MOVIEBOOKMARK:
        	count = db.update("bookmark", values, where, whereArgs);
        	break;
        case MOVIEBOOKMARK_ID:
            {
                String segment = url.getPathSegments().get(1);
                String extra = "";
                if (!TextUtils.isEmpty(where)) {
                    extra = " AND (" + where + ")";
                }
                count = db.update("bookmark", values, getIdColumnName() + "=" + segment + extra,
                        whereArgs);
            }
        	break;
        case WORDS:
        	count = db.update("words", values, where, whereArgs);
        	break;
        case WORDS_ID:
            {
                String segment = url.getPathSegments().get(1);
                String extra = "";
                if (!TextUtils.isEmpty(where)) {
                    extra = " AND (" + where + ")";
                }
                count = db.update("words", values, getIdColumnName() + "=" + segment + extra,
                        whereArgs);
            }
        	break;
        default:
        }

        // As in delete, observers are notified whatever the count.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
