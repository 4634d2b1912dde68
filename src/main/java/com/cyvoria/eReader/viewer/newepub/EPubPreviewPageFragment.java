/*
 * Hosts one EPUB page in a reader fragment by wrapping a NewEPubRenderView in a FrameLayout and
 * overlaying a loading view. create stores every input in fields through setData, and onCreateView
 * then reads the context and book setting to pick a dark or white background. onViewCreated passes
 * the stored data and the listener's three sub-listeners to the render view and marks init
 * finished. Most public methods forward to the render view and return fixed fallbacks when it is
 * missing or not ready. Loading-view changes are posted to a main-looper handler, and Otto bus
 * jump-tag events are forwarded only between attach and detach.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyEPubReaderJumpTagEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements LargeImagePositionListener so the render view can report its large-image scroll
 * position back here, where it is cached for getLargeImagePosition.
 */
public class EPubPreviewPageFragment extends BaseFragment implements NewEPubRenderView.LargeImagePositionListener {
    public static final String TAG = "EPubPreviewPageFragment";

    private boolean mIsEPub3 = false;
    private boolean mIsImportBook = false;
    private boolean mIsFirstChapter = false;
    private boolean mIsNightMode = false;

    private int mPosition;
    private String mHtmlPath;
    private BookSetting mBookSettingData;
    private NewEPubChapterData mChapterData;
    private WeakReference<Context> contextRef;
    private NewEpubReaderActivity.NewEPubReaderListener mListener;
    /**
     * Set to false in onCreate and to true only at the end of onViewCreated; many forwarders below
     * do nothing or return a fallback while it is false.
     */
    private boolean mIsInitFinished = false;
    private boolean mIsBookLife;
    private String mDirection = "";
    private boolean mIsRecommendBookHaveReadLimit = false;


    private ReaderLoadingView mLoadingView;
    private ViewGroup mRootView;
    private NewEPubRenderView mRenderView;

    /**
     * Created in onCreateView, so showLoadingView, closeLoadingView and the jump-tag handler rely
     * on the view having been created first.
     */
    private Handler mHandler;


    /**
     * Null until the render view first calls setLargeImagePosition.
     */
    private LargeImageScrollView.CurrentPosition mLargeImagePosition;

    /**
     * Inputs go straight into fields through setData rather than into an arguments Bundle, so they
     * must be set before the fragment's view is created.
     */
    public static EPubPreviewPageFragment create(Context ctx, int position, boolean isEPub3, boolean isImportBook
            , boolean isFirstChapter, String htmlPath, NewEPubChapterData data, BookSetting setting,
                                                 NewEpubReaderActivity.NewEPubReaderListener listener, boolean isBookLife, String direction, boolean isRecommendBookHaveReadLimit) {
        EPubPreviewPageFragment f = new EPubPreviewPageFragment();
        f.setData(ctx, position, isEPub3, isImportBook, isFirstChapter, htmlPath, data, setting, listener, isBookLife, direction, isRecommendBookHaveReadLimit);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset so the forwarders treat the render view as not ready until onViewCreated has
        // initialised it.
        mIsInitFinished = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bound to the main looper so the posted loading-view add and remove always run on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());

        mRootView = new FrameLayout(getActivity());

        // Must run before the render view and loading view are built, because both read
        // mIsNightMode to choose their colours.
        refreshIsNightMode(mBookSettingData);

        // Uses the weakly held context from setData, not getActivity, so that context must still
        // be alive at this point.
        mRenderView = new NewEPubRenderView(contextRef.get());
        ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRenderView.setNightMode(mIsNightMode);
        if (mIsNightMode == true) {
            mRootView.setBackgroundColor(Color.parseColor("#252525"));
        } else {
            mRootView.setBackgroundColor(Color.WHITE);
        }
        mRenderView.setLargeImagePositionListener(this);
        mRootView.addView(mRenderView, webViewParams);

        // The loading view is added after the render view, so in the FrameLayout it draws on top
        // and hides the page until closeLoadingView removes it.
        initLoadingView();
        setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        showLoadingView();

        return mRootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If mListener is null the render view is left uninitialised, yet mIsInitFinished still
        // becomes true below.
        initRenderView();

