/*
 * Turns raw touch events into drag, pinch-zoom, swipe, tap and long-press callbacks on a
 * GestureListener. onTouchEvent keeps a mode (NONE, DRAG, ZOOM) driven by down, pointer and up
 * actions. It measures drag offsets from the down point and pinch scale against the finger spacing
 * at the second finger's down, and uses timestamps to throttle callbacks. Taps, double taps and
 * long presses come from an internal GestureDetector, which receives an event only when no drag or
 * zoom is active and none ended within 100 ms. The listener's onTouch can consume an event before
 * any of this happens.
 */
package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.cyvoria.eReader.util.LogUtil;

public class PdfGestureFilter extends GestureDetector.SimpleOnGestureListener{
	
	/**
	 * Compared with VelocityTracker output computed per 100 ms, so the unit is pixels per 100 ms.
	 */
	private int swipe_Min_Velocity = 100; 
	
	
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	private int mode = NONE;
	
	private PointF start = new PointF();
	
	/**
	 * A copy made with MotionEvent.obtain, because the framework reuses the event it passes in;
	 * the previous copy is recycled before it is replaced.
	 */
	private MotionEvent startEvent = null;
	
	private PointF mid = new PointF();
	
	/**
	 * Finger spacing when zoom began; scale is current spacing divided by this, so 200 px growing
	 * to 300 px gives 1.5.
	 */
	private float oldDist = 1f;
	
	private boolean isZoomStart = false;
	
	private float nowScale = 0.0f;
	
	private boolean isDragStart = false;
	
	private long dragEndTime = 0;
	
	/**
	 * Limits swipes to one per touch sequence. It is cleared on up or cancel, or after 3 seconds
	 * of moving.
	 */
	private boolean isFliping = false;
	
	private long flipTime = 0;
	
	private long zoomEndTime = 0;
	
	private long zoomStartTime = 0;
	
	private long dragTime = 0;
	
	private VelocityTracker mVelocityTracker;
	
	private GestureDetector detector;
	
	protected float leftTouchBound;
	
	protected float rightTouchBound;
	
	public void setTouchRect(RectF rect){
		
		
	}
	
	public enum GestureType{
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	}
	
	public interface GestureListener {
		void onSwipe(GestureType type);
		
		void onDoubleTap(MotionEvent event);
		
		void onSingleTap(MotionEvent event);
		
		void onDrag(MotionEvent eventDown, MotionEvent eventNow, float nowX, float nowY);
		
		void onDragEnd(MotionEvent eventUp, float nowX, float nowY);
		
		void doDoubleTapZoomIn(float x, float y, float nowScale);
		
		void doDoubleTapZoomOut(float x, float y, float nowScale);
		
		void onLongPress(MotionEvent event);

		boolean onTouch(MotionEvent event);

		void onScaleBegin(MotionEvent event);
		
		void onScale(float x, float y, float scale);
		
		void onScaleEnd(float x, float y, float scale);

	}
	
	private GestureListener mListener ;
	
