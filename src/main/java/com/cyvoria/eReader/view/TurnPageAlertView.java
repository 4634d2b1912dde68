/*
 * Plays a page-turn hint animation in one of two directions. init inflates the layout and finds a
 * left and a right image. startTurnPageAnimation shows one image, hides the other, and starts the
 * frame animation set as the visible image's background. The start is posted to that image instead
 * of run at once, so when it runs from a constructor it happens only after the current call has
 * returned.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class TurnPageAlertView extends RelativeLayout {

	AnimationDrawable animDrawable;
	ImageView RightAnimationImg;
	ImageView LeftAnimationImg;
	Context mContext;
	
	/**
	 * True selects the left image; false selects the right.
	 */
	boolean mIsReverse;
	
	public TurnPageAlertView(Context context) {
		super(context);
		mContext = context;
		
		init();
	}

	public TurnPageAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		init();
	}


	public void init(){
		LayoutInflater.from(mContext).inflate(R.layout.reader_turn_page_alert, this);
		RightAnimationImg = (ImageView)findViewById(R.id.reader_trun_page_right);
		LeftAnimationImg = (ImageView)findViewById(R.id.reader_trun_page_left);
	}
	
	/**
	 * Starts the animation at once, so the view needs no further call after creation.
	 */
	public TurnPageAlertView(Context context, boolean isReverse ) {
		super(context);
		mContext = context;
		init();
		
		startTurnPageAnimation(isReverse);
		
	}
	
	public void startTurnPageAnimation(boolean isReverse)
	{
		mIsReverse = isReverse;
		if(mIsReverse)
		{
			RightAnimationImg.setVisibility(View.GONE);
			LeftAnimationImg.setVisibility(View.VISIBLE);
			initAnimationDrawable(LeftAnimationImg);
		}				
		else
		{
			RightAnimationImg.setVisibility(View.VISIBLE);
			LeftAnimationImg.setVisibility(View.GONE);		
			initAnimationDrawable(RightAnimationImg);			
		}
		
	}
	
	/**
	 * The image's background must be an AnimationDrawable, or the cast throws ClassCastException.
	 */
	public void initAnimationDrawable(ImageView turnPageAnim){
        //initiate the animation drawable
		animDrawable = (AnimationDrawable) turnPageAnim.getBackground();
		//set a call back that will be
		//called as soon as the window is visible to the user
		turnPageAnim.post(new Starter());
	}
	
	/**
	 * Reads animDrawable when it runs, not when it was posted, so two quick direction changes both
	 * start the drawable chosen last.
	 */
	class Starter implements Runnable{
	     public void run(){
	         //start the animation
	    	 animDrawable.start();
	     }         
	}

}
