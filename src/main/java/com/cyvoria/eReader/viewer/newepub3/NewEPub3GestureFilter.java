package com.cyvoria.eReader.viewer.newepub3;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class NewEPub3GestureFilter extends GestureDetector.SimpleOnGestureListener {

	public enum GestureType {
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	};

	private int swipe_Min_Distance = 40;
	private int swipe_Max_Distance = 1200;
	private int swipe_Min_Velocity = 100;

	private GestureDetector detector;

	private NewEPub3WebView.EPub3WebViewListener mListener;
	private long multiPointEventTime;
	private long doubletapTime;
	private boolean doubletapClick = false;

	public NewEPub3GestureFilter(Activity maincontext, NewEPub3WebView.EPub3WebViewListener listener) {
		detector = new GestureDetector(maincontext, this);
		mListener = listener;
	}

	public void onTouchEvent(MotionEvent event) {

		if(event.getPointerCount()> 1)
		{
			multiPointEventTime = event.getEventTime();
		}
		detector.onTouchEvent(event);
	}

	// event when double tap occurs
	public boolean onDoubleTapEvent(MotionEvent e) {
		Test("onDoubleTapEvent");
		return true;
	}

	// event when finger is pressed down
	public boolean onDown(MotionEvent e) {
		Test("onDown");
		return true;
	}

	// event when double tap occurs
	public boolean onDoubleTap(MotionEvent e) {
		Test("onDoubleTap");
		doubletapTime = e.getEventTime();
		if(mListener !=null)
		{
			mListener.onDoubleTap(e.getX(), e.getY());
		}
		doubletapClick = true;
		return true;
	}
	
	// event when fling occurs
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Test("onFling");

		float x1, x2, y1, y2;

		x1 = Math.abs(e1.getX() - e2.getX());
		y1 = Math.abs(e1.getY() - e2.getY());

		//對二指放大縮小做untouch調整
		if((e1.getEventTime() - multiPointEventTime) < 300L)
		{
			return false;
		}
		
		// ignore flings whose distance is too large
		if (x1 > swipe_Max_Distance
				|| y1 > swipe_Max_Distance) {
			return false;
		}

		x2 = Math.abs(velocityX);
		y2 = Math.abs(velocityY);

		// ignore flings that are too short or too slow
		if ((x1 < swipe_Min_Distance || x2 < swipe_Min_Velocity)
				&& (y1 < swipe_Min_Distance || y2 < swipe_Min_Velocity)) {
			return false;
		}

		double radian = ((Math.atan((e2.getY() - e1.getY())/(e2.getX() - e1.getX()))/3.14)*180.0);

		if(Math.abs((float)radian) <=45)
		{
			//左右
			if (e1.getX() > e2.getX()) {
				// 右到左
				Test("onFling Left");
				mListener.onSwipe(GestureType.SWIPE_LEFT);
			} else {
				// 左到右
				Test("onFling Right");
				mListener.onSwipe(GestureType.SWIPE_RIGHT);
			}
		}else{
			//上下
			if(e1.getY() > e2.getY())
			{
				Test("onFling Top");
				mListener.onSwipe(GestureType.SWIPE_UP);
			}else{
				Test("onFling Down");
				mListener.onSwipe(GestureType.SWIPE_DOWN);
			}
		}


		return false;
	}


	// event when typical single tap occurs
	public boolean onSingleTapUp(MotionEvent e) {
		Test("onSingleTapUp");
		return false;
	}

	// event when a single tap is confirmed
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if((e.getEventTime() - doubletapTime) < 600L)
		{
			return true;
		}

		Test("onSingleTapConfirmed");
		mListener.onSingleTap(e.getX(), e.getY());
		return true;
	}

	// event when scrolls
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Test("onScroll");
		return true;
	}

	// event when long press occurs
	public void onLongPress(MotionEvent e) {
		Test("onLongPress");
	}

	// event when finger is pressed down, used when need to rewrite show down
	// state 繪製
	public void onShowPress(MotionEvent e) {
		Test("onShowPress");
	}

	private void Test(String action) {
	}
	
	public boolean isDoubleTapEvent() {
		return doubletapClick;
	}

	public void setIsDoubleTapEvent(boolean doubletapClick) {
		this.doubletapClick = doubletapClick;
	}
}
