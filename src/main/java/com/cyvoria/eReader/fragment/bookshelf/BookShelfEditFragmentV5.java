/*
 * Provides the bottom bar for bookshelf edit mode, with a cancel button and a delete button.
 * newInstance stores the edit target's name in the arguments, and onCreate maps it back to the
 * enum. The host updates the delete label and enabled state with the selected count through
 * setCountForDeleteBook. Clicks are debounced to one per second and forwarded to the registered
 * listener, after which a MainActivityV5 host is asked to close the edit view. Registering or
 * clearing the listener also tells it whether edit mode is on.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookShelfEditFragmentV5 extends BaseFragment implements View.OnClickListener {

	private View rootLayout;
	private TextView btnCancel;
	private TextView btnDelete;
	private BookShelfEditActionListener actionListener;
	/**
	 * Set when the view is created, so clicks within the first second after that are ignored.
	 */
	private long lastClickTime;
	/**
	 * Stays DOWNLOAD when the fragment has no arguments.
	 */
	private EDIT_TARGET editTarget = EDIT_TARGET.DOWNLOAD;

	public static BookShelfEditFragmentV5 newInstance(EDIT_TARGET target) {
		BookShelfEditFragmentV5 fragment = new BookShelfEditFragmentV5();
		Bundle args = new Bundle();
		// Stored as the enum name; onCreate compares it case-insensitively.
		args.putString("target", target.toString());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if(bundle!=null) {
			// Any value that is neither DOWNLOAD nor HISTORY falls through to IMPORT.
			String uri = bundle.getString("target", EDIT_TARGET.DOWNLOAD.toString());
			if(uri.equalsIgnoreCase(EDIT_TARGET.DOWNLOAD.toString()))
				editTarget = EDIT_TARGET.DOWNLOAD;
			else if(uri.equalsIgnoreCase(EDIT_TARGET.HISTORY.toString()))
				editTarget = EDIT_TARGET.HISTORY;
			else
				editTarget = EDIT_TARGET.IMPORT;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootLayout = inflater.inflate(R.layout.fragment_bookshelf_edit_v5, container, false);
		btnCancel = (TextView)rootLayout.findViewById(R.id.tx_bookshelf_cancel_delete);
		btnDelete = (TextView)rootLayout.findViewById(R.id.tx_bookshelf_delete);

		lastClickTime = System.currentTimeMillis();
		// Stays disabled until setCountForDeleteBook receives a positive count.
		btnDelete.setEnabled(false);	// default
		setClickListener(true);

		return rootLayout;
	}

	private void setClickListener(boolean on) {
		if(btnCancel!=null)
			btnCancel.setOnClickListener(on? this:null);
		if(btnDelete!=null)
			btnDelete.setOnClickListener(on? this:null);
		// The touch listener is installed even when on is false, so the bar always consumes
		// touches instead of passing them to views behind it.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * A new listener is told edit mode is on before it is stored; passing null tells the previous
	 * listener that edit mode is off. Replacing one listener with another notifies only the new
	 * one.
	 */
	public void setBookShelfEditActionListener(BookShelfEditActionListener listener) {
		if(listener == null) {
			if(actionListener!= null)
				actionListener.onEditModeChanged(false);
		}
		else
			listener.onEditModeChanged(true);
		this.actionListener = listener;
	}

	/**
	 * btnDelete must exist, so call this only after onCreateView. For HISTORY with count 3, the
	 * label becomes the hide text followed by " (3)" and the button is enabled; a count of 0 or
	 * less shows the bare title and disables the button.
	 */
	public void setCountForDeleteBook(int count) {

		String title;
		if(editTarget==EDIT_TARGET.HISTORY) {
			title = getString(R.string.bookshelf_edit_hide_btn_text);
		}
		else {
			title = getString(R.string.bookshelf_edit_delete_btn_text);
		}

		if(count <= 0) {
			btnDelete.setEnabled(false);
			btnDelete.setText(title);
		}
		else {
			btnDelete.setEnabled(true);
			String txt = String.format("%s (%d)", title, count);
			btnDelete.setText(txt);
		}
	}

	@Override
	public void onDestroy() {
		setClickListener(false);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// to prevent multi click
		if (System.currentTimeMillis() - lastClickTime < 1000L) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		// The debounce timer has already been updated, so a click with no listener still starts a
		// new one-second window.
		if(actionListener==null) {
			return;
		}

		// Both branches disable delete and close the edit view only when the host is
		// MainActivityV5; other hosts leave the bar on screen.
		if (v.getId() == R.id.tx_bookshelf_delete) {
			actionListener.onDeleteSelectedItem();
			btnDelete.setEnabled(false);
			if(getActivity()!=null && getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).closeEditView();
			}
		}
		else if (v.getId() == R.id.tx_bookshelf_cancel_delete) {
			actionListener.onCancelDeleteItem();
			btnDelete.setEnabled(false);
			if(getActivity()!=null && getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).closeEditView();
			}
		}

	}

	public enum EDIT_TARGET {
		DOWNLOAD,
		HISTORY,
		IMPORT
	}

	public interface BookShelfEditActionListener {
		void onEditModeChanged(boolean isEdit);
		void onDeleteSelectedItem();
		void onCancelDeleteItem();
	}
}
