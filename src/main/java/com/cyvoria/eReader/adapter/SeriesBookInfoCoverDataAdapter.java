/*
 * Shows a list of cover image URLs as book cover tiles in a RecyclerView, one tile per string.
 * Unlike the cursor-based adapter, the format badge and the downloaded badge are set once for the
 * whole adapter: show_format picks the badge, and notifyBookIsDownloaded toggles the downloaded
 * badge on every tile. The constructor copies the given URLs into the adapter's own list, and
 * addItem and removeItem edit that list while notifying the RecyclerView of each change.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoCoverEventCallbackInterface;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ResizeImageView;

import java.util.ArrayList;
import java.util.List;

public class SeriesBookInfoCoverDataAdapter extends RecyclerView.Adapter<SeriesBookInfoCoverDataAdapter.ViewHolder>  {
    SeriesBookInfoCoverEventCallbackInterface callback = null;
    DisplayMetrics metrics;

    private int cover_width = 0;
    /**
     * Badge mode: 0 shows no badge, 1 shows the PDF badge, and any other value, including the
     * default 2, shows the AV badge.
     */
    private int show_format = 2;

    /**
     * Shared by all tiles and changed only through notifyBookIsDownloaded.
     */
    private boolean isDownloaded = false;


    private final List<String> mItems;
    private final Context mContext;
    private String userId;

    public Context getContext() {
        return mContext;
    }

    /**
     * The position must be between 0 and the current size inclusive, or ArrayList.add throws
     * IndexOutOfBoundsException; the RecyclerView is told of the one inserted row.
     */
    public void addItem(int position, String item) {
        Log.d("###", "addItem position:"+position+" item:"+item);
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The position must refer to an existing item, or ArrayList.remove throws.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }


    public SeriesBookInfoCoverDataAdapter(Context context,
                                          SeriesBookInfoCoverEventCallbackInterface callback,
                                          List<String> data,
                                          int cover_width,
                                          int format) {
        this.mContext = context;
        this.cover_width = cover_width;
        this.callback = callback;
        this.show_format = format;

        // The caller's list is copied item by item into a new list, so later changes to it are not
        // seen here.
        mItems = new ArrayList<>();

        userId = SystemManager.getInstance().getCurrentUser();

        // Each item goes through addItem, so every entry is logged and a notifyItemInserted call
        // is made for it.
        for (int i = 0; i < data.size(); i++) {
            addItem(i,data.get(i));
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layout_id = R.layout.item_series_bookinfo_cover_v5;

        View contactView = inflater.inflate(layout_id, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The item string is used as the cover URL; null or empty falls back to the no-book
        // drawable below.
        final String cover_url = mItems.get(position);

        //set cover resize
        RelativeLayout.LayoutParams cover_param = (RelativeLayout.LayoutParams) viewHolder.bookCover.getLayoutParams();
        cover_param.width = cover_width;
        // The height is 4/3 of the width using integer division, for example 150 pixels wide gives
        // 200 high.
        cover_param.height = (cover_width * 4) / 3;
        viewHolder.bookCover.requestLayout();

        RelativeLayout.LayoutParams shadow_param = (RelativeLayout.LayoutParams) viewHolder.shadow.getLayoutParams();
        shadow_param.width = cover_width;
        viewHolder.shadow.requestLayout();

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

        viewHolder.bookCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Every tile reports position 0 to the callback, whichever tile was tapped.
                    callback.onCoverClicked(0);
                }
            }

        });

        // The downloaded badge follows the isDownloaded flag on every bind.
        viewHolder.downloaded.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

        // The same badge is applied to every tile, since it depends only on show_format and not on
        // the item.
        if (this.show_format == 0) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.GONE);

        } else if (this.show_format == 1) {
            viewHolder.format_av.setVisibility(View.GONE);
            viewHolder.format_pdf.setVisibility(View.VISIBLE);

        } else {
            viewHolder.format_av.setVisibility(View.VISIBLE);
            viewHolder.format_pdf.setVisibility(View.GONE);
        }


    }

    /**
     * Rebinds every tile so that each one picks up the new flag.
     */
    public void notifyBookIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ResizeImageView bookCover;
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
