/*
 * A layout that hosts an EPUB3 web view: it reads a page file, rewrites its HTML and hands it to
 * the web view, then fits and centres the web view to the page's declared viewport and handles
 * zoom and scroll state. init must run first; it builds the web view and JS client, both of which
 * report to the private mListener. Each mListener callback updates the shared scale, size and
 * scroll-edge fields and then forwards the event to the activity's listener. Page layout and
 * loading are posted to the supplied Handler, so they run after the calling method returns. The
 * device size used by all fitting math comes from onWindowFocusChanged.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

public class NewEPub3RenderView extends RelativeLayout
{
	/**
	 * Default page viewport; init replaces it by orientation and parseContent replaces it with the
	 * page's own viewport values when they parse as integers.
	 */
	private int VIEWPORT_WIDTH = 768;
	private int VIEWPORT_HEIGHT = 1024;
	public static final String mPageImgDir = "page_";
	private Context ctx;
	private RelativeLayout mRootLayout;
	private FrameLayout mContentLayout;
	private NewEPub3WebView mWebView;
	private NewEPub3JSClient mJSClient;
	private Handler mHandler;
	private NewEPub3WebView.EPub3WebViewListener activityWebViewListener;
	private boolean mIsBookLife = false;
	private boolean mIsImportBook = false;
	private boolean mIsHtmlLoading = false;
	private boolean mIsPageFinished = false;
	private boolean mIsLandscape = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	/**
	 * Scale at which the fitted page is shown; it stays 0 until the first page finishes, and
	 * setWebViewScaleToDefault does nothing while it is 0.
	 */
	private float mInitScale;
	/**
	 * True while a stepwise zoom is running; onDoubleTap starts no new zoom while it is set.
	 */
	private boolean mIsScaleing;
	private int onScrollLeftLen = 0;
	/**
	 * Fitted web view size computed by setLayoutScaleInit, never larger than the device size.
	 */
	int initWebViewWidth;
	int initWebViewHeight;

	/**
	 * Set by overScrollBy when the last requested scroll passed an edge; isCanChangePage reads the
	 * left and right flags.
	 */
	private boolean mIsWebViewScrollLeftEndPosition = false;
	private boolean mIsWebViewScrollRighttEndPosition = false;
	private boolean mIsWebViewScrollTopEndPosition = false;
	private boolean mIsWebViewScrollBottomEndPosition = false;
	/**
	 * Copied from the page's elementTouchControl report of which directions the touched element
	 * can scroll.
	 */
	private boolean mIsWebOnTouchElement = false;
	private boolean mIsWebOnTouchScrollCanUp = false;
	private boolean mIsWebOnTouchScrollCanDown = false;
	private boolean mIsWebOnTouchScrollCanLeft = false;
	private boolean mIsWebOnTouchScrollCanRight = false;
	private String mCurrentRootPath = "";
	private String mCurrentFileName = "";

	float preChangeScale = 1.0f;
	float RatioScale = 1.0f;
	/**
	 * RatioWidth and RatioHeight track the web view size across pinch and double-tap zooms;
	 * preScale holds the last pinch factor so each onZoom applies only the change since the
	 * previous call.
	 */
	int RatioScaleWidth = 0;
	int RatioScaleHeight = 0;
	int RatioWidth = 0;
	int RatioHeight = 0;
	float preScale = 1;
	float MaxScaleSize = 2;

    public NewEPub3RenderView(Context context)
    {
        super(context);
    }

    public NewEPub3RenderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	/**
	 * Captures this view's size as the device size used for fitting and centring; both stay 0
	 * until the window's focus first changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		mDeviceWidth = getWidth();
		mDeviceHeight = getHeight();
	}

    /**
     * Must run before any load or layout call, since it creates the web view and JS client that
     * all other methods use.
     */
    public void init(Context context, Handler handler, boolean isBookLife, boolean isImportBook, boolean isLandscape, NewEPub3WebView.EPub3WebViewListener listener)
	{
		ctx = context;
		mHandler = handler;
		mIsImportBook = isImportBook;
		activityWebViewListener = listener;
		mIsLandscape = isLandscape;
		mIsBookLife = isBookLife;
		
		if(isLandscape){
			VIEWPORT_WIDTH = 1336;
			VIEWPORT_HEIGHT = 756;
		}else{
			VIEWPORT_WIDTH = 768;
			VIEWPORT_HEIGHT = 1024;
		}
		
		// With a non-null root, inflate attaches the layout to this view and returns the root, so
		// mRootLayout is this view itself.
		mRootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.reader_epub3_render_layout, this);
		
		mContentLayout = (FrameLayout) mRootLayout.findViewById(R.id.epub3_layout);
		
		mWebView = new NewEPub3WebView(ctx, mHandler, mIsBookLife, mListener);
		mJSClient = new NewEPub3JSClient(mWebView, mHandler, mListener);
		mWebView.setJSClient(mJSClient);
		mWebView.getSettings().setAllowFileAccess(true);
	    try{       
	        // Called through reflection so that a NoSuchMethodException, where the method is
	        // absent, is silently ignored.
	        mWebView.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class})      
	                          .invoke(mWebView, new Object[]{1, null});
	    } catch (NoSuchMethodException e) {} 
        catch (IllegalArgumentException e) {e.printStackTrace();} 
        catch (IllegalAccessException e) {e.printStackTrace();} 
        catch (InvocationTargetException e) {e.printStackTrace();}
	}

	public void loadPage(String rootPath, String fileName, boolean switchAudio)
	{
		BufferedReader bufReader = null;
		try {
			mCurrentFileName = fileName;
			mCurrentRootPath = rootPath;
			
			// Clearing the finished flag makes onScaleChanged ignore scale events until the new
			// page reports finished.
			mIsPageFinished = false;
			setIsHtmlLoading(true);
			
			bufReader = null;
			String s = "";
			boolean bodyStart = false;
			String loadDataUrl = "file://" + rootPath;
			String intentUrl = loadDataUrl + "/" + fileName;
			URL url = new URL(intentUrl);
			File file = new File(url.getFile());
			
			// Image files are wrapped in a minimal body and loaded at once; they skip decoding,
			// head injection and re-encoding.
			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))
			{
				String htmlContent = "<body><img src=\"" + file.getPath() + "\"/></body>";
				mWebView.loadDataWithBaseURL(loadDataUrl, htmlContent, "", "utf-8", null);
			}
			else
			{
				ContentProtecter cp = ContentProtecter.getInstance(url.getFile(), true, (int)file.length());
				if (!mIsImportBook)
				{
					if (cp != null)
					{
						if (cp.deObfuscate() != true)
						{
							if (mListener != null)
							{
								mListener.onOpenBookError();
							}
						}
					}
				}
				
				FileReader fileReader = new FileReader(file);
				bufReader = new BufferedReader(fileReader);
				StringBuffer buffer = new StringBuffer();
				s = bufReader.readLine();

				// The audio state is set before getHtmlHead builds the head that replaces the
				// page's head tag.
				mJSClient.setAudioPlaying(switchAudio);
				String newHead = mJSClient.getHtmlHead(url + "");
				// Each line has "<head>" replaced by the generated head, the "text vrl" class
				// switched to "text hl", mp3 actions disabled and self-closing titles expanded; a
				// token split across two lines is not matched.
				while (s != null)
				{
					// The flag only records that a literal "<head>" was seen, so a head tag with
					// attributes counts as a nonstandard page.
					if (s.contains("<head>"))
					{
						bodyStart = true;
					}
					
					String newHtml = s.replace("<head>", newHead).replace("class=\"text vrl\"", "class=\"text hl\"").replace("data-act=\"mp3\"", "data-act=\"mp3_disable\"")
									  .replaceAll("<title/>", "<title></title>").replaceAll("<title />", "<title></title>");
					
					buffer.append(newHtml);
					buffer.append("\n");
					s = bufReader.readLine();
				}
				
				if (!bodyStart)
				{
					// 若讀入的HTML不標準，則顯示錯誤訊息。
					if (mListener != null)
						mListener.showOpenBookErrorMsg();
				}
				else
				{
					// The HTML is already held in memory, so re-encoding the file right after
					// posting the load does not change what the web view shows.
					loadHtml(buffer.toString(), loadDataUrl, intentUrl);
					obfuscate(intentUrl);
				}
			}
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			setIsHtmlLoading(false);
			if (mListener != null)
				mListener.showOpenBookErrorMsg();
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			setIsHtmlLoading(false);
			if (mListener != null)
				mListener.showOpenBookErrorMsg();
		}
		finally
		{
			// Closes the reader on every path, including the exceptions.
			FileUtil.safeClose(bufReader);
		}
	}
	
	/**
	 * Posted to the handler so the web view load runs on the handler's thread; the page's file URL
	 * is passed as the history URL.
	 */
	private void loadHtml(final String html, final String baseURL, final String url)
	{
		mHandler.post(new Runnable()
		{
            @Override
            public void run()
            {
            	mWebView.loadDataWithBaseURL(baseURL, html, "", "utf-8", url);
            }
        });
	}
	
	private void obfuscate(String bookUrl)
	{
		if (mIsImportBook) 
			return;
		
		try
		{
			if (!"".equals(bookUrl))
			{
				URL url = new URL(bookUrl);
				File file = new File(url.getFile());

				ContentProtecter cp = ContentProtecter.getInstance(url.getFile(), true, (int)file.length());
				cp.obfuscate();
			}
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void loadURLNoObfuscate(String bookUrl) 
	{
		BufferedReader bufReader = null;
		try {
			bufReader = null;
			String s = "";
			URL url = new URL(bookUrl);
			File file = new File(url.getFile());
			
			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))
			{
				String htmlContent = "<body><img src=\""+ file.getPath() +"\"/></body>";
				mWebView.loadDataWithBaseURL(mCurrentRootPath, htmlContent, "", "utf-8", null);
			}
			else
			{
				FileReader fileReader = new FileReader(file);
				bufReader = new BufferedReader(fileReader);
				StringBuffer buffer = new StringBuffer();
				s = bufReader.readLine();
				while (s != null) {
					String tmp = s.replace("class=\"text vrl\"", "class=\"text hl\"").replace("data-act=\"mp3\"", "data-act=\"mp3_disable\"");
					buffer.append(tmp);
					buffer.append("\n");

					s = bufReader.readLine();
				}
				mWebView.loadDataWithBaseURL(mCurrentRootPath, buffer.toString(), "", "utf-8", null);
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			FileUtil.safeClose(bufReader);
		}
	}
	
	/**
	 * Re-adds the web view with the new size; -1 is MATCH_PARENT, which double-tap zoom uses to
	 * let the web view fill its container.
	 */
	public void setWebViewLayout(int width, int height, boolean isShowNoteMark)
    {
		mContentLayout.removeView(mWebView);
		LayoutParams parament = new LayoutParams(width, height);
		parament.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		mContentLayout.addView(mWebView, parament);
		// Offsets are updated together with the size so the web view is told where its visible
		// area begins.
		setWebViewOffset(width, height);
		
		LayoutParams paramContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramContent.addRule(CENTER_IN_PARENT);  
		mContentLayout.setLayoutParams(paramContent);
		
		// The listener receives height before width, matching its (changeHeight, changeWidth)
		// parameters.
		if (mListener != null && isShowNoteMark)
			mListener.onLayoutScaleOut(height, width);
	}
	
	public void setIsHtmlLoading(boolean isLoading)
	{
		mIsHtmlLoading = isLoading;
	}
	
	public boolean isHtmlLoading()
	{
		return mIsHtmlLoading;
	}
	
	public NewEPub3WebView getWebView(){
		return mWebView;
	}
	
	public float getInitScale()
	{
		return mInitScale;
	}
	
	/**
	 * setInitialScale takes a percentage, so a scale of 0.9375 becomes 93 after the int cast.
	 */
	public void setInitScale(float scale)
	{
		mInitScale = scale;
		mWebView.setInitialScale((int)(mInitScale*100));
	}
	
	public boolean isInitScale()
	{
		// Allows 0.02 of tolerance: with an initial scale of 0.75, a scale of 0.77 still counts as
		// initial and 0.78 does not.
		return !(mWebView.getScale() - 0.02f > mInitScale);
	}
	
	public boolean isCanChangePage()
	{
		// Paging is allowed at the initial scale, or when zoomed in and the last horizontal scroll
		// passed the left or right edge.
		return (isInitScale() || mIsWebViewScrollLeftEndPosition || mIsWebViewScrollRighttEndPosition);
	}
	
	/**
	 * Pads use a wider 0.06 tolerance than the 0.02 used elsewhere; the result is false when there
	 * is no web view.
	 */
	public boolean isWebViewZoomOut()
	{
		boolean result = false;
		
		if (mWebView != null)
		{
			if(SystemManager.getInstance().isPad())
				result = (mWebView.getScale() - 0.06f > mInitScale);
			else
				result = (mWebView.getScale() - 0.02f > mInitScale);
		}

		return result;
	}

	/**
	 * Zooms in one step at a time, recursing until the scale reaches targetScale or zoomIn
	 * refuses. After each step the view is scrolled so the tapped point sits at the screen centre:
	 * with initial scale 0.5 and scale 1.0 the ratio is 2, so x=300 on a 768-wide device scrolls
	 * to 600-384=216.
	 */
	public void setScaleIn(final float targetScale, final int x, final int y)
	{
		float currentScale = mWebView.getScale();
		if (currentScale < targetScale)
		{
			mIsScaleing = true;
			if (mWebView.zoomIn())
			{
				// If the scale has not changed yet, the step is still being applied, so the scroll
				// and the next step wait 50 ms.
				if (currentScale == mWebView.getScale())
				{
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							float ratio = mWebView.getScale() / getInitScale();
							int movingPointX = (int) (x * ratio) - (mDeviceWidth / 2);
							int movingPointY = (int) (y * ratio) - (mDeviceHeight / 2);
							mWebView.scrollTo(movingPointX,  movingPointY);
							setScaleIn(targetScale, x, y);
						}
					}, 50);
				}
				else
				{
					float ratio = mWebView.getScale() / getInitScale();
					int movingPointX = (int) (x * ratio) - (mDeviceWidth / 2);
					int movingPointY = (int) (y * ratio) - (mDeviceHeight / 2);

					mWebView.scrollTo(movingPointX,  movingPointY);
					setScaleIn(targetScale, x, y);
				}
			}
			else
			{
				mIsScaleing = false;
			}
		}
		else
		{
			mIsScaleing = false;
		}
	}

	/**
	 * Takes only one zoomOut step. If the scale changed, setScaleIn zooms back in around (0,0)
	 * when the step fell below the target, and otherwise just clears the scaling flag.
	 */
	public void setScaleOut(float targetScale)
	{
		if (mWebView.getScale() > targetScale)
		{
			mIsScaleing = true;
			float currentScale = mWebView.getScale();
			if (mWebView.zoomOut())
			{
				if (currentScale == mWebView.getScale())
				{
					mIsScaleing = false;
				}
				else
				{
					setScaleIn(targetScale, 0, 0);
				}
			}
			else
			{
				mIsScaleing = false;
			}
			
			RatioScale = mWebView.getScale();
		}
		else
		{
			mIsScaleing = false;
		}
	}
	
	/**
	 * Zooms out fully, resets the view's own scale factors to 1 and restores the fitted layout;
	 * the tracked pinch size is reset so the next zoom starts from the fitted size.
	 */
	public void setWebViewScaleToDefault()
	{
		if (mInitScale == 0)
		{
			mIsScaleing = false;
			return;
		}
		
		if (mWebView.getScale() > getInitScale())
		{
			setZoomToMin();
			mWebView.setScaleX(1.0f);
			mWebView.setScaleY(1.0f);
			setWebViewLayout(initWebViewWidth, initWebViewHeight, true);
		}
		else
		{
			mIsScaleing = false;
		}
		
		RatioWidth = initWebViewWidth;
		RatioHeight = initWebViewHeight;
	}
	
	/**
	 * Repeats zoomOut and scrolls back to the origin until zoomOut refuses or the scale read
	 * before the step equals the initial scale exactly; it waits 50 ms when a step has not taken
	 * effect yet.
	 */
	private void setZoomToMin()
	{
		mIsScaleing = true;

		float currentScale = mWebView.getScale();
		boolean result = mWebView.zoomOut();
		mWebView.scrollTo(0, 0);
		if (result)
		{
			if (currentScale == getInitScale())
			{
				mIsScaleing = false;
			}
			else
			{
				if (currentScale == mWebView.getScale())
				{
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							setZoomToMin();
						}
					}, 50);
				}
				else
				{
					setZoomToMin();
				}
			}
		}
		else
		{
			mIsScaleing = false;
		}
	}
	
	/**
	 * In portrait, a web view at least as wide as the device, or MATCH_PARENT, gets both offsets;
	 * a narrower one, and every landscape case, gets only the left offset.
	 */
	public void setWebViewOffset(int initWidth, int initHeight)
	{
		if (!mIsLandscape)
		{
			if (initWidth == LayoutParams.MATCH_PARENT || initWidth >= mDeviceWidth)
			{
				setWebViewLeftOffset(initWidth);
				setWebViewTopOffset(initHeight);
			}
			else
			{
				setWebViewLeftOffset(initWidth);
			}
		}
		else
		{
			setWebViewLeftOffset(initWidth);
		}
	}
	
	/**
	 * Centres vertically: device height 1024 and height 900 give top 62; MATCH_PARENT (-1) or 0
	 * gives 0.
	 */
	public void setWebViewTopOffset(int height)
	{
		if (height > 0)
		{
			int top = (mDeviceHeight - height) / 2;
			mWebView.setOffsetTopY(top);
		}
		else
		{
			mWebView.setOffsetTopY(0);
		}
	}
	
	/**
	 * Centres horizontally: device width 768 and width 700 give left 34; a width of 0 or less
	 * gives 0.
	 */
	public void setWebViewLeftOffset(int width)
	{
		if (width > 0)
		{
			int left = (mDeviceWidth - width) / 2;
			mWebView.setOffsetLeftX(left);
		}
		else
		{
			mWebView.setOffsetLeftX(0);
		}
	}
    
    /**
     * Parses comma-separated viewport content such as "width=1200, height=1600". An item holding
     * "width" is checked before "height". Values that are not plain integers, like "device-width"
     * or " 1200" with a space after "=", throw NumberFormatException, which is ignored, so the
     * previous value stays.
     */
    private void parseContent(String content)
    {
    	if (content != null && !"".equals(content))
		{
    	    String[] parameters = content.split(",");
    		for(int index = 0; index < parameters.length; index++)
    		{
    			if(parameters[index].toLowerCase().contains("width"))
    			{
    				String[] parameter = parameters[index].trim().split("=");
    				if(parameter.length > 1)
    				{
    					try
    					{
    						VIEWPORT_WIDTH = Integer.valueOf(parameter[1]);
    					}
    					catch (NumberFormatException e)
    					{
    					}
    				}
    			}
    			else if(parameters[index].toLowerCase().contains("height"))
    			{
    				String[] parameter = parameters[index].trim().split("=");
    				if(parameter.length > 1)
    				{
    					try
    					{
    						VIEWPORT_HEIGHT = Integer.valueOf(parameter[1]);
    					}
    					catch (NumberFormatException e)
    					{
    					}
    				}
    			}
    		}
		}
    }
    
    /**
     * The larger of the two viewport-to-device ratios is used, which fits the whole viewport on
     * screen with its aspect ratio kept. Example: viewport 768x1024 on a 720x1280 device gives
     * ratios 0.8 and about 1.067, so the fitted size is 720x960.
     */
    public void setLayoutScaleInit(final boolean isShowNoteMark)
    {
    	float wScale = (float)(VIEWPORT_HEIGHT)/mDeviceHeight;
        float hScale = (float)(VIEWPORT_WIDTH) /mDeviceWidth;
        float fScale = Math.max(wScale, hScale);
        
    	initWebViewWidth  = (int)(VIEWPORT_WIDTH  / fScale);
    	initWebViewHeight = (int)(VIEWPORT_HEIGHT / fScale);

		// The clamps keep float rounding from making the fitted size exceed the device.
		if (initWebViewWidth > mDeviceWidth)
		{
			initWebViewWidth  = mDeviceWidth;
		}
		if (initWebViewHeight > mDeviceHeight)
		{
			initWebViewHeight = mDeviceHeight;
		}
		
		RatioWidth = initWebViewWidth;
		RatioHeight = initWebViewHeight;
    	

    	// The layout change is posted, so it is applied after this method and its caller return.
    	mHandler.post(new Runnable()
		{
            @Override
            public void run()
            {
            	setWebViewLayout(initWebViewWidth, initWebViewHeight, isShowNoteMark);
            }
        });
    }

    public boolean isWebViewScrollLeftEndPosition(){
    	return mIsWebViewScrollLeftEndPosition;
    }
    
    public boolean isWebViewScrollRightEndPosition(){
    	return mIsWebViewScrollRighttEndPosition;
    }
    
    public boolean isWebViewScrollTopEndPosition(){
    	return mIsWebViewScrollTopEndPosition;
    }
    
    public boolean isWebViewScrollBottomEndPosition(){
    	return mIsWebViewScrollBottomEndPosition;
    }
    
    public boolean getIsPageFinished(){
    	return mIsPageFinished;
    }
    
    public boolean getIsWebOnTouchElement(){
    	return mIsWebOnTouchElement;
    }
    
    public boolean getIsWebOnTouchScrollCanUp(){
    	return mIsWebOnTouchScrollCanUp;
    }
    
    public boolean getIsWebOnTouchScrollCanDown(){
    	return mIsWebOnTouchScrollCanDown;
    }
    
    public boolean getIsWebOnTouchScrollCanLeft(){
    	return mIsWebOnTouchScrollCanLeft;
    }
    
    public boolean getIsWebOnTouchScrollCanRight(){
    	return mIsWebOnTouchScrollCanRight;
    }
    
    public void stopAllAudio(){
    	if(mJSClient != null){
    		mJSClient.stopAllAudio();
    	}
    }

    public void stopAllVideo(){
    	if(mJSClient != null){
    		mJSClient.stopAllVideo();
    	}
    }

    /**
     * Video is always stopped; audio is stopped only when the audio cache is to be cleared.
     */
    public void stopAllMedia(boolean isClearAudioCache){
    	if(mJSClient != null)
    	{
    		if(isClearAudioCache)
    			mJSClient.stopAllAudio();
    		
    		mJSClient.stopAllVideo();
    	}
    }

    public void sendOnTouchUp(MotionEvent event)
    {
    	if(mWebView != null)
    		mWebView.sendOnTouchUp(event);
    }
    
    public void sendResetAudioImg(String id)
    {
    	if(mWebView != null)
    		mWebView.sendResetAudioImg(id);
    }

	public String getCurrentFileName()
	{
		return mCurrentFileName;
	}

	/**
	 * Returns the fitted web view width, not the page's viewport width.
	 */
	public int getInitViewPortWidth()
	{
		return initWebViewWidth;
	}

	public int getInitViewPortHeight()
	{
		return initWebViewHeight;
	}
	public int getDeviceWidth()
	{
		return mDeviceWidth;
	}

	public int getDeviceHeight()
	{
		return mDeviceHeight;
	}

	/**
	 * Created when the view is constructed, so it already exists when init passes it to the web
	 * view and JS client. Each callback updates the local state it needs and then forwards the
	 * event to the activity's listener.
	 */
	private NewEPub3WebView.EPub3WebViewListener mListener = new NewEPub3WebView.EPub3WebViewListener()
    {
		// Order matters here: the page's viewport must be parsed before the fitted size is
		// computed, and the fitted size is needed for the initial scale. With fitted 720x960 and
		// viewport 768x1024, both ratios are 0.9375, which becomes the initial scale.
		@Override
		public void onPageFinished(final String url, final String content)
		{
			// 解析設定的viewport width height，供顯示圖片寬高Ratio調整
			parseContent(content);
			// 初始化Layout大小
			setLayoutScaleInit(true);

			mIsPageFinished = true;
			setIsHtmlLoading(false);
			
			mInitScale = mWebView.getScale();
			float ratio = Math.max(initWebViewWidth / (float)VIEWPORT_WIDTH, initWebViewHeight / (float)VIEWPORT_HEIGHT);
			setInitScale(ratio);
			setWebViewOffset(initWebViewWidth, initWebViewHeight);
			
			// The activity is told about the finished page 300 ms later, after the posted layout
			// has had time to run.
			mHandler.postDelayed(new Runnable()
            {
				@Override
				public void run()
				{
					activityWebViewListener.onPageFinished(url, content);
				}
			}, 300);
		}

		@Override
        public void onScrollChanged(int l, int t, int oldl, int oldt)
        {
			onScrollLeftLen = l;
			activityWebViewListener.onScrollChanged(l, t, oldl, oldt);
        }
		
		@Override
		public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
		{
			activityWebViewListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}

		// The edge flags are reset on every call, then set when the requested position passes the
		// scroll range plus the overscroll allowance. Example: range 1000, allowance 0, scrollX
		// 990 and deltaX 20 give 1010, which marks the right edge; at most one flag per axis is
		// set.
		@Override
        public void overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
        		                 int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
		{
			mIsWebViewScrollTopEndPosition = false;
			mIsWebViewScrollBottomEndPosition = false;
			mIsWebViewScrollRighttEndPosition = false;
			mIsWebViewScrollLeftEndPosition = false;
            
            int newScrollY = scrollY + deltaY;
            int top = -maxOverScrollY;
            int bottom = maxOverScrollY + scrollRangeY;
            
            if (newScrollY > bottom)
            {
            	mIsWebViewScrollBottomEndPosition = true;
            }
            else if (newScrollY < top)
            {
            	mIsWebViewScrollTopEndPosition = true;
            }
            
            int newScrollX = scrollX + deltaX;
            int left = -maxOverScrollX;
            int right = maxOverScrollX + scrollRangeX;
            
            if (newScrollX > right)
            {
                mIsWebViewScrollRighttEndPosition = true;
            }
            else if (newScrollX < left)
            {
                mIsWebViewScrollLeftEndPosition = true;
            }
        }
		
		@Override
		public void onScaleChanged(float newScale)
		{
			// Scale events that arrive while a page is still loading are ignored.
			if (mIsPageFinished == false)
				return;
			
			// The view width and the fitted width are both in pixels, so they are compared
			// directly.
			if (mWebView.getWidth() == initWebViewWidth)
			{
				RatioScale = getInitScale();
			}
			
			preChangeScale = RatioScale;
			activityWebViewListener.onScaleChanged(newScale);
			// Landing exactly on the initial scale triggers a full zoom-out so the scroll position
			// is also reset to the origin.
			if (newScale == getInitScale())
			{
				setZoomToMin();
			}
		}
		
        @Override
        public void onSwipe(NewEPub3GestureFilter.GestureType type)
        {
            activityWebViewListener.onSwipe(type);
        }
        
        @Override
        public void onSingleTap(float x, float y)
        {
        	activityWebViewListener.onSingleTap(x, y);
        }

		// Toggles zoom: if zoomed in, return to the fitted view; otherwise let the web view fill
		// its container and zoom in stepwise to twice the initial scale around the tap. The
		// tracked size grows by that factor: 720 times 1.875 gives 1350. The activity is notified
		// even when a zoom is still running.
		@Override
		public void onDoubleTap(float x, float y)
		{
			if (!mIsScaleing)
			{
				if (isWebViewZoomOut())
				{
					setWebViewScaleToDefault();
				}
				else
				{
					MaxScaleSize = getInitScale() * 2;
					setWebViewLayout(-1, -1, true);
					setScaleIn(MaxScaleSize, (int) x, (int) y);
					RatioWidth *= MaxScaleSize;
					RatioHeight *= MaxScaleSize;
				}
			}

			activityWebViewListener.onDoubleTap(x, y);
		}
		
		@Override
		public void playAudio(String audioId, String audioUrl, boolean isAutomaticPlay)
		{
			activityWebViewListener.playAudio(audioId, audioUrl, isAutomaticPlay);
		}
		
		@Override
		public void playAudio(String audioId, String audioUrl, boolean isAutomaticPlay, String audioTitle)
		{
			activityWebViewListener.playAudio(audioId, audioUrl, isAutomaticPlay, audioTitle);
		}

		@Override
		public void playVideo(String videoId, String videoUrl)
		{
			activityWebViewListener.playVideo(videoId, videoUrl);
		}

		@Override
		public void onClickLink(String link)
		{
			activityWebViewListener.onClickLink(link);
		}
		
		@Override
		public void elementTouchControl(String top, String right, String bottom, String left, String center)
		{
			// The flags arrive as strings; the element counts as touched if any of the five is
			// "true", while center affects only that flag.
			if(top.equals("true") || right.equals("true") || bottom.equals("true") || left.equals("true") || center.equals("true")){
				mIsWebOnTouchElement = true;
			}else{
				mIsWebOnTouchElement = false;
			}
			mIsWebOnTouchScrollCanUp = top.equals("true");
			mIsWebOnTouchScrollCanDown = bottom.equals("true");
			mIsWebOnTouchScrollCanLeft = left.equals("true");
			mIsWebOnTouchScrollCanRight = right.equals("true");
			
			activityWebViewListener.elementTouchControl(top, right, bottom, left, center);
		}
		
		@Override
		public void onLayoutScaleOut(int changeHeight, int changeWidth)
		{
			activityWebViewListener.onLayoutScaleOut(changeHeight, changeWidth);
		}

		@Override
        public void onOpenBookError()
        {
			activityWebViewListener.onOpenBookError();
        }

		@Override
        public void showOpenBookErrorMsg()
        {
			activityWebViewListener.showOpenBookErrorMsg();
        }

		// The pinch factor is cumulative, and 1 marks a new gesture, so preScale is reset. Only
		// the change since the last call is applied: a tracked width of 720, preScale 1.0 and
		// scale 1.2 give 864. Sizes below the fitted size are clamped to it, and sizes at or above
		// the device size switch the layout to MATCH_PARENT while the tracked size keeps growing.
		@Override
		public void onZoom(float scale, float mDistanceX, float mDistanceY)
		{
			if(scale == 1)
				preScale = 1;
			
			int scaleWidth = (int) (scale/preScale * RatioWidth);
			int scaleHeight = (int) (scale/preScale * RatioHeight);
			
			preScale = scale;
			
  			int targetWidth;
			int targetHeight;

			if (scaleWidth >= initWebViewWidth && scaleWidth < mDeviceWidth)
			{
				RatioWidth = scaleWidth;
				targetWidth = scaleWidth;
			}
			else if (scaleWidth <= initWebViewWidth)
			{
				targetWidth = initWebViewWidth;
				RatioWidth = initWebViewWidth;
			}
			else
			{
				RatioWidth = scaleWidth;
				targetWidth = LayoutParams.MATCH_PARENT;
			}

			if (scaleHeight >= initWebViewHeight && scaleHeight < mDeviceHeight)
			{
				RatioHeight = scaleHeight;
				targetHeight = scaleHeight;
			}
			else if (scaleHeight <= initWebViewHeight)
			{
				targetHeight = initWebViewHeight;
				RatioHeight = initWebViewHeight;
			}
			else
			{
				RatioHeight = scaleHeight;
				targetHeight = LayoutParams.MATCH_PARENT;
			}

			// The combined scale is kept no lower than the initial scale and is stored only in
			// preChangeScale.
			float changeScale = RatioScale * scale;

			if (changeScale < getInitScale())
			{
				changeScale = getInitScale();
			}

			setWebViewLayout(targetWidth, targetHeight, true);

			preChangeScale = changeScale;
		}
    };
}
