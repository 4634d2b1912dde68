/*
 * Shows imported books in a RecyclerView grid framed by one row of header cells before the books
 * and one row of footer cells after them, each row mSpanCount cells wide. getItemCount and the two
 * position checks split positions into three ranges: header, book, footer. onBindViewHolder sizes
 * each book cell from the screen width and then wires its clicks in one of two ways. The edit-mode
 * flag it reads from the listener picks between selection toggles and open or long-press handlers.
 * setData replaces the whole list and redraws everything.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
import com.cyvoria.eReader.book.data.ImportedBook;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

public class ImportBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 2;

    private final ArrayList<ImportedBook> mImportedBookList = new ArrayList<>();
    private final Context mContext;

    private ImportBookClickListener mListener;
    /**
     * These three fields are static, so every instance shares them and the last constructor call
     * decides their values.
     */
    private static boolean mIsPad;
    private static int mSpanCount;
    private static float mScale;
    private HeaderViewHolder mHeaderView;

    public void setImportBookClickListener(ImportBookClickListener listener) {
        mListener = listener;
    }

    public ImportBookRecyclerViewAdapter(Activity context) {
        mContext = context;
        mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        // A pad gets 3 columns and a phone gets 2; header and footer each take that many
        // positions.
        mSpanCount = mIsPad? 3 : 2;
        mScale = mIsPad? 1.618F : 1.098F;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.imported_book_header_item, parent, false);
            viewHolder = new HeaderViewHolder(view);
            // onBindViewHolder always subtracts mSpanCount from positions to find the book.
            this.mHeaderView = (HeaderViewHolder) viewHolder;
        }
        else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookshelf_list_v5, parent, false);
            viewHolder = new ItemViewHolder(view);
        }
        else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.imported_book_footer_item, parent, false);
            viewHolder = new FooterViewHolder(view);
        }
        else {
            // Any view type other than the three constants fails fast, because binding casts
            // holders by type.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An empty list has no book positions: with 0 books on a phone, positions 0–1 are header
        // and 2–3 footer, so there is nothing to bind.
        if(mImportedBookList.isEmpty()) return;
        if (getItemViewType(position) == TYPE_HEADER) return;
        if (getItemViewType(position) == TYPE_FOOTER) return;
        // size widens the margin taken from the screen width: 76dp on a phone, 96dp on a pad.
        int size = mIsPad ? 2 : 1;
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        ViewGroup.LayoutParams params = itemViewHolder.bookContainer.getLayoutParams();
        if (params == null) return;
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        int imgWidth = SystemManager.getInstance().convertDpToPixel(56 + 20 * size);
        // Worked example for a phone 1080px wide at density 3: the margin is 228px, so each cell
        // is (1080 − 228) / 2 = 426px wide.
        int itemWidth = (screenWidth - imgWidth) / mSpanCount;
        if (mIsPad) {
            params.width = itemWidth;
            params.height = (int) (params.width * 130F / 98F) + SystemManager.getInstance().convertDpToPixel(20F);
        }
        else {
            params.width = itemWidth;
            // Continuing the phone example, the height is 426 × 176 / 132 = 568px plus 20dp (60px)
            // = 628px; pads use a 130:98 ratio instead.
            params.height = (int) (params.width * 176F / 132F) + SystemManager.getInstance().convertDpToPixel(20F);
        }
        itemViewHolder.bookContainer.setLayoutParams(params);

        //resetting the position when header is there
        ImportedBook book = mImportedBookList.get(position - mSpanCount);
        String bookName = book.getBookName();
        if (bookName != null && !bookName.isEmpty()) {
            itemViewHolder.tvBookName.setText(bookName);
        } else {
            itemViewHolder.tvBookName.setText("");
        }

        boolean bIsPDF = BookShelfLogic.getInstance().isPDFFormat(book.getFormat());
        itemViewHolder.imgFormatPDF.setVisibility(bIsPDF ? View.VISIBLE : View.GONE);

        // The listener must be set and must be an ImportBookShelfFragmentV5, otherwise this cast
        // or the call after it throws.
        boolean isEditModeOn = ((ImportBookShelfFragmentV5) mListener).isEditModeOn();
        itemViewHolder.layoutSelect.setVisibility(isEditModeOn ? View.VISIBLE : View.GONE);

        String bookId = book.getBookId();
        if (isEditModeOn) {
            // A checkmark's state comes from the fragment's checked ids on every bind, so a
            // recycled holder never keeps another book's state.
            boolean isSelected = ((ImportBookShelfFragmentV5) mListener).getChkBookIds().contains(bookId);
            itemViewHolder.selected.setSelected(isSelected);
            // Tapping the checkmark or its surrounding layout flips the mark on screen and reports
            // the new state with this book's id.
            itemViewHolder.selected.setOnClickListener(v -> {
                if (mListener == null) return;
                boolean newState = !itemViewHolder.selected.isSelected();
                itemViewHolder.selected.setSelected(newState);
                mListener.onBookSelected(newState, bookId);
            });

            itemViewHolder.layoutSelect.setOnClickListener(view -> {
                if (mListener == null) return;
                boolean newState = !itemViewHolder.selected.isSelected();
                itemViewHolder.selected.setSelected(newState);
                mListener.onBookSelected(newState, bookId);
            });

            // Holders are recycled, so handlers left from an earlier normal-mode bind must be
            // cleared to stop taps opening the book.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
        else {
            // Each bind creates a fresh AdapterExtraData, which goes to onOpenBookInfo along with
            // this adapter and the book id.
            AdapterExtraData extraData = new AdapterExtraData();

            holder.itemView.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onOpenBookInfo(this, bookId, extraData);
                }
            });
            // A long press tells the listener first and then marks this book as selected;
            // returning true consumes the event.
            holder.itemView.setOnLongClickListener(view -> {
                mListener.onBookLongClick();
                mListener.onBookSelected(true, bookId);
                return true;
            });

            // This clears a checkmark handler that an earlier edit-mode bind may have left on this
            // recycled holder.
            itemViewHolder.selected.setOnClickListener(null);
        }
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position) {
        // With 5 books on a phone, positions 0–1 are header, 2–6 are books 0–4, and 7 onward are
        // footer.
        return position >= mSpanCount + mImportedBookList.size();
    }

    @Override
    public int getItemCount() {
        // The total adds one header row and one footer row, each mSpanCount cells, to the book
        // count: 5 books on a phone gives 9.
        return mImportedBookList.size() + mSpanCount*2;
    }

    public interface ImportBookClickListener {
        void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> holder, String bookId, AdapterExtraData extraData);
        void onBookLongClick();

        void onBookSelected(boolean isSelected, String bookId);
    }

    public void setData(ArrayList<ImportedBook> importedBookList) {
        mImportedBookList.clear();
        // Entries are copied into the adapter's own list, so later changes to the caller's list
        // don't reach the adapter until setData is called again.
        mImportedBookList.addAll(importedBookList);
        notifyDataSetChanged();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Child views are looked up once per holder so that binding doesn't search the view tree
     * again.
     */
    private static class ItemViewHolder extends ModuleFollowCursorAdapter.ViewHolder {
        public LinearLayout bookContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgFormatPDF;
        public TextView tvOnlineDate;
        public TextView tvBookName;
        public ImageView new_icon;
        public RelativeLayout layoutSelect;
        public ImageView selected;
        public RelativeLayout layoutAccBase;
        public RelativeLayout layoutAccNow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            bookContainer = (LinearLayout) itemView.findViewById(R.id.bookContainer);
            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.format_pdf);
            tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);
            tvBookName = (TextView) itemView.findViewById(R.id.tv_booklist_item_book_name);
            new_icon = (ImageView) itemView.findViewById(R.id.iv_booklist_item_new_icon);
            layoutSelect = (RelativeLayout) itemView.findViewById(R.id.layout_booklist_item_selected);
            selected = (ImageView) itemView.findViewById(R.id.iv_booklist_item_selected);
            layoutAccBase = (RelativeLayout) itemView.findViewById(R.id.rl_full_accumulationRate);
            layoutAccNow = (RelativeLayout) itemView.findViewById(R.id.rl_now_accumulationRate);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


}
