/*
 * Shows a marked passage with its note, book name, chapter and date, and lets the user edit,
 * delete or leave the note through an ICommentPopEvent listener. The layout is inflated and looked
 * up in init, so one of the setView methods must run after it before any click or touch handler is
 * wired. Tapping the note's scroll area opens an editor: on a pad the embedded EditNoteView is
 * shown in place, otherwise the listener is asked to open one. mSaveNote tracks the latest saved
 * note and is what the embedded editor is refilled with on each tap. A stored flag decides whether
 * a small animated memo tip is shown, and the first tap clears it.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;

public class ShowEditNoteView extends LinearLayout {
	/**
	 * Callbacks this view raises; every call site except the edit-only branches in setView checks
	 * mListener for null first.
	 */
	public interface ICommentPopEvent {
		void onGoBackBtn();

		void onDeleteBtn();

		/**
		 * Receives the note text as the editor returned it on save.
		 */
		void onSavebtn(String getNoteText);

		void openEditNoteView();

		void openBookOrInfo();
	}

	Button btnBack;
	Button mSave_btn;
	TextView mComment_et;
	TextView mMarkContent;
	TextView mBookName;
	RelativeLayout btnDelete;
	TextView mTime;
	TextView mChapter;
	ICommentPopEvent mListener;
	Comment mComment;
	String mContent;
	String mNote;
	/**
	 * Latest saved note text; the embedded editor is refilled from it on each tap, so a note saved
	 * earlier in this view reappears instead of the original.
	 */
	String mSaveNote;
	private EditNoteView mEditNoteView;
	/**
	 * Constructors assign this before calling setView, because setView reads it to decide whether
	 * to open the editor straight away.
	 */
	boolean mOnlyShowEditView = false;
	ScrollView mCommentSV;
	RelativeLayout mHeaderLayout;
	float mNextPercent;
	/**
	 * Turns a single tap on the note's scroll view into opening the editor; onDown returns false,
	 * so the scroll view still gets ordinary touches and can scroll.
	 */
	GestureDetector scrollDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Pads edit inline in the embedded EditNoteView; other devices hand the edit
					// screen to the listener.
					if (SystemManager.getInstance().isPad()) {
						mEditNoteView.refresh(mSaveNote);
						mEditNoteView.setVisibility(View.VISIBLE);
					} else {
						if (mListener != null)
							mListener.openEditNoteView();
					}
					// Any tap clears the persisted tip flag, and refreshTip then hides the tip.
					BookShelfLogic.getInstance().saveShowMemoTip(false);
					refreshTip();
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					// Returning true here makes onTouch report the fling's up event as consumed,
					// so the scroll view's own handler does not receive it.
					return true;
				}
			});

	public ShowEditNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShowEditNoteView(Context c, MyDocumentData item, boolean onlyShowEditView,
			ICommentPopEvent Listener) {
		super(c);
		mOnlyShowEditView = onlyShowEditView;
		init();
		setView(item, Listener);
	}

	public ShowEditNoteView(Context c, BookDrawLine item, String chapter,
			String bookName, boolean onlyShowEditView, ICommentPopEvent Listener) {
		super(c);
		mOnlyShowEditView = onlyShowEditView;
		init();
		setView(item, chapter, bookName, Listener);
	}

	public ShowEditNoteView(Context context) {
		super(context);
		init();
	}

	/**
	 * Inflates the layout into this view and caches its children; every constructor calls it
	 * before any setView.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.epub_reader_show_edit_note_view, this);
		btnBack = (Button) findViewById(R.id.epub_show_note_back_btn);
		mComment_et = (TextView) findViewById(R.id.epub_reader_show_note_view_comment_et);
		mMarkContent = (TextView) findViewById(R.id.epub_show_note_mark_text);
		btnDelete = (RelativeLayout) findViewById(R.id.epub_show_note_delete_btn);
		mChapter = (TextView) findViewById(R.id.epub_show_note_chapter_text);
		mTime = (TextView) findViewById(R.id.epub_show_note_time_text);
		mEditNoteView = (EditNoteView) findViewById(R.id.mydoc_editnote_view);
		mBookName = (TextView) findViewById(R.id.epub_show_note_bookname_text);
		mCommentSV = (ScrollView) findViewById(R.id.epub_reader_show_note_view_comment_sv);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.edit_note_drawline_layout);
		refreshTip();
	}

	public void setView(MyDocumentData item, ICommentPopEvent Listener) {
		if (item == null)
			return;
		mListener = Listener;
		mNote = "";
		mContent = "";

		// A null from the item passes straight through, and the empty check before the colour
		// choice copes with it.
		mContent = item.getContent();
		mNote = item.getNote();
		mSaveNote = item.getNote();

		mBookName.setText(item.getBookname());
		mChapter.setText(item.getChaptername());
		mMarkContent.setText(mContent);
		Log.d("", "mMydocdata getColor: " + item.getColor());

		// Background is set only when there is marked text; four known rgba strings each map to
		// their own ARGB colour. A null or unknown colour falls back to the same colour as the
		// second case, so "rgba(82,209,246,0.3)" and null both give #7652d1f6.
		if (mContent != null && !mContent.equals("")) {
			if (item.getColor() != null
					&& item.getColor().equals("rgba(255,222,0,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#76ffde00"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(82,209,246,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#7652d1f6"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(255,121,249,0.3)")) {

				mMarkContent.setBackgroundColor(Color.parseColor("#76ff79f9"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(199,237,108,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#76c7ed6c"));
			} else {
				mMarkContent.setBackgroundColor(Color.parseColor("#7652d1f6"));
			}
		}

		mComment_et.setText(mNote);
		// The stored time string is scaled by 1000 before formatting as year/month/day, so "2"
		// becomes 2000. A non-numeric or null string throws NumberFormatException and leaves the
		// date blank.
		try {
			String time = StringUtil.getStrTime2(
					Long.valueOf(item.getLastModifiedTime()) * 1000,
					"yyyy/MM/dd");
			mTime.setText(time);
		} catch (NumberFormatException e) {
			mTime.setText("");
		}

		mHeaderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.openBookOrInfo();
			}
		});
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onDeleteBtn();
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onGoBackBtn();
			}
		});

		// In edit-only mode the editor opens as soon as the data is set, without waiting for a
		// tap.
		if (mOnlyShowEditView) {
			if (SystemManager.getInstance().isPad()) {
				mEditNoteView.setVisibility(View.VISIBLE);
			} else {
				mListener.openEditNoteView();
			}
		}

		mCommentSV.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return scrollDetector.onTouchEvent(event);
			}
		});

		// The embedded editor starts from the item's note; its callbacks keep this view in step
		// with each save.
		mEditNoteView.setView(item.getNote(), mOnlyShowEditView,
				new EditNoteView.EditNoteEvent() {
					@Override
					public void onSavebtn(String str) {
						if (mListener != null) {
							// In edit-only mode a save also sends go-back, so the whole view
							// closes instead of returning to the display.
							mListener.onSavebtn(str);
							if (mOnlyShowEditView)
								mListener.onGoBackBtn();
						}
						// Updated even with no listener, so the display and the next tap show the
						// saved text.
						mSaveNote = str;
						mComment_et.setText(str);
						mEditNoteView.setVisibility(View.GONE);
					}

					@Override
					public void onGoBackBtn() {
						// Outside edit-only mode going back only hides the inline editor and
						// leaves this view open.
						if (mListener != null && mOnlyShowEditView) {
							mListener.onGoBackBtn();
						}
						mEditNoteView.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Light refresh of text, note and date only; book name, chapter, colour, listener and editor
	 * are left as they were, and item must be non-null.
	 */
	public void setView(BookDrawLine item) {
		mNote = "";
		mContent = "";

		mContent = item.getContent();
		mNote = item.getNote();
		mMarkContent.setText(mContent);
		mComment_et.setText(mNote);
		try {
			String time = StringUtil.getStrTime2(
					Long.valueOf(item.getLastModifiedTime()) * 1000,
					"yyyy/MM/dd");
			mTime.setText(time);
		} catch (NumberFormatException e) {
			mTime.setText("");
		}
		
	}

	public void setView(BookDrawLine item, String chapter, String bookName, ICommentPopEvent Listener) {
		if (item == null)
			return;
		mListener = Listener;
		mNote = "";
		mContent = "";

		// Unlike the document variant, a null content or note stays as the empty string here,
		// while mSaveNote still takes the raw note.
		if (item.getContent() != null)
			mContent = item.getContent();
		if (item.getNote() != null)
			mNote = item.getNote();
		mSaveNote = item.getNote();
		// Book and chapter names come from the caller because the drawn line is not asked for
		// them.
		mBookName.setText(bookName);
		mChapter.setText(chapter);
		mMarkContent.setText(mContent);
		if (mContent != null && !mContent.equals("")) {
			if (item.getColor() != null
					&& item.getColor().equals("rgba(255,222,0,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#76ffde00"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(82,209,246,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#7652d1f6"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(255,121,249,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#76ff79f9"));
			} else if (item.getColor() != null
					&& item.getColor().equals("rgba(199,237,108,0.3)")) {
				mMarkContent.setBackgroundColor(Color.parseColor("#76c7ed6c"));
			} else {
				mMarkContent.setBackgroundColor(Color.parseColor("#7652d1f6"));
			}
		}

		mComment_et.setText(mNote);
		// The date is changed only when a time is present; with none, the previous text remains.
		if (item.getLastModifiedTime() != null)
			mTime.setText(StringUtil.getStrTime2(
					Long.valueOf(item.getLastModifiedTime()) * 1000,
					"yyyy/MM/dd"));

		mHeaderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.openBookOrInfo();
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onDeleteBtn();
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onGoBackBtn();
			}
		});

		if (mOnlyShowEditView) {
			if (SystemManager.getInstance().isPad()) {
				mEditNoteView.setVisibility(View.VISIBLE);
			} else {
				mListener.openEditNoteView();
			}
		}

		mCommentSV.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return scrollDetector.onTouchEvent(event);
			}
		});

		mEditNoteView.setView(item.getNote(), mOnlyShowEditView, new EditNoteView.EditNoteEvent() {
			@Override
			public void onSavebtn(String str) {
				if (mListener != null) {
					mListener.onSavebtn(str);
					if (mOnlyShowEditView)
						mListener.onGoBackBtn();
				}
				mSaveNote = str;
				mComment_et.setText(str);
				mEditNoteView.setVisibility(View.GONE);
			}

			@Override
			public void onGoBackBtn() {
				if (mListener != null && mOnlyShowEditView) {
					mListener.onGoBackBtn();
				}
				mEditNoteView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Changes only the displayed note; mSaveNote is untouched, so a later pad tap still opens the
	 * editor with the last saved text.
	 */
	public void refresh(String newNoteStr) {
		mComment_et.setText(newNoteStr);
	}

	/**
	 * Reads the persisted flag on every call; runs from init and again after each tap.
	 */
	private void refreshTip() {
		boolean showTip = BookShelfLogic.getInstance().loadShowMemoTip();
		if (showTip) {
			View view = findViewById(R.id.memo_tip_iv);
			view.setVisibility(View.VISIBLE);
			findViewById(R.id.memo_tip_text).setVisibility(View.VISIBLE);
			// The tip image's background must be an AnimationDrawable or this cast throws
			// ClassCastException.
			AnimationDrawable drawable = (AnimationDrawable) view
					.getBackground();
			drawable.start();
		} else {
			findViewById(R.id.memo_tip_iv).setVisibility(View.GONE);
			findViewById(R.id.memo_tip_text).setVisibility(View.GONE);
		}
	}
}
