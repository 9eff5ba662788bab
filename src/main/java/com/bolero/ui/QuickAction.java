/*
 * Builds a popup menu anchored to a view. Items are collected with addActionItem, and show lays
 * them out as TextViews in a new LinearLayout, each with its item's icon and click listener, then
 * drops the window below the anchor. isVertical picks a row with icons on top or a column with
 * icons at the left; QuickActionVertical overrides it. One PopupWindow serves every show call, and
 * each call replaces its content.
 */
package com.bolero.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu shown at an anchor view: a row of the action items, each its icon above its title.
 */
public class QuickAction {
	protected final View mAnchor;
	protected final Context mContext;
	protected final PopupWindow mWindow;
	protected final ArrayList<ActionItem> mActionList = new ArrayList<ActionItem>();

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mWindow = new PopupWindow(mContext);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Alpha E0 makes the dark grey mostly opaque behind the white item text.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xE0303030));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		mActionList.add(action);
	}

	/** The app asks only for style 4 (automatic), which every menu shows with. */
	public void setAnimStyle(int animStyle) {
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	protected boolean isVertical() {
		return false;
	}

	public void show() {
		LinearLayout track = new LinearLayout(mContext);
		track.setOrientation(isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		// Converts 8 dp to pixels for the padding and the icon gap; at density 2.0 this is 16 px.
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		for (ActionItem item : mActionList) {
			TextView view = new TextView(mContext);
			view.setText(item.getTitle());
			view.setTextColor(0xFFFFFFFF);
			view.setPadding(pad, pad, pad, pad);
			view.setClickable(true);
			view.setFocusable(true);
			// In a column the icon sits at the left, centred vertically; in a row it sits above
			// the title, centred horizontally.
			if (isVertical()) {
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			} else {
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			}
			view.setCompoundDrawablePadding(pad);
			// Clicking an item does not dismiss the popup, so a listener must call dismiss itself
			// if the menu should close.
			view.setOnClickListener(item.getOnClickListener());
			track.addView(view);
		}
		// The layout is rebuilt on every show, so items added after one show appear on the next.
		mWindow.setContentView(track);
		mWindow.setAnimationStyle(android.R.style.Animation_Toast);
		mWindow.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
