/*
 * Feeds a RecyclerView grid of download-history records. setData copies the records in and forces
 * a full rebind. onBindViewHolder sizes each cell from the screen width, loads the cover with
 * Glide, and wires taps according to the edit mode it reads from the listener, which it casts to
 * DownloadHistoryFragment. getItemCount reports mSpanCount positions past the records, and
 * getItemViewType types every position at or beyond the record count as a footer, so the grid
 * always ends in mSpanCount footer cells. Selection state lives in the fragment; the adapter only
 * reflects it when binding and reports toggles back.
 */
package com.cyvoria.eReader.adapter;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.DownloadRecord;
import com.cyvoria.eReader.fragment.bookshelf.DownloadHistoryFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class DownloadHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any
         * other value makes onCreateViewHolder throw.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_FOOTER = 1;
        public static final int TYPE_ITEM = 2;

        private Context mContext;
        private ArrayList<DownloadRecord> mDownloadRecordList;

        /**
         * These are static, so every instance shares them and each constructor overwrites them for
         * the current device: 3 columns and 1.098→1.618 scale on a pad, otherwise 2 and 1.098.
         */
        private static int mSpanCount = 2;
        private static float mScale = 1.098f;

        /**
         * Each holds the most recently created footer or header holder and stays null until
         * onCreateViewHolder builds one. A non-null mHeaderView shifts record indices in
         * onBindViewHolder.
         */
        private FooterViewHolder mFooterView;
        private HeaderViewHolder mHeaderView;

        /**
         * Receives taps and selection changes. onBindViewHolder also casts it to
         * DownloadHistoryFragment to read edit mode and the selected ids, so it must be that
         * fragment and must be set before items bind.
         */
        private OnDownloadHistoryEventListener mListener;
        private static boolean mIsPad = false;

        private int dataCount = 0;

        /**
         * Starts with an empty record list, so every position is a footer until setData is called.
         * The Activity is kept as the Glide context.
         */
        public DownloadHistoryRecyclerViewAdapter(Activity context) {

            super();
            this.mDownloadRecordList = new ArrayList<>();
            this.mContext = context;

            // A device counts as a pad when StaticResource forces it or SystemManager reports one;
            // this single flag picks column count, spacing and cover aspect ratio.
            mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            mSpanCount = mIsPad ? 3 : 2;
            mScale = mIsPad ? 1.618f : 1.098f;
        }

        public void setDownloadHistoryListener(OnDownloadHistoryEventListener listener) {
            mListener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

            // With no records every position is a footer, so there is nothing to bind.
            if (mDownloadRecordList.isEmpty()) {
                return;
            }

            // Header and footer positions carry no data and keep their inflated layout as is.
            if (getItemViewType(position) == TYPE_HEADER) {
                return;
            }

            if (getItemViewType(position) == TYPE_FOOTER) {
                return;
            }

            // Only item positions reach this cast, because every non-item position has already
            // returned.
            ItemViewHolder holder = (ItemViewHolder)viewHolder;

            ViewGroup.LayoutParams layoutParams = holder.bookContainer.getLayoutParams();
            // Without container layout params there is nothing to size, so the holder keeps
            // whatever it showed before.
            if (layoutParams == null) {
                return;
            }

            // Horizontal spacing in dp, subtracted before the screen width is split among columns:
            // 1×20+56 = 76 dp on a phone, 2×20+56 = 96 dp on a pad.
            int itemSpaceDP = (mIsPad ? 2 : 1) * 20 + 28 * 2;
            // Example on a phone: a 1080 px screen with convertDpToPixel(76) returning 228 gives
            // (1080 − 228) / 2 = 426 px per cell.
            int imgWidthFormat = (SystemManager.getInstance().getScreenWidth() - SystemManager.getInstance().convertDpToPixel(itemSpaceDP)) / mSpanCount;

            // Height keeps the cover aspect ratio and adds 20 dp below it: 130:98 on a pad,
            // 176:132 on a phone. Continuing the phone example, 426 × 176 / 132 = 568, and adding
            // 20 dp (60 px at the same density) gives 628 px.
            if (mIsPad) {
                layoutParams.width = imgWidthFormat;
                layoutParams.height = (int) ((float) layoutParams.width * 130f / 98f) + SystemManager.getInstance().convertDpToPixel(20f);
            } else {
                layoutParams.width = imgWidthFormat;
                layoutParams.height = (int) ((float) layoutParams.width * 176f / 132f) + SystemManager.getInstance().convertDpToPixel(20f);
            }

            // Setting the params back requests a relayout, because a recycled holder may still
            // carry another cell's size.
            holder.bookContainer.setLayoutParams(layoutParams);

            DownloadRecord object;
            // While no header holder exists, the position is the record index. Once one exists,
            // the first mSpanCount positions are skipped; for example, on a phone position 2 maps
            // to record 0.
            if (mHeaderView == null) {
                object = mDownloadRecordList.get(position);
            } else {
                object = mDownloadRecordList.get(position - mSpanCount);
            }

            String downloadedCoverURL = object.getBook_cover_huge();
            // A null or empty cover URL goes straight to the default drawable. Otherwise the same
            // drawable covers loading, a null model and a failed load. Both paths decode at the
            // cell size computed above.
            if (downloadedCoverURL != null && downloadedCoverURL.length() > 0) {
                Glide.with(mContext)
                        .load(downloadedCoverURL)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(layoutParams.width, layoutParams.height)
                        .into(holder.imgBookCover);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.def_chapter)
                        .override(layoutParams.width, layoutParams.height)
                        .into(holder.imgBookCover);
            }

            String format = object.getFormat();

            // The PDF badge shows only for formats that BookShelfLogic reports as PDF.
            boolean isPDFFormat = BookShelfLogic.getInstance().isPDFFormat(format);
            holder.imgFormatPDF.setVisibility(isPDFFormat? VISIBLE : GONE);

            // Edit mode is read from the fragment on each bind, so the selection overlay appears
            // or disappears only after the cells are rebound.
            boolean isEditMode = ((DownloadHistoryFragment)mListener).isEditModeOn();
            holder.layoutSelect.setVisibility(isEditMode? VISIBLE : GONE);

            String book_id = object.getBook_id();
            String book_name = object.getBook_name();

            if (isEditMode) {
                // The checkmark is restored from the fragment's selected ids, because a recycled
                // holder may still show another book's state.
                boolean selected = ((DownloadHistoryFragment)mListener).getSelectedBookIds().contains(book_id);
                holder.selected.setSelected(selected);

                // Tapping either the checkmark or its surrounding layout flips the view's own
                // selected state and reports the new value with this book's id. The fragment's id
                // list is not touched here.
                holder.selected.setOnClickListener(view -> {
                    if (mListener == null) {
                        return;
                    }

                    boolean isSelected = !((ItemViewHolder)viewHolder).selected.isSelected();
                    ((ItemViewHolder)viewHolder).selected.setSelected(isSelected);
                    mListener.onBookSelected(isSelected, book_id);
                });

                holder.layoutSelect.setOnClickListener(view -> {
                    if (mListener == null) {
                        return;
                    }

                    boolean isSelected = !((ItemViewHolder)viewHolder).selected.isSelected();
                    ((ItemViewHolder)viewHolder).selected.setSelected(isSelected);
                    mListener.onBookSelected(isSelected, book_id);
                });

                // In edit mode, plain taps and long presses on the cell are cleared, so a recycled
                // holder does not keep the open and long-press handlers from normal mode.
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.itemView.setOnLongClickListener(null);
            } else {
                // Outside edit mode a tap opens the record by its id; the listener is checked for
                // null when the click happens.
                viewHolder.itemView.setOnClickListener(v -> {

                    if ( mListener != null) {
                        this.mListener.onRecordClicked(book_id);
                    }
                });

                // A long press first reports this book as selected and then signals the long
                // click, so the fragment already holds the selection when it reacts. Returning
                // true consumes the event so no tap follows.
                viewHolder.itemView.setOnLongClickListener(v -> {

                    mListener.onBookSelected(true, book_id);
                    mListener.onBookLongClick();

                    return true;
                });

                // The checkmark listener from edit mode is dropped; layoutSelect keeps its
                // listener but is hidden.
                holder.selected.setOnClickListener(null);
            }

            // History cells never show the new-book badge or the reading-progress bar.
            holder.new_icon.setVisibility(GONE);
            holder.layoutAccBase.setVisibility(GONE);
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            // Each type inflates its own layout without attaching it to the parent, as
            // RecyclerView requires. Header and footer holders are also remembered in fields.
            if (viewType == TYPE_HEADER) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_header_item, parent, false);

                holder = new HeaderViewHolder(headerView);
                mHeaderView = (HeaderViewHolder)holder;
            } else if (viewType == TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_book, parent, false);

                holder = new ItemViewHolder(itemView);
            } else if (viewType == TYPE_FOOTER) {

                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_footer_item2, parent, false);

                holder = new FooterViewHolder(footerView);
                mFooterView = (FooterViewHolder)holder;
            } else {
                // An unknown view type stops with a RuntimeException instead of returning no
                // holder.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // Always mSpanCount more than the record count. For 5 records on a phone this gives 7
            // positions: 0–4 are items and 5–6 are footers. With no records the grid still has
            // mSpanCount footers.
            return this.mDownloadRecordList.size() + mSpanCount;
        }

        /**
         * Copies the given records into the adapter's own list, replacing the old ones, then
         * rebinds every position. A null list fails in addAll.
         */
        public void setData(ArrayList<DownloadRecord> objectList) {
            this.mDownloadRecordList.clear();
            this.mDownloadRecordList.addAll(objectList);

            notifyDataSetChanged();
        }

        public int getItemViewType(final int position) {
            // Positions at or past the record count are footers, and every other position is an
            // item.
            return isPositionFooter(position)? TYPE_FOOTER : TYPE_ITEM;
        }

        /**
         * Returns the last footer holder created, or null before any footer has been inflated.
         */
        public FooterViewHolder getFooterView() {
            return mFooterView;
        }

        private boolean isPositionHeader(int position) {
            return  position < mSpanCount;
        }

        private boolean isPositionFooter(int position) {
            return position >= this.mDownloadRecordList.size();
        }

        /**
         * Looks up each child view once when the holder is created, so binding does not search the
         * view tree. A field whose id is absent from the layout stays null.
         */
        public static class ItemViewHolder extends ModuleFollowCursorAdapter.ViewHolder {
            public ConstraintLayout bookContainer;
            public JCropImageView imgBookCover;
            public ImageView imgBookFollow;
            public ImageView imgFormatPDF;
            public TextView tvOnlineDate;

            public ImageView new_icon;
            public RelativeLayout layoutSelect;
            public ImageView selected;
            public RelativeLayout layoutAccBase;
            public RelativeLayout layoutAccNow;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
                this.imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
                this.imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
                this.imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);
                this.tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);

                this.new_icon = (ImageView) itemView.findViewById(R.id.iv_booklist_item_new_icon);
                this.layoutSelect = (RelativeLayout) itemView.findViewById(R.id.layout_booklist_item_selected);
                this.selected = (ImageView) itemView.findViewById(R.id.iv_booklist_item_selected);
                this.layoutAccBase = (RelativeLayout) itemView.findViewById(R.id.rl_full_accumulationRate);
                this.layoutAccNow = (RelativeLayout) itemView.findViewById(R.id.rl_now_accumulationRate);
            }
        }

        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            private HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Callbacks to the host: a tap on a record in normal mode, a selection toggle with its new
         * state, and the start of a long press.
         */
        public interface OnDownloadHistoryEventListener{

            void onRecordClicked(String bookId);
            void onBookSelected(boolean selected, String bookId);
            void onBookLongClick();
        }
    }
