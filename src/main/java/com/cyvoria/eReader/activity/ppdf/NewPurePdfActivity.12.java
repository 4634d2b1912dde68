package com.cyvoria.eReader.activity.ppdf;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookNotifyTicketListener;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.UserPreferencesManager.MissionToken;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.service.OverProcessService.OverProcessType;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishListenerV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishStatusV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleShareListener;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class NewPurePdfActivity extends BaseReaderActivity
        implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        OnFragmentAction {
    public static final String TAG;
    protected static boolean DEBUG;

    protected Handler mHandler;

    protected String articleId;
    protected String articlePic;
    protected String articleTitle;


    protected boolean isArticle;
    protected boolean isImportBook;
    protected PPdfBook mBook;
    protected int logChapter;
    protected boolean isRightDirection;

    protected boolean isCollected;
    protected int minReadPageIndex;  //如果小雜誌的話,這個紀錄開頭可看的頁數
    protected PDFViewer pdfViewer;
    protected int mBookLogShelfType;
    protected BookInfo mBookInfo;

    private Messenger messenger;
    private long deleteTicketId;
    private long orderTicketId;

    private List<Integer> mMarkPageList;
    public String ga_category, ga_action, ga_label;
    private String mNextChapterId;
    private String mNextChapterTitle;
    private boolean mHasBeenDownloaded;
    private List<ServerChapter> mServerChapter;

    protected String mUserID;
    protected String mBookID;

    protected String mAppName;

    protected int lastReadingPage = 0;
    private FrameLayout mainContainer;
    private AutofitTextView mWatermark;

    private FacebookCallback<Sharer.Result> mFBShareAtricleCallback;

    protected void updateBookDescript() {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(
                mUserID, mBookID
        );
        String bookInfoId = BookDBManager.getInst().getBookDetailBookSource(mBookID);
        BookInfoForPostPisData info = new BookInfoForPostPisData(
                bookInfo.getBook_id(),
                bookInfo.getFormat(),
                bookInfo.getFileSize()
        );

        // With no stored book source id, the full metadata is posted as a new record. With an id,
        // only the id and direction are put. Either way, direction is sent as 1 for right, 0
        // otherwise. getBookInfo must return non-null here.
        if (bookInfoId == null || bookInfoId.equals("")) {
            info.setBookName(bookInfo.getBook_name());
            info.setAuthor(bookInfo.getBook_author());
            info.setDescription(bookInfo.getDescription());
            info.setCoverPath(bookInfo.getBook_cover());
            info.setPublicationDate(bookInfo.getBook_publistTime());
            info.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPostBookInfo(info);
        } else {
            info.setBookInfoId(bookInfoId);
            info.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPutBookInfo(info);
        }
    }

    protected int getViewerPageIndex() {
        int viewerPageIndex;
        // A collected book starts at minReadPageIndex, so the offset is added. With
        // minReadPageIndex 5, viewer page 0 maps to page 5.
        if (isCollected)
            viewerPageIndex = pdfViewer.getPdfPageIndex() + minReadPageIndex;
        else
            viewerPageIndex = pdfViewer.getPdfPageIndex();
        return viewerPageIndex;
    }

    private boolean isOpenTool() {
        if (isArticle) {
            // Articles get the tool only when collected and not on shelf type 2 or 18.
            // Non-articles always get it.
            return isCollected && mBookLogShelfType != 2 && mBookLogShelfType != 18;
        }
        return true;
    }

    private boolean getIsVipShelf() {
        // These are the same two shelf types that isOpenTool excludes for articles.
        if (isArticle && (mBookLogShelfType == 2 || mBookLogShelfType == 18)) {
            return true;
        }
        return false;
    }

    private void showIntroDlg(final boolean isLogin) {
        final KollectDialogFragment dialogFragment
                = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        dialogFragment.setTitle(getString(isLogin ? R.string.intro_rent_title : R.string.intro_login_title));
        dialogFragment.setLeftButton(
                getString(isLogin ? R.string.intro_rent_btn : R.string.intro_login_btn),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Logged-in users are sent to the monthly package, others to login. The
                        // dialog is dismissed in both cases.
                        if (isLogin)
                            SystemManager.getInstance().addToMonthPkgURI(getActivity());
                        else
                            PersonalLogic.getInstance().startLogin(getActivity());
                        dialogFragment.dismiss();
                    }
                }
        );
        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }


    private void openArticle(final String bookId, final String articleId, final int articleType) {
        // The message is sent 100 ms later, after finish() has already been requested below.
        // mHandler and messenger must still be usable when the runnable fires. A RemoteException
        // is only printed, and the activity still closes.
        this.mHandler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.replyTo = new Messenger(new Handler());
                        int processId = android.os.Process.myPid();
                        Bundle data = new Bundle();
                        data.putString("OverProcessType", OverProcessType.OPEN_RECOMMEND_ARTICLE.name());
                        // The process id is passed as a string, not an int.
                        data.putString("ProcessID", processId + "");
                        data.putString("ArticleId", articleId);
                        data.putString("BookId", bookId);
                        data.putString("UserId", mUserID);
                        data.putInt("ArticleType", articleType);
                        msg.setData(data);
                        try {
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 100
        );
        finish();
    }

    private void initRandomWatermark() {
        // Watermark pages are chosen only for logged-in readers of non-article, non-imported
        // books, and only once mBook is loaded.
        if (isArticle == false && isImportBook == false && PersonalLogic.getInstance().isLogin() && mBook != null) {
            mMarkPageList = new ArrayList<>();
            // Random indices come from (int)(rand * end), so the last page index, end itself, is
            // never picked.
            int end = mBook.getTotalPageNum() - 1;
            // Roughly one tenth of the page span, raised to at least one.
            double total = Math.ceil((end) * 0.1F);
            if (total < 1) {
                total = 1;
            }
            int i = 1;
            if (isArticle == false) {
                mMarkPageList.add(0);
                // When end is 0 or 1, starting at 1 skips the loop. Otherwise (int)(rand * 1) is
                // always 0, which is already listed, and the loop would never end.
                i = end > 1 ? 0 : 1;
            } else {
                i = 0;
            }
            // Page 0 is already listed, so a random pick of 0 is rejected and the loop adds total
            // further distinct pages. With 21 pages, end is 20 and total is 2, so the list becomes
            // page 0 plus two distinct pages from 1 to 19. For any end of 2 or more, the end - 1
            // nonzero candidates always cover total, so the loop terminates.
            while (i < total) {
                double rand = Math.random();
                int index = (int) (rand * end);
                if (mMarkPageList.contains(index) == false) {
                    mMarkPageList.add(index);
                    i++;
                }
            }
            if (DEBUG) {
                int j = 0;
                String pageList = "";
                for (; j < mMarkPageList.size(); j++) {
                    pageList += ("".equals(pageList) ? "" : ", ") + mMarkPageList.get(j);
                }
                Log(TAG, "Watermark page list = [" + pageList + "]");
            }
        }
    }

    private void refreshWatermark(final boolean isShow) {
        if (mWatermark != null && mHandler != null) {
            // Sizes are read on the calling thread before posting. The runnable uses these
            // captured values even if layout changes before it runs.
            final int parent_h = mainContainer.getHeight();
            final int parant_w = mainContainer.getWidth();
            final int child_h = mWatermark.getHeight();
            mWatermark.getWidth();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (isShow) {
                        // one of three vertical positions at random
                        int random = (int) (Math.random() * 3);
                        // The watermark is half the parent width, centered by quarter-width
                        // margins, and its middle sits on a quarter line. For a 1000x1600 parent
                        // and a 100 px child: width 500, margins 250, and topMargin 300, 700 or
                        // 1100.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWatermark.getLayoutParams();
                        params.width = parant_w / 2;
                        params.leftMargin = parant_w / 4;
                        params.rightMargin = parant_w / 4;
                        switch (random) {
                            case 0:
                                params.topMargin =
                                        (parent_h / 4) - (child_h / 2);
                                break;
                            case 1:
                                params.topMargin =
                                        (parent_h * 2 / 4) - (child_h / 2);
                                break;
                            case 2:
                                params.topMargin =
                                        (parent_h * 3 / 4) - (child_h / 2);
                                break;
                        }
                        mWatermark.setLayoutParams(params);
                        // Order type 0 gets large text in black with alpha 0x03 of 0xFF, almost
                        // fully transparent. Other order types keep the view's existing text
                        // style. mBookInfo must be set before a show request.
                        if (mBookInfo.getOrderType() == 0) {
                            mWatermark.setTextSize(70);
                            mWatermark.setTextColor(Color.parseColor("#03000000"));
                            mWatermark.setVisibility(View.VISIBLE);
                        } else {
                            mWatermark.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mWatermark.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

	private boolean isBookChapterShelf() {
		return mBookLogShelfType == 23;
	}
    private View getUnloginView() {
        UnLoginView unLoginView = new UnLoginView(this);
        unLoginView.setOnTouch();
        unLoginView.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
            @Override
            public void onTouch(View v) {
                onSingleTapEvent(false);
            }

            @Override
            public void onClickButton(View v) {
                Intent intent = new Intent();
                intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing login activity in the task instead
                // of stacking a new one. This reader then closes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }
        });

        return unLoginView;
    }



    private View getUnRentView() {
        UnRentView unRentView = new UnRentView(this);
        unRentView.setOnTouch();
        unRentView.setUnRentListener(new UnRentView.UnRentListener() {
            @Override
            public void onTouch(View v) {
                onSingleTapEvent(false);
            }

            @Override
            public void onClickButton(View v) {
                // Offline, the button does nothing and the view stays up.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    // The book id is appended as the utm_content value.
                    String strURI = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookID;
                    SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this, "PKG_10001", strURI);
                    finish();
                }
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }
        });

        return unRentView;
    }

	private View getArticleFinishView(final BannerArticleRelatedInfo info1) {
        ArticleReadFinishViewV5 articleEndView = new ArticleReadFinishViewV5(
                this, mBookID, mBookLogShelfType, info1, mNextChapterTitle);
        articleEndView.setOnTouch();

        articleEndView.setList(mServerChapter);

        
        ArticleReadFinishStatusV5 status =
                mBookInfo.getIsDownloaded() ?
                        ArticleReadFinishStatusV5.READ : ArticleReadFinishStatusV5.DOWNLOAD;
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
        // Login is checked before trial status, so a logged-out user gets UNLOGIN even for a
        // downloaded book. The READ/DOWNLOAD choice survives only for logged-in, non-trial users.
        if (!isLogin)
            status = ArticleReadFinishStatusV5.UNLOGIN;
        else if (isTrialUser)
            status = ArticleReadFinishStatusV5.UNRENT;
            // This call sits outside the if/else-if chain, so it runs for every status.
            articleEndView.setMessageStatus(status);


        articleEndView.setArticleReadFinishListener(new ArticleReadFinishListenerV5() {

            @Override
            public void onTouch(View v) {
                NewPurePdfActivity.this.onSingleTapEvent(true);
            }

            @Override
            public void onClickList(String bookId, String articleId) {
                NewPurePdfActivity.this.
                        openArticle(bookId,
                                articleId,
                                BookLogic.BookSelfType.Recommend_Article.ordinal());
            }

            @Override
            public void onClickButton(View v, ArticleReadFinishStatusV5 status) {
                if (ArticleReadFinishStatusV5.DOWNLOAD == status) {
                    SystemManager manager = SystemManager.getInstance();
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(
                            manager.getCurrentUser(),
                            mBookID,
                            mBookLogShelfType);
                    // The download is queued and this activity closes right after the toast.
                    Toast.makeText(
                            NewPurePdfActivity.this,
                            "已將 " +
                                    mBookInfo.getBook_name() + "加入下載!",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (ArticleReadFinishStatusV5.UNLOGIN == status) {
                    Intent intent = new Intent();
                    intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else if (ArticleReadFinishStatusV5.UNRENT == status) {
                    if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                        SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this);
                        finish();
                    }
				}else if(ArticleReadFinishStatusV5.THEME == status) {

                    // THEME only logs the click; this activity stays open.
                    BookLogManager.getInstance().saveLogBtn("前往主題包活動", articleId + "/" + info1.getOrderUrl());
                }else{
                	// This relaunches the reader with its own intent at lastReadingPage, with the
                	// collected, catalog and recommend flags cleared. The activity is finished
                	// first, then started again.
                	Intent intent = getIntent();
                    intent.putExtra("bookid",mBookID);
                    intent.putExtra("BookLogShelfType",mBookLogShelfType);
                    intent.putExtra("workingDir",
                                    BookManager.getInstance().getBookExtractDirPath(mBookID, false));
                    intent.putExtra("pageNo", lastReadingPage);
                    intent.putExtra("isCatalog",false);
                    intent.putExtra("isClassical",false);
                    intent.putExtra("isRecommenBook", false);
                    intent.putExtra("isCollected", false);
                    finish();
                    startActivity(intent);
                }
            }

            @Override
            public void onClickDownloadThisBook() {

                ga_category = getString(R.string.category_chapter_lastpage);
                ga_action = getString(R.string.action_download);
                ga_label = getString(R.string.label_book) + "_" + mBookInfo.getBook_id();
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                startDownload(mBookInfo);
            }

            @Override
            public void onClickGoNextChapter() {
                // After 500 ms, a downloaded book opens the next chapter locally, logChapter + 1.
                // Otherwise the flag is set and the chapter is opened through openArticle, which
                // also finishes this activity.
                mHandler.postDelayed(() -> {
                    if (mHasBeenDownloaded) {
                        startOpenBookByChapter(mBookInfo, logChapter + 1, mNextChapterTitle);
                    } else {
                        setOpenNextChapterFlag(true);
                        openArticle(mBookID, mNextChapterId, BookLogic.BookSelfType.Book_Chapter.ordinal());
                    }
                }, 500);
            }

            @Override
            public void onTrack(String articleId) {
                // With no network, the tap does nothing.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    // 追文
                    SystemManager manager = SystemManager.getInstance();
                    BookInfo info = BookLogic.getInstance().getBookInfo(manager.getCurrentUser(), articleId);
                    // Only order type 1 can be tracked here; any other type goes to the book
                    // store.
                    if(info.getOrderType() == 1) {
                        UserPreferencesManager preferences = UserPreferencesManager.getInstance();
                        MissionToken token = preferences.getMissionAuthToken(manager.getCurrentUser());
                        // Without a mission token, nothing happens for order type 1.
                        if (token != null) {
                            String userId = manager.getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0",
                                    info.getBook_ISBN(), articleId, info.getBookPackageId(),
                                    userId, info.getBook_name());
                            // Depending on the order check, the ticket from the callback is kept
                            // either as deleteTicketId or as orderTicketId.
                            if (BookLogic.getInstance().checkBooOrder("0", info.getBook_ISBN()))
                                BookLogic.getInstance().buyOrJoinOrSubscribe(
                                        NewPurePdfActivity.this, param, false, true, info.getOrderType(),
                                        new BookNotifyTicketListener() {

                                            @Override
                                            public void onReceivedTicket(long ticketId) {
                                                deleteTicketId = ticketId;
                                            }
                                        });
                            else
                                BookLogic.getInstance().buyOrJoinOrSubscribe(
                                        NewPurePdfActivity.this, param, false, false, info.getOrderType(),
                                        new BookNotifyTicketListener() {

                                            @Override
                                            public void onReceivedTicket(long ticketId) {
                                                orderTicketId = ticketId;
                                            }
                                        });
                        }
                    } else {
                        SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                    }
                }
            }

            @Override
            public void onClickPackage(String packageId) {
                // Trial users get the join-rent dialog for this package; everyone else goes to the
                // book store.
                if (PersonalLogic.getInstance().isTrialUser())
                    BookLogic.getInstance().showJoinRentDlg(NewPurePdfActivity.this, packageId);
                else
                    SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
            }
        });
        articleEndView.setArticleShareListener(new ArticleShareListener() {
            @Override
            public void onShare() {
                // Sharing needs both a network and a non-empty articleId.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    if (articleId != null && articleId.length() != 0) {
                        FBPublishData data = new FBPublishData();
                        data.setName(mAppName);
                        data.setCaption(mBookInfo.getBook_name());
                        data.setDescription(articleTitle);
                        data.setLink(SystemManager.getInstance().getPublishArticleURI(articleId));
                        data.setPictureUrl(articlePic);
                        // save log
                        BookLogManager.getInstance().saveFBShareClickArticleLog(articleId);
                        // If the Facebook SDK is not initialized, nothing is shown. Otherwise a
                        // read-permission login is requested before the publish dialog opens.
                        if (KBFacebookSDK.getInstance().isInitialized()) {
                            List<String> list_permission = Arrays.asList("public_profile", "email", "user_birthday", "user_about_me");
                            LoginManager.getInstance()
                                    .logInWithReadPermissions(NewPurePdfActivity.this, list_permission);
                            KBFacebookSDK.getInstance().publishDialog(data, mFBShareAtricleCallback);
                        }
                    }
                }
            }
        });
        return articleEndView;
    }

}
