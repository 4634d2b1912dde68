/*
 * Hosts a reader quick menu: a row of five tab buttons (info, catalog, bookmark, paint, note)
 * above an info area that shows one child view at a time. A tab tap re-enables every button,
 * disables the tapped one, builds the matching child view, swaps it in through setInfoView and
 * asks the registered listener for the CursorAdapter that fills it. Two listener kinds can be set,
 * ReaderQuickMenuListener and CpReaderQuickMenuListener. Each has its own adapter callback object,
 * which packs a tapped row into a SelectedCursorItem tagged with the current tab. Order changes
 * from the list views come back through orderListener and are kept in listOrder, so the next list
 * view opens in the same order.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CpReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.CpReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.SystemManager;

public class ReaderQuickMenuView extends LinearLayout implements View.OnClickListener {

	private Context context;
	private FrameLayout animation_Layout;
	private FrameLayout toolBar_Layout;
	private LinearLayout toolBar;
	private LinearLayout Info_Layout;
	private Button info_Btn;
	private Button catalog_Btn;
	private Button mark_Btn;
	private Button paint_Btn;
	private Button note_Btn;
	
	/**
	 * Set only by setNoteToCut and read when the note tab opens, so it affects only note views
	 * built after that call.
	 */
	private boolean isChangeNoteToCut; //註記改劃線
	
	private ReaderQuickMenuListener mListener;  //主站
	private CpReaderQuickMenuListener mCpListener;  //共筆
	/**
	 * Starts as BY_CHAPTER, is replaced by orderListener, and is passed to each bookmark, paint
	 * and note view when it is built.
	 */
	private QuickMenuOrder listOrder; //排序Order
	/**
	 * Null until the first tab is opened; refreshBookInfo compares it with INFO and the adapter
	 * callbacks pass it to the listeners.
	 */
	private QuickMenuItem nowMenuItem;
	private BookInfo mBookInfo;
	private ReaderBookInfoView.ReaderBookInfoEditListener mBookInfoEditListener;
	
	public ReaderQuickMenuView(Context context) {
		super(context);
		init(context);
	}
	public ReaderQuickMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		
		// Inflating with this as root and attach set to true puts the layout's children inside
		// this view, which the findViewById calls below rely on.
		LayoutInflater.from(context).inflate(R.layout.view_reader_quick_menu, this, true);

		animation_Layout = (FrameLayout) findViewById(R.id.quick_menu_animation_Layout);
		toolBar_Layout = (FrameLayout) findViewById(R.id.quick_menu_toolBar_Layout);
		toolBar = (LinearLayout) findViewById(R.id.quick_menu_toolBar);
		Info_Layout = (LinearLayout) findViewById(R.id.quick_menu_Info_Layout);
		info_Btn = (Button) findViewById(R.id.quick_menu_info_Btn);
        catalog_Btn = (Button) findViewById(R.id.quick_menu_catalog_Btn);
        mark_Btn = (Button) findViewById(R.id.quick_menu_mark_Btn);
        paint_Btn = (Button) findViewById(R.id.quick_menu_paint_Btn);
        note_Btn = (Button) findViewById(R.id.quick_menu_note_Btn);
        
        listOrder = QuickMenuOrder.BY_CHAPTER;
        
        info_Btn.setOnClickListener(this);
		catalog_Btn.setOnClickListener(this);
		mark_Btn.setOnClickListener(this);
		paint_Btn.setOnClickListener(this);
		note_Btn.setOnClickListener(this);
		toolBar_Layout.setOnClickListener(this);
		
		// The overlay is hidden first; showBackgroundColor at the end of init then makes it
		// visible with its fade-in animation attached.
		animation_Layout.setVisibility(GONE);
		
		// On a pad the toolbar sits at the bottom with 60 px of bottom padding; otherwise it sits
		// at the top with 30 px of top padding.
		if (SystemManager.getInstance().isPad()) {
			toolBar.setGravity(Gravity.BOTTOM);
			toolBar.setPadding(0, 0, 0, 60);
		} else {
			toolBar.setGravity(Gravity.TOP);
			toolBar.setPadding(0, 30, 0, 0);
		}
		
		showBackgroundColor();
	}
	
	/**
	 * Forwards the flag only when the current child is a bookmark, paint or note view; an info or
	 * catalog view, or an empty area, ignores it.
	 */
	public void setIsNodata(boolean isNodata) {
		View v = Info_Layout.getChildAt(0);
		if (v instanceof ReaderBookMarkView) {
			((ReaderBookMarkView) v).setIsNodata(isNodata);
		} else if (v instanceof ReaderBookPaintView) {
			((ReaderBookPaintView) v).setIsNodata(isNodata);
		} else if (v instanceof ReaderBookNoteView) {
			((ReaderBookNoteView) v).setIsNodata(isNodata);
		}
	}
	
	public void setReaderQuickMenuListener(ReaderQuickMenuListener l) {
		mListener = l;
	}
	
	public void setReaderQuickMenuListener(CpReaderQuickMenuListener l) {
		mCpListener = l;
	}
	
	/**
	 * releaseBmp runs before removeAllViews so the outgoing child still gets its release call; the
	 * new view then fills the whole area.
	 */
	public void setInfoView(View infoView) {
		releaseBmp();
		Info_Layout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		Info_Layout.addView(infoView, params);
	}
	
	/**
	 * Fades the overlay from fully transparent to opaque over 1500 ms.
	 */
	private void showBackgroundColor() {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1500);
		animation_Layout.setAnimation(animation);
		animation_Layout.setVisibility(VISIBLE);	
	}
	
	private void closeBackgroundColor() {
		animation_Layout.setVisibility(GONE);
	}
	
	/**
	 * Tapping the toolbar area outside the buttons closes the menu and leaves the tab state
	 * unchanged. Whichever listener is set is told.
	 */
	public void onClick(View v) {
		if (v == toolBar_Layout) {
			closeBackgroundColor();
			
			if (mListener != null)
				mListener.closeQuickMenu(ReaderQuickMenuView.this);
			
			if (mCpListener != null)
				mCpListener.closeQuickMenu(ReaderQuickMenuView.this);
			
			return;
		}

		// After this reset and the branch below, exactly one tab button is disabled, which marks
		// the current tab; a disabled button fires no click, so the current tab can't be
		// re-tapped, though code can still call onClick directly.
		info_Btn.setEnabled(true);
		catalog_Btn.setEnabled(true);
		mark_Btn.setEnabled(true);
		paint_Btn.setEnabled(true);
		note_Btn.setEnabled(true);
		
		if (v == info_Btn) {
			nowMenuItem = QuickMenuItem.INFO;
			info_Btn.setEnabled(false);
			
			// The info view is put in edit model and given the stored BookInfo and edit listener;
			// the main listener's getCursorAdapter is called, but its result is not used.
			ReaderBookInfoView rbiv = new ReaderBookInfoView(context);
			rbiv.setBookInfo(mBookInfo);
			rbiv.setBookInfoEditModelListener(mBookInfoEditListener);
			rbiv.setEditModel();
			setInfoView(rbiv);
			
			if (mListener != null)
				mListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
			
		} else if (v == catalog_Btn) {
			nowMenuItem = QuickMenuItem.CATALOG;
			catalog_Btn.setEnabled(false);
			
			ReaderBookCatalogView rbcv = new ReaderBookCatalogView(context);
			setInfoView(rbcv);
			
			//共筆
			if (mCpListener != null) {
				// The Cp listener is called twice, once for the type check and once for the cast,
				// so it must return the same adapter type both times; any other type leaves the
				// view without a Cp adapter.
				if (mCpListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem) instanceof CpReaderBookCatalogCursorAdapter) {
					CpReaderBookCatalogCursorAdapter adapter = (CpReaderBookCatalogCursorAdapter) mCpListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
					adapter.setReaderQuickMenuAdapterListener(cpReaderQuickMenuAdapterListener);
					rbcv.setCursorAdapter(adapter);
				}
			}
			
			//主站
			if (mListener != null) {
				// The cast is unchecked, so the main listener must return a
				// ReaderBookCatalogCursorAdapter here; when both listeners are set, this adapter
				// is applied last and replaces the Cp one.
				ReaderBookCatalogCursorAdapter adapter = (ReaderBookCatalogCursorAdapter) mListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
				adapter.setReaderQuickMenuAdapterListener(adapterListener);
				rbcv.setCursorAdapter(adapter);
			}

		} else if (v == mark_Btn) {
			nowMenuItem = QuickMenuItem.MARK;
			mark_Btn.setEnabled(false);
			
			ReaderBookMarkView rbmv = new ReaderBookMarkView(context, listOrder);
			rbmv.setReaderQuickMenuOrderListener(orderListener);
			setInfoView(rbmv);
			
			//共筆
			if (mCpListener != null) {
				// Unlike the catalog tab, the main listener is asked only when no Cp listener is
				// set.
				if (mCpListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem) instanceof CpReaderBookMarkCursorAdapter) {
					CpReaderBookMarkCursorAdapter adapter = (CpReaderBookMarkCursorAdapter) mCpListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
					adapter.setReaderQuickMenuAdapterListener(cpReaderQuickMenuAdapterListener);
					rbmv.setCursorAdapter(adapter);
				}
			} else {
				//主站
				if (mListener != null) {
					ReaderBookMarkCursorAdapter adapter = (ReaderBookMarkCursorAdapter) mListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
					adapter.setReaderQuickMenuAdapterListener(adapterListener);
					rbmv.setCursorAdapter(adapter);
				}
			}
			
		} else if (v == paint_Btn) {
			nowMenuItem = QuickMenuItem.PAINT;
			paint_Btn.setEnabled(false);
			
			ReaderBookPaintView rbpv = new ReaderBookPaintView(context, listOrder);
			rbpv.setReaderQuickMenuOrderListener(orderListener);
			setInfoView(rbpv);
			
			// Only the main listener can fill the paint list; with only a Cp listener set, the
			// view gets no adapter.
			if (mListener != null) {
				ReaderBookPaintCursorAdapter adapter = (ReaderBookPaintCursorAdapter) mListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
				adapter.setReaderQuickMenuAdapterListener(adapterListener);
				rbpv.setCursorAdapter(adapter);
			}
			
		} else if (v == note_Btn) {
			nowMenuItem = QuickMenuItem.NOTE;
			note_Btn.setEnabled(false);
			
			ReaderBookNoteView rbnv = new ReaderBookNoteView(context, listOrder);
			rbnv.setReaderQuickMenuOrderListener(orderListener);
			setInfoView(rbnv);
			
			// Cut mode is applied after the view is added, and only if setNoteToCut was called
			// earlier.
			if (isChangeNoteToCut) {
				rbnv.setNoteToCut();
			}
			
			if (mListener != null) {
				CursorAdapter cursorAdapter = mListener.getCursorAdapter(ReaderQuickMenuView.this, nowMenuItem);
				
				// The note list takes either a draw-line or a memo adapter; both get
				// adapterListener, and any other CursorAdapter type is still set, just without row
				// callbacks.
				if (cursorAdapter instanceof ReaderBookDrawLineCursorAdapter) {
					ReaderBookDrawLineCursorAdapter adapter = (ReaderBookDrawLineCursorAdapter) cursorAdapter;
					adapter.setReaderQuickMenuAdapterListener(adapterListener);
				} else if (cursorAdapter instanceof ReaderBookMemoCursorAdapter) {
					ReaderBookMemoCursorAdapter adapter = (ReaderBookMemoCursorAdapter) cursorAdapter;
					adapter.setReaderQuickMenuAdapterListener(adapterListener);
				}
				
				rbnv.setCursorAdapter(cursorAdapter);
			}
			
		}
	}
	
	/**
	 * Opens the info tab when edit is true, otherwise the catalog tab, through onClick so the
	 * buttons are reset exactly as for a tap.
	 */
	public void setBookInfo(BookInfo bi, boolean edit) {
		mBookInfo = bi;
		
		if (edit == true)
			onClick(info_Btn);
		else
			onClick(catalog_Btn);
	}
	
	/**
	 * Restyles the bookmark button, hides the catalog button and opens the bookmark tab in its
	 * place.
	 */
	public void hideCategoryItem() {
		mark_Btn.setBackgroundResource(R.drawable.reader_menu_book_mark_style1_btn);
		catalog_Btn.setVisibility(GONE);
		onClick(mark_Btn);
	}
	
	public void hidePaintItem() {
		paint_Btn.setVisibility(GONE);
	}
	
	public void hideNoteItem() {
		note_Btn.setVisibility(GONE);
	}
	
	/**
	 * The button image changes at once, but the note view only switches to cut mode the next time
	 * the note tab is opened.
	 */
	public void setNoteToCut() {
		note_Btn.setBackgroundResource(R.drawable.reader_menu_book_cut_btn);
		isChangeNoteToCut = true;
	}
	
	public void hideBookmarkItem() {
		mark_Btn.setVisibility(GONE);
	}
	
	/**
	 * Only bookmark, paint and note views get a release call; any other child is left alone.
	 */
	public void releaseBmp() {
		View v = Info_Layout.getChildAt(0);
		if (v instanceof ReaderBookMarkView) {
			((ReaderBookMarkView) v).release();
		} else if (v instanceof ReaderBookPaintView) {
			((ReaderBookPaintView) v).release();
		} else if (v instanceof ReaderBookNoteView) {
			((ReaderBookNoteView) v).release();
		}
	}
	
	public void setBookInfoEditModelListener(ReaderBookInfoView.ReaderBookInfoEditListener l) {
		mBookInfoEditListener = l;
	}
	
	/**
	 * The info view is rebuilt with the new data only when the info tab is current; otherwise the
	 * data is just kept for the next time that tab opens.
	 */
	public void refreshBookInfo(BookInfo bi) {
		mBookInfo = bi;
		
		if (nowMenuItem == QuickMenuItem.INFO)
			onClick(info_Btn);
	}
	
	//Cursor
	private ReaderQuickMenuOrderListener orderListener = new ReaderQuickMenuOrderListener() {
		
		// The new order is stored before the listener is told; the main listener takes precedence,
		// and the Cp listener hears of it only when no main listener is set.
		public void listOrder(View view, QuickMenuOrder order) {
			listOrder = order;
			
			//主站
			if (mListener != null)
				mListener.listOrder(ReaderQuickMenuView.this, nowMenuItem, listOrder);
			
			//共筆
			else if (mCpListener != null)
				mCpListener.listOrder(ReaderQuickMenuView.this, nowMenuItem, listOrder);
		}
	};	
	
	private ReaderQuickMenuAdapterListener adapterListener = new ReaderQuickMenuAdapterListener() {
		
		// Copies the row values into a new SelectedCursorItem tagged with the current tab; with no
		// main listener the selection is dropped.
		public void selected(CursorAdapter adapter, long _id, int chapter, int pageNo, double percent, String fileName) {
			if (mListener != null) {
				SelectedCursorItem item = new SelectedCursorItem();
				item._id = _id;
				item.chapter = chapter;
				item.pageNo = pageNo;
				item.percent = percent;
				item.fileName = fileName;
				
				mListener.selected(ReaderQuickMenuView.this, nowMenuItem, item);
			}			
		}

		public int getNowChapter(CursorAdapter adapter) {
			if (mListener != null) {
				return mListener.getNowChapter(ReaderQuickMenuView.this);
			}
			// Falls back to chapter 1 when no main listener is set.
			return 1;
		}
	};
	
	private CpReaderQuickMenuAdapterListener cpReaderQuickMenuAdapterListener = new CpReaderQuickMenuAdapterListener() {
		
		public void selected(CursorAdapter adapter, long _id, int chapter, int pageNo, double percent, String fileName) {
			if (mCpListener != null) {
				SelectedCursorItem item = new SelectedCursorItem();
				item._id = _id;
				item.chapter = chapter;
				item.pageNo = pageNo;
				item.percent = percent;
				item.fileName = fileName;
				
				mCpListener.selected(ReaderQuickMenuView.this, nowMenuItem, item);
			}
		}
		
		public String getNowChapter(CursorAdapter adapter) {
			if (mCpListener != null) {
				return mCpListener.getNowChapter(ReaderQuickMenuView.this);
			}
			return "";
		}
		
		public void openLink(String link) {
			if (mCpListener != null) {
				mCpListener.openLink(link);
			}	
		}
	};
	
	/**
	 * Contract for the main listener: getCursorAdapter must return ReaderBookCatalogCursorAdapter,
	 * ReaderBookMarkCursorAdapter or ReaderBookPaintCursorAdapter for CATALOG, MARK or PAINT,
	 * because those results are cast unchecked; for NOTE any CursorAdapter is accepted.
	 */
	public interface ReaderQuickMenuListener {
		public void listOrder(View view, QuickMenuItem item, QuickMenuOrder order);
		public void selected(View view, QuickMenuItem item, SelectedCursorItem cursorItem);
		public void closeQuickMenu(View view);
		public int getNowChapter(View view);
		public CursorAdapter getCursorAdapter(View view, QuickMenuItem item);
	}
	
	public interface ReaderQuickMenuAdapterListener {
		public void selected(CursorAdapter adapter, long _id, int chapter, int pageNo, double percent, String fileName);
		public int getNowChapter(CursorAdapter adapter);
	}
	
	public interface ReaderQuickMenuOrderListener {
		public void listOrder(View view, QuickMenuOrder order);
	}
	
	public enum QuickMenuItem {
		INFO, CATALOG, MARK, PAINT, NOTE,
	}
	
	public enum QuickMenuOrder {
		BY_CHAPTER, BY_TIME
	}
	
	/**
	 * A non-static inner class, so each instance is tied to a ReaderQuickMenuView; the adapter
	 * callbacks build one per selected row.
	 */
	public class SelectedCursorItem {
		public long _id;
		public int chapter;
		public String fileName;
		public int pageNo;
		public double percent;
	}
	
	/**
	 * Contract for the Cp listener: its adapters are used only for the catalog and bookmark tabs,
	 * and only when they are the Cp adapter types; its chapter is a String.
	 */
	public interface CpReaderQuickMenuListener {
		public void listOrder(View view, QuickMenuItem item, QuickMenuOrder order);
		public void selected(View view, QuickMenuItem item, SelectedCursorItem cursorItem);
		public void closeQuickMenu(View view);
		public String getNowChapter(View view);
		public CursorAdapter getCursorAdapter(View view, QuickMenuItem item);
		public void openLink(String link);
	}
	
	public interface CpReaderQuickMenuAdapterListener {
		public void selected(CursorAdapter adapter, long _id, int chapter, int pageNo, double percent, String fileName);
		public String getNowChapter(CursorAdapter adapter);
		public void openLink(String link);
	}
}
