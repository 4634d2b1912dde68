/*
 * Binds paint rows from a cursor into list items with the paint image, a chapter or page label, a
 * date and a note marker. bindView reads each row through the column positions cached in
 * swapCursor. The image loads from a local file in the personal paint directory. When the row
 * names no file, it loads by sync id through SyncNotesPicasso. Deletion goes through BookLogic
 * keyed by book id and page number, then notifies the OnAdapterAction owner. Tapping a row passes
 * its id, chapter and page to the quick-menu listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookPaintCursorAdapter extends CursorAdapter {

    private OnAdapterAction onAdapterAction;
    private String mBookId;
    private BookInfo mInfo;
    /**
     * Raw book format. Only format 3 changes the labelling here.
     */
    private int mFormat = 0;
    private boolean isTrial;

    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;

     /**
      * Cached by swapCursor. Those found with getColumnIndex hold -1 when the cursor lacks the
      * column.
      */
     int _idIndex;
     int dateIndex;
     int noteIndex;
     int pageNoIndex;
     int chapterNameIndex;
     int chapterIndex;
     int paint_fileNameIndex;
     int syncId_Index;
     int syncStatus_Index;

    public ReaderBookPaintCursorAdapter(Context context, Cursor c, int flags, BookInfo info) {
        super(context, c, flags);
        mInfo = info;
        mBookId = mInfo.getBook_id();
        mFormat = mInfo.getFormat();
        isTrial = mInfo.getBookIsTrial();
    }

    public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
        this.onAdapterAction = onAdapterAction;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_paint_child, parent, false);
        holder.ImgV = (ImageView) view.findViewById(R.id.reader_quick_menu_paint_ImgV);
        holder.paintImgV = (ImageView) view.findViewById(R.id.reader_quick_menu_paint_paintImgV);
        holder.noteV = (ImageView) view.findViewById(R.id.reader_quick_menu_paint_noteV);
        holder.chpaterV = (TextView) view.findViewById(R.id.reader_quick_menu_paint_chapter_nameV);
        holder.dateV = (TextView) view.findViewById(R.id.reader_quick_menu_paint_dateV);
        holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        holder.view_reader_book_paint_front = (LinearLayout) view.findViewById(R.id.view_reader_book_paint_front);

        view.setTag(holder);
        return view;
    }

    /**
     * The id, date, name and note columns are required and throw if absent. A null cursor keeps
     * the earlier positions.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (null != newCursor) {
            // Get column index
            _idIndex = newCursor.getColumnIndexOrThrow(BookPaintTable._id);
            dateIndex = newCursor.getColumnIndexOrThrow("lastModifiedTime");
            chapterNameIndex = newCursor.getColumnIndexOrThrow("name");
            noteIndex = newCursor.getColumnIndexOrThrow("note");
            pageNoIndex = newCursor.getColumnIndex("pageNo");
            chapterIndex = newCursor.getColumnIndex("chapter");
            paint_fileNameIndex = newCursor.getColumnIndex("fileName");
            syncId_Index = newCursor.getColumnIndex("syncId");
            syncStatus_Index = newCursor.getColumnIndex("syncStatus");
        }
        return super.swapCursor(newCursor);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final String _id = cursor.getString(_idIndex);
        String strDate = cursor.getString(dateIndex);
        String chapterName = cursor.getString(chapterNameIndex);
        String content = cursor.getString(noteIndex);
        int pageNo = cursor.getInt(pageNoIndex);
        String syncId = cursor.getString(syncId_Index);
        String syncStatus = cursor.getString(syncStatus_Index);

        // Page and chapter go into the holder because the delete and tap handlers read them from
        // there when clicked.
        viewHolder.chapter = cursor.getInt(chapterIndex);
        viewHolder.pageNo = pageNo;

        // Format 3 shows a page label instead of the chapter name, e.g. pageNo 3 gives 第3頁.
        if (mFormat == 3) {
            chapterName = "第" + pageNo + "頁";
        }

        // Only the paint image view is cleared and loaded on bind. ImgV is left as the layout set
        // it.
        viewHolder.paintImgV.setImageBitmap(null);

        String paint_fileName = cursor.getString(paint_fileNameIndex);
        final String finalPaint_fileName = paint_fileName;
        // An empty file name loads by sync id, but only when the row has a sync id and its
        // syncStatus is not "0". Otherwise the view stays cleared. The paint directory is joined
        // directly to the file name, so it must end with a separator.
        if (paint_fileName == null || "".equals(paint_fileName)) {
            if (!"0".equals(syncStatus) && syncId != null && !"".equals(syncId)) {
                SyncNotesPicasso.getInstance().loadAndSaveImage(syncId, BookDBManager.SyncNoteType.BookTuYa, viewHolder.paintImgV);
            }
        } else {
            String path = PersonalLogic.getInstance().getPersonalBookPaintDir();
            String imagePath = "file://" + path + finalPaint_fileName;
            SyncNotesPicasso.getInstance().loadFile(imagePath, viewHolder.paintImgV, true);
        }

        // Seconds are scaled to milliseconds. A null or unparsable value leaves 0.
        long date = 0;
        try {
            date = Long.parseLong(strDate) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        viewHolder.chpaterV.setText(chapterName);
        viewHolder.dateV.setText(StringUtil.getStrTime2(date, "MM/dd"));

        // The note text itself isn't shown. A non-empty note only makes the marker icon visible,
        // and an empty one hides it again on recycled rows.
        if (content == null || "".equals(content)) {
            viewHolder.noteV.setVisibility(View.GONE);
        } else {
            viewHolder.noteV.setVisibility(View.VISIBLE);
        }

        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by book and page, reading viewHolder.pageNo at click time. The file name
                // is the one captured when this row was bound.
                BookLogic.getInstance().deletePaintByIndex(mBookId, viewHolder.pageNo, finalPaint_fileName);
                if (onAdapterAction != null) {
                    onAdapterAction.swipeViewDeleteBook("");
                }
            }
        });

        viewHolder.view_reader_book_paint_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Percent is always 0 for paint entries. _id must parse as a long.
                    mListener.selected(ReaderBookPaintCursorAdapter.this, Long.valueOf(_id), viewHolder.chapter, viewHolder.pageNo, 0d, null);
                }
            }
        });
    }

    /**
     * Child views plus the page and chapter of the row last bound into them.
     */
    private class ViewHolder {
        ImageView ImgV, paintImgV;
        TextView chpaterV, dateV;
        ImageView noteV, ivDelete;
        LinearLayout view_reader_book_paint_front;
        int pageNo;
        int chapter;
    }
}
