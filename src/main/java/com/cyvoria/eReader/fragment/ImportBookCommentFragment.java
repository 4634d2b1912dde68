/*
 * Shows an import-book guide overlay with Next and OK buttons and forwards each tap to an
 * ImportBookCommentListener set by the host. The root view swallows all touches, so only the two
 * buttons react.
 */
package com.cyvoria.eReader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvoria.eReader.R;

public class ImportBookCommentFragment extends BaseFragment implements
		View.OnClickListener {

	private Button btnNext;
	private Button btnOk;
	private ImportBookCommentListener mListener;

	public interface ImportBookCommentListener {
		void onClickNextBtn();

		void onClickOkBtn();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both buttons share this fragment as their click handler, so onClick tells them apart by
		// id.
		View rlayout = inflater.inflate(
				R.layout.import_book_comment_layout, null);
		btnNext = (Button) rlayout.findViewById(R.id.btn_import_book_next);
		btnOk = (Button) rlayout.findViewById(R.id.btn_import_book_ok);
		btnNext.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		// consume touches so they don't reach views underneath
		rlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return rlayout;
	}

	public void setListener(ImportBookCommentListener listener) {
		mListener = listener;
	}

	/**
	 * Dispatches by view id; taps are dropped while no listener has been set.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_import_book_next) {
			if (mListener != null) {
				mListener.onClickNextBtn();
			}
		} else if (v.getId() == R.id.btn_import_book_ok) {
			if (mListener != null) {
				mListener.onClickOkBtn();
			}
		}

	}
}
