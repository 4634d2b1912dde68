/*
 * Holds a toolbar of back, catalog, bookmark, previous, next and publish buttons and forwards each
 * click to a ReaderQuickToolBarListener. With no listener set, clicks are ignored. A bookmark
 * click lets the listener toggle the mark and then reads the state back to choose the icon. The
 * previous and next buttons start hidden, and the fields are protected so subclasses can reach
 * them.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;

public class ReaderQuickToolBar extends FrameLayout implements View.OnClickListener {
	
	protected Button back_btn;
	protected Button catalog_btn;
	protected Button bookmark_btn;
	protected Button prev_btn;
	protected Button next_btn;
	protected Button publish_btn;
	
	protected boolean isBookMarkOn;
	/**
	 * Nothing in this class sets it to false; while it is false, isShowPublishBtn leaves the
	 * publish button's visibility untouched.
	 */
	protected boolean isShowPublish = true;
	protected ReaderQuickToolBarListener mListener;

	public ReaderQuickToolBar(Context context) {
		super(context);
		init(context);
	}
	
	public ReaderQuickToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderQuickToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	protected void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_reader_quick_tool, this, true);		
		
		back_btn = (Button) findViewById(R.id.quick_tool_back_btn);
		catalog_btn = (Button) findViewById(R.id.quick_tool_catalog_btn);
		bookmark_btn = (Button) findViewById(R.id.quick_tool_bookmark_btn);
		prev_btn = (Button) findViewById(R.id.quick_tool_last_btn);
		next_btn = (Button) findViewById(R.id.quick_tool_next_btn);
		publish_btn = (Button) findViewById(R.id.quick_tool_fb_publish_btn);
		
		back_btn.setOnClickListener(this);
		catalog_btn.setOnClickListener(this);
		bookmark_btn.setOnClickListener(this);
		prev_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		publish_btn.setOnClickListener(this);
		
		// During construction isBookMarkOn still has its default false, so this branch picks the
		// unbookmarked icon.
		if(isBookMarkOn) {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
		} else {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
		}
		
		isShowPrevBtn(false);
		isShowNextBtn(false);
	}

	public void onClick(View v) {
		if(mListener == null)
			return;
		
		if(back_btn == v) {
			mListener.clickBack();
		} else if(catalog_btn == v) {
			mListener.clickCatalog();
		} else if(bookmark_btn == v) {
			mListener.clickBookMark();
			// The icon follows the state the listener reports after its toggle, not a local flip,
			// so the button keeps showing what the listener holds.
			setBookMarkOn(mListener.isBookMarkOn());
		} else if(prev_btn == v) {
			mListener.clickPrev();
		} else if(next_btn == v) {
			mListener.clickNext();
		} else if(publish_btn == v) {
			mListener.clickPublish();
		}		
	}
	
	public void setBookMarkOn(boolean bookMarkOn) {
		// While the bookmark button is disabled, both the flag and the icon stay as they are, so
		// the disabled icon set by isEnableBookMarkBtn is kept.
		if(!bookmark_btn.isEnabled())
			return;

		isBookMarkOn = bookMarkOn;
		if(bookmark_btn != null) {
			if(bookMarkOn) {
				bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
			} else {
				bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
			}
		}
	}

	public void isShowNextBtn(boolean bShow) {
		if(bShow)
			next_btn.setVisibility(View.VISIBLE);
		else
			next_btn.setVisibility(View.GONE);
	}
	
	public void isShowPrevBtn(boolean bShow) {
		if(bShow)
			prev_btn.setVisibility(View.VISIBLE);
		else
			prev_btn.setVisibility(View.GONE);
	}

	public void isEnablePrevBtn(boolean bEnable) {
		prev_btn.setEnabled(bEnable);
	}
	
	public void isEnableNextBtn(boolean bEnable) {
		next_btn.setEnabled(bEnable);
	}
	
	public void isShowCatalogBtn(boolean bShow) {
		if(bShow)
			catalog_btn.setVisibility(View.VISIBLE);
		else
			catalog_btn.setVisibility(View.GONE);
	}
	
	public void isEnableCatalogBtn(boolean bEnable) {
		catalog_btn.setEnabled(bEnable);
	}
	
	public void isEnablePublishBtn(boolean enable) {
		publish_btn.setEnabled(enable);
	}
	
	public void isShowPublishBtn(boolean show) {
		if(!isShowPublish)
			return;
		
		if(show)
			publish_btn.setVisibility(View.VISIBLE);
		else
			publish_btn.setVisibility(View.GONE);
	}
	
	/**
	 * Re-enabling always shows the unbookmarked icon, whatever isBookMarkOn holds, so
	 * setBookMarkOn must be called afterwards to show a mark that is on.
	 */
	public void isEnableBookMarkBtn(boolean bEnable) {
		bookmark_btn.setEnabled(bEnable);
		if(!bEnable) {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark_disable);
		}else {
			bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
		}
	}	

	public void setListener(ReaderQuickToolBarListener listener) {
		mListener = listener;
	}
	
	public interface ReaderQuickToolBarListener {
		public void clickBack();
		public void clickCatalog();
		public void clickBookMark();
		public void clickPrev();
		public void clickNext();
		public void clickPublish();
		public boolean isBookMarkOn();
	}
}
