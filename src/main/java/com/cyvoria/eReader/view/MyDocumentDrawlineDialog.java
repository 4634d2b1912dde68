/*
 * Shows a dialog for viewing and editing the note on one highlighted passage. The constructor
 * copies the MyDocumentData entry into a BookDrawLine that save and delete then act on. Save
 * writes the new note, while delete asks for confirmation and removes the record by its index id.
 * Each path reports to the optional DrawLineEditNoteDialogListener. The content view is built in
 * onCreate, and it assumes the context is an Activity.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;

public class MyDocumentDrawlineDialog extends Dialog {

	Context mContext;
	DrawLineEditNoteDialogListener mListener;
	ShowEditNoteView mView;
	MyDocumentData mMydocdata;
	BookDrawLine mDrawline;
	DialogInterface.OnDismissListener osDissmissListener;
	boolean mOnlyShowEditView;
	boolean mIsOpenBookOrInfo;
	
	public MyDocumentDrawlineDialog(Context context, int theme,
			MyDocumentData data,boolean onlyShowEditView, boolean isOpenBookOrInfo,
			DrawLineEditNoteDialogListener listener) {
		super(context, theme);
		mContext = context;
		mMydocdata = data;
		mListener = listener;
		mOnlyShowEditView = onlyShowEditView;
		mIsOpenBookOrInfo = isOpenBookOrInfo;
		// The id comes from the entry's index id, or 0 when there is none. The modified time is
		// stamped with the current epoch seconds. The chapter string must parse as an integer.
		mDrawline = new BookDrawLine(mMydocdata.getUserid(), mMydocdata.getBookid());
		if(mMydocdata.getIndexId() != null){
			mDrawline._id = Long.valueOf(mMydocdata.getIndexId());
		}else{
			mDrawline._id = 0l;
		}
		mDrawline.setLastModifiedTime(String.valueOf(System.currentTimeMillis()/1000));
		mDrawline.setNote(mMydocdata.getNote());
		mDrawline.setPercent(mMydocdata.getPercent());
		mDrawline.setChapter(Integer.valueOf(mMydocdata.getChapter()));
		mDrawline.setColor(mMydocdata.getColor());
		
		if(mMydocdata.getPageno() != null){
			mDrawline.setPageNo(Integer.valueOf(mMydocdata.getPageno()));
		}
	}
	
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener){
		// The listener is kept in a field as well as being passed to the base dialog.
		osDissmissListener = listener;
		super.setOnDismissListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = new ShowEditNoteView(mContext, mMydocdata,mOnlyShowEditView,
				new ShowEditNoteView.ICommentPopEvent() {

					@Override
					public void onSavebtn(String note) {
						// Save refreshes the view and persists the note, then calls onSave before
						// onFinish. It does not dismiss the dialog itself.
						mView.refresh(note);
						mDrawline.setNote(note);
						BookLogic.getInstance().saveDrawLineByChapter(mDrawline);
						if (mListener != null)
							mListener.onSave();
						if (mListener != null)
							mListener.onFinish();
					}

					@Override
					public void onDeleteBtn() {
						CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
								mContext, R.style.ShelfBookInfoDialog,
								"刪除此重點註記", "取消", "刪除",
								new CustomAlertDialogBuilder.CustomAlertDialogListener() {

									@Override
									public void onRightBtnOnClick() {
										// The delete runs only from the confirmation's right
										// button. It is followed by onDelete, then onFinish, then
										// dismissal.
										BookLogic.getInstance().deleteDrawLineByIndex(String.valueOf(mDrawline._id));
										if (mListener != null)
											mListener.onDelete();
										if (mListener != null)
											mListener.onFinish();
										dismiss();
									}
									@Override
									public void onLeftBtnOnClick() {}
								});
						builder.show();
					}

					@Override
					public void onGoBackBtn() {
						if (mListener != null)
							mListener.onFinish();
						dismiss();
					}

					@Override
					public void openEditNoteView() {}

					@Override
					public void openBookOrInfo() {
						Log.d("","openBookOrInfo "+mMydocdata.getPercent());
						// Article highlights always open their article. Book highlights open the
						// book only when the constructor flag allows it, with chapter and page
						// defaulting to 1 when missing.
						if("ArticleDrawLineNote".equals(mMydocdata.getType())){
							CollectArticleLogic.getInstance().openArticle(mMydocdata.getUserid(), mMydocdata.getArticleId(),
									mMydocdata.getArticleType(), BookLogic.BookSelfType.Personal_Knowledge, (Activity) mContext);
						}else if(mIsOpenBookOrInfo){
							BookShelfLogic.getInstance().openBookRecord(mMydocdata.getBookid(),
									mMydocdata.getChapter() != null ? Integer.parseInt(mMydocdata.getChapter()):1,
									mMydocdata.getPageno() != null ? Integer.parseInt(mMydocdata.getPageno()):1,
									mMydocdata.getPercentInChapter(), (Activity)mContext, BookLogic.BookSelfType.Personal_Knowledge);
						}
					}
				});

		DisplayMetrics dm = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The view takes 90% of the display width and 80% of its height. For example, a 1080×1920
		// display gives 972×1536.
		int width = (int)(dm.widthPixels * 0.9);
		int height = (int)(dm.heightPixels * 0.8);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		setContentView(mView, params);
	}
		
	public static int convertDpToPixel(float dp,Context context){
	    // Scales by densityDpi/160. For example, 10dp at 480dpi gives 30px, with the fraction
	    // truncated.
	    return (int) (dp * ((float)context.getResources().getDisplayMetrics().densityDpi / 160));
	}

	public interface DrawLineEditNoteDialogListener {
		public void onFinish();

		public void onDelete();

		public void onSave();
	}
}