        mIsInitFinished = true;
    }

    private void initRenderView() {
        if (mRenderView != null && mListener != null) {
            // Pushes every value stored by setData into the render view; initView follows only
            // after the data and listeners are set.
            mRenderView.init(mPosition, mIsEPub3, mIsImportBook, mIsFirstChapter, mHtmlPath, mChapterData, mBookSettingData
                    , mIsBookLife, mDirection, mIsRecommendBookHaveReadLimit);
            mRenderView.setListener(mListener.getPageEventListener(), mListener.getDataProcessListener(), mListener.getSelectionListener());
            mRenderView.initView();
        }
    }


    public void startLoad() {
        if (mRenderView != null) {
            mRenderView.startLoad();
        }
    }

    public void loadPage() {
        if (mRenderView != null) {
            mRenderView.loadPage();
        }

    }


    private void refreshIsNightMode(BookSetting data) {

        // Night mode is chosen only by an exact string match: a background of "#252525" gives
        // night mode, while "#FFFFFF" or a null setting gives white.
        if (data != null && data.getBackgroundColor().equals("#252525")) {
            mIsNightMode = true;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#252525"));
            }
        } else {
            mIsNightMode = false;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.WHITE);
            }
        }
    }


    public void refreshData(BookSetting setting, NewEPubChapterData data) {
        // Compares the old setting's colour with the new one before mBookSettingData is replaced,
        // so for example switching from "#FFFFFF" to "#252525" turns on night mode and restyles
        // the loading view. Both settings must be non-null.
        if (!mBookSettingData.getBackgroundColor().equals(setting.backgroundColor)) { // 背景顏色變化
            refreshIsNightMode(setting);
            refreshLoadingViewBG();
        }
        // The overlay is shown on every refresh and stays until closeLoadingView is called.
        showLoadingView();

        mBookSettingData = setting;
        mChapterData = data;
        if (mRenderView != null) {
            // Night mode is pushed to the render view before refreshData so the new data renders
            // with the updated mode.
            mRenderView.setNightMode(mIsNightMode);
            mRenderView.refreshData(setting, data);
        }
    }


    public void setData(Context ctx, int pos, boolean isEPub3, boolean isImportBook
            , boolean isFirstChapter, String htmlPath, NewEPubChapterData data, BookSetting setting,
                        NewEpubReaderActivity.NewEPubReaderListener listener, boolean isBookLife, String direction, boolean isRecommendBookHaveReadLimit) {
        // The context is held weakly, so later calls to contextRef.get() can return null once it
        // is collected; getCurrentPageCatch checks for that.
        contextRef = new WeakReference<>(ctx);
        mPosition = pos;
        mIsEPub3 = isEPub3;
        mHtmlPath = htmlPath;
        mListener = listener;
        mIsBookLife = isBookLife;

        mIsImportBook = isImportBook;
        mChapterData = data;
        mIsFirstChapter = isFirstChapter;
        mBookSettingData = setting;
        mDirection = direction;
        mIsRecommendBookHaveReadLimit = isRecommendBookHaveReadLimit;
    }

    /**
     * 初始化 Loading View
     */
    public void initLoadingView() {
        // Uses mIsNightMode as left by refreshIsNightMode, so the overlay matches the page
        // background.
        if (mIsNightMode == true) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#252525"));
        } else {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.WHITE);
        }
        mLoadingView.setBackButtonVisibility(View.GONE);
    }

    /**
     * refresh Loading View Background Style
     */
    private void refreshLoadingViewBG() {
        // Restyles an existing overlay with style enums instead of recreating it with a raw
        // colour.
        if (mLoadingView != null) {
            if (mIsNightMode == true) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
            } else {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
            }
        }
    }

    /**
     * 切換 ReaderLoadingView 的狀態
     */
    private void setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus status) {
        if (mLoadingView != null) {
            mLoadingView.setReaderLoadingStatus(status);
        }
    }

    public void showLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // The child check keeps repeated calls, such as from onCreateView and then
                // refreshData, from adding the same overlay twice.
                if (mLoadingView != null && mRootView.indexOfChild(mLoadingView) == -1) {

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mRootView.addView(mLoadingView, layoutParams);
                }
            }
        });

    }

    public void closeLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the overlay when it is not a child has no effect, so closing twice is
                // harmless.
                if (mLoadingView != null) {
                    mRootView.removeView(mLoadingView);
                }

            }
        });
    }


    public void clearWebView() {
        if (mRenderView != null) {
            mRenderView.clearWebView();
        }
    }

    public boolean isInitFinished() {
        return mIsInitFinished;
    }

    public void onChangeChapter() {
        if (mRenderView != null) {
            mRenderView.onChangeChapter();
        }
    }


    public void changePage(double percent) {
        if (mRenderView != null) {
            mRenderView.changePage(percent);
        }
    }


    public void openLink(String url) {
        if (mRenderView != null) {
            mRenderView.openLink(url);
        }
    }

    /**
     * With no render view both edge checks report true, so callers treat a missing page as being
     * at its first and last scroll position.
     */
    public boolean isWebViewScrollLeftmostPage() {
        if (mRenderView == null) {
            return true;
        } else {

            return mRenderView.isWebViewScrollLeftmostPage();
        }
    }


    public boolean isWebViewScrollRightmostPage() {
        if (mRenderView == null) {
            return true;
        } else {

            return mRenderView.isWebViewScrollRightmostPage();
        }
    }


    public boolean isInitRenderScreenSize() {
        if (mRenderView == null) {
            return false;
        } else {

            return mRenderView.isInitScreenSize();
        }
    }


    public int getPageCount() {
        if (mRenderView == null) {
            return 0;
        } else {
            return mRenderView.getPageCount();
        }
    }


    /**
     * The long 0L widens to 0.0, which is returned until init has finished.
     */
    public double getCurrentPagePercent() {
        if (mRenderView != null && mIsInitFinished == true) {
            return mRenderView.getCurrentPagePercent();
        }
        return 0L;
    }


    public double getNextPagePercent() {
        if (mRenderView != null && mIsInitFinished == true) {
            return mRenderView.getNextPagePercent();
        }
        return 0L;
    }


    /**
     * Falls back to page 1, not 0, when there is no render view.
     */
    public int getCurrentPage() {
        if (mRenderView == null) {
            return 1;
        } else {
            return mRenderView.getCurrentPage();
        }
    }


    /**
     * Reports true while not ready, so callers treat an uninitialised page as being in selection
     * mode.
     */
    public boolean isInSelectionMode() {
        if (mIsInitFinished == true && mRenderView != null) {
            return mRenderView.isInSelectionMode();
        }
        return true;
    }


    public void restoryHighLight(ArrayList<String> list) {
        if (mIsInitFinished == true && mRenderView != null) {
            mRenderView.restoryHighLight(list);
        }
    }


    public ArrayList<Long> getCurrectPageHighLightID() {
        // Callers get an empty new list when the page is not ready.
        ArrayList<Long> list = new ArrayList<>();
        if (mIsInitFinished == true && mRenderView != null) {
            list = mRenderView.getCurrectPageHighLightID();
        }
        return list;
    }


    public Bitmap getCurrentPageCatch() {
        // Returns null without a render view or once the weakly held context has been collected.
        if (mRenderView == null || contextRef.get() == null) {
            return null;
        }
        return mRenderView.getCurrentPageCatch();
    }


    public int getPageByDrawlineId(long id) {
        if (mIsInitFinished == true && mRenderView != null) {
            return mRenderView.getPageByDrawlineId(id);
        }
        return 0;
    }


    public void resumeVerticalViewPager() {

        // mRenderView is not null-checked, since mIsInitFinished is set only after onCreateView
        // created it; the vertical flag comes from isBLVertical for BookLife books and isVertical
        // otherwise.
        if (mIsInitFinished == true && mBookSettingData != null) {
            boolean isVertical = mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical();
            if (isVertical) {
                mRenderView.resumeVerticalViewPager();
            }
        }
    }


    public void pauseVerticalViewPager() {

        if (mIsInitFinished == true && mBookSettingData != null) {
            boolean isVertical = mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical();
            if (isVertical) {
                mRenderView.pauseVerticalViewPager();
            }
        }
    }

    public void setTTSPlayBtnToPlay() {
        // The TTS control updates below are silently dropped until init has finished.
        if (mIsInitFinished == true && mRenderView != null) {
            mRenderView.setTTSPlayBtnToPlay();
        }
    }


    public void setTTSPlayBtnToPause() {
        if (mIsInitFinished == true && mRenderView != null) {
            mRenderView.setTTSPlayBtnToPause();
        }
    }

    public void setTTSMenuToPlaying() {
        if (mIsInitFinished == true && mRenderView != null) {
            mRenderView.setTTSMenuToPlaying();
        }
    }

    public void setTTSMenuToNoPlay() {
        if (mIsInitFinished == true && mRenderView != null) {
            mRenderView.setTTSMenuToNoPlay();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration here is paired with unregistration in onDetach, so bus events reach this
        // fragment only while it is attached.
        BusProvider.getInstance().register(this);

    }

    @Override
    public void onDetach() {

        BusProvider.getInstance().unregister(this);

        super.onDetach();
    }

    @Subscribe
    public void onNotifyEPubReaderJumpTagEvent(NotifyEPubReaderJumpTagEvent event) {
        if (mRenderView != null) {
            // Runs one second later on the main looper and reads mRenderView when it runs, not
            // when it is posted.
            mHandler.postDelayed(() -> {
                mRenderView.onNotifyJumpTag();
            }, 1000);
        }
    }

    /**
     * This and the page-type checks below have no null guard, so they need onCreateView to have
     * built the render view.
     */
    public void scrollOnePage(NewEPubRenderView.PageScrollDirection dir) {
        mRenderView.scrollOnePage(dir);
    }

    public boolean isLargeImage() {
        return mRenderView.isLargeImage();
    }

    public boolean isCover() {
        // Each page-type check compares the render view's current PageType with one enum constant.
        return mRenderView.getPageType() == NewEPubRenderView.PageType.COVER;
    }

    public boolean isFmatter() {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.FMATTER;
    }

    public boolean isTitlePage() {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.TITLE_PAGE;
    }

    public boolean isContents() {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.CONTENTS;
    }

    public boolean isColophone() {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.COLOPHONE;
    }

    public boolean isToc() {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.TOC;
    }

    @Override
    public void setLargeImagePosition(LargeImageScrollView.CurrentPosition mCurrentPosition) {
        mLargeImagePosition = mCurrentPosition;
    }

    public LargeImageScrollView.CurrentPosition getLargeImagePosition() {
        return mLargeImagePosition;
    }
}
