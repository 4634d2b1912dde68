/*
 * Shows the push-message center as a swipeable list and keeps a "delete all" button in step with
 * how many messages there are. onCreateView inflates rootLayout and wires the back and delete-all
 * buttons. onViewCreated then runs findView and init, which need that layout. init starts two
 * cursor loaders: one feeds the list adapter, the other a count, and both write the shared
 * pushMessageCount that decides the button's visibility. Buy and rent taps on a message either
 * hand off to BookLogic or, when the book is not fully stored locally, show a loading view and
 * request that single book from SyncDataLogic.
 */
package com.cyvoria.eReader.fragment.setting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.SwipePushListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;

/**
 * Acts as the loader callback, the adapter's action and click callback, and the list's scroll
 * listener all at once; only some of those interface methods do any work.
 */
public class NotifyMessageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnAdapterAction, AbsListView.OnScrollListener,SwipePushListCursorAdapter.PushListClickCallback {
    // 取得推播訊息列表
    private static final int MonitorPushMessage = 1;
    // 取得推播訊息個數
    private static final int MonitorPushMessageCount = 2;
    /**
     * Created in init with no cursor; it gets its data only through swapCursor in onLoadFinished
     * and drops it in onLoaderReset.
     */
    private SwipePushListCursorAdapter swipePushListCursorAdapter;
    private LinearLayout rootLayout;
    /**
     * Holds whichever value arrived last: the list cursor's row count or the "count" column from
     * the count loader.
     */
    int pushMessageCount = 0;
    private SwipeListView pushItemListView;
    /**
     * Keys are list positions whose rows are swiped open, each stored as true; onClosed removes
     * the key, so the map's size is the number of open rows.
     */
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * ga_category is built in onCreateView; ga_action is set only when delete-all is confirmed,
     * just before the analytics event is logged.
     */
    String ga_category = "", ga_action = "";
    Button mDeleteAll;



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver, which init calls, so the same fragment registers and
        // unregisters once per view setup and destroy.
        unRegisterReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent, so its own root layout parameters are not
        // applied; the next line sets MATCH_PARENT for both sides explicitly.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_message, null);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 吃touch
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the background, so taps do not pass
                // through to views lying under this fragment.
                return true;
            }
        });

        //標題
        TextView fragment_header_title = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
        fragment_header_title.setText("訊息中心");

        //pad版則不顯示返回鍵
        LinearLayout btGoBack = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
        // When the host is MainActivityV5, the message center is closed on the activity first; the
        // fragment is then popped from the back stack for any host.
        btGoBack.setOnClickListener(v-> {
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).closePushMsgCenter();
            }
            getActivity().getSupportFragmentManager().popBackStack();
        });
        // Only pads other than the one model checked here hide the button; INVISIBLE keeps its
        // space, so the header layout does not shift.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btGoBack.setVisibility(View.INVISIBLE);
        }

        // The category is the two string resources joined with an underscore and is reused by the
        // delete-all analytics event.
        ga_category = getString(R.string.category_setting) + "_"
                + getString(R.string.category_message);

        mDeleteAll = (Button)rootLayout.findViewById(R.id.btDeleteAll);
        mDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the right ("delete") button acts; the left ("cancel") callback is empty, so
                // cancelling just closes the dialog.
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,"是否要清空所有訊息","取消","刪除",new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onRightBtnOnClick() {
                        //delete all
                        ga_action = getString(R.string.action_remove_all);
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
                        // Nothing here changes the adapter or the button directly; they change
                        // when the loaders deliver new cursors.
                        PersonalLogic.getInstance().deletePushMessage();
                    }

                    @Override
                    public void onLeftBtnOnClick() {

                    }
                });
                builder.show();



            }
        });


        return rootLayout;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first, because init uses pushItemListView, which findView looks up.
        findView();
        init();
    }

    private void findView() {
        pushItemListView = (SwipeListView) rootLayout.findViewById(R.id.pushItemListView);
        View emptyView = rootLayout.findViewById(R.id.push_empty_view);
        // The list shows this image instead of rows whenever the adapter has no items, including
        // before the first cursor arrives.
        pushItemListView.setEmptyView((ImageView)emptyView);
    }

    private void init() {
        // A fresh map each time the view is set up, so open-row state never carries over from an
        // earlier view.
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        pushItemListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onOpened(int position, boolean toRight) {
                // Closes each row still marked open before recording this one. Example: with row 2
                // open, opening row 5 animates row 2 closed and stores 5; row 2's entry is removed
                // later, when its onClosed fires.
                LogUtil.i("SwipeListView", "onOpened, position : " + position);
                int size = swipeOpenStatusSparseBooleanArray.size();
                for (int i = 0; i < size; i++) {
                    int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                    boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
                    LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
                    if (opened) {
                        LogUtil.i("SwipeListView", "close : " + rowToClose);
                        pushItemListView.closeAnimate(rowToClose);
                    }
                }
                swipeOpenStatusSparseBooleanArray.put(position, true);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                LogUtil.i("SwipeListView", "onClosed, position : " + position);
                // Removing rather than storing false keeps the map's size equal to the number of
                // open rows, which isSwipeDeleteMode relies on.
                swipeOpenStatusSparseBooleanArray.delete(position);
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                LogUtil.i("SwipeListView", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
            }
        });
        // Scroll state changes drive the swipe mode; see onScrollStateChanged.
        pushItemListView.setOnScrollListener(this);

        // Starts with a null cursor; rows appear once the list loader finishes.
        swipePushListCursorAdapter = new SwipePushListCursorAdapter(getActivity(), null,
                1);

        swipePushListCursorAdapter.setOnAdapterAction(this);
        swipePushListCursorAdapter.setPushListClickCallback(this);
        pushItemListView.setAdapter(swipePushListCursorAdapter);

        //initialize loaders
        LoaderManager.getInstance(this).initLoader(MonitorPushMessage, null, this);
        LoaderManager.getInstance(this).initLoader(MonitorPushMessageCount, null, this);

        registerReceiver();
    }

    /**
     * True while any row is swiped open; for example, one open row gives a size of 1 and true.
     */
    public boolean isSwipeDeleteMode() {
        int openCount = swipeOpenStatusSparseBooleanArray.size();
        return openCount > 0;
    }

    public void closeSwipedListView() {
        closeAllSwipedListViewItems(pushItemListView);
    }

    //return 傳入Loader
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Only the two known ids produce a loader; any other id leaves it null and skips the
        // throttle.
        CursorLoader loader = null;
        switch (id) {
            case MonitorPushMessage: {
                loader = DownloadLogic.getInstance().getMonitorPushMessageCursorLoader(this.getActivity());
                break;
            }
            case MonitorPushMessageCount: {
                loader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(this.getActivity());
                break;
            }

        }

        if (loader != null) {
            // After a content change, reloads are delivered at most once per 1000 ms, so bursts of
            // database writes do not redraw the list on every write.
            loader.setUpdateThrottle(1000); // set update throttle 1 second.
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The count branch runs only when the cursor has at least one row, while the list branch
        // also runs for an empty cursor. With a null cursor, neither the adapter nor the button
        // changes here.
        if (cursor != null && (cursor.moveToFirst() || loader.getId() == MonitorPushMessage)) {
            switch (loader.getId()) {
                case MonitorPushMessage: {
                    if (swipePushListCursorAdapter != null)
                        swipePushListCursorAdapter.swapCursor(cursor);
                    // For the list loader, the count is simply the number of rows; an empty cursor
                    // gives 0 and hides the button below.
                    pushMessageCount = cursor.getCount();
                    break;
                }
                case MonitorPushMessageCount: {
                    try {
                        // Reads the "count" column of the first row. If the column is missing, the
                        // exception is caught and pushMessageCount keeps its previous value.
                        pushMessageCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }

            // Shared by both branches. Example: a list cursor with 3 rows shows the button; if a
            // count cursor with 0 arrives later, it overwrites the value and hides it.
            if (pushMessageCount > 0){
                mDeleteAll.setVisibility(View.VISIBLE);
            }else{
                mDeleteAll.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MonitorPushMessage: {
                // Swapping in null makes the adapter let go of the cursor the loader is about to
                // release; the count loader holds no reference here, so it needs nothing.
                if (swipePushListCursorAdapter != null)
                    swipePushListCursorAdapter.swapCursor(null);
                break;
            }
            case MonitorPushMessageCount: {

                break;
            }
        }

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void openArticleOrInfo(View itemView, String bookId, int bookStatus, AdapterExtraData extraData) {
        // Only writes a debug log; message rows open nothing through this callback.
        SystemManager.dbgLog("", "openArticleOrInfo");

    }

    @Override
    public void openBookOrInfo(View itemView, String bookId, AdapterExtraData extraData) {
    }

    @Override
    public boolean enableEditMode() {
        return false;
    }

    @Override
    public void selectedAll(boolean isChecked) {

    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {
    }

    @Override
    public void swipeViewEditBook(String bookId) {
    }

    @Override
    public void swipeViewDeleteBook(String bookId) {
        // Closes open rows first. The adapter refresh is posted 200 ms later on the list's queue
        // rather than run at once, and it is skipped if the adapter is null.
        closeAllSwipedListViewItems(pushItemListView);
        pushItemListView.postDelayed(new Runnable() {
            @Override
            public void run() {

                LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
                if (swipePushListCursorAdapter != null) {
                    swipePushListCursorAdapter.notifyDataSetChanged();
                }
            }
        },200);
    }

    @Override
    public void swipeViewDeleteArticle(String articleId, int position) {

    }

    /**
     * Closes every opened row, then resets the swipe mode to left, undoing the NONE mode set while
     * the user is drag-scrolling.
     */
    protected void closeAllSwipedListViewItems(SwipeListView swipeListView) {
        if (swipeListView != null) {
            swipeListView.closeOpenedItems();
        }
        if (swipeListView != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, left swipe is allowed again.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");
            pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }

        else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            LogUtil.w("onScrollStateChanged","SCROLL_STATE_FLING");

        }
        else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // When a drag-scroll starts, open rows are closed and swiping is turned off, so a
            // vertical drag cannot also open a row; a fling leaves the mode unchanged.
            closeAllSwipedListViewItems(pushItemListView);
            LogUtil.w("onScrollStateChanged","SCROLL_STATE_TOUCH_SCROLL");

            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");

            pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
        }
        else {
            LogUtil.w("onScrollStateChanged","???");

        }
    }

    @Override
    public void showSeriesBook(View itemView, View titleLayout, View coverLayout, String bookId,
                               OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener popupWindowCancelButtonDismissListener,
                               boolean isLayoutTotallyComplete,
                               int typeOfSeriesBookCompleteShow, int rootViewY,
                               AdapterExtraData adapterExtraData) {

    }

    /**
     * Example: for book id "123" that is not stored locally, the host records "pushbuy_123" as the
     * id to open, shows the loading view and asks for that one book under the "pushbuy" tag. A
     * book already stored goes straight to BookLogic.
     */
    @Override
    public void onClickPushBuyBook(String bookId) {
        boolean isInfoComplete = isBookInfoComplete(bookId);
        if (!isInfoComplete) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                // MainActivityV5 keeps the id in a static field, while DialogActivity keeps it on
                // the instance; newSubscribeOpenBy is static on MainActivityV5 in both branches
                // and records which host started the request.
                MainActivityV5.CombineIdforOpen = "pushbuy_" + bookId;
                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY;
                ((MainActivityV5) getActivity()).showLoadingView(true);
            }else if(getActivity() != null && getActivity() instanceof DialogActivity) {
                ((DialogActivity) getActivity()).CombineIdforOpen = "pushbuy_" + bookId;
                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY;
                ((DialogActivity) getActivity()).showLoadingView(true);
            }

            showLoadingView();

            ArrayList<String> bookIdList = new ArrayList<String>();
            bookIdList.add(bookId);
            SyncDataLogic.getInstance().getSingleBookV5("pushbuy", bookIdList);
        }else{
            // The host activity must implement OnFragmentAction, or the cast throws.
            BookLogic.getInstance().clickPushBuyBook(((OnFragmentAction)getActivity()), bookId);
        }
    }

    /**
     * Same flow as buying, but typeID serves as both the id prefix and the sync tag. Example:
     * typeID "T" with book "123" stores "T_123" and syncs under "T".
     */
    @Override
    public void onClickPushRentBook(String bookId, String typeID) {
        boolean isInfoComplete = isBookInfoComplete(bookId);
        if (!isInfoComplete) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                MainActivityV5.CombineIdforOpen = typeID + "_" + bookId;
                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY;
                ((MainActivityV5) getActivity()).showLoadingView(true);
            }else if(getActivity() != null && getActivity() instanceof DialogActivity) {
                ((DialogActivity) getActivity()).CombineIdforOpen = typeID + "_" + bookId;
                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY;
                ((DialogActivity) getActivity()).showLoadingView(true);
            }

            showLoadingView();

            ArrayList<String> bookIdList = new ArrayList<String>();
            bookIdList.add(bookId);
            SyncDataLogic.getInstance().getSingleBookV5(typeID, bookIdList);
        }else{
            // As with buying, the host activity must implement OnFragmentAction.
            BookLogic.getInstance().clickPushRentBook(((OnFragmentAction)getActivity()), bookId, typeID);
        }
    }

    /**
     * Both checks must pass: the id must exist in the book database, and BookLogic must return
     * info for the current user. The database check runs first, so a missing id never reaches
     * BookLogic.
     */
    private boolean isBookInfoComplete(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        if ( !BookDBManager.getInst().isBookIdExist(bookId)) {
            return false;
        }else if(BookLogic.getInstance().getBookInfo(userId, bookId) == null){
            return false;
        }
        return true;
    }

    /**
     * Shows the loading view only for the two known host types; with any other host, or when
     * detached, nothing happens.
     */
    private void showLoadingView() {
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).showLoadingView(true);
        }else if(getActivity() != null && getActivity() instanceof DialogActivity) {
            ((DialogActivity) getActivity()).showLoadingView(true);
        }
    }
    /**
     * Mirrors showLoadingView for the same two host types.
     */
    private void closeLoadingView() {
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).closeLoadingView();
        }else if(getActivity() != null && getActivity() instanceof DialogActivity) {
            ((DialogActivity) getActivity()).closeLoadingView();
        }
    }

    /**
     * Builds a dialog that cannot be cancelled by tapping outside or pressing back. The left
     * button only dismisses; the right button dismisses and then opens WebLoginActivity.
     */
    private void showLoginAdvice() {
        final String message = getActivity().getString(R.string.kbook_alert_no_login);
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getActivity().getString(R.string.kbook_alert) + "\n\n" + message);
        dialogFragment.setCancelable(false);
        dialogFragment.setLeftButton(getActivity().getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
            }
        });
        dialogFragment.setRightButton("確定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

                Intent intent = new Intent();
                FragmentActivity con = getActivity();

                // On a pad, the login screen opens and any host other than MainActivityV5
                // finishes. On a phone, MainActivityV5 closes its message center and pops this
                // fragment instead.
                if (SystemManager.getInstance().isPad()) {
                    intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
                    con.startActivity(intent);

                    if (!(con instanceof MainActivityV5)) {
                        con.finish();
                    }
                } else {
                    intent.setClass(getActivity(), WebLoginActivity.class);
                    con.startActivity(intent);

                    if (con instanceof MainActivityV5) {
                        ((MainActivityV5) con).closePushMsgCenter();
                        con.getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });
        // Shown through the host's fragment manager under a fixed tag.
        dialogFragment.show(getActivity().getSupportFragmentManager(), "KollectDialogFragment");
    }

    /**
     * Called at the end of init; its counterpart unRegisterReceiver runs in onDestroy.
     */
    private void registerReceiver() {
    }

    private void unRegisterReceiver() {
    }
}
