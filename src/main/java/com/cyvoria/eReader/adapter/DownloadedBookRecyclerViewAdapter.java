/*
 * Feeds a RecyclerView grid of downloaded books. setData copies the books in and forces a full
 * rebind. onBindViewHolder sizes each cell from the screen width, loads the cover, shows a PDF
 * badge, wires taps by the edit mode read from the listener (cast to DownloadedShelfFragmentV5),
 * and shows either a new-book badge or a reading-progress bar. Outside edit mode a tap hands the
 * listener the book id plus an AdapterExtraData built at bind time. getItemCount adds mSpanCount
 * positions past the books, and every position from the book count on is typed as a footer.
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
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.book.data.DownloadedBook;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class DownloadedBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type codes shared by getItemViewType and onCreateViewHolder; any other value makes
         * onCreateViewHolder throw.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_FOOTER = 1;
        public static final int TYPE_ITEM = 2;

        private Context mContext;
        private ArrayList<DownloadedBook> mDownloadedBookList;

        /**
         * These are static, so all instances share them and each constructor overwrites them for
         * the current device: 3 columns and 1.618 scale on a pad, otherwise 2 and 1.098.
         */
        private static int mSpanCount = 2;
        private static float mScale = 1.098f;

        /**
         * Each holds the most recently created header or footer holder and stays null until one is
         * built. A non-null mHeaderView shifts book indices during binding.
         */
        private HeaderViewHolder mHeaderView;
        private FooterViewHolder mFooterView;

        /**
         * Receives opens and selection changes. Binding also casts it to DownloadedShelfFragmentV5
         * for edit mode and selected ids, so it must be that fragment and must be set before items
         * bind.
         */
        private IDownloadedBookListener mListener;
        private static boolean mIsPad = false;

        private int dataCount = 0;


        /**
         * The list starts empty, so every position is a footer until setData supplies books.
         */
        public DownloadedBookRecyclerViewAdapter(Activity context) {

            super();
            this.mDownloadedBookList = new ArrayList<>();
            this.mContext = context;

            // The pad flag is true when StaticResource forces it or SystemManager reports a pad;
            // it drives column count, spacing and the cover ratio.
            mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            mSpanCount = mIsPad ? 3 : 2;
            mScale = mIsPad ? 1.618f : 1.098f;
        }

        public void setDownloadedBookListener(IDownloadedBookListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

            // An empty list means every position is a footer, so binding has nothing to do.
            if (mDownloadedBookList.isEmpty()) {
                return;
            }

            // Non-item positions carry no book and keep their inflated layout.
            if (getItemViewType(position) == TYPE_HEADER) {
                return;
            }

            if (getItemViewType(position) == TYPE_FOOTER) {
                return;
            }

            // Every footer position has returned by now, so this holder is always an item holder.
            ItemViewHolder holder = (ItemViewHolder)viewHolder;

            ViewGroup.LayoutParams layoutParams = holder.bookContainer.getLayoutParams();
            // Without container params there is nothing to size, so the cell is left as it was.
            if (layoutParams == null) {
                return;
            }

            // Total horizontal spacing in dp: 76 on a phone (20 + 56), 96 on a pad (40 + 56).
            int itemSpaceDP = (mIsPad ? 2 : 1) * 20 + 28 * 2;
            // Example on a pad: a 1600 px screen with convertDpToPixel(96) returning 192 gives
            // (1600 − 192) / 3 = 469 px per cell.
            int imgWidthFormat = (SystemManager.getInstance().getScreenWidth() - SystemManager.getInstance().convertDpToPixel(itemSpaceDP)) / mSpanCount;

            // Height follows the cover ratio plus 20 dp: 130:98 on a pad, 176:132 on a phone.
            // Continuing the pad example, 469 × 130 / 98 = 622.1, which is cast down to 622 before
            // the 20 dp is added.
            if (mIsPad) {
                layoutParams.width = imgWidthFormat;
                layoutParams.height = (int) ((float) layoutParams.width * 130f / 98f) + SystemManager.getInstance().convertDpToPixel(20f);
            } else {
                layoutParams.width = imgWidthFormat;
                layoutParams.height = (int) ((float) layoutParams.width * 176f / 132f) + SystemManager.getInstance().convertDpToPixel(20f);
            }

            // Setting the params back requests a relayout with the new size, because a recycled
            // holder may hold another cell's size.
            holder.bookContainer.setLayoutParams(layoutParams);

            DownloadedBook downloadedBook;
            // With no header holder the position is the book index. Otherwise the first mSpanCount
            // positions are skipped, so on a pad position 3 maps to book 0.
            if (mHeaderView == null) {
                downloadedBook = mDownloadedBookList.get(position);
            } else {
                downloadedBook = mDownloadedBookList.get(position - mSpanCount);
            }

            String downloadedCoverURL = downloadedBook.getBookCoverLargeURL();
            // A null or empty URL loads the default drawable directly. A real URL uses that
            // drawable as placeholder, fallback and error image. Both paths decode at the computed
            // cell size.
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

            // The PDF badge is shown only when BookShelfLogic classes the book's format as PDF.
            boolean isPDFFormat = BookShelfLogic.getInstance().isPDFFormat(downloadedBook.getFormat());
            holder.imgFormatPDF.setVisibility(isPDFFormat? VISIBLE : GONE);

            // Edit mode is fetched from the fragment on every bind, so toggling it takes effect
            // only after the cells are rebound.
            boolean isEditMode = ((DownloadedShelfFragmentV5)mListener).isEditModeOn();
            holder.layoutSelect.setVisibility(isEditMode? VISIBLE : GONE);

            String bookId = downloadedBook.getBookId();

            if (isEditMode) {
                // The checkmark is restored from the fragment's selected ids, so a recycled holder
                // does not keep another book's state.
                boolean selected = ((DownloadedShelfFragmentV5)mListener).getSelectedBookIds().contains(bookId);
                holder.selected.setSelected(selected);
                // The checkmark and its surrounding layout both flip the view's selected state and
                // report the new value with this book's id. The fragment's list is not changed
                // here.
                holder.selected.setOnClickListener(view -> {
                    if (mListener == null) {
                        return;
                    }

                    boolean isSelected = !((ItemViewHolder)viewHolder).selected.isSelected();
                    ((ItemViewHolder)viewHolder).selected.setSelected(isSelected);
                    mListener.onBookSelected(isSelected, bookId);
                });

                holder.layoutSelect.setOnClickListener(view -> {
                    if (mListener == null){
                        return;
                    }

                    boolean isSelected = !((ItemViewHolder)viewHolder).selected.isSelected();
                    ((ItemViewHolder)viewHolder).selected.setSelected(isSelected);
                    mListener.onBookSelected(isSelected, bookId);
                });

                // Tap and long-press handlers from normal mode are removed, so a recycled cell
                // cannot open a book while selecting.
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.itemView.setOnLongClickListener(null);
            } else {
                // Filled once per bind and captured by the tap lambda, so it reflects the book as
                // of the last bind. A multi count of 1 gives false and 2 gives true; likewise a
                // series number above 1 marks a series book.
                AdapterExtraData data = new AdapterExtraData();
                data.is18X = downloadedBook.Is18X();
                data.isbn = downloadedBook.getIsbnId();
                data.isMultipleBook = downloadedBook.getMultiCount() > 1;
                data.isGeneralBook = downloadedBook.isGeneralBook();
                data.isSeriesBook = downloadedBook.getSeriesNumber() > 1;

                // A tap passes this adapter, the book id and the extra data to the listener,
                // checking for null when the click happens.
                viewHolder.itemView.setOnClickListener(v -> {

                    if ( mListener != null) {
                        this.mListener.onOpenBookInfo(this, bookId, data);
                    }
                });

                // A long press reports the book as selected before signalling the long click, so
                // the listener already has the selection. Returning true consumes the event so no
                // tap follows.
                viewHolder.itemView.setOnLongClickListener(v -> {

                    mListener.onBookSelected(true, bookId);
                    mListener.onBookLongClick();

                    return true;
                });

                // The checkmark loses its edit-mode listener; layoutSelect keeps its listener but
                // is hidden.
                holder.selected.setOnClickListener(null);
            }

            // Only the exact string "0" counts as unopened. A null last-read time fails this
            // equals test without throwing and takes the progress branch.
            if ("0".equals(downloadedBook.getLastReadTime())){
                // this book is not opened yet.
                holder.new_icon.setVisibility(VISIBLE);
                holder.layoutAccBase.setVisibility(GONE);
            } else {
                holder.new_icon.setVisibility(GONE);

                // The filled bar width is the cell width scaled by the accumulation rate and
                // truncated by the int cast. For example, a 426 px cell at rate 0.35 gives 149 px,
                // and a rate of 1.0 fills the whole width.
                ViewGroup.LayoutParams layoutAccNowParams = holder.layoutAccNow.getLayoutParams();
                double rate = downloadedBook.getAccumulationRate();
                layoutAccNowParams.width = (int) (layoutParams.width * rate);
                holder.layoutAccNow.setLayoutParams(layoutAccNowParams);

                // The full-width base bar is made visible only after its filled part has been
                // resized.
                holder.layoutAccBase.setVisibility(VISIBLE);
            }
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            // Each type inflates its layout unattached, as RecyclerView requires. Header and
            // footer holders are also kept in fields.
            if (viewType == TYPE_HEADER) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_header_item, parent, false);

                holder = new HeaderViewHolder(headerView);
                mHeaderView = (HeaderViewHolder)holder;
            } else if (viewType == TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_book, parent, false);

                holder = new ItemViewHolder(itemView);
            } else if (viewType == TYPE_FOOTER) {

                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_book_footer_item, parent, false);

                holder = new FooterViewHolder(footerView);
                mFooterView = (FooterViewHolder)holder;
            } else {
                // An unrecognised view type ends in a RuntimeException rather than a null holder.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // Always mSpanCount more than the book count. For 4 books on a pad this gives 7
            // positions: 0–3 are items and 4–6 are footers.
            return this.mDownloadedBookList.size() + mSpanCount;
        }

        /**
         * Replaces the adapter's books with a copy of the given list, then rebinds everything. A
         * null list fails in addAll.
         */
        public void setData(ArrayList<DownloadedBook> booksList) {
            this.mDownloadedBookList.clear();
            this.mDownloadedBookList.addAll(booksList);

            notifyDataSetChanged();
        }

        public int getItemViewType(final int position) {
            // Positions from the book count onward are footers, and all earlier ones are items.
            return isPositionFooter(position)? TYPE_FOOTER : TYPE_ITEM;
        }

        /**
         * Returns the footer holder created last, or null if none has been inflated yet.
         */
        public FooterViewHolder getFooterView() {
            return mFooterView;
        }

        private boolean isPositionHeader(int position) {
            return  position < mSpanCount;
        }

        private boolean isPositionFooter(int position) {
            return position >= this.mDownloadedBookList.size();
        }

        /**
         * Resolves each child view once per holder so binding only reads fields. Ids missing from
         * the layout leave their field null.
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
         * Host callbacks: opening a book's info with its extra data, a selection toggle with its
         * new state, and the start of a long press.
         */
        public interface IDownloadedBookListener {

            void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter, String bookId, AdapterExtraData data);
            void onBookSelected(boolean selected, String bookId);
            void onBookLongClick();
        }
    }
