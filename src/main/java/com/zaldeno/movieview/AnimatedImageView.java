package com.zaldeno.movieview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The player's battery icon: an ImageView showing the battery image of the charging state.
 */
public class AnimatedImageView extends ImageView {

	/**
	 * Only the inflation constructor exists, so this view is built from layouts.
	 */
	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