	public PdfGestureFilter(Context ctx, GestureListener listener ){
		detector = new GestureDetector(ctx, this);
		mListener = listener;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {	
		
		// With three or more fingers the event is consumed without touching any state.
		if(ev.getPointerCount() > 2){
			return true;
		}
			
		if (mListener.onTouch(ev)) {
			return true;
		}

		// 多點觸控 start
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			
			start.set(ev.getX(), ev.getY());
			if (startEvent != null) startEvent.recycle();
			startEvent = MotionEvent.obtain(ev);
			mode = DRAG;
			
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:

			oldDist = spacing(ev);
			// Spacing of 10 px or less is ignored, which keeps oldDist away from near-zero
			// divisors.
			if (oldDist > 10f) {
				midPoint(mid, ev);
				
				if (mode != ZOOM) {
					
					// Closes any drag first, so the listener gets onDragEnd before onScaleBegin.
					if (isDragStart) {
						float nowX = ev.getX() - start.x;
						float nowY = ev.getY() - start.y;
						mListener.onDragEnd(ev, (nowX), (nowY));
						isDragStart = false;
						dragEndTime = System.currentTimeMillis();
					}
					
					mListener.onScaleBegin(ev);
					isZoomStart = true;
					zoomStartTime = System.currentTimeMillis();
				}
				
				mode = ZOOM;
			}
			
			break;
		// Falls through: lifting either finger ends the zoom the same way a full release does.
		case MotionEvent.ACTION_POINTER_UP:
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			
			if (mode == ZOOM) {
				float scale = spacing(ev) / oldDist;
				mListener.onScaleEnd(mid.x, mid.y, scale);
				isZoomStart = false;
				zoomEndTime = System.currentTimeMillis();
				
				// 放開後增加拖曳 
				start.set(ev.getX(), ev.getY());
				if (startEvent != null) startEvent.recycle();
				startEvent = MotionEvent.obtain(ev);
				mode = DRAG;
			}
			
			if (isDragStart) {
				float nowX = ev.getX() - start.x;
				float nowY = ev.getY() - start.y;
				mListener.onDragEnd(ev, (nowX), (nowY));
				isDragStart = false;
				dragEndTime = System.currentTimeMillis();
			}
			
			mode = NONE;
			isFliping = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			if (mode == DRAG) {
				float x;
				float y;
				
				if (mVelocityTracker == null) { // 检测是否初始化，
					mVelocityTracker = VelocityTracker.obtain(); // 如未，则初始化
				}
				mVelocityTracker.addMovement(ev);
				// A unit of 100 ms gives velocities per 100 ms, matching swipe_Min_Velocity.
				mVelocityTracker.computeCurrentVelocity(100);
				int velocityX = Math.abs((int) mVelocityTracker.getXVelocity());
				int velocityY = Math.abs((int) mVelocityTracker.getYVelocity());
				
				
				
				x = ev.getX() - start.x;
				y = ev.getY() - start.y;
				float xx = Math.abs(ev.getX() - start.x);
				float yy = Math.abs(ev.getY() - start.y);
				
				// 縮放結束 100 毫秒內, 不進入拖曳
				if (System.currentTimeMillis() - zoomEndTime > 100
						&& ((xx > 10 || yy > 10) || isDragStart)
						&& System.currentTimeMillis() - dragTime > 9){
					
					mListener.onDrag(startEvent, ev, (x), (y));
					isDragStart = true;
					
					dragTime = System.currentTimeMillis();
				}
				
				
				if (System.currentTimeMillis() - flipTime > 3000) {
					isFliping = false;
				}
				
				// Horizontal is checked first. A swipe needs more than 20 px of travel, a velocity
				// above 100 px per 100 ms, no swipe yet in this sequence, and 500 ms since the
				// last one. Moving 30 px left at 150 gives SWIPE_LEFT.
				if (xx > 20f && velocityX > swipe_Min_Velocity && isFliping == false
						&& System.currentTimeMillis() - flipTime > 500) {
					
					flipTime = System.currentTimeMillis();
					
					isFliping = true;
					
					if (x < 0) {
						mListener.onSwipe(GestureType.SWIPE_LEFT);
						
					} else if (x > 0) {
						mListener.onSwipe(GestureType.SWIPE_RIGHT);
					}
					
				} else if (yy > 20f && velocityY > swipe_Min_Velocity && isFliping == false
						&& System.currentTimeMillis() - flipTime > 500){
					
					flipTime = System.currentTimeMillis();
			
					isFliping = true;
					if (y < 0) {
						mListener.onSwipe(GestureType.SWIPE_UP);
					} else {
						mListener.onSwipe(GestureType.SWIPE_DOWN);
					}
					
				}
				
				
			} else if (mode == ZOOM) {
				float newDist = spacing(ev);
				float scale = newDist / oldDist;
				
				// zoomStartTime is refreshed on every change, so onScale is skipped when changes
				// arrive within 3 ms of each other.
				if (newDist > 10f && scale != nowScale) {
				
					nowScale = scale;
					
					if (System.currentTimeMillis() - zoomStartTime > 3)
						mListener.onScale(mid.x, mid.y, scale);
					
					zoomStartTime = System.currentTimeMillis();
				}
			}
			
			break;
		}
		
		

		// The detector never sees events during a drag or zoom or in the 100 ms after one, so no
		// tap is reported right after a gesture.
		if (System.currentTimeMillis() - zoomEndTime < 100
				|| (System.currentTimeMillis() - dragEndTime < 100)) {
			return true;
		} else if (isZoomStart || isDragStart) {
			return true;
		} else {
			detector.onTouchEvent(ev);
			return true;
		}
	}
	
	/**
	 * 兩指間的距離
	 * @param event
	 * @return
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 兩指的中心點
	 * @param point
	 * @param event
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		mListener.onDoubleTap(event);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
		// A long press is reported only when no zoom or drag is active and each ended at least 900
		// ms ago.
		if (!isZoomStart && System.currentTimeMillis() - zoomEndTime >= 900
				&& !(isDragStart) && System.currentTimeMillis() - dragEndTime >= 900) {
			mListener.onLongPress(event);
			
		}
		
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {


			mListener.onSingleTap(event);
	
		
		return true;
	}
	
	
//=======================================================================================
	
	
	/** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
       // Builds one log line with the action name, the pointer id for pointer actions, and each
       // pointer's id and coordinates.
       String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
          "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
       StringBuilder sb = new StringBuilder();
       int action = event.getAction();
       int actionCode = action & MotionEvent.ACTION_MASK;
       sb.append("event ACTION_" ).append(names[actionCode]);
       if (actionCode == MotionEvent.ACTION_POINTER_DOWN
             || actionCode == MotionEvent.ACTION_POINTER_UP) {
          sb.append("(pid " ).append(
          action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          sb.append(")" );
       }
       sb.append("[" );
       for (int i = 0; i < event.getPointerCount(); i++) {
          sb.append("#" ).append(i);
          sb.append("(pid " ).append(event.getPointerId(i));
          sb.append(")=" ).append(( int ) event.getX(i));
          sb.append("," ).append(( int ) event.getY(i));
          if (i + 1 < event.getPointerCount())
             sb.append(";" );
       }
       sb.append("]" );
       LogUtil.i("TouchEvent", sb.toString());
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	

}
