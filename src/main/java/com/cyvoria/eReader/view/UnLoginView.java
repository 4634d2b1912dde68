/*
 * Shows a prompt with one action button and one back button, and passes both clicks to a single
 * listener. The layout is inflated in init, which every constructor calls, so the child views
 * exist before any other method is used. Until setUnLoginFinishListener is called, clicks do
 * nothing. setOnTouch is opt-in and makes clicks on the view itself report onTouch.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class UnLoginView extends RelativeLayout {

	protected RelativeLayout rootLayout;
	protected Button backBtn;
	protected Button finishBtn;
	protected boolean isCloseOnTouch;
	protected UnLoginFinishListener mListener; 
	

	public UnLoginView(Context context) {
		super(context);
		init(context);
	}

	public UnLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public UnLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// Attaching to this view is what lets the following findViewById calls find the children.
		LayoutInflater.from(context).inflate(R.layout.viewer_un_login_read_finish, this, true);
		
		rootLayout = (RelativeLayout)findViewById(R.id.trial_un_login_layout);
		finishBtn = (Button) findViewById(R.id.trial_un_login_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
		
		finishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onClickButton(UnLoginView.this);
				}
			}
		});
		
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mListener != null) {
					mListener.onBackButtonPress();
				}
			}
		});
	}
	
	public void setUnLoginFinishListener(UnLoginFinishListener listener) {
		mListener = listener;
	}

	/**
	 * Colours the inflated root instead of this view itself.
	 */
	public void setBackgroundColor(int color) {
		rootLayout.setBackgroundColor(color);
	}
	
	/**
	 * The buttons consume their own clicks, so only clicks on the view's background reach this
	 * listener.
	 */
	public void setOnTouch() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onTouch(UnLoginView.this);
			}
		});
	}
	
	/**
	 * The action and touch callbacks receive this view; back receives nothing.
	 */
	public static interface UnLoginFinishListener {
		public void onClickButton(View v);
		public void onTouch(View v);
		public void onBackButtonPress();
	}
	
}
