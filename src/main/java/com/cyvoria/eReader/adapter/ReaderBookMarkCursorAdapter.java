/*
 * Binds bookmark rows from a database cursor into list items that show a page thumbnail, a chapter
 * or page label, a date and an in-chapter percentage. swapCursor caches the column positions that
 * bindView reads for every row, so each new cursor has to pass through swapCursor before rows are
 * bound. The book's format decides three things: the label text, whether a thumbnail loads and
 * from which extracted file, and whether the image view is hidden. Each row has a delete button
 * and a front area. The delete button removes the mark through BookLogic and tells the
 * OnAdapterAction owner. The front area hands the mark's id, chapter, page and percent to the
 * quick-menu listener.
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
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.io.File;

public class ReaderBookMarkCursorAdapter extends CursorAdapter {

    private OnAdapterAction onAdapterAction;
    private String mBookId;
    private BookInfo mInfo;
    /**
     * Starts as the book's raw format and is narrowed in the constructor. Formats other than 0, 7,
     * 3 and 5 keep their raw value.
     */
    private int format;
    private boolean isTrial;

    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;

    private static final int Format_PDF = 1;
    private static final int Format_EPUB = 2;

    /**
     * Name of the media folder inside the extracted book, used only for format 6 thumbnails. While
     * it is null, no per-page PNG path is built.
     */
    private String mEpubMediaDir;

     /**
      * Column positions cached by swapCursor. Those found with getColumnIndex hold -1 when the
      * cursor lacks that column.
      */
     int _idIndex;
     int dateIndex;
     int chapterNameIndex;
     int pageNoIndex;
     int chapterIndex;
     int percentIndex;
     int percentInChapterIndex;

    public ReaderBookMarkCursorAdapter(Context context, Cursor c, int flags, BookInfo info) {
        super(context, c, flags);
        mInfo = info;
        mBookId = info.getBook_id();

        format = mInfo.getFormat();
        isTrial = mInfo.getBookIsTrial();

        // Collapse the book format into the two kinds this list distinguishes
        switch (format) {
            // Raw 0 and 7 become Format_EPUB (2), and raw 3 and 5 become Format_PDF (1). bindView
            // uses this collapsed value only to decide whether to hide the thumbnail. Its other
            // branches read the raw format from mInfo.
            case 0:
            case 7: {
                format = Format_EPUB;
            }
            break;
            case 3:
            case 5: {
                format = Format_PDF;
            }
            break;
        }
    }

    public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
        this.onAdapterAction = onAdapterAction;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener) {
        mListener = listener;
    }

    public void setEpubMediaDir(String mediaDir) {
        mEpubMediaDir = mediaDir;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Stores the child views in a ViewHolder tag so that bindView can refill recycled rows
        // without looking the views up again.
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_mark_child, parent, false);
        holder.ImgV = (ImageView) view.findViewById(R.id.reader_quick_menu_mark_ImgV);
        holder.chpaterV = (TextView) view.findViewById(R.id.reader_quick_menu_mark_chapter_nameV);
        holder.dateV = (TextView) view.findViewById(R.id.reader_quick_menu_mark_dateV);
        holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        holder.view_reader_book_mark_front = (LinearLayout) view.findViewById(R.id.view_reader_book_mark_child_Layout);
        holder.percentInChapterTV= (TextView) view.findViewById(R.id.reader_quick_menu_mark_chapter_percent);
        view.setTag(holder);


        return view;
    }

    /**
     * Caches column positions before handing the cursor to CursorAdapter, so bindView can read by
     * index. The id, date and name columns are required and throw if missing. A null cursor leaves
     * the previous positions in place.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (null != newCursor) {
            // Get column index
            _idIndex = newCursor.getColumnIndexOrThrow(BookMarkTable._id);
            dateIndex = newCursor.getColumnIndexOrThrow("lastModifiedTime");
            chapterNameIndex = newCursor.getColumnIndexOrThrow("name");
            pageNoIndex = newCursor.getColumnIndex("pageNo");
            chapterIndex = newCursor.getColumnIndex("chapter");
            percentIndex = newCursor.getColumnIndex("percent");
            percentInChapterIndex = newCursor.getColumnIndex("percentInChapter");
        }
        return super.swapCursor(newCursor);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final String _id = cursor.getString(_idIndex);
        String strDate = cursor.getString(dateIndex);
        int pageNo = cursor.getInt(pageNoIndex);
        String chapterName = cursor.getString(chapterNameIndex);
        viewHolder.chapter = cursor.getInt(chapterIndex);
        viewHolder.pageNo = pageNo;
        // Both percent and percentInChapter read the same in-chapter column. percent is the value
        // a tap passes to the listener.
        viewHolder.percent = cursor.getDouble(percentInChapterIndex);
        final double percentInChapter = cursor.getDouble(percentInChapterIndex);

        // pageIndex is the zero-based page used for image file names. Raw formats 3, 5 and 2
        // subtract one, and others keep pageNo. Formats 3 and 2 also replace the chapter name with
        // a page label, e.g. pageNo 12 shows 第12頁.
        int pageIndex = pageNo;

        if (mInfo.getFormat() == 3) {
            pageIndex = pageNo - 1;
            chapterName = "第" + pageNo + "頁";
        }
        else if (mInfo.getFormat() == 5) {
            pageIndex = pageNo - 1;
        }
        else if (mInfo.getFormat() == 2) {
            pageIndex = pageNo - 1;
            chapterName = "第" + pageNo + "頁";
        }

        String imagePath = "";
        String image = "";

        // Format 2 builds no path and loads nothing. Format 6 first tries
        // extractDir/mediaDir/page_N.png and falls back to the zero-padded name. With a null media
        // dir, the path stays empty. Other formats go straight to the padded name: raw format 3
        // with pageNo 5 gives pageIndex 4 and the file 004.
        if (mInfo.getFormat() != 2) {
            if (mInfo.getFormat() == 6) {
                String dirPath = BookLogic.getInstance().getBookExtractDirPath(mBookId, isTrial);
                if (mEpubMediaDir != null) {
                    imagePath = dirPath + "/" + mEpubMediaDir + "/page_" + pageNo + ".png";
                }

                if (!"".equals(imagePath)) {

                    File file = new File(imagePath);
                    if (file.exists()) {
                        imagePath = "file://" + imagePath;
                    } else {
                        image = String.format("%1$03d", pageIndex);
                        imagePath = "file://" + dirPath + "/" + image;
                    }
                }
            } else {
                image = String.format("%1$03d", pageIndex);
                imagePath = "file://" + BookLogic.getInstance().getBookExtractDirPath(mBookId, isTrial) + "/" + image;
            }
        }

        if (mInfo.getFormat() != 2) {
            // The old bitmap is cleared first so that a recycled row doesn't keep the previous
            // mark's page while the new one loads.
            viewHolder.ImgV.setImageBitmap(null);
            ShePicasso.getInstance().load(imagePath).skipMemoryCache().fit().centerInside().into(viewHolder.ImgV);
        }



        // The stored time is in seconds and is scaled to milliseconds. An unparsable or null value
        // leaves date at 0, which is still formatted as MM/dd.
        long date = 0;
        try {
            date = Long.parseLong(strDate) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        viewHolder._id = _id;
        viewHolder.chpaterV.setText(chapterName);
        viewHolder.dateV.setText(StringUtil.getStrTime2(date, "MM/dd"));
        // A negative in-chapter percent hides the label. Otherwise the label shows one decimal
        // place, e.g. 42.0 shows 42.0%.
        if (percentInChapter >= 0) {
            viewHolder.percentInChapterTV.setText(String.format("%.01f", percentInChapter) + "%");
            viewHolder.percentInChapterTV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.percentInChapterTV.setVisibility(View.GONE);
        }

        // This only ever hides the view. Because format is fixed for the adapter, every row it
        // binds gets the same state.
        if (format == Format_EPUB) {
            viewHolder.ImgV.setVisibility(View.GONE);
        }

        // Listeners are reattached on each bind because rows are recycled. The closure captures
        // this row's _id.
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookLogic.getInstance().deleteMarkByIndex(_id);
                if (onAdapterAction != null) {
                    onAdapterAction.swipeViewDeleteBook("");
                }
            }
        });

        viewHolder.view_reader_book_mark_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Chapter, page and percent are read from the holder at tap time, when they
                    // hold the values of the row currently shown. _id must parse as a long, or
                    // Long.valueOf throws.
                    mListener.selected(ReaderBookMarkCursorAdapter.this, Long.valueOf(_id), viewHolder.chapter, viewHolder.pageNo, viewHolder.percent, null);
                }
            }
        });
    }

    /**
     * Per-row cache of child views plus the values that the tap handler sends.
     */
    static class ViewHolder {
        ImageView ImgV;
        TextView chpaterV, dateV,percentInChapterTV;
        ImageView ivDelete;
        LinearLayout view_reader_book_mark_front;
        String _id;
        int pageNo;
        int chapter;
        double percent;
    }
}
