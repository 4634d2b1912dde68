/*
 * Binds a cursor of books into a RecyclerView grid of two columns on phones and three on pads (or
 * e-ink devices treated as pads), sizing every cell from the screen width. swapCursor must run
 * after setCloudBookDataType, because the data type decides which column names it resolves into
 * the index fields that onBindViewHolder reads. Positions below the cursor count are bound as book
 * cells, and the mSpanCount positions after them are footer cells. In buy-recommend mode a tap
 * logs the click and opens ExchangeOTPActivity with the store link; in the other modes taps on the
 * cell and on the follow icon go to ModuleBookListListener.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.github.jimcoven.view.JCropImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Three modes share one cell layout: BUY_RECOMMEND rows come from a store-style schema, while
 * NORMAL and RECOMMEND rows share the shelf schema and differ only in date and badge rules.
 */
public class ModuleBookListFullCursorAdapter extends CursorRecyclerViewAdapter<ModuleBookListFullCursorAdapter.ViewHolder> {


    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Row count of the last non-null cursor passed to swapCursor, used both for the item count and
     * to decide which positions are footers.
     */
    protected int dataCount = 0;
    private ModuleBookListListener listener;
    /**
     * Starts true and is refreshed from PersonalLogic on every swapCursor, so before the first
     * swap a logged-in user is treated as a trial user.
     */
    private boolean isTrialUser = true;

    /**
     * Filled in by the buy-recommend click handler just before the Firebase event is sent, so they
     * hold the values of the most recent click.
     */
    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    boolean isTrialPkg = false, isFictionPkg = false, isBuyPkg = false; //是否為試閱版
    /**
     * Read once in the constructor, so a login or logout after the adapter is built does not
     * change which cells show the follow icon.
     */
    private boolean isLogin = false;

    public enum CLOUD_BOOK_DATA_TYPE {
        NORMAL, RECOMMEND, BUY_RECOMMEND
    }

    /**
     * Must be set before swapCursor, since it selects the column mapping; changing it without
     * swapping the cursor leaves the index fields from the previous schema.
     */
    private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL; //一般類型、推薦書 and 購買推薦

    private Activity activity;

    private String mCurrentCategoryId;
    /**
     * Number of grid columns, also the number of footer slots appended after the data.
     */
    private int mSpanCount;
    private boolean mIsPad;

