/*
 * Lists the downloads still in progress in a swipeable list fed by a CursorLoader from
 * DownloadLogic, and keeps each visible row's percentage text current from download progress
 * events. The fragment joins the event bus in onResume and leaves it in onPause. Each event is
 * handed to progressEventHandler, which finds the matching on-screen row and raises its
 * percentage. When the loaded cursor comes back empty the fragment closes itself after 100 ms, and
 * the back button closes it at once after dropping any pending close. Events that arrive while the
 * user drags the list are dropped, so rows are not redrawn mid-scroll.
 */
package com.cyvoria.eReader.fragment.notify;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SwipeDownloadListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.otto.Subscribe;

public class NotifyDownloadFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener {

    /**
     * Set by onScrollStateChanged and read by downloadProgressChanged. Only touch-scroll and idle
     * change it, so a fling that follows a drag leaves it true until the list settles.
     */
    boolean isScrolling = false;

    private LinearLayout rootLayout;
    private ListView downloadListView;

    /**
     * Loader ids. Each id picks its loader in onCreateLoader and its handling in onLoadFinished.
     * init starts only MonitorDownload.
     */
    private static final int MonitorDownload = 1;
    private static final int MonitorDownloadCount = MonitorDownload + 1;

    private boolean isPad;

    private SwipeDownloadListCursorAdapter downloadListCursorAdapter;

