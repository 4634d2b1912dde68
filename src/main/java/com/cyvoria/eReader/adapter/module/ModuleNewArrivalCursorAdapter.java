/*
 * Shows cursor rows as book, audio or "omia" cards in a RecyclerView, with a header view at
 * position 0. swapCursor looks up every column index by name and stores it in the index fields,
 * which the cursor-based onBindViewHolder then reads. The position-based onBindViewHolder skips
 * the header and hands later positions to the base class shifted down by one. Each row's "type"
 * column picks which of the three containers inside a single item layout is shown, sized from the
 * screen width and from whether the device counts as a pad. Card and follow-icon taps go to the
 * ModuleNewArrivalListener.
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
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

public class ModuleNewArrivalCursorAdapter extends CursorRecyclerViewAdapter<ModuleNewArrivalCursorAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType; only position 0 gets TYPE_HEADER.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * May be null; every click handler checks it before calling, so taps then do nothing.
     */
    private ModuleNewArrivalListener listener;
    private Activity activity;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * Column positions in the current cursor. They stay at their default of 0 until swapCursor
     * receives a non-null cursor, so binding before that reads column 0 for every field.
     */
    int indextype;
    int indexpackageId;
    int indexbookId;
    int indexcategoryId;
    int indexISBNId;
    int indexISBNName;
    int indexallformat;
    int indexbookName;
    int indexbookAuthor;
    int indexbookCP;
    int indexbookCoverURL;
    int indexbookCoverLargeURL;
    int indexbookCoverHugeURL;
    int indexbookCoverGiantURL;
    int indexformat;
    int indexlastModifiedTime;
    int indexbookNamePinyin;
    int indexbookAuthorPinyin;
    int indexbookCPPinyin;
    int indexdescription;
    int indexbookVersion;
    int indexsubCategoryId;
    int indexmultiMedia;
    int indexextraCategoryId;
    int indexttsflag;
    int indexspecial_reader;
    int indexbook_orderTime;

    /**
     * Columns used by audio rows; book rows read the group above, and both groups share packageId
     * and IsSubscription.
     */
    int indexuniqueId;
    int indexori_categoryId;
    int indexproduct_id;
    int indexproduct_name;
    int indexcover_path;
    int indexauthor;
    int indexauthor_ori;
    int indexcp;
    int indexcp_ori;
    int indexdesc;
    int indexonline_date;
    int indexoffline_date;
    int indexreleased;
    int indexlayer_1_seq;
    int indexIsSubscription;

    public ModuleNewArrivalCursorAdapter(Context context, Cursor cursor, ModuleNewArrivalListener listener, Activity activity) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Receives taps from bound rows. Book rows report bookId and categoryId, while audio rows
     * report product_id and the ori_categoryId column as their category.
     */
    public interface ModuleNewArrivalListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData adapterData);
        void onFollowBook(String bookId);
        void onClickAudio(String categoryId, String productId);
        void onFollowAudio(String categoryId, String productId, String package_id, String product_name);
    }

    /**
     * Adapter positions are one ahead of cursor rows because of the header, so a cursor of 5 rows
     * gives adapter positions 0..5 and position 3 binds row 2.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(position == 0)
        {
            // 0 因為是header 所以不 bind
        }
        else
        {
            // 資料從 1開始 所以要 -1
            super.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * The row's "type" column selects the card: 0 is a book, 1 is audio and any other value is
     * omia. All three share ItemViewHolder, so each branch hides the other two containers and
     * shows its own.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        final String ISBNId = cursor.getString(indexISBNId);

        // Only book rows hand this object to the listener. For those rows isSeriesBook is always
        // true and is18X is recomputed below.
        final AdapterExtraData adapterData = new AdapterExtraData();
        adapterData.isbn = ISBNId;
        adapterData.is18X = false;
        adapterData.isSeriesBook = true;

        int type = cursor.getInt(indextype);
        // pixel 單位
        int constraint_width = SystemManager.getInstance().getScreenWidth();

        if(type == 0) //book
        {
            // A recycled holder may last have shown another row type, so containers left visible
            // by that binding are hidden here.
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            if(itemViewHolder.audioContainer.getVisibility() == View.VISIBLE)
            {
                itemViewHolder.audioContainer.setVisibility(View.GONE);
            }

            if(itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE)
            {
                itemViewHolder.omiaContainer.setVisibility(View.GONE);
            }

            if(itemViewHolder.bookContainer.getVisibility() == View.GONE)
            {
                itemViewHolder.bookContainer.setVisibility(View.VISIBLE);
            }
            final String bookId = cursor.getString(indexbookId);
            final String bookName = cursor.getString(indexbookName);
            final String categoryId = cursor.getString(indexcategoryId);

            final String bookCoverLargeURL = cursor.getString(indexbookCoverLargeURL);
            final String IsSubscription = cursor.getString(indexIsSubscription);
            final String format = cursor.getString(indexformat);

            // Marked as 18X when either the category or the ISBN matches in BookDBManager.
            adapterData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(ISBNId);

            ViewGroup.LayoutParams layParams = itemViewHolder.bookContainer.getLayoutParams();

            // Phones use a 132x176 card and pads, or e-ink devices treated as pads, use 98x130. On
            // a 1080 px phone the width is 1080*132/344 = 414 and the height is 414*176/132 = 552.
            // On a 1600 px pad the card is 281 x 372.
            if( !StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad() )
            {
                // 比例 132 X 176
                layParams.width = (int)(constraint_width * 132.0F / 344.0F);
                //確定圖片的寬與高相對應的比例
                layParams.height = (int)(layParams.width * 176.0F / 132.0F);
            }
            else
            {
                // 平板比例 98 X 130
                layParams.width = (int)(constraint_width * 98.0F / 558.0F);
                layParams.height = (int)(layParams.width * 130.0F / 98.0F);

            }
            // The layout params object is changed in place, and setting it back makes the new size
            // take effect.
            itemViewHolder.bookContainer.setLayoutParams(layParams);


            // The PDF badge is shown only for formats that BookShelfLogic reports as PDF.
            boolean pdf_flag = BookShelfLogic.getInstance().isPDFFormat(format);
            itemViewHolder.imgFormatPDF.setVisibility(pdf_flag ? View.VISIBLE:View.GONE);

            // IsSubscription "0" (any case) picks the unfollow icon and any other value picks the
            // follow icon. E-paper mode swaps in the _e variants of both.
            itemViewHolder.imgBookFollow.setImageResource(UserPreferencesManager.getInstance().getPrefEPaperMode() ?
                    (IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e) :
                    (IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow));

            // The image is decoded at the card's computed size, with def_chapter shown while
            // loading and on a null model or an error.
            if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0)
            {
                Glide.with(getContext()).load(bookCoverLargeURL)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(layParams.width, layParams.height)
                        .into(itemViewHolder.imgBookCover);
            }
            else
            {
                // Clearing cancels any load started by an earlier binding of this recycled view,
                // so it can't later replace the default cover.
                Glide.with(getContext()).clear(itemViewHolder.imgBookCover);
                itemViewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            // Only the first 10 characters are kept, and the date is shown only if they form a
            // yyyy-MM-dd date, e.g. "2023-05-01 12:00" becomes "2023-05-01". A null value or one
            // shorter than 10 characters hides the date view.
            String online_date = cursor.getString(indexbook_orderTime);
            if (online_date != null && online_date.length() >= 10) {
                online_date = online_date.substring(0, 10);
                String pattern = "\\d{4}-\\d{2}-\\d{2}";
                if(online_date.matches(pattern)) {
                    itemViewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    itemViewHolder.tvOnlineDate.setText(online_date);
                }
                else{
                    itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            }
            else {
                itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
            }

            // The lambdas capture this row's values, so a later tap reports the row bound at that
            // moment, not the cursor's current position.
            itemViewHolder.bookContainer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickBook(categoryId, bookId, adapterData);
                }
            });
            itemViewHolder.imgBookFollow.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFollowBook(bookId);
                }
            });


        }
        else if (type == 1) //audio
        {
            // Audio branch. It does the same visibility swap, leaving audioContainer as the only
            // one visible.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.bookContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.omiaContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.audioContainer.getVisibility() == View.GONE) {
                itemViewHolder.audioContainer.setVisibility(View.VISIBLE);
            }

            final String product_id = cursor.getString(indexproduct_id);
            // Audio rows take their category from ori_categoryId, not categoryId.
            final String categoryId = cursor.getString(indexori_categoryId);
            final String cover_path = cursor.getString(indexcover_path);

            final String package_id = cursor.getString(indexpackageId);
            final String product_name = cursor.getString(indexproduct_name);
            final String IsSubscription = cursor.getString(indexIsSubscription);

            // Sized like a book card, then widened. On a 1080 px phone the width is 414*1.33 = 550
            // and the height stays 552.
            ViewGroup.LayoutParams layParams = itemViewHolder.audioContainer.getLayoutParams();

            if( !StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad() )
            {
                // 比例 132 X 176
                layParams.width = (int)(constraint_width * 132.0F / 344.0F);
                //確定圖片的寬與高相對應的比例
                layParams.height = (int)(layParams.width * 176.0F / 132.0F);

                // Widening comes after the height is derived, so audio cards keep the book card's
                // height and are about a third wider.
                layParams.width = (int)(layParams.width * 1.33F);
            }
            else
            {
                // 平板比例 98 X 130
                layParams.width = (int)(constraint_width * 98.0F / 558.0F);
                layParams.height = (int)(layParams.width * 130.0F / 98.0F);
                layParams.width = (int)(layParams.width * 1.33F);
            }
            itemViewHolder.audioContainer.setLayoutParams(layParams);

            // Same follow-icon rule as book rows, driven by this row's IsSubscription.
            itemViewHolder.imgAudioFollow.setImageResource(UserPreferencesManager.getInstance().getPrefEPaperMode() ?
                    (IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e) :
                    (IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow));

            // Same default-cover and clear logic as the book cover, loading cover_path instead.
            if (cover_path != null && cover_path.length() > 0) {
                Glide.with(getContext()).load(cover_path)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(layParams.width, layParams.height)
                        .into(itemViewHolder.imgAudioCover);
            } else {
                Glide.with(getContext()).clear(itemViewHolder.imgAudioCover);
                itemViewHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }

            itemViewHolder.audioContainer.setOnClickListener(v -> {
                if (listener != null) {
                    // Only category and product id go out on a card tap; the follow tap also
                    // passes package_id and product_name.
                    listener.onClickAudio(categoryId, product_id);
                }
            });
            itemViewHolder.imgAudioFollow.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFollowAudio(categoryId, product_id, package_id, product_name);
                }
            });

        }
        else //omia
        {
            // Omia branch, used for any type other than 0 or 1. It only sets sizes: no image, text
            // or click listener is bound here.
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            if(itemViewHolder.bookContainer.getVisibility() == View.VISIBLE)
            {
                itemViewHolder.bookContainer.setVisibility(View.GONE);
            }

            if(itemViewHolder.audioContainer.getVisibility() == View.VISIBLE)
            {
                itemViewHolder.audioContainer.setVisibility(View.GONE);
            }

            if(itemViewHolder.omiaContainer.getVisibility() == View.GONE)
            {
                itemViewHolder.omiaContainer.setVisibility(View.VISIBLE);
            }

            // The container gets only a width and the cover image gets only a height, so the
            // container's height comes from its own layout params.
            ViewGroup.LayoutParams imglayParams = itemViewHolder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams layParams = itemViewHolder.omiaContainer.getLayoutParams();

            // Phones use a 208:112 ratio and pads 190:102. On a 1080 px phone the container is
            // 1080*208/344 = 653 wide and the image 653*112/208 = 351 high. On a 1600 px pad they
            // are 544 and 292.
            if( !StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad() )
            {
                // omia 寬高比例 208 * 112
                layParams.width = (int)(constraint_width * 208.0F / 344.0F);
                imglayParams.height = (int)(layParams.width * 112.0F / 208.0F);

            }
            else
            {
                // omia 寬高比例 190 * 102
                layParams.width = (int)(constraint_width * 190.0F / 558.0F);
                imglayParams.height = (int)(layParams.width * 102.0F / 190.0F);
            }

            // Both params objects were changed in place and are set back so the new sizes apply.
            itemViewHolder.imgOmiaCover.setLayoutParams(imglayParams);
            itemViewHolder.omiaContainer.setLayoutParams(layParams);

        }
    }

    /**
     * Header rows inflate module_header_item and every other position inflates
     * module_alltype_item, the layout holding all three card containers.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if(viewType == TYPE_HEADER){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            holder = new HeaderViewHolder(v);
        }
        else if(viewType == TYPE_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            holder = new ItemViewHolder(v);
        }
        return holder;
    }


    /**
     * Shared base so the header and item holders fit the adapter's single holder type parameter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView){
            super(itemView);
        }
    }


    public static class HeaderViewHolder extends ViewHolder{

        public HeaderViewHolder(View headerView) {
            super(headerView);
        }
    }

    /**
     * Looks up the views of all three card kinds once, so a recycled holder can switch between
     * kinds just by changing container visibility.
     */
    public static class ItemViewHolder extends ViewHolder{

        public ConstraintLayout mainContainer, bookContainer, audioContainer, omiaContainer;
        public ImageView imgBookFollow, imgFormatPDF, imgAudioFollow, imgOmiaPlay, imgOmiaFollow;
        public JCropImageView imgBookCover, imgAudioCover, imgOmiaCover;
        public TextView txOmiaMainLabel, txOmiaSubLabel, tvOnlineDate;
        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
            audioContainer = (ConstraintLayout) itemView.findViewById(R.id.audioContainer);
            omiaContainer = (ConstraintLayout) itemView.findViewById(R.id.omiaContainer);

            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);
            imgAudioCover = (JCropImageView) itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = (ImageView) itemView.findViewById(R.id.imgAudioFollow);
            imgOmiaCover = (JCropImageView) itemView.findViewById(R.id.imgOmiaCover);

            imgOmiaPlay = (ImageView) itemView.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = (ImageView) itemView.findViewById(R.id.imgOmiaFollow);

            txOmiaMainLabel = (TextView) itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = (TextView) itemView.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);
        }
    }

    /**
     * One extra position for the header, so an empty or null-backed list still shows the header.
     */
    @Override
    public int getItemCount(){
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
            return TYPE_HEADER;
        else
            return TYPE_ITEM;
    }

    /**
     * The header is only ever at position 0, matching the one-position shift in onBindViewHolder.
     */
    private boolean isPositionHeader(int position){
        return position == 0;
    }



    // Gets the column index of each field
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor leaves the previous indices in place and still goes to the base class.
        if( cursor != null)
        {
            // getColumnIndexOrThrow throws if any listed column is absent, even ones no binding
            // reads, so every cursor passed here must carry all of these columns.
            indextype =  cursor.getColumnIndexOrThrow("type"); //book: 0; audio: 1; others: omia
            indexpackageId =  cursor.getColumnIndexOrThrow("packageId");
            // 以下属于field
            indexbookId = cursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = cursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = cursor.getColumnIndexOrThrow("ISBNId");
            indexISBNName = cursor.getColumnIndexOrThrow("ISBNName");
            indexallformat = cursor.getColumnIndexOrThrow("allformat");
            indexbookName = cursor.getColumnIndexOrThrow("bookName");
            indexbookAuthor = cursor.getColumnIndexOrThrow("bookAuthor");
            indexbookCP = cursor.getColumnIndexOrThrow("bookCP");
            indexbookCoverURL = cursor.getColumnIndexOrThrow("bookCoverURL");
            indexbookCoverLargeURL = cursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexbookCoverHugeURL = cursor.getColumnIndexOrThrow("bookCoverHugeURL");
            indexbookCoverGiantURL = cursor.getColumnIndexOrThrow("bookCoverGiantURL");
            indexformat = cursor.getColumnIndexOrThrow("format");
            indexlastModifiedTime = cursor.getColumnIndexOrThrow("lastModifiedTime");
            indexbookNamePinyin = cursor.getColumnIndexOrThrow("bookNamePinyin");
            indexbookAuthorPinyin = cursor.getColumnIndexOrThrow("bookAuthorPinyin");
            indexbookCPPinyin = cursor.getColumnIndexOrThrow("bookCPPinyin");
            indexdescription = cursor.getColumnIndexOrThrow("description");
            indexbookVersion = cursor.getColumnIndexOrThrow("bookVersion");
            indexsubCategoryId = cursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia = cursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = cursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag = cursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader = cursor.getColumnIndexOrThrow("special_reader");
            indexbook_orderTime = cursor.getColumnIndexOrThrow("book_orderTime");
            indexuniqueId = cursor.getColumnIndexOrThrow("uniqueId");
            indexori_categoryId = cursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = cursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = cursor.getColumnIndexOrThrow("product_name");
            indexcover_path = cursor.getColumnIndexOrThrow("cover_path");
            indexauthor = cursor.getColumnIndexOrThrow("author");
            indexauthor_ori = cursor.getColumnIndexOrThrow("author_ori");
            indexcp = cursor.getColumnIndexOrThrow("cp");
            indexcp_ori = cursor.getColumnIndexOrThrow("cp_ori");
            indexdesc = cursor.getColumnIndexOrThrow("desc");
            indexonline_date = cursor.getColumnIndexOrThrow("online_date");
            indexoffline_date = cursor.getColumnIndexOrThrow("offline_date");
            indexreleased = cursor.getColumnIndexOrThrow("released");
            indexlayer_1_seq = cursor.getColumnIndexOrThrow("layer_1_seq");
            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");

        }
        // Indices are stored before the base class takes the cursor, so any rebinding the swap
        // causes reads the new cursor's columns.
        return super.swapCursor(cursor);
    }
}
