/*
 * Shows one saved highlight and its note, and lets the user save the note, delete the highlight,
 * go back, open the book or article, or open a separate note editor. The highlight starts from the
 * fragment arguments. A loader then re-reads its row by _id on creation and on each resume, and
 * the fragment closes itself if the row is gone. Outcomes go to a single DrawLineEditNoteListener,
 * and the note editor is pushed through the host's OnFragmentAction.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditNoteView;

public class MyDocumentDrawlineFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private RelativeLayout myDocEditLayout;
	private String SaveNote, ChapterName, BookName;
	private ShowEditNoteView mShowEditNoteView;
	/**
	 * Equal to "ArticleDrawLineNote" selects the article path in openBookOrInfo; any other value
	 * takes the book path.
	 */
	String mType;
	boolean mIsOpenBookOrInfo;
	DrawLineEditNoteListener mListener;
	private static final int UPDATE_THROTTLE = 1000; // 每1秒最多更新一次畫面
	/**
	 * Filled from the arguments, overwritten by each load result and changed by the save callback.
	 */
	BookDrawLine drawline;
	private OnFragmentAction onFragmentAction; 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement OnFragmentAction leaves this null, and the note
			// editor is then built but never shown.
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			onFragmentAction = null;
		} catch (NullPointerException e) {}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		onFragmentAction = null;
	}
	
	public interface DrawLineEditNoteListener {
		/**
		 * 有變動孝要再重新整理資料
		 */
		void onSave();
		
		/**
		 * 可以關閉這Fragment了
		 */
		void onFinish();
		
		/**
		 * 刪除被管理的資料
		 */
		void onDelete();
	} 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		CookieSyncManager.createInstance(getActivity());
		// Lets the window shrink for the soft keyboard so the note editor stays visible; this
		// changes the activity's window and is not undone here.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Bundle bundle = getArguments();
		mType = bundle.getString("type");
		drawline = new BookDrawLine(bundle.getString("UserId"), bundle.getString("BookId"));
		// indexId must be a numeric string: unlike Chapter and PageNo, which fall back to 0, a bad
		// value here throws.
		drawline.set_id(Long.valueOf(bundle.getString("indexId")));
		try {
			drawline.setChapter(Integer.valueOf((bundle.getString("Chapter"))));
		} catch(NumberFormatException ex) {
			drawline.setChapter(0);
		}
		try {
			drawline.setPageNo(Integer.valueOf((bundle.getString("PageNo"))));
		} catch(NumberFormatException ex) {
			drawline.setPageNo(0);
		}
		drawline.setContent(bundle.getString("Content"));
		drawline.setNote(bundle.getString("getNote"));
		drawline.setLastModifiedTime(bundle.getString("LastModifiedTime"));
		drawline.setPercent(bundle.getDouble("Percent"));
		drawline.setColor(bundle.getString("Color"));
		drawline.articleId = bundle.getString("articleId");
		drawline.type = bundle.getInt("articleType");
		mIsOpenBookOrInfo = bundle.getBoolean("isOpenBookOrInfo");
		/**save note string*/
		SaveNote = drawline.getNote();
		/**Chapter name*/
		ChapterName = bundle.getString("ChapterName");
		/**Book name*/
		BookName = bundle.getString("bookName");

		myDocEditLayout=(RelativeLayout) inflater.inflate(R.layout.fragment_mydocument_editdrawline, null);
		// Consumes every touch on the root so taps don't pass through to views beneath this
		// fragment.
		myDocEditLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Don't receive touch event
				return true;
			}
		});
		
		mShowEditNoteView = (ShowEditNoteView)myDocEditLayout.findViewById(R.id.mydoc_show_editnote_view);
		// The fragment's listener is read at click time, so one set later with
		// setEditNoteDialogListener still gets these events.
		mShowEditNoteView.setView(drawline, ChapterName, BookName, new ShowEditNoteView.ICommentPopEvent() {

			@Override
			public void onSavebtn(String note) {
				drawline.setNote(note);
				MyDocumentDrawlineFragment.this.SaveNote = note;
				mShowEditNoteView.refresh(MyDocumentDrawlineFragment.this.SaveNote);
				// The view is refreshed first, then the row is saved, then the listener hears save
				// and finish in that order; this path does not pop the back stack itself.
				BookLogic.getInstance().saveDrawLineByChapter(drawline);
				if (mListener!=null)
					mListener.onSave();
				if (mListener!=null)
					mListener.onFinish();
			}

			@Override
			public void onDeleteBtn() {
				// This local shadows the field of the same name, which is why the field is reached
				// as MyDocumentDrawlineFragment.this.mListener below.
				CustomAlertDialogBuilder.CustomAlertDialogListener mListener = new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onRightBtnOnClick() {
						// Only the right-hand button deletes; the left one has an empty handler.
						BookLogic.getInstance().deleteDrawLineByIndex(String.valueOf(drawline._id));
						if (MyDocumentDrawlineFragment.this.mListener!=null)
							MyDocumentDrawlineFragment.this.mListener.onDelete();
						if (MyDocumentDrawlineFragment.this.mListener!=null)
							MyDocumentDrawlineFragment.this.mListener.onFinish();

						getActivity().getSupportFragmentManager().popBackStack();
						return;
					}

					@Override
					public void onLeftBtnOnClick() {
					}
				};
				CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(getActivity(),
						R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除", mListener);
				dialog.show(); 
			}

			@Override
			public void onGoBackBtn() {
				/*GoBackBtn*/
				if (MyDocumentDrawlineFragment.this.mListener!=null)
					MyDocumentDrawlineFragment.this.mListener.onFinish();

				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}

			@Override
			public void openBookOrInfo() {
				if ("ArticleDrawLineNote".equals(mType)) {
					CollectArticleLogic.getInstance()
					.openArticle(drawline.getUserId(), drawline.articleId, drawline.type, 
							BookLogic.BookSelfType.Personal_Knowledge, getActivity());
				}
				else {
					// The position within the chapter comes only from the loaded row, since the
					// arguments carry no such value.
					if(mIsOpenBookOrInfo)  //如果是否有開啟書籍則由外部判斷
						BookShelfLogic.getInstance().openBookRecord(drawline.getBookId(),drawline.getChapter(),drawline.getPageNo(),drawline.getPercentInChapter(),getActivity(),BookLogic.BookSelfType.Personal_Knowledge);
				}
			}

			@Override
			public void openEditNoteView() {
				// The editor gets the current values, including a note saved here earlier. Its
				// save, finish and delete events are passed on unchanged to this fragment's
				// listener.
				MyDocumentNoteFragment fragment=new MyDocumentNoteFragment();
				Bundle bundle=new Bundle();
				bundle.putString("type", mType);
				bundle.putLong("indexId", drawline.get_id());
				bundle.putString("BookId", drawline.getBookId());
				bundle.putInt("PageNo", drawline.getPageNo());
				bundle.putInt("Chapter", drawline.getChapter());
				bundle.putString("getNote", drawline.getNote());
				bundle.putDouble("Percent", drawline.getPercent());
				bundle.putString("UserId", drawline.getUserId());			
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
					
					@Override
					public void onSave() {
						if (mListener!=null)
							mListener.onSave();
					}
					
					@Override
					public void onFinish() {
						if (mListener!=null)
							mListener.onFinish();
					}
					
					@Override
					public void onDelete() {
						if (mListener!=null)
							mListener.onDelete();
					}
				});
				if(onFragmentAction != null) {
					onFragmentAction.addFragment(fragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out,R.anim.bottom_out);
				}
			}
		});
		
		//顯示真實資料
		LoaderManager.getInstance(this).restartLoader(0,null, this);
		return myDocEditLayout;
	}

	/**
	 * Selects the single row whose _id matches the highlight; a null projection returns all
	 * columns.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle argBundle) {

		/*where*/	
		String where = BookDrawLineTable._id + " = ? ";
        String[] whereArgs = {String.valueOf(drawline.get_id())};
		
        CursorLoader loader =  new CursorLoader(getActivity(),
				BookDBProvider.URI_BookDrawLine ,
				null,
				where,
				whereArgs,				
				null);
		loader.setUpdateThrottle(UPDATE_THROTTLE);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			//當變動時更新資料
			if (cursor.getString(cursor.getColumnIndex("bookId"))!=null)
				drawline.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
			// Most columns are copied only when not NULL, so a NULL keeps the earlier value.
			// Chapter and pageNo are always overwritten.
			if (cursor.getString(cursor.getColumnIndex("_id"))!=null)
				drawline.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
			drawline.setChapter(cursor.getInt(cursor.getColumnIndex("chapter")));
			drawline.setPageNo(cursor.getInt(cursor.getColumnIndex("pageNo")));
			if (cursor.getString(cursor.getColumnIndex("note"))!=null)
				drawline.setNote(cursor.getString(cursor.getColumnIndex("note")));
			if (cursor.getString(cursor.getColumnIndex("lastModifiedTime"))!=null)
				drawline.setLastModifiedTime(cursor.getString(cursor.getColumnIndex("lastModifiedTime")));
			if (cursor.getString(cursor.getColumnIndex("percent"))!=null)
				drawline.setPercent(cursor.getDouble(cursor.getColumnIndex("percent")));
			if (cursor.getString(cursor.getColumnIndex("percentInChapter"))!=null)
				drawline.setPercentInChapter(cursor.getDouble(cursor.getColumnIndex("percentInChapter")));
			if (cursor.getString(cursor.getColumnIndex("userId"))!=null)
				drawline.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			if (cursor.getString(cursor.getColumnIndex("articleId"))!=null)
				drawline.articleId = cursor.getString(cursor.getColumnIndex("articleId"));
			if (cursor.getString(cursor.getColumnIndex("type"))!=null)
				drawline.type = cursor.getInt(cursor.getColumnIndex("type"));
			mShowEditNoteView.setView(drawline);
		}
		else{
			// No row means the highlight was deleted. The close is posted, not run here, since
			// fragment transactions can't be committed inside a load callback. After the delete
			// button the fragment is usually already popped, and isVisible then skips a second
			// pop.
			final Handler handler = new Handler();
			Runnable r = new Runnable() {
			    public void run() {
			    	if (isVisible()) {
						if (mListener!=null)
							mListener.onFinish();
						getActivity().getSupportFragmentManager().popBackStack();
			    	}
			    }
			};
			handler.post(r); 
		}		
	}

	/**
	 * Values are copied into drawline during onLoadFinished, so no cursor reference is left to
	 * drop.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {		
	}

	/**
	 * Replaces any earlier listener; null is accepted, as every call site checks for it.
	 */
	public void setEditNoteDialogListener(DrawLineEditNoteListener _listener)
	{
		this.mListener = _listener;
	}
	
	/**
	 * Re-reads the row on each resume so changes made while away from this screen are shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//顯示真實資料
		LoaderManager.getInstance(this).restartLoader(0,null, this);
	}
}
