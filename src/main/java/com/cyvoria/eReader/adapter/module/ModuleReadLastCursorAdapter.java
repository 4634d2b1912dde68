/*
 * Shows a horizontal-style list of recently read books from a database cursor, with one header row
 * placed ahead of the cursor rows. Every adapter position is shifted by one, so position 0 is the
 * header and position n shows cursor row n - 1. swapCursor caches column indexes that the
 * cursor-based bind then uses to size each cover, load its image, show a PDF badge and publish
 * date, and wire taps to the listener. The listener receives the book id plus an AdapterExtraData
 * built from the row's flags.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.view.crop.ImageScaleView;

/**
 * Column indexes are cached fields rather than looked up on each bind, so swapCursor must run
 * before any cursor row is bound.
 */
public class ModuleReadLastCursorAdapter extends CursorRecyclerViewAdapter<ModuleReadLastCursorAdapter.ViewHolder> {
    String ga_category = "", ga_action = "", ga_label = "";
    private ModuleReadLastListener listener;
    private Activity activity;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public ModuleReadLastCursorAdapter(Context context, Cursor cursor, ModuleReadLastListener listener, Activity activity) {
        super(context, cursor);
        
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // position 0 is the header row; cursor rows start at position 1
        if (position != 0) {
            // Passing position - 1 keeps adapter position 1 mapped to cursor row 0; the header row
            // binds nothing because its layout has no dynamic content.
            super.onBindViewHolder(viewHolder, position - 1);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        int width = SystemManager.getInstance().getScreenWidth();
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        ViewGroup.LayoutParams layoutParams = holder.mainContainer.getLayoutParams();

        // Cover size scales with screen width and keeps a fixed aspect ratio. For example, on a
        // pad 1116 px wide, width = 1116 * 98 / 558 = 196 and height = 196 * 156 / 98 = 312. On a
        // phone 688 px wide, the same steps give 264 by 408.
        if(StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            layoutParams.width = (int) ((width * 98) / 558.0f);
            layoutParams.height = (int) ((layoutParams.width * 156) / 98.0f);
        } else {
            layoutParams.width = (int) ((width * 132) / 344.0f);
            layoutParams.height = (int) ((layoutParams.width * 204) / 132.0f);
        }
        // The params are reassigned on every bind because recycled views may come from a different
        // screen configuration.
        holder.mainContainer.setLayoutParams(layoutParams);
        
        final String bookId = cursor.getString(indexBookId);
        final String bookName = cursor.getString(indexBookName);
        String bookURL = cursor.getString(indexURL);
        int seriesNumber = cursor.getInt(indexSeries);
        // Only a series number above 1 marks a series book, so 0 and 1 both count as standalone.
        final boolean isSeriesBook = seriesNumber > 1;
        String ISBN = cursor.getString(indexISBN);
        // getColumnIndex gives -1 when a column is absent, so these optional columns fall back to
        // neutral defaults instead of reading an invalid index.
        int multiCount = indexMultiCount > -1 ? cursor.getInt(indexMultiCount) : 0;
        boolean is18X = false;
        if(indexIs18x > -1) {
            // The 18x flag is true only when the orderById value is exactly 18.
            is18X = cursor.getInt(indexIs18x) == 18;
        }
        
        boolean isGeneralBook = false;
        if(indexOrderType > -1) {
            isGeneralBook = cursor.getInt(indexOrderType) == 0;
        }

        String lastReadTime = "";
        if(indexLastRead != -1) {
            lastReadTime = cursor.getString(indexLastRead);
        }

        Double mul = cursor.getDouble(indexAccumulationRate);
        
        boolean multiMedia = false;
        if(indexMultiMedia > -1) {
            multiMedia = (cursor.getInt(indexMultiMedia) == 1 );
        }
        
        // A missing format column is treated as format "0" before the PDF check.
        final String format = indexFormat > -1 ? cursor.getString(indexFormat) : "0";
        boolean isPDFFormat = BookShelfLogic.getInstance().isPDFFormat(format);
        if(isPDFFormat) {
            holder.imgFormatPDF.setVisibility(View.VISIBLE);
        } else {
            holder.imgFormatPDF.setVisibility(View.GONE);
        }
        
        // Extra data is built per row and captured by the cover click handler, so it reaches the
        // listener unchanged when the book is opened.
        final AdapterExtraData item = new AdapterExtraData();
        item.isbn = ISBN;
        item.is18X = is18X;
        item.isMultipleBook = multiCount > 1;
        item.isGeneralBook = isGeneralBook;
        item.isSeriesBook = isSeriesBook;
        
        if (bookURL != null && bookURL.length() > 0) {
            Glide.with(getContext()).load(bookURL)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(holder.imgCover);
        } else {
            // Clearing first cancels any Glide load still pending from a recycled row, so an old
            // cover cannot arrive over the default image.
            Glide.with(getContext()).clear(holder.imgCover);
            holder.imgCover.setImageResource(R.drawable.def_chapter);
        }

        // The date starts hidden and only becomes visible when the checks below pass, so a
        // recycled row never keeps a date from another book.
        holder.tvOnlineDate.setVisibility(View.GONE);
        String publishTimeStr = cursor.getString(indexPublishTime);
        if (publishTimeStr != null && publishTimeStr.length() > 0){
            // publishTime must hold a numeric timestamp. The formatted result is cut to its first
            // ten characters and shown only if those match a yyyy-MM-dd pattern, such as
            // 2020-05-01.
            String publishTime = TimeUtil.convertTimestampToDateFormat2(Long.parseLong(publishTimeStr));
            if (publishTime.length() > 0 && publishTime.length() >= 10){
                publishTime = publishTime.substring(0, 10);
                if (publishTime.matches("\\d{4}-\\d{2}-\\d{2}")){
                    holder.tvOnlineDate.setVisibility(View.VISIBLE);
                    holder.tvOnlineDate.setText(publishTime);
                }
            }
        }

        // The handlers are replaced on each bind, so a recycled view always acts on the book it
        // currently shows.
        holder.imgCover.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenBook(bookId, item);
            }
        });

        holder.imgInfo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenBookInfo(bookId);
            }
        });

        holder.imgEdit.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenEditMenu(bookId, bookName);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        // Only the two types from getItemViewType reach here, so one of the branches always
        // creates the holder.
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.module_header_item,
                            parent, false);
            vh = new HeaderViewHolder(itemView);
        }
        else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.module_readlast_item,
                            parent, false);
            vh = new ItemViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indexes are refreshed before handing the cursor to the base class, so any rebind that
        // the swap triggers already sees the new layout. A null cursor keeps the previous indexes.
        if(cursor != null) {
            indexURL = cursor.getColumnIndex("bookCoverLargeURL");
            indexBookId = cursor.getColumnIndex("bookId");
            indexBookName = cursor.getColumnIndex("bookName");
            indexSeries = cursor.getColumnIndex("seriesNumber");
            indexISBN = cursor.getColumnIndex("ISBNId");
            indexIs18x = cursor.getColumnIndex("orderById");   /// 18x
            indexFormat = cursor.getColumnIndex("format");
            indexOrderType = cursor.getColumnIndex("orderType");
            indexMultiMedia = cursor.getColumnIndex("multiMedia");
            indexLastRead = cursor.getColumnIndex("lastReadTime");
            indexMultiCount = cursor.getColumnIndex("multiCount");
            indexIsbnId = cursor.getColumnIndex("ISBNId");
            indexPublishTime = cursor.getColumnIndex("publishTime");
            indexIsDownloaded = cursor.getColumnIndex("isDownloaded");
            indexAccumulationRate = cursor.getColumnIndex("accumulationRate");
        }
        return super.swapCursor(cursor);
    }


    @Override
    public int getItemCount() {
       // One extra row is added for the header on top of the base count.
       return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * The header is always the first row, which is why binding and counting both shift by one.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The holder looks up its views once at creation, so binding only has to set values on them.
     */
    public static class ItemViewHolder extends ViewHolder{
        public ImageScaleView imgCover;
        public ImageView imgInfo;
        public ImageView imgEdit;
        public ImageView imgFormatPDF;
        public TextView tvOnlineDate;
        public ConstraintLayout mainContainer;
        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.mainContainer);
            imgCover = itemView.findViewById(R.id.imgCover);
            imgInfo = itemView.findViewById(R.id.imgInfo);
            imgEdit = itemView.findViewById(R.id.imgEdit);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    int indexURL, indexBookId, indexBookName, indexSeries, indexISBN, indexIs18x, indexFormat,
            indexOrderType, indexMultiMedia, indexLastRead, indexMultiCount,
            indexIsbnId, indexPublishTime, indexIsDownloaded, indexAccumulationRate;
    
    /**
     * Each callback gets the row's bookId. Opening a book also receives the row flags, and the
     * edit menu also receives the book name as its title.
     */
    public interface ModuleReadLastListener {
        void onOpenBook(String bookId, AdapterExtraData item);
        void onOpenBookInfo(String bookId);
        void onOpenEditMenu(String bookId, String title);
    }
}