    public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE cloud_book_data_type) {
        this.cloud_book_data_type = cloud_book_data_type;
    }

    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    public interface ModuleBookListListener {
        void onOpenBookInfo(String bookId, AdapterExtraData extraData);

        void onClickSubscription(String bookId);
    }


    public ModuleBookListFullCursorAdapter(Context context,
                                           Cursor cursor,
                                           ModuleBookListListener listener,
                                           Activity activity,
                                           String categoryId) {
        super(context, cursor);

        this.listener = listener;
        this.activity = activity;
        this.mCurrentCategoryId = categoryId;
        // Login state is captured here and used on every bind.
        isLogin = PersonalLogic.getInstance().isLogin();
        mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        mSpanCount = mIsPad ? 3 : 2;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

        String bookId = cursor.getString(indexBookId);
        String bookName = cursor.getString(indexBookName);
        String bookCoverLargeURL = cursor.getString(indexBookCoverLargeUrl);
        String publishTimeStr = cursor.getString(indexPublishTime);

        // Same column count as mSpanCount, recomputed so the width formula stays local.
        int spanCount = mIsPad ? 3 : 2;
        int pdpi = 20;
        // Subtracts the fixed margins in dp (50, plus 20 per gap between columns, plus 2) and
        // divides the rest evenly; on a phone with a 1080 px screen where 72 dp converts to 216
        // px, each cell is (1080 - 216) / 2 = 432 px wide.
        int onePageWidth = (SystemManager.getInstance().getScreenWidth() - SystemManager.getInstance().convertDpToPixel(50 + pdpi * (spanCount - 1) + 2)) / spanCount;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        // One Date object is reused for whichever publish date the row shows.
        Date d = new Date();

        // Only item positions reach this binder, so the holder is always the ItemViewHolder
        // created for TYPE_ITEM.
        ItemViewHolder h = ((ItemViewHolder) holder);
        ViewGroup.LayoutParams main_layout_params = h.main_container.getLayoutParams();
        ViewGroup.LayoutParams cover_layout_parameter = h.top_container.getLayoutParams();
        if (mIsPad) {
            cover_layout_parameter.width = onePageWidth;
            main_layout_params.width = onePageWidth;
            // Pad covers use a 98:130 width-to-height ratio, so a 300 px wide cell gets a 397 px
            // cover after the int cast.
            int coverH3 = (int) (onePageWidth * 130f / 98f); // 書封長寬比
            cover_layout_parameter.height = coverH3;
            // The outer cell adds 40 dp below the cover for the title and date lines.
            main_layout_params.height = cover_layout_parameter.height + SystemManager.getInstance().convertDpToPixel(40f);
        } else {
            cover_layout_parameter.width = (onePageWidth);
            main_layout_params.width = onePageWidth;

            // Phone covers use 132:176, so the 432 px example gives a 576 px tall cover and, with
            // 40 dp at 120 px, a 696 px cell.
            int coverH2 = (int) (onePageWidth * 176f / 132f); // 書封長寬比
            cover_layout_parameter.height = coverH2;
            main_layout_params.height = cover_layout_parameter.height + SystemManager.getInstance().convertDpToPixel(40f);
        }
        h.top_container.setLayoutParams(cover_layout_parameter);

        h.main_container.setLayoutParams(main_layout_params);

        if (bookName != null && !"".equals(bookName)) {
            h.bookName.setText(bookName);
        } else {
            h.bookName.setText("");
        }


        // Glide is asked for an image at exactly the cell size; with no URL a transparent color is
        // loaded instead, so a recycled holder does not keep the previous book's cover.
        if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0) {
            Glide
                    .with(getContext())
                    .load(bookCoverLargeURL)
                    .fallback(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .override(cover_layout_parameter.width, cover_layout_parameter.height)
                    .into(h.cover);
        } else {
            Glide.with(getContext())
                    .load(android.R.color.transparent)
                    .override(cover_layout_parameter.width, cover_layout_parameter.height)
                    .into(h.cover);
        }

        // Buy-recommend rows show only the cart icon; the follow icon and format badges are hidden
        // because these rows carry no such columns.
        if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {

            h.subscrption.setVisibility(View.GONE);
            h.format_pdf.setVisibility(View.GONE);
            h.format_av.setVisibility(View.GONE);
            h.shoppingCart.setVisibility(View.VISIBLE);

            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                h.shoppingCart.setImageResource(R.drawable.icon_buypad);
            }

            if (publishTimeStr != null && !"".equals(publishTimeStr)) {
                // The column holds seconds, so three zeros are appended to get milliseconds;
                // "1700000000" is parsed as 1700000000000.
                d.setTime(Long.parseLong(publishTimeStr + "000"));
                String date = df.format(d);

                h.publishTime.setText(date + " 上架");
            } else {
                h.publishTime.setText("");
            }
            final String finalbookId = bookId;
            final String pcLink = cursor.getString(indexPcLink);

            // The listener is reassigned on every bind because holders are recycled across rows.
            h.main_container.setOnClickListener(v -> {

                ga_category = activity.getString(R.string.category_booklist) + "_" + activity.getString(R.string.category_buy) + "_" + activity.getString(R.string.category_recommendbuy);
                ga_action = activity.getString(R.string.action_click);
                ga_label = activity.getString(R.string.label_book) + "_" + finalbookId; //帶到商城的id
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

                // The book id and store link are logged as one "id/link" string before the store
                // page is opened.
                BookLogManager.getInstance().saveLogBuyRecommend(finalbookId + "/" + pcLink);


                String utmStr = "&utm_source=HamiBook&utm_medium=BookList&utm_campaign=Book&utm_content=" + finalbookId;
                Intent intent_link = new Intent(activity, ExchangeOTPActivity.class);
                // ExchangeOTPActivity receives the store link and the tracking query string as
                // separate extras.
                intent_link.putExtra("bookStoreAddress", pcLink);
                intent_link.putExtra("utmStr", utmStr);

                activity.startActivity(intent_link);

            });

        } else {
            // Columns that may be absent have index -1, so each read is guarded and falls back to
            // a default; "-1" for the subscription flag later hides the follow icon.
            String format = indexFormat > -1 ? cursor.getString(indexFormat) : "0";
            String bookAuthor = indexBookAuthor > -1 ? cursor.getString(indexBookAuthor) : "";
            String isSubscription = indexIsSubscription > -1 ? cursor.getString(indexIsSubscription) : "-1";
            int seriesNumber = indexSeries > -1 ? cursor.getInt(indexSeries) : 0;
            boolean isSeries = seriesNumber > 1 ? true : false; //移除期數等於1

            String isbnID = cursor.getString(indexISBN);
            int multiCount = 0;
            if (indexMultiCount > -1)
                multiCount = cursor.getInt(indexMultiCount);
            boolean isMulti = (multiCount > 1) ? true : false;
            // A multimedia row is one whose multiMedia column equals 1.
            boolean isMultiMedia = (indexMultiMedia > -1 && cursor.getInt(indexMultiMedia) == 1) ? true : false;

            // The adult flag is read from the column mapped as orderById and is set only when its
            // value is exactly 18.
            boolean is18X = (indexIs18x > -1 && cursor.getInt(indexIs18x) == 18) ? true : false;
            // The book counts as general only when orderType is 0; a missing column gives false.
            boolean isGeneral = (indexorderType > -1 && cursor.getInt(indexorderType) == 0) ? true : false;

            // This bundle is captured by the click listener below and handed to onOpenBookInfo
            // unchanged.
            AdapterExtraData extraData = new AdapterExtraData();
            extraData.isbn = isbnID;
            extraData.is18X = is18X;
            extraData.isMultipleBook = isMulti;
            extraData.isGeneralBook = isGeneral;
            extraData.isSeriesBook = isSeries;

            String CPPublishTimeStr = cursor.getString(indexCPPublishTime);

            //解決 null and 空字串的問題
            long CPPublishTime = 0;
            // The CP publish time wins when present and numeric; if it is empty or fails to parse,
            // publishTime is used instead, and if both are empty the value stays 0, which means no
            // date is shown.
            try {
                if (CPPublishTimeStr == null || "".equals(CPPublishTimeStr)) {
                    if (publishTimeStr != null && !"".equals(publishTimeStr)) {
                        CPPublishTime = Long.parseLong(publishTimeStr + "000");
                    }
                } else {
                    CPPublishTime = Long.parseLong(CPPublishTimeStr + "000");
                }
            } catch (Exception e) {
                if (publishTimeStr != null && !"".equals(publishTimeStr)) {
                    CPPublishTime = Long.parseLong(publishTimeStr + "000");
                }
            }

            // Recommend rows show the publish date whenever one exists, regardless of category.
            if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND && CPPublishTime != 0) {
                d.setTime(CPPublishTime);
                String date = df.format(d);
                h.publishTime.setText(date + " 出版" );
            } else {
                // With no category, shelf rows show no second line at all.
                if (mCurrentCategoryId == null) {
                    h.publishTime.setText("");
                } else {
                    // Limited-download and platinum-only categories, like a fiction package, show
                    // the author in place of the date.
                    boolean isLimitedDownload = BookShelfLogic.isLimitedDownload(mCurrentCategoryId) || BookShelfLogic.isPlatinumOnly(mCurrentCategoryId);

                    if (!(isFictionPkg || isLimitedDownload) && CPPublishTime != 0) {
                        d.setTime(CPPublishTime);
                        String date = df.format(d);
                        h.publishTime.setText(date + " 出版");
                    } else {
                        // If such a category has no author, or a normal category has no date, the
                        // line is cleared so recycled holders lose stale text.
                        if ((isFictionPkg || isLimitedDownload) && (bookAuthor != null && !"".equals(bookAuthor))) {
                            h.publishTime.setText( "作者 " + bookAuthor);
                        } else {
                            h.publishTime.setText("");
                        }
                    }
                }
            }

            // The downloaded marker appears only when isSeriesDownloaded is exactly 1;
            // platinum-only cursors have this index set to -1, so it stays hidden there.
            int isSeriesDownloaded = indexIsSeriesDownloaded > -1 ? cursor.getInt(indexIsSeriesDownloaded) : 0;
            h.downloaded.setVisibility(isSeriesDownloaded == 1 ? View.VISIBLE : View.GONE);
            h.shoppingCart.setVisibility(View.GONE);

            // The follow icon needs a logged-in user outside buy and fiction packages, a
            // subscription column that was read, and, in recommend mode, a user who is not on
            // trial.
            if (isLogin && (!isBuyPkg && !isFictionPkg) && !"-1".equals(isSubscription) && !(isLogin && isTrialUser && cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND)) {
                h.subscrption.setVisibility(View.VISIBLE);

                // E-paper mode swaps in the _e icon variants; "1" means followed and any other
                // value shows the unfollowed icon.
                if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    h.subscrption.setImageResource(isSubscription.equals("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
                } else {
                    h.subscrption.setImageResource(isSubscription.equals("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
                }


            } else {
                h.subscrption.setVisibility(View.GONE);
            }


            final String finalbookId1 = bookId;
            h.main_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onOpenBookInfo(finalbookId1, extraData);
                    }

                }
            });

            h.subscrption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickSubscription(finalbookId1);
                    }

                }
            });

            // Multi-volume rows hide both badges except in recommend mode, where multimedia or PDF
            // badges still apply.
            if (multiCount > 1 && cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND) {
                h.format_pdf.setVisibility(View.GONE);
                h.format_av.setVisibility(View.GONE);
            } else if (isMultiMedia) {

                h.format_pdf.setVisibility(View.GONE);
                h.format_av.setVisibility(View.VISIBLE);
            } else {
                // The PDF decision is delegated to BookShelfLogic using the format string, which
                // defaults to "0" when the column is absent.
                if (BookShelfLogic.getInstance().isPDFFormat(format)) {
                    h.format_pdf.setVisibility(View.VISIBLE);
                    h.format_av.setVisibility(View.GONE);
                } else {
                    h.format_pdf.setVisibility(View.GONE);
                    h.format_av.setVisibility(View.GONE);
                }
            }

        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Header and footer cells have no data to bind; only other positions go to the
        // cursor-based binding.
        if (getItemViewType(position) == TYPE_HEADER) {
            //nothing
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            //nothing
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row of mSpanCount slots after the data; 10 books on a phone give 12 positions,
        // of which 10 and 11 are footers.
        return dataCount + mSpanCount; // 多 mSpanCount => offset值
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout; a type other than the three constants leaves the
        // holder null.
        ViewHolder vh = null;

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_header_item, parent, false);
            vh = new HeaderViewHolder(v);

        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_full_adapter_footer_item, parent, false);
            vh = new FooterViewHolder(v);

        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_shelf_item, parent, false);
            vh = new ItemViewHolder(v);
        }


        return vh;
    }

    /**
     * Looks up the cell's views once so each bind only sets values and visibility.
     */
    public class ItemViewHolder extends ViewHolder {

        public LinearLayout main_container;
        public RelativeLayout top_container, bottom_container;
        public JCropImageView cover;
        public TextView bookName, publishTime, bookAuthor;
        public ImageView format_pdf, format_av, subscrption, shoppingCart, downloaded, def_icon;



        public ItemViewHolder(View v) {
            super(v);
            main_container = (LinearLayout) v.findViewById(R.id.main_container);
            top_container = (RelativeLayout)v.findViewById(R.id.rl_booklist_item_cover_layout);
            bottom_container = (RelativeLayout)v.findViewById(R.id.rl_booklist_item_contents_layout);
            cover = (JCropImageView) v.findViewById(R.id.iv_booklist_item_cover);
            bookName = (TextView) v.findViewById(R.id.tv_booklist_item_book_name);
            publishTime = (TextView) v.findViewById(R.id.tv_booklist_item_publish_time);
            bookAuthor = (TextView) v.findViewById(R.id.tx_booklist_item_authorORpublisher);
            subscrption = (ImageView) v.findViewById(R.id.iv_booklist_item_subscrption);
            downloaded = (ImageView) v.findViewById(R.id.iv_booklist_item_downloaded);
            shoppingCart = (ImageView) v.findViewById(R.id.iv_booklist_item_shopping_cart);
            format_av = (ImageView) v.findViewById(R.id.format_av);
            format_pdf = (ImageView) v.findViewById(R.id.format_pdf);
            def_icon = (ImageView)v.findViewById(R.id.img_booklist_default_icon);
        }
    }

    /**
     * Wraps the header layout and holds no views of its own.
     */
    public static class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Place where allows footer messages present on list
     */
    public static class FooterViewHolder extends ViewHolder {

        public FooterViewHolder(View v) {
            super(v);

        }
    }

    /**
     * Common base type so header, footer and item holders can share this adapter's generic type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Resolves column indexes for the cursor's schema before handing it to the base class; with a
     * null cursor, dataCount and the indexes keep their previous values.
     */
    public Cursor swapCursor(Cursor cursor, boolean isPlatinumOnly, boolean isSeriesLimited, boolean isTrialPkg) {
        if (cursor != null) {
            // Taken before the base swap so getItemCount and footer checks already reflect the new
            // rows.
            dataCount = cursor.getCount();

            if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) { // 購買推薦
                indexActive = cursor.getColumnIndex("active");
                indexBookAuthor = cursor.getColumnIndex("book_author");
                // Buy-recommend rows map their own column names onto the shared fields, with
                // start_time standing in for the publish time.
                indexBookCoverLargeUrl = cursor.getColumnIndex("book_cover_larage");
                indexBookId = cursor.getColumnIndex("book_id");
                indexBookName = cursor.getColumnIndex("book_name");
                indexDataId = cursor.getColumnIndex("data_id");
                indexDevice = cursor.getColumnIndex("device");
                indexEndTime = cursor.getColumnIndex("end_time");
                indexPcLink = cursor.getColumnIndex("pc_link");
                indexPlatform = cursor.getColumnIndex("platform");
                indexPublishTime = cursor.getColumnIndex("start_time");
                indexUserId = cursor.getColumnIndex("userId");

            } else {
                indexBookCoverLargeUrl = cursor.getColumnIndex("bookCoverLargeURL");
                indexBookId = cursor.getColumnIndex("bookId");
                indexBookName = cursor.getColumnIndex("bookName");
                indexPublishTime = cursor.getColumnIndex("publishTime");
                indexCPPublishTime = cursor.getColumnIndex("CPPublishTime");
                indexFormat = cursor.getColumnIndex("format");
                indexBookAuthor = cursor.getColumnIndex("bookAuthor");
                indexIs18x = cursor.getColumnIndex("orderById");
                indexISBN = cursor.getColumnIndex("ISBNId");
                indexMultiMedia = cursor.getColumnIndex("multiMedia");
                indexorderType = cursor.getColumnIndex("orderType");

                indexisDownloaded = cursor.getColumnIndex("isDownloaded");
                indexIsSubscription = cursor.getColumnIndex("IsSubscription");

                // Platinum-only cursors skip the series and multi-count columns, and the -1 values
                // make the binder fall back to defaults: no series flag, no multi-volume rule, no
                // downloaded marker.
                if (!isPlatinumOnly) {
                    indexSeries = cursor.getColumnIndex("seriesNumber");
                    indexMultiCount = cursor.getColumnIndex("multiCount");
                    indexIsSeriesDownloaded = cursor.getColumnIndex("isSeriesDownloaded");
                } else {
                    indexSeries = -1;
                    indexMultiCount = -1;
                    indexIsSeriesDownloaded = -1;
                }
            }
        }

        // The trial flag is refreshed on each swap, so it tracks the account state at the last
        // data load.
        isTrialUser = PersonalLogic.getInstance().isTrialUser();

        return super.swapCursor(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or beyond dataCount is a footer, and all earlier ones are items.
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position < mSpanCount;
    }

    /**
     * With 10 rows, positions 10 and up are footers, which matches the mSpanCount slots added in
     * getItemCount.
     */
    private boolean isPositionFooter(int position) {
        return position >= dataCount;
    }


    /**
     * Column indexes shared by both schemas; getColumnIndex gives -1 for a missing column, and all
     * of these stay 0 until the first swapCursor.
     */
    int indexActive, indexBookAuthor, indexBookCoverLargeUrl, indexBookId, indexBookName, indexDataId,
            indexDevice, indexEndTime, indexPcLink, indexPlatform, indexPublishTime, indexUserId,
            indexCPPublishTime;

    /**
     * Shelf-only column indexes; several are checked against -1 before use so that cursors without
     * those columns still bind.
     */
    int indexSeries, indexFormat, indexIs18x, indexisDownloaded, indexIsSubscription,
            indexMultiCount, indexIsSeriesDownloaded, indexMultiMedia, indexorderType, indexISBN, indexIsbnId;


}
