/*
 * Shows one EPUB chapter in a WebView that pages sideways. Touch moves drag the content with
 * scrollBy; on release, or through scrollOnePage, a target page is chosen and scrollX is animated
 * to width times page plus a per-device shift. calculatePageCount must run first so that
 * mPageCount, mScreenWidth and mMaxRight are set. Text selection arrives through
 * onSelectionChanged, which posts to mHandler; there selectionChanged parses JSON caret
 * rectangles, shows a HighLightQuickAction menu and places two draggable handle images on a
 * DragLayer added as a child view. In vertical mode, touches go to the gesture filter and the
 * WebView instead of this paging code.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.HighLightQuickAction;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewEPubWebView extends WebView implements HighLightQuickAction.OnDismissListener, DragListener {

	/**
	 * Callbacks this view makes for selection work. The coordinates it passes are pixel values
	 * divided by the view scale, as worked out in onTouchEvent and saveSelectionStart.
	 */
	public interface NewEPubWebViewSelectionListener {
		public void startTouch(float x, float y);
		public void startMove(float x, float y);
		public void endMove(float x, float y);
		public void flipCarets();
		public void setStartPos(float x, float y, boolean isMoving);
		public void setEndPos(float x, float y, boolean isMoving);
		public void onLongTouch();
		public void clearSelection();
		public void setSelectionHighLight(SelectionObj selectionobj);
		public void removeSelectionHighLight(SelectionObj selectionobj);
		public void setSelectionNote(SelectionObj selectionobj);
		public void SearchKeyword(String keyword);
		public void TranslationKeyword(String keyword);
		public void CopyKeyword(String keyword);
	}

	private NewEPubRenderView.NewEPubRenderInsideListener mRenderListener; 
	private NewEPubWebViewSelectionListener mSelectionListener; 
	private NewEPubGestureFilter mGestureFilter;
	private NewEPubGestureFilter.NewEPubGestureListener mGestureListener;
	
	/**
	 * Message codes for mHandler. Each maps to one method in initHandler, so the work runs later
	 * on the handler's thread rather than inside the caller.
	 */
	private static final int HANDLER_SELECTION_CHANGE = 0;
	private static final int HANDLER_END_SELECTION_MODE = 1;
	private static final int HANDLER_START_SELECTION_MODE = 2;
	private static final int HANDLER_DRAW_SELECTION_HANDLES = 3;
	
	/**
	 * Cached view scale. 0 means not yet read, so currentScale() calls getScale() once and then
	 * keeps that value.
	 */
	protected float mCurrentScale = 0;

	private boolean isColophonPage = false;
	private boolean isTitlePage = false;
	private int mCurrentPageX = 0;
	private int mCurrentPage = 0;
	private float mStartX = 0;
	/**
	 * Horizontal delta of the last ACTION_MOVE, given to scrollBy.
	 */
	private int mScrollByX = 0;
	private int mPageCount=0;
	private int mPadding=0;
	private int mMaxLeft=0;
	private int mMaxRight=0;
	/**
	 * Pixel width of one page once calculatePageCount(float, float, boolean, boolean) has run.
	 * While it is 0, getScreenWidth falls back to the render listener and then to getWidth().
	 */
	private int mScreenWidth = 0;
	private Context ctx;

	private String mBookID;
	private String mChapter;
	private boolean mIsBookLife;
	private String mDirection;
	 
	boolean isHighLightMode = false;
	private Rect mSelectionBounds;	
	protected int contentWidth = 0;
	protected String selectedRange = "";
	protected String selectedText = "";
	protected String overLapContent;

	private DragController mDragController; // For drag start
	private DragLayer mSelectionDragLayer;
	private ImageView mStartSelectionHandle;
	private ImageView mEndSelectionHandle;
	private boolean dragging;
	private SelectionObj selectionObj;
	/**
	 * Counts start and end position updates sent to the selection listener. selectionChanged
	 * decrements it on each call and shows the menu only once it is back to zero and no drag is
	 * running.
	 */
	private int eventsActive = 0;
	
	private static final int SELECTION_START_HANDLE = 0;
	private static final int SELECTION_END_HANDLE = 1;	
	/**
	 * -1 means no handle has been touched. Otherwise it holds the tag of the touched handle, 0 for
	 * start and 1 for end.
	 */
	private int mLastTouchedSelectionHandle = -1 ;
	
	private Handler mHandler;
	
	// Highlight context menu currently shown
	private HighLightQuickAction mContextMenu; 

	/**
	 * Set by endSelectionMode only while the drag layer was on screen. onTouchEvent skips swipe
	 * paging for 500 ms after it, so the tap that closes a selection does not also turn the page.
	 */
	private long closeHighLightModeTime = 0;
	protected Region lastSelectedRegion = null;

	private String mHtmlFileName = "";
	/**
	 * Set by setHtmlFileName. calculatePageCount reads values 2, 3 and 5 in its cover rule.
	 */
	private int fileType = 0;   /* 0:Cover 1:titlepage 2:Toc 3일반컨텐츠 4:Fmatter 5:Colophone*/


	
    /**
     * Stores the book context and listeners, then builds the selection drag layer. The context is
     * cast to Activity when a gesture listener is given.
     */
    @SuppressLint("ClickableViewAccessibility")
	public NewEPubWebView(Context context, NewEPubRenderView.NewEPubRenderInsideListener _RenderListener, NewEPubWebViewSelectionListener _SelectionListener, NewEPubGestureFilter.NewEPubGestureListener _GestureListener, String bookID, String chapter, boolean isBookLife, String direction) {
        super(context);
        ctx = context;
        mBookID = bookID;
        mChapter = chapter;
        mIsBookLife = isBookLife;
        mDirection = direction;
        mRenderListener = _RenderListener;
        mSelectionListener = _SelectionListener;
        mGestureListener = _GestureListener;
        
        initHandler();

		// Returning true consumes the long click, so the WebView's own long-press action is not
		// started.
		setOnLongClickListener(new OnLongClickListener() { 
			public boolean onLongClick(View v) { 
				return true; // Long click 동작 안먹히게 함.
		} 
		});        
		
		// A gesture filter exists only when a gesture listener is passed. Elsewhere it is
		// null-checked before use.
		if (mGestureListener != null) {
			mGestureFilter = new NewEPubGestureFilter((Activity)ctx);
			mGestureFilter.setControlView( this, mGestureListener);
		}
        
		
		// Must run before any selection message arrives, because the handler methods use
		// mSelectionDragLayer and the handle views without null checks.
		createSelectionLayer(context);
		
		Region lastSelection;
		lastSelection = new Region();
		lastSelection.setEmpty();
		
		android.webkit.WebSettings webSetting = getSettings();
		webSetting.setAllowFileAccess(true);
		lastSelectedRegion = lastSelection;
    }

    /**
     * In vertical mode, except on colophon or title pages, this scrolls along Y by p times the
     * page width and updates mCurrentPage only when resetPageNumber is true. Otherwise it always
     * sets the page and scrolls X with the device shift. Example: width 1080, p 2, shift 1.5 gives
     * 2160 + 3 = 2163.
     */
    public void changePage(int p, boolean resetPageNumber){

		if (mRenderListener != null) {
			if (mRenderListener.isOnVerticalMode() && !isColophonPage && !isTitlePage) {
				if(resetPageNumber) {
					mCurrentPage = p;
				}
				mCurrentPageX = p*getPageWidth();
				scrollTo(0, mCurrentPageX);
				return;
			}
		}
    	
        mCurrentPage = p;
        mCurrentPageX = adjustScrollByDevice(getPageWidth(), mCurrentPage);
        scrollTo(mCurrentPageX, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	
        // Dividing by density twice cancels out, so x is the pixel value divided by the view
        // scale. Example: 400 px at scale 2 gives 200.
        float x = getDensityIndependentValue(event.getX(), ctx) / getDensityIndependentValue(currentScale(), ctx);
        float y = getDensityIndependentValue(event.getY(), ctx) / getDensityIndependentValue(currentScale(), ctx);

        float pageXSize = getCurrentPageStartXY();
        
        // Every touch-down is reported to the selection listener. In selection mode the down event
        // then goes straight to the WebView and skips paging.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            
            if (mSelectionListener != null) {

				if (mRenderListener != null && mRenderListener.isOnVerticalMode()) {
					mSelectionListener.startTouch(x, y);
				} else {
					mSelectionListener.startTouch(x+pageXSize, y);
				}
            }
        
            if (isInSelectionMode()) {
            	return super.onTouchEvent(event);
            }
        }
        
		// Vertical mode leaves scrolling to the WebView. The gesture filter only observes the
		// event here.
		if (mRenderListener != null) {
			if (mRenderListener.isOnVerticalMode()) {
				if (mGestureFilter != null) mGestureFilter.onTouchEvent(event);
				return super.onTouchEvent(event);	
			} 
		}
        
		// Swipe paging runs only outside highlight mode and at least 500 ms after a selection was
		// closed.
		if (isHighLightMode == false && System.currentTimeMillis() - closeHighLightModeTime >= 500) { 
			
			// Every event of the gesture feeds the velocity tracker, which scrollOutToAMovement
			// reads on up or cancel.
			acquireVelocityTracker(event);
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartX = event.getX(0);
				mPointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE: {
				scrollInAMovement(event);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:	{
				scrollOutToAMovement(event, getPageWidth());
				break;
			}
			}
		}
		
        return super.onTouchEvent(event);
    }

	private int mPointerId;
	private VelocityTracker mVelocityTracker;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	private void scrollInAMovement(MotionEvent event) {
		float curXposition = event.getX(0);
		mScrollByX = (int) (mStartX - curXposition); 
	
		if (curXposition > mStartX) {
			if (mCurrentPageX == mMaxLeft) {
				mScrollByX = mMaxLeft;
			}
			if (mCurrentPageX > mMaxLeft) {
				mCurrentPageX += mScrollByX;
			}
			if (mCurrentPageX < mMaxLeft) {
				mScrollByX = mMaxLeft - (mCurrentPageX - mScrollByX);
				mCurrentPageX = mMaxLeft;
			}
		}
		if (curXposition < mStartX) {
			if (mCurrentPageX == mMaxRight) {
				mScrollByX = 0;
			}
			if (mCurrentPageX < mMaxRight) {
				mCurrentPageX += mScrollByX;
			}
			if (mCurrentPageX > mMaxRight) {
				mCurrentPageX = mMaxRight;
			}
		}

		scrollBy(mScrollByX, 0);
		// Resetting the start point makes each move apply only the distance since the previous
		// move.
		mStartX = curXposition; // change the start values to current values for
								// the next go around
	}

	@SuppressLint("DefaultLocale") 
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void scrollOutToAMovement(MotionEvent event, final int pageWidth) {
		mVelocityTracker.computeCurrentVelocity(1000, 800);
		float xVelocity = mVelocityTracker.getXVelocity(mPointerId);
		int toPage;
		// After a long drag (over a fifth of a page) or a fast one that ends at the right bound,
		// the current page is first set to the last page. The comparison with toPage then decides
		// whether a page change is reported.
		if (Math.abs(event.getX(0) - mStartX) > pageWidth / 5 || xVelocity >= 600 || xVelocity <= -600) {
			if (mCurrentPageX != mMaxLeft) {
				if (mCurrentPageX == mMaxRight) {
					mCurrentPage = mPageCount - 1;
				}
			}
		}
		if (xVelocity >= 600) {
			toPage = (int) Math.floor(mCurrentPageX / (pageWidth * 1f));
		} else if (xVelocity <= -600) {
			toPage = (int) Math.floor(mCurrentPageX / (pageWidth * 1f)) + 1;
		} else {
			toPage = Math.round(mCurrentPageX / (pageWidth * 1f));
		}

		if (mCurrentPage != toPage) { // make sure we didnt flip over the page
										// already
			if (toPage < getPageCount()) {
				mCurrentPage = toPage;
			} else {
				mCurrentPage = getPageCount() - 1;
			}
			sendOnPageChange();
		}

		// The tracked position is the plain page start, while the animation target below adds the
		// device shift from adjustScrollByDevice.
		mCurrentPageX = pageWidth * mCurrentPage;

		final int pageWidth2 = pageWidth;
		final int toPage3 = mCurrentPage;
		 
		// Posting lets the animation start after the current touch event finishes. ObjectAnimator
		// drives setScrollX from the present scroll to the target over 200 ms.
		mHandler.post(new Runnable() {
			public void run() {
	
				ObjectAnimator anim;
				anim = ObjectAnimator.ofInt(NewEPubWebView.this, "scrollX",	getScrollX(), adjustScrollByDevice(pageWidth2, toPage3));
				anim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationCancel(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationStart(Animator arg0) {
					}
				});

				anim.setDuration(200);
				anim.start();
	
			}
		});
	
		// The tracker is recycled at the end of every gesture, and acquireVelocityTracker obtains
		// a new one on the next event.
		releaseVelocityTracker();
	}
	
	public void sendOnPageChange() {
		
		if (mRenderListener != null) {
			mRenderListener.onPageChange(getCurrentPage());
		}
	}

	public void sendOnPageChange(int targetPage) {
		
		if (mRenderListener != null) {
			mRenderListener.onPageChange(targetPage);
		}
	}
	
	/**
	 * mCurrentPage is zero-based, while callers and onPageChange receive a one-based number.
	 */
	public int getCurrentPage() {
		
		return mCurrentPage+1;
	}

    private float currentScale() {
        if (0 == mCurrentScale) {
            mCurrentScale = this.getScale();
        }
        return mCurrentScale;
    }

	/**
	 * Divides by densityDpi/160. Example: 480 dpi gives density 3, so 300 px becomes 100.
	 * getDensityDependentValue below multiplies by the same factor.
	 */
	public float getDensityIndependentValue(float dp, Context c) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		float density = dpi / 160.f;
		return dp / density;
	}

	public float getDensityDependentValue(float pixel, Context c) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		float density = dpi / 160.f;
		return pixel * density;
	}
    
	/**
	 * Works from the WebView's scroll range. Example: width 1000 and range 3400 give
	 * floor(3400/1000) = 3 pages and padding round((3000 - 3400)/3) = -133. mMaxRight is range
	 * minus page width, or 1 for a single page.
	 */
	public void calculatePageCount() {
	
		int width = getScreenWidth();
		int scale = computeHorizontalScrollRange();
		
		if (width > 0 && scale > 0) {

			int pageCount = (int) Math.floor( scale/width);
			mPageCount = pageCount;
			
			mPadding = Math.round(((width * (pageCount + 1)) - scale - width) / (pageCount*1.0f));
			
			mMaxRight = (mPageCount == 1) ? 1 : scale - getPageWidth();
		}
	}
	
    /**
     * With isDP, both widths are dp and become pixels. Otherwise the page width is the display
     * width, and the content width is rescaled by display width over WebView width. Example: total
     * 1200 dp at density 3 is 3600 px; with a 1080 px screen that gives floor(3.33) = 3 pages.
     */
    public void calculatePageCount(float viewWidth, float totalWidth, boolean isCover, boolean isDP) {
    	if (viewWidth > 0 && totalWidth > 0) {

			if(isDP){

				mScreenWidth = (int)getDensityDependentValue(viewWidth, ctx);
				totalWidth = getDensityDependentValue(totalWidth, ctx);

			}else{

				DisplayMetrics displayMetricsLocal = new DisplayMetrics();
				WindowManager windowManagerLocal = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				windowManagerLocal.getDefaultDisplay().getMetrics(displayMetricsLocal);


				int webviewWidth = (int)getDensityDependentValue(viewWidth, ctx);
				mScreenWidth = displayMetricsLocal.widthPixels;


				totalWidth = getDensityDependentValue(totalWidth, ctx);
				totalWidth = totalWidth * mScreenWidth / webviewWidth;

			}

			mPageCount = (int) Math.floor(totalWidth / mScreenWidth);

			// 커버 페이지인 경우, 1페이지로 강제 세팅.
			if(mIsBookLife == true && 
					(
							(mDirection.contains("ltr") && (fileType == 2 || fileType == 3 || fileType == 5) )
							|| 	(mDirection.contains("rtl") && fileType == 5) 
					)
			) {
				// For BookLife books with an ltr direction and file type 2, 3 or 5, or an rtl
				// direction and file type 5, a cover call is forced to a single page.
				if(isCover) {
					mPageCount = 1;
				}
				
			}
			
			// At least one page is kept even when the content is narrower than the screen.
			if(mPageCount <= 0) {
				mPageCount = 1;
			}

			mPadding = Math.round(((mScreenWidth * (mPageCount + 1)) - totalWidth - mScreenWidth) / (mPageCount*1.0f));
			// Unlike the other overload, the right bound here is page count times page width, or 1
			// for a single page.
			mMaxRight = (mPageCount == 1) ? 1 : mPageCount * getPageWidth();
			
		}
    	
    }
    
	
    /**
     * Order of preference: the width cached by calculatePageCount, then the render listener's
     * width, then the view's own width.
     */
    private int getScreenWidth() {

    	if (mScreenWidth > 0) {
    		return mScreenWidth;
    	}
    	
        if (mRenderListener != null) {
        	return mRenderListener.getScreenWidth();
        }

       return getWidth();
	}

	/**
	 * Dereferences mRenderListener without a check, so a render listener is needed here. In
	 * horizontal mode the listener's page width in dp is used if it converts to more than 0 px.
	 * Otherwise the screen width is used.
	 */
	private int getPageWidth() {
        
		if (!mRenderListener.isOnVerticalMode()) { 
			int width = (int) getDensityDependentValue(mRenderListener.getPageWidth(), ctx);
			
			if(width > 0) {
				return width;
			}
		}

        return getScreenWidth();
    }

    public int getPageCount() {
        return mPageCount;
    }
    
    /**
     * In vertical mode, non-BookLife books and rtl BookLife books treat the last page as leftmost,
     * and other BookLife books treat page 0 as leftmost. Outside vertical mode it is always page
     * 0.
     */
    public boolean isScrollLeftmostPage() {
		if (mRenderListener != null) { 
			if (mRenderListener.isOnVerticalMode()) {

				if(!mIsBookLife && mRenderListener.isOnVerticalMode()) {
		        	return mCurrentPage == getPageCount() - 1;
		        } else if(mIsBookLife && mDirection.equalsIgnoreCase("rtl")) {
		        	return mCurrentPage == getPageCount() - 1; 
		        } else {
		        	return mCurrentPage == 0;
		        }
			} 
		};
		

        return mCurrentPage == 0;
    }

    /**
     * Mirror of isScrollLeftmostPage: in vertical mode, page 0 is rightmost for non-BookLife and
     * rtl BookLife books, otherwise the last page is.
     */
    public boolean isScrollRightmostPage() {

		if (mRenderListener != null) { 
			if (mRenderListener.isOnVerticalMode()) {

				
		        if(!mIsBookLife && mRenderListener.isOnVerticalMode()) {

		        	return mCurrentPage == 0; 
		        } else if(mIsBookLife && mDirection.equalsIgnoreCase("rtl")) {
		        	
		        	return mCurrentPage == 0; 
		        } else {
		        	return mCurrentPage == getPageCount() - 1;
				}
			} 
		};
		
		return mCurrentPage == getPageCount() - 1;
    }

    
    @SuppressLint("NewApi") 
  	private void acquireVelocityTracker(final MotionEvent event) {
  		if (null == mVelocityTracker) {
  			mVelocityTracker = VelocityTracker.obtain();
  		}
  		mVelocityTracker.addMovement(event);
  	}

  	@SuppressLint("NewApi") 
  	private void releaseVelocityTracker() {
  		if (null != mVelocityTracker) {
  			mVelocityTracker.clear();
  			mVelocityTracker.recycle();
  			mVelocityTracker = null;
  		}
  	}
	
	/**
	 * A Handler made without a Looper binds to the thread that runs the constructor, so all
	 * selection UI work below runs there. For a selection change, the six strings are unpacked in
	 * the order onSelectionChanged packed them. isHighLightMode is set afterwards even if
	 * selectionChanged returned early; an end-mode message it queued clears the flag again later.
	 */
	private void initHandler() {
    	mHandler = new Handler() {

    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch (msg.what) {
    			case HANDLER_SELECTION_CHANGE: {
    				String[] args = (String[])msg.obj;
    				selectionChanged(args[0], args[1], args[2], args[3], args[4], args[5]);
					isHighLightMode = true;
    				break;
    			}
    			case HANDLER_END_SELECTION_MODE:
    				endSelectionMode();
    				break;
    			case HANDLER_START_SELECTION_MODE:
    				startSelectionMode();
    				break;
    			case HANDLER_DRAW_SELECTION_HANDLES:
    				drawSelectionHandles();
    				break;
                
    			}			
    		}
    	};    	
    }
    
    /**
     * The message is queued, not run inline. Work requested through the on... methods happens
     * after the current message or event finishes.
     */
    private void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
    	
    	Message msg = mHandler.obtainMessage();
    	 
    	msg.what = what;
    	msg.arg1 = arg1;
    	msg.arg2 = arg2;
    	msg.obj = obj;
    	mHandler.sendMessage(msg);
    }


	/**
	 * Any menu still showing is dismissed first, so there is at most one at a time. The new menu
	 * is tied to the current selectionObj. The switch keys on the item position, not actionId.
	 * Positions 3 to 6 apply fixed highlight colours, and 0 adds the colour items to the menu.
	 */
	private void showContextMenu(final Rect rect, final int noteSelected, final String isRightButton) {

		if (mContextMenu != null && mContextMenu.isShowing()) {
			mContextMenu.dismiss();
			mContextMenu = null;
		}
		mContextMenu = new HighLightQuickAction(getContext(), 0);
		mContextMenu.setOnDismissListener(NewEPubWebView.this);
		mContextMenu.setOutsideTouchable(false);

		
    	mContextMenu.setSelectionObj(selectionObj, mBookID, mChapter);
    	mContextMenu.addHighLightActionItem(noteSelected == -1);
    	
    	
		HighLightQuickAction.OnActionItemClickListener	mContextClickListener;
		mContextClickListener = new HighLightQuickAction.OnActionItemClickListener() {
			public void onItemClick(HighLightQuickAction source, int pos, int actionId) {
				switch (pos) {
					case 2: // note
						selectedNote();
						break;
					case 1: // delete
						selectedDelete();
						
						break;					
					case 7: // search
						if (mSelectionListener != null &&  selectionObj != null) {
							mSelectionListener.SearchKeyword(selectionObj.getText());
						}
						break;
					case 8: // translation

						if (mRenderListener != null &&  mSelectionListener != null && selectionObj != null) {
							mSelectionListener.TranslationKeyword(selectionObj.getText());
						}

						break;
					case 9: // copy
						// endSelectionMode does not clear selectionObj, so its text is still
						// available to CopyKeyword after selection mode ends.
						endSelectionMode();
						if (mSelectionListener != null &&  selectionObj != null) {
							mSelectionListener.CopyKeyword(selectionObj.getText());
						}
						break;
					case 0: // color palette
						mContextMenu.addHighLightColorActionItem();
						break;
					case 3:
						
						selectedColor("rgba(82,209,246,0.3)");
						break;
					case 4:
						selectedColor("rgba(255,222,0,0.3)");
						break;
					case 5:
						selectedColor("rgba(255,121,249,0.3)");
						break;
					case 6:
						selectedColor("rgba(199,237,108,0.3)");
						break;
				}
			}
		};


    	mContextMenu.setOnActionItemClickListener(mContextClickListener);

    	mContextMenu.show(this, rect);
    }
	
	/**
	 * Logs the tool use, applies the colour through the listener, stores it as the last used
	 * colour, then queues the end of selection mode.
	 */
	private void selectedColor(String color) {
		
		if (selectionObj == null) return;
		
    	BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
		selectionObj.setColor(color);
		mSelectionListener.setSelectionHighLight(selectionObj);
		UserPreferencesManager.getInstance().saveHighLightLastColor(color);
		onEndSelectionMode();	
	}
	
	/**
	 * The note takes the colour of the first stored draw line overlapping the selection offsets.
	 * If there is none, it takes the last saved colour, or the same colour as menu position 3 when
	 * nothing was saved.
	 */
	private void selectedNote() {
		
		if (selectionObj == null) return;
		
    	BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_NOTE, false);
    	String lastColor = UserPreferencesManager.getInstance().getHighLightLastColor();
    	if (lastColor == null) {
    		lastColor = "rgba(82,209,246,0.3)";
    	}
		
		List<BookDrawLine> lines = BookLogic.getInstance().getDrawLineByOffSet(SystemManager.getInstance().getCurrentUser(), mBookID, mChapter, selectionObj.getStartOffset(),  selectionObj.getEndOffset());
		
		String color = lastColor;
		
		if (lines.size() > 0) {
			color = lines.get(0).getColor();
		}

		selectionObj.setColor(color);
		mSelectionListener.setSelectionNote(selectionObj);
		onEndSelectionMode();	
	}
	
	/**
	 * Marks the selection object for removal before handing it to the listener, then queues the
	 * end of selection mode.
	 */
	private void selectedDelete() {
		
		if (selectionObj == null) return;

		selectionObj.setIsDelHighLight();
		mSelectionListener.removeSelectionHighLight(selectionObj);
		onEndSelectionMode();
		
	}
	

	/**
	 * Stored in pixels. startSelectionMode multiplies it by the page number to size the drag
	 * layer.
	 */
	public void setContentWidth(float width){
		contentWidth = (int) getDensityDependentValue(width, ctx); 
	}


	/**
	 * Can be called from any thread. The six arguments travel as one String array to the handler.
	 */
	public void onSelectionChanged(String text, String oldStart, String oldEnd, String noteSelected, String changeLeft, String isRightButton) {
		sendActivityMessage(HANDLER_SELECTION_CHANGE, 0, 0, new String[]{text, oldStart, oldEnd, noteSelected, changeLeft, isRightButton});
	}


	@SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void selectionChanged(String text, String oldStart, String oldEnd, String noteSelected, String changeLeft, String isRightButton) {
		selectionObj = new SelectionObj();
		selectionObj.setObj(text);
		eventsActive--;
		if (dragging || eventsActive > 0) return; // if text is being changed by drag don't show menu
		if ("".equals(text) && "".equals(oldStart) && "".equals(oldEnd)&& "".equals(noteSelected)&& "".equals(changeLeft)) {
			onEndSelectionMode();
			return; // no longer selection
		}
		

		try {
			JSONObject l1 = new JSONObject(oldStart);
			// The selection must start on the current page. Example: a 1080 px screen at density 3
			// is 360 dp wide, so page index 2 accepts left values 720 to 1080, and 700 closes the
			// selection.
			int wScreenWidth = (int)getDensityIndependentValue(mScreenWidth, ctx) ;
    			int sp = mCurrentPage;
    			int sLeft = Integer.valueOf(l1.getInt("left"));
    			if(sLeft < (wScreenWidth*sp) || sLeft > (wScreenWidth*(sp+1))) {
					onEndSelectionMode();
    				return;
    			}
			// Density cancels out again, so each rectangle value is the JSON value times the view
			// scale. Example: left 100 at scale 2 gives 200 px. The start rectangle becomes
			// mSelectionBounds for the handles.
			float currentScale=getDensityIndependentValue(currentScale(), ctx);
			Rect sr = new Rect(); 
			sr.left = (int) (getDensityDependentValue(l1.getInt("left"), getContext())*currentScale); 
			sr.top = (int) (getDensityDependentValue(l1.getInt("top")	, getContext())*currentScale); 
			sr.right = (int) (getDensityDependentValue(l1.getInt("right"), getContext())*currentScale);  
			sr.bottom = (int) (getDensityDependentValue(l1.getInt("bottom"), getContext())*currentScale); 
			
			mSelectionBounds = sr; 
			JSONObject l2 = new JSONObject(oldEnd);						
			Rect selection = new Rect();

		    selection.left = (int) (getDensityDependentValue(l2.getInt("left"), getContext())*currentScale); 
		    // The menu anchor is the end rectangle, stretched 25 units up and 20 down before
		    // scaling.
		    selection.top =	(int) (getDensityDependentValue(l2.getInt("top")-25	, getContext())*currentScale); 
		    selection.right = (int) (getDensityDependentValue(l2.getInt("right"), getContext())*currentScale); 
		    selection.bottom = (int) (getDensityDependentValue(l2.getInt("bottom")+20, getContext())*currentScale); 
		     
			int noteSelected1 =0;
			try {
				// A non-numeric noteSelected leaves 0. The menu's note-specific item appears only
				// for -1.
				noteSelected1 = Integer.valueOf(noteSelected);
			}catch ( NumberFormatException ignore) {
			}



			// "false" shows only the menu, with no handles and no drag layer.
			if (isRightButton.equals("false")) {
				showContextMenu(selection, noteSelected1, isRightButton);
				return;
			}
			
			// Both requests are queued, so startSelectionMode adds the layer before
			// drawSelectionHandles positions the handles.
			if(!isInSelectionMode()) onStartSelectionMode();

			showContextMenu(selection, noteSelected1, isRightButton);
			onDrawSelectionHandles();
			
			// Boolean.valueOf accepts "true" in any case. Any other value leaves the carets as
			// they are.
			if (Boolean.valueOf(changeLeft)) {
				mSelectionListener.flipCarets();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The layer is its own drop target, with this view listening for drag start, move and end. The
	 * tags 0 and 1 let the touch listener record which handle was pressed. The layer stays GONE
	 * until startSelectionMode adds it.
	 */
	protected void createSelectionLayer(Context c) {
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mSelectionDragLayer = (DragLayer)inflater.inflate(R.layout.selection_drag_layer, null);
		this.mDragController = new DragController(c);
		this.mDragController.setDragListener(this);
		this.mDragController.addDropTarget(this.mSelectionDragLayer);
		this.mSelectionDragLayer.setDragController(this.mDragController);
		this.mStartSelectionHandle = (ImageView)this.mSelectionDragLayer.findViewById(R.id.startHandle);
		this.mStartSelectionHandle.setTag(SELECTION_START_HANDLE);
		this.mEndSelectionHandle = (ImageView)this.mSelectionDragLayer.findViewById(R.id.endHandle);
		this.mEndSelectionHandle.setTag(SELECTION_END_HANDLE);
		this.mSelectionDragLayer.setVisibility(View.GONE);

		OnTouchListener touchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				// On touch-down a drag starts and true is returned, so the handle receives the
				// rest of the gesture. Other actions return false.
				if (action == MotionEvent.ACTION_DOWN) {
					boolean startedDrag = false;
					startedDrag = NewEPubWebView.this.startDrag(v);
					mLastTouchedSelectionHandle = ((Integer)v.getTag()).intValue();

					return startedDrag;
				}
				return false;
			}
		};
		this.mStartSelectionHandle.setOnTouchListener(touchListener);
		this.mEndSelectionHandle.setOnTouchListener(touchListener);
	}

	
	/**
	 * The drag state is reset at once, while the view changes are queued.
	 */
	public void	onEndSelectionMode() {
		dragging = false;
		eventsActive = 0;
    	sendActivityMessage(HANDLER_END_SELECTION_MODE, 0, 0, 0);
    }

	/**
	 * The close time is recorded only when the layer was visible on screen, so the 500 ms swipe
	 * block follows closing handles, not a menu alone. The menu is dismissed only while this view
	 * has a parent, and exceptions from dismiss are swallowed.
	 */
	private void endSelectionMode() {

		if (mSelectionDragLayer.isShown()) {
			closeHighLightModeTime = System.currentTimeMillis(); 
		}
		
		removeView(this.mSelectionDragLayer);

		isHighLightMode = false; 
		if(this.getParent()!=null && mContextMenu != null){
			try{
				mContextMenu.dismiss();
				mContextMenu = null;
			}catch (Exception e) {}
			
		}

		this.mSelectionBounds = null;
		this.mLastTouchedSelectionHandle = -1;

		mSelectionListener.clearSelection();
		this.mSelectionDragLayer.setVisibility(View.INVISIBLE);
	}
	 
	public void onStartSelectionMode() {
    	sendActivityMessage(HANDLER_START_SELECTION_MODE, 0, 0, null);
	} 

	/**
	 * Needs mSelectionBounds, which selectionChanged sets before queueing this. The layer is
	 * removed first because addView fails for a child that already has a parent. Example:
	 * contentWidth 1080 on page 3 gives a 3240 px wide layer from x 0. It becomes visible 50 ms
	 * later.
	 */
	private void	startSelectionMode() {
		
		if (mSelectionBounds == null)return;
		
		if (mSelectionDragLayer != null){
			removeView(mSelectionDragLayer); 
		} 
 
		addView(mSelectionDragLayer);  
		 
		int height = (int)Math.ceil(getDensityDependentValue((float)getContentHeight(), ctx)); 
		ViewGroup.LayoutParams lp = this.mSelectionDragLayer.getLayoutParams();
		lp.height = height;
		lp.width = contentWidth*getCurrentPage();
		this.mSelectionDragLayer.setLayoutParams(lp);
		
		
		postDelayed(new Runnable() {
			public void run() {
				mSelectionDragLayer.setVisibility(View.VISIBLE);
			}
		}, 50L);
	}
	
	private void onDrawSelectionHandles() {
		sendActivityMessage(HANDLER_DRAW_SELECTION_HANDLES, 0, 0, null);
	}


	/**
	 * The start handle is centred on the left edge of the bounds and sits above the top. The end
	 * handle is centred on the right edge and sits below the bottom. Both are clamped at 0 and use
	 * the start rectangle taken from the JSON.
	 */
	private void drawSelectionHandles() {
		MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
		
		if (mSelectionBounds == null) return; 
        
		lp.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth() / 2; 
		lp.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();
		lp.x = lp.x < 0 ? 0 : lp.x;
		lp.y = lp.y < 0 ? 0 : lp.y;
		
		mStartSelectionHandle.setLayoutParams(lp);
		MyAbsoluteLayout.LayoutParams lp2 = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
		
		lp2.x = mSelectionBounds.right - mEndSelectionHandle.getDrawable().getIntrinsicWidth() / 2;
		lp2.y = mSelectionBounds.bottom;
		lp2.x = lp2.x < 0 ? 0 : lp2.x;
		lp2.y = lp2.y < 0 ? 0 : lp2.y;

		
		mEndSelectionHandle.setLayoutParams(lp2);
		
	}

 
	
    /**
     * True when the drag layer is attached, or, while it is detached, when a menu object still
     * exists.
     */
    public boolean isInSelectionMode() {
    	ViewParent p = mSelectionDragLayer.getParent(); 
     	if (p == null)
     		return mContextMenu == null ? false : true;
     	return mSelectionDragLayer.getParent() == null ? false : true;
    }

    private boolean startDrag(View v) {
		mDragController.startDrag(v, mSelectionDragLayer, v, DragController.DRAG_ACTION_MOVE);
		return true;
	}

    /**
     * Clearing the counter keeps selectionChanged from showing a menu while the handle moves.
     */
    public void onDragStart(DragSource source, Object info, int dragAction) {
		dragging = true;
		eventsActive = 0;
	}

    /**
     * onDragMove acts at most once per threshold of 500 ms, and only when no position update is
     * pending.
     */
    long startTime = 0;
    long threshold = 500;

    /**
     * Converts layer coordinates to view coordinates by subtracting the scroll. The start handle
     * adds its own width, and y moves down 30 px. Example: x 500, scrollX 0 and a handle 40 px
     * wide give 540. The update is sent with false.
     */
    public void onDragMove(int x, int y)
    {
    	if (System.currentTimeMillis() - startTime > threshold)
    	{
	    	if (eventsActive == 0)
	    	{ 
	    		boolean defaultIsStart =  mLastTouchedSelectionHandle == SELECTION_START_HANDLE ? true : false;
				boolean eStart = mLastTouchedSelectionHandle == SELECTION_END_HANDLE ? true : false;
				if (defaultIsStart) { 
				    x = x - this.getScrollX()+mStartSelectionHandle.getWidth();
				    y = y - this.getScrollY()+30 ;
				    saveSelectionStart(x, y, false);
				} else if (eStart) { 
				    x -= this.getScrollX();
				    y = y - this.getScrollY()+30 ;
				    saveSelectionEnd(x, y, false);
				}
	    	} 
	    	startTime = System.currentTimeMillis();
    	} 
    }

    /**
     * Reports the finger point through startMove or endMove, then sends the handle's laid-out
     * position, 30 px lower, with true. That increment of eventsActive lets the next
     * selectionChanged reach 0 and show the menu again.
     */
    public void onDragEnd(float x, float y) {
		dragging = false;

		boolean sStart = mLastTouchedSelectionHandle == SELECTION_START_HANDLE ? true : false;
		boolean eStart = mLastTouchedSelectionHandle == SELECTION_END_HANDLE ? true : false;

		x = getDensityIndependentValue(x, ctx) / getDensityIndependentValue(currentScale(), ctx);
		y = getDensityIndependentValue(y, ctx) / getDensityIndependentValue(currentScale(), ctx);
		
		if (sStart) {
			MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
		    float handleX = lp.x - this.getScrollX()+mStartSelectionHandle.getWidth();
		    float handleY = lp.y - this.getScrollY();
			mSelectionListener.startMove(x, y);
		    saveSelectionStart(handleX, handleY+ 30 , true);
		}  
		if (eStart) {
			MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
		    float handleX = lp.x - this.getScrollX();
		    float handleY = lp.y - this.getScrollY();
			mSelectionListener.endMove(x, y);

		    saveSelectionEnd(handleX, handleY+ 30 , true);
		}
		
	}

    /**
     * Converts pixels to pixels divided by the view scale. Only positive points are sent, and each
     * one sent is matched by a decrement in selectionChanged.
     */
    public void saveSelectionEnd(float x, float y, boolean fixEndRange)
    {
		Context c = getContext();
		float currentScale = getDensityIndependentValue(currentScale(), c);
		x = getDensityIndependentValue(x, c) / currentScale;
		y = getDensityIndependentValue(y, c) / currentScale;
		
		if(x > 0 && y > 0)
		{
			eventsActive++; 
			mSelectionListener.setEndPos(x, y, fixEndRange);
			
		}
    }

    public void saveSelectionStart(float x, float y, boolean fixEndRange) {
		Context c = getContext();
		float currentScale = getDensityIndependentValue(currentScale(), c);
		x = getDensityIndependentValue(x, c) / currentScale;
		y = getDensityIndependentValue(y, c) / currentScale;
		 
		
		if(x > 0 && y > 0)
		{
			eventsActive++;
			mSelectionListener.setStartPos(x, y, fixEndRange);
			
		}
		
    }

    /**
     * The empty body skips the superclass scroll step. Page position comes from scrollTo, scrollBy
     * and the scrollX animators in this class.
     */
    @Override
    public void computeScroll() {
    }
    
    /**
     * Only LEFT and RIGHT move the page; other directions return without change. The upper end is
     * clamped to the last page before the change is reported.
     */
    public void scrollOnePage(NewEPubRenderView.PageScrollDirection direction) {

    	int p; 

		switch (direction) {
			case LEFT:
				p = mCurrentPage-1;
				break;	
			case RIGHT:
				p = mCurrentPage+1;
				break;
			default:
				return;
		}
		
        if (mCurrentPage != p) { // make sure we didnt flip over the page already
        	
            if (p < getPageCount()) {
                mCurrentPage = p;
            } else {
            	mCurrentPage = getPageCount()-1;
            }
            sendOnPageChange();
        }
                
        final int pageWidth = getPageWidth();
        final int toPage = mCurrentPage;
        
        mCurrentPageX = pageWidth * mCurrentPage;

        mHandler.post(new Runnable() { 
    		public void run() {
    			
    			ObjectAnimator anim;			
    			anim = ObjectAnimator.ofInt(NewEPubWebView.this, "scrollX", getScrollX(), adjustScrollByDevice(pageWidth, toPage));
                anim.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override 
					public void onAnimationEnd(Animator arg0) {
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
                
                // With the page-turning animation preference off, the duration is 0 and the page
                // jumps.
                if (UserPreferencesManager.getInstance().getPrefPageTurningAnimation()) {
                	anim.setDuration(200);
                } else {
                	anim.setDuration(0);
                }
                
                anim.start();

    		}
        });
    }
    /**
     * Adds the per-device shift once per page. Example: width 1080, page 3 and shift 0.5 give 3240
     * + 1 = 3241.
     */
    private int adjustScrollByDevice(int width, int page) {
    	return width*page+ (int)(page * SystemManager.getInstance().getWebviewShift());
    }
    
    
    /**
     * Returns 0, so the horizontal-mode offset in onTouchEvent adds nothing.
     */
    public float getCurrentPageStartXY() {
    	return 0.0f;
    }
    /**
     * Colophon and title flags make changePage scroll horizontally even in vertical mode.
     */
    public void setColophonPage(boolean isColophon) {
    	isColophonPage = isColophon;
    }

    public void setTitlePage(boolean isTitle) {
    	isTitlePage = isTitle;
    }

    
    /**
     * Case-insensitive substring tests run in order, and the first match wins. Example:
     * "p-toc.xhtml" gives 2, and any unmatched name gives 3.
     */
    public void setHtmlFileName(String fileName) {
    	
    	mHtmlFileName = fileName;
    	if(mHtmlFileName.toLowerCase().contains("p-cover")) { 
    		fileType = 0;
    	} else if(mHtmlFileName.toLowerCase().contains("p-titlepage")) {
    		fileType = 1;
    	} else if(mHtmlFileName.toLowerCase().contains("p-toc")) {
    		fileType = 2;
    	} else if(mHtmlFileName.toLowerCase().contains("p-fmatter")) { 
    		fileType = 4;
    	} else if(mHtmlFileName.toLowerCase().contains("p-colophon")) { 
    		fileType = 5;
    	} else {
    		fileType = 3;
    	}
    }
    
	/**
	 * Empty, so dismissing the menu does not by itself end selection mode.
	 */
	@Override
	public void onDismiss() {

	} 
	
}
