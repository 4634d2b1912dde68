/*
 * Builds the reader's overlay toolbar: a back button, a tool button that toggles a menu list, a
 * format-switch bar, a per-format settings panel, a colour-mode picker and a quick-flip seek bar,
 * all found inside one inflated layout. The constructors find and wire the views. The public init
 * overload must then be called with the format type, a ReaderToolViewListener and optional book
 * flags, which decide which menu items and which settings panel are visible. Clicks go through
 * four OnClickListener fields that mostly forward to the listener. Nearly every visibility change
 * is posted to a main-looper Handler, so changes apply in posting order on the UI thread, and
 * showing or closing the overlay posts a ReaderToolViewShowEvent on the shared bus.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extends RelativeLayout so it can be declared in XML through the two- and three-argument
 * constructors as well as created in code.
 */
public class ReaderToolViewV5 extends RelativeLayout {

    /**
     * Passed to onClickDayNightMode when one of the three colour options is tapped; PAPER is the
     * value sent by the option whose field is named Yellow.
     */
    public enum ReaderColorMode {
        DAY, NIGHT, PAPER
    }

    /**
     * Kept from construction and used for inflation, string lookups and the content resolver;
     * setScreenBrightness casts it to Activity, so brightness changes need the view to be created
     * with an Activity context.
     */
    private Context ctx;
    /**
     * Bound to the main looper in init(Context), so every posted runnable runs on the UI thread in
     * FIFO order; the show and close helpers check it for null before posting.
     */
    private Handler mHandler;

    // UI 內容都是直接從此 view 裡取得
    private RelativeLayout rootView;

    // 會員權限
    private boolean mIsTrialUser = false;
    /**
     * Read from PersonalLogic in init and assigned nowhere else, so refreshToolList and the
     * visibility rules use the login state captured at init time.
     */
    private boolean mIsLogin = false;
    /**
     * Set only by the four-argument init; it selects the Bl font-level and vertical getters in
     * refreshEPub2SettingView and hides the vertical-mode button.
     */
    private boolean mIsBookLife = false;

    /**
     * Type codes passed to init as toolType and to onClickFormatTool; only PDF, EPUB and AUDIO
     * have a button on the format bar, CP has none.
     */
    public static final int READER_TOOL_TYPE_PDF = 0;
    public static final int READER_TOOL_TYPE_EPUB = 1;
    public static final int READER_TOOL_TYPE_AUDIO = 2;
    public static final int READER_TOOL_TYPE_CP = 3;

    // 正在檢視的電子書類型
    private int mCurrentToolType = -1;

    // 是否為試讀本
    private boolean mIsRecommendBook = false;

    /**
     * Set by setFormatTool(true, ...) and cleared when the format bar is hidden on purpose.
     * showMainTool reads it to bring the format bar back each time the main tool is shown.
     */
    private boolean mIsNeedShowFormatTool = false;


    private boolean mIsBuyBook = false;

    /**
     * Read only when the PDF settings panel is shown: the reading-direction button is visible just
     * for imported books.
     */
    private boolean mIsImportBook = false;

    /**
     * When true, init hides quick flip, book info, collect and the format bar, whatever the other
     * flags say.
     */
    private boolean mIsBookChapterShelf = false;

    // 主 UI
    private ImageView mBackBtn;
    /**
     * Toggles the tool list; hideMainTool hides it, together with the back button, while the
     * settings panel or the seek bar is open.
     */
    private ImageView mToolBtn;

    // 格式切換 UI
    private LinearLayout mFormatTool;
    /**
     * Matched by identity in mFormatClickListener to pick the format that is requested.
     */
    private LinearLayout mFormatToolBtnPdf;
    private LinearLayout mFormatToolBtnEPub;
    private LinearLayout mFormatToolBtnAudio;

    // 目前亮度
    private int mCurrentBrightness = 0;
    // 是否已鎖定縮放比例
    private boolean mIsScaleLock = false;
    // 是否為向右閱讀方向
    private boolean mIsRightDirection = false;

    // PDF 閱讀設定 UI
    private RelativeLayout mSettingLayoutPdf;
    /**
     * The background drawables of the brightness buttons double as their enabled or disabled look
     * once a limit is reached.
     */
    private ImageView mSettingBtnBrightnessUp;
    private ImageView mSettingBtnBrightnessDown;
    private ImageView mSettingBtnDirection;
    private ImageView mSettingBtnResetScale;
    /**
     * Its background shows the lock state through setScaleRatioLock, and the text view next to it
     * shows the scale as a percentage.
     */
    private RelativeLayout mSettingBtnScaleLock;
    private TextView mSettingTextScaleNumber;

    // EPUB v2 閱讀設定 UI
    private LinearLayout mSettingLayoutEPub2;
    /**
     * Enabled and disabled by refreshEPub2SettingView from the stored font level.
     */
    private ImageView mSettingBtnTextSizeUp;
    private ImageView mSettingBtnTextSizeDown;
    private ImageView mSettingBtnDayNight;
    private ImageView mSettingBtnVertical;

    // 色彩模式選項
    private LinearLayout mColorModeSelector;
    /**
     * Tappable containers of the three colour options; the image views below only show which
     * option is on.
     */
    private LinearLayout mSettingBtnColorModeDay;
    private LinearLayout mSettingBtnColorModeNight;
    private LinearLayout mSettingBtnColorModeYellow;
    private ImageView mImageViewColorModeDay;
    private ImageView mImageViewColorModePaper;
    private ImageView mImageViewColorModeNight;

