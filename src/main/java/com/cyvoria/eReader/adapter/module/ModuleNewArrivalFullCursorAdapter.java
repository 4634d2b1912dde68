/*
 * Binds rows of a mixed cursor into grid cells, where each cell is a book, an audio package or an
 * OMIA entry chosen by the row's integer type column (0, 1, anything else). swapCursor must run
 * with a cursor before any bind, because it caches every column position that onBindViewHolder
 * then reads by index. Each bind shows one of the three containers in the shared item holder and
 * hides the other two. It then sizes the shown container from the screen width and a column count,
 * and loads its cover through Glide. Book and audio taps go to the listeners given to the
 * constructor, and each of those listeners may be null.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class ModuleNewArrivalFullCursorAdapter extends ModuleFullRecyclerViewAdapter {
    /**
     * Receives book taps; null is allowed because each handler checks it before calling.
     */
    private ModuleNewArrivalBookListener bookListener;
    private ModuleNewArrivalAudioListener audioListener;
    private ModuleNewArrivalOmiaListener omiaListener;

    public ModuleNewArrivalFullCursorAdapter(Context context, Cursor c, ModuleNewArrivalBookListener bookListener,
                                             ModuleNewArrivalAudioListener audioListener, ModuleNewArrivalOmiaListener omiaListener, DATA_TYPE type) {
        // The DATA_TYPE passed here is only the starting value of mType, since every bind
        // overwrites mType with the type of the row just bound.
        super(context, c, type);

        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The ISBN is read for every row type, but only the book branch passes extraData on,
        // through onClickBook.
        final String isbn = cursor.getString(indexISBNId);

        // A fresh extraData object is made on each bind and captured by that bind's click lambda,
        // so a recycled view never carries the previous row's flags.
        final AdapterExtraData extraData = new AdapterExtraData();
        extraData.isbn = isbn;
        extraData.is18X = false;
        // is18X starts false and can only be raised in the book branch; isSeriesBook is true for
        // every row.
        extraData.isSeriesBook = true;

        int type = cursor.getInt(indextype);

        // Phones use two columns and one 20dp gap. Pads, including e-ink devices flagged to act as
        // pads, use three columns and a doubled gap.
        int width = SystemManager.getInstance().getScreenWidth();
        int numberCol = 2;
        boolean isPaddingLeft = false;
        boolean isPad = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
        if (isPad) {
            numberCol = 3;
            isPaddingLeft = true;
        }

        if (type == 0) { //###Book
            mType = DATA_TYPE.BOOK;
            // Worked example: on a phone 1080px wide at 3x density, 76dp is 228px, so cellWidth =
            // (1080 - 228) / 2 = 426.
            int cellWidth = (width - SystemManager.getInstance().convertDpToPixel(56 + (20 * (isPaddingLeft ? 2 : 1)))) / numberCol;
            final String vId = cursor.getString(indexbookId);
            String vbookName = cursor.getString(indexbookName);
            final String subCategoryId = cursor.getString(indexcategoryId);
            String imgCoverUrl = cursor.getString(indexbookCoverLargeURL);
            String isSubscriptionOrder = cursor.getString(indexIsSubscription);
            String formatBook = cursor.getString(indexformat);
            // The row counts as 18X when either its category id or its ISBN passes
            // is18xCategoryOrIsbn; the flag reaches onClickBook inside extraData.
            if (BookDBManager.is18xCategoryOrIsbn(subCategoryId)
                    || BookDBManager.is18xCategoryOrIsbn(isbn)) {
                extraData.is18X = true;
            }

            // Holders are recycled across row types, so the other two containers are hidden and
            // this one shown; visibility is written only when it differs from the wanted state.
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                viewHolder.audioContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                viewHolder.omiaContainer.setVisibility(View.GONE);
            }
            if (viewHolder.bookContainer.getVisibility() == View.GONE) {
                viewHolder.bookContainer.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams params = viewHolder.bookContainer.getLayoutParams();
            params.width = cellWidth;
            if (isPad) {
                // Pads use a 147:110 cover ratio and phones use 4:3, each plus 10dp. In the 426px
                // example, the phone height is (int)(568.0) + 30 = 598.
                params.height = (int) (cellWidth * 147.0F / 110.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
            } else {
                params.height = (int) (cellWidth * 4.0F / 3.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
            }
            viewHolder.bookContainer.setLayoutParams(params);

            // The PDF badge is shown only when the row's format column counts as PDF; otherwise it
            // is set to GONE, so a reused view drops an earlier badge.
            boolean isPdfFormat = BookShelfLogic.getInstance().isPDFFormat(formatBook);
            viewHolder.imgFormatPDF.setVisibility(isPdfFormat ? View.VISIBLE : View.GONE);
            // The icon set follows the e-paper preference. An IsSubscription of "0" shows the
            // unfollow icon and any other value shows the follow icon; the value must be non-null,
            // because equalsIgnoreCase is called on it.
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                viewHolder.imgBookFollow.setImageResource(isSubscriptionOrder.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                viewHolder.imgBookFollow.setImageResource(isSubscriptionOrder.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }
            // override makes Glide decode the cover at the cell's pixel size. Placeholder,
            // fallback and error all use the same default image.
            if (imgCoverUrl != null && imgCoverUrl.length() > 0) {
                Glide.with(getContext())
                        .load(imgCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height)
                        .into(viewHolder.imgBookCover);
            } else {
                // Clearing first cancels any load still pending for this recycled view, so that
                // load cannot later replace the default image.
                Glide.with(getContext()).clear(viewHolder.imgBookCover);
                viewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }
            String order_time = cursor.getString(indexbook_orderTime);
            // The date label shows only when the first ten characters form four digits, a dash,
            // two digits, a dash and two digits; shorter values or other shapes hide it.
            if (order_time != null && order_time.length() >= 10) {
                String orderTime = order_time.substring(0, 10);
                boolean isNewFormat = orderTime.matches("\\d{4}-\\d{2}-\\d{2}");
                if (isNewFormat) {
                    viewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    viewHolder.tvOnlineDate.setText(orderTime);
                } else {
                    viewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tvOnlineDate.setVisibility(View.GONE);
            }

            // Both lambdas capture this row's ids, and each bind replaces the previous row's
            // handlers on the reused view.
            viewHolder.bookContainer.setOnClickListener(v -> {
                if (bookListener != null)
                    bookListener.onClickBook(subCategoryId, vId, extraData);
            });

            viewHolder.imgBookFollow.setOnClickListener(v -> {
                if (bookListener != null) bookListener.onFollowBook(vId);
            });

        } else if (type == 1) { //###Audio
            mType = DATA_TYPE.AUDIO;
            // Audio cells use the same width and height rules as book cells.
            int cellWidth = (width - SystemManager.getInstance().convertDpToPixel(56 + (20 * (isPaddingLeft ? 2 : 1)))) / numberCol;
            final String productId = cursor.getString(indexproduct_id);
            // For audio rows, the ids come from ori_categoryId, packageId and product_id, and the
            // cover URL comes from cover_path rather than from the book cover columns.
            String subVersionId = cursor.getString(indexori_categoryId);
            String categoryFollowIconUrlWeb = cursor.getString(indexcover_path);
            final String packageCoverId = cursor.getString(indexpackageId);
            final String packageName = cursor.getString(indexproduct_name);
            String isSubscriptionOrder = cursor.getString(indexIsSubscription);

            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            if (viewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                viewHolder.bookContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                viewHolder.omiaContainer.setVisibility(View.GONE);
            }
            if (viewHolder.audioContainer.getVisibility() == View.GONE) {
                viewHolder.audioContainer.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams params = viewHolder.audioContainer.getLayoutParams();
            params.width = cellWidth;
            if (isPad) {
                params.height = (int) (cellWidth * 147.0F / 110.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
            } else {
                params.height = (int) (cellWidth * 4.0F / 3.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
            }
            viewHolder.audioContainer.setLayoutParams(params);

            // This uses the same follow-icon rule as books: "0" means unfollowed, and the value
            // must be non-null.
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                viewHolder.imgAudioFollow.setImageResource(isSubscriptionOrder.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                viewHolder.imgAudioFollow.setImageResource(isSubscriptionOrder.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            if (categoryFollowIconUrlWeb != null && categoryFollowIconUrlWeb.length() > 0) {
                Glide.with(getContext())
                        .load(categoryFollowIconUrlWeb)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(params.width, params.height)
                        .into(viewHolder.imgAudioCover);
            } else {
                Glide.with(getContext()).clear(viewHolder.imgAudioCover);
                viewHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
            }

            viewHolder.audioContainer.setOnClickListener(v -> {
                if (audioListener != null)
                    audioListener.onClickAudio(subVersionId, productId);
            });

            // The follow tap passes the package id and name along with the ids used by the plain
            // tap.
            viewHolder.imgAudioFollow.setOnClickListener(v -> {
                if (audioListener != null)
                    audioListener.onFollowAudio(subVersionId, productId, packageCoverId, packageName);
            });

        } else {
            mType = DATA_TYPE.OMIA;
            // OMIA cells span one column on phones and two on pads. At 3x density on a 1080px
            // phone, cellWidth = 1080 - 168 = 912; on a 1600px pad at 2x, it is (1600 - 152) / 2 =
            // 724.
            int cellWidth = (width - SystemManager.getInstance().convertDpToPixel(36 + (20 * (isPaddingLeft ? 2 : 1)))) / (isPaddingLeft ? 2 : 1);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            if (viewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                viewHolder.bookContainer.setVisibility(View.GONE);
            }
            if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                viewHolder.audioContainer.setVisibility(View.GONE);
            }
            if (viewHolder.omiaContainer.getVisibility() == View.GONE) {
                viewHolder.omiaContainer.setVisibility(View.VISIBLE);
            }
            // No OMIA column is read and no click handler is set here; only the three views' sizes
            // are changed.
            ViewGroup.LayoutParams paramImg = viewHolder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams paramMain = viewHolder.omiaContainer.getLayoutParams();
            ViewGroup.LayoutParams paramBottom = viewHolder.rlOmiaBottom.getLayoutParams();
            if (isPad) {
                // The image width copies the container's current width, which this branch does not
                // change, while every height is derived from cellWidth.
                paramImg.width = paramMain.width;
                paramImg.height = (int) (cellWidth * 39.0F / 72.0F);
                paramMain.height = (int) (cellWidth * 3.0F / 4.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
                paramBottom.height = (int) (cellWidth * 56.0F / 294.0F);
            } else {
                paramImg.width = paramMain.width;
                // Phone example with cellWidth 912: the image is (int) 492.48 = 492 high, the
                // container is 684 plus 10dp, and the bottom strip is (int) 191.52 = 191.
                paramImg.height = (int) (cellWidth * 27.0F / 50.0F);
                paramMain.height = (int) (cellWidth * 3.0F / 4.0F) + SystemManager.getInstance().convertDpToPixel(10.0F);
                paramBottom.height = (int) (cellWidth * 21.0F / 100.0F);
            }
            viewHolder.imgOmiaCover.setLayoutParams(paramImg);
            viewHolder.omiaContainer.setLayoutParams(paramMain);
        }
    }

    @Override
    int getItemLayout() {
        // This override supplies the layout resource the superclass inflates for each cell.
        return R.layout.module_alltype_item_v2_space;
    }

    /**
     * Column positions are cached by swapCursor. They match only the cursor last swapped in, and a
     * null swap leaves the old values in place.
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

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor must carry all 42 columns named below.
        if (cursor != null) {
            indextype = cursor.getColumnIndexOrThrow("type");
            indexpackageId = cursor.getColumnIndexOrThrow("packageId");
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
        // The indices are refreshed before the superclass takes the new cursor, so they already
        // match it by the time rows bind.
        return super.swapCursor(cursor);
    }

    public interface ModuleNewArrivalBookListener {
        /**
         * Receives the sub-category id, book id and the per-row extra data built in
         * onBindViewHolder.
         */
        void onClickBook(String subCategoryId, String bookId, AdapterExtraData extraData);

        void onFollowBook(String bookId);
    }

    public interface ModuleNewArrivalAudioListener {
        /**
         * Both audio callbacks receive the sub-version id read from ori_categoryId.
         */
        void onClickAudio(String subVerId, String productId);

        void onFollowAudio(String subVerId, String productId, String packageCoverId, String packName);
    }

    public interface ModuleNewArrivalOmiaListener {
        void onClickOMIA(String subVerId, String coverId, String coverName);

        void onFollowOMIA(String subVerId, String coverId);
    }
}
