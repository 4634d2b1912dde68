/*
 * Binds rows of a database cursor to book cover tiles in a RecyclerView. Each row becomes one
 * cover image sized from a fixed width, plus format badges chosen from the row's multi-count,
 * multimedia and format columns. swapCursor resolves every column index by name when a new cursor
 * arrives, and onBindViewHolder and the getBookId, getBookName and getISBNName lookups then read
 * columns through those cached indices. Cover taps go to the event callback with the cursor
 * position of the tapped row.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoCoverEventCallbackInterface;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ResizeImageView;

public class SeriesBookInfoCoverCursorAdapter extends CursorRecyclerViewAdapter<SeriesBookInfoCoverCursorAdapter.ViewHolder> {
    /**
     * May be null, in which case cover taps do nothing.
     */
    SeriesBookInfoCoverEventCallbackInterface callback = null;

    /**
     * Cover width in pixels, applied to the cover, its shadow and the Glide request size; the
     * cover height is derived from it at a 3:4 ratio.
     */
    private int cover_width = 0;

    @Deprecated
    protected boolean isBusy;

    private boolean isEnableMultiFormat;

    /**
     * Column positions cached by swapCursor; Cursor.getColumnIndex gives -1 for a column the
     * cursor does not have.
     */
    int coverURLIndex;
    int idIndex;
    int seriesIndex;
    int isbnIndex;
    int multiCountIndex;
    int formatIndex;
    int orderTypeIndex;
    int readRateIndex;
    int isbnNameIndex;
    int progressIndex;
    int lastReadIndex;
    int bookNameIndex;
    int is18xIndex;
    int publishTimeIndex;
    int multiMediaIndex;
    int categoryIndex;
    int showSubCategoryIndex;
    int isDownloadedIndex;
    int bookVersionIndex;
    int downloadTypeIndex;
    int isSeriesDownloadedIndex;

    private String userId;

    DisplayMetrics metrics;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SeriesBookInfoCoverCursorAdapter(Context context,
                                            SeriesBookInfoCoverEventCallbackInterface callback,
                                            Cursor c,
                                            int cover_width,
                                            boolean isEnableMultiFormat) {
        super(context, c);

        this.cover_width = cover_width;
        this.callback = callback;
        this.isEnableMultiFormat = isEnableMultiFormat;

        setUpParams();

        // The current user is read once, when the adapter is built.
        userId = SystemManager.getInstance().getCurrentUser();
    }

    /**
     * The context must be an Activity, because it is cast to Activity here and the cast throws
     * ClassCastException otherwise; metrics are filled from the default display.
     */
    private void setUpParams() {
        metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int layout_id = R.layout.item_series_bookinfo_cover_v5;

        View contactView = inflater.inflate(layout_id, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // The row position is captured here so that the click listener below reports the row that
        // was bound, not wherever the cursor points later.
        final int position = cursor.getPosition();
        String cover_url = cursor.getString(coverURLIndex);
        String format = cursor.getString(formatIndex);

        int multiCount = 0;
        int multiMedia = 0;

        // When the cursor has no multiCount or multiMedia column, the value stays 0 and the row
        // counts as a single, non-multimedia book.
        if (multiCountIndex > -1) {
            multiCount = cursor.getInt(multiCountIndex);
        }
        if (multiMediaIndex > -1) {
            multiMedia = cursor.getInt(multiMediaIndex);
        }

        boolean isMultiMedia = multiMedia == 1;
        // Only a count of 2 or more marks a multi-book row; a count of 1 does not.
        boolean isMultiBook = multiCount > 1;

        //set cover resize
        RelativeLayout.LayoutParams cover_param = (RelativeLayout.LayoutParams) viewHolder.bookCover.getLayoutParams();
        cover_param.width = cover_width;
        // Integer 3:4 ratio, so a width of 300 gives a height of 400, and a width of 100 gives 133
        // because the remainder is dropped.
        cover_param.height = (cover_width * 4) / 3;
        viewHolder.bookCover.requestLayout();

        RelativeLayout.LayoutParams shadow_param = (RelativeLayout.LayoutParams) viewHolder.shadow.getLayoutParams();
        shadow_param.width = cover_width;
        viewHolder.shadow.requestLayout();

        // A null or empty URL loads the local no-book drawable directly. Otherwise the same
        // drawable serves as placeholder, fallback and error image, and the request is sized to
        // the tile.
        if (cover_url != null && cover_url.length() > 0) {
            Glide.with(getContext())
                    .load(cover_url)
                    .placeholder(R.drawable.nobook_ipad)
                    .fallback(R.drawable.nobook_ipad)
                    .error(R.drawable.nobook_ipad)
                    .override(cover_width, (cover_width * 4) / 3)
                    .into(viewHolder.bookCover);
        } else {
            Glide.with(getContext())
                    .load(R.drawable.nobook_ipad)
                    .override(cover_width, (cover_width * 4) / 3)
                    .into(viewHolder.bookCover);
        }

        // The listener is set on each bind, so a recycled holder reports the position of its
        // current row.
        viewHolder.bookCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCoverClicked(position);
                }
            }

        });

        boolean isDownloaded = cursor.getInt(isSeriesDownloadedIndex)==1;
        // The downloaded badge is hidden on every bind in this adapter.
        viewHolder.downloaded.setVisibility(View.GONE);

        // Badge priority: a multi-book row shows neither badge, even if it is also multimedia;
        // otherwise multimedia shows the AV badge; otherwise a PDF format shows the PDF badge; any
        // other row shows none. For example, multiCount 3 with multiMedia 1 hides both badges.
        if (isMultiBook) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.GONE);

        } else if (isMultiMedia) {
            viewHolder.format_av.setVisibility(View.VISIBLE);
            viewHolder.format_pdf.setVisibility(View.GONE);

        } else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.VISIBLE);

        } else {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.GONE);

        }
    }

    /**
     * Returns null for position -1, for no cursor, or when the cursor lacks a bookId column;
     * otherwise it reads the id at that row.
     */
    public String getBookId(int position) {
        if (position == -1 || getCursor() == null || idIndex == -1) {
            return null;
        }
        Cursor cursor = getCursor();
        // The cursor's current position is saved and restored, so this lookup leaves it where the
        // caller or a bind left it. getBookName and getISBNName below follow the same pattern.
        int old_position = cursor.getPosition();
        cursor.moveToPosition(position);
        String id = cursor.getString(idIndex);
        cursor.moveToPosition(old_position);
        return id;

    }

    public String getBookName(int position) {
        if (position == -1 || getCursor() == null || bookNameIndex == -1) {
            return null;
        }

        Cursor cursor = getCursor();
        int old_position = cursor.getPosition();
        cursor.moveToPosition(position);
        String bookName = cursor.getString(bookNameIndex);
        cursor.moveToPosition(old_position);
        return bookName;
    }

    public String getISBNName(int position) {
        if (position == -1 || getCursor() == null || isbnNameIndex == -1) {
            return null;
        }

        Cursor cursor = getCursor();
        int old_position = cursor.getPosition();
        cursor.moveToPosition(position);
        String isbnName = cursor.getString(isbnNameIndex);
        cursor.moveToPosition(old_position);
        return isbnName;
    }

    /**
     * Column indices are resolved before the cursor is passed to the superclass, so they already
     * describe the new cursor by the time it is used. A null cursor keeps the previous indices.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {

        if (newCursor != null) {

            coverURLIndex = newCursor.getColumnIndex("bookCoverHugeURL");
            idIndex = newCursor.getColumnIndex("bookId");
            seriesIndex = newCursor.getColumnIndex("seriesNumber");

            String CS_ISBNId = "ISBNId";
            String CS_multiCount = "multiCount";
            String CS_multiMedia = "multiMedia";

            isbnIndex = newCursor.getColumnIndex(CS_ISBNId);
            multiCountIndex = newCursor.getColumnIndex(CS_multiCount);
            formatIndex = newCursor.getColumnIndex("format");
            orderTypeIndex = newCursor.getColumnIndex("orderType");
            readRateIndex = newCursor.getColumnIndex("rate");
            isbnNameIndex = newCursor.getColumnIndex("ISBNName");
            progressIndex = newCursor.getColumnIndex("downloadProgress");
            lastReadIndex = newCursor.getColumnIndex("lastReadTime");
            bookNameIndex = newCursor.getColumnIndex("bookName");
            is18xIndex = newCursor.getColumnIndex("orderById");
            multiMediaIndex = newCursor.getColumnIndex(CS_multiMedia);
            categoryIndex = newCursor.getColumnIndex("categoryId");
            bookVersionIndex = newCursor.getColumnIndex("bookVersion");
            downloadTypeIndex = newCursor.getColumnIndex("downloadType");
            isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
            publishTimeIndex = newCursor.getColumnIndex("publishTime");
            showSubCategoryIndex = newCursor.getColumnIndex("showSubCategory");

            // With multi-format enabled, the downloaded flag comes from the series-level column;
            // otherwise it comes from the per-book isDownloaded column.
            if(this.isEnableMultiFormat) {
                isSeriesDownloadedIndex = newCursor.getColumnIndex("isSeriesDownloaded");
            } else {
                isSeriesDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
            }

        }
        return super.swapCursor(newCursor);
    }

    /**
     * Setting busy to false triggers a full refresh; setting it to true only records the flag.
     */
    @Deprecated
    public void setBusy(boolean busy) {
        this.isBusy = busy;
        if (!this.isBusy) {
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views looked up from the cover item layout, so each bind can skip findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ResizeImageView bookCover;
        public String bookId = "";
        public ImageView shadow;
        public ImageView downloaded;
        public RelativeLayout container;
        public ImageView format_pdf;
        public ImageView format_av;


        public ViewHolder(View convertView) {
            super(convertView);

            bookCover = (ResizeImageView) convertView.findViewById(R.id.bookcover);
            shadow = (ImageView) convertView.findViewById(R.id.cover_shadow);
            downloaded = (ImageView) convertView.findViewById(R.id.book_downloaded);
            container = (RelativeLayout) convertView.findViewById(R.id.bookcover_container);
            format_pdf = (ImageView) convertView.findViewById(R.id.format_pdf);
            format_av = (ImageView) convertView.findViewById(R.id.format_av);
        }

    }
}
