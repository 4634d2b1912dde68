/*
 * Full-screen editor for the note attached to a line highlight, article highlight, memo or paint,
 * chosen by the "type" argument. It shows the starting note in an EditText. On save it builds the
 * matching record from the arguments plus the edited text and writes it through BookLogic or
 * CollectArticleLogic. It then reports onSave and onFinish, hides the keyboard and pops itself
 * after 200 ms. Back reports only onFinish. Both buttons share the mClosing flag, so only the
 * first tap of either one takes effect.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.EditNoteView;

public class MyDocumentNoteFragment extends BaseFragment implements  LoaderManager.LoaderCallbacks<Cursor>{
	
	EditNoteView.EditNoteEvent mListener;
	protected LinearLayout myDocEditLayout;
	NoteEditListener mEditListener;
	String mType;
	String mNote;
	Context mContext;
	Comment mComment;
	
	ImageView btnBack;//返回
	RelativeLayout btnSave;//儲存
	RelativeLayout btnDelete;//刪除
	EditText mNote_et;
	/**
	 * Set by the first save or back tap and reset only in onCreateView, so the back stack is
	 * popped at most once per view.
	 */
	boolean mClosing;
	
	public interface NoteEditListener {
        void onSave();
        void onFinish();
        void onDelete();
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnFragmentAction, and the cast failure is rethrown
            // with a clearer message.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        onFragmentAction = null;
    }
    private OnFragmentAction onFragmentAction;
    
	@Override
	public View onCreateView(LayoutInflater inflater, 
			 ViewGroup container,
             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mClosing = false;
		
		myDocEditLayout = (LinearLayout) inflater.inflate(R.layout.epub_reader_edit_note_view, null);
		myDocEditLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Consumes every touch so it never falls through to the fragment underneath.
		myDocEditLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Only type and note are read now; the other keys are read when save is tapped.
		final Bundle bundle = getArguments();
		mType = bundle.getString("type");
		mNote = bundle.getString("getNote");
		
		btnBack = (ImageView) myDocEditLayout.findViewById(R.id.epub_note_back_btn);
		btnSave = (RelativeLayout) myDocEditLayout.findViewById(R.id.epub_note_save_btn);
		mNote_et = (EditText) myDocEditLayout.findViewById(R.id.epub_reader_edit_note_et);
		
		mNote_et.setText(mNote);
		mNote_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("", "onFocusChange " + hasFocus);
				// Shows the soft keyboard when the text field gains focus and hides it when focus
				// leaves.
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mNote_et, InputMethodManager.SHOW_IMPLICIT);
				}else{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);  // 強制隱藏Android 輸入法窗口
				}
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no type the tap is ignored, and mClosing stays false, so the screen stays
				// open.
				if(mType == null){
					return;
				}
				if(mClosing){
					return;
				}
				mClosing = true;
					
				// A non-null type matching none of the branches writes nothing but still notifies
				// and closes.
				if(mType.equals("DrawLineNote")){
					BookDrawLine bookDrawLine = new BookDrawLine(bundle.getString("UserId") ,bundle.getString("BookId"));
					bookDrawLine.set_id(bundle.getLong("indexId"));
					bookDrawLine.setChapter(bundle.getInt("Chapter"));
					bookDrawLine.setPageNo(bundle.getInt("PageNo"));
					// "Percent" reads as 0.0 if the caller did not supply it, as the memo screen
					// does not.
					bookDrawLine.setPercent(bundle.getDouble("Percent"));
					bookDrawLine.setNote(mNote_et.getText().toString());
					BookLogic.getInstance().saveDrawLineByChapter(bookDrawLine);
				}else if("ArticleDrawLineNote".equals(mType)){
					String userId = bundle.getString("UserId");
					String articleId = bundle.getString("BookId");
					// For articles, "BookId" carries the article id and the "Chapter" int is
					// stored in the record's type field; the book id is left empty.
					int percent = bundle.getInt("Chapter");
					String note = mNote_et.getText().toString();
					//資料庫更新新note
					BookDrawLine bookDrawLine = new BookDrawLine(userId, "");
					bookDrawLine.set_id(bundle.getLong("indexId"));
					bookDrawLine.articleId = articleId;
					bookDrawLine.type = percent;
					bookDrawLine.setNote(note);
					CollectArticleLogic.getInstance().updateArticleDrawLineNote(bookDrawLine);
				}else if(mType.equals("Memo")){
					BookMemo memo = new BookMemo(bundle.getString("UserId") ,bundle.getString("BookId"));
					memo.set_id(bundle.getLong("indexId"));
					memo.setChapter(bundle.getInt("Chapter"));
					memo.setPageNo(bundle.getInt("PageNo"));
					memo.setNote(mNote_et.getText().toString());
					BookLogic.getInstance().saveMemoByChapter(memo);
				}else if(mType.equals("Paint")){
					BookPaint bookPaint = new BookPaint(bundle.getString("UserId") ,bundle.getString("BookId"));
					bookPaint.setChapter(bundle.getInt("Chapter"));
					bookPaint.setPageNo(bundle.getInt("PageNo"));
					bookPaint.setNote(mNote_et.getText().toString());
					// Unlike the other kinds, a paint's index id goes to savePaintByChapter as a
					// separate argument instead of onto the record.
					BookLogic.getInstance().savePaintByChapter(bookPaint, bundle.getLong("indexId"));	
				}
				
				// onSave fires before onFinish, and both fire before the pop.
				if(mEditListener != null ) {
					mEditListener.onSave();
				}
				if(mEditListener != null ) {
					mEditListener.onFinish();
				}
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);  // 強制隱藏Android 輸入法窗口
				// The pop waits 200 ms and is skipped if the fragment has been detached by then.
				myDocEditLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(getActivity() == null){
							return;
						}
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}, 200);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back discards the edit: nothing is written, and only onFinish is reported.
				if(mClosing){
					return;
				}
				mClosing = true;
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);  // 強制隱藏Android 輸入法窗口
				if(mEditListener != null ) {
					mEditListener.onFinish();
				}
				myDocEditLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(getActivity() == null){
							return;
						}
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}, 200);
			}
		});
		return myDocEditLayout;
		
	}



	/**
	 * Set this before user actions, or their events are lost.
	 */
	public void setEditNoteDialogListener(NoteEditListener listener){
		this.mEditListener = listener;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
