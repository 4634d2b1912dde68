/*
 * Shows recently listened albums as a list that starts with one fixed header cell, followed by one
 * cell per cursor row. Each adapter position after the header is shifted down by one before it
 * reaches the base cursor adapter, and the base adapter calls back into the cursor overload of
 * onBindViewHolder(). Column indexes are resolved in swapCursor() and reused on every bind. Taps
 * on a cell's cover, info and edit icons go to a ModuleListenLastListener together with that row's
 * ids.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

public class ModuleListenLastCursorAdapter
        extends CursorRecyclerViewAdapter<ModuleListenLastCursorAdapter.ViewHolder> {

    /**
     * Holds the sized container, the cover image and the two action icons of one album cell.
     */
    public static class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public RelativeLayout 
                rlCover;
        public ImageScaleView 
                imgCover;
        public ImageView 
                imgInfo,
                imgEdit;
        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            rlCover = (RelativeLayout) itemView.findViewById(R.id.rlCover);
            imgCover = (ImageScaleView) itemView.findViewById(R.id.imgCover);
            imgInfo = (ImageView) itemView.findViewById(R.id.imgInfo);
            imgEdit = (ImageView) itemView.findViewById(R.id.imgEdit);
        }
    }
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * A common base type, so that header and item holders can share the adapter's single generic
     * type.
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final int TYPE_HEADER = 0;   // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;

    private boolean isTrialUser = true;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * These are resolved only in swapCursor() and are 0 until then. getColumnIndex gives -1 for a
     * missing column.
     */
    int indexOriCategoryId,
            indexProductId,
            indexProductName,
            indexCoverPath;

    private ModuleListenLastListener listener;
    private Activity activity;

    public ModuleListenLastCursorAdapter(Context context, Cursor c, ModuleListenLastListener listener, Activity activity) {
        super(context, c);
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Position 0 is the header and has no cursor row. Every other position is passed on one lower,
     * so adapter position 1 binds row 0.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) return; // Header
        super.onBindViewHolder(holder, position - 1);
    }

    @Override
    public void onBindViewHolder(ModuleListenLastCursorAdapter.ViewHolder viewHolder, Cursor cursor) {
        // The cell is sized from the screen width on every bind, because recycled holders keep the
        // size from their last bind.
        int screenWidth = SystemManager.getInstance().getScreenWidth();

        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        ViewGroup.LayoutParams coverParams = holder.mainContainer.getLayoutParams();
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            // On a pad the cell takes 130/558 of the screen width, so a 1600 px screen gives 372
            // px. On a phone it takes 176/344, so 1080 px gives 552 px. Each cell is then made 36
            // dp taller than it is wide.
            int coverWidth = (int) (screenWidth * 130.0f / 558.0f);
            coverParams.width = coverWidth;
            coverParams.height = coverWidth + SystemManager.getInstance().convertDpToPixel(36.0f);
        } else {
            int coverWidth = (int) (screenWidth * 176.0f / 344.0f);
            coverParams.width = coverWidth;
            coverParams.height = coverWidth + SystemManager.getInstance().convertDpToPixel(36.0f);
        }
        holder.mainContainer.setLayoutParams(coverParams);

        // The row values are copied into finals so that the click lambdas keep this row's ids
        // after the cursor moves on to other rows.
        final String oriCategoryId = cursor.getString(indexOriCategoryId);
        final String productId = cursor.getString(indexProductId);
        final String productName = cursor.getString(indexProductName);
        String coverPath = cursor.getString(indexCoverPath);

        // With an empty path no load is started, so the cover is cleared and shows the default
        // image.
        if (coverPath.length() > 0) {
            Glide.with(getContext())
                    .load(coverPath)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(holder.imgCover);
        } else {
            // Clearing cancels any pending load for this recycled view, so an earlier album's
            // cover cannot replace the default image later.
            Glide.with(getContext()).clear(holder.imgCover);
            holder.imgCover.setImageResource(R.drawable.def_chapter);
        }

        // Each bind replaces the listeners, so a recycled view always reports the row it now
        // shows. A null listener makes every tap do nothing.
        holder.imgCover.setOnClickListener(v -> {
            if (null != listener){
                listener.onPlayAlbum(oriCategoryId, productId);
            }
        });

        holder.imgInfo.setOnClickListener(v -> {
            if (null != listener) listener.onOpenAlbumInfo(oriCategoryId, productId);
        });

        holder.imgEdit.setOnClickListener(v -> {
            if (null != listener) listener.onOpenEditMenu(oriCategoryId, productId, productName);
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder holder = null;

        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_listenlast_item, parent, false);
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            // The indexes are looked up once per cursor rather than once per bind. A null cursor
            // leaves the previous indexes in place.
            indexOriCategoryId = cursor.getColumnIndex("ori_categoryId");
            indexProductId = cursor.getColumnIndex("product_id");
            indexProductName = cursor.getColumnIndex("product_name");
            indexCoverPath = cursor.getColumnIndex("cover_path");

        }
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // One extra position holds the header, which the base count does not include.
        return super.getItemCount() + 1; // add 1 for header
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Receives the category and product ids of the tapped row. The edit callback also gets the
     * product name.
     */
    public interface ModuleListenLastListener {
        void onOpenAlbumInfo(String oriCategoryId, String productId);
        void onOpenEditMenu(String oriCategoryId, String productId, String productName);
        void onPlayAlbum(String oriCategoryId, String productId);
    }
}
