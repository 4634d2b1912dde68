/*
 * Binds memo rows from a cursor into list items with an optional image, a chapter or page label, a
 * date and note text. swapCursor caches the column positions that bindView reads, so it must run
 * for each new cursor before binding. The memo image comes from a local file named in the row.
 * When that name is empty, it comes from SyncNotesPicasso using the row's sync id. Each row's
 * delete button removes the memo through BookLogic and notifies the OnAdapterAction owner. Tapping
 * the front area passes the memo id, chapter and page to the quick-menu listener with a percent of
 * zero.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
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
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

public class ReaderBookMemoCursorAdapter extends CursorAdapter {

    private OnAdapterAction onAdapterAction;
    private String mBookId;
    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;
    /**
     * Raw book format. Only format 3 changes how rows are labelled.
     */
    private int mFormat;

     /**
      * Cached by swapCursor. Those taken with getColumnIndex hold -1 when the column is absent.
      */
     int _idIndex;
     int dateIndex;
     int noteIndex;
     int chapterNameIndex;
     int pageNoIndex;
     int chapterIndex;
     int memo_fileNameIndex;
     int syncId_Index;
     int syncStatus_Index;

    public ReaderBookMemoCursorAdapter(Context context, Cursor c, int flags, BookInfo info) {
        super(context, c, flags);
        mBookId = info.getBook_id();
        mFormat = info.getFormat();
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
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_note_child, parent, false);
        holder.ImgV = (ImageView) view.findViewById(R.id.reader_quick_menu_note_ImgV);
        holder.noteV = (ImageView) view.findViewById(R.id.reader_quick_menu_note_noteV);
        holder.chpaterV = (TextView) view.findViewById(R.id.reader_quick_menu_note_chapter_nameV);
        holder.contentV = (TextView) view.findViewById(R.id.reader_quick_menu_note_contentV);
        holder.dateV = (TextView) view.findViewById(R.id.reader_quick_menu_note_dateV);
        holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        holder.view_reader_book_note_front = (LinearLayout) view.findViewById(R.id.view_reader_book_note_front);

        view.setTag(holder);
        return view;
    }

    /**
     * The id, date, name and note columns are required and throw IllegalArgumentException if
     * missing. A null cursor keeps the previous positions.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (null != newCursor) {
            // Get column index
            _idIndex = newCursor.getColumnIndexOrThrow(BookMemoTable._id);
            dateIndex = newCursor.getColumnIndexOrThrow("lastModifiedTime");
            chapterNameIndex = newCursor.getColumnIndexOrThrow("name");
            noteIndex = newCursor.getColumnIndexOrThrow("note");
            chapterIndex = newCursor.getColumnIndex("chapter");
            pageNoIndex = newCursor.getColumnIndex("pageNo");
            memo_fileNameIndex = newCursor.getColumnIndex("fileName");
            syncId_Index = newCursor.getColumnIndex("syncId");
            syncStatus_Index = newCursor.getColumnIndex("syncStatus");
        }
        return super.swapCursor(newCursor);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        String _id = cursor.getString(_idIndex);
        String strDate = cursor.getString(dateIndex);
        String chapterName = cursor.getString(chapterNameIndex);
        String content = cursor.getString(noteIndex);
        final int pageNo = cursor.getInt(pageNoIndex);
        final int chapter = cursor.getInt(chapterIndex);
        String syncId = cursor.getString(syncId_Index);
        String syncStatus = cursor.getString(syncStatus_Index);
        final String finalMemo_fileName = cursor.getString(memo_fileNameIndex);

        // Cleared first so a recycled row shows no earlier image when neither branch below loads
        // one.
        viewHolder.ImgV.setImageBitmap(null);

        // With no local file name, the image is fetched by sync id only when the row has one and
        // its syncStatus is not "0"; otherwise the image stays empty. With a file name, the memo
        // directory is joined directly to it, so that directory string has to end with a
        // separator.
        if (finalMemo_fileName == null || "".equals(finalMemo_fileName)) {
            if (!"0".equals(syncStatus) && syncId != null && !"".equals(syncId)) {
                SyncNotesPicasso.getInstance().loadAndSaveImage(syncId, BookDBManager.SyncNoteType.BookMemo, viewHolder.ImgV);
            }
        } else {
            String path = PersonalLogic.getInstance().getPersonalBookMemoDir();
            String imagePath = "file://" + path + finalMemo_fileName;
            SyncNotesPicasso.getInstance().loadFile(imagePath, viewHolder.ImgV, true);
        }

        viewHolder.chapter = chapter;
        viewHolder.pageNo = pageNo;

        // Format 3 labels rows by page instead of the stored chapter name, e.g. pageNo 8 shows
        // 第8頁.
        if (mFormat == 3) {
            chapterName = "第" + pageNo + "頁";
        }

        Log.e("", "BookMemo chapterName=" + chapterName + ", pageNo=" + pageNo);

        // The time is stored in seconds and scaled to milliseconds. A null or unparsable value
        // leaves 0, which is still shown as MM/dd.
        long date = 0;
        try {
            date = Long.parseLong(strDate) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        viewHolder._id = _id;
        viewHolder.chpaterV.setText(chapterName);
        viewHolder.dateV.setText(StringUtil.getStrTime2(date, "MM/dd"));

        // An empty or null note hides both the note icon and the text. A non-empty note makes both
        // visible again.
        if (content == null || "".equals(content)) {
            viewHolder.noteV.setVisibility(View.GONE);
            viewHolder.contentV.setVisibility(View.GONE);
        } else {
            viewHolder.noteV.setVisibility(View.VISIBLE);
            viewHolder.contentV.setVisibility(View.VISIBLE);
            viewHolder.contentV.setText(content);
        }

        // The handler captures this row's id and file name. It is rebuilt on every bind because
        // the view may be recycled for another row.
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookLogic.getInstance().deleteMemoByIndex(_id, mBookId, finalMemo_fileName);
                if (onAdapterAction != null) {
                    onAdapterAction.swipeViewDeleteBook("");
                }
            }
        });

        viewHolder.view_reader_book_note_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("ReaderBookMemoCursorAdapter view_reader_book_note_front");
                if (mListener != null) {
                    // Percent is always 0 for memos. _id must parse as a long, or Long.valueOf
                    // throws.
                    mListener.selected(ReaderBookMemoCursorAdapter.this, Long.valueOf(_id), chapter, pageNo, 0d, null);
                }
            }
        });
    }

    /**
     * Holds the child views. _id, pageNo and chapter are stored on each bind, while the click
     * handlers use the locals they captured.
     */
    private class ViewHolder {
        ImageView ImgV;
        TextView chpaterV, dateV, contentV;
        ImageView noteV, ivDelete;
        LinearLayout view_reader_book_note_front;
        String _id;
        int pageNo;
        int chapter;
    }
}
