/*
 * Builds a popup window anchored to a view and fills it with one of several prebuilt panels: sort
 * options, cloud or local bookshelf filters, comment and bookmark actions, or reading settings. A
 * constructor inflates a root layout, and an add* method inflates a panel into its track view and
 * wires that panel's click handlers. Handlers report a choice through OnActionItemClickListener,
 * either as an item index or as -1 plus an ACTION_* group id. The filter and settings panels also
 * write choices through PersonalLogic, BookLogic or system settings. show then measures the
 * content, places the window above or below the anchor on whichever side has more room, aims an
 * arrow at the anchor's center and picks an entry animation.
 */
package com.cyvoria.eReader.actionbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import java.util.Map;

/**
 * Popup that owns a single inflated root view; setRootViewId must run before any add* method
 * because every panel is inserted into the track found in that root.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    private View mRootView;
    private ImageView mArrowUp;
    private ImageView mArrowDown;
    /**
     * Orientation
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Night mode is detected by comparing the stored background color with NIGHT_BACKCOLOR
     * exactly, so both day and night values must stay in the same string form that the settings
     * panel writes.
     */
    public static final String DAY_BACKCOLOR = "#FBF0D9";
    public static final String DAY_FONTCOLOR = "#5F4B32";
    public static final String NIGHT_BACKCOLOR = "#252525";
    public static final String NIGHT_FONTCOLOR = "#9FB2B6";
    private ImageView addBookMarkImg;
    private LayoutInflater mInflater;
    private ScrollView mScroller;
    private ViewGroup mTrack;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    /**
     * Reset to false by show; onDismiss forwards to mDismissListener only while this is false.
     */
    private boolean mDidAction;
    /**
     * Never assigned in this class, so it stays 0 and each added panel is inserted at the front of
     * the track.
     */
    private int mInsertPos;
    private int mChildPos;
    private int mAnimStyle;
    private int mOrientation;
    /**
     * Measured once on the first show and reused by later calls, so content that grows after the
     * first display is still positioned using the first width.
     */
    private int rootWidth = 0;
    private boolean mShowArrow;

    /**
     * Values for setAnimStyle; ANIM_AUTO picks left, center or right from where the arrow falls on
     * screen.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    /**
     * Selects which vertical flag the settings panel reads and writes: isBLVertical when true,
     * isVertical when false.
     */
    private boolean mIsBookLife;

    Context mContext;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public QuickAction(Context context) {
        // Defaults to the vertical layout, with the arrow shown and not in book-life mode.
        this(context, VERTICAL);
    }

    /**
     * Group ids passed as actionId to onItemClick by the bookshelf panels: 0–1 for the cloud panel
     * and 2–6 for the local panel. Because they are distinct, a single listener can tell which
     * group changed.
     */
    public static final int ACTION_CLOUD_FOMAT = 0;
    public static final int ACTION_CLOUD_PACKAGE = 1;
    public static final int ACTION_LOCAL_ORDER = 2;
    public static final int ACTION_LOCAL_FOMAT = 3;
    public static final int ACTION_LOCAL_PACKAGE = 4;
    public static final int ACTION_LOCAL_DOWNLOAD = 5;
    public static final int ACTION_LOCAL_CATEGORY = 6;

    /**
     * Constructor.
     *
     * @param context     Context
     * @param orientation Layout orientation, can be vartical or horizontal
     */
    public QuickAction(Context context, int orientation) {
        super(context);
        mContext = context;
        mOrientation = orientation;
        mShowArrow = true;

        // The inflater must be set before setRootViewId, which uses it right away.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any value other than HORIZONTAL, including out-of-range ones, falls through to the
        // vertical layout.
        if (mOrientation == HORIZONTAL) {
            setRootViewId(R.layout.popup_horizontal);
        } else {
            setRootViewId(R.layout.popup_vertical);
        }

        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;
    }

    /**
     * Constructor.
     *
     * @param context     Context
     * @param orientation Layout orientation, can be vartical or horizontal
     */
    public QuickAction(Context context, int orientation, int rootViewID, boolean isShowArrow, boolean isBookLife) {
        super(context);
        mContext = context;
        mOrientation = orientation;
        mShowArrow = isShowArrow;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mIsBookLife = isBookLife;
        // The caller's layout must provide the tracks, scroller, arrow_up and arrow_down ids. show
        // and setAnimationStyle use the scroller and arrow_up even when isShowArrow is false.
        setRootViewId(rootViewID);

        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;
    }

    /**
     * Set root view.
     *
     * @param id Layout resource id
     */
    public void setRootViewId(int id) {
        // Calling this again replaces the content view and the track, so panels added earlier are
        // no longer shown.
        mRootView = mInflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);

        mScroller = (ScrollView) mRootView.findViewById(R.id.scroller);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }

    /**
     * Set animation style
     *
     * @param mAnimStyle animation style, default is set to ANIM_AUTO
     */
    public void setAnimStyle(int mAnimStyle) {
        // Read only during show, so a change made while the popup is visible takes effect the next
        // time it is shown.
        this.mAnimStyle = mAnimStyle;
    }

    /**
     * Set listener for action item clicked.
     *
     * @param listener Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }


    /**
     * Add a view to the track.
     */
    public void addView(View v) {
        // Inserts at mInsertPos, which stays 0, so each new view goes before the views added
        // earlier.
        mTrack.addView(v, mInsertPos);
    }

    /**
     * Add a view to the track with the given layout parameters.
     */
    public void addView(View v, ViewGroup.LayoutParams params) {
        mTrack.addView(v, mInsertPos, params);
    }

    /**
     * Builds a two-group panel: a title sort group at positions 0–1 and a content display group at
     * positions 2–5. Each click reports its position with actionId 0 and then dismisses the popup.
     * isTitleSelect should be 0 or 1 and isContentSelect 2 to 5; indexes above 5 throw from the
     * checkImg array.
     */
    public void addSortActionItem(int isTitleSelect, int isContentSelect) {
        final View v = mInflater.inflate(R.layout.mydocument_sort_action, null);
        final LinearLayout addTimeSort = (LinearLayout) v.findViewById(R.id.add_time_sort);
        final LinearLayout addCategorySort = (LinearLayout) v.findViewById(R.id.add_category_sort);
        final LinearLayout addAllSort = (LinearLayout) v.findViewById(R.id.add_all_sort);
        final LinearLayout addNoteSort = (LinearLayout) v.findViewById(R.id.add_note_sort);
        final LinearLayout addTuYaSort = (LinearLayout) v.findViewById(R.id.add_tuya_sort);
        final LinearLayout addCutSort = (LinearLayout) v.findViewById(R.id.add_cut_sort);

        final TextView alltv = (TextView) v.findViewById(R.id.add_all_display_text);
        final TextView notetv = (TextView) v.findViewById(R.id.add_note_display_text);
        final TextView tuyatv = (TextView) v.findViewById(R.id.add_tuya_display_text);
        final TextView cuttv = (TextView) v.findViewById(R.id.add_cut_display_text);

        // Rebuilt on every call, so only the most recently added sort panel keeps its check marks
        // in sync.
        checkImg = new ImageView[6];
        checkImg[0] = (ImageView) v.findViewById(R.id.add_time_sort_img);
        checkImg[1] = (ImageView) v.findViewById(R.id.add_category_sort_img);
        checkImg[2] = (ImageView) v.findViewById(R.id.add_all_display_img);
        checkImg[3] = (ImageView) v.findViewById(R.id.add_note_display_img);
        checkImg[4] = (ImageView) v.findViewById(R.id.add_tuya_display_img);
        checkImg[5] = (ImageView) v.findViewById(R.id.add_cut_display_img);

        // Each call clears only the group that contains its index, so the two calls set the two
        // groups independently.
        ShowCheckBoxImg(isTitleSelect);
        ShowCheckBoxImg(isContentSelect);

        addTimeSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    // The check mark moves only when a listener is present, but the popup is
                    // dismissed either way.
                    mItemClickListener.onItemClick(QuickAction.this, 0, 0);
                    ShowCheckBoxImg(0);
                }
                dismiss();
            }
        });

        addCategorySort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 1, 0);
                    ShowCheckBoxImg(1);
                }
                dismiss();
            }
        });
        addAllSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 2, 0);
                    ShowCheckBoxImg(2);
                    // The chosen content label gets full alpha and the other three get (int)(255 *
                    // 0.7) = 178, so the current display filter stands out. The four click
                    // handlers below repeat this pattern, differing only in which label is fully
                    // opaque.
                    alltv.setTextColor(Color.argb(255, 205, 205, 205));
                    notetv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    tuyatv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    cuttv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                }
                dismiss();
            }
        });
        addNoteSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 3, 0);
                    ShowCheckBoxImg(3);
                    alltv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    notetv.setTextColor(Color.argb(255, 205, 205, 205));
                    tuyatv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    cuttv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                }
                dismiss();
            }
        });
        addTuYaSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 4, 0);
                    ShowCheckBoxImg(4);
                    alltv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    notetv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    tuyatv.setTextColor(Color.argb(255, 205, 205, 205));
                    cuttv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                }
                dismiss();
            }
        });
        addCutSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 5, 0);
                    ShowCheckBoxImg(5);
                    alltv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    notetv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    tuyatv.setTextColor(Color.argb((int) (255 * 0.7), 205, 205, 205));
                    cuttv.setTextColor(Color.argb(255, 205, 205, 205));
                }
                dismiss();
            }
        });

        v.setFocusable(true);
        v.setClickable(true);

        mTrack.addView(v, mInsertPos);

    }

    /**
     * Slots 0–1 hold the sort-group marks and slots 2–5 the display-group marks, in the same order
     * as the click positions.
     */
    private ImageView checkImg[];

    /**
     * Hides every mark in the group that contains selItem and then shows selItem. For example, 3
     * hides slots 2–5 and then shows slot 3, so each group always ends with exactly one visible
     * mark.
     */
    private void ShowCheckBoxImg(int selItem) {

        if (selItem < 2) {
            for (int i = 0; i < 2; i++) {
                checkImg[i].setVisibility(View.INVISIBLE);
            }
            checkImg[selItem].setVisibility(View.VISIBLE);
        } else {
            for (int i = 2; i < 6; i++) {
                checkImg[i].setVisibility(View.INVISIBLE);
            }
            checkImg[selItem].setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds the cloud filter panel. Each option row is registered in formatChk or pkgChk under
     * the hash of its label, and the row matching the stored last value gets the check mark.
     * packages is read only when showGroup is true, and then it must not be null.
     */
    public void addBookShelfCloudAction(boolean showGroup, String[] packages) {

        formatChk = new SparseArray<ImageView>();
        pkgChk = new SparseArray<ImageView>();
        final View v = mInflater.inflate(R.layout.bookshelf_cloud_sort, null);
        View formatAll = v.findViewById(R.id.sort_format_all);
        View formatPdf = v.findViewById(R.id.sort_format_pdf);
        View formatEpub = v.findViewById(R.id.sort_format_epub);
        String txt_epub = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);
        String txt_pdf = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);

        // The empty label registers the all-items row; showSortChk falls back to this key when the
        // stored value matches no row.
        setCloudSortOption(formatAll, "", ACTION_CLOUD_FOMAT);
        setCloudSortOption(formatPdf, txt_epub, ACTION_CLOUD_FOMAT);
        setCloudSortOption(formatEpub, txt_pdf, ACTION_CLOUD_FOMAT);

        final View line = v.findViewById(R.id.sort_separate);
        View pkgAll = v.findViewById(R.id.sort_pkg_all);
        View pkgNormal = v.findViewById(R.id.sort_pkg_normal);
        // Rows that share a label share a map key, so a later put replaces an earlier one, and
        // only the last row registered under that label has its mark toggled.
        setCloudSortOption(pkgAll, "", ACTION_CLOUD_PACKAGE);
        setCloudSortOption(pkgNormal, "", ACTION_CLOUD_PACKAGE);

        if (showGroup) {
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.sort_layout);
            // Each package name becomes an appended row, and clicking it stores that exact name as
            // the cloud package choice.
            for (int i = 0; i < packages.length; i++) {
                View pkgView = mInflater.inflate(R.layout.item_sort_action, null);
                layout.addView(pkgView);
                setCloudSortOption(pkgView, packages[i], ACTION_CLOUD_PACKAGE);

            }
        } else {
            line.setVisibility(View.GONE);
            pkgAll.setVisibility(View.GONE);
            pkgNormal.setVisibility(View.GONE);
        }

        // Both stored values are dereferenced for hashCode, so they must not be null; a value that
        // matches no row falls back to the empty-label row.
        String format_value = PersonalLogic.getInstance().getLastCloudFormat();
        String pkg_value = PersonalLogic.getInstance().getLastCloudPackage();

        showSortChk(ACTION_CLOUD_FOMAT, format_value.hashCode());
        showSortChk(ACTION_CLOUD_PACKAGE, pkg_value.hashCode());

        v.setFocusable(true);
        v.setClickable(true);

        // Clicks in this panel do not dismiss the popup, so several filters can be changed in a
        // single visit.
        mTrack.addView(v, mInsertPos);

    }

    /**
     * Builds the local bookshelf panel with five groups: order, format and package are
     * single-choice, while the not-downloaded and no-category rows are independent toggles. The
     * rent-package map is always read, but it adds rows only when showGroup is true.
     */
    public void addBookShelfLocalAction(boolean showGroup, boolean showCategory) {
        Map<String, String> pkgCache = BookShelfLogic.getInstance().getUserRentPackages();
        localFormatChk = new SparseArray<ImageView>();
        localPkgChk = new SparseArray<ImageView>();
        localOrderChk = new SparseArray<ImageView>();
        localCategoryChk = new SparseArray<ImageView>();
        localDownloadChk = new SparseArray<ImageView>();

        final View v = mInflater.inflate(R.layout.bookshelf_local_sort, null);
        View orderDownload = v.findViewById(R.id.sort_order_download);
        View orderRead = v.findViewById(R.id.sort_order_read);

        View formatAll = v.findViewById(R.id.sort_format_all);
        View formatPdf = v.findViewById(R.id.sort_format_pdf);
        View formatEpub = v.findViewById(R.id.sort_format_epub);
        View nodownload = v.findViewById(R.id.sort_not_download);
        View nocategory = v.findViewById(R.id.sort_not_category);

        final String txt_epub = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);
        final String txt_pdf = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);
        final String txt_download = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
        final String txt_read = HBApplication.getAppContext().getResources().getString(R.string.sort_read_time);
        final String txt_category = HBApplication.getAppContext().getResources().getString(R.string.sort_no_category);
        final String txt_nodownload = HBApplication.getAppContext().getResources().getString(R.string.sort_no_download);

        setLocalSortOption(orderDownload, txt_download, ACTION_LOCAL_ORDER);
        setLocalSortOption(orderRead, txt_read, ACTION_LOCAL_ORDER);
        setLocalSortOption(formatAll, "", ACTION_LOCAL_FOMAT);
        setLocalSortOption(formatPdf, txt_epub, ACTION_LOCAL_FOMAT);
        setLocalSortOption(formatEpub, txt_pdf, ACTION_LOCAL_FOMAT);
        setLocalSortOption(nodownload, txt_nodownload, ACTION_LOCAL_DOWNLOAD);
        setLocalSortOption(nocategory, txt_category, ACTION_LOCAL_CATEGORY);

        final View line = v.findViewById(R.id.sort_separate);
        View pkgAll = v.findViewById(R.id.sort_pkg_all);
        View pkgNormal = v.findViewById(R.id.sort_pkg_normal);

        setLocalSortOption(pkgAll, "", ACTION_LOCAL_PACKAGE);
        setLocalSortOption(pkgNormal, "", ACTION_LOCAL_PACKAGE);

        if (showGroup) {
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.sort_layout);
            // Rows go to consecutive child indexes starting at 9, so they stay in the map's
            // iteration order. sort_layout must already have at least nine children, or addView
            // throws.
            int i = 0;
            for (final String key : pkgCache.keySet()) {
                String itemName = pkgCache.get(key);
                View pkgView = mInflater.inflate(R.layout.item_sort_action, null);
                layout.addView(pkgView, i + 9);
                i++;
                setLocalSortOption(pkgView, itemName, ACTION_LOCAL_PACKAGE);

            }
        } else {
            line.setVisibility(View.GONE);
            pkgAll.setVisibility(View.GONE);
            pkgNormal.setVisibility(View.GONE);
        }

        View vcategory = v.findViewById(R.id.category_separate);
        // Hiding the category row does not remove its registration, so its stored toggle keeps
        // whatever value it had.
        vcategory.setVisibility(showCategory?View.VISIBLE:View.GONE);
        nocategory.setVisibility(showCategory?View.VISIBLE:View.GONE);
        String format_value = PersonalLogic.getInstance().getLastLocalFormat();
        String pkg_value = PersonalLogic.getInstance().getLastLocalPackage();
        String order_value = PersonalLogic.getInstance().getLastLocalOrder();

        // The three single-choice groups highlight the row matching the stored value. The two
        // toggle rows are looked up by their own labels, and their marks follow the stored
        // booleans.
        showLocalSortChk(ACTION_LOCAL_FOMAT, format_value.hashCode());
        showLocalSortChk(ACTION_LOCAL_PACKAGE, pkg_value.hashCode());
        showLocalSortChk(ACTION_LOCAL_ORDER, order_value.hashCode());
        showLocalSortChk(ACTION_LOCAL_DOWNLOAD, txt_nodownload.hashCode());
        showLocalSortChk(ACTION_LOCAL_CATEGORY, txt_category.hashCode());

        v.setFocusable(true);
        v.setClickable(true);

        mTrack.addView(v, mInsertPos);

    }

    /**
     * Sets the row text, registers the row's check image in the map for its group under
     * name.hashCode(), and installs a click handler. An actionid outside 2–6 only sets the text
     * and installs a handler that registers nothing.
     */
    private void setLocalSortOption(View view, final String name, final int actionid) {
        TextView content = (TextView) view.findViewById(R.id.action_tv);
        content.setText(name);
        if (ACTION_LOCAL_FOMAT == actionid) {
            localFormatChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        } else if (ACTION_LOCAL_PACKAGE == actionid) {
            localPkgChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        } else if (ACTION_LOCAL_ORDER == actionid) {
            localOrderChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        } else if (ACTION_LOCAL_DOWNLOAD == actionid) {
            localDownloadChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        } else if (ACTION_LOCAL_CATEGORY == actionid) {
            localCategoryChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        }
        // The mark updates on every click, but the value is stored and the listener is called with
        // (-1, actionid) only when a listener is set.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For toggle groups this first call still shows the old boolean; the repeat call
                // after the flip brings the mark in line with the new value.
                showLocalSortChk(actionid, name.hashCode());
                if (mItemClickListener != null) {
                    if (ACTION_LOCAL_FOMAT == actionid) {
                        PersonalLogic.getInstance().setLastLocalFormat(name);
                    } else if (ACTION_LOCAL_PACKAGE == actionid) {
                        PersonalLogic.getInstance().setLastLocalPackage(name);
                    } else if (ACTION_LOCAL_ORDER == actionid) {
                        PersonalLogic.getInstance().setLastLocalOrder(name);
                    } else if (ACTION_LOCAL_DOWNLOAD == actionid) {
                        // Inverts the stored flag instead of setting it, so each click toggles it:
                        // true to false, false to true.
                        PersonalLogic.getInstance().setLastLocalUnDownload(!PersonalLogic.getInstance().getLastLocalUnDownload());
                        showLocalSortChk(actionid, name.hashCode());
                    } else if (ACTION_LOCAL_CATEGORY == actionid) {
                        PersonalLogic.getInstance().setLastLocalUnCategory(!PersonalLogic.getInstance().getLastLocalUnCategory());
                        showLocalSortChk(actionid, name.hashCode());
                    }
                    mItemClickListener.onItemClick(QuickAction.this, -1, actionid);
                }
            }
        });

    }

    /**
     * Each map goes from a label's hash to that row's check image; they are created fresh by
     * addBookShelfLocalAction and must exist before any click or showLocalSortChk call.
     */
    private SparseArray<ImageView> localFormatChk;
    private SparseArray<ImageView> localPkgChk;
    private SparseArray<ImageView> localOrderChk;
    private SparseArray<ImageView> localDownloadChk;
    private SparseArray<ImageView> localCategoryChk;

    /**
     * For the three single-choice groups, hides every mark and then shows the row for index,
     * falling back to a default row. For the two toggle groups, sets one row's mark from the
     * stored boolean and leaves the other rows alone.
     */
    private void showLocalSortChk(int sortid, int index) {
        if (sortid == ACTION_LOCAL_FOMAT) {
            for (int i = 0; i < localFormatChk.size(); i++) {
                localFormatChk.get(localFormatChk.keyAt(i)).setVisibility(View.INVISIBLE);
            }
            if (localFormatChk.get(index) != null) {
                localFormatChk.get(index).setVisibility(View.VISIBLE);
            } else {
                // An unknown value, such as a name from a package row no longer listed, falls back
                // to the empty-label all row if one is registered.
                if (localFormatChk.get("".hashCode()) != null) {
                    localFormatChk.get("".hashCode()).setVisibility(View.VISIBLE);
                }
            }
        } else if (sortid == ACTION_LOCAL_PACKAGE) {
            for (int i = 0; i < localPkgChk.size(); i++) {
                localPkgChk.get(localPkgChk.keyAt(i)).setVisibility(View.INVISIBLE);
            }
            if (localPkgChk.get(index) != null) {
                localPkgChk.get(index).setVisibility(View.VISIBLE);
            } else {
                if (localPkgChk.get("".hashCode()) != null) {
                    localPkgChk.get("".hashCode()).setVisibility(View.VISIBLE);
                }
            }
        } else if (sortid == ACTION_LOCAL_ORDER) {
            for (int i = 0; i < localOrderChk.size(); i++) {
                localOrderChk.get(localOrderChk.keyAt(i)).setVisibility(View.INVISIBLE);
            }
            // The order group has no empty-label row, so its fallback is the download-time row,
            // found by hashing the same string resource used when the row was registered.
            String tDownload = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
            if (localOrderChk.get(index) != null) {
                localOrderChk.get(index).setVisibility(View.VISIBLE);
            } else if (localOrderChk.get(tDownload.hashCode()) != null) {
                localOrderChk.get(tDownload.hashCode()).setVisibility(View.VISIBLE);
            }
        } else if (sortid == ACTION_LOCAL_DOWNLOAD) {
            // A missing row is skipped silently, which happens when index does not match the label
            // the row was registered with.
            ImageView down = localDownloadChk.get(index);
            if (down != null) {
                down.setVisibility(PersonalLogic.getInstance().getLastLocalUnDownload() ? View.VISIBLE : View.INVISIBLE);
            }
        } else if (sortid == ACTION_LOCAL_CATEGORY) {
            ImageView category = localCategoryChk.get(index);
            if (category != null) {
                category.setVisibility(PersonalLogic.getInstance().getLastLocalUnCategory() ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    /**
     * formatChk and pkgChk are filled by setCloudSortOption and read by showSortChk;
     * cloudFormatChk and cloudPkgChk are not used in this class.
     */
    private SparseArray<ImageView> formatChk;
    private SparseArray<ImageView> pkgChk;
    private SparseArray<ImageView> cloudFormatChk;
    private SparseArray<ImageView> cloudPkgChk;

    /**
     * Cloud counterpart of showLocalSortChk: both groups are single-choice, fall back to the
     * empty-label row, and any other sortid does nothing.
     */
    private void showSortChk(int sortid, int index) {
        if (sortid == ACTION_CLOUD_FOMAT) {
            for (int i = 0; i < formatChk.size(); i++) {
                formatChk.get(formatChk.keyAt(i)).setVisibility(View.INVISIBLE);
            }
            if (formatChk.get(index) != null) {
                formatChk.get(index).setVisibility(View.VISIBLE);
            } else {
                if (formatChk.get("".hashCode()) != null) {
                    formatChk.get("".hashCode()).setVisibility(View.VISIBLE);
                }
            }
        } else if (sortid == ACTION_CLOUD_PACKAGE) {
            for (int i = 0; i < pkgChk.size(); i++) {
                pkgChk.get(pkgChk.keyAt(i)).setVisibility(View.INVISIBLE);
            }
            if (pkgChk.get(index) != null) {
                pkgChk.get(index).setVisibility(View.VISIBLE);
            } else {
                if (pkgChk.get("".hashCode()) != null) {
                    pkgChk.get("".hashCode()).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Same flow as setLocalSortOption, with two groups: the mark updates on click, and the name is
     * stored and (-1, actionid) reported only when a listener is set.
     */
    private void setCloudSortOption(View view, final String name, final int actionid) {
        TextView content = (TextView) view.findViewById(R.id.action_tv);
        content.setText(name);
        if (ACTION_CLOUD_FOMAT == actionid) {
            formatChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        } else if (ACTION_CLOUD_PACKAGE == actionid) {
            pkgChk.put(name.hashCode(), (ImageView) view.findViewById(R.id.action_iv));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortChk(actionid, name.hashCode());
                if (mItemClickListener != null) {
                    if (ACTION_CLOUD_FOMAT == actionid) {
                        PersonalLogic.getInstance().setLastCloudFormat(name);
                    } else if (ACTION_CLOUD_PACKAGE == actionid) {
                        PersonalLogic.getInstance().setLastCloudPackage(name);
                    }
                    mItemClickListener.onItemClick(QuickAction.this, -1, actionid);
                }
            }
        });

    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     */
    public void show(View anchor) {
        // preShow runs before measuring, and the flag resets so a dismissal of this showing
        // reaches mDismissListener.
        preShow();

        mDidAction = false;

        int xPos, yPos, arrowPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // WRAP_CONTENT passed as a measure spec gives measured sizes for the content; rootHeight
        // is measured on every show, while rootWidth is cached.
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = mRootView.getMeasuredHeight();

        if (rootWidth == 0) {
            rootWidth = mRootView.getMeasuredWidth();
        }

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        // If the popup would cross the right edge, its right side is aligned with the anchor's
        // right side and clamped at 0. Example: screen 1080, anchor left 900 and width 100, popup
        // 300; 900 + 300 > 1080, so xPos = 900 − 200 = 700.
        if (anchorRect.left + rootWidth > screenWidth) {
            xPos = anchorRect.left - (rootWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
        } else {
            // A wider anchor centers the popup under it; otherwise the two left edges line up.
            if (anchor.getWidth() > rootWidth) {
                xPos = anchorRect.centerX() - (rootWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
        }

        // Arrow offset relative to the popup's left edge. In the example above, centerX 950 − 700
        // = 250.
        arrowPos = anchorRect.centerX() - xPos;

        int availTop = anchorRect.top;
        int availBottom = screenHeight - anchorRect.bottom;

        boolean onTop = false;
        // The popup goes on the side with more room, and ties go below. Example: screen height
        // 1920, anchor top 1500 and bottom 1600; availTop 1500 is greater than 320, so it opens
        // above.
        if (availTop > availBottom) {
            onTop = true ;
        }

        if (onTop) {
            // If the content is taller than the space above, the popup is pinned at y = 15 and the
            // scroller is capped at availTop minus the anchor height. Otherwise the bottom sits on
            // the anchor: rootHeight 1000 gives yPos = 1500 − 1000 = 500.
            if (rootHeight > availTop) {
                yPos = 15;
                mScroller.getLayoutParams().height = availTop - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            // Below the anchor, only the scroller height is capped to fit the remaining space;
            // yPos stays at the anchor bottom.
            yPos = anchorRect.bottom;

            if (rootHeight > availBottom) {
                mScroller.getLayoutParams().height = availBottom;
            }
        }

        // A popup above the anchor points down at it, and one below points up.
        if (mShowArrow) {
            showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
        }

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        // Without an arrow, CENTER_HORIZONTAL gravity makes the window manager treat xPos as an
        // offset from the horizontal center, not an absolute position.
        if (mShowArrow) {
            mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        } else {
            mWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, xPos, yPos);
        }

    }

    /**
     * Reflects the underlying window, so it turns false after any dismissal, including a touch
     * outside.
     */
    @Override
    public boolean isShowing() {
        return mWindow.isShowing();
    }

    /**
     * Set animation style
     *
     * @param screenWidth screen width
     * @param requestedX  distance from left edge
     * @param onTop       flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // requestedX is the anchor's screen center, so this uses screen coordinates, unlike the
        // popup-relative arrowPos in show. The width is read from mArrowUp even when the down
        // arrow is the one shown.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_REFLECT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;

            case ANIM_AUTO:
                // Splits the screen into quarters. Example: width 1080 gives bounds 270 and 810;
                // center 950 with a 40-pixel arrow gives 930, which lands in the right-grow style.
                if (arrowPos <= screenWidth / 4) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }

                break;
        }
    }

    /**
     * Show arrow
     *
     * @param whichArrow arrow type resource id
     * @param requestedX distance from left screen
     */
    private void showArrow(int whichArrow, int requestedX) {
        // requestedX is relative to the popup's left edge; the margin centers the chosen arrow on
        // it.
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        // Both arrows use mArrowUp's measured width, so they are assumed to have the same size.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        param.leftMargin = requestedX - arrowWidth / 2;

        // INVISIBLE rather than GONE keeps the hidden arrow's space, so the layout height stays
        // the same whichever side is used.
        hideArrow.setVisibility(View.INVISIBLE);
    }


    /**
     * Set listener on window dismissed.
     *
     * @param listener listener notified when the popup is dismissed
     */
    public void setOnDismissListener(OnDismissListener listener) {
        // Passes this object to the inherited overload that takes a PopupWindow.OnDismissListener,
        // so onDismiss below can be invoked. It then keeps the caller's listener for forwarding.
        setOnDismissListener(this);
        mDismissListener = listener;
    }

    /**
     * Forwards only when mDidAction is false and a listener has been set through
     * setOnDismissListener.
     */
    @Override
    public void onDismiss() {
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Callback for the popup closing; it is delivered only through onDismiss.
     */
    public interface OnDismissListener {
        public abstract void onDismiss();
    }

    /**
     * pos is an item index for the sort and comment panels, which send actionId 0; the bookshelf
     * panels send pos -1 with an ACTION_* group id.
     */
    public interface OnActionItemClickListener {
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    public void addBookCommentAction(String book){
      
    }
    
    
    
    /**
     * Inflates the comment panel and wires two rows: comment reports position 0 and bookmark
     * reports position 1, each with actionId 0, and both dismiss the popup with or without a
     * listener.
     */
    public void addBookCommentActionItem(String book) {
        final View v = mInflater.inflate(R.layout.book_comment_action, null);
        RelativeLayout addComment = (RelativeLayout) v.findViewById(R.id.add_comment);
        RelativeLayout addBookMarkA = (RelativeLayout) v.findViewById(R.id.add_bookmark_a);
        RelativeLayout drawingAction = (RelativeLayout) v.findViewById(R.id.drawing_action);

        // Kept in a field so other methods can reach the bookmark icon after the panel is built.
        addBookMarkImg = (ImageView) v.findViewById(R.id.add_bookmark_img);

        addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 0, 0);
                }
                dismiss();
            }
        });
        addBookMarkA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, 1, 0);
                }
                dismiss();
            }
        });

        v.setFocusable(true);
        v.setClickable(true);

        mTrack.addView(v, mInsertPos);

    }


    /**
     * Builds the reading-settings panel with brightness, font size, night mode, vertical layout
     * and rotation lock. Changes go to the window, to system settings, or to the stored
     * BookSetting. The mode string controls which rows are visible, and "TrialEpub" blocks
     * font-size changes.
     */
    public void addSettingAction(final String mode, String book) {

        SystemManager.dbgLog("hamibook2", "addSettingAction:" + book);
        final View v = mInflater.inflate(R.layout.book_setting_action, null);
        RelativeLayout textsize = (RelativeLayout) v.findViewById(R.id.layer_text_size);
        RelativeLayout nightmode = (RelativeLayout) v.findViewById(R.id.layer_night);
        RelativeLayout rotation = (RelativeLayout) v.findViewById(R.id.layer_ratation);
        RelativeLayout keep = (RelativeLayout) v.findViewById(R.id.layer_keepScale);
        RelativeLayout vertical = (RelativeLayout) v.findViewById(R.id.layer_vertical);

        // "CMC" hides all five rows. "PDF" hides text size, night and vertical and shows
        // keep-scale, leaving rotation as it is. Any other mode hides keep-scale and shows
        // vertical.
        if (mode.equals("CMC")) {
            textsize.setVisibility(View.GONE);
            nightmode.setVisibility(View.GONE);
            rotation.setVisibility(View.GONE);
            keep.setVisibility(View.GONE);
            vertical.setVisibility(View.GONE);
        } else if (mode.equals("PDF")) {
            textsize.setVisibility(View.GONE);
            nightmode.setVisibility(View.GONE);
            keep.setVisibility(View.VISIBLE);
            vertical.setVisibility(View.GONE);
        } else {
            keep.setVisibility(View.GONE);
            vertical.setVisibility(View.VISIBLE);
        }


        // One BookSetting is built with defaults, filled from the stored setting when one exists,
        // and shared by every listener below. Each change therefore saves a full row that also
        // carries the values set earlier in this panel.
        BookSetting bs = new BookSetting(SystemManager.getInstance().getCurrentUser());
        bs.setUserId(SystemManager.getInstance().getCurrentUser());
        bs.setLinkColor("#0000FF");
        bs.setFontSize("20");
        bs.setBackgroundColor("#FCF3E0");
        bs.setFontColor("#695234");
        bs.setKeepPdfScale(true);
        bs.setVertical(false);
        bs.setBLVertical(true);
        BookSetting setting = BookLogic.getInstance().getBookSetting();
        if (setting != null) {
            bs.setBackgroundColor(setting.backgroundColor);
            bs.setFontColor(setting.fontColor);
            bs.setFontSize(setting.getFontSize());
            bs.setKeepPdfScale(setting.keeppdfscale);
            bs.setVertical(setting.isVertical);
            bs.setBLVertical(setting.isBLVertical);
        }
        SeekBar lightSeekBar = (SeekBar) v.findViewById(R.id.light_seekBar);
        // Stays 0 if the system brightness setting is missing, so the bar then starts empty.
        int curBrightnessValue = 0;
        try {
            curBrightnessValue = android.provider.Settings.System.getInt(mContext.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("QuickAction", "brightness:" + curBrightnessValue);
        // A system brightness above 250 is drawn at the end of the bar, because SeekBar clamps
        // progress to its maximum.
        lightSeekBar.setMax(250);
        lightSeekBar.setProgress(curBrightnessValue);

        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SystemManager.dbgLog("viewer", "onStopTrackingTouch seekBar.getProgress: " + seekBar.getProgress());
                setScreenBrightness(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                SystemManager.dbgLog("viewer", "onStartTrackingTouch seekBar.getProgress: " + seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Font sizes map to progress as (size − 10) / 2: a stored "20" gives progress 5, and a
        // size below 10 gives negative progress, which SeekBar clamps to 0. A size string that is
        // not a number makes Float.valueOf throw.
        String fontSize = null;
        SeekBar seekBar = (SeekBar) v.findViewById(R.id.text_size_seekBar);
        seekBar.setMax(19);
        if (bs.getFontSize() != null) {
            fontSize = bs.getFontSize();
            seekBar.setProgress((int) ((Float.valueOf(fontSize) - 10) / 2));
        } else {
            seekBar.setProgress(5);
        }

        // In "TrialEpub" mode, a touch-down shows a dialog and returns true, consuming the event
        // so the bar does not move. Every other touch returns false and the bar handles it
        // normally.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SystemManager.dbgLog("hamibook2", "onTouch");
                if (mode.equals("TrialEpub")) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
                        String messageText;
                        String confirmText;

                        if (isLogin) {
                            messageText = mContext.getString(R.string.kbook_alert_add_to_monthly);
                            confirmText = "加入";
                        } else {
                            messageText = mContext.getString(R.string.kbook_alert_no_login);
                            confirmText = "確定";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
                        builder.setMessage(mContext.getString(R.string.kbook_alert) + "\n\n" + messageText);
                        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // isLogin is read when the dialog is built: a logged-in user is
                                // sent to the store, and anyone else to WebLoginActivity, which
                                // clears activities above it if it is already in the task.
                                if (isLogin) {
                                    SystemManager.getInstance().gotoBookStore(mContext);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, WebLoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    mContext.startActivity(intent);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                        return true;
                    }
                }

                return false;
            }
        });

        // Saves only when the drag ends, not on each progress change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (!mode.equals("TrialEpub")) {
                    int progress = seekBar.getProgress();
                    // Progress 0 to 19 maps back to sizes 10 to 48, for example progress 5 gives
                    // 10 + 10 = 20.
                    int value = progress * 2 + 10;
                    Integer fontSize = Integer.valueOf(value);

                    BookSetting localSetting = BookLogic.getInstance().getBookSetting();
                    // Re-reads the stored setting on each change: if a row exists its colors are
                    // copied in and it is updated; otherwise a new row is inserted.
                    int rowCount = (localSetting != null) ? 1 : 0;
                    if (rowCount > 0) {
                        bs.setBackgroundColor(localSetting.backgroundColor);
                        bs.setFontColor(localSetting.fontColor);
                    }

                    bs.setFontSize(String.valueOf(fontSize));

                    if (rowCount > 0) {
                        BookLogic.getInstance().updateBookSetting(bs);
                    } else {
                        BookLogic.getInstance().insertBookSetting(bs);

                    }
                } else {
                    // In trial mode the bar is snapped back to progress 5 whenever a drag ends.
                    seekBar.setProgress(5);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                SystemManager.dbgLog("hamibook2", "setOnSeekBarChangeListener");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // The checked state is set before the listener is attached, so this initial setChecked
        // does not store anything or dismiss the popup. With no stored setting the toggle keeps
        // its layout default.
        ToggleButton changeNightMode = (ToggleButton) v.findViewById(R.id.nighe_setting);
        BookSetting nightBs = BookLogic.getInstance().getBookSetting();
        if (nightBs != null) {
            String color = nightBs.backgroundColor;
            if (color != null && color.equals(NIGHT_BACKCOLOR)) {
                changeNightMode.setChecked(true);
            } else {
                changeNightMode.setChecked(false);
            }
        }
        changeNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                BookSetting localSetting = BookLogic.getInstance().getBookSetting();
                int rowCount = (localSetting != null) ? 1 : 0;

                // Copies the stored font size so that switching colors does not overwrite the size
                // with a stale value from the shared object.
                if (rowCount > 0) {
                    bs.setFontSize(localSetting.fontSize);
                }

                if (isChecked) {
                    bs.setBackgroundColor(NIGHT_BACKCOLOR);
                    bs.setFontColor(NIGHT_FONTCOLOR);
                } else {
                    bs.setBackgroundColor(DAY_BACKCOLOR);
                    bs.setFontColor(DAY_FONTCOLOR);

                }
                if (rowCount > 0) {
                    BookLogic.getInstance().updateBookSetting(bs);
                } else {
                    BookLogic.getInstance().insertBookSetting(bs);
                }
                // Dismisses after saving, so a night mode change closes the panel.
                dismiss();

            }
        });

        // With no stored setting, the toggle starts checked only in book-life mode. As with night
        // mode, it is set before the listener is attached so it does not fire.
        ToggleButton changeVertical = (ToggleButton) v.findViewById(R.id.vertical_setting);
        BookSetting verticalBs = BookLogic.getInstance().getBookSetting();
        if (verticalBs != null) {
            changeVertical.setChecked(mIsBookLife ? verticalBs.isBLVertical : verticalBs.isVertical);
        } else {
            changeVertical.setChecked(mIsBookLife);
        }

        changeVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                BookSetting localSetting = BookLogic.getInstance().getBookSetting();
                int rowCount = (localSetting != null) ? 1 : 0;

                if (mIsBookLife) {
                    bs.setBLVertical(isChecked);
                } else {
                    bs.setVertical(isChecked);
                }

                if (rowCount > 0) {
                    BookLogic.getInstance().updateBookSetting(bs);
                } else {
                    BookLogic.getInstance().insertBookSetting(bs);
                }
                dismiss();
            }
        });

        // Defaults to 1 (auto-rotate on) if the setting is missing, which leaves the rotation lock
        // unchecked.
        int canRation = 1;
        try {
            canRation = android.provider.Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        SlipButton slipButton = (SlipButton) v.findViewById(R.id.rotation_slipButton);
        // Checked means rotation is locked, so the button is checked when the system's auto-rotate
        // value is 0.
        if (canRation == 0) {
            slipButton.setChecked(true);
        }
        slipButton.SetOnChangedListener("the one", new OnChangedListener() {
            @Override
            public void OnChanged(String strName, boolean checkState) {
                // Inverted mapping: a checked button writes 0 (auto-rotate off) and an unchecked
                // one writes 1.
                if (checkState) {
                    android.provider.Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                } else {
                    android.provider.Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }

            }
        });

        v.setFocusable(true);
        v.setClickable(true);

        mTrack.addView(v, mInsertPos);


    }
    
    

    /**
     * Switches the system brightness mode to manual and then sets brightness only for this
     * activity's window. mContext must be an Activity or the casts throw ClassCastException.
     */
    private void setScreenBrightness(int brightness) {
        // 調節亮度
        android.provider.Settings.System.putInt(mContext.getContentResolver(), "screen_brightness_mode",
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        WindowManager.LayoutParams layoutParams = ((Activity) mContext).getWindow().getAttributes();

        float f = brightness;
        // Values below 20 are raised to 20 so the window can never be set fully dark.
        if (brightness < 20)
            f = 20.0F;
        // Converts progress to the 0–1 fraction the window expects: 20 gives 20/255 ≈ 0.078, and
        // 250 gives ≈ 0.98.
        layoutParams.screenBrightness = (f / 255.0F);
        ((Activity) mContext).getWindow().setAttributes(layoutParams);
    }


}
