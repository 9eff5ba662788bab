package com.bolero.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction or QuickActionVertical popup: an icon, a title and what a click does.
 */
public class ActionItem {
	private Drawable mIcon;
	private String mTitle;
	private View.OnClickListener mListener;

	public ActionItem() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * Null until set; QuickAction hands it to the item's view as it is.
	 */
	public View.OnClickListener getOnClickListener() {
		return mListener;
	}
}
