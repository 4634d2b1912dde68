/*
 * Lists a book's EPUB chapters from a cursor and marks the chapter being read. While isInit is
 * still true, swapCursor caches the column indexes and searches the rows for the title the
 * listener reports as current. The first newView then scrolls the list near that row. Each row's
 * touches go through a GestureDetector. A single tap either selects the chapter or opens a link
 * built from the row's file path and tag. Set the listener before the first swapCursor, and call
 * swapCursor before any row is bound, or the search and indexes are skipped.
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
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class CpReaderBookCatalogCursorAdapter extends CursorAdapter implements View.OnTouchListener,
        GestureDetector.OnGestureListener {
    /**
     * Row of the current chapter, found in swapCursor; it stays -1 when there is no match. The
     * scroll only runs when it is above 0, so a match on row 0 never scrolls.
     */
    private int chapterPosition = -1;
    /**
     * The row that received the latest touch; onSingleTapUp reads its tag to know which chapter
     * was tapped.
     */
    private LinearLayout touchView;
    private ReaderQuickMenuView.CpReaderQuickMenuAdapterListener mListener;
    /**
     * Stays true from construction until the first newView. Only while it is true does swapCursor
     * cache indexes and search for the current chapter.
     */
    private boolean isInit;

    private int indexId;
    private int indexSort;
    private int indexFilePath;
    private int indexFilePathTag;
    private int indexChapterTitle;

    private GestureDetector detector;

    public CpReaderBookCatalogCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // The adapter is its own gesture listener, so the detector's callbacks below handle every
        // row touch.
        detector = new GestureDetector(context, this);
        isInit = true;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.CpReaderQuickMenuAdapterListener listener) {
        mListener = listener;
    }

    // 实例化View
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        // 依赖的布局文件，并且使得AdapterView为parent，root为false
        View v = LayoutInflater.from(context).inflate(R.layout.view_reader_book_catalog_child, parent, false);
        vh.chpaterV = (TextView) v.findViewById(R.id.reader_quick_menu_catalog_chapter_nameV);
        vh.progressV = (ProgressBar) v.findViewById(R.id.reader_quick_menu_catalog_progressV);
        vh.readingV = (ImageView) v.findViewById(R.id.reader_quick_menu_catalog_readingV);
        v.setOnTouchListener(this);
        v.setTag(vh);

        // The scroll runs once, on the first row view created. The parent must be a ListView.
        // Example: a match at row 10 scrolls to position 12.
        if (isInit) {
            isInit = false;
            if (chapterPosition > 0) {
                // 滚动至上次阅读chatper
                ((ListView) parent).smoothScrollToPosition(chapterPosition + 2);
            }
        }

        return v;
    }

    private class ViewHolder {
        TextView chpaterV;
        ProgressBar progressV;
        String chapterName;
        long _id;
        ImageView readingV;
        int chapter;
        int pageNo;
        String filePath;
        String filePathTag;
    }

    // 绑定数据
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored as the tag in newView; only its fields change on each bind.
        ViewHolder vh = (ViewHolder) view.getTag();
        long _id = cursor.getLong(indexId);
        String chapterTitle = cursor.getString(indexChapterTitle);
        // The title is trimmed only for display; chapterName keeps the raw text, which is compared
        // with the current chapter and sent on selection.
        vh.chpaterV.setText(chapterTitle.trim());
        vh._id = _id;
        vh.chapter = cursor.getInt(indexSort);
        String filePath = cursor.getString(indexFilePath);
        String filePathTag = cursor.getString(indexFilePathTag);

        vh.chapterName = chapterTitle;
        vh.filePath = filePath;
        vh.filePathTag = filePathTag;

        // 进度无效
        vh.progressV.setVisibility(View.INVISIBLE);

        // 判断是否是阅读中章节
        if (mListener != null) {
            // The current chapter is asked for on every bind and compared exactly. With no
            // listener, readingV keeps whatever visibility the recycled row had.
            String nowChapter = mListener.getNowChapter(this);
            if (vh.chapterName.equals(nowChapter)) {
                vh.readingV.setVisibility(View.VISIBLE);
            } else {
                vh.readingV.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the row, so the gesture detector alone decides
        // what counts as a tap.
        touchView = (LinearLayout) v;
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        e2.getX();
        e1.getX();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (isInit) {
            if (newCursor != null) {
                indexId = newCursor.getColumnIndexOrThrow(EPubChapterListTable._id);
                // The "id" column is kept as the chapter order number and passed to the listener
                // as the chapter argument on selection.
                indexSort = newCursor.getColumnIndexOrThrow("id");
                indexChapterTitle = newCursor.getColumnIndexOrThrow("chapterTitle");
                indexFilePath = newCursor.getColumnIndexOrThrow("filePath");
                indexFilePathTag = newCursor.getColumnIndexOrThrow("filePathTag");

            }

            // Without a listener the current chapter stays empty, and the search below is skipped.
            String nowChapter = "";
            if (mListener != null) {
                nowChapter = mListener.getNowChapter(this);
            }

            if (!nowChapter.equals("")) {
                if (newCursor != null && newCursor.moveToFirst()) {
                    // Linear search from the first row. It stops at the first matching title, or
                    // when moveToNext fails at the end, leaving chapterPosition unchanged.
                    for (; ; ) {
                        if (nowChapter.equals(newCursor.getString(newCursor.getColumnIndexOrThrow("chapterTitle")))) {
                            chapterPosition = newCursor.getPosition();
                            break;
                        } else {
                            if (!newCursor.moveToNext()) {
                                break;
                            }
                        }
                    }

                    // The search moved the cursor, so it is rewound to the first row before being
                    // handed to the base class.
                    newCursor.moveToFirst();
                }
            }
        }

        return super.swapCursor(newCursor);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Uses the row recorded by onTouch; onTouch always runs first for the same gesture.
        ViewHolder vh = (ViewHolder) touchView.getTag();
        if (mListener != null) {
            // A null or empty tag selects the chapter at page 0 and percent 0.0. Otherwise
            // filePath and filePathTag are joined with no separator and opened as a link.
            if (vh.filePathTag == null || vh.filePathTag.length() == 0) {
                mListener.selected(this, vh._id, vh.chapter, 0, 0.0, vh.chapterName);
            } else {
                mListener.openLink(vh.filePath + vh.filePathTag);
            }
        }

        return true;
    }
}
