/*
 * Lists the downloads still in progress in the pad layout from a throttled CursorLoader, and
 * raises each visible row's percentage text as download progress events arrive over the event bus.
 * Bus registration spans onResume to onPause, and every resume also restarts the loader so the
 * list is queried again. Each event goes through progressEventHandler, which updates the first
 * visible row whose tag matches. An empty cursor schedules a close 100 ms later: on phones it pops
 * the back stack, and on pads it asks MainActivityV5 to close the download list.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.squareup.otto.Subscribe;

public class NotifyDownloadPadFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener {

    /**
     * Set by onScrollStateChanged and read by downloadProgressChanged. A fling after a drag leaves
     * it true until the list reports idle.
     */
    boolean isScrolling = false;

    private RelativeLayout rootLayout;
    private ListView downloadListView;

    /**
     * Loader ids. Each id selects a loader in onCreateLoader and its handling in onLoadFinished.
     */
    private static final int MonitorDownload = 1;
    private static final int MonitorDownloadCount = MonitorDownload + 1;

    private boolean isPad;

    private SwipeDownloadListCursorAdapter downloadListCursorAdapter;

    /**
     * Main-looper handler that carries the delayed close from onLoadFinished.
     */
    private Handler mHandler;

    /**
     * Runs on the looper of the thread that creates the fragment. For each event it updates at
     * most one visible row, the first whose tag equals the event's UrlstrId.
     */
    Handler progressEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 透過 handler 更新進度文字
            DownloadProgressEvent event = (DownloadProgressEvent) msg.obj;
            LogUtil.d(LOGTAG, "progressEventHandler, " + event.toString());
            // Visible positions 3 to 6 give count 4, and getChildAt then walks children 0 to 3,
            // since child indexes start at 0.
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
                                // Parses the number before '%', so "25%" gives 25. A missing '%'
                                // throws inside the try, and percentage stays 0.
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
                        // The scan stops at the first match. With "25%" shown, an event of 60
                        // writes "60%", an event of 20 is ignored, and an event of 100 writes
                        // nothing.
                        break;
                    }
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause. The restartLoader that follows discards the
        // existing MonitorDownload loader and builds a new one through onCreateLoader, so every
        // resume queries again, including the first resume right after initLoader in init.
        BusProvider.getInstance().register(this);

        // 強迫重刷 cursor
        LoaderManager.getInstance(this).restartLoader(MonitorDownload, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_notify_download_pad, null);
        // Consuming every touch on the root keeps touches from reaching views behind this
        // fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        isPad = SystemManager.getInstance().isPad();

        // Must exist before onLoadFinished can post the delayed close.
        mHandler = new Handler(Looper.getMainLooper());

        Button reDownloadBtn = rootLayout.findViewById(R.id.btReDownload);
        reDownloadBtn.setVisibility(View.VISIBLE);
        reDownloadBtn.setOnClickListener(v -> {
            String currentUser = SystemManager.getInstance().getCurrentUser();
            // Restarts all downloads for SystemManager's current user.
            DownloadLogic.getInstance().startAllDownload(currentUser);
        });
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView has to come first, because init uses downloadListView.
        findView();
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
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
        downloadListView.setAdapter(downloadListCursorAdapter);

        // Creates the loader through onCreateLoader unless one with this id already exists; its
        // cursor arrives in onLoadFinished.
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
        // Limits change deliveries to one every 100 ms. Unknown ids return null.
        if (cursorLoader != null)
            cursorLoader.setUpdateThrottle(100);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            switch (loader.getId()) {
                case MonitorDownload:
                    // Nothing left downloading triggers a close 100 ms later. Pending posts are
                    // not removed here, so each empty result queues its own close.
                    if (cursor.getCount() == 0) {
                        // 下載完成直接關閉
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The device type is queried again when the runnable runs, instead
                                // of using the isPad field.
                                if (!SystemManager.getInstance().isPad()) {
                                    if (getActivity() != null) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                } else {
                                    if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                                        ((MainActivityV5)getActivity()).closeDownloadList();
                                    }
                                }
                            }
                        }, 100);
                    }
                    // The swap happens even for an empty cursor, so the list empties before the
                    // close runs.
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
        // The adapter never enters edit mode here.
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
            // This runs 200 ms after the delete callback, on the list view's queue, before the
            // list is refreshed.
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
    public void selectedAll(boolean checked){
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
        message.obj = event;
        // While scrolling, events are dropped, not deferred. Otherwise the event rides a pooled
        // Message to progressEventHandler, which changes the row on its own looper.
        progressEventHandler.sendMessage(message);
    }
}
