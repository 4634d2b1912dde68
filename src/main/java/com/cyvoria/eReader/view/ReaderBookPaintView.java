/*
 * Panel that inflates its own layout and lists rows from a supplied CursorAdapter in a
 * SwipeListView, switching to a placeholder image when the caller reports no data. The order label
 * and button toggle between by-chapter and by-time, update the label, and hand the new order to
 * the registered listener; the panel itself never re-sorts rows. Open rows are tracked by position
 * so that opening one closes the rest. When the adapter is a ReaderBookPaintCursorAdapter, its
 * delete action returns here, closes swiped rows and refreshes the list after 200 ms.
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
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookPaintView extends LinearLayout implements View.OnClickListener, OnAdapterAction {

	/**
	 * Read once in init and reused for each label change.
	 */
	private String order_by_chapter_Str;
	private String order_by_time_Str;

	/**
	 * Optional; without it, toggling only changes the label.
	 */
	private ReaderQuickMenuView.ReaderQuickMenuOrderListener mListener;
	private ImageView order_Btn;
	private TextView order_Txv;

	private SwipeListView mListV;

	/**
	 * Stays null unless given by the two-argument constructor or setListOrder; onClick then
	 * switches to BY_CHAPTER first.
	 */
	private ReaderQuickMenuView.QuickMenuOrder listOrder;

	/**
	 * Positions of rows the SwipeListView has reported open, kept up to date by onOpened and
	 * onClosed.
	 */
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

	private ImageView noDataBg;

	/**
	 * Used only by the delayed refresh after a delete; null until setCursorAdapter.
	 */
	private CursorAdapter cursorAdapter;

	public ReaderBookPaintView(Context context) {
		super(context);
		init(context);
	}

	public ReaderBookPaintView(Context context, ReaderQuickMenuView.QuickMenuOrder defaultOrder) {
		super(context);
		// Set before init so the label matches the default order; other constructors leave the
		// layout's own label text.
		listOrder = defaultOrder;
		init(context);
	}

	public ReaderBookPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attached to this panel so the findViewById calls below search the inflated views.
		LayoutInflater.from(context).inflate(R.layout.view_reader_book_paint_list, this, true);

		order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
		order_by_time_Str = context.getString(R.string.reader_quick_menu_order_by_time);

		order_Txv = (TextView) findViewById(R.id.reader_quick_menu_order_Txv);
		order_Btn = (ImageView) findViewById(R.id.reader_quick_menu_order_Btn);
		mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_paint_listView);
		noDataBg = (ImageView) findViewById(R.id.reader_quick_menu_paint_bg);
		// Needs order_Txv, so it comes after the lookups.
		setListOrder(listOrder);
		mListV.setCacheColorHint(0);
		// Button and label share one handler, so tapping either toggles the order.
		order_Btn.setOnClickListener(this);
		order_Txv.setOnClickListener(this);

		swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
		mListV.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// Closes every row still recorded as open, then records the new one. Example: with row
			// 1 open, opening row 4 closes 1 and records 4.
			@Override
			public void onOpened(int position, boolean toRight) {
				LogUtil.i("SwipeListView", "onOpened, position : " + position);

				int listViewItemCount = swipeOpenStatusSparseBooleanArray.size();
				for (int index_i = 0; index_i < listViewItemCount; index_i++) {
					int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(index_i);
					boolean openStatus = swipeOpenStatusSparseBooleanArray.valueAt(index_i);
					LogUtil.i("rowToClose : " + rowToClose + " | opened : " + openStatus);
					if (openStatus) {
						LogUtil.i("SwipeListView", "close : " + rowToClose);
						mListV.closeAnimate(rowToClose);
					}
				}
				// Stored after the loop so the newly opened row is not closed by it.
				swipeOpenStatusSparseBooleanArray.put(position, true);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				LogUtil.i("SwipeListView", "onClosed, position : " + position);
				// Keeps closed rows out of later onOpened passes.
				swipeOpenStatusSparseBooleanArray.delete(position);
			}

			// This and the remaining swipe callbacks only log.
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
	}

	public void setReaderQuickMenuOrderListener(ReaderQuickMenuView.ReaderQuickMenuOrderListener l) {
		mListener = l;
	}

	/**
	 * Shows exactly one of placeholder and list: true gives the placeholder, false the list.
	 */
	public void setIsNodata(boolean b) {
		if (b) {
			noDataBg.setVisibility(VISIBLE);
			mListV.setVisibility(GONE);
		} else {
			noDataBg.setVisibility(GONE);
			mListV.setVisibility(VISIBLE);
		}
	}

	/**
	 * Null changes nothing; a value matching neither constant is stored with the label left as it
	 * was.
	 */
	public void setListOrder(ReaderQuickMenuView.QuickMenuOrder order) {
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

	@Override
	public void onClick(View v) {
		// BY_CHAPTER becomes BY_TIME, anything else (null too) becomes BY_CHAPTER; the label
		// updates before the listener hears of it.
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
		// Stored before the type check, so any adapter gets the delayed refresh, but only
		// ReaderBookPaintCursorAdapter reports actions back to this panel.
		cursorAdapter = adapter;
		if (adapter instanceof ReaderBookPaintCursorAdapter) {
			((ReaderBookPaintCursorAdapter) adapter).setOnAdapterAction(this);
		}
		mListV.setAdapter(adapter);
		// Lets views inside the rows take focus.
		mListV.setItemsCanFocus(true);
	}

	public void release() {
		// Detaches the placeholder drawable's callback; the placeholder must have a drawable by
		// then.
		noDataBg.getDrawable().setCallback(null);
	}

	/**
	 * Opening books or series from a row does nothing here.
	 */
	@Override
	public void openBookOrInfo(View tittleView, String bookId, AdapterExtraData extraData) {
	}

	/**
	 * Ignores bookId; closes swiped rows, then posts notifyDataSetChanged to run 200 ms later on
	 * the list's queue.
	 */
	@Override
	public void swipeViewDeleteBook(String bookId) {
		closeAllSwipedListViewItems(mListV);
		mListV.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
				if (cursorAdapter != null) {
					cursorAdapter.notifyDataSetChanged();
				}
			}
		}, 200L);
	}

	/**
	 * Closes all open rows, then resets the swipe mode to left-only; null is ignored.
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
	public void openArticleOrInfo(View tittleView, String bookId, int currArticlePos, AdapterExtraData extraData) {
		// Only logs.
		SystemManager.dbgLog("", "openArticleOrInfo");
	}

	@Override
	public void showSeriesBook(View pinMarkerView, View tittleView, View grayIconHintView, String bookId, OnBookAction.COVER_TYPE coverType,
	                           PopupWindow.OnDismissListener dismissListener, boolean isMagazineMode, int buyCount, int downloadCount,
	                           AdapterExtraData extraData) {
	}

	/**
	 * The bulk-select, edit, article-delete and unsubscribe callbacks are no-ops.
	 */
	@Override
	public void selectedAll(boolean deleted) {

	}

	@Override
	public void swipeViewEditBook(String bookId) {

	}

	@Override
	public void swipeViewDeleteArticle(String bookId, int currArticlePos) {

	}

	@Override
	public void swipeViewUnSubscriptionBook(String bookId) {

	}

	@Override
	public boolean enableEditMode() {
		// Always reports edit mode as off.
		return false;
	}
}
