package com.bolero.ui;

import android.view.View;

/**
 * A popup menu shown at an anchor view: a column of the action items, each its icon beside its
 * title.
 */
public class QuickActionVertical extends QuickAction {

	public QuickActionVertical(View anchor) {
		super(anchor);
	}

	/**
	 * Makes show stack the items in a column, each icon left of its title.
	 */
	@Override
	protected boolean isVertical() {
		return true;
	}
}
