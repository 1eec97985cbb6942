/*
 * Hosts the native game's OpenGL surface and connects it to the Android side: lifecycle callbacks
 * start, resume and pause the helper managers and queue native pause and resume calls onto the GL
 * thread. Incoming intents either close the app (action "close") or carry a URL that becomes a
 * pending item id. Photos picked from the album or camera are downscaled, rotated and saved,
 * leaving a pending file name. On the next window focus gain, one pending result is delivered to
 * native code. Native code calls the static methods to show an overlay text field or input dialog,
 * and user input returns through the *Safe wrappers, which queue native calls onto the GL thread.
 */
package slide.carFrenzy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DashActivity extends Cocos2dxActivity {
	private AdView mAdView;
	/**
	 * Set in onCreate; the static entry points use it to reach the UI thread and system services,
	 * and it stays null if onCreate returned early for a close intent.
	 */
	public static DashActivity m_activity;
	
	/**
	 * Overlay field from the layout; ShowKeyboard positions and fills it, and HideKeyboard and the
	 * back key hide it.
	 */
	private static EditText m_editText;
	
	/**
	 * File name only (no folder) of the last saved photo, the result of DecodeAnimatedGif,
	 * "not_gif", or null; the GL-thread runnable in CPlusGrabbedPhotoCallbackSafe consumes it and
	 * clears it.
	 */
	private static String m_imagePath = null;
	private static boolean m_startedAds = false;
	/**
	 * True only while ShowKeyboard sets text itself, so the watcher does not send native code its
	 * own text back as a user edit.
	 */
	private static boolean m_ignoreSetText = false;
	/**
	 * Pending deep-link item, built by CheckIntent and cleared after GoToViewScene runs.
	 */
	private static String m_itemId = null;
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	/**
	 * When set, onCreate skips all initialisation because finish() has already been requested.
	 */
	private boolean m_needCloseApp = false; 
	
	static {
        // Loads the native library when the class loads, before any native method below can be
        // called.
        System.loadLibrary("game");
    }
	
	/**
	 * Called from onCreate and onNewIntent: a "close" action cancels the notification and
	 * finishes, and intent data is turned into m_itemId.
	 */
	private void CheckIntent(Intent intent_) {
		if (intent_ != null && intent_.getAction() != null && intent_.getAction().equals("close")) {
			// from "exit" in notification
			m_needCloseApp = true;
			// In a new process InitApp has not run, yet the notification still has to go.
			if (SlideUtil.m_context == null) SlideUtil.m_context = getApplicationContext();
			SlideUtil.CancelNotification();
			finish();
		}
		
        if (intent_ != null && intent_.getData() != null) {
			Log.d("dd", "cp1 url = " + intent_.getDataString());
			// Parallel arrays: the marker at index i gives prefixes[i], and the first marker found
			// in array order wins.
			String[] itemTypes = { "/dashboard/", "/plugin/", "/gauge/" };
			String[] prefixes = { "D", "P", "G" };
			for (int i = 0; i < itemTypes.length; i++) {
				String itemType = itemTypes[i];
	            int posItem = intent_.getDataString().indexOf(itemType);
	            if (posItem != -1) {
	            	// Everything after the marker is kept; for example ".../gauge/abc" gives
	            	// "G`abc".
	            	m_itemId = prefixes[i] + "`" + intent_.getDataString().substring(posItem + itemType.length());
	            	Log.d("dd", "cp1 itemId = " + m_itemId);
		        	break;
	            }
			} 
        	
	        // Clearing the data means a later CheckIntent on this same Intent object finds nothing
	        // and does not set the item again.
	        intent_.setData(null);
        }        
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before any initialisation so that a close intent can finish without setting
        // anything up.
        CheckIntent(this.getIntent());
		
		if (m_needCloseApp == false) {
			SlideUtil.InitApp(this);
	        m_activity = this;

			Cocos2dxHelper.init(this, this);
	        
	        setContentView(R.layout.main);
	        
	        // Every *Safe method checks this view for null and queues work on its GL thread, so
	        // calls made before this point are dropped.
	        SlideUtil.mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
	        // The client version is set before the renderer is attached, as GLSurfaceView
	        // requires.
	        SlideUtil.mGLView.setEGLContextClientVersion(2);
	        SlideUtil.mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());

	        m_editText = (EditText) findViewById(R.id.m_editText);
	        m_editText.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	if (!m_ignoreSetText) {
	            		// s + "" takes a String snapshot, because the CharSequence can change
	            		// before the queued runnable runs.
	            		KeyboardTextChangedSafe(s + "");
	            	}
	            }
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	            public void afterTextChanged(Editable s) {}                     
	        }); 

	        // These managers are created once here, then resumed and paused in onResume and
	        // onPause.
	        MyLocationManager.OnCreate();
	        SensorsManager.OnCreate();
			ObdManager.OnCreate();
	        BluetoothUtil.OnCreate(this);

	        // 1 day = 86400
			if (SlideUtil.GetPrefBool("HasScheduleNotifications", false) == false) {
				Log.d("dd", "cp1 schedule");
				SlideUtil.ScheduleNotification(86400, 11);
				SlideUtil.ScheduleNotification(86400 * 2, 12);
				SlideUtil.ScheduleNotification(86400 * 3, 13);
				SlideUtil.ScheduleNotification(86400 * 4, 14);
				SlideUtil.SetPrefBool("HasScheduleNotifications", true);
			}
	        
	        // A location is requested only while no latitude has been stored.
	        if (SlideUtil.GetPrefString("location_lat", "").length() == 0) {
	        	MyLocationManager.RequestLocation();
	        }
			
			// The banner is set up only in the free version; otherwise the ad view is removed from
			// the layout.
			if (Globals.IsFullVersion == false) {
		        MobileAds.initialize(DashActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		        mAdView = (AdView) findViewById(R.id.adView);
	
		        mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() { }
					@Override
					public void onAdFailedToLoad(int error) {
				        Log.d("dd", "cp1 onAdFailedToLoad");
				    }
					@Override
					public void onAdOpened() {
				        Log.d("dd", "cp1 onAdOpened");
					}
					@Override
					public void onAdLeftApplication() {
				        Log.d("dd", "cp1 onAdLeftApplication");
				    }
					@Override
					public void onAdClosed() {
				        Log.d("dd", "cp1 onAdClosed");
				    }
		        });
		        
		        AdRequest adRequest = new AdRequest.Builder().build();
		        mAdView.loadAd(adRequest);
			}
			else {
		        findViewById(R.id.adView).setVisibility(View.GONE);
			}
		}
    }
    
	/**
	 * Returns the lowercase hex MD5 of s in the platform default charset, always 32 characters, or
	 * "" if MD5 is unavailable.
	 */
	public final static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // The mask stops sign extension: without it byte -1 would become "ffffffff"
	            // instead of "ff".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads single digits; for example byte 0x0a gives "a" and then "0a".
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        
	    }
	    return "";
	}  
    
    @Override
    public void onStart() {
       super.onStart();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // getIntent() is not updated here; a new item id is delivered at the next focus gain.
        CheckIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (mAdView != null)
        	mAdView.resume();
        
        // These observers are registered here and unregistered in onPause, so each resume is
        // paired with a pause.
        PhoneManager.ObserveBattery(this);  
        PhoneManager.ObserveWifi(this);
        
        MyLocationManager.OnResume();
        SensorsManager.OnResume();
        ObdManager.OnResume();
        BluetoothUtil.OnResume(this);
    }
    
    /**
     * Runs on the GL thread: pending package imports are checked before native resume is
     * signalled.
     */
    public static void CPlusOnResumeSafe(){
 		if (SlideUtil.mGLView != null) {
 			SlideUtil.mGLView.queueEvent(new Runnable() {
 			    @Override
 			    public void run() {
					if (Globals.PkgNamesToItemIds.size() >= 1)
						DisplayManager.CheckImportAPK();
 			        CPlusOnResume();
 			    }
 			});
 		}
 	}
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (SlideUtil.mGLView != null) {
 			// Native pause is queued first, and the managers are then paused on the UI thread.
 			SlideUtil.mGLView.queueEvent(new Runnable() {
 			    @Override
 			    public void run() {
 			        CPlusOnPause();
 			    }
 			});
        }
        
        if (mAdView != null)
        	mAdView.pause();
        
        PhoneManager.UnObserveBattery(this);
        PhoneManager.UnObserveWifi(this);

        MyLocationManager.OnPause();
        SensorsManager.OnPause();
        ObdManager.OnPause();
        BluetoothUtil.OnPause(this);
    }
    
    /**
     * Only one pending action is delivered per focus gain, in order photo, item id, plain resume;
     * if a photo and an item are both pending, the item waits for the next gain, and native resume
     * is not sent in that pass.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (hasFocus == true) {
    		if (m_imagePath != null) {
    			CPlusGrabbedPhotoCallbackSafe();
    		}
    		else if (m_itemId != null) {
	        	GoToViewSceneSafe(m_itemId);
    		}
    		else {
    			CPlusOnResumeSafe();
    		}
    	}
    }
    
    /**
     * m_imagePath is read when the runnable runs on the GL thread, not when it is queued, and is
     * cleared after delivery.
     */
    public static void CPlusGrabbedPhotoCallbackSafe()
    {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        GrabbedPhotoCallback(m_imagePath);
			        m_imagePath = null;
			    }
			});
		}
    }
    
    /**
     * Passes the static m_itemId as read on the GL thread, then clears it so it is not delivered
     * again.
     */
    public static void GoToViewSceneSafe(String itemId_)
    {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        GoToViewScene(m_itemId);
			        m_itemId = null;
			    }
			});
		}
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the overlay visible, Back only hides it and informs native code, and the event is
		// consumed; otherwise default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_editText.getVisibility() == View.VISIBLE) {
   		    m_editText.setVisibility(View.GONE);
   		    EditTextClosedSafe();
        	return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
    	// In the free version the billing manager gets the first chance at the result; the photo
    	// handling below still runs for the album and camera request codes either way.
    	if (Globals.IsFullVersion == false) {
    		if (InAppBillingManager.handleActivityResult(requestCode_, resultCode_, data_) == false)
    		    super.onActivityResult(requestCode_, resultCode_, data_);	
    	}
    	    	
    	try {
	        // Only successful album or camera results are processed; other request codes and
	        // cancellations leave m_imagePath untouched.
	        if(resultCode_ == RESULT_OK &&
	           (requestCode_ == Globals.REQUEST_ALBUM || 
	            requestCode_ == Globals.REQUEST_CAMERA)) {
	        	
	    		// Reset first so that any failure below leaves null and the focus handler falls
	    		// back to a plain resume.
	    		m_imagePath = null;
	    		Uri selectedImage = null;
				String path = null;

				if (requestCode_ == Globals.REQUEST_ALBUM) {
		            selectedImage = Uri.parse(data_.getData().toString());
		            path = SlideUtil.GetPathFromUri(m_activity, selectedImage);
	            }
	            else {
					path = Globals.TempCameraRawPath;
					selectedImage = Uri.fromFile(new File(path));
	            }
	            Log.d("dd", "cp1 " + path);

				BitmapFactory.Options o = new BitmapFactory.Options();
	            // This pass reads only the header, giving the dimensions and MIME type without
	            // allocating pixels.
	            o.inJustDecodeBounds = true; // read bounds only
	            InputStream c_ims = getContentResolver().openInputStream(selectedImage);
		        BitmapFactory.decodeStream(c_ims, null, o);
			    c_ims.close();	    

	            float widthOld = o.outWidth;
	            float heightOld = o.outHeight;
	        	Log.d("dd", "cp1 " + widthOld + "," + heightOld + "," + path);
				
	        	boolean targetJPG = false;
	        	boolean targetPNG = false;
	        	boolean targetGIF = false;
	        	
	        	// Format is taken from the MIME type first, then from the file extension, and JPEG
	        	// is the default.
	        	if (o.outMimeType != null) {
	        		if (o.outMimeType.toLowerCase().endsWith("jpeg") || o.outMimeType.toLowerCase().endsWith("jpg")) {
	        			targetJPG = true;
	        		}
	        		else if (o.outMimeType.toLowerCase().endsWith("png")) {
	        			targetPNG = true;
	        		}
	        		else if (o.outMimeType.toLowerCase().endsWith("gif")) {
	        			targetGIF = true;
	        		}
	        	}
	        	
	            if (targetJPG == false && targetPNG == false && targetGIF == false && path != null) {
	            	if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
	            		targetJPG = true;
	            	}
	            	
	            	targetPNG = path.toLowerCase().endsWith(".png");
	            	targetGIF = path.toLowerCase().endsWith(".gif");
	            }
	            
	            if (targetJPG == false && targetPNG == false && targetGIF == false) {
	            	// prefer jpg
	            	targetJPG = true;
	            }
	            
	            // format the picture is saved in
	            boolean saveAsJPG = targetJPG;
	            // ImageType "J" forces JPEG output, so a PNG source is re-encoded.
	            if (Globals.ImageType.equals("J")) {
	            	saveAsJPG = true;
	            }
	            
	            // Animated GIFs skip scaling, and whatever DecodeAnimatedGif returns becomes the
	            // pending name.
	            if (targetGIF == true) {
	            	m_imagePath = SlideUtil.DecodeAnimatedGif(path);
	            }
	            else if (Globals.ImageType.equals("G") == false || targetGIF == true) {
	            	float widthMax = 1400;
	            	float heightMax = widthMax;

		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inDither = false;
		            options.inSampleSize = 1;
		            options.inScaled = false;
		            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		            
		            // Doubles the power-of-two sample size until both sides fit 1400; for example,
		            // 4000x3000 fails at 1 and 2 and fits at 4 (1000x750). Failed bounds (-1) stop
		            // at 1.
		            while (true) {
		            	if (widthOld / options.inSampleSize <= widthMax && heightOld / options.inSampleSize <= heightMax) {
	                        break;
	                    }
	            	    
		            	options.inSampleSize *= 2;
		            }
		            
					int orientation = SlideUtil.getOrientation(this, selectedImage);

					// Only the file name after the last slash is kept for native code.
					String imagePath = SlideUtil.GetImagePathExt(Globals.GetPhotoFolder, saveAsJPG ? ".jpg" : ".png");
					int posLastSlash = imagePath.lastIndexOf("/");
					m_imagePath = imagePath.substring(posLastSlash + 1);
					
					Bitmap.CompressFormat format;
					if (saveAsJPG) {
						format = Bitmap.CompressFormat.JPEG;
					}
					else {
						format = Bitmap.CompressFormat.PNG;
					}
					
					// Copies the file unchanged only when no rotation or downscale is needed, the
					// path is known and the output format matches the source; a PNG saved as JPEG
					// goes through re-encoding.
					if (orientation == 0 && options.inSampleSize == 1 && path != null && targetJPG == saveAsJPG) {
						// simple file copy instead of compression
						Log.d("dd", "cp1 1 " + imagePath);
						SlideUtil.CopyFile(path, imagePath);
					}
					else {
						// The stream is reopened because the bounds pass consumed the first one;
						// this decode applies the sample size.
						InputStream c_ims2 = getContentResolver().openInputStream(selectedImage);
				        Bitmap bNew = BitmapFactory.decodeStream(c_ims2, null, options);
					    c_ims2.close();	    

					    if (orientation != 0) {
					    	Log.d("dd", "cp1 2 " + bNew.getWidth() + "," + bNew.getHeight() + "," + format + "," + imagePath);
					        Matrix matrix = new Matrix();
					        matrix.postRotate(orientation);
					    	// The rotation makes a new bitmap; both it and the decoded one are
					    	// recycled after saving.
					    	Bitmap bRotated = Bitmap.createBitmap(bNew, 0, 0, bNew.getWidth(), bNew.getHeight(), matrix, true);
					        SlideUtil.SavePicture(bRotated, imagePath, format);
					        bRotated.recycle();
					    }
					    else {
					    	Log.d("dd", "cp1 3 " + bNew.getWidth() + "," + bNew.getHeight() + "," + format + "," + imagePath);
					        SlideUtil.SavePicture(bNew, imagePath, format);
					    }
					    
					    if(bNew != null) {
					    	bNew.recycle();
					    }
					}
	            }
				else {
					m_imagePath = "not_gif";
				}
	        }
    	}
        catch (Exception e) {
	        // Any failure is logged and no photo callback follows.
	        Log.d("dd", "cp1 onActivityResult error " + SlideUtil.Stack2String(e));
	        m_imagePath = null;
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();

    	if (mAdView != null)
          mAdView.destroy();
    	
		if (Globals.IsFullVersion == false) {
			InAppBillingManager.Destroy();
		}
		
		BluetoothUtil.OnDestroy(this);
		
		// Ends the process after cleanup, so static fields and native state do not carry into the
		// next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
    /**
     * Sets a crossfade animation for screen rotation on this window.
     */
    private void setRotationAnimation() {
                Window win = getWindow();
                WindowManager.LayoutParams winParams = win.getAttributes();
                winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
                win.setAttributes(winParams);
    }

    // called from C++
    public static void ShowGPlus() {
    	// Both entry points delegate to ShowGPlusAnim, with true to show and false to hide.
    	ShowGPlusAnim(true);
    }
    
    public static void HideGPlus() {
    	ShowGPlusAnim(false);
    }
    
    public static void ShowGPlusAnim(final boolean show_) {
    }
    
    static class AnimateGPlusEnd implements Animation.AnimationListener{
    	private boolean m_show = false;
    	public AnimateGPlusEnd(boolean show_) {
    		m_show = show_;
    	}
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
	        try{
	        	m_activity.runOnUiThread(new Runnable() {
	            	public void run() {
	        		}
	            });
	        }catch(Exception ex){}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
    }
    
    /**
     * The UI work runs on the UI thread; the try catches only failures of posting it, such as
     * m_activity being null.
     */
    public static void ShowKeyboard(final int x_, final int y_, final int width_, final int height_, final String text_, final boolean selectAll_, final boolean scrollEnd_, final boolean whiteBG_, final boolean autoLoad_, final boolean isPassword_) {
        try{
        	m_activity.runOnUiThread(new Runnable() {
            	public void run() {
            		m_editText.setVisibility(View.VISIBLE);
            		
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_editText.getLayoutParams();
                    // Margins and size place the overlay over the native text area in pixels.
                    params.leftMargin = x_;
                    params.topMargin = y_;
                    params.width = width_;
                    params.height = height_;
                    m_editText.setLayoutParams (params);
                    

            	    // Watcher muted so the text from native code is not sent back as an edit.
            	    m_ignoreSetText = true;
            	    m_editText.setText(text_);
            	    m_ignoreSetText = false;

            	    // Opaque light background with black text, or fully transparent background
            	    // with white text.
            	    if (whiteBG_) {
            	    	m_editText.setBackgroundColor(0xfff6f6f6);
            	    	m_editText.setTextColor(0xff000000);
            	    }
            	    else {
            	    	m_editText.setBackgroundColor(0x00000000);
            	    	m_editText.setTextColor(0xffffffff);
            	    }
            	    
            	    // Password input is single-line and masked; otherwise multi-line text is
            	    // allowed.
            	    if (isPassword_) {
            	    	m_editText.setInputType(
            		        InputType.TYPE_CLASS_TEXT | 
            		        InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	    }
            	    else {
            	    	m_editText.setInputType(
            		        InputType.TYPE_CLASS_TEXT | 
            		        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            	    }

            	    m_editText.requestFocus();
        			// Selection order: select all first, else caret at the end, else caret at the
        			// start.
        			if (selectAll_)
        				m_editText.selectAll();
        			else if (scrollEnd_)
        				m_editText.setSelection(m_editText.getText().length());
        			else
        			    m_editText.setSelection(0);
        			
        			// after requestFocus()
        			if (autoLoad_) {
	        		    InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        		    imm.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);
        			}
                }
            });
        } catch(Exception ex){}
    }
    
    /**
     * Replaces the current selection with text_, or inserts it at the caret; negative selection
     * values are clamped to 0. For "hello" with 1..4 selected and "a", the result is "hao". The
     * watcher then reports it to native code.
     */
    public static void AddKeyboardText(final String text_) {
        try{
        	m_activity.runOnUiThread(new Runnable() {
            	public void run() {
        			int start = Math.max(m_editText.getSelectionStart(), 0);
        		    int end = Math.max(m_editText.getSelectionEnd(), 0);
        		    m_editText.getText().replace(Math.min(start, end), Math.max(start, end), 
        		            text_, 0, text_.length());
        		    // The caret is moved to the end after each insertion.
        		    m_editText.setSelection(m_editText.getText().length());
            	}
            });
        } catch(Exception ex){}
    }
    
    /**
     * The two flags act independently, so the keyboard can be hidden with the field left visible,
     * or the reverse.
     */
    public static void HideKeyboard(final boolean hideEditText_, final boolean hideKeyboard_) {
        try{
        	m_activity.runOnUiThread(new Runnable() {
            	public void run() {
        			if (hideKeyboard_) {
		        	    InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        	    imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
        			}
        			
        			if (hideEditText_) {
        	    		m_editText.setVisibility(View.GONE);
        			}
                }
            });
        } catch(Exception ex){}
    }
    
    /**
     * Reads the field directly and returns "" if that throws, for example before onCreate has set
     * m_editText.
     */
    public static String GetKeyboardText() {
    	String ret = "";
    	
    	try {
	        ret = m_editText.getText().toString();
    	}
    	catch (Exception e) {}
    	
    	return ret;
    }
    
    public static native void KeyboardClosed();
    public static native void KeyboardTextChanged(String keyboardText);
    /**
     * The text is captured in the runnable and forwarded in queue order; it is dropped if no GL
     * view exists yet.
     */
    public static void KeyboardTextChangedSafe(final String keyboardText_) {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        KeyboardTextChanged(keyboardText_);
			    }
			});
    	}
    }

    public static void KeyboardClosedSafe() {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        KeyboardClosed();
			    }
			});
    	}
    }
    
    public static native void EditTextClosed();
    public static void EditTextClosedSafe() {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        EditTextClosed();
			    }
			});
    	}
    }
    
    /**
     * Builds a modal dialog with a field prefilled with value_ and the caret at the end; OK sends
     * its text to native code, and Cancel only closes.
     */
    public static void ShowInputBox(final String title_, final String message_, final String value_) {
        try{
        	m_activity.runOnUiThread(new Runnable() {
            	public void run() {
            		final EditText editText = new EditText(m_activity);
            	    editText.setText(value_);
        			editText.setSelection(editText.getText().length());
            		
            	    AlertDialog.Builder alert = new AlertDialog.Builder(m_activity)
            	            .setTitle(title_)  
            	            .setView(editText)
            	            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
            			        @Override
            			        public void onClick(DialogInterface dialog, int which) {
            			        	DialogOKSafe(editText.getText() + "");
            			        }
            	            })
            	            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            				    @Override
            				    public void onClick(DialogInterface dialog, int which) {
            				    }
            	            });
            	    
            	    // A message is added only when non-empty.
            	    if (message_.length() >= 1) {
            	    	alert.setMessage(message_);
            	    }
            	    
            	    final AlertDialog dialog = alert.create();

	        	    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	    	@Override
	        	        public void onFocusChange(View v, boolean hasFocus) {
	        	    	    if (hasFocus) {
	        	    	        // Forces the soft keyboard visible whenever the field gains focus.
	        	    	        dialog.getWindow().setSoftInputMode(
	        	    	        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        	    	    }
	        	    	}
	                });

        		    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        		    wmlp.gravity = android.view.Gravity.TOP;
        		    // Pins the dialog near the top, offset by 16% of screen height; for example
        		    // 2000 px gives 320.
        		    wmlp.y = (int)(Globals.DisplayMetrics.heightPixels * 0.16);
        		    
        	   	    dialog.show();
            	}
            });
        } catch(Exception ex){}
    }
    
    public static void DialogOKSafe(final String keyboardText_) {
    	if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			        DialogOK(keyboardText_);
			    }
			});
    	}
    }
    
    /**
     * In this class these native methods are called only from runnables queued on the GL view.
     */
    public static native void CPlusOnPause();
    public static native void CPlusOnResume();
    public static native void DialogOK(String keyboardText);
    public static native void GrabbedPhotoCallback(String imagePath);
    public static native void GoToViewScene(String itemId);
}
