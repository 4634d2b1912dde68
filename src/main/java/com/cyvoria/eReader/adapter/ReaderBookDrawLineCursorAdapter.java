/*
 * Shows a book's highlights and notes as list rows, each with a chapter name, a short date,
 * optional note text and the highlighted passage tinted by its stored color. swapCursor caches
 * column positions, newView builds a row with its ViewHolder as the tag, and bindView fills the
 * holder and attaches two click listeners per row. The delete button removes the entry through
 * BookLogic and then notifies the adapter action callback. Tapping the row front passes the
 * entry's id, chapter, page and percent to the quick-menu listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookDrawLineCursorAdapter extends CursorAdapter {
	
	/**
	 * Column positions cached by swapCursor and read by bindView for each row.
	 */
	int _idIndex;
	int dateIndex;
	int chapterNameIndex;
	int noteIndex;
	int chapterIndex;
	int pageNoIndex;
	int percentIndex;
	int highlightContentIndex;
	int highlightColotIndex;

	private OnAdapterAction onAdapterAction;
	public ReaderBookDrawLineCursorAdapter(Context context, Cursor c,int flags) {
		super(context, c, flags);
	}
	public void setOnAdapterAction(OnAdapterAction onAdapterAction){
		this.onAdapterAction = onAdapterAction;
	}
	private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
	public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
		mListener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(context).inflate(R.layout.view_reader_book_note_child, parent, false);
		holder.ImgV =(ImageView) convertView.findViewById(R.id.reader_quick_menu_note_ImgV);
		holder.noteV = (ImageView) convertView.findViewById(R.id.reader_quick_menu_note_noteV);
		holder.chpaterV = (TextView) convertView.findViewById(R.id.reader_quick_menu_note_chapter_nameV);
		holder.contentV = (TextView) convertView.findViewById(R.id.reader_quick_menu_note_contentV);
		holder.dateV = (TextView) convertView.findViewById(R.id.reader_quick_menu_note_dateV);
		holder.highlightContent=(TextView)convertView.findViewById(R.id.reader_quick_menu_highlight_chapter_nameV);
		holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
		holder.view_reader_book_note_front = (LinearLayout) convertView.findViewById(R.id.view_reader_book_note_front);
		holder.ImgV.setVisibility(View.GONE);
		
		convertView.setTag(holder);
		return convertView;
	}
	
	
	@Override
	public Cursor swapCursor(Cursor c) {
		if (null != c) {
			// The id, date, name and note columns are required and throw IllegalArgumentException
			// when missing; the remaining lookups yield -1.
			_idIndex = c.getColumnIndexOrThrow(BookDrawLineTable._id);
			dateIndex = c.getColumnIndexOrThrow("lastModifiedTime");
			chapterNameIndex = c.getColumnIndexOrThrow("name");
			noteIndex = c.getColumnIndexOrThrow("note");
			chapterIndex = c.getColumnIndex("chapter");
			pageNoIndex = c.getColumnIndex("pageNo");
			percentIndex = c.getColumnIndex("percentInChapter");
			highlightContentIndex = c.getColumnIndex("content");
			highlightColotIndex = c.getColumnIndex("color");
		}
		return super.swapCursor(c);
	}
	
	
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final String _id = cursor.getString(_idIndex);
		String date = cursor.getString(dateIndex);
		String chapterName = cursor.getString(chapterNameIndex);
		String note = cursor.getString(noteIndex);
		String highlightContent=cursor.getString(highlightContentIndex);
		String highlightColor = cursor.getString(highlightColotIndex);
		// These values are also stored on the holder, and the final locals let the click listeners
		// below capture this row's data at bind time.
		final int chapter = holder.chapter = cursor.getInt(chapterIndex);
		final int pageNo = holder.pageNo = cursor.getInt(pageNoIndex);
		final double percent = holder.percent = cursor.getDouble(percentIndex);
		

		// stored time is in seconds
		long time = 0;
		try {
			// Seconds become milliseconds, so "1600000000" becomes 1600000000000; a null or
			// non-numeric value leaves the time at 0.
			time = 1000 * Long.parseLong(date);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		holder._id = _id;
		holder.chpaterV.setText(chapterName);
		holder.dateV.setText(StringUtil.getStrTime2(time,"MM/dd"));
		// The note icon and text appear only for a non-null, non-empty note; otherwise both are
		// removed from the layout.
		if(note != null && !"".equals(note)) {
			holder.noteV.setVisibility(View.VISIBLE);
			holder.contentV.setVisibility(View.VISIBLE);
			holder.contentV.setText(note);
		} else {
			holder.noteV.setVisibility(View.GONE);
			holder.contentV.setVisibility(View.GONE);
		}
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes by the row's id, then notifies the host with an empty id string.
				BookLogic.getInstance().deleteDrawLineByIndex(_id);
				if (onAdapterAction != null){
					onAdapterAction.swipeViewDeleteBook("");
				}

			}
		});
		holder.view_reader_book_note_front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.e("ReaderBookDrawLineCursorAdapter view_reader_book_note_front");
				if (mListener != null) {
					// The id string must parse as a long, or Long.valueOf throws
					// NumberFormatException.
					mListener.selected(ReaderBookDrawLineCursorAdapter.this, Long.valueOf(_id), chapter, pageNo, percent, null);
				}
			}
		});
		// The span covers the whole highlighted text; a null color leaves the text unstyled.
		SpannableString msp = new SpannableString(highlightContent);
		if (highlightColor !=null) {
			// Colors are matched as exact rgba strings, so any difference in spacing or value
			// falls through to the last branch.
			if (highlightColor.equals("rgba(255,222,0,0.3)")) {
				//黄色
				msp.setSpan(new BackgroundColorSpan(Color.parseColor("#76ffde00")),0,highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (highlightColor.equals("rgba(82,209,246,0.3)")) {
				//蓝色
				msp.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")),0,highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (highlightColor.equals("rgba(255,121,249,0.3)")) {
				//紫色
				msp.setSpan(new BackgroundColorSpan(Color.parseColor("#76ff79f9")),0,highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (highlightColor.equals("rgba(199,237,108,0.3)")) {
				//绿色
				msp.setSpan(new BackgroundColorSpan(Color.parseColor("#76c7ed6c")),0,highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}  else {
				// Unrecognized colors get the same tint as the second branch.
				msp.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")),0,highlightContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		holder.highlightContent.setText(msp);
		
	}
	
	/**
	 * Holds the row's views plus the entry's id and position data used by the click listeners.
	 */
	private class ViewHolder {
		String _id;
		ImageView ImgV;
		TextView dateV;
		TextView chpaterV;
		TextView contentV;
		ImageView noteV;
		TextView highlightContent;
		int chapter;
		int pageNo;
		double percent;
		ImageView ivDelete;
		LinearLayout view_reader_book_note_front;
	}
	
}
