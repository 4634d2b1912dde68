/*
 * Provides a full-screen editor for a book description with a back button and a save button. The
 * constructor stores the starting text and a callback, and onCreateView inflates the layout, fills
 * the editor with that text and wires both buttons. Each button first hides the soft keyboard
 * using the editor's window token and then notifies the listener; save passes the editor's current
 * text, back passes nothing. The root layout consumes every touch, so taps never fall through to
 * whatever sits underneath.
 */
package com.cyvoria.eReader.fragment.books;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookInfoDescriptionEditFragment extends BaseFragment {
	
	/**
	 * Callbacks run only after the keyboard has been hidden; onClickSave receives the editor text
	 * as it is at click time.
	 */
	public interface BookDescriptionEditListener {
		void onClickSave(String newDescription);
		void onClickBack();
	}
	
	private LinearLayout mRootLayout;
	private ImageView mBackBtn;
	private RelativeLayout mSaveBtn;
	private EditText mContentEt;
	private String mDescription;
	private BookDescriptionEditListener mListener;

	/**
	 * Leaves both the description and the listener null, so the editor starts empty and the
	 * buttons only hide the keyboard.
	 */
	public BookInfoDescriptionEditFragment() {
		super();
	}

	/**
	 * A null description shows an empty editor. The listener
	 * may be null, in which case both buttons only hide the keyboard.
	 */
	public BookInfoDescriptionEditFragment(String description, BookDescriptionEditListener listener) {
		this.mDescription = description;
		this.mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent drops the root's own layout_ attributes, which is why the
		// next line sets match-parent sizes explicitly.
		mRootLayout = (LinearLayout) inflater.inflate(R.layout.reader_book_description_edit_layout, null);
		mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Consume touches so they don't reach the views underneath
		mRootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mBackBtn = mRootLayout.findViewById(R.id.reader_edit_book_description_back_btn);
		mSaveBtn = mRootLayout.findViewById(R.id.reader_edit_book_description_save_btn);
		mContentEt = mRootLayout.findViewById(R.id.reader_edit_book_description_et);
		mBackBtn.setOnClickListener(mOnClickBackListener);
		mSaveBtn.setOnClickListener(mOnClickSaveListener);

		mContentEt.setText(mDescription);
		// Places the cursor after the last character; for a 12-character description the selection
		// index becomes 12.
		mContentEt.setSelection(mContentEt.length());
		
		return mRootLayout;
	}
	
	/**
	 * Both click listeners are created with the fragment instance but read mContentEt only on
	 * click, by which point onCreateView has assigned it.
	 */
	private View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
			if (mListener != null) {
				// String.valueOf turns the Editable into plain text, so an empty editor yields an
				// empty string rather than null.
				mListener.onClickSave(String.valueOf(mContentEt.getText()));
			}
		}
	};
	
	private View.OnClickListener mOnClickBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
			if (mListener != null) {
				mListener.onClickBack();
			}
		}
	};
}
