package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * The download list of the notify page: one row per book still downloading (name, progress and
 * a cancel button). Cancelling drops the book's download and tells the OnAdapterAction through
 * swipeViewDeleteBook, which refreshes the list.
 */
public class SwipeDownloadListCursorAdapter extends CursorAdapter {

	private OnAdapterAction onAdapterAction;

	int idIndex;
	int nameIndex;
	int progressIndex;

	static class ViewHolder {
		TextView name;
		TextView state;
		ProgressBar progress;
		TextView cancel;
	}

	public SwipeDownloadListCursorAdapter(Activity activity, Cursor c, int flags, boolean isPad) {
		super(activity, c, flags);
		if (c != null) {
			idIndex = c.getColumnIndexOrThrow("bookId");
			nameIndex = c.getColumnIndexOrThrow("bookName");
			progressIndex = c.getColumnIndexOrThrow("downloadProgress");
		}
	}

	public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
		this.onAdapterAction = onAdapterAction;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.item_swipe_download_list, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.name = row.findViewById(R.id.bookName_TxV);
		holder.state = row.findViewById(R.id.bookProgress_TxV); // the download screens' progress handler finds it by id and tag
		holder.progress = row.findViewById(R.id.downloadProgressBar);
		holder.cancel = row.findViewById(R.id.cancelBtn);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final String bookId = cursor.getString(idIndex);
		int progress = cursor.getInt(progressIndex);
		holder.name.setText(cursor.getString(nameIndex));
		holder.progress.setProgress(progress);
		holder.state.setTag(bookId);
		holder.state.setText(progress + "%");
		holder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadLogic.getInstance().cancelDownload(SystemManager.getInstance().getCurrentUser(), bookId);
				if (onAdapterAction != null) {
					onAdapterAction.swipeViewDeleteBook(bookId);
				}
			}
		});
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			idIndex = newCursor.getColumnIndexOrThrow("bookId");
			nameIndex = newCursor.getColumnIndexOrThrow("bookName");
			progressIndex = newCursor.getColumnIndexOrThrow("downloadProgress");
		}
		return super.swapCursor(newCursor);
	}
}
