/*
 * Shows a reader toolbar with back, catalog and bookmark buttons and passes each tap to a
 * ReaderQuickToolListener that the host sets. The bookmark state is kept in isBookMarkOn, so
 * setBookMarkOn can be called before the view exists; init then applies the stored state once the
 * buttons are found. After a bookmark tap the fragment does not flip its own flag but asks the
 * listener for the new state, so the icon always follows the listener's answer.
 */
package com.cyvoria.eReader.fragment.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class ReaderQuickToolFragment extends BaseFragment implements View.OnClickListener {
	
	private LinearLayout	rootLayout;
	private Button 			back_btn;
	private Button 			catalog_btn;
	private Button 			bookmark_btn;
	
	private ReaderQuickToolListener   mListener;
	
	private boolean isBookMarkOn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the inflater does not apply the layout_* attributes of
		// the XML root.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.view_reader_quick_tool,null);	
		// Returning true consumes every touch on the bar's background so it does not fall through
		// to the page beneath.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// findView must run before init, because init reads bookmark_btn.
		findView();
		init();
		return rootLayout;
	}

	public void setReaderQuickToolListener(ReaderQuickToolListener listener){
		mListener = listener;	    
	}
	
	private void findView(){
		back_btn 		= (Button) rootLayout.findViewById(R.id.quick_tool_back_btn);
		catalog_btn 	= (Button) rootLayout.findViewById(R.id.quick_tool_catalog_btn);
		bookmark_btn 	= (Button) rootLayout.findViewById(R.id.quick_tool_bookmark_btn);
		
		back_btn.setOnClickListener(this);
		catalog_btn.setOnClickListener(this);
		bookmark_btn.setOnClickListener(this);
	}
	
	private void init(){
		// Applies any state given through setBookMarkOn before the view was created.
		if(isBookMarkOn)bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);	
		else			bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
	}
	
	public void onClick(View v) {
		// With no listener set, every tap is ignored, and the bookmark icon does not change
		// either.
		if(mListener == null)return;
		
		if(back_btn == v) {
			mListener.clickBack();
		}
		else if(catalog_btn == v) {
			mListener.clickCatalog();
		}
		else if(bookmark_btn == v) {
			mListener.clickBookMark();
			// The state is read back after clickBookMark, so the icon shows whatever the listener
			// decided.
			setBookMarkOn(mListener.isBookMarkOn());
		}
		
	}
	
	public void setBookMarkOn(boolean onOff){
		isBookMarkOn = onOff;
		// The null check lets the host call this before onCreateView; the stored flag is then
		// applied by init.
		if(bookmark_btn != null){
			if(isBookMarkOn)bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);	
			else bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
		}	
	}
	
	public interface ReaderQuickToolListener{
		public void clickBookMark();
		public void clickCatalog();
		public void clickBack();		
		boolean isBookMarkOn();
	}

	
}
