package com.cyvoria.eReader.activity.epub;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.epub.EpubZoomInView;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.HashMap;
import java.util.List;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {

    // 作品是否為 EDM
    private boolean mIsEDMBook = false;
    // 作品是否為 匯入
    private boolean mIsImportBook = false;
    // 作品是否為 推薦
    private boolean mIsRecommendBook = false;
    // 古籍
    private boolean mIsArticle = false;
    // 作品是不是 生活書
    private boolean mIsBookLife = false;
    // 作品的方向, 當作品是生活書的時候, 根據這個值決定作品的閱讀方向.
    private String mDirection = "ltr";

    private String mBookId;
    protected BookInfo mBookInfo;
    private String mChapter;
    private double mPercent;
    private String mChapterTitle;

    private boolean mIsDeBub = false;

    private boolean mIsMetaReady = false;
    /**
     * This stays -1 until a chapter position has been set.
     */
    private int mCurrentPosition = -1;

    private RelativeLayout mClickTurnPageModRl;
    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    private TextView mPageTextView;
    private TextView mChapterTextView;

    private BookSetting mBookSettingData;

    private ImageButton bookMarkImg;

    private boolean mIsMonthly;

    protected FrameLayout mContentLayout;
    protected FrameLayout popLayout;
    // 第一次開啟的作品
    private boolean mIsNeverOpen = false;

    // 是否可以使用 TTS 功能
    private boolean mIsCanPlayTTS = false;
    // 作品是否是文青 來自收藏夾
    private boolean mIsCollected = false;
    // 收藏作品的路徑
    private String mCollectedPath;
    // 作品是否是文青 來自收藏夾 END

    private boolean sys_setting_found = true;

    private int sys_brightness_mode = 0;
    private int sys_brightness_value = 0;
    // 作品來自哪個 Shelf
    private int mBookLogShelfType;
    // 監聽電話使用
    private mPhoneStateListener mPhoneListener;
    protected String mAppName;
    private long mDrawlineId;
    private String mPackageId;

    protected ReaderToolViewV5 mToolView;
    protected PDFViewPager mPreviewPager;
    private String mWorkingDirectory;

    protected HashMap<Integer, String> mMultipleBookFromat;
    protected HashMap<String, BookInfo> mMultipleBookInfo;

    private EpubZoomInView zoomInView;

    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener;
    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener;
    protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;
    protected View.OnClickListener mBookMarkImgBtnClick;
    private EpubZoomInView.EpubZoomInListener zoomInListener;
    private BroadcastReceiver mNotificationReceiver;

    protected long startTime = 0;

    // 防止連續點擊, 1.5 秒內只允許一次
    private boolean allowClick() {
        long current = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so changing the wall clock cannot block or allow taps.
        // Rejected taps do not move startTime, so a tap more than 1500 ms after the last accepted
        // one always passes.
        if (current - startTime < 1500) {
            return false;
        }
        startTime = current;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments that the system restored from an earlier instance are dropped at once, before
        // the layout is set. Pages are then always rebuilt from scratch instead of being
        // reattached to views that no longer exist. commitNow runs the removal synchronously, so
        // it finishes before setContentView.
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction trans = fm.beginTransaction();
        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                trans.detach(fragment).remove(fragment);
            }
        }
        trans.commitNowAllowingStateLoss();

        // 開啟 WindowManager.LayoutParams.FLAG_SECURE, 防止螢幕截圖
        boolean isEnable = UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff();
        if (!isEnable)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setReaderOpenedType("0");
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);

        KBFacebookSDK.getInstance().init(this);

        setContentView(R.layout.reader_epub_activity_layout);

        Intent intent = getIntent();
        Bundle extras;
        if (intent != null && (extras = intent.getExtras()) != null) {
            mBookId = extras.getString("bookid");
            mChapter = extras.getString("chapter");
            // A missing "percent" reads as 0.0, a missing "BookLogShelfType" as 0, and a missing
            // "drawLine_db_id" as -1.
            mPercent = extras.getDouble("percent");
            mChapterTitle = extras.getString("chapterTitle", "");
            mIsEDMBook = extras.getBoolean("isEDM", false);
            mIsImportBook = extras.getBoolean("isImportBook", false);
            mIsRecommendBook = extras.getBoolean("isRecommenBook", false);
            mIsArticle = extras.getBoolean("isClassical", false);
            mIsCollected = extras.getBoolean("isCollected", false);
            mCollectedPath = extras.getString("collectedPath");
            mBookLogShelfType = extras.getInt("BookLogShelfType");
            mDrawlineId = extras.getLong("drawLine_db_id", -1);
            mPackageId = extras.getString("package", "");
            mIsBookLife = extras.getBoolean("isBookLife", false);
        } else {
            // finish() does not end this method. The init calls below still run with every extra
            // left at its field default, including a null mBookId.
            finish();
        }

        mIsDeBub = false;

        try {
            // Settings.System.getInt throws when a setting is missing. In that case
            // sys_setting_found records that the brightness values were never read.
            sys_brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            sys_brightness_value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            sys_setting_found = false;
        }

        // Order matters. initData fills mBookInfo, mIsMetaReady and the working directory, which
        // initView and initTitleBar read. initTitleBar needs mToolView before refreshFormatTool
        // can use it.
        initHandler();
        initDeviceSize(false);
        initData();
        initView();
        initTitleBar();
        initLoadingView();
        initStreaming();
        initDrawLineLoader();

        // When the book metadata is ready, the reader opens at once. Otherwise every chapter is
        // downloaded first while the loading view shows.
        if (mIsMetaReady) {
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
            showLoadingView(false);
            initReader();
        } else {// 下載BookId所有chapter
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            showLoadingView(true);
            startDownloadAllChapter();
        }
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookId);

        mAppName = getString(R.string.app_name_hami);
        // Call-state listening is set up only when all three permissions are already granted.
        // Otherwise mPhoneListener stays null.
        if (ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mPhoneListener = new mPhoneStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) NewEpubReaderActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        loadNotificationLargeIcon();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_play");
        intentFilter.addAction("action_pause");
        // Android 14 and later require an export flag for receivers registered at runtime. With
        // RECEIVER_NOT_EXPORTED, only broadcasts from this app reach mNotificationReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNotificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, intentFilter);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("###", "NewEpubReaderActivity onConfigurationChanged");

        // 等待新的版面配置完成後, 重新建立整個閱讀畫面
        final View root = getWindow().getDecorView().getRootView();
        // Config changes are handled here rather than by recreating the activity. The whole screen
        // is rebuilt once the new layout pass has run, so initDeviceSize(true) sees the new size.
        // initData is not repeated, so the book data and mIsMetaReady from onCreate are kept.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                FragmentTransaction trans = fm.beginTransaction();
                if (!fragments.isEmpty()) {
                    for (Fragment fragment : fragments) {
                        trans.detach(fragment).remove(fragment);
                    }
                }
                trans.commitNowAllowingStateLoss();

                deleteVerticalImageDir();

                setContentView(R.layout.reader_epub_activity_layout);
                initDeviceSize(true);
                initView();
                initTitleBar();
                initLoadingView();
                initStreaming();
                initDrawLineLoader();
                if (mIsMetaReady) {
                    setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                    showLoadingView(false);
                    initReader();
                } else {// 下載BookId所有chapter
                    setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                    showLoadingView(true);
                    startDownloadAllChapter();
                }

                // The listener removes itself only after every init step has run. If a step
                // throws, the listener stays and runs again on the next layout pass.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    //used for 初始化畫面
    private void initView() {
        popLayout = findViewById(R.id.popLayout);
        mPreviewPager = findViewById(R.id.epub_viewPager);

        mContentLayout = findViewById(R.id.rl_epub_contents_layout);

        bookMarkImg = (ImageButton) findViewById(R.id.epub_reader_bookmark);
        bookMarkImg.setOnClickListener(mBookMarkImgBtnClick);

        mPageTextView = (TextView) findViewById(R.id.epub_pagetext);
        mChapterTextView = findViewById(R.id.epub_chapter_text);

        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mPageLeftIv = findViewById(R.id.btn_reader_page_left);
        mPageRightIv = findViewById(R.id.btn_reader_page_right);


        // 電子純文 第一次打開時沒有 蒙板, 要主動增加
        boolean isEPaperMode = UserPreferencesManager.getInstance().getPrefEPaperMode();
        if (isEPaperMode) {
            mClickTurnPageModRl.setVisibility(View.VISIBLE);
        } else {
            mClickTurnPageModRl.setVisibility(View.GONE);
        }

        final boolean isEnable = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        // 翻頁按鈕
        mPageLeftIv.setAlpha(0.0f);
        mPageRightIv.setAlpha(0.0f);

        // The left zone moves backward in horizontal ltr reading. In vertical mode or in an rtl
        // life book, it moves forward. Page numbers are 1-based, so the first page is 1 and the
        // last equals pageCount.
        mPageLeftIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                // On the last page, the left tap changes the pager item only in horizontal ltr
                // reading. In the other directions it does nothing.
                if (isLastPage(mCurrentPosition)) {
                    if ((!mIsBookLife && !isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("ltr"))) {
                        mPreviewPager.setCurrentItem(index - 1, isEnable);
                    }
                } else {
                    EPubPreviewPageFragment previewPageFragment = getPreviewPageFragment(mCurrentPosition);
                    final int currentPage = previewPageFragment.getCurrentPage();
                    final int pageCount = previewPageFragment.getPageCount();
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        if (currentPage == pageCount) {
                            mPreviewPager.setCurrentItem(index - 1, isEnable);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        }
                    } else {
                        if (currentPage == 1) {
                            // The first chapter at its first page shows a tip instead of moving to
                            // index -1.
                            if (mCurrentPosition == 0) {
                                showIsFirstPageTips();
                            } else {
                                mPreviewPager.setCurrentItem(index - 1, isEnable);
                            }
                        } else if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        }
                    }
                }
            }
        });

        // This mirrors the left zone. In vertical or rtl reading, the pager moves at page 1.
        // Otherwise it moves at the chapter's last page.
        mPageRightIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                if (isLastPage(mCurrentPosition)) {
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        mPreviewPager.setCurrentItem(index + 1, isEnable);
                    }
                } else {
                    EPubPreviewPageFragment previewPageFragment = getPreviewPageFragment(mCurrentPosition);
                    final int currentPage = previewPageFragment.getCurrentPage();
                    final int pageCount = previewPageFragment.getPageCount();
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        if (currentPage == 1) {
                            // In vertical or rtl reading, the last chapter at page 1 shows the
                            // same tip used for the first page. The pager is not moved past its
                            // end.
                            if (mCurrentPosition == getChapterCount() - 1) {
                                showIsFirstPageTips();
                            } else {
                                mPreviewPager.setCurrentItem(index + 1, isEnable);
                            }
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        }
                    } else {
                        if (currentPage == pageCount) {
                            mPreviewPager.setCurrentItem(index + 1, isEnable);
                        } else if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        }
                    }
                }
            }
        });

        if (mBookInfo != null) {
            // An order type of 1 marks a monthly subscription book. When mBookInfo is null,
            // mIsMonthly keeps its previous value.
            mIsMonthly = mBookInfo.getOrderType() == 1;
        }

        refreshBookMarkLocation();

        if (mIsArticle) {
            bookMarkImg.setVisibility(View.GONE);
        }

        zoomInView = findViewById(R.id.reader_img_viewer);
        zoomInView.setListener(zoomInListener);
        zoomInView.setVisibility(View.GONE);
    }

    //used for 初始化上標題列、下選單列... 頂部工作列
    private void initTitleBar() {
        mToolView = findViewById(R.id.reader_tool_view);
        mToolView.init(1, mReaderToolListener, mReaderToolDataListener, mIsBookLife);
        mToolView.initSeekBar(mSeekBarChangeListener);

        // 多格式產品功能
        initMultipleFormatData();
        refreshFormatTool();
    }

    //used for 初始化書本的資料、配置、ID
    private void initData() {
        updateBookInfoData();

        // The collected path is used only when it is non-null and non-empty. Otherwise the book's
        // extract directory is used.
        if (mIsCollected && mCollectedPath != null && !mCollectedPath.equals("")) {
            mWorkingDirectory = mCollectedPath;
        } else {
            mWorkingDirectory = getBookExtractDirPath(mBookId, false);
        }

        mIsMetaReady = bookMetaIsFinish(mBookId);
        mBookSettingData = getBookSettingData();
        boolean isFunctionOpen = BookShelfLogic.getInstance().getTTSFunction();
        // TTS is enabled only when the global TTS switch is on and the book's ttsflag is "1" or
        // "2".
        if (isFunctionOpen && mBookInfo != null && (mBookInfo.getTtsflag().equals("1") || mBookInfo.getTtsflag().equals("2"))) {
            mIsCanPlayTTS = true;
        } else {
            mIsCanPlayTTS = false;
        }

        int lastReadChapter = getLastReadChapter();
        // An imported book with no last-read chapter (0 or below) counts as opened for the first
        // time.
        if (mIsImportBook && lastReadChapter <= 0)
            mIsNeverOpen = true;

        if (mIsImportBook) {
            checkIsShowEditTips();
        }

    }

    // 格式代碼: 6 = 多媒體 EPUB, 5 = PDF, 0 = EPUB
    private void initMultipleFormatData() {
        // Articles, imported books and recommended books never get the multi-format tool.
        if (mBookInfo != null && !mIsArticle && !mIsImportBook && !mIsRecommendBook) {
            String userId = SystemManager.getInstance().getCurrentUser();
            List<BookInfo> bookList = BookLogic.getInstance().getMultipleFormatBookList(userId, mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
            // Maps are built only when the same ISBN and version exist in more than one record.
            // Entries are keyed by format code, so a later record with the same code replaces the
            // earlier one. For example, two plain EPUB records leave one id under key 0, while
            // both stay in mMultipleBookInfo.
            if (bookList.size() > 1) {
                mMultipleBookInfo = new HashMap<>();
                mMultipleBookFromat = new HashMap<>();
                for (BookInfo info : bookList) {
                    String book_id = info.getBook_id();
                    if (info.isMultiMedia()) {
                        mMultipleBookFromat.put(6, book_id);
                    } else {
                        int format = info.getFormat();
                        if (format == 5) {
                            mMultipleBookFromat.put(5, book_id);
                        } else {
                            mMultipleBookFromat.put(0, book_id);
                        }
                    }
                    mMultipleBookInfo.put(book_id, info);
                }
            }
        }
    }

    // 下載狀態 7 表示已下載完成
    private void refreshFormatTool() {
        if (mToolView != null) {
            // The format tool is shown only when more than one distinct book id was collected.
            // Otherwise it is switched off.
            if (mMultipleBookInfo != null && mMultipleBookFromat != null && mMultipleBookInfo.size() > 1) {
                boolean hasPdf = mMultipleBookFromat.containsKey(5);
                boolean hasEpub = mMultipleBookFromat.containsKey(0);
                boolean hasMul = mMultipleBookFromat.containsKey(6);

                BookInfo pdfBook = hasPdf ? mMultipleBookInfo.get(mMultipleBookFromat.get(5)) : null;
                boolean isPDFDownload = pdfBook != null && pdfBook.getDownloadState() == 7;
                BookInfo epubBook = hasEpub ? mMultipleBookInfo.get(mMultipleBookFromat.get(0)) : null;
                boolean isEPUBDownload = epubBook != null && epubBook.getDownloadState() == 7;
                BookInfo epubMulBook = hasMul ? mMultipleBookInfo.get(mMultipleBookFromat.get(6)) : null;
                boolean isEPUBMulDownload = epubMulBook != null && epubMulBook.getDownloadState() == 7;

                mToolView.setFormatTool(true, hasPdf, hasEpub, hasMul);
                mToolView.refreshFormatTool(isPDFDownload, isEPUBDownload, isEPUBMulDownload);
            } else {
                mToolView.setFormatTool(false, false, false, false);
            }
        }

    }

    /**
     * Returns null when no multi-format data was built or the id is not in it.
     */
    private BookInfo getMultipleBookInfoByBookId(String bookId) {
        if (mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookId)) {
            return mMultipleBookInfo.get(bookId);
        }
        return null;
    }

    /**
     * size is a byte count as text. Below 1 MB, whole kilobytes come from integer division:
     * "524288" gives "512.0KB". From 1 MB up, the value is cut to one decimal without rounding:
     * "1572864" gives "1.5MB" and "2097152" gives "2.0MB". Null or non-numeric input gives
     * "0.0KB". So does a fractional value under 1 MB, because Long.parseLong rejects it.
     */
    private String getSizeString(String size) {
        String str = "0.0KB";
        try {
            float s = Float.parseFloat(size) / 1024 / 1024;
            if (s < 1.0f) {
                long _s = Long.parseLong(size) / 1024;
                str = String.valueOf((float) _s) + "KB";
            } else {
                String s1 = "" + s;
                int index = s1.indexOf(".");
                str = s1.substring(0, index) + s1.substring(index, index + 2) + "MB";
            }
        } catch (Exception e) {
            str = "0.0KB";
        }

        return str;
    }

}
