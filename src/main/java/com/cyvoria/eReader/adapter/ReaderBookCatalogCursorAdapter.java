/*
 * Lists a book's chapters, each with a download progress bar and a marker on the chapter being
 * read, and reports row taps to the quick-menu listener. On the first cursor swap it searches for
 * the row whose chapter matches the listener's current chapter. The first newView call then
 * scrolls the parent ListView toward that row and clears the first-load flag. Touches on every row
 * go through one GestureDetector, and onTouch remembers the touched row so onSingleTapUp can read
 * its holder. The listener must be set before the first cursor arrives, or no target row is found.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookCatalogCursorAdapter extends CursorAdapter implements View.OnTouchListener, GestureDetector.OnGestureListener {
	
	/**
	 * True until the first row view is inflated; both the chapter search in swapCursor and the
	 * initial scroll depend on it.
	 */
	private boolean isInit;
	/**
	 * Cursor row of the chapter being read, or -1 when none was found.
	 */
	private int chapterPosition = -1;
	private GestureDetector detector;
	private LinearLayout touchView;
	
	public ReaderBookCatalogCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		detector = new GestureDetector(context, this);
		isInit = true;
	}
	
	private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
	public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(context).inflate(R.layout.view_reader_book_catalog_child, parent, false);
		holder.chpaterV = (TextView) convertView.findViewById(R.id.reader_quick_menu_catalog_chapter_nameV);
		holder.progressV = (ProgressBar) convertView.findViewById(R.id.reader_quick_menu_catalog_progressV);
		holder.readingV = (ImageView) convertView.findViewById(R.id.reader_quick_menu_catalog_readingV);
		convertView.setOnTouchListener(this);
		convertView.setTag(holder);
		
		// on first inflate, scroll to the chapter currently being read
		if(isInit) {
			isInit = false;
			// Scrolls to two rows past the recorded position; a match on row 0 does not scroll.
			// The parent is cast to ListView, so the adapter must back a ListView.
			if(chapterPosition > 0)
				((ListView)parent).smoothScrollToPosition(chapterPosition + 2);
		}
		
		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		int totalNum = cursor.getInt(cursor.getColumnIndexOrThrow("totalNum"));
		int downloadedNum = cursor.getInt(cursor.getColumnIndexOrThrow("downloadedNum"));
		int allDownloadProgress = cursor.getInt(cursor.getColumnIndexOrThrow("allDownloadProgress"));
		
		// Percent of the chapter's parts downloaded: 3 of 4 gives 75. A zero total yields 0 and
		// avoids dividing by zero.
		int progress = totalNum > 0 ? downloadedNum * 100 / totalNum : 0;
		
		holder._id = _id;
		holder.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
		holder.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
		
		holder.chpaterV.setText(name.trim());
		if (progress >= 100){
			holder.progressV.setVisibility(View.INVISIBLE);
		} else{
			holder.progressV.setVisibility(View.VISIBLE);
			// The bar value is the summed progress divided by the part count, so 300 over 4 parts
			// gives 75.
			holder.progressV.setProgress(totalNum > 0 ? allDownloadProgress/totalNum : 0);
		}
		
		// Without a listener, the marker keeps whatever visibility the recycled view had.
		if(mListener != null) {
			int chapter = mListener.getNowChapter(this);
			if(holder.chapter == chapter) {
				holder.readingV.setVisibility(View.VISIBLE);
			} else {
				holder.readingV.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private class ViewHolder {
		long _id;
		int chapter;
		int pageNo;
		TextView chpaterV;
		ProgressBar progressV;
		ImageView readingV;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The row root must be a LinearLayout; returning true consumes every touch so the detector
		// sees the whole gesture.
		touchView = (LinearLayout)v;
		detector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ViewHolder holder = (ViewHolder) touchView.getTag();
		if (mListener != null) {
			// Reports the tapped row's id, chapter and page, with a zero percent and no extra
			// object.
			mListener.selected(this, holder._id, holder.chapter, holder.pageNo, 0, null);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(e2.getX() - e1.getX() > 50) {
			
		} else if(e2.getX() - e1.getX() < -50) {
			
		}
		return true;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// on first load, remember the row of the chapter currently being read
		if(isInit) {
			int nowChapter = mListener != null ? mListener.getNowChapter(this) : -1;
			if(nowChapter > 0) {
				if(newCursor != null) {
					// The scan stops at the first row with a matching chapter, then rewinds the
					// cursor to its first row before the superclass takes it.
					if(newCursor.moveToFirst()) {
						do {
							int chapter = newCursor.getInt(newCursor.getColumnIndexOrThrow("chapter"));
							if(chapter ==  nowChapter) {
								chapterPosition = newCursor.getPosition();
								break;
							}
						} while(newCursor.moveToNext());
					}
					newCursor.moveToFirst();
				}
			}
		}
		
		return super.swapCursor(newCursor);
	}

	
}
