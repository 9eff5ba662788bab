package com.zaldeno.movielist;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's pages: 0 the local video list, 1 the YouTube list. Each call names its page
 * and goes to that page when it has the method; page -1 (the pager is not built yet), a page not
 * made yet or a method the page lacks does nothing, and a getter gives 0 or null.
 */
public class MyAdapter extends FragmentPagerAdapter {
	/**
	 * Page 0 is the local list and page 1 the YouTube list; getItem and the calls below rely on
	 * this order.
	 */
	private static final int PAGE_COUNT = 2;

	/**
	 * The pages as last instantiated. An entry stays null until the pager builds that page.
	 */
	private final Fragment[] mPages = new Fragment[PAGE_COUNT];
	/**
	 * Kept so that a MovieList made after setPickIntent still gets the flag in instantiateItem.
	 */
	private boolean mIsPickIntent = false;

	public MyAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		// Makes new fragments only. Any position other than 0 gives the YouTube page.
		if (position == 0)
			return MovieList.newInstance();
		return YouTubeListFragment.newInstance();
	}

	// Also returns a page the fragment manager kept, so the calls reach the page that is shown.
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment f = (Fragment) super.instantiateItem(container, position);
		mPages[position] = f;
		if (f instanceof MovieList)
			((MovieList) f).setPickIntent(mIsPickIntent);
		return f;
	}

	private Fragment getPage(int page) {
		// Keeps page -1, sent before the pager is built, and any other out-of-range page from
		// indexing the array.
		if (page < 0 || page >= PAGE_COUNT)
			return null;
		return mPages[page];
	}

	public void setPickIntent(boolean isPickIntent) {
		mIsPickIntent = isPickIntent;
		// Pages not made yet are null and skipped; they get the flag when instantiated.
		for (Fragment f : mPages) {
			if (f instanceof MovieList)
				((MovieList) f).setPickIntent(isPickIntent);
		}
	}

	public int getSortOrder(int page) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			return ((MovieList) f).getSortOrder();
		return 0;
	}

	public void setSortOrder(int page, int order) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			((MovieList) f).setSortOrder(order);
	}

	public void nextPlay(int page, int mode, boolean backward) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			((MovieList) f).NextPlay(mode, backward);
		else if (f instanceof YouTubeListFragment)
			((YouTubeListFragment) f).NextPlay(mode, backward);
	}

	public void mediaScan(int page) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			((MovieList) f).mediaScan();
	}

	public void playLastFile(int page) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			((MovieList) f).playLastFile();
		else if (f instanceof YouTubeListFragment)
			((YouTubeListFragment) f).playLastFile();
	}

	public String getLastPlayFileFullPath(int page) {
		Fragment f = getPage(page);
		if (f instanceof MovieList)
			return ((MovieList) f).getLastPlayFileFullPath();
		if (f instanceof YouTubeListFragment)
			return ((YouTubeListFragment) f).getLastPlayFileFullPath();
		return null;
	}
}
