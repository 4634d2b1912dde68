/*
 * A WebView configured for ePub3 pages, with script, file access, zoom and a wide viewport, that
 * routes touches and scroll events to an EPub3WebViewListener. Touches reach the scale detector
 * only when several fingers are down, and they always reach the gesture filter. A touch on which
 * the filter reports a double tap is kept from the WebView; other touches are shifted by the
 * column offsets before the WebView handles them. Scroll, over-scroll and scale changes go to the
 * listener, and setJSClient links the script bridge used for touch-up and audio-reset calls.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NewEPub3WebView extends WebView implements View.OnLongClickListener {

    private float mDensity;
    
    private ScaleGestureDetector scale_detector;
	private EPub3WebViewListener mListener;
	private Handler mHandler;
	private NewEPub3GestureFilter mGestureFilter;
	private NewEPub3JSClient mJSClient;
	
	private Context ctx;
	
	private boolean mIsBookLife;
	
	private MyWebChromeClient mWebChromeClient;
	
	private float OldX1, OldY1, OldX2, OldY2;
	private float NewX1, NewY1, NewX2, NewY2;
	
	@Deprecated
	private float mInitScale = 0;

    /**
     * Offsets for the full-page column layout, subtracted from touch coordinates before the
     * WebView sees them; zero means no shift.
     */
    private int mOffsetTopY = 0;
    private int mOffsetLeftX = 0;
    
	/**
	 * onScaleBegin reports a neutral factor of 1.0 at the pinch focus. Each later onScale step
	 * reports the WebView's current scale and the detector's incremental factor, and both calls
	 * are skipped when no listener is set.
	 */
	private final ScaleGestureDetector.SimpleOnScaleGestureListener scale_listener =
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				
			@Override
		    public boolean onScale(ScaleGestureDetector detector) {
					
				if(mListener != null)
				{
					mListener.onScaleChanged(getScale());
					mListener.onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				
				return super.onScale(detector);
			}
				
					
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				
				if(mListener != null)
				{
					mListener.onZoom(1.0f, detector.getFocusX(), detector.getFocusY());
				}
				
				return super.onScaleBegin(detector);
			}
				
				
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
			}
		
	};

	/**
	 * context must be an Activity, because init casts it when creating the gesture and scale
	 * detectors.
	 */
	public NewEPub3WebView(Context context, Handler han, boolean isBookLife, EPub3WebViewListener l) {
		super(context);
		
		ctx = context;
        mHandler = han;
        mListener = l;
        mIsBookLife = isBookLife;
        
        init();
	}
	
	private void init() {
		
		WebSettings mWebSetting = getSettings();
		mWebSetting.setBuiltInZoomControls(true);
		mWebSetting.setSupportZoom(true); 
		mWebSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        
		mWebSetting.setSaveFormData(true);
		mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		//屏幕密度分類
		//ldpi,mdpi,hdpi,xhdpi,tvdpi
		//level browser zoom level display density
		//    ldpi       75px         120dpi  
		//    mdpi       100px        160dpi  
		//    hdpi       150px        240dpi
		//    xhdip      200px        320dpi    
		//    tvdpi      133px        213dpi  

		//zoom level:CLOSE  MEDIUM FAR 
		mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Script must be enabled for the head script and the ePubReader bridge to run.
		mWebSetting.setJavaScriptEnabled(true);
		mWebSetting.setAllowFileAccess(true);
		mWebSetting.setPluginState(WebSettings.PluginState.ON);

		//关闭webview中缩放按钮
		mWebSetting.setDisplayZoomControls(false);
		//自适应屏幕
		mWebSetting.setLoadWithOverviewMode(true);
		mWebSetting.setUseWideViewPort(true);
		
		//适應螢幕密度
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		// Chooses the default zoom by density and overrides the FAR set above: low uses CLOSE,
		// medium uses MEDIUM, tv, high and xhigh use FAR, and every other density, higher ones
		// included, uses MEDIUM.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_TV:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			mWebSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		}

		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);

		MyWebViewClient mWebViewClient = new MyWebViewClient();
		setWebViewClient(mWebViewClient);

		setVerticalScrollBarEnabled(false);
		setScrollbarFadingEnabled(false);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		// 删除长按时弹出的选项
		setLongClickable(false);
		
		// 螢幕密度
		mDensity = metrics.density;
		// 手勢控制 觸摸控制
		mGestureFilter = new NewEPub3GestureFilter((Activity) ctx, mListener);
		scale_detector = new ScaleGestureDetector((Activity) ctx, scale_listener);
	}
	
	public void setJSClient(NewEPub3JSClient client) {
		mJSClient = client;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev)
	{
		// The scale detector sees only multi-pointer events, so the first single-finger down of a
		// pinch is never passed to it.
		if(ev.getPointerCount()>1)
		{
			// delegate the touch to the gestureDetector
			NewEPub3WebView.this.scale_detector.onTouchEvent(ev);
		}
    	
		if(mGestureFilter != null)
		{
	    	mGestureFilter.onTouchEvent(ev);
	    	
	    	// The filter sets this flag inside onDoubleTap. Clearing it and returning false keeps
	    	// that event from the WebView, and the next touch is handled normally.
	    	if(mGestureFilter.isDoubleTapEvent())
	    	{
	    		mGestureFilter.setIsDoubleTapEvent(false);
	    		return false;
	    	}
		}
 
		// This shift runs after the gesture filter, so the filter sees raw coordinates. With
		// mOffsetTopY at 50, a touch at y 300 reaches the WebView at y 250.
		ev.setLocation(ev.getX()-mOffsetLeftX, ev.getY()-mOffsetTopY);
		return  super.onTouchEvent(ev);
	}
	
	public void sendOnTouchUp(MotionEvent ev) {
		if (mJSClient != null) {
			// Only y is shifted here; x is sent unchanged even when mOffsetLeftX is set.
			mJSClient.sendOnTouchUp(ev.getX(), ev.getY()-mOffsetTopY);
		}
	}
	
	public void sendResetAudioImg(String status){
		if (mJSClient != null) {
			mJSClient.sendResetAudioImg(status);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if(mListener !=null)
		{
			mListener.onScrollChanged(l, t, oldl, oldt);
		}	
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		
		if(mListener!= null){
			mListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}
	}

    @Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		
	}
    @SuppressWarnings("deprecation")
	@Override
    public boolean zoomIn()
    {
    	return super.zoomIn();
    }
    
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
    		int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    	
    	// The listener hears the request, with the same arguments, before the WebView clamps it.
    	if(mListener!= null){
			mListener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);
		}
    	
    	return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
    			maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    //分欄滿版，紀錄top offset value.
    public void setOffsetTopY(int offset) {
    	mOffsetTopY = offset;
	}
    
    //分欄滿版，紀錄left offset value.
    public void setOffsetLeftX(int offset) {
    	mOffsetLeftX = offset;
	}
    
    @Deprecated
    public void setInitScale(float scale) {
    	mInitScale = scale;
	}
    
    @Override
	public boolean onLongClick(View v) {
		// 禁止長按
    	return true;
	}
    
    private class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			
		}
	}
    
    private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Uri.parse gives a null scheme for relative links, and those fall into the local
			// branch below.
			String scheme = Uri.parse(url).getScheme();
			// The .mp4 test comes first, so an http or https video opens in a viewer app rather
			// than the browser. Every branch returns true, so the WebView itself never navigates
			// without an explicit loadUrl.
			if (url.endsWith(".mp4")) {
				// 调取系统播放视频模块播放视频
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);
				return true;
			} else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				// web pages open in the system browser, outside the reader view
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);
				return true;
			} else if (scheme == null || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)
					|| "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
					|| "about".equalsIgnoreCase(scheme)) {
				// Local and script URLs are loaded into this view explicitly rather than by
				// returning false.
				view.loadUrl(url);
				return true;
			} else {
				// other schemes (mail, phone, ...) go to the reader's link handling, as the page script's links do
				if (mListener != null) {
					mListener.onClickLink(url);
				}
				return true;
			}
		}

		/**
		 * 网页加载完毕后的回调
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			pageFinished(view, url);
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale,
				float newScale) {
			
			if(mListener != null)
			{
				// Reports getScale instead of the newScale argument, matching what the scale
				// listener sends.
				mListener.onScaleChanged(getScale());
			}
		}
	}
	
	/**
	 * An empty hook run from MyWebViewClient.onPageFinished; a subclass can override it to act
	 * after each page load.
	 */
	protected void pageFinished(WebView view, String url) {
		
	}
	
    /**
     * Callbacks for the reader. The gesture filter calls onSingleTap, onDoubleTap and onSwipe. The
     * script bridge calls onPageFinished, playAudio, playVideo, onClickLink and
     * elementTouchControl. This view calls the zoom, scale and scroll methods, and it also calls
     * onClickLink for links with other schemes.
     */
    public interface EPub3WebViewListener {
		
		public void onSingleTap(float x, float y);
		public void onDoubleTap(float x, float y);
		public void onSwipe(NewEPub3GestureFilter.GestureType gesture);
		public void onZoom(float influ, float focusX, float focusY);
		public void onPageFinished(String filepath, String videoMetaContent);
		public void playAudio(String id, String path, boolean isRefresh);
		public void playAudio(String id, String path, boolean isRefresh, String extra);
		public void playVideo(String id, String path);
		public void onClickLink(String path);
		public void onScrollChanged(int l, int t, int oldl, int oldt);
		public void overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
	            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
	            boolean isTouchEvent); 
		public void onOverScrolled(int scrollX, int scrollY,
	            boolean clampedX, boolean clampedY);
		public void onLayoutScaleOut(int iTargetHeight, int iTargetWidth);
		public void onOpenBookError();
		public void showOpenBookErrorMsg();
		public void onScaleChanged(float newscale);
		public void elementTouchControl(String id, String s_param, String i_param, String f_param, String extra);
	}
}
