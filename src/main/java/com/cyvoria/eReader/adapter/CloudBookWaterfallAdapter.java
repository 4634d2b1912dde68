/*
 * Shows cloud book records from a Cursor as a grid, two cells per row on phones and three on
 * tablets, by treating each adapter position as one row and binding several consecutive cursor
 * records into it. swapCursor looks up column indices for the current data type before passing the
 * cursor to CursorAdapter, and getCount turns the record count into a row count. bindView fills
 * each cell's title, date or author line, badges and cover. It also wires taps:
 * purchase-recommendation cells open ExchangeOTPActivity with a store address, and other cells
 * call back through CloudBookListener. The data type and package flags must be set before
 * swapCursor, because column lookup reads them.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter positions are rows, not records: row p covers cursor records p*mItemCount up to
 * p*mItemCount+mItemCount-1.
 */
public class CloudBookWaterfallAdapter extends CursorAdapter {
	private Activity activity;

    /**
     * Column indices filled in swapCursor from getColumnIndex; -1 means the cursor has no such
     * column, which bindView checks before reading the optional columns.
     */
    int indexActive;
    int indexBookAuthor;
    int indexBookCoverLargeUrl;
    int indexBookId;
    int indexBookName;
    int indexISBN;
    int indexDataId;
    int indexDevice;
    int indexEndTime;
    int indexPcLink;
    int indexPlatform;
    int indexPublishTime;
    int indexCPPublishTime;
    int indexFormat;
    int indexUserId;
    /**
     * Read only by the deprecated loadImage, which skips loading while this is true.
     */
    protected boolean isBusy;
    private CloudBookListener mListener;
    /**
     * Refreshed on every swapCursor; a logged-in trial user gets no subscription icon in RECOMMEND
     * mode.
     */
    private boolean isTrialUser = true;
    private boolean isLogin = false;

    int indexMultiMedia;
    int indexIs18x;
    int indexSeries;
    int indexorderType;
    int indexMultiCount;
    int indexIsSeriesDownloaded;
    int indexisDownloaded;
    int indexIsSubscription;

    int indexIsbnId;

    /**
     * Analytics strings, overwritten by each purchase-recommendation click just before they are
     * logged.
     */
    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /**
     * Chooses both the column names swapCursor looks up and the way bindView fills and wires a
     * cell.
     */
    public static enum CLOUD_BOOK_DATA_TYPE{
    	NORMAL,
    	RECOMMEND,
    	BUY_RECOMMEND 
    }

    /**
     * Must be set through setCloudBookDataType before swapCursor, or the indices are looked up
     * under the wrong column names.
     */
    private CLOUD_BOOK_DATA_TYPE cloud_book_data_type=CLOUD_BOOK_DATA_TYPE.NORMAL;

	/**
	 * Cell width and height in pixels, and cells per row (3 on a pad, otherwise 2), fixed at
	 * construction.
	 */
	private int mItemWidth;
	private int mItemHeight;
	private int mItemCount;
    /**
     * Package flags set by the four-argument swapCursor; the trial flag decides whether series and
     * multi-count columns are read.
     */
    boolean isTrialPkg = false;
    boolean isFictionPkg = false;
    private String mCurrentCategoryId;
    boolean isBuyPkg = false;

	public CloudBookWaterfallAdapter(Activity context, Cursor cursor, int flags, CloudBookListener listener) {
        super(context, cursor, flags);
        activity = context;
        this.mListener = listener;
        isLogin = PersonalLogic.getInstance().isLogin();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        DisplayMetrics metric = new DisplayMetrics();  
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        // Gap between cells in pixels; there are mItemCount+1 gaps across the screen, one on each
        // edge and one between each pair of cells.
        int divide = (int)HBApplication.getAppContext().getResources().getDimension(R.dimen.cloud_list_vertical_divider_width);

        if(SystemManager.getInstance().isPad()) {
            mItemCount = 3;
        } else {
            mItemCount = 2;
        }
        // Example: a 1080 px wide phone with a 20 px divider gives (1080 - 20*3) / 2 = 510 px per
        // cell, and a height of 612 px below.
        mItemWidth = (metric.widthPixels - divide * (mItemCount + 1)) / mItemCount;
        // Cover cells are 1.2 times as tall as they are wide.
        mItemHeight = (int)(mItemWidth * 1.2);

        ga_category = "";
        ga_action = "";
        ga_label = "";
    }

