/*
 * Shows a horizontal row of recently bought books on the main page, kept hidden until its cursor
 * loader returns at least one row. When the view is created it may ask the server for a fresh
 * list, at most once per two minutes per user, and then starts a loader over local data; a success
 * event carrying this fragment's view id restarts that loader. A main-looper handler polls whether
 * the category is available and retries empty loads, and every runnable it posts is kept in a list
 * so all of them can be cancelled together. The loader is destroyed after a lasting pause or on a
 * cancel event, and is rebuilt on resume.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecentBuyFragmentV5 extends BaseFragment implements
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener {

	private static final String TAG = ModuleRecentBuyFragmentV5.class.getSimpleName();

	protected OnFragmentAction onFragmentAction;
	/**
	 * Elapsed-realtime stamp of the last click that passed the 500 ms window in allowClick.
	 */
	protected long startTime = 0;
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500; // ms

	private ConstraintLayout mainContainer;
	private RecyclerView recyclerView;
	private ImageView imgIcon;
	private TextView txLabel, txMore;
	private View rootView;

	private ModuleBookCommonCursorAdapter cursorAdapter;

	/**
	 * Tags this fragment's server request so onGetBookListDone can tell its own results apart. It
	 * stays 0 until init sends a request, and then it is 0 in the refresh request too.
	 */
	private int randomViewID = 0;

	public static final int ID_RECENT_BUY = 3024;

	/**
	 * The package and category ids are fixed here and shared by the sync call, the loader, the
	 * time-limit preference and the book-info extras.
	 */
	private static final String pkgId = "0";
	private static final String categoryId = "999999";

	/**
	 * Created in onCreateView. While it is null, postInHandler drops runnables without running
	 * them.
	 */
	private MyHandler mHandler = null;
	private static final int MSG_WHAT_CHECK_CATEGORY_EXIST = 1234;
	/**
	 * Every runnable posted through postInHandler is kept here so removeHandlerCallbacks can
	 * cancel all of them. The list is emptied only there.
	 */
	protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

	/**
	 * checkTimes counts category-poll messages and is never reset. retry is the number of restarts
	 * still allowed after an empty load.
	 */
	private int checkTimes = 0;
	private int retry = 5;

	public static ModuleRecentBuyFragmentV5 newInstance() {
		ModuleRecentBuyFragmentV5 fragment = new ModuleRecentBuyFragmentV5();
		fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_recent_buy));
		return fragment;
	}

	/**
	 * Returns a new instance with the same fragment id. No field state is carried over.
	 */
	public BaseFragment clone() {
		ModuleRecentBuyFragmentV5 fragment = new ModuleRecentBuyFragmentV5();
		fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_recent_buy));
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnFragmentAction. Registering on the bus here lets the
		// @Subscribe methods receive events until onDetach unregisters.
		super.onAttach(activity);
		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
		}
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BusProvider.getInstance().unregister(this);
		onFragmentAction = null;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
		// Bound to the main looper, so posted runnables and the poll run on the UI thread, where
		// the loader calls are made.
		mHandler = new MyHandler(Looper.getMainLooper());
		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// findView must run before init, because init uses recyclerView. findView also needs
		// mHandler, which onCreateView has already created.
		findView();
		init();
	}

	private void findView() {
		mainContainer = rootView.findViewById(R.id.main_container);
		recyclerView = rootView.findViewById(R.id.rvMain);
		imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
		txLabel = (TextView) rootView.findViewById(R.id.txLabel);
		txMore = (TextView) rootView.findViewById(R.id.txMore);

		imgIcon.setImageResource(R.drawable.multi_read);
		txLabel.setText(R.string.mainpage_module_recent_buy);
		mainContainer.setVisibility(View.GONE);
		// The first category check runs one second after the view is built.
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_CATEGORY_EXIST, 1000);
	}

	private void init() {
		String USERNAME = SystemManager.getInstance().getCurrentUser();

		long expiredTime = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(USERNAME, pkgId, categoryId);

		// Fetch from the server only when no time is stored (-1) or now lies more than 120000 ms
		// (two minutes) past the stored time. Otherwise only local data is loaded, and the time is
		// not renewed.
		if (expiredTime == -1 || (System.currentTimeMillis() - expiredTime) > 120000L) {
			// Math.random() lies in [0,1), so the product plus 1 lies in [1,10000). After
			// truncation the id is 1 to 9999, never 0.
			randomViewID = (int) (Math.random() * 9999 + 1);
			SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, "" + randomViewID);
			// Stores the time of this request, which the expiry check above reads on the next
			// init.
			UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(USERNAME, pkgId, categoryId);
		}

		LinearLayoutManager llManager = new LinearLayoutManager(getContext());
		llManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(llManager);
		// The adapter starts without a cursor. onLoadFinished supplies one.
		cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), false);
		cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECENTLY);
		cursorAdapter.setFlags(isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));

		recyclerView.setAdapter(cursorAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));
		initLoader();
	}

	private void initLoader() {
		// initLoader reuses an existing loader with this id instead of creating a new one.
		LoaderManager.getInstance(this).initLoader(ID_RECENT_BUY, null, this);
		isLoaderExist = true;
	}

	private void restartLoader() {
		// Called from delayed runnables, bus events and the poll, which can arrive after the
		// fragment is removed, so it is skipped unless the fragment is added.
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(ID_RECENT_BUY, null, this);
			isLoaderExist = true;
		}
	}

	/**
	 * Rejects a click within 500 ms of the last accepted one, and otherwise returns whether the
	 * main page API is unlocked. The stamp moves even when that lock refuses the click. Example:
	 * clicks at 1000, 1300 and 1600 ms give accept, reject, then accept, because the rejected
	 * click leaves startTime at 1000.
	 */
	private boolean allowClick() {
		long now = SystemClock.elapsedRealtime();
		boolean unlock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
		if ((now - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
			return false;
		}
		startTime = now;
		return unlock;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onStart() {
		super.onStart();
		setupListener(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds a loader that the onPause runnable or the cancel event destroyed.
		if (!isLoaderExist) {
			restartLoader();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The 1.5 s delay and the isResumed check keep a short pause followed by a resume from
		// tearing the loader down.
		postInHandler(() -> {
			if (isAdded() && !isResumed() && isLoaderExist) {
				isLoaderExist = false;
				destroyLoader(ID_RECENT_BUY);
			}
		}, 1500);
	}

	@Override
	public void onStop() {
		super.onStop();
		setupListener(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == ID_RECENT_BUY) {
			return BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, "-1");
		}
		// Any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		if (loader.getId() == ID_RECENT_BUY) {
			if (recyclerView != null) {
				if (cursorAdapter != null) {
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						cursorAdapter.swapCursor(c);
						mainContainer.setVisibility(View.VISIBLE);
						// Tells other listeners that this module has just become visible.
						BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
					} else {
						// An empty result is swapped in too, as the loader closes the previous
						// cursor.
						cursorAdapter.swapCursor(c);
						// retry starts at 5, so empty results schedule at most five restarts, each
						// 3 s later. Once retry reaches 0, further empty loads only decrement it,
						// and it is never reset.
						if (retry > 0) {
							postInHandler(() -> restartLoader(), 3000);
						}

						retry--;
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == ID_RECENT_BUY) {
			if (recyclerView != null) {
				if (cursorAdapter != null) {
					// Drops the adapter's cursor, because the loader is about to release it.
					cursorAdapter.swapCursor(null);
				}
			}
		}
	}

	@Subscribe
	public void onGetBookListDone(RequestEventGetBookList event) {
		if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
			// Restarts the loader for a success event that carries this fragment's id or an empty
			// view id.
			if ((event.viewId.equals("" + randomViewID)) || event.viewId.length() == 0) {
				restartLoader();
			}
		}
	}

	private void setupListener(boolean setup) {
	}

	@Override
	public void onOpenBookInfo(String contentId, AdapterExtraData adapterExtraData) {
		if (allowClick()) {
			BookLogManager.getInstance().saveLogNewHomeClickEvent(
					"購買的書/最近購買", "book", contentId);
			// Series or multiple-volume books open the series info screen directly. Any other book
			// is handed to openBookOrInfo.
			if (adapterExtraData.isSeriesBook || adapterExtraData.isMultipleBook) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("SeriesBookInfoDisplayType",
						SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
				bundle.putString("isbn_id", adapterExtraData.isbn);
				// If the category counts as a subscribe category, "-1" is sent instead of the real
				// id.
				bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
				bundle.putString("pkgId", pkgId);
				bundle.putBoolean("is_18X", adapterExtraData.is18X);
				bundle.putString("BookSelfType", BookLogic.BookSelfType.Buy.toString());
				bundle.putString("ga_tag_category", getString(R.string.mainpage_module_recent_buy));
				intent.putExtras(bundle);
				intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
				getActivity().startActivity(intent);
			} else {
				BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Buy;
				String categoryName = getString(R.string.mainpage_module_recent_buy);
				BookShelfLogic.getInstance().openBookOrInfo(contentId, onFragmentAction, getActivity(), bookSelfType,adapterExtraData.isMultipleBook, pkgId,categoryId,categoryName);
			}
		}
	}

	@Override
	public void onClickFollow(String isbn) {

	}

	private boolean isFictionPkg(String pkgId) {
		return BookShelfLogic.isFictionPkg(pkgId);
	}

	private boolean isTrialPkg(String pkgId) {
		return BookShelfLogic.isTrialPkg(pkgId);
	}

	private boolean isBuyPkg(String pkgId) {
		return BookShelfLogic.isBuyPkg(pkgId);
	}


	@Subscribe
	public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent noti) {
		// Acts only while the host's new home page is visible. The host is cast to MainActivityV5.
		if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {

			String USERNAME = SystemManager.getInstance().getCurrentUser();

			boolean categoryExist = UserPreferencesManager.getInstance().getCategoryRecentBuyAvailable(USERNAME);

			if (categoryExist) {
				// The sync request runs first, and the loader restarts 500 ms later over local
				// data. A later success event restarts it again through onGetBookListDone.
				postInHandler(() -> SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, "" + randomViewID));
				postInHandler(() -> restartLoader(), 500);
			}
		}
	}

	@Subscribe
	public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent noti) {
		// Cancels pending runnables and the category poll first, so none of them restarts the
		// loader after it is destroyed.
		removeHandlerCallbacks(MSG_WHAT_CHECK_CATEGORY_EXIST);
		if (mHandler != null) {
			if (isLoaderExist) {
				mHandler.post(() -> {
					destroyLoader(ID_RECENT_BUY);
					isLoaderExist = false;
				});
			}
		}
	}

	private void postInHandler(Runnable runnable) {
		postInHandler(runnable, 0);
	}

	/**
	 * A delay of 0 or less posts the runnable for immediate execution.
	 */
	private void postInHandler(Runnable runnable, long delay) {
		if (mHandler != null) {
			runnableQueue.add(runnable);
			if (delay > 0) {
				mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
			} else {
				mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
			}
		}
	}


	private void removeHandlerCallbacks(int... msg) {
		if (runnableQueue != null && mHandler != null) {
			for (Runnable runnable : runnableQueue) {
				if (mHandler != null) {
					// With a null token, removeCallbacks removes every pending post of this
					// runnable.
					mHandler.removeCallbacks(runnable, null);
				}
			}
			runnableQueue.clear();
		}

		// Also drops any pending messages with the given what codes, such as the category poll.
		if (msg != null && msg.length > 0 && mHandler != null) {
			for (int m : msg) {
				if (mHandler != null) mHandler.removeMessages(m);
			}
		}
	}

	@Override
	public void removeAllCallbacks() {
		// Destroys the loader and cancels all queued work before the base class does its own
		// cleanup.
		if (isLoaderExist) {
			destroyLoader(ID_RECENT_BUY);
			isLoaderExist = false;
		}
		removeHandlerCallbacks(MSG_WHAT_CHECK_CATEGORY_EXIST);
		super.removeAllCallbacks();
	}

	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void dispatchMessage(@NonNull Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
				case MSG_WHAT_CHECK_CATEGORY_EXIST:
					// poll up to 4 times, once a second, until the recent-buy category is available
					checkTimes += 1;
					// Checks run at counts 1 to 4, and the fifth message ends the polling.
					// checkTimes is never reset, so if this instance builds its view again, it
					// gets no fresh checks.
					if (checkTimes < 5 && isAdded()) {
						String USERNAME = SystemManager.getInstance().getCurrentUser();
						if (UserPreferencesManager.getInstance().getCategoryRecentBuyAvailable(USERNAME)) {
							restartLoader();
						} else {
							sendEmptyMessageDelayed(MSG_WHAT_CHECK_CATEGORY_EXIST, 1000);
						}
					}

					break;

				default:
					break;
			}
		}
	}

}
