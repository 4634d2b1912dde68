/*
 * Shows a Paint or Cut image note in an imageNoteZoomInView inside a dialog sized to 90% of the
 * screen width and 80% of its height. Save and delete choose their BookLogic call from the entry's
 * type string. Any other type writes nothing, but the listener is still told onSave or onDelete,
 * then onFinish. The view is refreshed each time the dialog window regains focus. onCreate casts
 * the context to Activity.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;

public class MyDocumentTuyaDialog extends Dialog {
	Context mContext;
	MyDocumentData mMydocdata;
	imageNoteZoomInView mView;
	OnDismissListener osDissmissListener;
	/**
	 * When false, the open-book callback does nothing.
	 */
	boolean mIsOpenBookOrInfo = true;
	
	public interface TuyaEditNoteDialogListener {
		public void onSave();
		public void onDelete();
		public void onFinish();
	}
	TuyaEditNoteDialogListener mListener = null;

	public MyDocumentTuyaDialog(Context context, int theme,boolean isOpenBookOrInfo, MyDocumentData args ,TuyaEditNoteDialogListener listener) {
		super(context, theme);
		this.mContext = context;
		this.mMydocdata = args;
		this.mIsOpenBookOrInfo = isOpenBookOrInfo;
		this.mListener = listener;
	}
	
	
	/**
	 * Focus returns, for example, after the delete confirmation closes. The null check covers
	 * focus events that arrive before onCreate has built mView.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if(hasFocus){
	    	if(mView != null) {
	    		mView.refresh();
	    	}
	       
	    }

	}
	
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		this.osDissmissListener = listener;
		super.setOnDismissListener(listener);
	}
	
	
	

    @Override
    protected void onCreate(Bundle save)
    {
    	mView = new imageNoteZoomInView(mContext,mMydocdata, new ShowEditNoteView.ICommentPopEvent() {
			
			@Override
			public void onSavebtn(String NewNote) {

				// The type must match "Paint" or "Cut" exactly, and a null type throws. Only the
				// note text is updated, located by index id.
				if(mMydocdata.getType().equals("Paint")){
					BookLogic.getInstance().updatePaintNoteByIndex(NewNote, mMydocdata.getIndexId());
				}else if(mMydocdata.getType().equals("Cut")){
					BookLogic.getInstance().updateCutNoteByIndex(NewNote, mMydocdata.getIndexId());
				}

				if (mListener != null) {
					mListener.onSave();
				}

				if (mListener != null) {
					mListener.onFinish();
				}
			}

			@Override
			public void openBookOrInfo() {
				if(mIsOpenBookOrInfo) {

					// A missing chapter or page becomes 1; parseInt throws on any other
					// non-numeric string.
					BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(),
							Integer.parseInt(mMydocdata.getChapter() != null ? mMydocdata.getChapter() : "1"),
							Integer.parseInt(mMydocdata.getPageno() != null ? mMydocdata.getPageno() : "1"),
							mMydocdata.getPercent(), (Activity) mContext, BookLogic.BookSelfType.Personal_Knowledge);
				}

			}

			@Override
			public void openEditNoteView() {
			}

			@Override
			public void onGoBackBtn() {

				if (mListener != null) {
					mListener.onFinish();
				}
				
				// Back closes the dialog, but save leaves it open.
				dismiss();
				
			}
			
			@Override
			public void onDeleteBtn() {
				(new CustomAlertDialogBuilder(mContext,R.style.ShelfBookInfoDialog,"刪除此重點註記","取消","刪除",new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() 
					{
						if(mMydocdata.getType().equals("Paint")){
							// Paint entries are deleted by book id and page rather than by index
							// id, so the page must be numeric; a null page throws.
							BookLogic.getInstance().deletePaintByIndex(mMydocdata.getBookid(), Integer.valueOf(mMydocdata.getPageno()), mMydocdata.getFilename());
						}else if(mMydocdata.getType().equals("Cut")){
							// Cut entries are deleted by index id and file name.
							BookLogic.getInstance().deleteCutByIndex(mMydocdata.getIndexId(), mMydocdata.getFilename());
						}
						
						
						// The view is torn down after the stored data is removed and before the
						// listener and dismiss, so the focus refresh cannot reach it again.
						mView.destory();
						if (mListener != null) {
							mListener.onDelete();
						}

						if (mListener != null) {
							mListener.onFinish();
						}
						dismiss();
						
						
					}
					
					@Override
					public void onLeftBtnOnClick() {
	
						
					}
				})).show();
				
				
			}


		} );
    	
	    DisplayMetrics metrics = new DisplayMetrics();
	    ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
	    // For example, a 1080x1920 px display gives a 972x1536 content area.
	    int  w = (int) (metrics.widthPixels * 0.9);
	    int  h = (int) (metrics.heightPixels * 0.8);
    	
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,h);
		
    	this.setContentView( mView ,lp );

    	
    }
	
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi/160 and truncates, so 10 dp at 480 dpi gives 30 px.
        float px = dp * (metrics.densityDpi/160f);
        return (int) px;
    }

}
