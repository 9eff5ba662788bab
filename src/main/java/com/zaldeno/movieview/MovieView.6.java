package com.zaldeno.movieview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity
    implements MediaPlayer.OnErrorListener,
               MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener {
	private ImageButton mPauseButton;
	private ImageButton mPauseButton2;
	private ImageButton mPauseButtonforList;
	private TextView mCaptionOnOffTitle;
	private TextView mCaption;
	private TextView mCaptionOut;
	private TextView mCaption2;
	private TextView mCaption2Out;
	private ImageButton mCaptionOnOff;
	private TextView mTitle;
	private boolean mShowCaptoin = true; /* default : true */
	private float mCaptionSize = 14.0f;
	private long mCaptionColor = -1L;
	private boolean mIsCaptoinRuby = false;
	private int mCaptionSync = 0;
	private int mCaptionAbove = -1;
	private int mLastCaptionIndex = -1;
	private boolean mSmiDecodeEnd;
	
	private VideoViewEx mVideoView;
	private int mLastCaptionPosition = -1;
	
	private RelativeLayout mCaptionPannel;
	private View mInnerCaptionPannel;
	private View mCaptionpanelRight;
	private boolean mbForRightHands = false;
	private View mControlPannel;
	private View mControlPannelforlist;
	private View mVideoArea;
	
	private ImageButton mCaptionListButton;
	private ImageButton mCaptionListButton2;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private ListView mlv; 
	private View mListPannel;
	private CaptionListAdapter mListAdapter;
	private CaptionManager mSmi;
	private boolean mSmiExist;
	private boolean mUseRuby;
	
	private int mbAspectMode = 0;
	private int mScreenheight = 0;
	private boolean mbSyncCapList = false;
	
	private void ShowListPannel(boolean bshow)
	{
		RelativeLayout.LayoutParams params;
		int orientation = getResources().getConfiguration().orientation;

		if (mListPannel == null)
			return;
		
		mbShowList = bshow;
		
		if (bshow){
			hideSpeedPanel();
			hideBrightnessPanel();
			hideVolumePanel();
			hide();
			
			if (mTitle != null) {
				mTitle.setVisibility(View.INVISIBLE);
			}

			mControlPannel.setVisibility(View.INVISIBLE);
			mControlPannelforlist.setVisibility(View.VISIBLE);
			
			params = (RelativeLayout.LayoutParams)mListPannel.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.width = RelativeLayout.LayoutParams.FILL_PARENT;
				params.height =(int)Utils.convertDipToPixel(this, 290);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params.width = (int)Utils.convertDipToPixel(this, 290);
				params.height = RelativeLayout.LayoutParams.FILL_PARENT;
			}
			mListPannel.setLayoutParams(params);
			mListPannel.setVisibility(View.VISIBLE);

			params = (RelativeLayout.LayoutParams)mVideoArea.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				params.addRule(RelativeLayout.ABOVE, mListPannel.getId());
				params.addRule(RelativeLayout.LEFT_OF, -1);
			} else {
				params.addRule(RelativeLayout.ABOVE, -1);
				params.addRule(RelativeLayout.LEFT_OF, mListPannel.getId());
			}
			mVideoArea.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, mControlPannelforlist.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			mCaptionPannel.setLayoutParams(params);
			
			if (mLastCaptionIndex < 0 && mSmi != null) {
				int pos = mVideoView.getCurrentPosition() + mCaptionSync;
				mLastCaptionIndex = mSmi.getCaptionIndex(pos);
			}
			
			if (mLastCaptionIndex >= 0) {
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);
			}
			
			mHandler.sendEmptyMessage(2);
			mHandler.sendEmptyMessage(3); /* caption refresh */
			
			setShowSystemBar(true);
		} else {
			mHandler.removeMessages(2);
			
			params = (RelativeLayout.LayoutParams)mVideoArea.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			mVideoArea.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			mCaptionPannel.setLayoutParams(params);
			
			mControlPannelforlist.setVisibility(View.GONE);
			mListPannel.setVisibility(View.GONE);
			
			setShowSystemBar(mbShowList);

			if (mShowCaptoin == false)
				mHandler.removeMessages(3);
		}
	}
	
	private void setCaptionPanelPos(int id, int padding)
	{
		if (mCaptionPannel == null)
			return;

		mCaptionPannel.setPadding(mCaptionPannel.getPaddingLeft(),
								  mCaptionPannel.getPaddingTop(),
								  mCaptionPannel.getPaddingRight(),
								  padding);
		
		mCaptionAbove = id;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCaptionPannel.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, mCaptionAbove);
		if (mCaptionAbove >= 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		}
		mCaptionPannel.setLayoutParams(params);
	}

	private void updateCaption(boolean bForce)
	{
		updateCaption(bForce, mVideoView.getCurrentPosition());
	}

	private void updateCaption(boolean bForce, int captionPos)
	{
		if (mSmi == null || mSmiExist == false)
			return;
		
		if (bForce == false && mVideoView.isPlaying() == false)
			return;
		
		if (!mShowCaptoin && !mbShowList)
			return;

		if (captionPos < mLastCaptionPosition) {
			mSmi.resetCaption();
		}
		mLastCaptionPosition = captionPos;
		
		captionPos += mCaptionSync;
		
		int cur = mSmi.getCaptionIndex(captionPos);
		if (cur >= 0 && (cur != mLastCaptionIndex || bForce)) {
			mLastCaptionIndex = cur;

			/* update caption */
			if (mShowCaptoin) {
				String text = mSmi.getCaption();
				if (text != null)
					displayCaption(text);
				else
					clearCaption();
			}
			
			if (mbShowList) {
				/* update list */
				if (mbAutoSync) {
					int captionFirstPos;
					
					if (mScreenheight > 0) {
						captionFirstPos = (int)(mScreenheight * 0.4);
					} else {
						if (mbSyncCapList) {
							mbSyncCapList = false;
							captionFirstPos = (int)Utils.convertDipToPixel(this, 20);
						} else {
							captionFirstPos = (int)Utils.convertDipToPixel(this, 100);
						}
					}
					mlv.setSelectionFromTop(mLastCaptionIndex,  captionFirstPos);
					mListAdapter.notifyDataSetInvalidated();
				} else {
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private View makePartialCaptionView(String text, String ruby, boolean shadow)
	{
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams lytParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT);
			
		lytParams.gravity = Gravity.BOTTOM;
		layout.setLayoutParams(lytParams);
		layout.setOrientation(LinearLayout.VERTICAL);
			
		if (ruby != null && ruby.length() > 0) {
			Spanned text_ruby = Html.fromHtml(ruby);
			TextView captionText = new TextView(this);
				
			/* setting caption content. */
			captionText.setText(text_ruby);
				
			LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																				LinearLayout.LayoutParams.WRAP_CONTENT);
			txtParams.gravity = Gravity.CENTER_HORIZONTAL;
				
			captionText.setLayoutParams(txtParams);

			// setting text size, color and shadow
			captionText.setTextSize(mCaptionSize/2);
			captionText.setTextColor((int)mCaptionColor);
			if (shadow)
				captionText.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
			else 
				captionText.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);
			
			layout.addView(captionText);
		}
			
		TextView captionText = new TextView(this);
			
		if (text.contains("<")) {
			Spanned text_span = Html.fromHtml(text);
			captionText.setText(text_span);
		} else
			captionText.setText(text);
			
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT);
		txtParams.gravity = Gravity.CENTER_HORIZONTAL;
			
		captionText.setLayoutParams(txtParams);

		// setting text size, color and shadow
		captionText.setTextSize(mCaptionSize);
		captionText.setTextColor((int)mCaptionColor);
		if (shadow)
			captionText.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
		else 
			captionText.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);

		layout.addView(captionText);

		return layout;
	}

	private void displayCaption(String text)
	{
		Spanned text_span;
		
		if (mIsCaptoinRuby) {
			/* end of multi line ruby mode */
			int extraviews = mCaptionPannel.getChildCount() - 1;
			if (extraviews > 0) {
				mCaptionPannel.removeViews(1, extraviews);
			}
			mInnerCaptionPannel.setVisibility(View.VISIBLE);

			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		if (mUseRuby && mbAspectMode != 4 && text.contains("<RT>")) {
			/* enter to multi line ruby mode */
			mInnerCaptionPannel.setVisibility(View.GONE);

			mCaption.setVisibility(View.GONE);
			mCaptionOut.setVisibility(View.GONE);
			mCaption2.setVisibility(View.GONE);
			mCaption2Out.setVisibility(View.GONE);
			
			LinearLayout captionPanel, captionPanelout;
			String [] newlines =  text.split("<BR>");
			
			if (newlines.length > 0) {
				captionPanel = new LinearLayout(this);
				captionPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																		   LinearLayout.LayoutParams.WRAP_CONTENT));
				captionPanel.setOrientation(LinearLayout.VERTICAL);
				captionPanelout = new LinearLayout(this);
				captionPanelout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																			  LinearLayout.LayoutParams.WRAP_CONTENT));
				captionPanelout.setOrientation(LinearLayout.VERTICAL);
				TagProcess mTagProc = new TagProcess();
				
				for(int i=0;i < newlines.length;i++){
					if (newlines[i].contains("<RT>")) {
						/* Display the ruby caption */
						
						RelativeLayout.LayoutParams relParams;
						RelativeLayout rlayout = new RelativeLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlayout.setLayoutParams(relParams);
						
						RelativeLayout rlayoutout = new RelativeLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlayoutout.setLayoutParams(relParams);
						
						LinearLayout layout = new LinearLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

						layout.setLayoutParams(relParams);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						
						LinearLayout layoutout = new LinearLayout(this);
						relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
						relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

						layoutout.setLayoutParams(relParams);
						layoutout.setOrientation(LinearLayout.HORIZONTAL);
						
						String [] lines = newlines[i].split("<RUBY>");
						for (int j=0; j < lines.length; j++) {
							int end = lines[j].length();
							if (end < 1) continue;

							if (lines[j].contains("<RT>")) {
								/* split base text and ruby text */
								StringBuffer strBuff = new StringBuffer();
								StringBuffer strBuff2 = new StringBuffer();
								String [] tmpStr1 = lines[j].split("</RUBY>");
								
								if (tmpStr1.length > 0) {
									String [] tmpStr2 = tmpStr1[0].split("<RT>");
									if (tmpStr2.length > 0) {
										strBuff.append(tmpStr2[0]);
									}
									for (int k = 1; k < tmpStr2.length; k+=2) {
										String [] tmpStr3 = tmpStr2[k].split("</RT>");
										if (tmpStr3.length > 0) {
											strBuff2.append(tmpStr3[0]);
										}
										if (tmpStr3.length > 1) {
											strBuff.append(tmpStr3[1]);
										}
									}
									
									String strCaption = mTagProc.gerFrontTag() + strBuff.toString();
									String strCaption2 = mTagProc.gerFrontTag() + strBuff2.toString();
									
									layout.addView(makePartialCaptionView(strCaption, strCaption2, false));
									layoutout.addView(makePartialCaptionView(strCaption, strCaption2, true));
									
									mTagProc.addCaption(strBuff.toString());
								}
								
								if (tmpStr1.length > 1) {	
									String tmpStr4 = tmpStr1[1].replace("\r\n", "");

									String tmpStr5 = mTagProc.gerFrontTag() + tmpStr4;
									layout.addView(makePartialCaptionView(tmpStr5, null, false));
									layoutout.addView(makePartialCaptionView(tmpStr5, null, true));
									
									mTagProc.addCaption(tmpStr4);
								}
							} else {
								String strCaption = mTagProc.gerFrontTag() + lines[j];		
								mTagProc.addCaption(lines[j]);
								layout.addView(makePartialCaptionView(strCaption, null, false));
								layoutout.addView(makePartialCaptionView(strCaption, null, true));
							}
						}
						
						rlayout.addView(layout);
						captionPanel.addView(rlayout);
						
						rlayoutout.addView(layoutout);
						captionPanelout.addView(rlayoutout);
					} else {
						/* Display the normal Caption */
						String strCaption = mTagProc.gerFrontTag() + newlines[i];
						mTagProc.addCaption(newlines[i]);
						Spanned text_span2 = Html.fromHtml(strCaption);
						TextView text_view1 = new TextView(this);
						// setting caption content
						text_view1.setText(text_span2);
						LinearLayout.LayoutParams lytParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																			                 LinearLayout.LayoutParams.WRAP_CONTENT);
						text_view1.setLayoutParams(lytParams2);
						// setting text size, color and shadow
						text_view1.setTextSize(mCaptionSize);
						text_view1.setTextColor((int)mCaptionColor);
						text_view1.setGravity(Gravity.CENTER_HORIZONTAL);
						text_view1.setShadowLayer((float)0.6, 1.5f, 1.3f, 0xFF000000);
						captionPanel.addView(text_view1);
							
						TextView text_view1out = new TextView(this);
						text_view1out.setText(text_span2);
						text_view1out.setLayoutParams(lytParams2);
						text_view1out.setTextSize(mCaptionSize);
						text_view1out.setTextColor((int)mCaptionColor);
						text_view1out.setGravity(Gravity.CENTER_HORIZONTAL);
						text_view1out.setShadowLayer((float)0.6, -1.5f, -1.3f, 0xFF000000);
						captionPanelout.addView(text_view1out);
					}
				}
				mCaptionPannel.addView(captionPanel);
				mCaptionPannel.addView(captionPanelout);
			}
			mIsCaptoinRuby = true;
		} else {
			text_span = Html.fromHtml(text);
			
			mCaption.setTextColor((int)mCaptionColor);
			mCaption.setText(text_span);
			mCaptionOut.setText(text_span);
			mCaption2.setTextColor((int)mCaptionColor);
			mCaption2.setText(text_span);
			mCaption2Out.setText(text_span);
			mIsCaptoinRuby = false;
		}
	}
	
	private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mVideoView.isPlaying() == false) {
				doPauseResume();
			}
			
			ShowListPannel(!mbShowList);
		}
	};

	private void changeCaptionButton(boolean changePosition) 
	{
		if (mCaptionOnOff == null)
			return;

		String lang = null;

		int maxclass = mSmi.getClassCount();
		int curent = mSmi.getClassIndex();
		int newval;
		
		if (changePosition) {
			if (curent < 0)
				newval = 1;
			else
				newval = curent + 1;

			if (mShowCaptoin == false) {
				mShowCaptoin = true;
				newval = -1;
			}
		} else {
			newval = curent;
		}

		if (newval >= maxclass) {
			newval = -1; /* not to display the captions */
			mShowCaptoin = false;
		}

		if (mShowCaptoin == false) { /* off */
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putBoolean("caption_show", mShowCaptoin);
			ed.commit();
		} else {
			if (newval >= 0) {
				lang = mSmi.getClasses()[newval];
				mSmi.setClass(lang);
			} else
				mSmi.setClass("ALL");
	
			/* save the language selected */
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			if (lang != null)
				ed.putString("caption_lang", lang);
			else
				ed.putString("caption_lang", "ALL");
			ed.putBoolean("caption_show", mShowCaptoin);
			ed.commit();
		}

		updateCaptionButton(mShowCaptoin, newval);
	}

	private void updateCaptionButton(boolean bcaption, int curent)
	{
		if (bcaption) { /* on */
			if (curent >= 0) {
				mCaptionOnOffTitle.setText(Integer.toString(curent));
			} else 
				mCaptionOnOffTitle.setText("ALL");
			
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
			mCaptionOnOffTitle.setTextColor(0xFFFFF20A);

			mHandler.sendEmptyMessage(3);
		} else {
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
			mCaptionOnOffTitle.setText("");
			clearCaption();

			mHandler.removeMessages(3);
		}

		mCaptionOnOff.invalidate();
	}

	private void clearCaption()
	{
		if (mCaption != null) {
			mCaption.setText("");
			mCaption.invalidate();

			mCaption2.setText("");
			mCaption2.invalidate();
		}
		
		if (mCaptionOut != null) {
			mCaptionOut.setText("");
			mCaptionOut.invalidate();
			
			mCaption2Out.setText("");
			mCaption2Out.invalidate();
		}
		
		if (mIsCaptoinRuby) {
			/* end of multi line ruby mode */
			if (mCaptionPannel != null) {
				int extraviews = mCaptionPannel.getChildCount() - 2;
				if (extraviews > 0) {
					mCaptionPannel.removeViews(2, extraviews);
				}
			}
			if (mCaption != null)
				mCaption.setVisibility(View.VISIBLE);
			if (mCaptionOut != null)
				mCaptionOut.setVisibility(View.VISIBLE);
			if (mCaption2 != null)
				mCaption2.setVisibility(View.VISIBLE);
			if (mCaption2Out != null)
				mCaption2Out.setVisibility(View.VISIBLE);

			mIsCaptoinRuby = false;
		}
	}

	private void captionParseEnd()
	{
		if (mSmi != null) {
			String lang;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			lang = prefs.getString("caption_lang", "ALL");

			mSmi.setClass(lang);
			int curent = mSmi.getClassIndex();
			updateCaptionButton(mShowCaptoin, curent);
		}

		setCaptionButtonHandler();
		mSmiDecodeEnd = true;

		if (mCaptionListButton != null && mSmiExist) {
			if (!mbForRightHands)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
		}
		if (mCaptionListButton2 != null && mSmiExist) {
			if (mbForRightHands)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
		}
		
		if (mlv != null) {
			mlv.setEnabled(true);
			mlv.setAdapter(mListAdapter);
			mlv.setOnItemClickListener(mListClicklistener);
			mlv.setOnItemLongClickListener(mListLongClicklistener);
		}
	}

	AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View favoriteview, int position, long id)
		{
			onSeekByCaption(position);
		}
	};
	
	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View favoriteview, int position, long id)
		{
			showQucikActionBar(favoriteview, position);
			return false;
		}
	};
	
	private void SecondCaptionOnOff(boolean vis)
	{
		if (vis) {
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		} else {
			mCaptionpanelRight.setVisibility(View.GONE);
		}
	}

	private void updatePausePlay() 
	{
		if (mPauseButton == null)
			return;
		
		if (mVideoView.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.ic_media_pause);
			mPauseButton2.setImageResource(R.drawable.ic_media_pause);
			mPauseButtonforList.setImageResource(R.drawable.ic_media_pause);
		} else {
			mPauseButton.setImageResource(R.drawable.ic_media_play);
			mPauseButton2.setImageResource(R.drawable.ic_media_play);
			mPauseButtonforList.setImageResource(R.drawable.ic_media_play);
		}

		mPauseButton.invalidate();
		mPauseButton2.invalidate();
		mPauseButtonforList.invalidate();
	}

}
