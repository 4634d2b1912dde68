package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

	private final boolean isPad;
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
		this.isPad = isPad;
	}

	public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
		this.onAdapterAction = onAdapterAction;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int pad = (int) (context.getResources().getDisplayMetrics().density * (isPad ? 16 : 10));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		ViewHolder holder = new ViewHolder();
		holder.name = new TextView(context);
		holder.name.setId(R.id.bookName_TxV);
		holder.name.setTextColor(Color.BLACK);
		holder.state = new TextView(context);
		holder.state.setId(R.id.bookProgress_TxV); // the download screens' progress handler finds it by id and tag
		holder.state.setTextColor(Color.DKGRAY);
		holder.progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		holder.progress.setMax(100);
		texts.addView(holder.name);
		texts.addView(holder.progress);
		texts.addView(holder.state);
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		holder.cancel = new TextView(context);
		holder.cancel.setText("取消");
		holder.cancel.setTextColor(Color.WHITE);
		holder.cancel.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
		holder.cancel.setPadding(pad, pad / 2, pad, pad / 2);
		row.addView(holder.cancel);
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
