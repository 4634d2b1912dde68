/*
 * Bookmark list panel for the reader's quick menu: a swipeable list fed by a CursorAdapter, an
 * empty-state image, and a label and button that switch between chapter and time ordering. Tapping
 * either order view flips the order, updates the label and reports the new order to a
 * ReaderQuickMenuOrderListener. A SparseBooleanArray records which rows are swiped open so that
 * opening one row closes the others. When given a ReaderBookMarkCursorAdapter, the view registers
 * itself as that adapter's OnAdapterAction, and its delete callback closes swiped rows and
 * refreshes the list after a short delay.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookMarkView extends LinearLayout implements View.OnClickListener, OnAdapterAction {

    private SwipeListView mListV;

    private ImageView order_Btn, noDataBg;

    private TextView order_Txv;

    private ReaderQuickMenuView.ReaderQuickMenuOrderListener mListener;

    /**
     * Current sort order; init sets BY_CHAPTER when no constructor supplied one.
     */
    private ReaderQuickMenuView.QuickMenuOrder listOrder;

    private String order_by_chapter_Str, order_by_time_Str;

    private CursorAdapter cursorAdapter;

    /**
     * Maps a row position to true while that row is swiped open; closed rows are removed.
     */
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    public ReaderBookMarkView(Context context) {
        super(context);
        init(context);
    }

    public ReaderBookMarkView(Context context, ReaderQuickMenuView.QuickMenuOrder order) {
        super(context);
        // Set before init so the default in init does not overwrite it and the label shows this
        // order.
        this.listOrder = order;
        init(context);
    }

    public ReaderBookMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_reader_book_mark_list, this, true);

        if (listOrder == null) {
            listOrder = ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER;
        }

        order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
        order_by_time_Str = context.getString(R.string.reader_quick_menu_order_by_time);

        order_Txv = (TextView) findViewById(R.id.reader_quick_menu_order_Txv);
        order_Btn = (ImageView) findViewById(R.id.reader_quick_menu_order_Btn);
        mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_mark_listView);
        noDataBg = (ImageView) findViewById(R.id.reader_quick_menu_mark_bg);

        // Must run after the label view is found and the two strings are loaded, since it writes
        // one of them into the label.
        setListOrder(listOrder);
        // Fully transparent cache hint, so the list background is not painted over by a solid
        // colour while scrolling.
        mListV.setCacheColorHint(0x00000000);
        order_Btn.setOnClickListener(this);
        order_Txv.setOnClickListener(this);

        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        mListV.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                LogUtil.i("SwipeListView", "onOpened, position : " + position);
                // Close every other row that is still open
                int listSize = swipeOpenStatusSparseBooleanArray.size();
                // Every row still recorded as open is animated closed before the new row is
                // recorded; e.g. with row 2 open and row 5 opening, row 2 gets closeAnimate and
                // the map then holds 5.
                for (int i = 0; i < listSize; i++) {
                    int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                    boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
                    LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
                    if (opened) {
                        LogUtil.i("SwipeListView", "close : " + rowToClose);
                        mListV.closeAnimate(rowToClose);
                    }
                }
                swipeOpenStatusSparseBooleanArray.put(position, true);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                LogUtil.i("SwipeListView", "onClosed, position : " + position);
                // Removing the entry keeps the map limited to rows that are actually open.
                swipeOpenStatusSparseBooleanArray.delete(position);
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // This and the remaining swipe callbacks only log.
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
    }

    public void setReaderQuickMenuOrderListener(ReaderQuickMenuView.ReaderQuickMenuOrderListener listener) {
        this.mListener = listener;
    }

    public void setListOrder(ReaderQuickMenuView.QuickMenuOrder order) {
        // A null order is ignored and keeps the current one; any non-null order is stored, but
        // only the two known values change the label.
        if (order == null) {
            return;
        }

        if (order == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
            order_Txv.setText(order_by_chapter_Str);
        } else if (order == ReaderQuickMenuView.QuickMenuOrder.BY_TIME) {
            order_Txv.setText(order_by_time_Str);
        }

        listOrder = order;
    }

    public void setIsNodata(boolean isNodata) {
        // Shows either the empty-state image or the list, never both.
        if (isNodata) {
            noDataBg.setVisibility(View.VISIBLE);
            mListV.setVisibility(View.GONE);
        } else {
            noDataBg.setVisibility(View.GONE);
            mListV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any order other than BY_CHAPTER flips back to BY_CHAPTER; the listener receives this
        // view together with the new order.
        if (listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
            listOrder = ReaderQuickMenuView.QuickMenuOrder.BY_TIME;
        } else {
            listOrder = ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER;
        }
        setListOrder(listOrder);
        if (mListener != null) {
            mListener.listOrder(this, listOrder);
        }
    }

    public void setCursorAdapter(CursorAdapter adapter) {
        this.cursorAdapter = adapter;
        // Only this adapter type is told to report row actions here, which is how
        // swipeViewDeleteBook gets called.
        if (adapter instanceof ReaderBookMarkCursorAdapter) {
            ((ReaderBookMarkCursorAdapter) adapter).setOnAdapterAction(this);
        }
        mListV.setAdapter(cursorAdapter);
        // Lets focusable children inside rows take focus and clicks.
        mListV.setItemsCanFocus(true);
    }

    public void release() {
        // Detaches the empty-state drawable from this view; it needs the image view to hold a
        // drawable.
        noDataBg.getDrawable().setCallback(null);
    }

    @Override
    public void openBookOrInfo(View clickView, String bookId, AdapterExtraData extraData) {

    }

    @Override
    public void openArticleOrInfo(View clickView, String articleId, int from, AdapterExtraData extraData) {
        SystemManager.dbgLog("", "openArticleOrInfo");
    }

    @Override
    public void swipeViewEditBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteBook(String bookId) {
        // Swiped rows are closed before the refresh so no row is left open while the data changes.
        closeAllSwipedListViewItems(mListV);
        // The refresh is posted to run 200 ms later on the list's thread, and does nothing if no
        // adapter has been set.
        mListV.postDelayed(new Runnable() {

            @Override
            public void run() {
                LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
                if (cursorAdapter != null) {
                    cursorAdapter.notifyDataSetChanged();
                }
            }
        }, 200);
    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteArticle(String bookId, int from) {

    }

    /**
     * Always false for this list.
     */
    @Override
    public boolean enableEditMode() {
        return false;
    }

    @Override
    public void selectedAll(boolean enable) {

    }

    @Override
    public void showSeriesBook(View anchor, View convertView, View title, final String bookId, final OnBookAction.COVER_TYPE fromType, final PopupWindow.OnDismissListener dismissListener, final boolean isHiddenBook, int position, final int newCount, AdapterExtraData extraData) {

    }

    /**
     * Closes any open rows, then limits swiping to the left direction; a null list is ignored.
     */
    protected void closeAllSwipedListViewItems(SwipeListView listView) {
        if (listView != null) {
            listView.closeOpenedItems();
        }

        if (listView != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }
}
