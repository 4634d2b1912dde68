/*
 * Lists a series book's chapters in a RecyclerView, with one header row at position 0 ahead of the
 * cursor rows. The header shows a loading spinner, a file size and a catalogue icon; its views are
 * kept in adapter fields so setChapterLoading and setBookFileSize can change them after binding.
 * Each chapter row reads its cursor columns through indices set in swapCursor. It uses the
 * BookInfo loaded by updateBookInfo to pick its cover, its reading marker and what a tap does.
 * updateBookInfo must run before chapter rows bind, because those rows read bookInfo without a
 * null check.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.books.ChapterOperationCallbackInterface;

public class SeriesBookInfoChapterCursorAdapter extends CursorRecyclerViewAdapter<SeriesBookInfoChapterCursorAdapter.ViewHolder> {

    /**
     * View types: the header only at position 0, chapter items everywhere else.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Set through setHasPDFChapterCover; picks between a cover with the title above it and a
     * title-only layout for every row.
     */
    private boolean hasPDFChapterCover = false;
    /**
     * Chapter number from the book's reading progress; -1 when no BookInfo was found.
     */
    private int rateChapter = -1;
    /**
     * Kept so a header bound after setChapterLoading shows the same spinner state.
     */
    private boolean isLoadingChapter = false;
    private BookInfo bookInfo;

    /**
     * Views of the most recently bound header; null until the header is first bound.
     */
    private ProgressBar pgLoading;
    private TextView txFileSize;
    private ImageView catalogue;

    /**
     * Column positions resolved in swapCursor.
     */
    int chapterIdIndex;
    int chapterIndex;
    int nameIndex;
    int pdfImgIndex;
    int isDownloadedIndex;
    int pageNoIndex;
    int totalNumIndex;
    int downloadedNumIndex;
    int allDownloadProgressIndex;
    private String pkgId;
    private BookLogic.BookSelfType bookSelfType;

    /**
     * When true, the header hides the file size and setBookFileSize writes nothing.
     */
    private boolean isEnableMultiFormat;
    private ChapterOperationCallbackInterface callback;
    private Activity activity;

    public SeriesBookInfoChapterCursorAdapter(Activity activity, ChapterOperationCallbackInterface callback, Cursor c, boolean isEnableMultiFormat, BookLogic.BookSelfType bookSelfType, String pkgId) {
        super(activity, c);
        this.activity = activity;
        this.callback = callback;
        this.pkgId = pkgId;
        this.isEnableMultiFormat = isEnableMultiFormat;
        this.bookSelfType = bookSelfType;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(isPositionHeader(position)) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            // Storing the header's views lets later setter calls reach them without a rebind.
            pgLoading = vh.pgLoading;
            txFileSize = vh.txFileSize;
            catalogue = vh.catalogue;

            pgLoading.setVisibility(isLoadingChapter?View.VISIBLE:View.INVISIBLE);
            txFileSize.setVisibility(isEnableMultiFormat?View.INVISIBLE:View.VISIBLE);
            catalogue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check matters because the header can bind before updateBookInfo has
                    // loaded a book.
                    if (bookInfo != null) {
                        SyncDataLogic.getInstance().syncBookInfo(bookInfo.getBook_id(), true, true);
                    }
                }
            });
        }else {
            // Position 0 is the header, so cursor row n sits at adapter position n+1; for example,
            // position 3 binds row 2.
            super.onBindViewHolder(holder,position - 1);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

        int chapter = cursor.getInt(chapterIndex);
        final String chapterId = cursor.getString(chapterIdIndex);
        final String chapterTitle = cursor.getString(nameIndex);
        String pdfImg = cursor.getString(pdfImgIndex);

        ItemViewHolder vh = (ItemViewHolder) holder;
        vh.chapterTitleUp.setText(chapterTitle);
        vh.chapterTitleMid.setText(chapterTitle);

        // A row with its own cover loads it, with the default chapter image as placeholder and as
        // the image on failure.
        if(pdfImg != null && pdfImg.length() > 0) {
            Glide.with(getContext()).load(pdfImg).placeholder(R.drawable.def_chapter).fallback(R.drawable.def_chapter).error(R.drawable.def_chapter).into(vh.chapterCover);
        } else {
            // With no cover of its own, the default image is loaded only when covers are shown and
            // the holder was last bound to a different book or to a row without a cover; otherwise
            // the image already in the view is left in place.
            if(hasPDFChapterCover
                    && (vh.bookId == null || vh.bookId.length() <= 0
                        || !vh.bookId.equals(bookInfo.getBook_id())
                        || vh.pdfImg == null
                        || vh.pdfImg.equalsIgnoreCase("null")))
                Glide.with(getContext()).load(R.drawable.def_chapter).into(vh.chapterCover);
        }

        vh.chapter = chapter;
        vh.chapterId = chapterId;

        if (hasPDFChapterCover) {
            vh.coverContainer.setVisibility(View.VISIBLE);
            vh.chapterTitleMid.setVisibility(View.GONE);
            vh.chapterTitleUp.setVisibility(View.VISIBLE);
        } else {
            vh.coverContainer.setVisibility(View.GONE);
            vh.chapterTitleMid.setVisibility(View.VISIBLE);
            vh.chapterTitleUp.setVisibility(View.GONE);
        }

        // Only the chapter matching the book's reading progress shows the marker; INVISIBLE keeps
        // its space in the layout.
        if(rateChapter == chapter) {
            vh.read_progress.setVisibility(View.VISIBLE);
        } else {
            vh.read_progress.setVisibility(View.INVISIBLE);
        }

        // Both cases need a PDF book: any shelf but Buy with a rented package and a book that is
        // not fiction, or the Recommend_Book shelf for a user not on trial. The single | evaluates
        // both clauses.
        final boolean canReadChapter =
                // 月租的PDF電子書(不含動話本)
                (bookSelfType != BookLogic.BookSelfType.Buy && BookLogic.getInstance().BookFormatIsPDF(bookInfo) && PersonalLogic.getInstance().isThisPackageRent(pkgId) && !BookShelfLogic.isFictionBook(bookInfo.getBook_id()))
                // 線上選書
                | (bookSelfType == BookLogic.BookSelfType.Recommend_Book && BookLogic.getInstance().BookFormatIsPDF(bookInfo) && !PersonalLogic.getInstance().isTrialUser());
        vh.readChapter.setVisibility(canReadChapter ? View.VISIBLE : View.INVISIBLE);

        // Remembering the book and cover lets the next bind of this holder tell whether its image
        // is stale.
        vh.bookId = bookInfo.getBook_id();
        vh.pdfImg = pdfImg;

        // A downloaded book opens at the tapped chapter, or with -1 when the tapped chapter is the
        // one in reading progress. Otherwise only a readable chapter opens, and only when the host
        // is SeriesBookInfoActivityV5; in any other case the tap does nothing.
        vh.mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bookInfo != null && callback != null) {
                    if(callback.isBookDownloaded(bookInfo)) {
                        callback.startOpenBookByChapter(bookInfo,rateChapter==chapter?-1:chapter,chapterTitle);
                    } else {
                        if (canReadChapter && activity instanceof SeriesBookInfoActivityV5) {
                            ((SeriesBookInfoActivityV5) activity).openBookChapter(bookInfo, chapter, chapterId, chapterTitle, pkgId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        // Any view type other than these two returns null; getItemViewType only yields these two.
        if(viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series_bookinfo_chatper_header_v5, parent, false);
            vh = new HeaderViewHolder(view);
        } else if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series_bookinfo_chapter_content_v5, parent, false);
            vh = new ItemViewHolder(view);
        }
        return vh;

    }

    @Override
    public int getItemCount() {
        // The header adds one to the cursor's row count.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public void updateBookInfo(String bookID, String pkgId) {
        // rateChapter is refreshed together with the book; a missing book resets it to -1.
        bookInfo = BookLogic.getInstance().getBookInfo(bookID, pkgId);
        if(bookInfo != null) {
            rateChapter = bookInfo.getRateChapter();
        } else {
            rateChapter = -1;
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, before the
        // swap reaches the base class.
        if (cursor != null) {
            chapterIdIndex = cursor.getColumnIndexOrThrow("chapterId");
            chapterIndex = cursor.getColumnIndexOrThrow("chapter");
            nameIndex = cursor.getColumnIndexOrThrow("name");
            pdfImgIndex = cursor.getColumnIndexOrThrow("pdfImg");
            isDownloadedIndex = cursor.getColumnIndexOrThrow("isDownloaded");
            pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
            totalNumIndex = cursor.getColumnIndexOrThrow("totalNum");
            downloadedNumIndex = cursor.getColumnIndexOrThrow("downloadedNum");
            allDownloadProgressIndex = cursor.getColumnIndexOrThrow("allDownloadProgress");
        }
        return super.swapCursor(cursor);
    }

    /**
     * Common base so header and chapter holders share the adapter's one holder type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public ProgressBar pgLoading;
        public TextView txFileSize;
        public ImageView catalogue;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            pgLoading = (ProgressBar) itemView.findViewById(R.id.pg_chapter_loading);
            txFileSize = (TextView) itemView.findViewById(R.id.tx_book_filesize);
            catalogue = (ImageView) itemView.findViewById(R.id.icon_catalogue);
        }
    }

    public static class ItemViewHolder extends ViewHolder {

        /**
         * Values from this holder's last bind; bookId and pdfImg feed the cover check on the next
         * bind.
         */
        int chapter;
        String chapterId;
        String bookId;
        String pdfImg;

        public RelativeLayout mainContainer;
        public RelativeLayout coverContainer;
        public ImageView chapterCover;
        public TextView chapterTitleUp;
        public TextView chapterTitleMid;
        public TextView read_progress;
        public ImageView readChapter;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = (RelativeLayout) itemView.findViewById(R.id.chapter_info_container);
            coverContainer = (RelativeLayout) itemView.findViewById(R.id.cover_container);
            chapterCover = (ImageView) itemView.findViewById(R.id.chapter_cover);
            chapterTitleUp = (TextView) itemView.findViewById(R.id.chapter_title_up);
            chapterTitleMid = (TextView) itemView.findViewById(R.id.chapter_title_mid);
            read_progress = (TextView) itemView.findViewById(R.id.read_progress);
            readChapter = (ImageView) itemView.findViewById(R.id.img_arrow_bookchapter);
        }
    }

    public void setHasPDFChapterCover(boolean hasPDFChapterCover) {
        this.hasPDFChapterCover = hasPDFChapterCover;
    }

    public void setChapterLoading(boolean isLoadingChapter) {
        // Updates the visible spinner directly once the header has been bound; before that, the
        // stored flag takes effect when the header first binds.
        this.isLoadingChapter = isLoadingChapter;
        if(pgLoading != null)
            pgLoading.setVisibility(isLoadingChapter?View.VISIBLE:View.INVISIBLE);
    }

    public void setBookFileSize(String size) {
        if(isEnableMultiFormat)
            return;

        // A null or empty size clears the text instead of showing a size.
        if(size == null || size.length() == 0)
            txFileSize.setText("");
        else
            txFileSize.setText("檔案大小：" + getSize(size));
    }

    /**
     * Turns a byte count in text into KB or MB. For "512000", the MB value is about 0.49, below 1,
     * so integer division gives 500 and the result is "500.0KB". For "2621440", the MB value is
     * 2.5, and its text is cut one digit past the point, giving "2.5MB". Text that cannot be
     * parsed, or a decimal under 1 MB that Float accepts but Long rejects, falls back to "0.0KB".
     */
    private String getSize(String value) {
        String size = "0.0KB";
        try{
            float szFloat = Float.parseFloat(value);
            float sz = szFloat/1024/1024;
            if(sz<1.0f) {
                size = (float) (Long.parseLong(value)/1024)+"KB";
            } else {
                String szf = ""+sz;
                int i = szf.indexOf(".");
                size=szf.substring(0, i)+szf.substring(i, i+2)+"MB";
            }
        } catch(Exception e){};
        return size;
    }

    protected Toast mToast;
}