    // 目前色彩設定模式
    private ReaderColorMode mReaderColorMode = ReaderColorMode.DAY;

    // 目前色彩模式選項是否顯示
    private boolean mIsColorModeSelectorShown = false;

    // 閱讀設定 UI
    private RelativeLayout mSettingLayout;
    /**
     * Shown and hidden by the tool button; isToolListShown uses isShown, which also needs every
     * ancestor, including rootView, to be visible.
     */
    private LinearLayout mToolList;

    // 閱讀設定
    private LinearLayout mListItem_Setting;
    // 塗鴉工具
    private LinearLayout mListItem_Draw;
    private LinearLayout mListItem_Collect;
    private LinearLayout mListItem_Bookmark;
    // 快速翻閱
    private LinearLayout mListItem_QuickFlip;
    // 書籍資訊
    private LinearLayout mListItem_BookInfo;

    // Collect & BookMark按鈕更動圖示文字
    private ImageView mListItem_CollectIcon;
    private ImageView mListItem_BookmarkIcon;
    /**
     * Only the collect item has a label that changes; the bookmark item changes just its icon.
     */
    private TextView mListItem_CollectText;

    // 快速翻閱
    private LinearLayout mSeekLayout;
    /**
     * Both the seek layout and the seek bar stay null until initSeekBar runs, and the seek-bar
     * helpers check for that.
     */
    private SeekBar mSeekBar;


    // Callback
    private ReaderToolViewListener mListener;

    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets an Activity; returns
     * null when the chain ends in a context that is not a wrapper. Used to ask the host reader for
     * the write-settings permission.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * All three constructors end in init(Context), so every child view exists before any public
     * method is called.
     */
    public ReaderToolViewV5(Context context) {
        super(context);
        init(context);
    }

