/*
 * Shows the current user's imported books in a grid and lets the hosting main activity switch it
 * into a select-and-delete mode. newInstance and setFilter store the category, package and
 * shelf-type pairs in fields and in the arguments bundle. onCreateView restores them, builds the
 * grid, and starts a delayed loader whose cursor onLoadFinished turns into ImportedBook rows, the
 * empty-image toggle and the toolbar count. In edit mode, adapter callbacks collect ids in
 * mChkBookIds. Deleting shows a progress dialog through DialogHandler, hands the ids to BookLogic,
 * and counts the per-book results until every selected id has reported.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.ImportBookRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.ImportedBook;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Objects;

/**
 * One instance is registered as the loader callback, the edit-bar listener, the adapter click
 * listener and the delete listener, so all those flows share the fields below.
 */
public class ImportBookShelfFragmentV5 extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, BookShelfEditFragmentV5.BookShelfEditActionListener,
		ImportBookRecyclerViewAdapter.ImportBookClickListener, BookLogic.DeleteBookListener,
		View.OnClickListener {
	/**
	 * Argument keys written by setFilter and read back in onCreateView when the fields are empty,
	 * as on a system-recreated fragment.
	 */
	protected static final String KEY_CATEGORY = "category";
	protected static final String KEY_PACKAGE = "package";
	private static final String KEY_SHELF_TYPE = "bookShelfType";
	private static final String ORDER_DOWNLOAD ="0";
	private static final String FORMAT_ALL ="-1";
	/**
	 * Loader id; onCreateLoader and onLoadFinished act only for this id.
	 */
	private static final int ID_LOCAL_CONTENT=4001;
	/**
	 * Its first is the category id given to the content loader; onCreateLoader dereferences it, so
	 * it must be set by setFilter or restored from arguments first.
	 */
	protected ShePair category;
	protected ShePair pkg;

	/**
	 * Rebuilt on every finished load; its emptiness also gates the scroll-up and scroll-down
	 * buttons.
	 */
	private final ArrayList<ImportedBook> mImportedBookList = new ArrayList<>();

	/**
	 * Elapsed-realtime of the last accepted book open; e.g. an open at 10,000 ms is taken, one at
	 * 10,300 is dropped (300 < 500), one at 10,600 is taken.
	 */
	protected long startTime = 0;
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

	/**
	 * Set by setFilter and kept in the arguments bundle. onLoadFinished
	 * reads its second for the toolbar label.
	 */
	private ShePair mBookShelfType;

	    protected RecyclerView mRecyclerView;

	    protected ImportBookRecyclerViewAdapter mAdapter;
	/**
	 * Main-looper handler that startLoader posts its delayed first step to.
	 */
	private Handler mHandler;
	 private long lastClickTime;
	    /**
	     * Kept so the scroll buttons can query and move the grid.
	     */
	    private GridLayoutManager layoutManager;

	protected OnFragmentAction onFragmentAction;

	private View rootLayout;
	private RelativeLayout importRL;

	protected ImageView emptyView;



	private View footer;
	/**
	 * Changed only in onEditModeChanged; while true, each selection change pushes the delete count
	 * to the main activity.
	 */
	private boolean isEditModeOn = false;
	private boolean isShowImportButton = true;

	/**
	 * Selected book ids: onBookSelected adds and removes them, moveBookList receives this list,
	 * and its size is the target checkDeleteFinish counts results against.
	 */
	private final ArrayList<String> mChkBookIds = new ArrayList<String>();

	private int importedBooksHeight;

	public static ImportBookShelfFragmentV5 newInstance(ShePair category, ShePair pkg, ShePair bookShelfType) {
		ImportBookShelfFragmentV5 frag = new ImportBookShelfFragmentV5();
		frag.setFilter(category, pkg, bookShelfType);
		return frag;
	}

	/**
	 * Besides setting the fields, replaces the arguments bundle so the same filter survives
	 * recreation; call it before the fragment is attached.
	 */
	public void setFilter(ShePair category, ShePair pkg, ShePair bookShelfType) {
		this.category = category;
		this.pkg = pkg;
		mBookShelfType = bookShelfType;

		Bundle b = new Bundle();
		b.putParcelable(KEY_CATEGORY, category);
		b.putParcelable(KEY_PACKAGE, pkg);
		b.putParcelable(KEY_SHELF_TYPE, bookShelfType);
		setArguments(b);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnFragmentAction");
		}
	}


	@Override
	public void onDetach() {
		// Clearing it means the fragment keeps no reference to the activity after detach.
		super.onDetach();

		onFragmentAction = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(this.isAdded() && (getActivity()!=null)){
       		if(getActivity() instanceof MainActivityV5){
       			((MainActivityV5)getActivity()).showImportBookComment();
       		}
       	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// While this shelf is shown, the main activity's pull-to-refresh is turned off.
		if(getActivity()!=null) {
			if(getActivity() instanceof MainActivityV5){
				MainActivityV5.setRefreshEnable(false);
			}
		}
		Bundle filterArgs = getArguments();
		// Restores from arguments only when setFilter has not filled this instance.
		if (category == null && filterArgs != null) {
			category = filterArgs.getParcelable(KEY_CATEGORY);
			pkg = filterArgs.getParcelable(KEY_PACKAGE);
			mBookShelfType = filterArgs.getParcelable(KEY_SHELF_TYPE);
		}
		// Must exist before init, because init calls startLoader, which posts to this handler.
		mHandler = new Handler(Looper.getMainLooper());
		rootLayout = inflater.inflate(R.layout.fragment_importbook_v5, container, false);

		this.lastClickTime = System.currentTimeMillis();

		// findView must run before init, since init attaches the adapter to the view it finds.
		findView();
		init();
		return rootLayout;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setupListener(false);
	}

	private void findView() {
		mRecyclerView = rootLayout.findViewById(R.id.rvBook);
		emptyView = rootLayout.findViewById(R.id.book_empty);
		emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), SystemManager.getInstance().isPad() ?  R.drawable.no_import_pad: R.drawable.no_import));
	}
	 private void init() {
		  mAdapter = new ImportBookRecyclerViewAdapter(getActivity());
		  mAdapter.setImportBookClickListener(this);
		  mRecyclerView.setAdapter(mAdapter);

		  // E-ink devices flagged as pads get the pad layout: 3 columns instead of 2, with 12 dp
		  // spacing converted to pixels; the decoration's span count mirrors the layout's.
		  boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
	        int spanCount = isPad ? 3 : 2;
	        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);

	        mRecyclerView.setLayoutManager(layoutManager);
	        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
	        int space = isPad ? 12 : 12;
	        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(!isPad ? 2 : 3, SystemManager.getInstance().convertDpToPixel(space), false));




		startLoader();
		setupListener(true);
	}

	////////////////////////////////////////////////
	////////////////  Load Data   //////////////////
	////////////////////////////////////////////////
	


	private void startLoader() {
		// Posts after 350 ms, and restartLoader posts another 350 ms, so initLoader runs about 700
		// ms after view creation; each hop rechecks isAdded because the fragment may be removed
		// meanwhile.
		if (!this.isAdded()) {
			return;
		}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ImportBookShelfFragmentV5.this.isAdded()) {
						restartLoader();
					}
				}
			}, 350);
	}
	/**
	 * Destroys the loader so no further cursors are delivered; does nothing if the fragment is not
	 * added.
	 */
	public void stopLoader() {
		if (!ImportBookShelfFragmentV5.this.isAdded()) {
			return;
		}
		LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT);
	}
	
	private void restartLoader() {
	new Handler().postDelayed(() -> {
            if (ImportBookShelfFragmentV5.this.isAdded()) {
                Bundle args = new Bundle();
                args.putString("category id", "-1");
                String userId = SystemManager.getInstance().getCurrentUser();
                args.putString("user id", userId);
                args.putString("package id", "-1");
                args.putString("format id", "-1");
                args.putString("order id", "0");
                args.putBoolean("is_undownload", false);
                args.putBoolean("is_uncategory", false);
                // initLoader reuses a loader already registered under this id and redelivers its
                // last cursor rather than creating a new one.
                LoaderManager.getInstance(this).initLoader(4001, null, ImportBookShelfFragmentV5.this);
            }
        }, 350);
	}

	public BookLogic.BookSelfType getBookSelfType() {
		return BookLogic.BookSelfType.Import_Book;
	}
	public boolean isEditModeOn() {
		return isEditModeOn;
	}
	/**
	 * Returns the live selection list itself, so callers see later changes.
	 */
	public ArrayList<String> getChkBookIds() {
		return mChkBookIds;
	}

	
    ////////////////////////////////////////////////
 	////////////  ImportBookRecyclerViewAdapter.ImportBookClickListener   //////////////////
 	////////////////////////////////////////////////
 	@Override
 	public void onOpenBookInfo(
 			RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
 			String bookId,  AdapterExtraData extraData) {
 		// ignore repeated clicks within PREVENT_DUPLICATE_CLICK_TIME
 		final long curTime = SystemClock.elapsedRealtime();
 		// Debounce against startTime; a rejected click does not move startTime.
 		if (curTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
 			return;
 		}
 		startTime = curTime;
 		// Opens the book, or its info page, as an imported-shelf book; extraData must not be null.
 		BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), BookLogic.BookSelfType.Import_Book, 
 				extraData.isMultipleBook, "", "", "");
 	}

 	@Override
 	public void onBookSelected(boolean isSelected, String bookId) {
 		// Unselecting removes only the first matching id.
 		if (isSelected) {
 			mChkBookIds.add(bookId);
 		} else {
 			mChkBookIds.remove(bookId);
 		}
 		if(isEditModeOn){
			if (getActivity() != null && getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mChkBookIds.size());
			}
		}
 	}



 	
 	
 	

 	////////////////////////////////////////////////
 	///////////////         Action       //////////////////
 	////////////////////////////////////////////////

	@Override
	public void onBookLongClick() {
		((MainActivityV5) requireActivity()).showEditView(ImportBookShelfFragmentV5.this, BookShelfEditFragmentV5.EDIT_TARGET.IMPORT);
	}

 	/**
 	 * Uses the user's last selected category and package ids, or "-1" when none. Series books open
 	 * SeriesBookInfoActivityV5 with a slide-in animation; other books go through openBookOrInfo as
 	 * the cloud shelf.
 	 */
 	private void showBookInfoPage(String bookId,  AdapterExtraData extraData) {
 		ShePair c = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
 		ShePair p = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
 		String category = c != null ? c.first : "-1";
 		String pkg = p != null ? p.first : "-1";
 		if (extraData.isSeriesBook) {
 			Intent intent = new Intent();
 			Bundle extras = new Bundle();
 			extras.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
 			extras.putString("isbn_id", extraData.isbn);
 			extras.putString("categoryId", category);
 			extras.putString("pkgId", pkg);
 			extras.putBoolean("is_18X", extraData.is18X);
 			extras.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
 			extras.putString("ga_tag_category", "");
 			extras.putString("bookId", bookId);
 			intent.putExtras(extras);
 			intent.setClass(requireActivity(), SeriesBookInfoActivityV5.class);
 			requireActivity().startActivity(intent);
 			requireActivity().overridePendingTransition(R.anim.slide_in_right, 0);
		} else {
 			BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(),
 					BookLogic.BookSelfType.Cloud, extraData.isMultipleBook, "", "", "");
 		}
 	}


   @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For any id other than ID_LOCAL_CONTENT the loader stays null and requireNonNull throws
		// NullPointerException.
		Log.d(LOGTAG, "onCreateLoader id=" + id);
		Loader<Cursor> loader = null;
		String category_id = category.first;
		String package_id = pkg.first;
		if(id == ID_LOCAL_CONTENT)
			loader = BookShelfLogic.getInstance().getLocalImportContentLoader(category_id, package_id);
		return Objects.requireNonNull(loader);


	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOCAL_CONTENT) {
            mImportedBookList.clear();
            // On an empty cursor moveToFirst is false, so the list stays cleared and the empty
            // image is shown.
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the loader's cursor
                    // lacks a column.
                    String bookId = data.getString(data.getColumnIndexOrThrow("bookId"));
                    String bookName = data.getString(data.getColumnIndexOrThrow("bookName"));
                    String format = data.getString(data.getColumnIndexOrThrow("format"));


                     mImportedBookList.add(new ImportedBook(bookId,bookName,format));
                } while (data.moveToNext());
            }
            // The adapter is given this same list instance, which the next load clears and
            // refills.
            mAdapter.setData(mImportedBookList);
				if (emptyView != null && mRecyclerView != null) {

					if (!mImportedBookList.isEmpty()) {
						emptyView.setVisibility(View.GONE);
						mRecyclerView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						mRecyclerView.setVisibility(View.GONE);
					}
				}
			 // Sums the seriesNumber column over all rows after rewinding with moveToPosition(-1);
			 // e.g. rows "1" and "3" give 4. A null or non-numeric value throws
			 // NumberFormatException.
			 int iSeriesBooks = 0;
			 if (data != null && !data.isClosed()) {
			 int iSeriesNumIndex = data.getColumnIndex("seriesNumber");
			 data.moveToPosition(-1);
		        while (data.moveToNext()) {
		        	iSeriesBooks += Integer.parseInt(data.getString(iSeriesNumIndex));
		        }
			 }

				// Formats the last local category name followed by the series total, e.g. name(4).
				StringBuilder sb = new StringBuilder();
					Formatter formatter = new Formatter(sb);
					formatter.format("%s(%d)", PersonalLogic.getInstance().getLastLocalCategory().second, iSeriesBooks);
					formatter.close();				
				// The toolbar shows the row count, not the series total: those two rows give 2.
				// The label is mBookShelfType's second, so mBookShelfType must be set.
				int bookCount =mImportedBookList.size();
				
				((MainActivityV5)requireActivity()).setBookCountInToolBar(bookCount, mBookShelfType.second);
				// Cached for getBookCount.
				mBookCount = bookCount;



        }
    }

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Hands the adapter a fresh empty list; mImportedBookList keeps its entries until the next
		// load.
		mAdapter.setData(new ArrayList<>());
	}
		

	////////////////////////////////////////////////
	////////////////  Edit Mode   //////////////////
	////////////////////////////////////////////////

	private void setupListener(boolean isAttach) {
	}

	@Override
	public void onClick(View v) {
	}

	//NOTE: BookShelfEditActionListener
	@Override
	public void onCancelDeleteItem() {
		Log.d(LOGTAG, "onCancelDeleteItem");
	}
	
	@Override
	public void onDeleteSelectedItem() {
		Log.d(LOGTAG, "onDeleteSelectedItem");
		// With nothing selected, no dialog is shown and no delete is started.
		if (!mChkBookIds.isEmpty()) {
			showDeleteBook();
			// BookLogic reports each book back through deleteSuccess or deleteFail.
			BookLogic.getInstance().moveBookList(mChkBookIds, this);
		}
	}

	@Override
	public void onEditModeChanged(boolean isEditMode) {
		Log.d(LOGTAG, "onEditModeChanged:" + isEditMode);
		// A repeated state is ignored. Leaving edit mode clears the selection and resets the
		// activity's delete count to 0, and every cell is rebound to show the mode.
		if (this.isEditModeOn == isEditMode) {
			return;
		}
		this.isEditModeOn = isEditMode;
		if(!isEditModeOn){
			mChkBookIds.clear();
			if(getActivity()!=null && getActivity() instanceof MainActivityV5){
				((MainActivityV5)getActivity()).setBookShelfEditMenuDeleteCount(mChkBookIds.size());
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	////////////////////////////////////////////////////
	///////////////////  Delete Dialog   //////////////////
	////////////////////////////////////////////////////
	private static ProgressDialog mLoadingDialog;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	private DialogHandler mDialogHandler = new DialogHandler();
	private int deleteSuccess;
	private int deleteFail;
	public static final int MSG_SHOW_DELETE_DIALOG = 0;
	public static final int MSG_DISMISS_DELETE_DIALOG = 1;
	/**
	 * Receives messages from the worker threads below and shows or dismisses the dialog on its
	 * looper's thread. The toast after dismissal appears only while the fragment is still added.
	 */
	private class DialogHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DELETE_DIALOG:
				// Indeterminate, cancelable dialog with no title.
				mLoadingDialog = ProgressDialog.show(requireActivity(), "", "檔案刪除中,請稍候", true,true);
				break;
			case MSG_DISMISS_DELETE_DIALOG:
				mLoadingDialog.dismiss();
				if(isAdded() && requireActivity() instanceof MainActivityV5){
					((MainActivityV5)requireActivity()).showToast(requireActivity().getResources().getString(R.string.tips_dialog_delete));
				}
				
				break;
			}

		}
	}
	
	/**
	 * The thread only queues the show message; the dialog appears when the handler's looper
	 * handles it.
	 */
	private void showDeleteBook() {
        new Thread(() -> {
            mDialogHandler.sendEmptyMessage(MSG_SHOW_DELETE_DIALOG);
        }).start();
		}
	
	/**
	 * Waits one second before queuing the dismiss; if the wait is interrupted, the trace is
	 * printed and the dismiss is still sent.
	 */
	private void deleteBookFinish() {
		new Thread(() -> {
            try {
                Thread.sleep(1*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDialogHandler.sendEmptyMessage(MSG_DISMISS_DELETE_DIALOG);
        }).start();


	}

    @Override
    public void deleteSuccess(String bookId) {
        // Per-book result counters, reset by checkDeleteFinish once a batch completes.
        deleteSuccess++;
        checkDeleteFinish();
    }

    @Override
    public void deleteFail(String bookId) {
        deleteFail++;
        checkDeleteFinish();
    }

    /**
     * Finishes once success plus failure reaches the selection size; e.g. 3 selected with 2
     * successes and 1 failure gives 3, which is not below 3, so the dismiss is scheduled. The
     * selection itself is not cleared here.
     */
    private void checkDeleteFinish() {
		if (deleteSuccess + deleteFail < mChkBookIds.size()) {
			return;
		}
		deleteBookFinish();
		deleteSuccess = 0;
		deleteFail = 0;
	}
	
    /**
     * Row count from the last finished load, or 0 before any load.
     */
    public int getBookCount() {
        return mBookCount;
    }

    private int mBookCount = 0;

	public RecyclerView getListView() {
		return mRecyclerView;
	}

	/**
	 * Moves up one grid row by stepping back one span from the first visible item, clamped at 0.
	 * On a phone, position 5 goes to 3 and position 1 goes to 0.
	 */
	public void onClickScrollUp() {
		boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

		if (mRecyclerView != null && layoutManager != null && !mImportedBookList.isEmpty()) {
			int firstVisible = layoutManager.findFirstVisibleItemPosition();
			int spanCount = isPad ? 3 : 2;
			int targetPosition = Math.max(0, firstVisible - spanCount);
			layoutManager.scrollToPositionWithOffset(targetPosition, 0);
		}
	}

	/**
	 * Moves down one row, capped at the last item. On a pad with 10 items, position 8 targets
	 * min(9, 11) = 9.
	 */
	public void onClickScrollDown() {
		boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

		if (mRecyclerView != null && layoutManager != null && !mImportedBookList.isEmpty()) {
			int firstVisible = layoutManager.findFirstVisibleItemPosition();
			int spanCount = isPad ? 3 : 2;
			int targetPosition = Math.min(layoutManager.getItemCount() - 1, firstVisible + spanCount);
			layoutManager.scrollToPositionWithOffset(targetPosition, 0);
		}
	}

	/**
	 * Works on an AbsListView, not the RecyclerView. When scrolling stops at position 0, it reads
	 * the first child's top and the list's top padding without keeping either value.
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
				view.getChildAt(0).getTop();
				view.getPaddingTop();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		
	}

}
