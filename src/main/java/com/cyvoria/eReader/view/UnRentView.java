/*
 * Shows a prompt with an action button and a back button, and passes both clicks to one listener.
 * Every constructor calls init, which inflates the layout and finds the children, so those fields
 * are set before any other method runs. If no listener has been set through setUnRentListener,
 * clicks are ignored. Calling setOnTouch also makes clicks on the view itself report onTouch.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class UnRentView extends RelativeLayout {

	protected RelativeLayout rootLayout;
	protected Button backBtn;
	protected Button finishBtn;
	protected boolean isCloseOnTouch;
	protected UnRentListener mListener; 
	

	public UnRentView(Context context) {
		super(context);
		init(context);
	}

	public UnRentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public UnRentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// Inflating with attach set to true puts the children under this view, so findViewById can
		// find them.
		LayoutInflater.from(context).inflate(R.layout.viewer_un_rent_read, this, true);
		
		rootLayout = (RelativeLayout)findViewById(R.id.trial_un_rent_layout);
		finishBtn = (Button) findViewById(R.id.trial_un_rent_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
		
		finishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onClickButton(UnRentView.this);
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
	
	/**
	 * Applies the colour to the inflated root, not to this view's own background.
	 */
	public void setBackgroundColor(int color) {
		rootLayout.setBackgroundColor(color);
	}
	
	public void setUnRentListener(UnRentListener listener) {
		mListener = listener;
	}
	
	/**
	 * Clicks handled by the child buttons never reach this listener; only taps elsewhere on the
	 * view do.
	 */
	public void setOnTouch() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onTouch(UnRentView.this);
			}
		});
	}
		
	/**
	 * onClickButton and onTouch pass this view back; onBackButtonPress carries no argument.
	 */
	public static interface UnRentListener {
		public void onClickButton(View v);
		public void onTouch(View v);
		public void onBackButtonPress();
	}
}