    @Override
	public void bindView(View view, final Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to the row position, so that position times
        // mItemCount is the first record of this row.
        final ViewHolder holder = (ViewHolder) view.getTag();
        final int _cursor = cursor.getPosition();
        final int _index = _cursor * mItemCount;

        // One formatter and one Date are reused for every cell of the row.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        Date d = new Date();
		for (int i = 0; i < mItemCount; i++) {
			// moveToPosition fails past the last record; the cell is hidden so that a short last
			// row (for example 7 books, 2 per row) shows only its real records.
			if (!cursor.moveToPosition(_index + i)) {
			    holder.rootView.get(i).setVisibility(View.GONE);
                continue;
			}
			holder.rootView.get(i).setVisibility(View.VISIBLE);
            final int iBookName = indexBookName;
            final int iBookCover = indexBookCoverLargeUrl;
            final int iPublishTime = indexPublishTime;

            final String bookId = cursor.getString(indexBookId);
            String bookName = cursor.getString(iBookName);
            String bookCover = cursor.getString(iBookCover);
            String publishTime = cursor.getString(iPublishTime);

            // Title is cleared when empty so a recycled cell does not keep the previous book's
            // name.
            if(bookName != null && !"".equals(bookName)){
                holder.bookName.get(i).setText(bookName);
            }else{
                holder.bookName.get(i).setText("");
            }
            // Purchase recommendations hide the subscription and format badges and show only the
            // cart icon.
            if(this.cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND){
                holder.subscrption.get(i).setVisibility(View.GONE);
                holder.format_pdf.get(i).setVisibility(View.GONE);
                holder.format_av.get(i).setVisibility(View.GONE);
                holder.shoppingCart.get(i).setVisibility(View.VISIBLE);
                // Only tablets switch the cart image; on phones it keeps whatever the layout or an
                // earlier bind set.
                if(SystemManager.getInstance().isPad()) {
                    holder.shoppingCart.get(i).setImageResource(R.drawable.icon_buypad);
                }

                if(publishTime != null && !"".equals(publishTime)) {
                    // The stored time is in seconds; appending "000" turns it into milliseconds as
                    // text, so "1600000000" becomes 1600000000000 ms.
                    d.setTime(Long.parseLong(publishTime + "000"));
                    publishTime = df.format(d);
                    holder.publishTime.get(i).setText(publishTime + " 上架");
                } else {
                    holder.publishTime.get(i).setText("");
                }

                // Read through indexPcLink, which only the BUY_RECOMMEND branch of swapCursor
                // assigns.
                final String bookStoreAddress = cursor.getString(indexPcLink);

                holder.rootView.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logs the click to analytics and to the book log, then opens
                        // ExchangeOTPActivity with the store address and a campaign query string
                        // ending in the book id.
                        ga_category = activity.getString(R.string.category_booklist) + "_"
                                + activity.getString(R.string.category_buy) + "_"
                                + activity.getString(R.string.category_recommendbuy);
                        ga_action = activity.getString(R.string.action_click);
                        ga_label =  activity.getString(R.string.label_book) + "_" + bookId;

                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                        BookLogManager.getInstance().saveLogBuyRecommend(bookId+"/"+bookStoreAddress);

                        String utmStr = "&utm_source=HamiBook&utm_medium=BookList&utm_campaign=Book&utm_content="+bookId;
                        Intent it = new Intent(mContext, ExchangeOTPActivity.class);
                        it.putExtra("bookStoreAddress", bookStoreAddress);
                        it.putExtra("utmStr", utmStr);
                        mContext.startActivity(it);
                    }
                });
            }else{
                // Defaults used when a column is missing: format "0", empty author, subscription
                // "-1" (which hides the subscription icon), series 0.
                String format = "0";
                if(indexFormat > -1)
                    format = cursor.getString(indexFormat);

                String author = "";
                if(indexBookAuthor > -1)
                    author = cursor.getString(indexBookAuthor);

                String isSubscription = "-1";
                if(indexIsSubscription > -1)
                    isSubscription = cursor.getString(indexIsSubscription);

                boolean bIsSubScriptionSeries = false;

                int isSeries = 0;
                if(indexSeries > -1)
                    isSeries = cursor.getInt(indexSeries);
                // A series number above 1 marks the book as a series book for the book-info
                // callback.
                if(isSeries > 1) {
                    bIsSubScriptionSeries = true;
                }

                String isbnId = cursor.getString(indexISBN);

                int multiCount = 0;
                if(indexMultiCount > -1)
                    multiCount = cursor.getInt(indexMultiCount);

                int multiMedia = 0;
                if(indexMultiMedia > -1 && (cursor.getInt(indexMultiMedia) == 1))
                    multiMedia = 1;

                boolean is18x = false;
                boolean isGenBook = false;
                // The value read from the orderById column is compared with 18 to set the is18X
                // flag.
                if(indexIs18x > -1 && (cursor.getInt(indexIs18x) == 18))
                    is18x = true;
                // orderType 0 marks a general book.
                if(indexorderType > -1 && (cursor.getInt(indexorderType) == 0))
                    isGenBook = true;

                // Extra flags passed to onOpenBookInfo on tap; a multi-count above 1 marks a
                // multi-volume book.
                final AdapterExtraData data = new AdapterExtraData();
                data.isbn = isbnId;
                data.is18X = is18x;

                data.isMultipleBook = (multiCount > 1) ? true : false;
                data.isGeneralBook = isGenBook;
                data.isSeriesBook = bIsSubScriptionSeries;

                // CPPublishTime takes precedence over publishTime. If parsing throws, publishTime
                // is tried again on its own, and 0 means no usable date.
                long lPublishTime = 0;
                String CPPublishTime = "";
                CPPublishTime = cursor.getString(indexCPPublishTime);
                try {
                    if(CPPublishTime != null && !"".equals(CPPublishTime))
                        lPublishTime = Long.parseLong(CPPublishTime + "000");
                    else if(publishTime != null && !"".equals(publishTime))
                        lPublishTime = Long.parseLong(publishTime + "000");
                }catch (Exception e){
                    if(publishTime != null && !"".equals(publishTime))
                        lPublishTime = Long.parseLong(publishTime + "000");
                }

                // In RECOMMEND mode a cell shows the publish date whenever one exists, and the
                // category is ignored.
                if(this.cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND && lPublishTime != 0) {
                    d.setTime(lPublishTime);
                    publishTime = df.format(d);
                    holder.publishTime.get(i).setText(publishTime + " 出版");
                } else if(mCurrentCategoryId != null) {
                    // In limited-download or platinum-only categories, and in the fiction package,
                    // the line shows the author instead of a date.
                    boolean bAddAuthorInnovation = BookShelfLogic.isLimitedDownload(mCurrentCategoryId)
                            || BookShelfLogic.isPlatinumOnly(mCurrentCategoryId);

                    // Example: a normal category with a date shows the date; a fiction package
                    // with an author shows the author; anything else leaves the line empty.
                    if(!bAddAuthorInnovation && !isFictionPkg && lPublishTime != 0) {
                        d.setTime(lPublishTime);
                        publishTime = df.format(d);
                        holder.publishTime.get(i).setText(publishTime + " 出版");
                    } else if((isFictionPkg || bAddAuthorInnovation) && author != null && !("").equals(author)) {
                        holder.publishTime.get(i).setText("作者 " + author);
                    } else {
                        holder.publishTime.get(i).setText("");
                    }
                } else {
                    // With no category set and not in RECOMMEND mode, the date line stays empty.
                    holder.publishTime.get(i).setText("");
                }

                int isDownloaded = 0;
                if(indexisDownloaded > -1)
                    isDownloaded = cursor.getInt(indexisDownloaded);

                // The downloaded badge shows only when the column value is exactly 1.
                if(isDownloaded == 1) {
                    holder.downloaded.get(i).setVisibility(View.VISIBLE);
                } else {
                    holder.downloaded.get(i).setVisibility(View.GONE);
                }

                // The cart icon belongs only to purchase recommendations, so it is hidden here for
                // recycled cells.
                holder.shoppingCart.get(i).setVisibility(View.GONE);

                final UserPreferencesManager pm = UserPreferencesManager.getInstance();
                // The subscription icon is hidden when logged out, in buy or fiction packages,
                // when the column is missing ("-1"), or for a trial user in RECOMMEND mode.
                // Otherwise "1" picks the followed icon, in the e-paper variant when that mode is
                // on.
                if (!isLogin || isBuyPkg || isFictionPkg || "-1".equals(isSubscription) ||
                        (isLogin && isTrialUser && this.cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.RECOMMEND)){
                    holder.subscrption.get(i).setVisibility(View.GONE);
                }else{
                    holder.subscrption.get(i).setVisibility(View.VISIBLE);
                    if(pm.getPrefEPaperMode()==true){
                        holder.subscrption.get(i).setImageResource((isSubscription.equals("1")?R.drawable.icon_follow_e:R.drawable.icon_unfollow_e));
                    }else{
                        holder.subscrption.get(i).setImageResource((isSubscription.equals("1")?R.drawable.icon_follow:R.drawable.icon_unfollow));
                    }
                }

                // Both listeners capture this record's bookId and data, so each cell reports its
                // own book even though the cursor moves on.
                holder.rootView.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null){
                            mListener.onOpenBookInfo(CloudBookWaterfallAdapter.this, bookId, data);
                        }
                    }
                });

                holder.subscrption.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null){
                            mListener.onClickSubscription(bookId);
                        }
                    }
                });

                // Format badges in priority order: a multi-volume book outside RECOMMEND shows
                // none, multimedia shows AV, a PDF format shows PDF, anything else shows none.
                if (multiCount > 1 && this.cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND) {
                    holder.format_pdf.get(i).setVisibility(View.GONE);
                    holder.format_av.get(i).setVisibility(View.GONE);
                } else if (multiMedia!= 0) {
                    holder.format_pdf.get(i).setVisibility(View.GONE);
                    holder.format_av.get(i).setVisibility(View.VISIBLE);
                } else if (BookShelfLogic.getInstance().isPDFFormat(format)) {
                    holder.format_pdf.get(i).setVisibility(View.VISIBLE);
                    holder.format_av.get(i).setVisibility(View.GONE);
                } else {
                    holder.format_pdf.get(i).setVisibility(View.GONE);
                    holder.format_av.get(i).setVisibility(View.GONE);
                }

            }

            // Covers load through Glide at the cell size, with a transparent image on a null or
            // failing URL.
            if(bookCover != null && bookCover.length() > 0) {
                Glide.with(context)
                        .load(bookCover)
                        .fallback(android.R.color.transparent)
                        .error(android.R.color.transparent)
                        .override(mItemWidth, mItemHeight)
                        .into(holder.cover.get(i));
            } else {
                // With no cover URL a transparent image is loaded, so the view does not keep an
                // earlier book's cover.
                Glide.with(context)
                        .load(Integer.valueOf(android.R.color.transparent))
                        .override(mItemWidth, mItemHeight)
                        .into(holder.cover.get(i));
            }
		}
	}

    /**
     * Stores the package flags and login state first, because swapCursor and later binds read
     * them.
     */
    public Cursor swapCursor(Cursor cursor, boolean trialPkg, boolean fictionPkg, boolean buyPkg) {
        isTrialPkg = trialPkg;
        isFictionPkg = fictionPkg;
        isBuyPkg = buyPkg;
        isLogin = PersonalLogic.getInstance().isLogin();
        return swapCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indices are looked up only for a non-null cursor; with null the old values stay and only
        // the trial-user flag is refreshed.
        if (cursor != null){
        	if(this.cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND){
                indexActive = cursor.getColumnIndex("active");
                indexBookAuthor = cursor.getColumnIndex("book_author");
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
        	}else{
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
                // Trial packages never read series, multi-count or series-downloaded columns;
                // setting them to -1 makes bindView use its defaults.
                if(!isTrialPkg) {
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
        isTrialUser = PersonalLogic.getInstance().isTrialUser();
        return super.swapCursor(cursor);
    }
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // One inflated row holds every cell slot; the holder lists are filled in slot order, so
        // index i in bindView is slot i.
        View v = inflater.inflate(R.layout.shelf_list_item_v5, null);
        ViewHolder holder = new ViewHolder();
        setViewHolder(holder, v, R.id.shelf_list_item_v5_1);
        setViewHolder(holder, v, R.id.shelf_list_item_v5_2);
        // The third slot is registered only on a pad, matching mItemCount of 3 there; otherwise
        // bindView would index past the holder lists.
        if(SystemManager.getInstance().isPad()) {
            setViewHolder(holder, v, R.id.shelf_list_item_v5_3);
        }
        v.setTag(holder);
        return v;
	}

    /**
     * Finds one cell's views, sizes them to the computed cell size and appends them to the
     * holder's parallel lists.
     */
    private void setViewHolder(ViewHolder holder, View v, int layoutId) {
        View view = v.findViewById(layoutId);
        ResizeImageView cover = (ResizeImageView) view.findViewById(R.id.iv_booklist_item_cover);
        TextView bookName = (TextView) view.findViewById(R.id.tv_booklist_item_book_name);
        TextView publishTime = (TextView) view.findViewById(R.id.tv_booklist_item_publish_time);
        TextView bookAuthor = (TextView) view.findViewById(R.id.tx_booklist_item_authorORpublisher);
        ImageView subscrption = (ImageView) view.findViewById(R.id.iv_booklist_item_subscrption);
        ImageView downloaded = (ImageView) view.findViewById(R.id.iv_booklist_item_downloaded);
        ImageView shoppingCart = (ImageView) view.findViewById(R.id.iv_booklist_item_shopping_cart);
        ImageView format_av = (ImageView) view.findViewById(R.id.format_av);
        ImageView format_pdf = (ImageView) view.findViewById(R.id.format_pdf);
        ImageView def_icon = (ImageView) view.findViewById(R.id.img_booklist_default_icon);

        // Cover width is capped at the cell width, and its minimum height is 1 px.
        cover.setMaxWidth(mItemWidth);
        cover.setMinHeight(1);

        RelativeLayout cover_layout = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_cover_layout);
        RelativeLayout content_layout = (RelativeLayout) view.findViewById(R.id.rl_booklist_item_contents_layout);
        ImageView cover_shadow = (ImageView) view.findViewById(R.id.cover_shadow);

        // The cover box is fixed at mItemWidth by mItemHeight, while the text area and shadow take
        // only the width.
        ViewGroup.LayoutParams clp = cover_layout.getLayoutParams();
        clp.width = mItemWidth;
        clp.height = mItemHeight;
        cover_layout.setLayoutParams(clp);

        ViewGroup.LayoutParams ctlp = content_layout.getLayoutParams();
        ctlp.width = mItemWidth;
        content_layout.setLayoutParams(ctlp);

        ViewGroup.LayoutParams cslp = cover_shadow.getLayoutParams();
        cslp.width = mItemWidth;
        cover_shadow.setLayoutParams(cslp);

        holder.rootView.add(view);
        holder.cover.add(cover);
        holder.bookName.add(bookName);
        holder.publishTime.add(publishTime);
        holder.bookAuthor.add(bookAuthor);
        holder.subscrption.add(subscrption);
        holder.downloaded.add(downloaded);
        holder.shoppingCart.add(shoppingCart);
        holder.format_av.add(format_av);
        holder.format_pdf.add(format_pdf);
        holder.def_icon.add(def_icon);
    }

	@Override
	public int getCount() {
        Cursor cursor = getCursor();
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            // Rounds up: 7 records at 2 per row give 3 full rows plus one partial row, so 4.
            count = count % mItemCount == 0 ? count / mItemCount : count / mItemCount + 1;
        }
        return count;
	}

	/**
	 * Rows are not single records, so no item object or id is given.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Parallel lists, one entry per cell slot in a row, all indexed by the same slot number.
	 */
	private class ViewHolder{
        ArrayList<View> rootView = new ArrayList<View>();
        ArrayList<ResizeImageView> cover = new ArrayList<ResizeImageView>();
        ArrayList<TextView> bookName = new ArrayList<TextView>();
        ArrayList<TextView> publishTime = new ArrayList<TextView>();
        ArrayList<TextView> bookAuthor = new ArrayList<TextView>();
        ArrayList<ImageView> downloaded = new ArrayList<ImageView>();
        ArrayList<ImageView> shoppingCart = new ArrayList<ImageView>();
        ArrayList<ImageView> subscrption = new ArrayList<ImageView>();

        ArrayList<ImageView> format_av = new ArrayList<ImageView>();
        ArrayList<ImageView> format_pdf = new ArrayList<ImageView>();
        ArrayList<ImageView> def_icon = new ArrayList<ImageView>();
	}
	/**
	 * Category used by bindView to choose between showing a date or an author.
	 */
	public void setCurrentCategoryId(String id) {
        mCurrentCategoryId = id;
	}

    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    /**
     * Call before swapCursor, since the column names looked up depend on this type.
     */
    public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE type){
    	this.cloud_book_data_type=type;
    }

    /**
     * Does nothing while busy or for a null URL; load errors are caught and printed.
     */
    @Deprecated
    protected void loadImage(String url, final ImageView iv, int w, int h) {
        try {
            if (isBusy || url == null)
                return;
            ShePicasso.getInstance().load(url).resize(w, h).centerInside().into(iv);
            iv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void setBusy(boolean b) {
        isBusy = b;
        if(!b)
            notifyDataSetChanged();
    }

    /**
     * Callbacks for taps on non-purchase cells: opening book info with its extra flags, and
     * toggling a subscription.
     */
    public interface CloudBookListener {
        void onOpenBookInfo(CursorAdapter adapter, String bookId, AdapterExtraData extraData);
        void onClickSubscription(String bookId);
    }
}
