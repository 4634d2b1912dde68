/*
 * Hosts a bottom toolbar that is revealed by scrolling an inner ScrollViewExt vertically, with the
 * page content above it. Touches on that scroll view arrive through onTouch and
 * onScrollInterceptTouchEvent. Both give up on multi-touch or when the listener filters the touch,
 * and otherwise pass the event through filterTouchEvent. That method tracks drag direction and, on
 * release, snaps the scroll view fully up or fully down. Throughout, the top of the scroll view's
 * focused rect serves as the scroll offset: 0 means the toolbar is hidden, and the tool layout's
 * height means it is fully shown. Each visibility decision is reported through
 * ScrollToolViewListener.isToolBarVisibile.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;

public class ScrollToolView extends FrameLayout implements View.OnTouchListener, ScrollViewExt.ScrollViewExtListener {

	/**
	 * Host callbacks: isOnBottomSide gates starting a reveal from the hidden position,
	 * filterOnTouch makes a touch collapse the toolbar instead of scrolling it, and
	 * isToolBarVisibile receives each shown or hidden decision.
	 */
	public interface ScrollToolViewListener {
		public boolean isOnBottomSide();
		public boolean filterOnTouch();
		public void isToolBarVisibile(boolean isShowToolBar);
	}
	
	protected ScrollViewExt mScrollView;
	protected FrameLayout mContent_layout;
	protected FrameLayout mTool_layout;
	protected GestureDetector mGesture;
	protected ScrollToolViewListener mListener;
	protected long setBottomToolTime;
	protected boolean canScroll = true;
	/**
	 * Drag direction from the latest move or up event: true when the finger moved up (negative
	 * dy); a dy of exactly 0 leaves it unchanged.
	 */
	protected boolean isScrollUp = true;
	/**
	 * The dy computed on the previous move or up event; reset to 0 on each ACTION_DOWN.
	 */
	protected float mDistanceY;
	
	public ScrollToolView(Context context) {
		super(context);
		init(context);
	}

	public ScrollToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollToolView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Baseline point that dy is measured from; it is set only on ACTION_DOWN, so move and up
	 * events expect a down to have come first.
	 */
	protected PointF last;
	
	/**
	 * Updates last, isScrollUp and mDistanceY from the first pointer and returns the x and y
	 * deltas for move and up events, or null for any other action.
	 */
	private float[] handleMotionEvent(MotionEvent event) {
		 int action = event.getAction()&MotionEvent.ACTION_MASK;
		 float[] result = null;
		 switch (action) {
			 case MotionEvent.ACTION_DOWN:
			 {
				 last = new PointF(event.getX(0), event.getY(0));
				 mDistanceY = 0;
			 }
			 break;
			 case MotionEvent.ACTION_MOVE: 
			 case MotionEvent.ACTION_UP:
			 {
				 PointF now = new PointF(event.getX(0), event.getY(0));
				 float dy = (now.y - last.y);
				 if(dy < 0){
					 isScrollUp = true;
				 }else if(dy > 0){
					 isScrollUp = false;
				 }
				 // The baseline jumps to the current point only when dy goes past the previous dy
				 // in the current direction: from last.y 100, a move to 90 gives dy -10 and moves
				 // the baseline to 90, then a move to 85 gives dy -5 and the baseline stays at 90.
				 if(isScrollUp && mDistanceY > dy){
					 last = now;
				 }else if(!isScrollUp && mDistanceY < dy) {
					 last = now;
				 }
				 mDistanceY = dy;
				 result = new float[]{now.x - last.x, dy};
			 }
			 break;
		 }
		 return result;
	}
	
	protected void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this frame makes the inflated layout child 0, which onLayout relies on to
		// tell it apart from views declared inside this view.
		inflater.inflate(R.layout.viewer_scroll_bottom_tool, this, true);
		mScrollView = (ScrollViewExt) findViewById(R.id.bottom_tool_scrollView);
		mContent_layout = (FrameLayout) findViewById(R.id.bottom_tool_content_layout);
		mTool_layout = (FrameLayout) findViewById(R.id.bottom_tool_layout);
		mScrollView.setOnTouchListener(this);
		mScrollView.setOnInterceptTouchListener(this);
		mGesture = new GestureDetector(context, new YScrollDetector());
	}

	/**
	 * Moves every child after the first into the content layout. Each pass takes index 1 because
	 * removing a child shifts the rest down, so count-1 passes move them all.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				View V = getChildAt(1);
				this.removeView(V);
				mContent_layout.addView(V);
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Pins the content layout to its current height at fill-parent width.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mContent_layout.getHeight());
		mContent_layout.setLayoutParams(params);
	}

	/**
	 * Touch listener of the scroll view; returning false lets the scroll view handle the event
	 * itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A second finger cancels the reveal: the scroll view is posted back to offset 0 and the
		// toolbar is reported hidden.
		if(event.getPointerCount() > 1){
			mScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					mScrollView.scrollTo(0, 0);
					if(mListener != null){
						mListener.isToolBarVisibile(false);
					}
				}
			});
			return false;
		}
		if(mListener != null && mListener.filterOnTouch()){
			mScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					mScrollView.scrollTo(0, 0);
					if(mListener != null){
						mListener.isToolBarVisibile(false);
					}
				}
			});
			return false;
		}
		// On release, the frame's own touch handler sees the event before filterTouchEvent
		// schedules the snap.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(event);
		}
		if(!filterTouchEvent(event)){
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Registered as the scroll view's intercept listener; the final answer comes from the gesture
	 * detector, so only drags that YScrollDetector accepts are taken.
	 */
	@Override
	public boolean onScrollInterceptTouchEvent(boolean isScroll, MotionEvent event) {
		if(event.getPointerCount() > 1){
			mScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					Rect mRect = new Rect();
					mScrollView.getFocusedRect(mRect);
					// Unlike in onTouch, this reset runs only when the toolbar is at least partly
					// revealed.
					if(mRect.top > 0){
						mScrollView.scrollTo(0, 0);
						if(mListener != null){
							mListener.isToolBarVisibile(false);
						}
					}
				}
			});
			return false;
		}
		if(mListener != null && mListener.filterOnTouch()){
			mScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					Rect mRect = new Rect();
					mScrollView.getFocusedRect(mRect);
					if(mRect.top > 0){
						mScrollView.scrollTo(0, 0);
						if(mListener != null){
							mListener.isToolBarVisibile(false);
						}
					}
				}
			});
			return false;
		}
		if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(event);
		}
		if(!filterTouchEvent(event)){
			return false;
		}
		return mGesture.onTouchEvent(event);
	}
	
	/**
	 * Shared by both touch paths. It updates drag tracking, then hides the toolbar on a tap above
	 * it, snaps on release and reports visibility while moving. It returns true in every case.
	 */
	private boolean filterTouchEvent(MotionEvent event){
		handleMotionEvent(event);
		if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// ツールバー表示中にツールバーより上をタッチしたらツールバーを隠す
			Rect mRect = new Rect();
			mScrollView.getFocusedRect(mRect);
			// The scroll view's height minus the tool height is the y where the toolbar starts, so
			// a touch on the toolbar itself leaves it shown.
			if(mRect.top == mTool_layout.getHeight() && event.getY() < mScrollView.getHeight()-mTool_layout.getHeight()){
				mScrollView.post(new Runnable() {
					
					@Override
					public void run() {
						mScrollView.fullScroll(View.FOCUS_UP);
						if(mListener != null){
							mListener.isToolBarVisibile(false);
						}
					}
				});
			}
		}
		// Snaps on release using three quarters of the tool height as the threshold. With a 200px
		// toolbar the threshold is 150: an offset of 120 scrolls back to the top and hides the
		// toolbar, while 160 scrolls fully down and shows it.
		if(event.getPointerCount() < 2 && event.getAction() == MotionEvent.ACTION_UP){
			Rect mRect = new Rect();
			mScrollView.getFocusedRect(mRect);
			if( mRect.top < (mTool_layout.getHeight() * 0.75) ){
				mScrollView.post(new Runnable() {
					
					@Override
					public void run() {
						mScrollView.fullScroll(View.FOCUS_UP);
						if(mListener != null){
							mListener.isToolBarVisibile(false);
						}
					}
				});
			}else{
				mScrollView.post(new Runnable() {
					
					@Override
					public void run() {
						mScrollView.fullScroll(View.FOCUS_DOWN);
						if(mListener != null){
							mListener.isToolBarVisibile(true);
						}
					}
				});
			}
		}
		// While dragging, visibility is reported only at the two ends; an offset strictly between
		// 0 and the tool height reports nothing.
		if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && mListener != null) {
			Rect mRect = new Rect();
			mScrollView.getFocusedRect(mRect);
			if( mRect.top >= mTool_layout.getHeight() ){
				mListener.isToolBarVisibile(true);
			}else if(mRect.top == 0){
				mListener.isToolBarVisibile(false);
			}
		}
		return true;
	}

	public void setBottomToolView(View view){
		if(mTool_layout.getChildCount() > 0){
			mTool_layout.removeAllViews();
		}
		mTool_layout.addView(view);
	}
	
	/**
	 * Inflates with this view as the parent only for layout params, without attaching, and then
	 * replaces any current tool view.
	 */
	public void setBottomToolView(int resId){
		if(mTool_layout.getChildCount() > 0){
			mTool_layout.removeAllViews();
		}
		View view = LayoutInflater.from(getContext()).inflate(resId, this, false);
		mTool_layout.addView(view);
	}
	
	public void setCanScroll(boolean canScroll){
		this.canScroll = canScroll;
	}
	
	/**
	 * The listener hears about the hide at once, while the scroll to 0 runs later from the scroll
	 * view's message queue.
	 */
	public void hideBottomToolBar(){
		mScrollView.post(new Runnable() {
			
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
		if(mListener != null){
			mListener.isToolBarVisibile(false);
		}
	}
	
	public void setListener(ScrollToolViewListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Any non-zero offset counts as shown, including a partly revealed toolbar.
	 */
	public boolean isToolBarShown(){
		if(mScrollView != null){
			Rect rect = new Rect();
			mScrollView.getFocusedRect(rect);
			if(rect.top == 0){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Decides for onScrollInterceptTouchEvent whether a drag is taken; returning true intercepts
	 * it.
	 */
	private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			Rect mRect = new Rect();
			mScrollView.getFocusedRect(mRect);
			// A fully revealed toolbar dragged up, or a hidden one dragged down, has nothing left
			// to scroll, so the drag is not taken.
			if(mRect.top == mTool_layout.getHeight() && isScrollUp){
				return false;
			}
			if(mRect.top == 0 && !isScrollUp){
				return false;
			}
			// From the hidden position, a reveal starts only when the listener reports being on
			// the bottom side.
			if(mRect.top == 0 && mListener != null && !mListener.isOnBottomSide()){
				return false;
			}
			
			// 縦方向のスクロールのみ受け付ける(縦スクロールの感度設定は50)
			if (isScrollUp && (Math.abs(distanceY) > 50) || (Math.abs(distanceY) > Math.abs(distanceX))) {
				// The guard groups as (isScrollUp && |distanceY| > 50) || |distanceY| >
				// |distanceX|. For example, distanceY 60 with distanceX 80 passes when moving up
				// but not when moving down.
				if(mListener != null && mRect.top == mTool_layout.getHeight()){
					mListener.isToolBarVisibile(true);
				}else if(mListener != null && mRect.top == 0){
					mListener.isToolBarVisibile(false);
				}
				return true;
			}
			return false;
		}
	}
}
