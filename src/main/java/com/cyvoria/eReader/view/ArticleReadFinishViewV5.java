/*
 * Builds the screen shown when reading of an article or chapter ends. It inflates a layout, loads
 * the book record for the current user, fetches the large cover on a worker thread and posts it to
 * the main thread, sets a follow icon from a subscription query, and picks one of three panels by
 * shelf type. Taps are forwarded to an ArticleReadFinishListenerV5 that callers set after
 * construction; each click handler reads mListener when tapped, so setting it later works. When
 * hosted by NewPurePdfActivity, the five-argument constructor also registers the view so it can
 * hide the download button once the download ends.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.adapter.ArticleFinishRecommandAdapterV5;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ArticleReadFinishViewV5 extends FrameLayout implements NewPurePdfActivity.BookDownloadStateListener {
    /**
     * Status values passed to setMessageStatus and to onClickButton; the order button always
     * reports THEME.
     */
    public enum  ArticleReadFinishStatusV5{
        DOWNLOAD,
        READ,
        UNLOGIN,
        UNRENT,
        THEME,
        NONE,
    }

    private Activity mActivity;
    protected ArticleReadFinishListenerV5 mListener;
    // 下載狀態
    protected ArticleReadFinishStatusV5 mStatus = ArticleReadFinishStatusV5.DOWNLOAD;
    private TextView mArticleSource;
    private TextView mBookName;
    // 描述
    protected TextView mArticleDesc;
    // 其它作品
    protected TextView mRecommandText;
    // 包含的作品集
    protected Button mPackageName;
    protected ListView mRecommandList;
    // 推薦列表的adapter
    protected ArticleFinishRecommandAdapterV5 adapter;
    protected LinearLayout rootLayout;
    // 是否点击关闭
    protected boolean isCloseOnTouch;

    private ResizeImageView mImageView;// 书封图片
    /**
     * Only the five-argument constructor sets this; with the two-argument constructor it stays 0,
     * so init takes its final branch and the cover tap does nothing.
     */
    private int mBookLogShelfType;// 书籍类型
    /**
     * Seeded from the subscription query in init, then flipped locally on every follow tap without
     * re-reading the database.
     */
    private boolean mIsSubsrciption;
    private ImageView mSubscrption;
    protected ArticleShareListener mShareListener;
    private BookInfo mBookInfo;
    private TextView mDescriptionTextView;

    private Button mBackButton;
    private LinearLayout mRelateInfoLayout;
    private LinearLayout mRelatedArticleLayout;
    private LinearLayout mBookChapterInfoLayout;
    private TextView mNextChapterTextView;
    private String mNextChapterTitle;

    private Button mOrderUrlButton;
    private Button mGoNextChapterButton;
    private Button mDownloadThisBookButton;

    private Handler mHandler;

    /**
     * The default instance lets the two-argument constructor reach getOrderUrl in init; the
     * five-argument constructor replaces it before init runs, so its relatedInfo argument must not
     * be null.
     */
    private BannerArticleRelatedInfo mBannerArticleRelatedInfo = new BannerArticleRelatedInfo();

    public ArticleReadFinishViewV5(Activity activity, String bookId) {
        super(activity);
        init(activity, bookId);
    }


    public ArticleReadFinishViewV5(Activity activity, String bookId, int logShelfType, BannerArticleRelatedInfo relatedInfo, String chapterName) {
        super(activity);
        // These fields are assigned before init because init reads the shelf type, related info
        // and chapter title while choosing a panel.
        mBookLogShelfType = logShelfType;
        mBannerArticleRelatedInfo = relatedInfo;
        mNextChapterTitle = chapterName;

        init(activity, bookId);
        // Registered after init so mDownloadThisBookButton already exists when
        // onBookDownloadFinish is called.
        if (activity instanceof NewPurePdfActivity) {
            ((NewPurePdfActivity) activity).setBookDownloadStateListener(this);
        }
    }

    @Override
    public void onBookDownloadFinish() {
        // The button was disabled and relabelled as downloading on tap; finishing the download
        // hides it outright.
        mDownloadThisBookButton.setVisibility(View.GONE);
    }

    private void init(final Activity activity, final String  bookId) {
        mActivity = activity;
        // Bound to the main looper so the cover bitmap decoded on the worker thread can be applied
        // to the ImageView on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // Attaching to this FrameLayout is what lets the findViewById calls below find the
        // inflated children.
        LayoutInflater.from(mActivity).inflate(R.layout.viewer_article_read_finish_v5, this, true);

        mArticleSource = (TextView) findViewById(R.id.tv_article_source);
        mBookName = (TextView) findViewById(R.id.tv_booklist_item_book_name);
        mArticleDesc = (TextView) findViewById(R.id.tv_article_desc);
        mPackageName = (Button) findViewById(R.id.tv_package_name);
        rootLayout = (LinearLayout) findViewById(R.id.article_finish_layout);
        mImageView = (ResizeImageView) findViewById(R.id.iv_booklist_item_cover);
        mSubscrption = (ImageView) findViewById(R.id.iv_booklist_item_subscrption);
        mRecommandText = (TextView) findViewById(R.id.article_recommand_text);
        mBackButton = (Button) findViewById(R.id.back_btn);

        mRelatedArticleLayout = (LinearLayout) findViewById(R.id.layout_related_article);
        mRelateInfoLayout = (LinearLayout) findViewById(R.id.layout_related_info);
        mDescriptionTextView = (TextView) findViewById(R.id.description);

        mBookChapterInfoLayout = (LinearLayout) findViewById(R.id.layout_book_chapter_info);
        mNextChapterTextView = (TextView) findViewById(R.id.next_chapter_name);


        mOrderUrlButton = (Button) findViewById(R.id.button_order_url);
        mGoNextChapterButton = (Button) findViewById(R.id.button_go_next_chapter);
        mDownloadThisBookButton = (Button) findViewById(R.id.button_download_book);


        // Book info
        mBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        // The record can be null; then title, cover loading and the package listener are skipped,
        // and the ISBN used for the subscription query stays empty.
        if(mBookInfo != null) {

            String bookTitle = mBookInfo.getBook_name();
            // The real title appears only for shelf type 23 with a non-empty name; for example
            // type 22 with any title shows the generic source string and a blank name.
            if(mBookLogShelfType == 23 && bookTitle != null && !"".equals(bookTitle)) {
                mArticleSource.setText(bookTitle);
                mBookName.setText(bookTitle);
            } else {
                mArticleSource.setText(getResources().getString(R.string.recommend_article_source));
                mBookName.setText("");
            }

            mPackageName.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick(View v) {
                }

            });

            // Get book cover
            new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The fetch runs on this thread because getBitmapFromURL does
                                // blocking network I/O.
                                final Bitmap bitmap = getBitmapFromURL(mBookInfo.getBook_cover_large());
                                // A null bitmap means the download or decode failed, so the
                                // layout's default image stays.
                                if (bitmap == null) {
                                    return;
                                }
                                // View changes must happen on the main thread, hence the post
                                // through mHandler.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }).start();
        }


        //Subscription
        if (!PersonalLogic.getInstance().isTrialUser()) {


            // Non-trial users see the follow icon, unless the fiction-only check below hides it
            // again.
            mSubscrption.setVisibility(View.VISIBLE);
            String isbn = "";
            if (mBookInfo != null) isbn = mBookInfo.getBook_ISBN();

            // Any row for this ISBN counts as followed; the cursor is closed right after counting.
            Cursor subscriptionCursor = BookLogic.getInstance().getSubscriptionDetailByISBN(SystemManager.getInstance().getCurrentUser(), isbn);
            boolean isSubrciptioned = false;
            if (subscriptionCursor != null) {
                if (subscriptionCursor.getCount() > 0) {
                    isSubrciptioned = true;
                }
                subscriptionCursor.close();
            }
            mIsSubsrciption = isSubrciptioned;
            mSubscrption.setImageResource(isSubrciptioned ? R.drawable.icon_follow : R.drawable.icon_unfollow);
        } else {
            mSubscrption.setVisibility(View.GONE);
        }

        // Runs after the trial check so it overrides it: a fiction-only user never sees the icon.
        if(PersonalLogic.getInstance().isFictionOnlyUser()) {
            mSubscrption.setVisibility(View.GONE);
        }

        mSubscrption.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener the tap is ignored; with one, the icon flips at once
                // alongside the onTrack call, without waiting for any result.
                if (mListener != null) {
                    mListener.onTrack(bookId);
                    mIsSubsrciption = !mIsSubsrciption;
                    mSubscrption.setImageResource(mIsSubsrciption ? R.drawable.icon_follow : R.drawable.icon_unfollow);
                }
            }
        });

        // 加入全部推荐文章、推文文章列表
        mRecommandList = (ListView)findViewById(R.id.article_list);
        mRecommandList.setFooterDividersEnabled(false);
        // Created with no data; setList fills it later, and item taps pass the book and article
        // IDs to the listener.
        adapter = new ArticleFinishRecommandAdapterV5(mActivity, null, new ArticleFinishRecommandListViewV5.RecommandListViewListener() {

            @Override
            public void clickList(String bookID, String articleID) {
                if(mListener != null) {
                    mListener.onClickList(bookID, articleID);
                }
            }
        });
        mRecommandList.setAdapter(adapter);



        setMessageStatus(mStatus);

        // Read once here, so the order button always opens the URL known at construction.
        final String orderUrl = mBannerArticleRelatedInfo.getOrderUrl();

        mBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mActivity.finish();
            }
        });

        mOrderUrlButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mListener != null) {
                    mListener.onClickButton(ArticleReadFinishViewV5.this, ArticleReadFinishStatusV5.THEME);
                }
                // The ExchangeOTPActivity is started even when no listener is set; only the
                // notification depends on mListener.
                Intent intent = new Intent(getContext(), ExchangeOTPActivity.class);
                intent.putExtra("bookStoreAddress", orderUrl);
                getContext().startActivity(intent);
            }
        });

        mGoNextChapterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The listener is called only when a listener exists and the network check passes;
                // otherwise the tap does nothing.
                if (mListener != null && SystemManager.checkNetWorkState(activity)) {
                    mListener.onClickGoNextChapter();
                }
            }
        });

        mDownloadThisBookButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mListener != null && SystemManager.checkNetWorkState(activity)) {
                    // Disabling and relabelling before calling the listener stops further taps
                    // while the download runs; onBookDownloadFinish later hides the button.
                    mDownloadThisBookButton.setEnabled(false);
                    mDownloadThisBookButton.setText(getContext().getString(R.string.book_chapter_state_downloading));
                    mListener.onClickDownloadThisBook();
                }
            }
        });

        mImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shelf type 2 reacts: this activity finishes, then the book's info page
                // opens under the recommend category.
                if(mBookLogShelfType == 2) {
                    mActivity.finish();
                    BookShelfLogic.getInstance().openBookInfo(bookId,null,mActivity, BookLogic.BookSelfType.Recommend_Book, "", "", HBApplication.getInstance().getString(R.string.category_recommend));
                }
            }
        });


        // Three layouts: type 22 shows the related-info panel with theme text and order button,
        // type 23 shows the next-chapter panel, any other type shows the related-article list.
        if (mBookLogShelfType == 22) {
            mRelateInfoLayout.setVisibility(View.VISIBLE);
            mRelatedArticleLayout.setVisibility(View.GONE);
            mBookChapterInfoLayout.setVisibility(View.GONE);

            mArticleDesc.setVisibility(View.VISIBLE);
            mPackageName.setVisibility(View.VISIBLE);

            mDescriptionTextView.setText(mBannerArticleRelatedInfo.getThemeDescription());
            mOrderUrlButton.setText(mBannerArticleRelatedInfo.getButtonName());
        } else if (mBookLogShelfType == 23) {
            mArticleDesc.setVisibility(View.GONE);
            mPackageName.setVisibility(View.GONE);

            mBookChapterInfoLayout.setVisibility(View.VISIBLE);

            mRelatedArticleLayout.setVisibility(View.GONE);
            mRelateInfoLayout.setVisibility(View.GONE);

            mNextChapterTextView.setText(mNextChapterTitle);

            // A missing book record is treated as NONE, so the download button is offered; any
            // other state hides it.
            SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE state = mBookInfo == null
                    ? SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE : checkDownloadState(mBookInfo);
            if (state == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE) {
                mDownloadThisBookButton.setText(getContext().getString(R.string.book_chapter_action_download_book));
                mDownloadThisBookButton.setVisibility(View.VISIBLE);
                mDownloadThisBookButton.setEnabled(true);
            } else {
                mDownloadThisBookButton.setVisibility(View.GONE);
            }
        } else {
            mArticleDesc.setVisibility(View.VISIBLE);
            mPackageName.setVisibility(View.VISIBLE);

            mRelatedArticleLayout.setVisibility(View.VISIBLE);
            mRelateInfoLayout.setVisibility(View.GONE);

            mBookChapterInfoLayout.setVisibility(View.GONE);
        }
    }

    // 添加推荐文章、推文文章列表
    public void setList(List<ServerChapter> list) {
        // Null input leaves the adapter and header untouched.
        if(list == null) return;

        // At most 4 items on phones and 5 on tablets; the caller's list is trimmed in place, e.g.
        // 7 items on a phone: i runs 6, 5, 4, leaving 4.
        int count = 4;
        if (SystemManager.getInstance().isPad()) {
            count = 5;
        }
        // Trim from the end so every item past the limit is removed
        for (int i = list.size() - 1; i >= count; i--) {
            list.remove(i);
        }

        // The header is hidden for an empty list and nothing here shows it again on a later
        // non-empty call.
        if(list.size() == 0) {
            mRecommandText.setVisibility(View.GONE);
        }

        if(adapter != null && list != null) {
            adapter.remakeList(list);
        }
    }

    /**
     * Has no effect on the view.
     */
    public void setFinishBtn(boolean isReadFinish) {
    }

    public void setArticleReadFinishListener(ArticleReadFinishListenerV5 listener) {
        mListener = listener;
    }
    // 文章閱讀完畢分享
    public interface ArticleShareListener {
        public void onShare();
    }

    public void setArticleShareListener(ArticleShareListener listener) {
        mShareListener = listener;

    }

    /**
     * Must be called explicitly; afterwards a tap anywhere on the frame that no child consumes
     * goes to onTouch.
     */
    public void setOnTouch() {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTouch(ArticleReadFinishViewV5.this);
                }
            }
        });
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours the inflated root layout instead of the frame itself, so the whole visible page
        // changes.
        rootLayout.setBackgroundColor(color);
    }


    /**
     * Records the status; the branches change nothing on screen.
     */
    public void setMessageStatus(ArticleReadFinishStatusV5 status) {
        mStatus = status;
        if (ArticleReadFinishStatusV5.DOWNLOAD == status|| ArticleReadFinishStatusV5.UNLOGIN == status) {

        } else if (ArticleReadFinishStatusV5.UNRENT == status) {

        } else {

        }
    }

    /**
     * Callbacks for every user action on this screen; onClickPackage is declared but this class
     * never calls it.
     */
    public interface ArticleReadFinishListenerV5 {
        public void onClickButton(View view, ArticleReadFinishStatusV5 status);
        public void onTouch(View view);
        public void onClickPackage(String tags);
        public void onClickList(String bookID, String articleID);
        public void onTrack(String bookID);
        public void onClickDownloadThisBook();
        public void onClickGoNextChapter();
    }

    /**
     * Opens an HTTP connection, decodes the response body into a bitmap and returns null on any
     * IOException, including a malformed or null link; the stream is closed in finally whether or
     * not decoding succeeded.
     */
    private static Bitmap getBitmapFromURL(String link){
        Bitmap bitmap = null;
        InputStream in = null;;
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();
            // decodeStream itself returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeStream(in);

        } catch (IOException e) {
        } finally {
            FileUtil.safeClose(in);
        }

        return bitmap;

    }

    /**
     * Maps the record's raw download fields to a display state: 7 means DOWNLOADED; 4 is
     * DOWNLOADING only when the download type is non-zero; 1 or 2 is DOWNLOADING; anything else is
     * NONE. For example state 4 with type 0 falls through to NONE, so the download button is
     * shown.
     */
    private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {
        if (bookInfo.getDownloadState() == 7) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
        } else if (bookInfo.getDownloadType() != 0 && bookInfo.getDownloadState() == 4) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        } else if (bookInfo.getDownloadState() == 2 || bookInfo.getDownloadState()== 1) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        } else {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
        }
    }
}
