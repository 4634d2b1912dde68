/*
 * Binds book rows from a Cursor into cover cards for a RecyclerView grid, and the bind path is
 * chosen by a cloud book data type. swapCursor looks up column indices by name for the current
 * type, and onBindViewHolder reads each row through those indices. So setCloudBookDataType, and
 * setFlags for the trial flag, must run before a cursor is swapped in. Card clicks go to the
 * ModuleBookCommonListener, except in BUY_RECOMMEND, where the click logs events and opens
 * ExchangeOTPActivity with the row's link.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.TimeUtil;

public class ModuleBookCommonFullCursorAdapter extends ModuleFullRecyclerViewAdapter {
  /**
   * Picks both the column names resolved in swapCursor and the branch taken in onBindViewHolder.
   */
  private CLOUD_BOOK_DATA_TYPE cloud_book_data_type = CLOUD_BOOK_DATA_TYPE.NORMAL;

  /**
   * Column indices are filled by swapCursor. getColumnIndex gives -1 for a column the cursor
   * lacks, and the optional reads in onBindViewHolder test for that.
   */
  int indexDataId;
  int indexUserId;
  int indexPlatform;
  int indexPublishTime;
  int indexEndTime;
  int indexActive;
  int indexDevice;

  int indexBookId;
  int indexBookCoverLargeUrl;
  int indexBookName;
  int indexBookAuthor;
  int indexISBN;
  int indexFormat;
  int indexMultiCount;


  int isDownloadedIndex;
  int multiCountIndex;
  int orderTypeIndex;
  int isbnIndex;
  int is18xIndex;
  int seriesIndex;
  int indexURL;
  int indexPcLink;
  int indexIsbnId;
  int indexorderType;
  int indexSeries;
  int indexIs18x;
  int indexMultiMedia;
  int indexCPPublishTime;
  int indexisDownloaded;
  int indexIsSeriesDownloaded;
  int indexIsSubscription;

  private ModuleBookCommonListener listener;
  boolean isShowFollow;
  private Activity activity;

  /**
   * Analytics values are rewritten on each BUY_RECOMMEND click. ga_category keeps its previous
   * value when the selected package id is neither "0" nor "-1".
   */
  String ga_category = "";
  String ga_action = "";
  String ga_label = "";

  boolean isTrialPkg = false;
  boolean isFictionPkg = false;
  boolean isBuyPkg = false;
  /**
   * Snapshot of the login state, taken only when setFlags is called.
   */
  boolean isLogin= false;

  public ModuleBookCommonFullCursorAdapter(Context context, Cursor c, ModuleBookCommonListener listener, Activity activity,
                                           boolean isShowFollow, DATA_TYPE dataType) {
    super(context, c, dataType);
    this.listener = listener;
    this.isShowFollow = isShowFollow;
    this.activity = activity;
  }
  /**
   * NORMAL, RECOMMEND and BUY_RECENTLY share one bind path, and BUY_RECOMMEND and SUBSCRIBE each
   * have their own.
   */
  public enum CLOUD_BOOK_DATA_TYPE {
    NORMAL,
    RECOMMEND,
    BUY_RECOMMEND,
    SUBSCRIBE,
    BUY_RECENTLY
  }

  /**
   * Callbacks for the card and follow icon on every type other than BUY_RECOMMEND.
   */
  public interface ModuleBookCommonListener {
    void onOpenBookInfo(String bookId, AdapterExtraData data);
    void onClickFollow(String bookId);
  }

  @Override
  int getItemLayout() {
    return R.layout.module_alltype_item_v2_space;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
    // Sets the inherited mType to BOOK on every bind, whatever dataType the constructor received.
    super.mType = DATA_TYPE.BOOK;
    ItemViewHolder vh = (ItemViewHolder)holder;

    vh.imgBookFollow.setVisibility(this.isShowFollow ? View.VISIBLE : View.INVISIBLE);
    // Pads, and e-ink devices treated as pads, get three columns and a wider total margin. Other
    // devices get two.
    boolean isSmallScreen = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

    int margin = 20;

    int colCount = isSmallScreen ? 3 : 2;

    // Subtracts 56 dp plus one or two 20 dp margins from the screen width, then divides by the
    // column count. For example, on a 1080 px screen where 76 dp converts to 228 px, two columns
    // give (1080 - 228) / 2 = 426 px per card.
    int cardWidth = (SystemManager.getInstance().getScreenWidth() - SystemManager.getInstance().convertDpToPixel(56 + margin * (isSmallScreen ? 2 : 1))) / colCount;

    if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {

      String bookId = cursor.getString(this.indexBookId);
      String bookName = cursor.getString(this.indexBookName);
      String bookCoverLarageUrl = cursor.getString(this.indexBookCoverLargeUrl);
      String publishTime = cursor.getString(this.indexPublishTime);
      String pcLink = cursor.getString(this.indexPcLink);

      vh.imgBookFollow.setVisibility(View.GONE);
      // An empty or null cover URL clears any pending Glide load on the recycled view before the
      // default image is set, so an earlier row's cover cannot land in this view.
      if (bookCoverLarageUrl != null && bookCoverLarageUrl.length() > 0) {
        Glide.with(getContext())
            .load(bookCoverLarageUrl)
            .placeholder(R.drawable.def_chapter)
            .fallback(R.drawable.def_chapter)
            .error(R.drawable.def_chapter)
            .override(params.width, params.height)
            .into(vh.imgBookCover);
      } else {
        Glide.with(getContext()).clear(vh.imgBookCover);
        vh.imgBookCover.setImageResource(R.drawable.def_chapter);
      }
      vh.tvOnlineDate.setVisibility(View.GONE);

      // The click reads the last selected package when it fires, not at bind time. Id "0" selects
      // the purchased-books category name, and any other id selects the editor-picks name.
      vh.mainContainer.setOnClickListener(view -> {
        ShePair moduleSetting = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String categoryName = moduleSetting.first.equals("0") ? "購買的書/推薦購買" : "編輯嚴選/看好書";
        BookLogManager.getInstance().saveLogNewHomeClickEvent(categoryName, "link", pcLink);
        if (moduleSetting.first.equals("0")) {
          ga_category = activity.getString(R.string.category_buy) + "_" + activity.getString(R.string.category_recommendbuy);
        }
        else if (moduleSetting.first.equals("-1")) {
          ga_category = activity.getString(R.string.category_trial) + "_" + activity.getString(R.string.mainpage_module_recommend_book);
        }
        ga_action = activity.getString(R.string.action_open);
        ga_label = pcLink;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, pcLink, "");

        // The book id goes into the utm_content parameter. ExchangeOTPActivity receives the link
        // under "bookStoreAddress" and this tracking suffix under "utmStr".
        String utmStr = "&utm_source=HamiBook&utm_medium=BookList&utm_campaign=Book&utm_content="+bookId;
        Intent it = new Intent(activity, ExchangeOTPActivity.class);
        it.putExtra("bookStoreAddress", pcLink);
        it.putExtra("utmStr", utmStr);

        activity.startActivity(it);
      });
    } else if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
      // subscribed items are not bound by this adapter
    } else {

      String bookId = cursor.getString(this.indexBookId);
      String bookName = cursor.getString(this.indexBookName);
      String bookCoverLarageUrl = cursor.getString(this.indexBookCoverLargeUrl);
      String publishTime = cursor.getString(this.indexPublishTime);

      // Optional columns fall back to defaults. Format "0" goes to the PDF check, and subscription
      // "-1" shows the unfollow icon.
      String format = "0";
      if (this.indexFormat > -1)
        format = cursor.getString(this.indexFormat);
      String bookAuthor = "";
      if (indexBookAuthor >-1)
        bookAuthor = cursor.getString(this.indexBookAuthor);
      String isbn;
      String isSubscription = "-1";
      if (this.indexIsSubscription > -1)
        isSubscription = cursor.getString(this.indexIsSubscription);
      int seriesNumber = 0;
      if (this.indexSeries > -1)
        seriesNumber = cursor.getInt(this.indexSeries);
      // A book counts as part of a series only when seriesNumber is 2 or more. Trial packages
      // force the index to -1, so their seriesNumber stays 0.
      boolean isSeriesBook = false;
      if (seriesNumber > 1)
        isSeriesBook = true;

        isbn = cursor.getString(this.indexISBN);

      int multiCount = 0;
      if (indexMultiCount > -1)
        multiCount = cursor.getInt(this.indexMultiCount);

      int ismultimedia = 0;
      if (indexMultiMedia > -1)
        ismultimedia = cursor.getInt(this.indexMultiMedia);
      boolean is18x = false;
      // The orderById column marks adult content only when it holds exactly 18.
      if (indexIs18x > -1) {
        int is18x_int = cursor.getInt(this.indexIs18x);
        if (is18x_int == 18)
          is18x = true;
      }
      boolean isGeneralBook = false;
      // An orderType of 0 marks a general book. If the column is absent, the book is never
      // general.
      if (indexorderType > -1) {
        int orderType = cursor.getInt(this.indexorderType);
        if (orderType == 0){
          isGeneralBook = true;
        }
      }


      String cpPublishTime = cursor.getString(this.indexCPPublishTime);
      // The downloaded flag is read here but no view uses it below.
      int isDownloaded = 0;  //正常不會被下載,0 , 是用在subscribe 才會有1,
      if (indexisDownloaded > -1) {
        isDownloaded = cursor.getInt(this.indexisDownloaded);
      }

      // The container's own LayoutParams object is changed in place and set back, so the card
      // takes the width computed above. The height is the width times 147/110 on pads, or times
      // 4/3 otherwise, plus 10 dp. For example, a 426 px card on a phone is 568 px plus 10 dp.
      ViewGroup.LayoutParams layoutParams = vh.bookContainer.getLayoutParams();

      if (isSmallScreen) {
        layoutParams.width = cardWidth;
        layoutParams.height = (int) (cardWidth * 147F / 110F) + SystemManager.getInstance().convertDpToPixel(10F);
      } else {
        layoutParams.width = cardWidth;
        layoutParams.height = (int) (cardWidth * 4F / 3F) + SystemManager.getInstance().convertDpToPixel(10F);
      }
      vh.bookContainer.setLayoutParams(layoutParams);

      // Shows only the first ten characters of CPPublishTime, and only when they match yyyy-MM-dd.
      if (cpPublishTime != null && cpPublishTime.length() >= 10) {
        String upDate = cpPublishTime.substring(0, 10);
        if (upDate.matches("\\d{4}-\\d{2}-\\d{2}")){
          vh.tvOnlineDate.setVisibility(View.VISIBLE);
          vh.tvOnlineDate.setText(upDate);
        } else {
          vh.tvOnlineDate.setVisibility(View.GONE);
        }
      }

      // Built once per bind and captured by the click lambda, so each card hands its own row's
      // values to onOpenBookInfo.
      AdapterExtraData data = new AdapterExtraData();
      data.isbn = isbn;
      data.is18X = is18x;
      data.isMultipleBook = multiCount > 1;
      data.isGeneralBook = isGeneralBook;
      data.isSeriesBook = isSeriesBook;

      boolean isPdfFormat = BookShelfLogic.getInstance().isPDFFormat(format);
      vh.imgFormatPDF.setVisibility(isPdfFormat ? View.VISIBLE : View.GONE);
      // Glide is asked for an image at the card's computed size, not the source image size.
      if (bookCoverLarageUrl != null && bookCoverLarageUrl.length() > 0) {
        Glide.with(getContext())
            .load(bookCoverLarageUrl)
            .placeholder(R.drawable.def_chapter)
            .fallback(R.drawable.def_chapter)
            .error(R.drawable.def_chapter)
            .override(layoutParams.width, layoutParams.height)
            .into(vh.imgBookCover);
      } else {
        Glide.with(getContext()).clear(vh.imgBookCover);
        vh.imgBookCover.setImageResource(R.drawable.def_chapter);
      }

      // Resets the date label so that only the publishTime check below decides whether it shows.
      vh.tvOnlineDate.setVisibility(View.GONE);

      // RECOMMEND and BUY_RECENTLY cards never show a date. For other types, publishTime is parsed
      // as a long timestamp, so a value that is not numeric throws NumberFormatException.
      if (this.cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.RECOMMEND && this.cloud_book_data_type != CLOUD_BOOK_DATA_TYPE.BUY_RECENTLY) {
        if (publishTime != null && publishTime.length() > 0) {
          String upDate = TimeUtil.convertTimestampToDateFormat2(Long.parseLong(publishTime));
          if (upDate.length() > 0 && upDate.length() >= 10) {
            upDate = upDate.substring(0, 10);
            if (upDate.matches("\\d{4}-\\d{2}-\\d{2}")){
              vh.tvOnlineDate.setVisibility(View.VISIBLE);
              vh.tvOnlineDate.setText(upDate);
            }
          }
        }
      }

      // The listener is checked when the click happens, so a null listener makes taps do nothing.
      vh.mainContainer.setOnClickListener(view -> {
        if (this.listener != null)
          this.listener.onOpenBookInfo(bookId, data);
      });

      if (isShowFollow) {

        // E-paper mode uses its own follow and unfollow drawables. A subscription value of "1", in
        // any case, shows the followed state.
        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
          vh.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
        } else {
          vh.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("1") ? R.drawable.icon_follow : R.drawable.icon_unfollow);
        }
        vh.imgBookFollow.setOnClickListener(view -> {
          if (this.listener != null)
            this.listener.onClickFollow(bookId);
        });
      }

    }
  }

  /**
   * Resolves indices only for a non-null cursor. A null cursor leaves the old indices in place and
   * is still passed to the base class.
   */
  @Override
  public Cursor swapCursor(Cursor c) {
    if (c != null) {
      // Purchase-recommendation rows use snake_case column names, and start_time serves as the
      // publish time.
      if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND) {
        indexActive = c.getColumnIndex("active");
        indexBookAuthor = c.getColumnIndex("book_author");
        indexBookId = c.getColumnIndex("book_id");
        indexBookName = c.getColumnIndex("book_name");
        indexDataId = c.getColumnIndex("data_id");
        indexDevice = c.getColumnIndex("device");
        indexEndTime = c.getColumnIndex("end_time");
        indexPcLink = c.getColumnIndex("pc_link");
        indexPlatform = c.getColumnIndex("platform");
        indexUserId = c.getColumnIndex("userId");
        indexPublishTime = c.getColumnIndex("start_time");
        indexBookCoverLargeUrl = c.getColumnIndex("book_cover_larage");
      } else if (cloud_book_data_type == CLOUD_BOOK_DATA_TYPE.SUBSCRIBE) {
        indexURL = c.getColumnIndex("bookCoverLargeURL");
        indexBookId = c.getColumnIndex("bookId");
        indexIsbnId = c.getColumnIndex("ISBNId");
        isbnIndex = c.getColumnIndex("ISBNId");
        is18xIndex = c.getColumnIndex("orderById");
        seriesIndex = c.getColumnIndex("seriesNumber");
        indexFormat = c.getColumnIndex("format");
        multiCountIndex = c.getColumnIndex("multiCount");
        orderTypeIndex = c.getColumnIndex("orderType");
        indexBookName = c.getColumnIndex("bookName");
        indexMultiMedia = c.getColumnIndex("multiMedia");
        indexPublishTime = c.getColumnIndex("publishTime");
        isDownloadedIndex = c.getColumnIndex("isDownloaded");
      } else {
        indexIs18x = c.getColumnIndex("orderById");
        indexISBN = c.getColumnIndex("ISBNId");
        indexFormat = c.getColumnIndex("format");
        indexBookId = c.getColumnIndex("bookId");
        indexBookName = c.getColumnIndex("bookName");
        indexMultiMedia = c.getColumnIndex("multiMedia");
        indexorderType = c.getColumnIndex("orderType");
        indexPublishTime = c.getColumnIndex("publishTime");
        indexCPPublishTime = c.getColumnIndex("CPPublishTime");
        indexisDownloaded = c.getColumnIndex("isDownloaded");
        indexBookAuthor = c.getColumnIndex("bookAuthor");
        indexBookCoverLargeUrl = c.getColumnIndex("bookCoverLargeURL");
        indexIsSubscription = c.getColumnIndex("IsSubscription");
        // Trial packages skip the series and multi-volume columns by setting their indices to -1,
        // so binding falls back to seriesNumber 0 and multiCount 0.
        if (!isTrialPkg) {
          indexSeries = c.getColumnIndex("seriesNumber");
          indexMultiCount = c.getColumnIndex("multiCount");
          indexIsSeriesDownloaded = c.getColumnIndex("isSeriesDownloaded");
        }
        else {
          indexSeries = -1;
          indexMultiCount = -1;
          indexIsSeriesDownloaded = -1;
        }
      }
    }

    return super.swapCursor(c);
  }

  /**
   * Takes effect for indices only at the next swapCursor, and for binding at the next bind.
   */
  public void setCloudBookDataType(CLOUD_BOOK_DATA_TYPE _type) {
    this.cloud_book_data_type = _type;
  }

  /**
   * isLogin is read from PersonalLogic here and is not refreshed later. Call this before
   * swapCursor so the trial flag shapes the index lookup.
   */
  public void setFlags(boolean isTrialPkg, boolean isFictionPkg, boolean isBuyPkg) {
    this.isTrialPkg = isTrialPkg;
    this.isFictionPkg = isFictionPkg;
    this.isBuyPkg = isBuyPkg;
    this.isLogin = PersonalLogic.getInstance().isLogin();
  }
}
