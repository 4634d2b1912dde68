/*
 * Shows one saved memo in an edit view, built first from fragment arguments and then refreshed
 * from its database row through a CursorLoader that matches the memo's id. The view's callbacks
 * can save the note through BookLogic, delete it after a confirmation dialog, open the book at the
 * memo's place, or push a MyDocumentNoteFragment for full-text editing. Each outcome is reported
 * to the optional MemoEditNoteListener, and leaving pops the back stack. The loader restarts when
 * the view is created and on every resume, and the fragment closes itself if the row no longer
 * exists.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditMemoView;

public class MyDocumentMemoFragment extends BaseFragment implements  LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Optional; every use is null-checked, so events are simply dropped when no listener was set.
	 */
	protected MemoEditNoteListener mListener;
	/**
	 * Passed to the CursorLoader, which then delivers at most one new cursor per 1000 ms when the
	 * provider reports changes.
	 */
	private static final int UPDATE_THROTTLE = 1000; // time between Cursor updates caused by ContentProvider changes.
	protected ShowEditMemoView mShowEditMemoView;
	protected RelativeLayout myDocEditLayout;
	
	/**
	 * Latest note text saved from the view; it starts as the note passed in the arguments.
	 */
	protected String SaveNote;
	
	/**
	 * Record written by the save button; it is built once in onCreateView, and only its note
	 * changes afterwards.
	 */
	BookMemo mBookMemo;
	MyDocumentData myd;

	/**
	 * Gates onOpenbookOrInfo: when false, that button does nothing.
	 */
	boolean mIsOpenBookOrInfo;
	

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnFragmentAction, and the cast failure is rethrown with
        // a clearer message.
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so openEditNoteView does nothing while detached.
        onFragmentAction = null;
    }
    private OnFragmentAction onFragmentAction;
	
	public interface MemoEditNoteListener {
        void onSave();
        void onFinish();
        void onDelete();
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, 
    						 ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The arguments are required, and their keys are case-sensitive: "indexId" and "bookName"
        // sit next to "Chapter" and "PageNo".
        final Bundle bundle = getArguments();
        
        myd = new MyDocumentData();
        myd.setIndexId(bundle.getString("indexId"));
        myd.setType(bundle.getString("type"));
        myd.setChapter(bundle.getString("Chapter"));
        myd.setChaptername(bundle.getString("ChapterName"));
        myd.setPageno(bundle.getString("PageNo"));
        myd.setFilename(bundle.getString("fileName"));
        myd.setNote(bundle.getString("getNote"));
        myd.setLastModifiedTime(bundle.getString("LastModifiedTime"));
        myd.setBookname(bundle.getString("bookName"));
        myd.setFormat(bundle.getString("format"));
        myd.setBookid(bundle.getString("BookId"));
        
        mBookMemo = new BookMemo( myd.getUserid(), myd.getBookid());
        // A missing index id gives id 0; a present one is parsed as a long, so "42" becomes 42L,
        // and non-numeric text throws NumberFormatException.
        if(null != myd.getIndexId()){
        	mBookMemo.set_id(Long.valueOf(myd.getIndexId()));
        }else{
        	mBookMemo.set_id(0L);
        }
        // Whole seconds: millis / 1000 truncates, so 1999 ms becomes 1.
        mBookMemo.setLastModifiedTime(String.valueOf(System.currentTimeMillis()/1000));
        mBookMemo.setNote(myd.getNote());
        // Chapter is required, because Integer.valueOf throws on a null or non-numeric string; the
        // page number below is optional and otherwise keeps BookMemo's default.
        mBookMemo.setChapter(Integer.valueOf(myd.getChapter()));
        if(null != myd.getPageno()){
        	mBookMemo.setPageNo(Integer.valueOf(myd.getPageno()));        	
        }
        mIsOpenBookOrInfo = bundle.getBoolean("isOpenBookOrInfo");
            
        SaveNote = myd.getNote();
        
        // Inflated with no parent, so layout params are set explicitly to fill the container.
        myDocEditLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_mydocument_editmemo, null);
        myDocEditLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Consumes every touch so it never reaches views underneath this full-screen fragment.
        myDocEditLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

        mShowEditMemoView = (ShowEditMemoView)myDocEditLayout.findViewById(R.id.mydoc_show_editmemo_view);
        mShowEditMemoView.setView(myd,new ShowEditMemoView.ICommentPopEvent() {

			@Override
			public void onSavebtn(String note) {
				// Saving keeps the screen open: it caches and redraws the note, writes the memo,
				// then reports onSave before onFinish.
				SaveNote = note;
            	mShowEditMemoView.refresh(SaveNote);
            	mBookMemo.setNote(note);
            	BookLogic.getInstance().saveMemoByChapter(mBookMemo);
                if(mListener != null ) {
                	mListener.onSave();
                }
                if(mListener != null ) {
                	mListener.onFinish();
                }
			}

			@Override
			public void onDeleteBtn() {
				// The right button deletes by index id, book id and file name, notifies onDelete
				// then onFinish, and closes; the left button only dismisses the dialog.
				new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() {
						BookLogic.getInstance().deleteMemoByIndex(myd.getIndexId(),myd.getBookid(),myd.getFilename());
						if(mListener != null ) {
				        	mListener.onDelete();
				        }
						if(mListener != null ) {
				        	mListener.onFinish();
				        }
						getActivity().getSupportFragmentManager().popBackStack();
					}

					@Override
					public void onLeftBtnOnClick() {
					}
				}).show();
			}

			@Override
			public void onGoBackBtn() {
				// Going back reports only onFinish, never onSave, before popping.
				if(mListener != null ) {
					mListener.onFinish();
		        }
				getActivity().getSupportFragmentManager().popBackStack();
			}

			@Override
			public void onOpenbookOrInfo() {
				Log.d(LOGTAG ,"onOpenbookOrInfo().." + mIsOpenBookOrInfo + ","+ myd.getBookid());
				// Integer.parseInt throws if the chapter or page string is null or non-numeric.
				if(mIsOpenBookOrInfo){
					int chapter = Integer.parseInt(myd.getChapter());
					int pageNo = Integer.parseInt(myd.getPageno());
					double percent = Double.parseDouble(myd.getPageno());
					BookShelfLogic.getInstance().openBookRecord(myd.getBookid(), chapter, pageNo , percent, getActivity(),BookLogic.BookSelfType.Personal_Knowledge);
				}
			}

			@Override
			public void openEditNoteView() {
				// Runs only while attached. Index id, page and chapter are put as long/int because
				// MyDocumentNoteFragment reads them with getLong/getInt, which return 0 for absent
				// keys.
				if ( onFragmentAction != null ) {
					MyDocumentNoteFragment newFragment = new MyDocumentNoteFragment();
					Bundle args = new Bundle();
					args.putString("type", myd.getType());
					if(null != myd.getIndexId()){
						args.putLong("indexId", Long.valueOf(myd.getIndexId()));
					}
					args.putString("BookId", myd.getBookid());
					if(null != myd.getPageno()){
						args.putInt("PageNo", Integer.valueOf(myd.getPageno()));
					}
					if(null != myd.getChapter()){
						args.putInt("Chapter", Integer.valueOf(myd.getChapter()));
					}
					
					
					args.putString("getNote", myd.getNote());
					args.putString("UserId", myd.getUserid());
					newFragment.setArguments(args);
					
					// Relays the editor's events unchanged to this fragment's own listener.
					newFragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {
						@Override
						public void onSave() {
                        	if ( mListener != null ) {
                        		mListener.onSave();
                        	}
						}
						
						@Override
						public void onFinish() {
                        	if ( mListener != null ) {
                        		mListener.onFinish();
                        	}
						}

						@Override
						public void onDelete() {
                        	if ( mListener != null ) {
                        		mListener.onDelete();
                        	}
						}
					});
					
					onFragmentAction.addFragment(newFragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
				}
			}
		});

    	// restartLoader with id 0 drops any earlier loader under that id and runs the query again.
    	LoaderManager.getInstance(this).restartLoader(0, null, this);

        return myDocEditLayout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Now create, and return, a CursorLoader for loading the memo from DB
        String where = BookMemoTable._id + " = ? ";
        // Binds the memo's index id into the "_id = ?" selection.
        String[] selectionArgs = {String.valueOf(myd.getIndexId())};
        CursorLoader cursorLoader = new CursorLoader(getActivity(), BookDBProvider.URI_BookMemo, null, where, selectionArgs, null);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is used. Null columns keep their earlier values, except chapter and
        // page, which are overwritten even when null.
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            //更新新的值
            if(null != cursor.getString(cursor.getColumnIndexOrThrow("bookId"))){
            	myd.setBookid(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
            }
            if(null != cursor.getString(cursor.getColumnIndexOrThrow("_id"))){
            	myd.setIndexId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            }
            myd.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
            myd.setPageno(cursor.getString(cursor.getColumnIndexOrThrow("pageNo")));
            if(null != cursor.getString(cursor.getColumnIndexOrThrow("note"))){
            	myd.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            }
            if(null !=  cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"))){
            	myd.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));    
            }
            
            // Redraws the view from the updated data.
            mShowEditMemoView.setView(myd);		
        }else{
        	//資料庫沒有資料返回上一頁
        	new Handler().post(new Runnable() {
				@Override
				public void run() {
					if(isVisible()){
						if(mListener != null ) {
				        	mListener.onFinish();
				        }
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			});
        }
    }
	
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    
	/**
	 * Set this before user actions, or their events are lost.
	 */
	public void setEditNoteDialogListener(MemoEditNoteListener listener){
		this.mListener = listener;
	}
    
	@Override
	public void onResume() {
		super.onResume();
		 // reload the memo whenever the fragment resumes
    	LoaderManager.getInstance(this).restartLoader(0, null, this);
	}
	

}
