/*
 * Lays out children in three bands chosen by LayoutParams.position. Left children stack from the
 * left padding edge, right children stack inward from the right padding edge, and every other
 * child fills the space between. Each child is placed inside its band by its gravity. onMeasure
 * records leftWidth and rightWidth, which onLayout then uses to bound the middle band, so layout
 * relies on the preceding measure pass. After positioning, onLayout loads the ad's icon and main
 * image into the icon and banner views when they are set, and requests the impression URL at most
 * once per instance.
 */
package com.rentanix.adlib.nativead.viewgroup;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.rentanix.adlib.auil.core.ImageLoader;
import com.rentanix.adlib.auil.core.imageaware.ImageViewAware;
import com.rentanix.adlib.nativead.AdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.util.ImpressionTask;
import com.rentanix.adlib.nativead.view.Banner;
import com.rentanix.adlib.nativead.view.Icon;

@RemoteViews.RemoteView
public class AdlibNativeLayout extends ViewGroup {

	private Icon iconView;
	private Banner bannerView;
	private AdItem adItem;
	private ImageAdItem imageAdItem;
	
    /**
     * Reused for each child in onLayout: childBounds is the child's cell in its band, and
     * gravityBounds receives the result of Gravity.apply.
     */
    private final Rect childBounds = new Rect();
    
    private final Rect gravityBounds = new Rect();
    
    private boolean started = false;
    
    private String lastUrl = null;
    
    /**
     * Set on the first layout pass that has an ad, so later passes never repeat the impression
     * check.
     */
    private boolean impressionSent = false;

    /**
     * Total widths, margins included, of the left and right children; onMeasure writes them and
     * onLayout reads them.
     */
    private int leftWidth, rightWidth;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, so a child added with other params gets them
        // converted through generateLayoutParams, which keeps the casts in onMeasure and onLayout
        // valid.
        return p instanceof LayoutParams;
    }
    
    public AdlibNativeLayout(Context context) {
        super(context);
    }

    public AdlibNativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdlibNativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();

        int maxHeight = 0;
        int middleWidth = 0;
        // Reset on each pass because both widths accumulate across children.
        leftWidth = rightWidth = 0;

        int childState = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Side children sit next to each other, so their widths add up; middle children
                // share one band, so only the widest one counts.
                if(lp.position == LayoutParams.POSITION_LEFT){
	                	leftWidth += child.getMeasuredWidth() + lp.leftMargin
	                        + lp.rightMargin;
                }else if(lp.position == LayoutParams.POSITION_RIGHT){
	                	rightWidth += child.getMeasuredWidth() + lp.leftMargin
	                            +  lp.rightMargin;
                }else{
	                middleWidth = Math.max(middleWidth, child.getMeasuredWidth() + lp.leftMargin
	                    +  lp.rightMargin);
                }
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin
                        + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // For example, left children totalling 60, right children totalling 40 and middle children
        // of 100 and 80 give 60 + 40 + 100 = 200.
        middleWidth += leftWidth + rightWidth;

        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        middleWidth = Math.max(middleWidth, getSuggestedMinimumWidth());

        // The combined child states pass any too-small flags upward; the height state is shifted
        // into the height bits, as resolveSizeAndState expects for that dimension.
        setMeasuredDimension(resolveSizeAndState(middleWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        // Where the center child's parent starts
        int layoutLeft = getPaddingLeft() + leftWidth;
        // Running left edge for left children, advanced past each one and its right margin.
        int layoutLeftRight = getPaddingLeft();
        
        // Inner right edge of the middle band. For example, width 300, no padding and rightWidth
        // 40 give 260, so a middle child spans from leftWidth plus its left margin to 260 minus
        // its right margin.
        int layoutRight = right - left - getPaddingRight() - rightWidth;
        // layoutRightLeft starts at the inner right edge and moves left past each right child,
        // including its margins.
        int layoutRightLeft = layoutRight + rightWidth;

        int layoutTop = getPaddingTop();
        int layoutBottom = bottom - top - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();
                // Within a side band, children are placed in child order, with the first one
                // nearest the outer edge.
                if(lp.position == LayoutParams.POSITION_LEFT){
                	childBounds.left = lp.leftMargin + layoutLeftRight;
                	childBounds.right = childBounds.left + width;
                	layoutLeftRight = childBounds.right + lp.rightMargin;
                }else if(lp.position == LayoutParams.POSITION_RIGHT){
                	childBounds.right = layoutRightLeft - lp.rightMargin;
                	childBounds.left = childBounds.right - width;
                	layoutRightLeft = childBounds.left - lp.leftMargin;
                }else{
                	childBounds.left = layoutLeft + lp.leftMargin;
                	childBounds.right = layoutRight - lp.rightMargin;
                }
                
                // Every band spans the full inner height; Gravity.apply then fits the child's
                // measured size inside the cell, so a child smaller than its cell keeps its size.
                childBounds.top = layoutTop + lp.topMargin;
                childBounds.bottom = layoutBottom - lp.bottomMargin;

                Gravity.apply(lp.gravity, width, height, childBounds, gravityBounds);

                child.layout(gravityBounds.left, gravityBounds.top, gravityBounds.right,
                        gravityBounds.bottom);
            }
        }
        
        
        
        // These run after the children are placed, so images are requested again on every layout
        // pass while adItem is set; only the impression is limited by impressionSent.
        if(adItem != null){

	        if (iconView != null) {
	        	if(adItem.getIcon() != null){
			        ImageLoader.getInstance().displayImage(adItem.getIcon(), iconView);
				}
	        }
	        
	        if (bannerView != null) {
	        	// Only image ads fill the banner, and the main image is read from imageAdItem with
	        	// centre-crop scaling.
	        	if(adItem instanceof ImageAdItem){
	        		if(bannerView.imageView != null && imageAdItem.getMainImg() != null){
	            		bannerView.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            		ImageViewAware imageAware = 
	            				new ImageViewAware(bannerView.imageView, false); // non-wrapped image view
	    			    ImageLoader.getInstance().displayImage(imageAdItem.getMainImg(), imageAware);
	            	}
	        	}else{
	        		
	        	}
	        }
	        
	        if(!impressionSent){
	        	impressionSent = true;
	        	// The flag is set before AdManager is asked, so this instance asks only once,
	        	// whether or not the URL was already reported as sent.
	        	boolean impSent = AdManager.getInstance().isImpressionSent(adItem.getImpUrl());
	        	if(!impSent){
	        		new ImpressionTask().execute(new String[]{adItem.getImpUrl()});
	        	}
	        }
    	}

        
        
    }

    
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * These are compared against position; any value other than left or right is laid out as
         * middle.
         */
        public static int POSITION_MIDDLE = 0;
        public static int POSITION_LEFT = 1;
        public static int POSITION_RIGHT = 2;

        /**
         * The gravity to apply with the View to which these layout parameters
         * are associated.
         * <p>
         * The default value is {@link android.view.Gravity#START} | {@link android.view.Gravity#TOP}.
         *
         * @see android.view.Gravity
         */
        public int gravity = Gravity.TOP | Gravity.START;
        
        public int position = POSITION_MIDDLE;

        /**
         * Default params fill the parent in both directions.
         */
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
        
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
        
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
    
    
}
