/*
 * Shows a full-screen ad in one of two forms, picked by the "type" extra: an interstitial built
 * from JSON ad data in the "data" extra, or a dialog view sized to the screen. onCreate reads the
 * intent extras, builds the view and reports to a handler looked up from the "amc" extra using
 * message codes: 8527 when it ends with no view, 8528 once an interstitial is up, and 2 on an ad
 * click. The back key stays locked after each resume until a delay passes. An optional expiry
 * timer, and a click followed by a return, also end the interstitial. Most closes go through a 200
 * ms fade in fadeOutAndFinish.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdlibDialogActivity extends Activity{

	/**
	 * Built only for non-interstitial types, and only when AdlibConfig reports the dialog for adId
	 * as available; otherwise onCreate finishes at once.
	 */
	private AdlibDialogView dialogView;
    
	ViewGroup.LayoutParams layoutParams;
	
	private String adId;
	
	String type;
	
	private ImageView closeButton;
	
    /**
     * Set false on every onResume and true again once backDelayMillis have passed; onKeyDown
     * checks it before closing.
     */
    private boolean canClose = false;
    
    boolean adClicked = false;

    private int backDelayMillis = 0;
    
    private AdlibInterstitialView interstitialView = null;
    
    private Handler callbackHandler = null;
    
    private boolean preload = false;
    
    /**
     * mediaKey is passed into the exchange view and used as the preference key for the display
     * date. amc names the handler to fetch from AdlibPlatform.
     */
    private 	String mediaKey = null, amc;
    
    private int adMode = 0;
    private String adSource = "ADLIBr";

    private boolean closeOnExit = false;
    
    /**
     * expireMillis is the relative lifetime from the "expTime" extra. expireAtMillis is the
     * absolute wall-clock deadline fixed once in onCreate, so a pause does not extend it.
     */
    private long expireMillis = 0;
    private long expireAtMillis = 0;
    private Handler timerHandler;
    private Runnable finishRunnable;
    /**
     * Created with the activity, so its delayed canClose runnable runs on the main thread.
     */
    private final Handler backHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");

        adId = getIntent().getStringExtra("did");

        // The chosen source string is the obj of every callback message, so the receiver can tell
        // house ads apart.
        adSource = (getIntent().getBooleanExtra("isHouse", false)) ? "HOUSE" : "ADLIBr";
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // With neither "type" nor "did" there is nothing to show. A "did" alone defaults to the
        // dialog form.
        if (type == null) {
        	if (adId == null) {
        		finish();
        		if (callbackHandler != null) {
        			Message msg = Message.obtain(callbackHandler, 8527, adSource);
        			callbackHandler.sendMessage(msg);
                }
        		return;
        		
        	} else {
        		type = "dialog";
        		
        	}
        }
        if (type.equals("interstitial")) {
        	preload = getIntent().getBooleanExtra("preload", false);
        	
        	adMode = getIntent().getIntExtra("adMode", 0);
        	
        	String a_data = getIntent().getStringExtra("data");
        	
        	mediaKey = getIntent().getStringExtra("mediaKey");
        	
        	amc = getIntent().getStringExtra("amc");
        	
            String exportPos = getIntent().getStringExtra("position");
            
            expireMillis = getIntent().getLongExtra("expTime", 0);
        	
        	boolean fail = false;
        	
        	// Start and exit ads record today's date as a "yyyyMMdd" string under mediaKey and get
        	// no callback handler. Any other position looks up a handler, with a "_preload" suffix
        	// on the key for preloaded ads.
        	if (exportPos != null && (exportPos.equals("@start") || exportPos.equals("@exit"))) {
        		if (exportPos.equals("@exit")) {
        			closeOnExit = true;
        		}
        		if (mediaKey != null) {
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        			AdlibPlatform.getInstance().setPreference(this, "inters_display_date", mediaKey, sdf.format(new Date()));
        		}
        	} else {
        		if (amc != null) {
            		if (preload) {
            			callbackHandler = AdlibPlatform.getInstance().getHandler(amc+"_preload");
            		} else {
            			callbackHandler = AdlibPlatform.getInstance().getHandler(amc);
            		}
            	}
        	}
        	
        	if (a_data != null) {
        		try {

                    JSONObject data = null;

        			// Only mode 21 creates a view and parses the data. It also locks the screen to
        			// portrait.
        			if (adMode == 21) {
        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        				interstitialView = new AdlibAdInterstitialExchange(this, mediaKey);

        				data = new JSONObject(a_data);
        			}
        			
                    // A false result from setAdData, like a JSON parse error, marks the ad as
                    // failed. A failed view is destroyed below, so the later null check ends the
                    // activity.
                    if (!interstitialView.setAdData(data)) {
                    	fail = true;
                	}

        		} catch (Exception e) {
        			fail = true;
        		}
        	} else {
        		fail = true;
        	}
        	
        	
        	if (fail) {
        		
        		if (interstitialView != null) {
        			interstitialView.destroyAd();
        			interstitialView = null;
        		}
        		
        	} else {
        		
        		if (adMode == 21) {
        			if (interstitialView != null && adMode == 21) {
                		interstitialView.setOptions(true,true);
                		
                		interstitialView.startAd();
                		
                		// A click only records adClicked and sends code 2. The actual close
                		// happens in onResume, after the user comes back from wherever the click
                		// led.
                		interstitialView.setAdClickListener(new View.OnClickListener() {
                			public final void onClick(final View v) {
                				adClicked = true;
                				if (callbackHandler != null) {
                	    			Message msg = Message.obtain(callbackHandler, 2, adSource);
                	    			callbackHandler.sendMessage(msg);
                	    		}
                			}
                    	});
                	} 
        			// The interstitial dims what is behind it more (0.85) than the dialog does
        			// (0.7).
        			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        			params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        			params.dimAmount = 0.85f;       // 어둡게
        			getWindow().setAttributes(params);
        		}
        		
        		// Used by onResume as a delay in milliseconds before the back key may close the
        		// ad, though the extra's name says seconds.
        		backDelayMillis = getIntent().getIntExtra("backSec", 0);
        		
        	}
        } else {
        	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    		params.dimAmount = 0.7f;       // 어둡게
    		getWindow().setAttributes(params);
        }

        if (!type.equals("interstitial")) {
        	
        	int w = AdlibPlatform.getInstance().getScreenWidth(this);
        	int h = AdlibPlatform.getInstance().getScreenHeight(this);
        	int m_boder = 25;
        	int m_title = 40;

        	// Border and title margins grow with screen size in pixels. For example, a 1080 x 1920
        	// screen at density 3 gets 80 and 100, so the dialog gets 360 - 80 = 280 dp wide and
        	// 640 - 100 = 540 dp tall.
        	if (w >= 1000) {
        		m_boder = 80;
        	} else if (w >= 700) {
        		m_boder = 50;
        	}
        	if (h >= 1000) {
        		m_title = 100;
        	} else if (h >= 700) {
        		m_title = 70;
        	}
        	w = this.toDp(w) - m_boder;
        	h = this.toDp(h) - m_title;

        	if (AdlibConfig.getInstance().isDialogAvailable(adId)) {

        		dialogView = new AdlibDialogView(this, type, adId, w, h);
        	}
            
        }
        
        layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        
        // Receives requests from the dialog view. 10 closes with a fade, 20 opens a URI with a
        // plain view intent, and 30 and 40 open a URL in a browser app. Any failure to start an
        // activity is swallowed, and adClicked is then left unchanged.
        final Handler dlgHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 10:
						fadeOutAndFinish();
						return;
					case 20:
						String path = (String) msg.obj;
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
						try {
							startActivity(intent);
							adClicked = true;
							if (type.equals("interstitial")) {
							}
						} catch (Exception e) {
						}
						return;
					case 30:
					case 40:
						final String url = (String) msg.obj;
						Intent browIntent = new Intent();
						browIntent.setAction(Intent.ACTION_VIEW);
						browIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						browIntent.setData(Uri.parse(url));
						Intent launchIntent = null;
						List<ResolveInfo> list = getPackageManager().queryIntentActivities(browIntent, 0);
						// Picks the first browser-capable app whose package name does not contain
						// "miniapp" after its first character and launches it directly. If the
						// lookup throws (for example when there is no launch intent), it falls
						// back to a plain view intent.
						if (list.size() > 0) {
							for (ResolveInfo info : list) {
								try {
									ApplicationInfo pinfo = info.activityInfo.applicationInfo;
									String packageName = pinfo.packageName;
									if (packageName.indexOf("miniapp") > 0) {
										continue;
									} else {
										launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
										launchIntent.setAction(Intent.ACTION_VIEW);
										launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
										launchIntent.setData(Uri.parse(url));
										break;
									}
								} catch (Exception e) {
									launchIntent = null;
									break;
								}

							}
						}

						// Used both when no browser app resolves and when the lookup loop broke on
						// an exception.
						if (launchIntent == null) {
							launchIntent = new Intent();
							launchIntent.setAction(Intent.ACTION_VIEW);
							launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							launchIntent.setData(Uri.parse(url));
						}

						try {
							startActivity(launchIntent);
							adClicked = true;
							if (type.equals("interstitial")) {
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
        };
        

        if (type.equals("interstitial")) {
        	if (interstitialView != null) {
        		
        		//close button
                closeButton = new ImageView(this);
                // The close button is 32 dp square and sits 20 dp from the top-right corner of the
                // interstitial.
                int BTN_W = AdlibPlatform.getInstance().dpToPx(this, 32);
                int BTN_H = AdlibPlatform.getInstance().dpToPx(this, 32);
                FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(BTN_W, BTN_H);
                closeBtnParams.gravity = Gravity.RIGHT;
                closeBtnParams.topMargin = AdlibPlatform.getInstance().dpToPx(this, 20);
                closeBtnParams.rightMargin = AdlibPlatform.getInstance().dpToPx(this, 20);
                closeButton.setLayoutParams(closeBtnParams);
                
                AdlibPlatform.getInstance().loadCloseImage(this, closeButton);
                
                // Returns false so the touch is not consumed and the click listener below still
                // fires.
                closeButton.setOnTouchListener(new OnTouchListener() {
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event) {
		        		try {
		        			switch(event.getAction()) {
			        			case MotionEvent.ACTION_DOWN:
			        				interstitialView.setVisibility(View.INVISIBLE);
			        				break;
			        			case MotionEvent.ACTION_UP:
			        				interstitialView.setVisibility(View.VISIBLE);
				        			break;
		        			}
		        		} catch (Exception e) {}
		        		
		        		return false;
		        	}
		        	
		        });
        		closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	
                    	try {
                    		interstitialView.setVisibility(View.INVISIBLE);
                		} catch (Exception e) {}
                		
                    	fadeOutAndFinish();
                    }
                });
        		interstitialView.addView(closeButton);
        		
        		SurfaceView dummy = new SurfaceView(this);
        		dummy.setLayoutParams(new ViewGroup.LayoutParams(0,0));
        		dummy.setVisibility(View.GONE);
        		
        		setContentView(dummy);

        		// Replaces the zero-sized placeholder content with the ad, filling the window.
        		setContentView(interstitialView, layoutParams);
            	
            	//Ad애니메이션
                Animation anim = new AlphaAnimation(0.5f, 1.0f);
        		anim.setDuration(100);
        		
        		AnimationSet aniSet = new AnimationSet(false);
        		aniSet.addAnimation(anim);

        		interstitialView.setAnimation(aniSet);
        	} else {
        		// Reached when the interstitial failed, so the receiver hears 8527 right away.
        		finish();
            	if (callbackHandler != null) {
        			Message msg = Message.obtain(callbackHandler, 8527, adSource);
        			callbackHandler.sendMessage(msg);
            	}
            	
        	}

        } else {
        	if (dialogView != null) {
        		dialogView.setHandler(dlgHandler);
                setContentView(dialogView, layoutParams);
        	} else {
        		finish();
            	if (callbackHandler != null) {
        			Message msg = Message.obtain(callbackHandler, 8527, adSource);
        			callbackHandler.sendMessage(msg);
            	}
        	}
        }
        
        // A view that failed has already finished the activity and reported 8527 above.
        if (type.equals("interstitial") && !isFinishing()) {
        	
	    	if (callbackHandler != null) {
				Message msg = Message.obtain(callbackHandler, 8528, adSource);
				callbackHandler.sendMessage(msg);
	    	}
	    	
	    	// The deadline is fixed here once. For example, an "expTime" of 30000 makes
	    	// expireAtMillis the time now plus 30 s.
	    	if (expireMillis > 0) {
	    		Date now = new Date();
		    	expireAtMillis = now.getTime() + expireMillis;
	    	}
        }

    }
    
    @Override
    protected void onResume() {
    	try {
	    	// Each resume locks the back key again until backDelayMillis have passed.
	    	this.canClose = false;
			// Drops any unlock still pending from an earlier resume, so only this resume's delay
			// counts. A delay of 0 unlocks on the next pass of the message loop.
			backHandler.removeCallbacksAndMessages(null);
			backHandler.postDelayed(new Runnable() {
				public void run() {
					canClose = true;
				}
			}, backDelayMillis);
    	} catch (Exception e) {}
    	
    	super.onResume();

    	if (type.equals("interstitial")) {
    		
    		if (expireMillis > 0) {
            	Date now = new Date();
            	// Only the time left until the fixed deadline is scheduled. With a 30 s lifetime
            	// and a resume 10 s after onCreate, finish runs 20 s later; once the deadline has
            	// passed, the activity finishes at once.
            	long delay = expireAtMillis  - now.getTime();
            	if (delay > 0) {
            		finishRunnable = new Runnable(){
        	            public void run() {
        	            	runOnUiThread(new Runnable() {
        	            		public void run() {
        	            			finish();
        	            		}
        		            });
        	            }
        	        };
            		// A new Handler is made on each resume. onPause removes the runnable that was
            		// last posted, so a paused ad does not expire in the background.
            		timerHandler = new Handler();
            		timerHandler.postDelayed(finishRunnable, delay);
            	} else {
            		finish();
            	}
    		
        	} else {
	    		// Without an expiry, coming back after an ad click closes the interstitial.
	    		if (adClicked) {
		    		finish();
		    	}
        	}
    	}
    }

    @Override
    protected void onPause() {
    	if (type.equals("interstitial")) {
    		try {
    			if (timerHandler != null) {
    				timerHandler.removeCallbacks(finishRunnable);
    			}
    		} catch (Exception e) {}
    	}
        // Every interstitial that is finishing when it pauses reports 8527, whether it was closed
        // by the button, the back key, the timer or a click.
        if (isFinishing() && type.equals("interstitial")) {
        	try {
        		if (callbackHandler != null) {
        			Message msg = Message.obtain(callbackHandler, 8527, adSource);
        			callbackHandler.sendMessage(msg);
        		}
        	} catch (Exception e) {}
        }
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	try {
    		if (dialogView != null) {
        		dialogView.onDestroy();
    		}
    	} catch (Exception e) {}
    	try {
	    	// Only ads shown at the "@exit" position clear the platform's stored exit ad when
	    	// destroyed.
	    	if (closeOnExit) {
	    		AdlibPlatform.getInstance().clearExitAd();
	    	}
    	} catch (Exception e) {}
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Fades the current ad view to transparent over 200 ms, then finishes after the same 200 ms,
     * so the fade ends before the window goes. In the dialog case dialogView must not be null.
     * This holds whenever the activity is still running, since onCreate finishes it otherwise.
     */
    protected final void fadeOutAndFinish() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);

        if (type.equals("interstitial")) {
        	if (interstitialView != null) {
        		interstitialView.setAnimation(anim);
            	interstitialView.setVisibility(View.GONE);
        	}
        } else {
        	dialogView.setAnimation(anim);
        	dialogView.setVisibility(View.GONE);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        		public void run() {
        			finish();
        		}
        	}, 200);
    }
    
    /**
     * Divides by display density and truncates. For example, 1080 px at density 2.625 gives 411
     * dp, not 411.4.
     */
    private int toDp(int px) {
    	return (int) (px / this.getResources().getDisplayMetrics().density);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It closes the ad only after the unlock delay, and
        // before that it does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (canClose) {
	    		fadeOutAndFinish();
        	}
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
