/*
 * Shows a storage-management screen with free and used space, the downloaded book count, the saved
 * article count and the sizes of several deletable groups, and lets the user clear each group
 * after a confirmation. onCreateView finds the views, wires the click listeners and requests the
 * article count, and onResume starts a worker thread that gathers the space figures. Results reach
 * the main thread through sendActivityMessage and the handler from createHandler, which fills the
 * labels and then calls checkSize to grey out and disable empty rows. A row click turns into one
 * integer code from 0 to 9, and strDialogMsg, getSizeText, showDialogMsg and deleteKeepLimitBook
 * all use that same code. When a deletion completes, getDeviceSpace runs again to refresh the
 * figures, and whichever path finishes last dismisses the shared loading dialog.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style fragment that acts as its own click listener, so every delete row and the back
 * button end up in onClick.
 */
public class PersonalAreaStorageLimitFragment extends BaseDialogFragment implements
        View.OnClickListener {
    private static final String TAG = "PersonalAreaStorageLimitFragment";
    /**
     * Message codes for the handler; the receiving switch in createHandler must match these
     * values.
     */
    protected final int DEVICE_SPACE_GETED = 0;
    protected final int DELETE_FILE_FINISH = 1;
    protected final int ARTICLE_COUNT_GETED = 2;
    /**
     * Bound to the main looper, so background threads can post results here and the view updates
     * run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Progress dialog shown while a deletion runs; several threads and callbacks dismiss it, each
     * after checking isShowing.
     */
    public ProgressDialog mLoadingDialog;
    private LinearLayout mBackBtn;
    private Button mCloseBtn;
    private TextView mHeaderTitle;

    private TextView tvPersonalAreaAvailableSpace,
            tvPersonalAreaUsedSpace, tvPersonalAreaBookCount,
            tvPersonalAreaArticleCount, tvOneWeekSize, tvOneMonthSize,
            tvThreeMonthSize, tvOneYearSize, tvAllSize, tvArBookcaseSize,
            tvArArticleSize, tv3dBookSize, tvArAllSize, tvOneWeekText,
            tvOneMonthText, tvThreeMonthText, tvOneYearText, tvAllText,
            tvAritcleText, tvArBookcaseText, tvArArticleText, tv3dBookText,
            tvArAllText;

    private RelativeLayout rlDeleteAll, rlDeleteOneWeek, rlDeleteOneMon,
            rlDeleteThreeMon, rlDeleteOneYear, rlDeleteArticle,
            rlDeleteArBookcase, rlDeleteArArticle, rlDelete3dBook,
            rlDeleteArAll;

    /**
     * Saved articles for the current user; it is replaced on each article-count refresh and read
     * by deleteArticle to collect the IDs.
     */
    private List<CollectArticle> mArticleList;

    private LinearLayout rootLayout;

    /**
     * Confirmation labels indexed by the same codes as onClick: 0 to 4 are book age groups, 5 is
     * articles, and 6 to 9 are the AR and 3D groups.
     */
    private final String strDialogMsg[] = {"全部書籍",
            "一週前未閱讀書籍", "一個月前未閱讀書籍", "三個月前未閱讀書籍",
            "一年前未閱讀書籍", "全部文章", "AR書櫃",
            "AR快讀／書籍", "3D書", "全部AR檔案"};

    /**
     * Slide-out delete panels for codes 0 to 4, in the same order as strDialogMsg; itemChecked
     * picks the one the gesture callbacks show or hide.
     */
    private FrameLayout[] deleteLayouts = new FrameLayout[5];
    /**
     * Index into deleteLayouts; any value outside 0 to 4 would throw in the open and close
     * helpers.
     */
    private int itemChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The handler is created before anything can send to it, because getArticleCount below
        // posts a message right away.
        mHandler = createHandler();
        rootLayout = (LinearLayout) inflater.inflate(
                R.layout.fragment_personal_area_storage_limit, null);
        // Returning true consumes every touch on the root, so touches stop here and do not reach
        // views underneath the fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.layout);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // getViews must run before setListener, because setListener dereferences the row fields
        // that getViews assigns.
        getViews();

        setListener();

        initLoader();
        // The loading dialog is created after the views, and it must exist before any delete
        // confirmation calls show on it.
        setLoadingDialog(getActivity());

        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The article list is read synchronously on this thread, but the label update is deferred
        // to the handler's next message.
        getArticleCount();
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The space figures are refreshed each time the fragment resumes, so sizes changed
        // elsewhere appear when the user returns.
        getDeviceSpace();
    }

    private void setListener() {
        rlDeleteAll.setOnClickListener(this);
        rlDeleteOneWeek.setOnClickListener(this);
        rlDeleteOneMon.setOnClickListener(this);
        rlDeleteThreeMon.setOnClickListener(this);
        rlDeleteOneYear.setOnClickListener(this);
        rlDeleteArticle.setOnClickListener(this);
        rlDeleteArBookcase.setOnClickListener(this);
        rlDeleteArArticle.setOnClickListener(this);
        rlDelete3dBook.setOnClickListener(this);
        rlDeleteArAll.setOnClickListener(this);

        // This replaces the lambda that getViews attached to the same button, so the back press is
        // handled in onClick, which can also finish the activity.
        mBackBtn.setOnClickListener(this);
    }

    private void getViews() {
        tvPersonalAreaAvailableSpace = (TextView) rootLayout
                .findViewById(R.id.tvPersonalAreaAvailableSpace);
        tvPersonalAreaBookCount = (TextView) rootLayout
                .findViewById(R.id.tvPersonalAreaBookCount);
        tvPersonalAreaArticleCount = (TextView) rootLayout
                .findViewById(R.id.tvPersonalAreaArticleCount);
        tvPersonalAreaUsedSpace = (TextView) rootLayout
                .findViewById(R.id.tvPersonalAreaUsedSpace);

        tvOneWeekSize = (TextView) rootLayout.findViewById(R.id.tv_one_week_size);
        tvOneMonthSize = (TextView) rootLayout.findViewById(R.id.tv_one_month_size);
        tvThreeMonthSize = (TextView) rootLayout.findViewById(R.id.tv_three_month_size);
        tvOneYearSize = (TextView) rootLayout.findViewById(R.id.tv_one_year_size);
        tvAllSize = (TextView) rootLayout.findViewById(R.id.tv_all_size);
        tvArBookcaseSize = (TextView) rootLayout.findViewById(R.id.tv_ar_bookcase_size);
        tvArArticleSize = (TextView) rootLayout.findViewById(R.id.tv_ar_article_size);
        tv3dBookSize = (TextView) rootLayout.findViewById(R.id.tv_3d_book_size);
        tvArAllSize = (TextView) rootLayout.findViewById(R.id.tv_all_ar_files_size);

        tvOneWeekText = (TextView) rootLayout.findViewById(R.id.tv_one_week);
        tvOneMonthText = (TextView) rootLayout.findViewById(R.id.tv_one_month);
        tvThreeMonthText = (TextView) rootLayout.findViewById(R.id.tv_three_month);
        tvOneYearText = (TextView) rootLayout.findViewById(R.id.tv_one_year);
        tvAllText = (TextView) rootLayout.findViewById(R.id.tv_all);
        tvAritcleText = (TextView) rootLayout.findViewById(R.id.tv_article);
        tvArBookcaseText = (TextView) rootLayout.findViewById(R.id.tv_ar_bookcase);
        tvArArticleText = (TextView) rootLayout.findViewById(R.id.tv_ar_article);
        tv3dBookText = (TextView) rootLayout.findViewById(R.id.tv_3d_book);
        tvArAllText = (TextView) rootLayout.findViewById(R.id.tv_all_ar_files);

        rlDeleteAll = (RelativeLayout) rootLayout
                .findViewById(R.id.delete_all);
        rlDeleteOneWeek = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_week);
        rlDeleteOneMon = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_month);
        rlDeleteThreeMon = (RelativeLayout) rootLayout.findViewById(R.id.delete_three_month);
        rlDeleteOneYear = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_year);
        rlDeleteArticle = (RelativeLayout) rootLayout.findViewById(R.id.delete_article);
        rlDeleteArBookcase = (RelativeLayout) rootLayout.findViewById(R.id.delete_ar_bookcase);
        rlDeleteArArticle = (RelativeLayout) rootLayout.findViewById(R.id.delete_ar_article);
        rlDelete3dBook = (RelativeLayout) rootLayout.findViewById(R.id.delete_3d_book);
        rlDeleteArAll = (RelativeLayout) rootLayout.findViewById(R.id.delete_all_ar_files);

        mBackBtn = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
        mHeaderTitle = (TextView) rootLayout
                .findViewById(R.id.fragment_header_title);
        // Fixed header title for this screen.
        mHeaderTitle.setText("空間管理");


        deleteLayouts[0] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_all);
        deleteLayouts[1] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_oneweek);
        deleteLayouts[2] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_onemonth);
        deleteLayouts[3] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_threemonth);
        deleteLayouts[4] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_oneyear);

        LinearLayout backButton = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
        backButton.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // On tablets the back button is hidden except on the one device model that SystemManager
        // checks by name.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the panel selected by itemChecked.
     */
    private void closeDeletLayout() {
        deleteLayouts[itemChecked].setVisibility(View.GONE);
    }

    private void openDeleteLayout() {
        deleteLayouts[itemChecked].setVisibility(View.VISIBLE);
    }

    // Swipe left hides the delete layout, a fast swipe right shows it.
    GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A positive value means the finger moved right and a negative value means it moved
            // left; zero opens and closes nothing.
            float diffX = e2.getX() - e1.getX();
            LogUtil.d("", "velocityX: " + velocityX);
            if (diffX < 0) {
                closeDeletLayout();
            } else if (diffX > 0) {
                // Opening needs more than 500 px/s of horizontal speed, so a slow rightward drag
                // changes nothing, while any leftward fling closes the panel.
                if (velocityX > 500.0F)
                    openDeleteLayout();
            }
            // The fling is always reported as consumed, even when neither branch acted.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    });

    /**
     * Built once per view creation; it is cancellable, so the user can dismiss it with back while
     * a deletion is still running.
     */
    public void setLoadingDialog(Context context) {
        mLoadingDialog = new ProgressDialog(context);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setMessage("檔案刪除中,請稍候");

    }

    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(0, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Watches the downloaded-books table through the content provider with no
                        // projection, selection or sort order.
                        CursorLoader mLoader = new CursorLoader(getActivity(),
                                BookDBProvider.URI_BookDownloaded, null,
                                null, null, null);
                        // Change notifications reload the cursor at most once every 5000 ms, which
                        // keeps a burst of deletions from causing a reload per row.
                        mLoader.setUpdateThrottle(5000);
                        return mLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                    }

                });
    }

    /**
     * Runs the space query on a new thread because getBookDownloadedCount is called off the UI
     * thread here, and the result goes to the handler as DEVICE_SPACE_GETED.
     */
    private void getDeviceSpace() {
        Thread newLoadThread = new Thread(new Runnable() {
            DeviceSpace newDeviceSpace = null;

            public void run() {
                try {
                    SystemManager.getInstance();
                    newDeviceSpace = PersonalLogic.getInstance()
                            .getBookDownloadedCount();
                    // The DeviceSpace object travels in msg.obj; the handler casts it back and
                    // reads its size fields.
                    sendActivityMessage(DEVICE_SPACE_GETED, 0, 0,
                            newDeviceSpace);
                    // After a deletion, this is the point where the loading dialog closes once
                    // fresh figures have been requested.
                    if ((mLoadingDialog != null)
                            && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                } catch (RuntimeException e) {
                    // On a RuntimeException no message is sent, so the labels keep their previous
                    // values, but the dialog is still dismissed so the screen does not stay
                    // blocked.
                    e.printStackTrace();
                    if ((mLoadingDialog != null)
                            && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        });
        newLoadThread.start();

    }

    /**
     * Runs on the caller's thread; it is called from onCreateView and from the article delete
     * callbacks. The list goes through the handler, which stores it and updates the count.
     */
    private void getArticleCount() {
        mArticleList = CollectArticleLogic.getInstance().getCollectArticles(
                SystemManager.getInstance().getCurrentUser());
        sendActivityMessage(ARTICLE_COUNT_GETED, 0, 0, mArticleList);
    }

    /**
     * Every size label is checked the same way: a text exactly equal to "約0MB" greys the label and
     * size and disables the row, and any other text restores the normal colors and enables it. For
     * example, a bookSizeOneWeek of "0MB" becomes "約0MB" and disables the row, while "3MB" leaves
     * it clickable.
     */
    private void checkSize() {
        // The comparison is on the exact displayed string, so it depends on the handler prefixing
        // "約" and on DeviceSpace formatting an empty group as "0MB".
        if (tvOneWeekSize.getText().equals("約0MB")) {
            tvOneWeekText.setTextColor(Color.parseColor("#999999"));
            tvOneWeekSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteOneWeek.setEnabled(false);
        } else {
            tvOneWeekText.setTextColor(Color.parseColor("#575a60"));
            tvOneWeekSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteOneWeek.setEnabled(true);
        }

        if (tvOneMonthSize.getText().equals("約0MB")) {
            tvOneMonthText.setTextColor(Color.parseColor("#999999"));
            tvOneMonthSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteOneMon.setEnabled(false);

        } else {
            tvOneMonthText.setTextColor(Color.parseColor("#575a60"));
            tvOneMonthSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteOneMon.setEnabled(true);
        }

        if (tvThreeMonthSize.getText().equals("約0MB")) {
            tvThreeMonthText.setTextColor(Color.parseColor("#999999"));
            tvThreeMonthSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteThreeMon.setEnabled(false);

        } else {
            tvThreeMonthText.setTextColor(Color.parseColor("#575a60"));
            tvThreeMonthSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteThreeMon.setEnabled(true);
        }

        if (tvOneYearSize.getText().equals("約0MB")) {
            tvOneYearText.setTextColor(Color.parseColor("#999999"));
            tvOneYearSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteOneYear.setEnabled(false);

        } else {
            tvOneYearText.setTextColor(Color.parseColor("#575a60"));
            tvOneYearSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteOneYear.setEnabled(true);
        }

        if (tvAllSize.getText().equals("約0MB")) {
            tvAllText.setTextColor(Color.parseColor("#999999"));
            tvAllSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteAll.setEnabled(false);

        } else {
            tvAllText.setTextColor(Color.parseColor("#575a60"));
            tvAllSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteAll.setEnabled(true);
        }
        if (tvArBookcaseSize.getText().equals("約0MB")) {
            tvArBookcaseText.setTextColor(Color.parseColor("#999999"));
            tvArBookcaseSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteArBookcase.setEnabled(false);

        } else {
            tvArBookcaseText.setTextColor(Color.parseColor("#575a60"));
            tvArBookcaseSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteArBookcase.setEnabled(true);
        }
        if (tvArArticleSize.getText().equals("約0MB")) {
            tvArArticleText.setTextColor(Color.parseColor("#999999"));
            tvArArticleSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteArArticle.setEnabled(false);

        } else {
            tvArArticleText.setTextColor(Color.parseColor("#575a60"));
            tvArArticleSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteArArticle.setEnabled(true);
        }
        if (tv3dBookSize.getText().equals("約0MB")) {
            tv3dBookText.setTextColor(Color.parseColor("#999999"));
            tv3dBookSize.setTextColor(Color.parseColor("#999999"));
            rlDelete3dBook.setEnabled(false);

        } else {
            tv3dBookText.setTextColor(Color.parseColor("#575a60"));
            tv3dBookSize.setTextColor(Color.parseColor("#395587"));
            rlDelete3dBook.setEnabled(true);
        }
        if (tvArAllSize.getText().equals("約0MB")) {
            tvArAllText.setTextColor(Color.parseColor("#999999"));
            tvArAllSize.setTextColor(Color.parseColor("#999999"));
            rlDeleteArAll.setEnabled(false);

        } else {
            tvArAllText.setTextColor(Color.parseColor("#575a60"));
            tvArAllSize.setTextColor(Color.parseColor("#395587"));
            rlDeleteArAll.setEnabled(true);
        }


    }

    /**
     * Single main-thread dispatcher for the three message codes; background threads and deletion
     * callbacks all report back through it.
     */
    private Handler createHandler() {

        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                switch (msg.what) {

                    case DEVICE_SPACE_GETED:

                        DeviceSpace newDeviceSpace = (DeviceSpace) msg.obj;

                        // When the fragment is not visible the space message is dropped, so no
                        // labels are touched while the view is hidden.
                        if (isVisible()) {
                            tvPersonalAreaAvailableSpace.setText(getString(R.string.PersonalAreaAvailableSpace) + newDeviceSpace.areaAvailableSpace);
                            tvPersonalAreaUsedSpace.setText(getString(R.string.PersonalAreaUsedSpace) + newDeviceSpace.areaUsedSpace);
                            tvPersonalAreaBookCount.setText(getString(R.string.PersonalAreaBookCount) + newDeviceSpace.bookcount);
                            tvOneWeekSize.setText("約" + newDeviceSpace.bookSizeOneWeek);
                            tvOneMonthSize.setText("約" + newDeviceSpace.bookSizeOneMonth);
                            tvThreeMonthSize.setText("約" + newDeviceSpace.bookSizeThreeMonth);
                            tvOneYearSize.setText("約" + newDeviceSpace.bookSizeOneYear);
                            tvAllSize.setText("約" + newDeviceSpace.bookSizeAll);

                            tvArBookcaseSize.setText("約" + newDeviceSpace.arBookcase);
                            tvArArticleSize.setText("約" + newDeviceSpace.arArticle);
                            tv3dBookSize.setText("約" + newDeviceSpace.ar3dBook);
                            tvArAllSize.setText("約" + newDeviceSpace.allArFiles);

                            // Row enablement is recalculated only after all nine size labels have
                            // their new text.
                            checkSize();
                            if ((mLoadingDialog != null)
                                    && mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();

                            }
                        }
                        break;
                    // Sent when the article deletion finishes; it closes the dialog that
                    // deleteArticle opened.
                    case DELETE_FILE_FINISH:
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();

                        }
                        break;
                    // The article row depends on the list size: with zero articles it is greyed
                    // and disabled, so deleteArticle cannot be reached through a click.
                    case ARTICLE_COUNT_GETED:
                        mArticleList = (List<CollectArticle>) msg.obj;
                        tvPersonalAreaArticleCount.setText(getString(R.string.PersonalAreaArticleCount)
                                + mArticleList.size() + "篇");
                        if (mArticleList.size() == 0) {
                            tvAritcleText.setTextColor(Color.parseColor("#999999"));
                            rlDeleteArticle.setEnabled(false);
                        } else {
                            tvAritcleText.setTextColor(Color.parseColor("#575a60"));
                            rlDeleteArticle.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns the confirmation suffix for a code. For example, code 2 with a label of "約12MB"
     * gives " (約12MB)?". Code 5 and unknown codes give " ()?".
     */
    private String getSizeText(int arg1) {
        String tvBookSize = "";
        switch (arg1) {
            case 0:
                tvBookSize = tvAllSize.getText().toString();
                break;
            case 1:
                tvBookSize = tvOneWeekSize.getText().toString();
                break;
            case 2:
                tvBookSize = tvOneMonthSize.getText().toString();
                break;
            case 3:
                tvBookSize = tvThreeMonthSize.getText().toString();
                break;
            case 4:
                tvBookSize = tvOneYearSize.getText().toString();
                break;
            case 6:
                tvBookSize = tvArBookcaseSize.getText().toString();
                break;
            case 7:
                tvBookSize = tvArArticleSize.getText().toString();
                break;
            case 8:
                tvBookSize = tv3dBookSize.getText().toString();
                break;
            case 9:
                tvBookSize = tvArAllSize.getText().toString();
                break;
            default:
                break;
        }

        return " (" + tvBookSize + ")?";
    }

    /**
     * The code must be a valid index into strDialogMsg (0 to 9); onClick passes 0 to 4 and 6 to 9
     * only.
     */
    public void showDialogMsg(final int arg1) {
        LogUtil.d("", "showDialogMsg : " + arg1);

        final String tvBookSize = getSizeText(arg1);

        final String strMsg = "您要清除" +
                strDialogMsg[arg1] + tvBookSize;
        // Left button "否" does nothing; right button "是" shows the loading dialog and starts the
        // deletion for this code.
        new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                strMsg, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

            @Override
            public void onRightBtnOnClick() {
                // Shown before any work starts; each branch below is responsible for eventually
                // dismissing it.
                mLoadingDialog.show();
                SystemManager
                        .dbgLog(TAG, "delete book arg1: " + arg1);
                switch (arg1) {
                    // AR deletions run on their own thread and return early, so the book deletion
                    // below is not started for codes 6 to 9. Their completion callback runs on
                    // that worker thread.
                    case 6:
                        // Completion refreshes the space figures and then closes the loading
                        // dialog directly.
                        deleteArBookcase(() -> {
                            getDeviceSpace();
                            SystemManager.dbgLog(TAG, "刪除完成");
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        });
                        return;
                    case 7:
                        deleteArArticle(() -> {
                            getDeviceSpace();
                            SystemManager.dbgLog(TAG, "刪除完成");
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        });
                        return;
                    case 8:
                        delete3dBook(() -> {
                            getDeviceSpace();
                            SystemManager.dbgLog(TAG, "刪除完成");
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        });
                        return;
                    case 9:
                        deleteArAllFiles(() -> {
                            getDeviceSpace();
                            SystemManager.dbgLog(TAG, "刪除完成");
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        });
                        return;
                    default:
                        break;
                }
                // Codes 0 to 4 reach here. The returned count is the number of books selected for
                // removal, and the listener refreshes the space figures once every selected book
                // has reported back.
                int deleteTotalCount = deleteKeepLimitBook(arg1, new deleteLimitBookListener() {

                    @Override
                    public void deleteFinish() {
                        getDeviceSpace();
                        SystemManager
                                .dbgLog(TAG, "刪除完成");
                    }
                }, HBApplication.getAppContext());

                // With nothing to delete, the dialog is closed after 500 ms through a main-looper
                // handler.
                if (deleteTotalCount == 0) {

                    if (mLoadingDialog.isShowing()) {
                        new Handler(Looper.getMainLooper())
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingDialog.dismiss();
                                    }
                                }, 500);
                    }
                }
                SystemManager
                        .dbgLog(TAG, "deleteTotalCount: " +
                                deleteTotalCount);


            }

            @Override
            public void onLeftBtnOnClick() {
            }

        }).show();


    }

    /**
     * Confirms and then removes every saved article of the current user, finishing through the
     * handler once every removal has reported success or failure.
     */
    private void deleteArticle() {
        final String strMsg = "您要清除" +
                strDialogMsg[5];
        // Reset before the dialog, so the counter compared in the callbacks starts from zero for
        // this batch.
        deleteCount = 0;
        new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                strMsg, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

            @Override
            public void onRightBtnOnClick() {
                mLoadingDialog.show();
                // Parallel lists: position i of isMyArticle belongs to articleIDs at position i,
                // and every entry is 1.
                List<String> articleIDs = new ArrayList<String>();
                List<Integer> isMyArticle = new ArrayList<Integer>();
                for (int i = 0; i < mArticleList.size(); i++) {
                    articleIDs.add(mArticleList.get(i).articleId);
                    isMyArticle.add(1);
                }

                // Snapshot of the batch size. Completion is detected when the callback counter
                // reaches it, so the list must not change size in the meantime.
                final int count = articleIDs.size();
                CollectArticleLogic.getInstance().removeCollerctArticle(
                        SystemManager.getInstance().getCurrentUser(),
                        articleIDs, isMyArticle, getActivity(),
                        new CollectArticleLogic.DeleteArticlesListener() {

                            @Override
                            public void deleteSuccess(String articleid,
                                                      int dataStatus) {
                                // Successes and failures both advance the same counter, so a mix
                                // such as 2 successes and 1 failure out of 3 still ends the batch
                                // on the third callback.
                                deleteCount++;
                                if (deleteCount == count) {
                                    getArticleCount();
                                    sendActivityMessage(DELETE_FILE_FINISH,
                                            0, 0, null);
                                }
                            }

                            @Override
                            public void deleteFail(String articleid,
                                                   int dataStatus) {
                                deleteCount++;
                                if (deleteCount == count) {
                                    getArticleCount();
                                    sendActivityMessage(DELETE_FILE_FINISH,
                                            0, 0, null);
                                }
                            }

                            // Value handed to the article logic for its shelf lookup; only the
                            // number 21 is fixed here.
                            @Override
                            public int getBookLogShelf() {
                                return 21;
                            }
                        });
            }

            @Override
            public void onLeftBtnOnClick() {
            }

        }).show();


    }

    /**
     * Per-batch callback counter for deleteArticle, shared by the success and failure callbacks.
     */
    int deleteCount = 0;

    /**
     * Can be called from any thread: the message comes from the handler's pool and is delivered on
     * the main looper in posting order.
     */
    void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mHandler.sendMessage(msg);

    }

    /**
     * Maps each row to its numeric code for showDialogMsg, except the article row, which uses its
     * own flow, and the back button.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.delete_all) {
            showDialogMsg(0);
        } else if (v.getId() == R.id.delete_one_week) {
            showDialogMsg(1);
        } else if (v.getId() == R.id.delete_one_month) {
            showDialogMsg(2);
        } else if (v.getId() == R.id.delete_three_month) {
            showDialogMsg(3);
        } else if (v.getId() == R.id.delete_one_year) {
            showDialogMsg(4);
        } else if (v.getId() == R.id.delete_ar_bookcase) {
            showDialogMsg(6);
        } else if (v.getId() == R.id.delete_ar_article) {
            showDialogMsg(7);
        } else if (v.getId() == R.id.delete_3d_book) {
            showDialogMsg(8);
        } else if (v.getId() == R.id.delete_all_ar_files) {
            showDialogMsg(9);

        } else if (v.getId() == R.id.btGoBack) {
            String lastTag = BookShelfLogic.getInstance().getLastMenuPrefCategory();
            // On a tablet whose last selected menu category is "-2", back closes the whole
            // activity instead of popping this fragment.
            if (SystemManager.getInstance().isPad() && lastTag.equals("-2")) {
                getActivity().finish();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (v.getId() == R.id.delete_article) {
            deleteArticle();
        }
    }

    /**
     * Completion counters for deleteKeepLimitBook's callbacks; they are reset at the start of
     * every call.
     */
    int deleteSuccess = 0;
    int deleteFail = 0;

    /**
     * Selects the books for a code and hands them to moveBookList, returning how many were
     * selected; the listener fires once the callbacks cover the whole list.
     */
    public int deleteKeepLimitBook(int arg1,
                                   final deleteLimitBookListener listener, final Context mContext) {

        deleteSuccess = 0;
        deleteFail = 0;

        List<String> deleteBookList = new ArrayList<>();

        // Codes map to day counts: 0 passes -1 (all books), 1 passes 7, 2 passes 30, 3 passes 90
        // and 4 passes 365. Any other code leaves the list empty.
        switch (arg1) {
            case 0:
                deleteBookList = BookLogic.getInstance()
                        .deleteKeepLimitBook(-1);
                SystemManager
                        .dbgLog(TAG,
                                "deleteBookList all size: " + deleteBookList.size());
                break;
            case 1:
                deleteBookList = BookLogic.getInstance()
                        .deleteKeepLimitBook(7);
                SystemManager
                        .dbgLog(TAG,
                                "deleteBookList 7 size: " + deleteBookList.size());
                break;
            case 2:
                deleteBookList = BookLogic.getInstance()
                        .deleteKeepLimitBook(30);
                SystemManager
                        .dbgLog(TAG,
                                "deleteBookList 30 size: " + deleteBookList.size());
                break;
            case 3:
                deleteBookList = BookLogic.getInstance()
                        .deleteKeepLimitBook(90);
                SystemManager
                        .dbgLog(TAG,
                                "deleteBookList 90 size: " + deleteBookList.size());
                break;
            case 4:
                deleteBookList = BookLogic.getInstance()
                        .deleteKeepLimitBook(365);
                SystemManager
                        .dbgLog(TAG,
                                "deleteBookList 365 size: " + deleteBookList.size());
                break;
            default:
                break;
        }

        // Final copy so the anonymous callbacks can compare against the size of this exact list.
        final List<String> fDeleteBookList = deleteBookList;
        BookLogic.getInstance().moveBookList(deleteBookList,
                new BookLogic.DeleteBookListener() {

                    @Override
                    public void deleteSuccess(String bookCatoryID) {

                        deleteSuccess++;
                        SystemManager
                                .dbgLog(TAG,
                                        "deleteSuccess..deleteTotal: " +
                                                (deleteSuccess + deleteFail));
                        // Uses >= rather than ==, so the listener still fires if more callbacks
                        // arrive than books. For example, 3 books with 2 successes and 1 failure
                        // finish on the third callback.
                        if (deleteSuccess + deleteFail >= fDeleteBookList
                                .size()) {
                            if (listener != null) {
                                listener.deleteFinish();
                            }
                        }
                    }

                    @Override
                    public void deleteFail(String bookCatoryID) {
                        // The total is logged before the increment below, so a failure logs a
                        // count one lower than after it.
                        SystemManager
                                .dbgLog(TAG,
                                        "deleteFail..deleteTotal: " +
                                                (deleteSuccess + deleteFail));

                        deleteFail++;
                        if (deleteSuccess + deleteFail >= fDeleteBookList
                                .size()) {
                            if (listener != null) {
                                listener.deleteFinish();
                            }

                        }
                    }
                });

        // Returns the selection size right away, before any callback has run; showDialogMsg uses
        // zero to close the dialog itself.
        return deleteBookList.size();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Single completion callback shared by the book and AR deletion paths; the AR paths invoke it
     * on their worker thread.
     */
    private interface deleteLimitBookListener {
        public void deleteFinish();
    }

    /**
     * Deletes both AR bookcase directory trees on a new thread, then notifies the listener if one
     * was given.
     */
    private void deleteArBookcase(deleteLimitBookListener listener) {
        Thread newLoadThread = new Thread(() -> {
            FileUtil.deleteTree(BookManager.getInstance().getBookARBookcaseDir());
            FileUtil.deleteTree(BookManager.getInstance().getLBSARBookcaseDir());
            if (listener != null) {
                listener.deleteFinish();
            }
        });
        newLoadThread.start();

    }

    private void deleteArArticle(deleteLimitBookListener listener) {
        Thread newLoadThread = new Thread(() -> {
            // Collects every folder under the book tract directory whose contents match ".sfb",
            // then deletes each of those folders entirely.
            List<String> sfbDirs = FileUtil.getFoldersByContentName(BookManager.getInstance().getBookTractDir(), ".sfb");
            for (String parent : sfbDirs) {
                FileUtil.deleteTree(parent);
            }
            if (listener != null) {
                listener.deleteFinish();
            }
        });

        newLoadThread.start();
    }

    private void delete3dBook(deleteLimitBookListener listener) {
        Thread newLoadThread = new Thread(() -> {
            // Finds folders named "book3d" under the book tract directory and deletes each tree.
            List<String> book3dDirs = FileUtil.getFoldersByFolderName(BookManager.getInstance().getBookTractDir(), "book3d");
            for (String parent : book3dDirs) {
                FileUtil.deleteTree(parent);
            }
            if (listener != null) {
                listener.deleteFinish();
            }
        });

        newLoadThread.start();
    }

    /**
     * Combines the other three AR deletions in sequence on one worker thread: the bookcase trees,
     * the ".sfb" folders and the "book3d" folders.
     */
    private void deleteArAllFiles(deleteLimitBookListener listener) {
        Thread newLoadThread = new Thread(() -> {
            FileUtil.deleteTree(BookManager.getInstance().getBookARBookcaseDir());
            FileUtil.deleteTree(BookManager.getInstance().getLBSARBookcaseDir());
            List<String> sfbDirs = FileUtil.getFoldersByContentName(BookManager.getInstance().getBookTractDir(), ".sfb");
            for (String parent : sfbDirs) {
                FileUtil.deleteTree(parent);
            }
            List<String> book3dDirs = FileUtil.getFoldersByFolderName(BookManager.getInstance().getBookTractDir(), "book3d");
            for (String parent : book3dDirs) {
                FileUtil.deleteTree(parent);
            }
            // Called only after all three kinds of folders have been processed, so the refresh
            // triggered by the listener sees the final state.
            if (listener != null) {
                listener.deleteFinish();
            }
        });

        newLoadThread.start();

    }


}
