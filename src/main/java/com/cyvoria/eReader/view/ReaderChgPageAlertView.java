/*
 * Shows a looping page-turn hint on either the left or the right image. init inflates both images,
 * and startTurnPageAnimation stops any earlier drawable. It then takes the chosen image's
 * background as an AnimationDrawable, posts its start, and shows only that image. The reverse flag
 * picks the left image and also decides which image setAnimationImgMargin adjusts.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class ReaderChgPageAlertView extends RelativeLayout {
	ImageView RightAnimationImg;
	AnimationDrawable animDrawable;
	/**
	 * True selects the left image, false the right.
	 */
	boolean mIsReverse;
	Context mContext;
	ImageView LeftAnimationImg;

	public ReaderChgPageAlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ReaderChgPageAlertView(Context context) {
		super(context);
		init(context);
	}

	public ReaderChgPageAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderChgPageAlertView(Context context, boolean isReverse) {
		super(context);
		mIsReverse = isReverse;
		init(context);
		// Runs after init because it needs the images found there.
		startTurnPageAnimation(isReverse);
	}

	/**
	 * Changes only the image for the current direction: bottom and left margins when reversed,
	 * bottom and right otherwise.
	 */
	public void setAnimationImgMargin(int bottomMargin, int sideMargin) {
		if (mIsReverse) {
			RelativeLayout.LayoutParams tmpLP = (LayoutParams) LeftAnimationImg.getLayoutParams();
			tmpLP.bottomMargin = bottomMargin;
			tmpLP.leftMargin = sideMargin;
			LeftAnimationImg.setLayoutParams(tmpLP);
		} else {
			RelativeLayout.LayoutParams tmpLP = (LayoutParams) RightAnimationImg.getLayoutParams();
			tmpLP.bottomMargin = bottomMargin;
			tmpLP.rightMargin = sideMargin;
			RightAnimationImg.setLayoutParams(tmpLP);
		}
	}

	public void init(Context context) {
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.reader_turn_page_alert, this);

		RightAnimationImg = (ImageView) findViewById(R.id.reader_trun_page_right);
		LeftAnimationImg = (ImageView) findViewById(R.id.reader_trun_page_left);
	}

	public void startTurnPageAnimation(boolean isReverse) {
		mIsReverse = isReverse;

		// Stops the old drawable before animDrawable is replaced; after that there is no reference
		// left to stop it.
		stopAnimation();
		if (mIsReverse) {
			initAnimationDrawable(LeftAnimationImg);
			RightAnimationImg.setVisibility(GONE);
			LeftAnimationImg.setVisibility(VISIBLE);
		} else {
			initAnimationDrawable(RightAnimationImg);
			RightAnimationImg.setVisibility(VISIBLE);
			LeftAnimationImg.setVisibility(GONE);
		}
	}

	public void initAnimationDrawable(ImageView imgView) {
		// The image's background must be an AnimationDrawable, or the cast throws
		// ClassCastException.
		animDrawable = (AnimationDrawable) imgView.getBackground();
		// Start is posted to the view's queue, so it runs after the current UI-thread work instead
		// of right away.
		imgView.post(new Starter());
	}

	/**
	 * False before any animation has been set up.
	 */
	public boolean isStartedAnimation() {
		if (animDrawable == null) {
			return false;
		}
		return animDrawable.isRunning();
	}

	public void stopAnimation() {
		if (animDrawable != null) {
			animDrawable.stop();
		}
	}

	/**
	 * Starts whichever drawable animDrawable holds when it runs, which is the one assigned last.
	 */
	class Starter implements Runnable {
		public void run() {
			animDrawable.start();
		}
	}
}