    /**
     * Main-looper handler that carries the delayed self-close. Its pending callbacks are cleared
     * before a new close is posted, when back is pressed, and in onDestroyView.
     */
    private Handler mHandler;

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates the
     * fragment. For each event it updates at most the first visible row whose tag matches the
     * event's UrlstrId.
     */
    Handler progressEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 透過 handler 更新進度文字
            DownloadProgressEvent event = (DownloadProgressEvent) msg.obj;
            LogUtil.d(LOGTAG, "progressEventHandler, " + event.toString());
            // count is the number of visible rows, and getChildAt indexes the attached children
            // from 0. For example, positions first=5 and last=9 give count 5 and children 0
            // through 4.
            int start = downloadListView.getFirstVisiblePosition();
            int lastVisible = downloadListView.getLastVisiblePosition();
            int count = lastVisible - start + 1;
            int percentage = 0;
            // 1. 尋找對應的 Urlstr Id
            // 2. 更新 Percentage
            for (int i = 0; i < count; i++) {
                View view = downloadListView.getChildAt(i);
                if (view != null) {
                    TextView bookProgress = (TextView) view.findViewById(R.id.bookProgress_TxV);
                    // The progress TextView's tag holds the row's id, which is matched against the
                    // event's UrlstrId.
                    String bookId = (String) bookProgress.getTag();
                    LogUtil.d(LOGTAG, "bookId, " + bookId + ", UrlstrId=" + event.getUrlstrId());
                    if (bookId.equals(event.getUrlstrId())) {
                        TextView bookNameTv = (TextView) view.findViewById(R.id.bookName_TxV);
                        String bookName = "";
                        if (bookNameTv != null) {
                            bookName = (String) bookNameTv.getText();
                            LogUtil.d(LOGTAG, "bookName, " + bookName);
                        }
                        if (bookProgress != null) {
                            try {
                                // Reads the shown percentage back out of the text, so "40%"
                                // becomes 40. Text without a '%' makes substring throw; the
                                // exception is swallowed and percentage stays 0, so any positive
                                // event value overwrites it.
                                String tmpStr = bookProgress.getText().toString();
                                if (!tmpStr.isEmpty()) {
                                    tmpStr = tmpStr.substring(0, tmpStr.indexOf("%"));
                                    percentage = Integer.valueOf(tmpStr).intValue();
                                }
                            } catch (Exception e) {

                            }
                            // 進度不小於目前，不更新
                            if (percentage >= event.getPercentage())
                                break;

                            // 進度小於 100 才更新
                            if (event.getPercentage() < 100)
                                bookProgress.setText(event.getPercentage() + "%");
                        }
                        // One matching row is enough, so the scan stops here whether or not the
                        // text changed. With "40%" shown, an event of 55 sets "55%", an event of
                        // 30 is ignored, and an event of 100 leaves "40%" because 100 is never
                        // written.
                        break;
                    }
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so progress events reach the fragment only while
        // it is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_download_phone_5, null);
        // Returning true consumes touches that reach the root, so they do not fall through to
        // views beneath this fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        isPad = SystemManager.getInstance().isPad();

        TextView titleString = rootLayout.findViewById(R.id.fragment_header_title);
        titleString.setText(getString(R.string.title_notity_download));

        LinearLayout btGoBack = rootLayout.findViewById(R.id.btGoBack);
        btGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes a close posted by onLoadFinished, so that close does not run a second
                // closeDownloadList and popBackStack after this one.
                mHandler.removeCallbacksAndMessages(null);
                if (NotifyDownloadFragmentV5.this.getActivity() != null && NotifyDownloadFragmentV5.this.getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5)NotifyDownloadFragmentV5.this.getActivity()).closeDownloadList();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button reDownloadBtn = rootLayout.findViewById(R.id.btReDownload);
        reDownloadBtn.setVisibility(View.VISIBLE);
        reDownloadBtn.setOnClickListener(v -> {
            String currentUser = SystemManager.getInstance().getCurrentUser();
            // Restarts every download for the user that SystemManager reports as current.
            DownloadLogic.getInstance().startAllDownload(currentUser);
        });
        // Creating the handler last is fine, because neither the back click nor the loader, which
        // starts in onViewCreated, can fire before the view is returned.
        mHandler = new Handler(Looper.getMainLooper());
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must run before init, because init attaches the scroll listener and the adapter
        // to downloadListView.
        findView();
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Drops a delayed self-close that would otherwise pop the back stack after the view is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    private void findView() {
        downloadListView = (ListView) rootLayout.findViewById(R.id.downloadListView);
    }

    private void init() {
        downloadListView.setOnScrollListener(this);

        //1. 使用書籍資料
        downloadListCursorAdapter = new SwipeDownloadListCursorAdapter(getActivity(), null, 1, isPad);
        //2. 註冊需要的行為
        downloadListCursorAdapter.setOnAdapterAction(this);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // cursor.
        downloadListView.setAdapter(downloadListCursorAdapter);

        // initLoader reuses a live loader with this id, or else calls onCreateLoader; results
        // arrive in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(MonitorDownload, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            // 顯示狀態
            case MonitorDownload:
                cursorLoader = DownloadLogic.getInstance().getMonitorDownloadingCursorLoader(getActivity());
                break;

            case MonitorDownloadCount:
                cursorLoader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(getActivity());
                break;
        }
        // The throttle delivers content changes at most once every 100 ms. An id not in the switch
        // yields a null loader.
        if (cursorLoader != null)
            cursorLoader.setUpdateThrottle(100);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            switch (loader.getId()) {
                case MonitorDownload:
                    // An empty cursor means nothing is left downloading, so a close is scheduled
                    // 100 ms later. Any earlier pending close is removed first, so only one is
                    // queued.
                    if (cursor.getCount() == 0) {
                        // 下載完成直接關閉
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                                    ((MainActivityV5)getActivity()).closeDownloadList();
                                }
                                // Any exception from popBackStack, including one caused by a
                                // detached activity, is swallowed here.
                                try {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                }
                            }
                        }, 100);
                    }
                    // The cursor is swapped in even when it is empty, so the list clears before
                    // the delayed close runs.
                    this.downloadListCursorAdapter.swapCursor(cursor);
                    break;

                case MonitorDownloadCount:
                    cursor.moveToFirst();
                    break;
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // 當 LoaderManger 中的 Cursor 被釋放時，會被呼叫，adapter 需要把自身操作的 mCursor 設為null
        if (loader.getId() == MonitorDownload) {
            if (downloadListCursorAdapter != null) {
                downloadListCursorAdapter.swapCursor(null);
            }
        }
    }

    @Override
    public boolean enableEditMode() {
        // Editing is always off for this list.
        return false;
    }

    @Override
    public void openBookOrInfo(View view, String bookId, AdapterExtraData extraData) {
    }
    @Override
    public void openArticleOrInfo(View view, String bookId, int subId, AdapterExtraData extraData) {
        SystemManager.dbgLog("", "openArticleOrInfo");
    }

    @Override
    public void showSeriesBook(View rootView, View titleView, View split, String bookId, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener dismissListener, boolean enableEditMode, int layout, int orientation, AdapterExtraData extraData) {
    }

    @Override
    public void swipeViewEditBook(String bookId) {
    }
    @Override
    public void swipeViewDeleteBook(String bookId) {
        // 延後 200ms 再 notifyDataSetChanged
        downloadListView.postDelayed(() -> {
            // The list is refreshed 200 ms after the delete callback rather than inside it; the
            // post runs on the list view's queue.
            LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");

            if (downloadListCursorAdapter != null) {
                // 更新清單
                downloadListCursorAdapter.notifyDataSetChanged();
            }
        }, 200);
    }
    @Override
    public void swipeViewDeleteArticle(String bookId, int subId) {
    }
    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {

    }
    @Override
    public void selectedAll(boolean checked) {
    }

    /**
     * Closes any row left swiped open and sets left-only swiping. A null view is ignored.
     */
    protected void closeAllSwipedListViewItems(SwipeListView view) {
        if (view != null)
            view.closeOpenedItems();

        if (view != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            view.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (downloadListView != null) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL: // 拖曳捲動時
                    isScrolling = true;
                    break;
                case SCROLL_STATE_IDLE:
                    isScrolling = false;
                    break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    /**********************執行監聽下載進度 ******************************/
    @Subscribe
    public void downloadProgressChanged(DownloadProgressEvent event) {
        // 如果是在捲動中，不更新
        if (isScrolling) return;

        // 交由 handler 處理更新進度
        android.os.Message message = android.os.Message.obtain();
        // While scrolling, an event is discarded rather than queued. Message.obtain takes a
        // message from the pool, and the row update runs on progressEventHandler's looper.
        message.obj = event;
        progressEventHandler.sendMessage(message);
    }
}
