/*
 * Panel that inflates its own layout and shows rows from a supplied CursorAdapter in a
 * SwipeListView, or a placeholder image when told there is no data. Tapping the order label or
 * button toggles between by-chapter and by-time order, updates the label and passes the new order
 * to the registered listener; the view never re-sorts rows itself. A SparseBooleanArray of open
 * row positions lets opening one row close the others. setCursorAdapter registers this panel with
 * the two known adapter types, so their swipe-delete comes back here: it closes all swiped rows
 * and refreshes the list 200 ms later. setNoteToCut switches the header and placeholder images to
 * the clip variant.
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
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookNoteView extends LinearLayout implements View.OnClickListener, OnAdapterAction {

	/**
	 * Loaded once in init and reused on every order change, so toggling needs no resource lookup.
	 */
	private String order_by_chapter_Str;
	private String order_by_time_Str;

	/**
	 * Optional; while null, toggling only changes the label.
	 */
	private ReaderQuickMenuView.ReaderQuickMenuOrderListener mListener;
	private ImageView order_Btn;
	private TextView order_Txv;
	private ImageView noteImg;
	private TextView noteTxt;
	private ImageView noDataBg;

	private SwipeListView mListV;

	/**
	 * Null unless set by the two-argument constructor or setListOrder; onClick treats null like
	 * BY_TIME and switches to BY_CHAPTER.
	 */
	private ReaderQuickMenuView.QuickMenuOrder listOrder;

	/**
	 * Keys are list positions reported open; entries are added in onOpened and removed in
	 * onClosed.
	 */
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

	/**
	 * Kept for the delayed notifyDataSetChanged after a delete; null until setCursorAdapter.
	 */
	private CursorAdapter cursorAdapter;

	public ReaderBookNoteView(Context context) {
		super(context);
		init(context);
	}

	public ReaderBookNoteView(Context context, ReaderQuickMenuView.QuickMenuOrder defaultOrder) {
		super(context);
		// Assigned before init so init's setListOrder call shows the matching label; the other
		// constructors leave it null and the label keeps the layout's text.
		listOrder = defaultOrder;
		init(context);
	}

	public ReaderBookNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * True shows the placeholder and hides the list, false does the reverse, so only one of the
	 * two is visible.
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
	 * Changes header icon and title to the clip resources and picks the pad or phone placeholder
	 * from SystemManager's device check; needs the views found in init.
	 */
	public void setNoteToCut() {
		noteImg.setImageResource(R.drawable.tittle_clip);
		noteTxt.setText(getContext().getResources().getString(R.string.reader_quick_menu_book_cut));
		if (SystemManager.getInstance().isPad()) {
			noDataBg.setImageResource(R.drawable.no_note_pad);
		} else {
			noDataBg.setImageResource(R.drawable.no_note_phone);
		}
	}

	private void init(Context context) {
		// attachToRoot is true, so the inflated views become children of this panel and
		// findViewById below finds them.
		LayoutInflater.from(context).inflate(R.layout.view_reader_book_note_list, this, true);

		order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
		order_by_time_Str = context.getString(R.string.reader_quick_menu_order_by_time);

		order_Txv = (TextView) findViewById(R.id.reader_quick_menu_order_Txv);
		order_Btn = (ImageView) findViewById(R.id.reader_quick_menu_order_Btn);
		mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_note_listView);
		noDataBg = (ImageView) findViewById(R.id.reader_quick_menu_note_bg);
		noteImg = (ImageView) findViewById(R.id.reader_quick_menu_book_note_img);
		noteTxt = (TextView) findViewById(R.id.reader_quick_menu_book_note_txt);
		// Must follow the findViewById calls because setListOrder writes to order_Txv.
		setListOrder(listOrder);
		mListV.setCacheColorHint(0);
		// Button and label share one handler, so tapping either toggles the order.
		order_Btn.setOnClickListener(this);
		order_Txv.setOnClickListener(this);

		swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
		mListV.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// Each row still recorded as open gets closeAnimate before the new position is stored.
			// Example: with row 2 open, opening row 5 closes 2 and then records 5.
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
				// Stored after the loop so the row that just opened is not closed by it.
				swipeOpenStatusSparseBooleanArray.put(position, true);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				LogUtil.i("SwipeListView", "onClosed, position : " + position);
				// Dropping the entry keeps closed rows out of the next onOpened pass.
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
	 * Null leaves both label and stored order unchanged; a value matching neither constant is
	 * stored but the label stays as it was.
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
		// BY_CHAPTER becomes BY_TIME and any other value, null included, becomes BY_CHAPTER; the
		// label is updated before the listener is told.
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

	/**
	 * Only ReaderBookDrawLineCursorAdapter and ReaderBookMemoCursorAdapter get this panel as their
	 * action callback; with any other adapter, swipeViewDeleteBook is never reached through it.
	 */
	public void setCursorAdapter(CursorAdapter adapter) {

		if (adapter instanceof ReaderBookDrawLineCursorAdapter) {
			((ReaderBookDrawLineCursorAdapter) adapter).setOnAdapterAction(this);
		} else if (adapter instanceof ReaderBookMemoCursorAdapter) {
			((ReaderBookMemoCursorAdapter) adapter).setOnAdapterAction(this);
		}
		cursorAdapter = adapter;
		mListV.setAdapter(adapter);
		// Lets views inside the rows take focus.
		mListV.setItemsCanFocus(true);
	}

	/**
	 * Detaches the placeholder drawable's callback from its ImageView; the placeholder must have a
	 * drawable at this point.
	 */
	public void release() {
		noDataBg.getDrawable().setCallback(null);
	}

	/**
	 * Opening books or series from a row does nothing in this panel.
	 */
	@Override
	public void openBookOrInfo(View tittleView, String bookId, AdapterExtraData extraData) {
	}

	/**
	 * The bookId is not used; swiped rows are closed first, then the adapter is told to redraw 200
	 * ms later on the list's message queue.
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
	 * Closes every open row, then resets the swipe mode to left-only; a null list is ignored.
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
		// Only writes a debug log.
		SystemManager.dbgLog("", "openArticleOrInfo");
	}

	@Override
	public void showSeriesBook(View pinMarkerView, View tittleView, View grayIconHintView, String bookId, OnBookAction.COVER_TYPE coverType,
	                           PopupWindow.OnDismissListener dismissListener, boolean isMagazineMode, int buyCount, int downloadCount,
	                           AdapterExtraData extraData) {
	}

	/**
	 * The bulk-select, edit, article-delete and unsubscribe callbacks are no-ops here.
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
		// Always answers false to the edit-mode query.
		return false;
	}
}