    public ReaderToolViewV5(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderToolViewV5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Click callbacks are fired after this view updates its own UI; the query methods (scale
     * ratio, scale lock, direction, collected, bookmark) are polled whenever the settings panel or
     * the tool list is refreshed.
     */
    public interface ReaderToolViewListener {
        void onClickBackBtn();
        void onClickDirection();
        void onClickResetScaleRatio();
        float getPDFCurrentScaleRatio();
        boolean isScaleRatioLock();
        void onClickLockScaleRatio();
        void onClickChangeTextSize(boolean isEnlarge);
        boolean isRightDirection();
        void onClickDraw();
        void onClickQuickFlip();
        void onClickCollect();
        void onClickBookMark();
        boolean isCollected();
        boolean isBookMarkOn();
        void onClickDayNightMode(ReaderColorMode colorMode);
        void onClickVerticalMode();
        void onClickBookInfo();
        void onClickScreenshot();
        void onClickShare();
        void onClickFormatTool(int type, String languageCode);
    }

    /**
     * Queried once per init call; a null listener leaves the four flags at their previous values,
     * which are false on the first call.
     */
    public interface ReaderToolViewDataProcessListener {
        boolean isRecommendBook();
        boolean isImportBook();
        boolean isBuyBook();
        boolean isBookChapterShelf();
    }

    /**
     * Stores the book-life flag before delegating, so the runnable posted by the three-argument
     * init already sees it.
     */
    public void init(int epubReader_BookInitiator, ReaderToolViewListener listener, ReaderToolViewDataProcessListener dataListener, boolean isBookLife) {
        mIsBookLife = isBookLife;
        init(epubReader_BookInitiator, listener,dataListener);
    }

    /**
     * Stores the type and listener at once, then posts the visibility rules, so views change on a
     * later UI loop turn. The runnable only hides menu items and never makes one visible again,
     * and the settings panel it shows is what refreshSettingView later checks.
     */
    public void init(int toolType, ReaderToolViewListener listener, ReaderToolViewDataProcessListener dataListener) {
        mCurrentToolType = toolType;
        mListener = listener;

        if (dataListener != null) {
            mIsRecommendBook = dataListener.isRecommendBook();
            mIsImportBook = dataListener.isImportBook();
            mIsBuyBook = dataListener.isBuyBook();
            mIsBookChapterShelf = dataListener.isBookChapterShelf();
        }

        // Captured here and not refreshed later, so the menu rules and refreshToolList follow the
        // login state at init time.
        mIsTrialUser = PersonalLogic.getInstance().isTrialUser();
        mIsLogin = PersonalLogic.getInstance().isLogin();

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE keeps the button's space in the row, and removing the click
                    // listener makes taps on that spot do nothing.
                    if (mIsBookLife){
                        // 書LIFE隱藏直橫書閱讀
                        mSettingBtnVertical.setVisibility(View.INVISIBLE);
                        mSettingBtnVertical.setOnClickListener(null);
                    }

                    // 是否出章節書架
                    if (mIsBookChapterShelf){
                        // Clearing the flag keeps showMainTool from bringing the format bar back
                        // for chapter-shelf books.
                        mListItem_QuickFlip.setVisibility(View.GONE);
                        mListItem_BookInfo.setVisibility(View.GONE);
                        mListItem_Collect.setVisibility(View.GONE);
                        mFormatTool.setVisibility(View.GONE);
                        mIsNeedShowFormatTool = false;
                    }else{
                        // 是否為試讀本
                        if (mIsRecommendBook) {
                            // Sample books lose quick flip and book info in every case; collect
                            // and the trial-user items are decided below.
                            mListItem_QuickFlip.setVisibility(View.GONE);
                            mListItem_BookInfo.setVisibility(View.GONE);

                            // 當沒有預設書櫃的時候才需隱藏收藏
                            if (!PersonalLogic.getInstance().hasDefaultPKG()) {
                                // Collect stays visible only when hasDefaultPKG is true and the
                                // user is not a trial user, since the trial check below also hides
                                // it.
                                mListItem_Collect.setVisibility(View.GONE);
                            }

                            // 試用版帳號無法使用功能
                            if (mIsTrialUser) {
                                // The trial-user rule runs after the default-PKG check, so it
                                // hides collect even when a default PKG exists.
                                mListItem_Draw.setVisibility(View.GONE);
                                mListItem_Bookmark.setVisibility(View.GONE);
                                mListItem_Collect.setVisibility(View.GONE);
                            }

                            // The format bar is hidden at once for sample books.
                            mFormatTool.setVisibility(View.GONE);

                        } else {
                            // CP 隱藏收藏與塗鴉按鈕
                            if (isCPTool()) {
                                // CP books keep bookmark, quick flip and book info but lose
                                // collect and draw.
                                mListItem_Collect.setVisibility(View.GONE);
                                mListItem_Draw.setVisibility(View.GONE);
                            } else {
                                // For ordinary books collect is hidden whether or not the user is
                                // logged in.
                                mListItem_Collect.setVisibility(View.GONE);
                                // 未登入者無法使用塗鴉、書籤、快速翻閱
                                if (!mIsLogin) {
                                    // Without login the menu keeps only the settings and book-info
                                    // items; logged-in users keep draw only for PDF.
                                    mListItem_Draw.setVisibility(View.GONE);
                                    mListItem_Bookmark.setVisibility(View.GONE);
                                    mListItem_QuickFlip.setVisibility(View.GONE);
                                } else if (!isPDFTool()) {
                                    // 只有 PDF 才可使用塗鴉功能
                                    mListItem_Draw.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // 顯示對應格式的閱讀設定 UI
                    if (isPDFTool()) {
                        // refreshSettingView chooses its panel by this visibility, so the PDF
                        // panel is refreshed with scale, lock and direction from the listener.
                        mSettingLayoutPdf.setVisibility(View.VISIBLE);

                        // 匯入書才顯示閱讀方向設定
                        mSettingBtnDirection.setVisibility(mIsImportBook ? View.VISIBLE : View.GONE);
                    } else if (isEPubTool()) {
                        // Audio and CP types show neither panel, so refreshSettingView does
                        // nothing for them.
                        mSettingLayoutEPub2.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    /**
     * The handler is created first because the later steps and every public method post to it.
     * Inflating with attachToRoot true puts the layout's views under this view, so the following
     * findViewById calls work; initSetting also reads BookLogic's current BookSetting, which must
     * therefore exist at construction.
     */
    private void init(Context context) {
        ctx = context;

        // handler
        mHandler = new Handler(Looper.getMainLooper());

        // inflate layout
        LayoutInflater.from(ctx).inflate(R.layout.reader_tool_layout_v5, this, true);

        // -- main ui --
        initMainTool(true);

        // -- Format Tool UI --
        initFormatTool();

        // -- tool list UI --
        initToolList();

        // -- Setting UI --
        initSetting();
    }

    /**
     * Back hides the overlay before notifying the listener; the tool button opens or closes the
     * list according to its current visibility.
     */
    private View.OnClickListener mToolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBackBtn) {
                close();
                if (mListener != null) {
                    mListener.onClickBackBtn();
                }
            } else if (v == mToolBtn) {
                if (isToolListShown()) {
                    closeToolList();
                } else {
                    showToolList();
                }
            }
        }


    };

    /**
     * A tap on the format already shown is ignored; the second argument is the localized label
     * string of the chosen format.
     */
    private View.OnClickListener mFormatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mFormatToolBtnPdf) {
                if (mListener != null && !isPDFTool()) {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_PDF, ctx.getString(R.string.reader_format_tool_pdf));
                }
            } else if (v == mFormatToolBtnEPub) {
                if (mListener != null && !isEPubTool()) {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_EPUB, ctx.getString(R.string.reader_format_tool_epub));
                }
            } else if (v == mFormatToolBtnAudio) {
                if (mListener != null && !isAudioTool()) {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_AUDIO, ctx.getString(R.string.reader_format_tool_audio));
                }
            }
        }
    };

    /**
     * Finds the root container, whose visibility show and close switch, and the two top buttons,
     * which share one click listener.
     */
    private void initMainTool(boolean isShowToolBtn) {
        rootView = (RelativeLayout) findViewById(R.id.reader_tool_layout_rootview);
        mBackBtn = (ImageView) findViewById(R.id.iv_reader_back_btn);
        mToolBtn = (ImageView) findViewById(R.id.iv_reader_tool_btn);

        mBackBtn.setOnClickListener(mToolClickListener);
        mToolBtn.setOnClickListener(mToolClickListener);
    }

    /**
     * Used when the settings panel or the seek bar takes over the overlay; it leaves
     * mIsNeedShowFormatTool unchanged, so the next showMainTool can restore the format bar.
     */
    private void hideMainTool() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackBtn != null) {
                        mBackBtn.setVisibility(View.GONE);
                    }
                    if (mToolBtn != null) {
                        mToolBtn.setVisibility(View.GONE);
                    }
                    if (mFormatTool != null) {
                        mFormatTool.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * With isShowToolBtn true it also posts showToolList, so the menu opens along with the
     * buttons; the format bar comes back only when mIsNeedShowFormatTool is set.
     */
    private void showMainTool(final boolean isShowToolBtn) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackBtn != null) {
                        mBackBtn.setVisibility(View.VISIBLE);
                    }
                    if (mToolBtn != null) {
                        if (isShowToolBtn) {
                            mToolBtn.setVisibility(View.VISIBLE);
                            showToolList(); //自動打開清單
                        } else {
                            mToolBtn.setVisibility(View.GONE);
                        }
                    }

                    if (mIsNeedShowFormatTool && mFormatTool != null) {
                        mFormatTool.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * All six menu items share mToolListClickListener, which tells them apart by identity.
     */
    private void initToolList() {
        mToolList = (LinearLayout) findViewById(R.id.reader_tool_list_layout);
        mColorModeSelector = (LinearLayout) findViewById(R.id.reader_color_mode_selector_layout);

        mListItem_Setting = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_setting);
        mListItem_Draw = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_draw);
        mListItem_Collect = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_collect);
        mListItem_Bookmark = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_bookmark);
        mListItem_QuickFlip = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_quick_flip);
        mListItem_BookInfo = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_book_info);
        mListItem_CollectIcon = (ImageView) findViewById(R.id.iv_reader_tool_list_item_icon_collect);
        mListItem_BookmarkIcon = (ImageView) findViewById(R.id.iv_reader_tool_list_item_icon_bookmark);
        mListItem_CollectText = (TextView) findViewById(R.id.tv_reader_tool_list_item_icon_collect);

        mListItem_Setting.setOnClickListener(mToolListClickListener);
        mListItem_Draw.setOnClickListener(mToolListClickListener);
        mListItem_Collect.setOnClickListener(mToolListClickListener);
        mListItem_Bookmark.setOnClickListener(mToolListClickListener);
        mListItem_QuickFlip.setOnClickListener(mToolListClickListener);
        mListItem_BookInfo.setOnClickListener(mToolListClickListener);
    }

    /**
     * Does nothing unless the user was logged in at init, and updates only items that are visible.
     * Example: isCollected returns true, so the collect item shows the
     * reader_tool_list_item_collect label and the icon_collect_2 icon.
     */
    public void refreshToolList(){
        if (mIsLogin){
            if(mListener != null){
                // Collect Button
                if(mListItem_Collect != null && mListItem_Collect.getVisibility() == View.VISIBLE && mListItem_CollectIcon != null){
                    if(mListener.isCollected()){
                        mListItem_CollectText.setText(R.string.reader_tool_list_item_collect);
                        mListItem_CollectIcon.setImageResource(R.drawable.icon_collect_2);
                    }else{
                        mListItem_CollectText.setText(R.string.reader_tool_list_item_uncollect);
                        mListItem_CollectIcon.setImageResource(R.drawable.icon_uncollect);
                    }
                }
                // BookMark Button
                if(mListItem_Bookmark != null && mListItem_Bookmark.getVisibility() == View.VISIBLE && mListItem_BookmarkIcon != null){
                    if(mListener.isBookMarkOn()){
                        mListItem_BookmarkIcon.setImageResource(R.drawable.icon_bookmark);
                    }else{
                        mListItem_BookmarkIcon.setImageResource(R.drawable.icon_unbookmark);
                    }
                }
            }
        }
    }

    /**
     * closeAllTool only posts its hides, so checks such as isSettingShown run before those hides
     * take effect and see the state at the moment of the tap; showSetting or showSeekBar then
     * posts after the hides, so the chosen panel ends up visible.
     */
    private View.OnClickListener mToolListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAllTool();

            if (v == mListItem_Setting) {
                if (!isSettingShown()) {
                    showSetting();
                }
            } else if (v == mListItem_Draw) {
                close();
                if (mListener != null) mListener.onClickDraw();
            } else if (v == mListItem_Collect) {
                close();
                if (mListener != null) mListener.onClickCollect();
            } else if (v == mListItem_Bookmark) {
                close();
                if (mListener != null) mListener.onClickBookMark();
            } else if (v == mListItem_QuickFlip) {
                // EPUB and CP open the seek bar inside the overlay, while other formats close the
                // overlay; the listener is told in both cases.
                if (isEPubTool() || isCPTool()) {
                    if (!isSeekBarShown()) {
                        showSeekBar();
                    }
                } else {
                    close();
                }
                if (mListener != null) mListener.onClickQuickFlip();
            } else if (v == mListItem_BookInfo) {
                close();
                if (mListener != null) mListener.onClickBookInfo();
            }
        }
    };

    /**
     * All PDF and EPUB setting buttons and the colour options share mSettingClickListener.
     */
    private void initSetting() {
        mSettingLayout = (RelativeLayout) findViewById(R.id.rl_reader_tool_setting);

        mSettingLayoutPdf = (RelativeLayout) findViewById(R.id.ll_reader_tool_setting_pdf);
        mSettingLayoutEPub2 = (LinearLayout) findViewById(R.id.ll_reader_tool_setting_epub2);

        // Setting
        mSettingBtnBrightnessUp = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_brightness_up);
        mSettingBtnBrightnessDown = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_brightness_down);
        mSettingBtnDirection = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_direction);
        mSettingBtnResetScale = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_reset_scale);
        mSettingBtnScaleLock = (RelativeLayout) findViewById(R.id.tv_reader_tool_setting_scale_lock);
        mSettingTextScaleNumber = (TextView) findViewById(R.id.tv_reader_tool_setting_scale_number);
        mSettingBtnTextSizeUp = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_textsize_up);
        mSettingBtnTextSizeDown = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_textsize_down);
        mSettingBtnDayNight = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_day_night);
        // Color Mode Selector
        mSettingBtnColorModeDay = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_day);
        mSettingBtnColorModeNight = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_night);
        mSettingBtnColorModeYellow = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_yellow);
        mSettingBtnVertical = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_vertical);

        mImageViewColorModeDay = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_day);
        mImageViewColorModeNight = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_night);
        mImageViewColorModePaper = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_paper);

        // pdf
        mSettingBtnBrightnessUp.setOnClickListener(mSettingClickListener);
        mSettingBtnBrightnessDown.setOnClickListener(mSettingClickListener);
        mSettingBtnDirection.setOnClickListener(mSettingClickListener);
        mSettingBtnResetScale.setOnClickListener(mSettingClickListener);
        mSettingBtnScaleLock.setOnClickListener(mSettingClickListener);

        // epub2
        mSettingBtnTextSizeUp.setOnClickListener(mSettingClickListener);
        mSettingBtnTextSizeDown.setOnClickListener(mSettingClickListener);
        mSettingBtnDayNight.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeDay.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeNight.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeYellow.setOnClickListener(mSettingClickListener);
        mSettingBtnVertical.setOnClickListener(mSettingClickListener);

        // get current brightness
        mCurrentBrightness = 0;
        // SCREEN_BRIGHTNESS is a system value on a 0 to 255 scale; when it is missing the field
        // stays 0, so the first Up tap gives 20.
        try {
            mCurrentBrightness = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Sets the colour-option icons at construction from the stored book setting.
        setColorModeListImage(mReaderColorMode);


    }

    /**
     * The three format buttons share mFormatClickListener; which of them is visible is decided
     * later by setFormatTool.
     */
    private void initFormatTool() {
        mFormatTool = (LinearLayout) findViewById(R.id.ll_reader_tool_format);
        mFormatToolBtnPdf = (LinearLayout) findViewById(R.id.ll_reader_tool_format_pdf);
        mFormatToolBtnEPub = (LinearLayout) findViewById(R.id.ll_reader_tool_format_epub);
        mFormatToolBtnAudio = (LinearLayout) findViewById(R.id.ll_reader_tool_format_audio);
        mFormatToolBtnPdf.setOnClickListener(mFormatClickListener);
        mFormatToolBtnEPub.setOnClickListener(mFormatClickListener);
        mFormatToolBtnAudio.setOnClickListener(mFormatClickListener);
    }

    /**
     * Chooses which of the three colour icons shows its on state from the background colour string
     * in the current BookSetting; a string that matches none of the three cases takes the default
     * branch.
     */
    private void setColorModeListImage(ReaderColorMode mode) {

        switch (BookLogic.getInstance().getBookSetting().getBackgroundColor()) {
            case "#F4F4F4":
            default:
                mImageViewColorModeDay.setImageResource(R.drawable.day_on);
                mImageViewColorModeNight.setImageResource(R.drawable.night_normal);
                mImageViewColorModePaper.setImageResource(R.drawable.paper_normal);
                break;
            case "#252525":
                mImageViewColorModeDay.setImageResource(R.drawable.day_normal);
                mImageViewColorModeNight.setImageResource(R.drawable.night_on);
                mImageViewColorModePaper.setImageResource(R.drawable.paper_normal);
                break;
            case "#ECE1CB":
                mImageViewColorModeDay.setImageResource(R.drawable.day_normal);
                mImageViewColorModeNight.setImageResource(R.drawable.night_normal);
                mImageViewColorModePaper.setImageResource(R.drawable.paper_on);
                break;
        }
    }

    /**
     * Runs on the UI thread as a click handler; getActivity is resolved for every click but used
     * only by the brightness buttons.
     */
    private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Activity activity = getActivity();

            if (v == mSettingBtnBrightnessUp) {

                // Settings.System.canWrite reports whether the app may change system settings;
                // without it the host reader activity is asked for the permission, only the three
                // listed reader types are handled, and the brightness stays unchanged.
                if (!Settings.System.canWrite(ctx)) {
                    if (activity != null) {
                        if (activity instanceof NewEpubReaderActivity) {
                            ((NewEpubReaderActivity) activity).askSettingPermission();
                        } else if (activity instanceof NewEPub3ReaderActivity) {
                            ((NewEPub3ReaderActivity) activity).askSettingPermission();
                        } else if (activity instanceof NewPurePdfActivity) {
                            ((NewPurePdfActivity) activity).askSettingPermission();
                        }
                    }
                } else {
                    // Steps by 20 and caps at 250. Example: 240 + 20 = 260, clamped to 250, and
                    // the plus button turns disabled; 100 gives 120 and the minus button is
                    // restored.
                    mCurrentBrightness += 20;
                    if (mCurrentBrightness > 250) {
                        mCurrentBrightness = 250;
                        mSettingBtnBrightnessUp.setBackgroundResource(R.drawable.btn_plus_disable);
                    } else {
                        mSettingBtnBrightnessDown.setBackgroundResource(R.drawable.btn_minus);
                    }
                    setScreenBrightness(mCurrentBrightness);
                }

            } else if (v == mSettingBtnBrightnessDown) {
                if (!Settings.System.canWrite(ctx)) {
                    if (activity != null) {
                        if (activity instanceof NewEpubReaderActivity) {
                            ((NewEpubReaderActivity) activity).askSettingPermission();
                        } else if (activity instanceof NewEPub3ReaderActivity) {
                            ((NewEPub3ReaderActivity) activity).askSettingPermission();
                        } else if (activity instanceof NewPurePdfActivity) {
                            ((NewPurePdfActivity) activity).askSettingPermission();
                        }
                    }
                } else {
                    // Steps down by 20 with a floor of 20. Example: 30 - 20 = 10, clamped to 20,
                    // and the minus button turns disabled; 100 gives 80 and the plus button is
                    // restored.
                    mCurrentBrightness -= 20;
                    if (mCurrentBrightness < 20) {
                        mCurrentBrightness = 20;
                        mSettingBtnBrightnessDown.setBackgroundResource(R.drawable.btn_minus_disable);
                    } else {
                        mSettingBtnBrightnessUp.setBackgroundResource(R.drawable.btn_plus);
                    }
                    setScreenBrightness(mCurrentBrightness);
                }

            } else if (v == mSettingBtnDirection) {
                if (mListener != null) mListener.onClickDirection();


            } else if (v == mSettingBtnResetScale) {
                if (mListener != null) mListener.onClickResetScaleRatio();

            } else if (v == mSettingBtnScaleLock) {
                // Flips the local lock first so the drawable changes at once, then tells the
                // listener; refreshSettingView later syncs the state again from isScaleRatioLock.
                setScaleRatioLock(!mIsScaleLock);

                if (mListener != null) mListener.onClickLockScaleRatio();

            } else if (v == mSettingBtnTextSizeUp) {
                // The listener changes the font level, and the refresh then reads it back from
                // BookSetting to enable or disable the size buttons.
                if (mListener != null) mListener.onClickChangeTextSize(true);
                refreshEPub2SettingView();
            } else if (v == mSettingBtnTextSizeDown) {
                if (mListener != null) mListener.onClickChangeTextSize(false);
                refreshEPub2SettingView();
            } else if (v == mSettingBtnDayNight) {
                // mIsColorModeSelectorShown is set at once by the show and close helpers, so a
                // second tap closes the selector even before the posted show has run.
                if (!mIsColorModeSelectorShown) {
                    showColorModeSelector();
                } else {
                    closeColorModeSelector();
                }
            } else if (v == mSettingBtnColorModeDay) {
                // The chosen mode is stored after the listener is told and is passed on the next
                // time the selector is opened.
                mListener.onClickDayNightMode(ReaderColorMode.DAY);
                mReaderColorMode = ReaderColorMode.DAY;
            } else if (v == mSettingBtnColorModeNight) {
                mListener.onClickDayNightMode(ReaderColorMode.NIGHT);
                mReaderColorMode = ReaderColorMode.NIGHT;
            } else if (v == mSettingBtnColorModeYellow) {
                mListener.onClickDayNightMode(ReaderColorMode.PAPER);
                mReaderColorMode = ReaderColorMode.PAPER;
            } else if (v == mSettingBtnVertical) {
                // After the listener switches the mode, the refresh reads the vertical flag back
                // to pick the horizontal or vertical drawable.
                if (mListener != null) mListener.onClickVerticalMode();
                refreshEPub2SettingView();
            }
        }
    };

    /**
     * Overridden to report rootView rather than this view, so the toolbar counts as hidden once
     * only its root container is GONE.
     */
    @Override
    public boolean isShown() {
        return rootView != null && rootView.isShown();
    }

    /**
     * Posts a runnable that hides the sub panels and the root, then posts a show event with false;
     * the sub-panel hides are posted again from there, so they run after the root is already
     * hidden.
     */
    public void close() {
        if (rootView != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeAllTool();
                    rootView.setVisibility(View.GONE);

                    // Notify show
                    ReaderToolViewShowEvent event = new ReaderToolViewShowEvent(false);
                    BusProvider.getInstance().post(event);
                }
            });
        }
    }

    /**
     * Makes the root visible and posts a show event with true; the button changes from
     * showMainTool are posted again, so they run after the root is visible.
     */
    public void show(final boolean isShowToolBtn) {
        if (rootView != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMainTool(isShowToolBtn);
                    rootView.setVisibility(View.VISIBLE);
                    // Notify show
                    ReaderToolViewShowEvent event = new ReaderToolViewShowEvent(true);
                    BusProvider.getInstance().post(event);

                }
            });
        }
    }


    /**
     * Because isShown needs every ancestor to be visible, this reads false while rootView is GONE
     * even if the list itself is VISIBLE.
     */
    private boolean isToolListShown() {
        return mToolList != null && mToolList.isShown();
    }

    /**
     * Refreshes collect and bookmark state before showing, so the list never opens with stale
     * icons.
     */
    private void showToolList() {
        if (mToolList != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshToolList();
                    mToolList.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void closeToolList() {
        if (mToolList != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mToolList.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The flag is set before posting; the posted icon refresh reads the book setting at run time.
     */
    private void showColorModeSelector() {
        if (mColorModeSelector != null && mHandler != null) {
            mIsColorModeSelectorShown = true;
            mHandler.post(() -> {
                setColorModeListImage(mReaderColorMode);
                mColorModeSelector.setVisibility(View.VISIBLE);
            });
        }
    }

    private void closeColorModeSelector() {
        if (mColorModeSelector != null && mHandler != null) {
            mIsColorModeSelectorShown = false;
            mHandler.post(() -> mColorModeSelector.setVisibility(View.GONE));
        }
    }

    /**
     * Each close is posted in this order; none of them touches the root, the top buttons or the
     * format bar.
     */
    public void closeAllTool() {
        closeToolList();
        closeColorModeSelector();
        closeSetting();
        closeSeekBar();
    }

    /**
     * Runs directly on the calling thread instead of going through mHandler. The divider follows
     * the audio flag; example (true, true, true, false) shows PDF and EPUB, hides audio and the
     * divider, and sets the flag that showMainTool reads.
     */
    public void setFormatTool(boolean isShow, boolean pdf, boolean epub, boolean audio) {
        if (isShow) {
            mFormatToolBtnPdf.setVisibility(pdf ? View.VISIBLE : View.GONE);
            mFormatToolBtnEPub.setVisibility(epub ? View.VISIBLE : View.GONE);
            mFormatToolBtnAudio.setVisibility(audio ? View.VISIBLE : View.GONE);
            findViewById(R.id.reader_format_tool_divider_epub).setVisibility(audio ? View.VISIBLE : View.GONE);
            mFormatTool.setVisibility(View.VISIBLE);

            mIsNeedShowFormatTool = true;
        } else {
            mFormatTool.setVisibility(View.GONE);
            mIsNeedShowFormatTool = false;
        }
    }

    /**
     * A format label is enabled when it is the format being read or is downloaded, and the current
     * format is also marked selected. Example: reading EPUB with isDownloadedPDF false leaves PDF
     * disabled and EPUB enabled and selected; CP selects none, and nothing here clears an earlier
     * selection.
     */
    public void refreshFormatTool(final boolean isDownloadedPDF, final boolean isDownloadedEPub, final boolean isDownloadedAudio) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    ((TextView) findViewById(R.id.tv_reader_tool_format_btn_pdf)).setEnabled(isPDFTool() || isDownloadedPDF);
                    ((TextView) findViewById(R.id.tv_reader_tool_format_btn_epub)).setEnabled(isEPubTool() || isDownloadedEPub);
                    ((TextView) findViewById(R.id.tv_reader_tool_format_btn_audio)).setEnabled(isAudioTool() || isDownloadedAudio);
                    switch (mCurrentToolType){
                        case READER_TOOL_TYPE_PDF:{
                            ((TextView) findViewById(R.id.tv_reader_tool_format_btn_pdf)).setSelected(true);
                            break;
                        }
                        case READER_TOOL_TYPE_EPUB:{
                            ((TextView) findViewById(R.id.tv_reader_tool_format_btn_epub)).setSelected(true);
                            break;
                        }
                        case READER_TOOL_TYPE_AUDIO:{
                            ((TextView) findViewById(R.id.tv_reader_tool_format_btn_audio)).setSelected(true);
                            break;
                        }
                    }

                }
            });
        }
    }

    private boolean isSettingShown() {
        return mSettingLayout != null && mSettingLayout.isShown();
    }

    /**
     * Hides the top buttons, refreshes the visible panel, shows the root and the panel, then logs
     * a reader-button event through BookLogManager.
     */
    public void showSetting() {
        if (mSettingLayout != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideMainTool();
                    refreshSettingView();
                    rootView.setVisibility(View.VISIBLE);
                    mSettingLayout.setVisibility(View.VISIBLE);
                    BookLogManager.getInstance().saveLogReaderBtn("工具");
                }
            });
        }
    }

    private void closeSetting() {
        if (mSettingLayout != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSettingLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The ratio is turned into a whole percentage by truncation: 1.25 gives "125%" and 0.999 gives
     * "99%"; with no listener the ratio stays 0 and the text reads "0%".
     */
    private void refreshSettingView() {
        if (mSettingLayoutPdf != null && mSettingLayoutPdf.getVisibility() == View.VISIBLE) {
            float scaleRatio = 0;
            if (mListener != null) {
                scaleRatio = mListener.getPDFCurrentScaleRatio();
            }

            String strScaleNumber = String.format("%d%%", (int) (scaleRatio * 100.0f));
            mSettingTextScaleNumber.setText(strScaleNumber);

            if (mListener != null) {
                // 是否為設定為鎖定縮放比例
                setScaleRatioLock(mListener.isScaleRatioLock());
            }

            if (mListener != null) {
                // 是否為閱讀方向
                setIsRightDirection(mListener.isRightDirection());
            }

        } else if (mSettingLayoutEPub2 != null && mSettingLayoutEPub2.getVisibility() == View.VISIBLE) {
            refreshEPub2SettingView();
        }
    }

    /**
     * Writing 0 to screen_brightness_mode switches the system to manual brightness, which needs
     * the permission checked by canWrite; the window then gets value / 255, so 250 gives about
     * 0.98 for this window.
     */
    private void setScreenBrightness(int value) {
        Settings.System.putInt(ctx.getContentResolver(), "screen_brightness_mode", 0);
        Window w = ((Activity) ctx).getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = value / 255f;
        ((Activity) ctx).getWindow().setAttributes(lp);
    }

    /**
     * The field changes at once and the drawable change is posted; the runnable reads the field
     * when it runs, so of several quick calls the last value is drawn.
     */
    public void setScaleRatioLock(final boolean isLock) {
        mIsScaleLock = isLock;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingBtnScaleLock != null) {
                        mSettingBtnScaleLock.setBackgroundResource(mIsScaleLock ? R.drawable.setting_lock : R.drawable.setting_unlock);
                    }
                }
            });
        }
    }

    /**
     * true draws the left_phone image and false draws right_phone; like the scale lock, the
     * runnable reads the field when it runs.
     */
    public void setIsRightDirection(final boolean isRightDirection) {
        mIsRightDirection = isRightDirection;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingBtnDirection != null) {
                        mSettingBtnDirection.setBackgroundResource(mIsRightDirection ? R.drawable.left_phone : R.drawable.right_phone);
                    }
                }
            });
        }
    }

    public boolean isScaleRatioLock() {
        return mIsScaleLock;
    }

    /**
     * Runs on the calling thread. Example with sizeCount 5 (levels 0 to 4): level 0 disables
     * minus, level 4 disables plus, and levels 1 to 3 enable both; book-life books use the Bl font
     * level.
     */
    private void refreshEPub2SettingView() {
        BookSetting setting = BookLogic.getInstance().getBookSetting();
        int sizeCount = BookLogic.getInstance().getFontSizeList(mIsBookLife);

        if (mIsBookLife ? setting.getBlFontLevel() == 0 : setting.getFontLevel() == 0) {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus_disable);
            mSettingBtnTextSizeDown.setEnabled(false);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus);
            mSettingBtnTextSizeUp.setEnabled(true);
        } else if (mIsBookLife ? setting.getBlFontLevel() == sizeCount - 1 : setting.getFontLevel() == sizeCount - 1) {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus);
            mSettingBtnTextSizeDown.setEnabled(true);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus_disable);
            mSettingBtnTextSizeUp.setEnabled(false);
        } else {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus);
            mSettingBtnTextSizeDown.setEnabled(true);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus);
            mSettingBtnTextSizeUp.setEnabled(true);
        }

        mSettingBtnDayNight.setBackgroundResource(R.drawable.setting_daynight);
        // Book-life books keep their own vertical setting, separate from the normal one.
        boolean isVertical = mIsBookLife ? setting.isBLVertical() : setting.isVertical();

        mSettingBtnVertical.setBackgroundResource(isVertical ? R.drawable.setting_vertical : R.drawable.setting_horizontal);
    }

    /**
     * Must be called before quick flip can open the seek bar. The touch listener consumes every
     * touch on the seek layout, so touches there do not reach the views behind it.
     */
    public void initSeekBar(SeekBar.OnSeekBarChangeListener listener) {
        mSeekLayout = (LinearLayout) findViewById(R.id.ll_reader_tool_seek_layout);
        mSeekLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.sb_reader_tool_seekbar);
        mSeekBar.setOnSeekBarChangeListener(listener);

        // seekbar 改用軟體繪製圖層
        try {
            // Asks for software layer rendering through reflection; a missing method is ignored
            // without a trace, while other reflection failures are printed.
            Method method = mSeekBar.getClass().getMethod("setLayerType", int.class, Paint.class);
            method.invoke(mSeekBar, View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    private boolean isSeekBarShown() {
        return mSeekLayout != null && mSeekLayout.isShown();
    }

    /**
     * Hides the top buttons, then uses 22 dp margins and padding with the e-paper thumb when
     * e-paper mode is on, or 12 dp with the normal thumb otherwise, applying the same value to
     * both sides.
     */
    private void showSeekBar() {
        if (mHandler != null && mSeekLayout != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideMainTool();

                    UserPreferencesManager pref = UserPreferencesManager.getInstance();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mSeekBar.getLayoutParams();
                    if (pref.getPrefEPaperMode()) {
                        // manipulate padding
                        int margin = SystemManager.getInstance().convertDpToPixel(22);
                        lp.rightMargin = margin;
                        lp.leftMargin = margin;
                        mSeekBar.setLayoutParams(lp);
                        mSeekBar.setPadding(margin, 0, margin, 0);
                        Drawable d = HBApplication.getAppContext().getDrawable(R.drawable.epb_drag_x_epaper);
                        mSeekBar.setThumb(d);
                    } else {
                        // manipulate padding
                        int margin = SystemManager.getInstance().convertDpToPixel(12);
                        lp.rightMargin = margin;
                        lp.leftMargin = margin;
                        mSeekBar.setLayoutParams(lp);
                        mSeekBar.setPadding(margin, 0, margin, 0);
                        Drawable d = HBApplication.getAppContext().getDrawable(R.drawable.epb_drag_x);
                        mSeekBar.setThumb(d);
                    }
                    mSeekLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Only hides the layout; the seek listener and the last progress stay as they were.
     */
    private void closeSeekBar() {
        if (mHandler != null && mSeekLayout != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sets max to 100 on every call, so progress is a 0 to 100 percentage; SeekBar keeps values
     * outside that range within it, and one key press moves the thumb by 1.
     */
    public void setSeekBarProgress(final int progress) {
        if (mHandler != null && mSeekBar != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setKeyProgressIncrement(1);
                    mSeekBar.setMax(100);
                    mSeekBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * Before init sets mCurrentToolType it is -1, so this and the other three type checks all
     * return false.
     */
    private boolean isPDFTool() {
        return mCurrentToolType == READER_TOOL_TYPE_PDF;
    }

    private boolean isEPubTool() {
        return mCurrentToolType == READER_TOOL_TYPE_EPUB;
    }

    private boolean isAudioTool() {
        return mCurrentToolType == READER_TOOL_TYPE_AUDIO;
    }

    private boolean isCPTool() {
        return mCurrentToolType == READER_TOOL_TYPE_CP;
    }

}
