/*
 * Shows a book-entry memo in a ShowEditMemoView inside a dialog that takes 90% of the screen width
 * and 80% of its height. The constructor turns the MyDocumentData entry into a BookMemo. onCreate
 * wires the view's buttons: save writes that memo through BookLogic, delete asks for confirmation
 * and then removes the memo by index, and back or delete close the dialog. The optional listener
 * gets onSave or onDelete, then onFinish. onCreate casts the context to Activity, so the dialog
 * needs an Activity context.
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
import com.cyvoria.eReader.db.book.data.BookMemo;

public class MyDocumentMemoDialog extends Dialog {
	/**
	 * When false, the open-book callback does nothing.
	 */
	boolean mIsOpenBookOrInfo = true;
	Context mContext;
	MyDocumentData mMydocdata;
	ShowEditMemoView mView;
	BookMemo mBookMemo;
	boolean mOnlyShowEditView;
	OnDismissListener osDissmissListener;


	public interface MemoEditNoteDialogListener {
		public void onSave();
		public void onDelete();
		public void onFinish();
	}
	/**
	 * Optional, so every call is guarded by a null check.
	 */
	MemoEditNoteDialogListener mListener = null;

	public MyDocumentMemoDialog(Context context, int theme, MyDocumentData args, boolean OnlyShowEditView,
                                boolean isOpenBookOrInfo, MemoEditNoteDialogListener listener) {
		super(context, theme);
		this.mContext = context;
		this.mMydocdata = args;
		this.mIsOpenBookOrInfo = isOpenBookOrInfo;
		this.mOnlyShowEditView = OnlyShowEditView;
		this.mListener = listener;

		// A null index id gives _id 0. A null chapter defaults to 1, otherwise the entry must
		// carry a numeric chapter.
		mBookMemo = new BookMemo(args.getUserid() , args.getBookid() );
		if(args.getIndexId() != null) {
			mBookMemo.set_id(Long.valueOf(args.getIndexId()));
		} else {
			mBookMemo.set_id(0L);
		}
		// Time in whole seconds as a string, so 12345 ms is stored as "12".
		mBookMemo.setLastModifiedTime(String.valueOf(System.currentTimeMillis() / 1000));
		mBookMemo.setNote(args.getNote());
		mBookMemo.setChapter(Integer.valueOf(args.getChapter() != null ? args.getChapter() : "1"));

		// The page stays unset when the entry has none; a non-numeric page throws
		// NumberFormatException.
		if (args.getPageno() != null) {
			mBookMemo.setPageNo(Integer.valueOf(args.getPageno()));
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
    	// The callbacks read mView, which is assigned here before any button can fire.
    	mView = new ShowEditMemoView(mContext,mMydocdata,mOnlyShowEditView , new ShowEditMemoView.ICommentPopEvent() {

			@Override
			public void onSavebtn(String NewNote) {

				// mBookMemo keeps the id, chapter and page set in the constructor, so a save
				// changes only its note text.
				mView.refresh(NewNote);

				mBookMemo.setNote(NewNote);
				BookLogic.getInstance().saveMemoByChapter(mBookMemo);

				if (mListener != null) {
					mListener.onSave();
				}

				// Unlike back and delete, save notifies onFinish but leaves the dialog open.
				if (mListener != null) {
					mListener.onFinish();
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

				dismiss();
			}
			
			@Override
			public void onDeleteBtn() {
				(new CustomAlertDialogBuilder(mContext,R.style.ShelfBookInfoDialog,"刪除此重點註記","取消","刪除",new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() 
					{
						
						// Deletes using the entry's raw index id, book id and file name, not
						// mBookMemo.
						BookLogic.getInstance().deleteMemoByIndex(mMydocdata.getIndexId(), mMydocdata.getBookid(),mMydocdata.getFilename());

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


			@Override
			public void onOpenbookOrInfo() {
				if(mIsOpenBookOrInfo) {

					// A missing chapter or page becomes 1; parseInt throws on any other
					// non-numeric string.
					BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(),
							Integer.parseInt(mMydocdata.getChapter() != null ? mMydocdata.getChapter() : "1"),
							Integer.parseInt(mMydocdata.getPageno() != null ? mMydocdata.getPageno() : "1"),
							mMydocdata.getPercent(), (Activity) mContext, BookLogic.BookSelfType.Personal_Knowledge);
				}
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
