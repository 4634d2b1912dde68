/*
 * Lays out shelf-module cells in a grid whose cells are sized from the screen width, for three
 * content types. The RecyclerView calls getItemCount() before binding; it picks the column count
 * from mType and the device class and adds one row of footer cells after the cursor rows.
 * onBindViewHolder() then uses that column count to size the cell, shows the book, audio or omia
 * container for mType, hides the other two, and hands off to the base cursor adapter. Subclasses
 * supply the item layout, which must contain every view id that ItemViewHolder looks up.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.github.jimcoven.view.JCropImageView;

public abstract class ModuleFullRecyclerViewAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder type serves all three content types, because binding switches between containers
     * that all live in the same inflated layout.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout
                mainContainer,
                bookContainer,
                audioContainer,
                omiaContainer,
                rlOmiaBottom;
        public JCropImageView
                imgBookCover,
                imgAudioCover,
                imgOmiaCover;
        public ImageView
                imgBookFollow,
                imgAudioFollow,
                imgOmiaFollow,
                imgFormatPDF,
                imgOmiaPlay,
                // ranking icon
                imgBookRanking,
                imgAudioRanking,
                imgOmiaRanking;
        public TextView
                txOmiaMainLabel,
                txOmiaSubLabel,
                // Date
                tvOnlineDate;

        /**
         * Each view is looked up once per holder. Any id missing from the subclass layout leaves
         * that field null, so the later bind throws and the catch in onBindViewHolder swallows it.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
            audioContainer = (ConstraintLayout) itemView.findViewById(R.id.audioContainer);
            omiaContainer = (ConstraintLayout) itemView.findViewById(R.id.omiaContainer);
            // book
            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);
            // audio
            imgAudioCover = (JCropImageView) itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = (ImageView) itemView.findViewById(R.id.imgAudioFollow);
            // omia
            imgOmiaCover = (JCropImageView) itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = (ImageView) itemView.findViewById(R.id.imgOmiaPlay);
            rlOmiaBottom = (ConstraintLayout) itemView.findViewById(R.id.rlOmiaBottom);
            imgOmiaFollow = (ImageView) itemView.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = (TextView) itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = (TextView) itemView.findViewById(R.id.txOmiaSubLabel);
            // date
            tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);
            // ranking icon
            imgBookRanking = (ImageView) itemView.findViewById(R.id.imgBookRanking);
            imgAudioRanking = (ImageView) itemView.findViewById(R.id.imgAudioRankinging);
            imgOmiaRanking = (ImageView) itemView.findViewById(R.id.imgOmiaRanking);
        }
    }

    private static final int TYPE_HEADER = 0;   // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_FOOTER = 1;   // IF the view under inflation and population is header or Footer
    private static final int TYPE_ITEM = 2;

    /**
     * mSpanCount belongs to each instance, while mWidth is shared. getItemCount() writes
     * mSpanCount, and onBindViewHolder divides by it, so binding depends on a count having been
     * taken first.
     */
    private static int 
            mWidth;
    private int
            mSpanCount;

    /**
     * The field is static, so each constructor call overwrites it for every instance of every
     * subclass.
     */
    protected static boolean 
            mIsPad;

    /**
     * These are static and are reassigned on each bind, so they only ever hold the params of the
     * most recently bound cell.
     */
    protected static ViewGroup.LayoutParams 
            params, 
            imgParams;    // for adjust item view size
    
    /**
     * Number of real cursor rows. It is kept in the constructor and swapCursor() and is 0 for a null cursor, leaving
     * only footer cells.
     */
    protected int dataCount = 0;
    /**
     * Selects both the column count in getItemCount() and the container branch in
     * onBindViewHolder().
     */
    protected DATA_TYPE mType;

    /**
     * dataCount is set from the initial cursor here because getItemCount() needs it before any
     * swapCursor() call.
     */
    public ModuleFullRecyclerViewAdapter(Context context, Cursor c, DATA_TYPE mType) {
        super(context, c);
        dataCount = c != null ? c.getCount() : 0;
        mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        this.mType = mType;
    }

    /**
     * Header and footer get fixed layouts, while item cells use the subclass layout. A view type
     * outside 0 to 2 returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_header_item, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_footer_item, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every failure in sizing or in the base binding is caught and printed. The cell then
        // stays as it was, and the adapter does not crash.
        try {
            // Header
            if (getItemViewType(position) == 0) return;

            // Footer
            if (getItemViewType(position) == 1) return;

            // Cell width is screen width minus a dp margin, divided among the columns. mSpanCount
            // is still 0 if getItemCount() has not run, and then the integer division throws.
            int screenWidth = SystemManager.getInstance().getScreenWidth();

            switch (mType) {
                case BOOK:
                    // The margin is 56 dp plus 20 dp per side gap: 96 dp on a pad and 76 dp on a
                    // phone. On a 1080 px phone where 76 dp converts to 200 px, each of the two
                    // columns gets (1080 - 200) / 2 = 440 px.
                    int bookDecoration = 56 + (20 * (mIsPad ? 2 : 1));
                    int bookWidth = (screenWidth - SystemManager.getInstance().convertDpToPixel(bookDecoration)) / mSpanCount;

                    // A recycled holder may last have shown another type, so the two other
                    // containers are hidden and the book container is shown.
                    if (((ItemViewHolder)holder).audioContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).audioContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).omiaContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).omiaContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).bookContainer.getVisibility() == View.GONE)
                        ((ItemViewHolder)holder).bookContainer.setVisibility(View.VISIBLE);

                    params = ((ItemViewHolder)holder).bookContainer.getLayoutParams();
                    if (mIsPad) {
                        // 110*147dp
                        params.width = bookWidth;
                        // Pad covers keep a 110:147 ratio and phone covers 3:4. Each then gets a
                        // 10 dp strip added below the cover. For a 440 px width on a phone, the
                        // height is 586 px plus 10 dp.
                        params.height = (int) ((float) bookWidth * 147.f / 110.f) + SystemManager.getInstance().convertDpToPixel(10.f);
                    } else {
                        params.width = bookWidth;
                        params.height = (int) ((float) bookWidth * 4.f / 3.f) + SystemManager.getInstance().convertDpToPixel(10.f);
                    }
                    ((ItemViewHolder)holder).bookContainer.setLayoutParams(params);
                    break;
                // Same margin, visibility and sizing rules as the book branch, applied to the
                // audio container.
                case AUDIO:
                    int audioDecoration = 56 + (20 * (mIsPad ? 2 : 1));
                    int audioWidth = (screenWidth - SystemManager.getInstance().convertDpToPixel(audioDecoration)) / mSpanCount;

                    if (((ItemViewHolder)holder).bookContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).bookContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).omiaContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).omiaContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).audioContainer.getVisibility() == View.GONE)
                        ((ItemViewHolder)holder).audioContainer.setVisibility(View.VISIBLE);

                    params = ((ItemViewHolder)holder).audioContainer.getLayoutParams();
                    if (mIsPad) {
                        // 110*147dp
                        params.width = audioWidth;
                        params.height = (int) ((float) audioWidth * 147.f / 110.f) + SystemManager.getInstance().convertDpToPixel(10.f);
                    } else {
                        params.width = audioWidth;
                        params.height = (int) ((float) audioWidth * 4.f / 3.f) + SystemManager.getInstance().convertDpToPixel(10.f);
                    }
                    ((ItemViewHolder)holder).audioContainer.setLayoutParams(params);
                    break;
                case OMIA:
                    // Omia cells use a smaller margin (76 dp on a pad, 56 dp on a phone) and fewer
                    // columns.
                    int omiaDecoration = 56 + (20 * (mIsPad ? 1 : 0));
                    int omiaWidth = (screenWidth - SystemManager.getInstance().convertDpToPixel(omiaDecoration)) / mSpanCount;

                    if (((ItemViewHolder)holder).bookContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).bookContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).audioContainer.getVisibility() == View.VISIBLE)
                        ((ItemViewHolder)holder).audioContainer.setVisibility(View.GONE);

                    if (((ItemViewHolder)holder).omiaContainer.getVisibility() == View.GONE)
                        ((ItemViewHolder)holder).omiaContainer.setVisibility(View.VISIBLE);

                    imgParams = ((ItemViewHolder)holder).imgOmiaCover.getLayoutParams();
                    // Only heights are derived from omiaWidth here. The image width is copied from
                    // the container's current width, which this method does not set.
                    ViewGroup.LayoutParams omiaParams = ((ItemViewHolder)holder).omiaContainer.getLayoutParams();
                    ViewGroup.LayoutParams rlParams = ((ItemViewHolder)holder).rlOmiaBottom.getLayoutParams();
                    if (mIsPad) {
                        // 72*39 dp
                        //template 294*56 dp
                        imgParams.width = omiaParams.width;
                        // On a pad the cover keeps 72:39, the container is 3/4 of the cell width
                        // plus 10 dp, and the bottom bar is 56/294 of the width. A 400 px cell
                        // gives a 216 px image, a 300 px plus 10 dp container and a 76 px bar.
                        imgParams.height = (int) (39.f * (float) omiaWidth / 72.f);
                        omiaParams.height = (int) (3.f * (float) omiaWidth / 4.f) + SystemManager.getInstance().convertDpToPixel(10.f);

                        rlParams.height = (int) (56.f * (float) omiaWidth / 294.f);
                    } else {
                        // 50*27dp
                        imgParams.width = omiaParams.width;
                        // On a phone the cover keeps 50:27 and the bottom bar takes 21% of the
                        // cell width.
                        imgParams.height = (int) (27.f * (float) omiaWidth / 50.f);
                        omiaParams.height = (int) (3.f * (float) omiaWidth / 4.f) + SystemManager.getInstance().convertDpToPixel(10.f);

                        rlParams.height = (int) (21.f * (float) omiaWidth / 100.f);
                    }

                    ((ItemViewHolder)holder).imgOmiaCover.setLayoutParams(imgParams);
                    ((ItemViewHolder)holder).omiaContainer.setLayoutParams(omiaParams);
                    break;
                default:
                    break;
            }

            // The base class is reached only after the cell has been sized and the right container
            // shown.
            super.onBindViewHolder(holder, position);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the cursor row count is a footer, so the extra mSpanCount
        // positions from getItemCount() all render as footers.
        if (isPositionFooter(position)) return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    private boolean isPositionFooter(int position) {
        return position >= dataCount;
    }

    @Override
    public int getItemCount() {

        // The device class is read again on each call rather than taken from the shared mIsPad.
        boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

        switch (mType) {
            case OMIA:
                mSpanCount = isPad ? 2 : 1;
                break;
            case AUDIO:
            case BOOK:
                mSpanCount = isPad ? 3 : 2;
                break;
            default:
                break;
        }

        // One full row of footers is appended. For BOOK on a phone with 5 rows, mSpanCount is 2,
        // the count is 7, and positions 5 and 6 are footers. A type outside the three cases keeps
        // the previous mSpanCount.
        return dataCount + mSpanCount;//Add Extra Footer
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // set dataCount here
        if (newCursor != null) dataCount = newCursor.getCount();
        else dataCount = 0;
        // dataCount is updated before the base swap, so the footer boundary matches the new cursor
        // when the list is refreshed.
        return super.swapCursor(newCursor);
    }

    /**
     * Each subclass supplies the item layout inflated for TYPE_ITEM.
     */
    abstract int getItemLayout();
}
