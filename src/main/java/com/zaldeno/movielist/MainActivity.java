/*
 * Runs the app's main screen: a ViewPager whose pages are switched by toggle buttons, a
 * quick-action menu that sends commands to the adapter for the current page, ad handling tied to
 * the activity lifecycle, and a receiver for play-next broadcasts. onCreate registers the receiver
 * first, then builds the layout either at once or only after the storage permission is granted; if
 * it is refused, the activity closes. The pager, adapter and ad manager stay null until initLayout
 * runs, so lifecycle and broadcast paths check for null before using them.
 */
package com.zaldeno.movielist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bolero.ui.ActionItem;
import com.bolero.ui.Analytics;
import com.bolero.ui.QuickActionVertical;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.OpenURL;
import com.zaldeno.movieview.R;
import com.zaldeno.movieview.WordBook;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
	public static final String TAG = "MainActivity";

    private AdManager mAdManager = null;
	/**
	 * Message code that mHandler treats as a request to dismiss the quick-action menu.
	 */
	private final static int QICKACTIONBAR_CLOSE = 11;

	private ImageButton mSearchButton;
	private View mDividerSearch;
	private ImageButton mHomeButton;
	private ImageButton mMenuButton;
	MyAdapter mAdapter;
	ViewPager mPager;
	HashMap<String, String> mTubeCategoies;
	private ImageButton[] mPageButton;
	/**
	 * Request code that lets onRequestPermissionsResult tell this storage request apart from any
	 * other.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

	/**
	 * Builds the whole UI and the ad manager; it must run only once storage access is available,
	 * so both permission paths call it.
	 */
	private void initLayout() {
		setContentView(R.layout.mainactivity);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		{ // Page button.
			// The array is sized by the adapter's page count, with a button for each page;
			// updatePage indexes every slot.
			mPageButton = new ImageButton[mAdapter.getCount()];
			// Each button is stored at index i, then i is post-incremented, so the local button
			// goes to slot 0 and the YouTube button to slot 1, matching the page numbers passed to
			// changePage.
			int i = 0;
			mPageButton[i] = (ImageButton) findViewById(R.id.btn_local);
			mPageButton[i++].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changePage(0);
				}
			});
			mPageButton[i] = (ImageButton) findViewById(R.id.btn_youtube);
			mPageButton[i++].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changePage(1);
				}
			});
			mMenuButton = (ImageButton) findViewById(R.id.btn_menu);
			if (mMenuButton != null) {
				mMenuButton.setOnClickListener(mMenuListener);
			}
		}

		// The page-change listener keeps the buttons in sync when the user swipes, and the direct
		// updatePage call sets the initial state before any swipe happens.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mPageChangeListener);
		updatePage(mPager.getCurrentItem());

		// The adapter is told whether another app launched this screen to pick or get content.
		mAdapter.setPickIntent(isPickIntent());

		// The ad manager gets the device's language code from the current locale, for example
		// "en".
		mAdManager = new AdManager();
		String language = getResources().getConfiguration().locale.getLanguage();
		mAdManager.init(this, language);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaldeno.movieview.playnext");
		registerReceiver(mEOSListener, filter);
		// Below API 23 the permission is granted at install time, so the layout is built straight
		// away; otherwise the request is made and initLayout waits for the result callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
			requestPermissions(permissions, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			initLayout();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A cancelled request delivers an empty grantResults array, which fails the length check
		// and falls through to the refusal branch.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
				&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initLayout();
		} else {
			// The permission name is put into the localized message only when the system returned
			// one; the activity finishes either way.
			if(permissions.length > 0) {
				Toast.makeText(this, String.format(getString(R.string.permission_requre), permissions[0]), Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that later getIntent calls, such as the one in
		// isPickIntent, see the newest launch intent.
		setIntent(intent);
	}

	private boolean isPickIntent() {
		String action = getIntent().getAction();
		return "android.intent.action.PICK".equals(action)
				|| "android.intent.action.GET_CONTENT".equals(action);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mEOSListener);
		// Stays null when the layout was never built, for example after a refused permission.
		if (mAdManager != null)
			mAdManager.doDestory();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mAdManager != null)
			mAdManager.endAdSolution();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdManager != null)
			mAdManager.startAdSolution();
	}

	/**
	 * Registered in onCreate before the layout exists and unregistered in onDestroy, so it can
	 * fire while mAdapter is still null; nextPlay guards against that.
	 */
	private BroadcastReceiver mEOSListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean backword = false;
			// Mode defaults to REPEAT_NEXT and direction to forward when the broadcast carries no
			// extras or no intent.
			int mode = EditPreferences.REPEAT_NEXT;
			if (intent != null) {
				mode = intent.getIntExtra("mode", EditPreferences.REPEAT_NEXT);
				backword = intent.getBooleanExtra("backword", false);
			}
			nextPlay(mode, backword);
		}
	};

	/**
	 * Fetches the advertising ID on a separate thread because the Play services lookup may not run
	 * on the main thread; the ID is only logged, and any failure is printed instead of being
	 * thrown.
	 */
	private void setAdvertisingIdClient() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
					String aaid = adInfo.getId();
					Log.i(TAG, "aaid = "+aaid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reports a screen view under TAG, and starts a fresh ID lookup, every time the activity
		// becomes visible.
		Analytics.getInstance(this).sendScreenView(TAG);

		setAdvertisingIdClient();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Enables every page button, then disables the one for the shown page so it cannot be pressed
	 * again; for position 1, button 0 is enabled and button 1 is disabled.
	 */
	protected void updatePage(int position) {
		for (int i = 0; i < mPageButton.length; i++) {
			mPageButton[i].setEnabled(true);
		}
		if (position < mPageButton.length) {
			mPageButton[position].setEnabled(false);
		}
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updatePage(position);
		}
	};

	protected void changePage(int pos) {
		if (mPager != null) {
			mPager.setCurrentItem(pos);
		}
	}

	/**
	 * Returns -1 when the pager has not been built yet, so callers pass -1 to the adapter in that
	 * case.
	 */
	protected int getCurrentPage() {
		if (mPager != null) {
			return mPager.getCurrentItem();
		}
		return -1;
	}

	/**
	 * The page and its current order are captured when the dialog opens, so the choice applies to
	 * that page even if the pager moves while the dialog is showing.
	 */
	private void dialogOrder() {
		final int page = getCurrentPage();
		final int sOrder = mAdapter.getSortOrder(page);
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setTitle(R.string.sortorder)
				.setSingleChoiceItems(
						R.array.sortorder_movie_items,
						sOrder,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Picking the entry that is already checked only closes the
								// dialog; picking index 2 while the order is 0 calls
								// setSortOrder(page, 2).
								if (sOrder != which) {
									mAdapter.setSortOrder(page, which);
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Forwards the play mode and direction to the adapter for whatever page is shown when the
	 * broadcast arrives.
	 */
	protected void nextPlay(int mode, boolean backword) {
		int page = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.nextPlay(page, mode, backword);
		}
	}

	private void mediaScan() {
		int page = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.mediaScan(page);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same quick-action menu as the on-screen menu button.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			optionMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener mMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			optionMenu();
		}
	};

	protected void optionMenu() {
		optionMenu(mMenuButton);
	}

	private QuickActionVertical mQuickActionMenu;

	/**
	 * Builds a new action list on every call and anchors the popup to v; for the no-argument call
	 * that is mMenuButton.
	 */
	protected void optionMenu(View v) {
		boolean isTV = false;
		// From API 19 on isTV is true, which leaves the media-scan entry out of the menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isTV = true;
		}
		// Every item listener uses this page value, taken when the menu is built.
		final int page = getCurrentPage();
		Resources r = getResources();

		ActionItem actionItem01 = new ActionItem();
		actionItem01.setTitle(r.getString(R.string.play_lastfile));
		actionItem01.setIcon(r.getDrawable(R.drawable.ic_media_play));
		actionItem01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				mAdapter.playLastFile(page);
			}
		});
		ActionItem actionItem02 = new ActionItem();
		actionItem02.setTitle(r.getString(R.string.bookmark_title));
		actionItem02.setIcon(r.getDrawable(R.drawable.bookmark));
		actionItem02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openBookmarks();
			}
		});
		ActionItem actionItem03 = new ActionItem();
		actionItem03.setTitle(r.getString(R.string.wordbook_title));
		actionItem03.setIcon(r.getDrawable(android.R.drawable.ic_menu_agenda));
		actionItem03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openWordbook();
			}
		});

		ActionItem actionItem04 = new ActionItem();
		actionItem04.setTitle(r.getString(R.string.sortorder));
		actionItem04.setIcon(r
				.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		actionItem04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				dialogOrder();
			}
		});

		ActionItem actionItem05 = new ActionItem();
		if (!isTV) {
			actionItem05.setTitle(r.getString(R.string.scanning_title));
			actionItem05.setIcon(r.getDrawable(R.drawable.ic_scan));
			actionItem05.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRequestQuickActionBar();
					mediaScan();
				}
			});
		}

		ActionItem actionItem07 = new ActionItem();
		actionItem07.setTitle(r.getString(R.string.open_url));
		actionItem07.setIcon(r.getDrawable(R.drawable.open_link));
		actionItem07.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openURL();
			}
		});

		ActionItem actionItem06 = new ActionItem();
		actionItem06.setTitle(r.getString(R.string.setting));
		actionItem06.setIcon(r
				.getDrawable(android.R.drawable.ic_menu_preferences));
		actionItem06.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				settings();
			}
		});

		mQuickActionMenu = new QuickActionVertical(v);
        // The play-last-file entry appears only when the adapter reports a last-played path for
        // this page.
        if (mAdapter.getLastPlayFileFullPath(page) != null) {
            mQuickActionMenu.addActionItem(actionItem01);
        }
		mQuickActionMenu.addActionItem(actionItem02);
		mQuickActionMenu.addActionItem(actionItem03);
		// Items are added in a different order from their variable numbers: the URL entry comes
		// before sort order, and settings is always last.
		mQuickActionMenu.addActionItem(actionItem07);
		mQuickActionMenu.addActionItem(actionItem04);
		if (!isTV) {
			mQuickActionMenu.addActionItem(actionItem05);
		}
		mQuickActionMenu.addActionItem(actionItem06);
		mQuickActionMenu.show();
	}

	/**
	 * Carries out the delayed dismiss that closeRequestQuickActionBar posts on older platforms;
	 * any other message goes to the default handling.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QICKACTIONBAR_CLOSE:
				closeQuickActionBar();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private void closeQuickActionBar() {
		if (mQuickActionMenu != null) {
			mQuickActionMenu.dismiss();
		}
	}

	/**
	 * On API 11 and later the menu is dismissed at once; on older versions the dismiss is posted
	 * to run 50 ms later through mHandler.
	 */
	private void closeRequestQuickActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			closeQuickActionBar();
		} else {
			mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 50);
		}
	}

	protected void openURL() {
        final Intent intent = new Intent(this, OpenURL.class);
        startActivity(intent);
	}

	protected void settings() {
		Intent intent = new Intent(MainActivity.this, EditPreferences.class);
		// Tells the preferences screen that it was opened from this activity.
		intent.putExtra("call_from", TAG);
		startActivity(intent);
		return;
	}

	protected void openBookmarks() {
		Intent intent = new Intent(MainActivity.this, MovieBookmarkList.class);
		startActivity(intent);
		return;
	}

	protected void openWordbook() {
		Intent intent = new Intent(MainActivity.this, WordBook.class);
		startActivity(intent);
		return;
	}
}
