/*
 * Shows a home-page module with up to three blog articles, read from a cursor loader and laid out
 * as one large cover and two small ones. On creation the view sizes its covers from the screen
 * width and hides itself. It asks the server for fresh blog data at most once every three minutes,
 * then starts the loader. When the loader delivers rows, the module fills its slots and becomes
 * visible. Clicks open the article reader and log a download or fetch the linked book. Bus events
 * and delayed handler posts restart or destroy the loader as the page is paused, resumed or
 * refreshed.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.view.crop.ImageScaleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ModuleBlogFragmentV5 extends BaseFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private final static String TAG = "ModuleBlogFragmentV5";

	/**
	 * Loader id shared by initLoader, restartLoader, destroyLoader and the id check in
	 * onCreateLoader and onLoadFinished.
	 */
	private final static int LOADER_ID_GET_BLOG_ARTICLE = 3001;

	private View rootView;

	private ConstraintLayout mainContainer;
	private ImageView imgIcon;
	private TextView txLabel;
	private TextView txMore;
	private ImageScaleView imgCover1;
	private ImageScaleView imgCover2;
	private ImageScaleView imgCover3;
	private TextView txMainLabel1;
	private TextView txMainLabel2;
	private TextView txMainLabel3;
	private TextView txSubLabel1;
	private TextView txSubLabel2;
	private TextView txSubLabel3;

	/**
	 * Set to the host activity in onAttach and cleared in onDetach.
	 */
	protected OnFragmentAction onFragmentAction;

	/**
	 * Ids for each visible slot, written by setUIItem1 to setUIItem3 and read by onClick; they
	 * stay empty strings until the first load fills them.
	 */
	private String articleId1 = "", articleId2 = "", articleId3 = "";
	private String guid1 = "", guid2 = "", guid3 = "";
	private String bookId1 = "", bookId2 = "", bookId3 = "";

	/**
	 * Elapsed-realtime stamp of the last accepted click, used by allowClick as a 500 ms debounce
	 * window.
	 */
	protected long startTime = 0;
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

	private String ga_category = "";

	/**
	 * Remaining empty-result reloads in onLoadFinished; it starts at 5, so at most five extra
	 * reloads are scheduled.
	 */
	private int retry;

	/**
	 * Created on the main looper in onCreateView; while it is null, postInHandler drops its
	 * runnable without posting it.
	 */
	private Handler mHandler;

	/**
	 * Every runnable posted through postInHandler is kept here so removeHandlerCallbacks can
	 * cancel all pending ones at once; it is only emptied there.
	 */
	protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

	/**
	 * Tags the fragment with the blog module id string, and clone does the same, so a copy is
	 * identified the same way.
	 */
	public static ModuleBlogFragmentV5 newInstance() {
		ModuleBlogFragmentV5 fragment = new ModuleBlogFragmentV5();
		fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_blog));
		return fragment;
	}

	@Override
	public BaseFragment clone() {
		ModuleBlogFragmentV5 fragment = new ModuleBlogFragmentV5();
		fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_blog));
		return fragment;
	}

	public ModuleBlogFragmentV5() {
		retry = 5;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnFragmentAction; otherwise the cast failure is rethrown
			// with a message naming the activity.
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must"
					+ " implement OnFragmentAction");
		}
		// Registering with the Otto bus here and unregistering in onDetach keeps the @Subscribe
		// methods live only while attached.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		BusProvider.getInstance().unregister(this);

		onFragmentAction = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Pads, and e-ink devices treated as pads, get a separate layout; findView applies the
		// same test when it sizes the covers.
		if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
			rootView = inflater.inflate(R.layout.fragment_module_blog_pad, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_module_blog, container, false);
		}

		mHandler = new Handler(Looper.getMainLooper());

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The views must be bound before init starts the loader, because onLoadFinished writes
		// into them and into mainContainer.
		findView();
		init();
	}

	private void findView() {
		mainContainer = rootView.findViewById(R.id.main_container);
		imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
		txLabel = (TextView) rootView.findViewById(R.id.txLabel);
		txMore = (TextView) rootView.findViewById(R.id.txMore);
		imgCover1 = (ImageScaleView) rootView.findViewById(R.id.imgCover1);
		imgCover2 = (ImageScaleView) rootView.findViewById(R.id.imgCover2);
		imgCover3 = (ImageScaleView) rootView.findViewById(R.id.imgCover3);
		txMainLabel1 = (TextView) rootView.findViewById(R.id.txMainLabel1);
		txMainLabel2 = (TextView) rootView.findViewById(R.id.txMainLabel2);
		txMainLabel3 = (TextView) rootView.findViewById(R.id.txMainLabel3);
		txSubLabel1 = (TextView) rootView.findViewById(R.id.txSubLabel1);
		txSubLabel2 = (TextView) rootView.findViewById(R.id.txSubLabel2);
		txSubLabel3 = (TextView) rootView.findViewById(R.id.txSubLabel3);

		imgIcon.setImageResource(R.drawable.multi_blog);
		txLabel.setText(R.string.mainpage_module_blog);
		txMore.setVisibility(View.VISIBLE);

		int screenWidth = SystemManager.getInstance().getScreenWidth();

		ViewGroup.LayoutParams lp1 = imgCover1.getLayoutParams();
		ViewGroup.LayoutParams lp2 = imgCover2.getLayoutParams();
		ViewGroup.LayoutParams lp3 = imgCover3.getLayoutParams();
		if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
			// Pad sizing works from the screen width minus 20 dp of margin on each side. The large
			// cover takes about 58% of that width, at a height of about 0.513 times its width. The
			// small covers are square at about 13.6%. For example, with a 1080 px screen and 60 px
			// for 20 dp, 960 px remains, giving 560×287 and 130×130.
			lp1.width = (int) ((screenWidth - SystemManager.getInstance().convertDpToPixel(20f) * 2) * 0.58333333f);
			lp1.height = (int) (lp1.width * 0.512987f);
			imgCover1.setLayoutParams(lp1);

			lp2.width = lp3.width = (int) ((screenWidth - SystemManager.getInstance().convertDpToPixel(20f) * 2) * 0.13636364f);
			lp2.height = lp3.height = (int) ((screenWidth - SystemManager.getInstance().convertDpToPixel(20f) * 2) * 0.13636364f);
			imgCover2.setLayoutParams(lp2);
			imgCover3.setLayoutParams(lp3);
		} else {
			// Phone sizing keeps the layout width and sets only heights. The large cover is 0.52
			// of the width minus two margins. Each small cover is the width minus three margins,
			// halved with integer division. For example, 1080 px with 60 px margins gives 499 and
			// 450.
			lp1.height = (int) ((screenWidth - SystemManager.getInstance().convertDpToPixel(20f) * 2) * 0.52f);
			imgCover1.setLayoutParams(lp1);

			lp2.height = lp3.height = (screenWidth - SystemManager.getInstance().convertDpToPixel(20f) * 3) / 2;
			imgCover2.setLayoutParams(lp2);
			imgCover3.setLayoutParams(lp3);
		}

		// The module stays hidden until onLoadFinished has at least one row to show.
		mainContainer.setVisibility(View.GONE);
	}

	private void init() {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		long now = System.currentTimeMillis();
		// The stored time of the last blog request for this user throttles requests: a new one is
		// sent only if more than 180000 ms have passed. The timestamp is saved at once, before any
		// reply, so repeated calls inside three minutes send nothing.
		// onNotifyRefreshModuleDataEvent shares this stamp.
		long pref_time = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(currentUser, "88888888");
		if (now - pref_time > 180000L) { // 3min
			// request blog data
			BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(currentUser, "88888888");
			SyncDataLogic.getInstance().getBlogCategoryDataV5(param);
			UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(currentUser, "88888888", now);
		}


		// The analytics category passed to the reader, made of the book-list and blog-module
		// strings joined by an underscore.
		ga_category = getString(R.string.category_booklist) + "_" + getString(R.string.mainpage_module_blog);

		initLoader();
	}

	private void initLoader() {
		// initLoader reuses an existing loader with this id if there is one; restartLoader below
		// always discards it and queries again.
		LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BLOG_ARTICLE, null, this);
		isLoaderExist = true;
	}

	private void restartLoader() {
		// Skipped when the fragment is not added, since delayed posts from the handler can run
		// after it is removed.
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BLOG_ARTICLE, null, this);
			isLoaderExist = true;
		}
	}

	private boolean allowClick() {
		// Clicks less than 500 ms after the last accepted one are refused. A click outside that
		// window always moves startTime, even if the main-page API is locked and false is
		// returned. For example, with clicks at 1000, 1300 and 1600 ms, the one at 1300 is refused
		// and the one at 1600 passes the time test.
		long curTime = SystemClock.elapsedRealtime();
		boolean isUnlock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();

		if (curTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
			return false;
		}
		startTime = curTime;

		return isUnlock;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txMore) {
			// The "more" link uses no time debounce and checks only the API lock. It logs the
			// click, then asks, via the bus, for the shelf to switch to the latest-blog view.
			boolean isAPIUnlock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
			if (isAPIUnlock) {
				// Log Event
				BookLogManager.getInstance().saveLogNewHomeClickEvent("\u5c0f\u7de8\u56b4\u9078", 
						"\u770b\u66f4\u591a", "");

				ShePair shelf = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
				HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) 
						+ "_" + shelf.first
						+ "_" + getString(R.string.mainpage_module_header_more),
						getString(R.string.action_open),
						getString(R.string.mainpage_module_blog),
						"");

				BusProvider.getInstance().post(new NotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST));
			}
		} else if (v.getId() == R.id.imgCover1
				|| v.getId() == R.id.txMainLabel1
				|| v.getId() == R.id.txSubLabel1) {
			// Each slot's cover, title and excerpt all open the same article, using the ids saved
			// for that slot.
			if (allowClick())
				openArticle(articleId1, guid1, bookId1);
		} else if (v.getId() == R.id.imgCover2
				|| v.getId() == R.id.txMainLabel2
				|| v.getId() == R.id.txSubLabel2) {
			if (allowClick())
				openArticle(articleId2, guid2, bookId2);
		} else if (v.getId() == R.id.imgCover3
				|| v.getId() == R.id.txMainLabel3
				|| v.getId() == R.id.txSubLabel3) {
			if (allowClick())
				openArticle(articleId3, guid3, bookId3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are set only while resumed and removed in onPause, so clicks are ignored while
		// paused.
		setupListener(true);

		// The flag is cleared when onPause or a cancel event destroys the loader, so coming back
		// to the page reloads it.
		if (!isLoaderExist)
			restartLoader();
	}

	@Override
	public void onPause() {
		super.onPause();

		setupListener(false);

		// The loader is destroyed 1.5 s after pausing, and only if the fragment has not been
		// resumed by then. A quick pause and resume keeps the loader alive.
		postInHandler(() -> {
			if (isAdded() && !isResumed() && isLoaderExist) {
				isLoaderExist = false;
				destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
			}
		}, 1500);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void setupListener(boolean isSet) {
		if (txMore != null)
			txMore.setOnClickListener(isSet ? this : null);
		if (imgCover1 != null)
			imgCover1.setOnClickListener(isSet ? this : null);
		if (imgCover2 != null)
			imgCover2.setOnClickListener(isSet ? this : null);
		if (imgCover3 != null)
			imgCover3.setOnClickListener(isSet ? this : null);
		if (txMainLabel1 != null)
			txMainLabel1.setOnClickListener(isSet ? this : null);
		if (txMainLabel2 != null)
			txMainLabel2.setOnClickListener(isSet ? this : null);
		if (txMainLabel3 != null)
			txMainLabel3.setOnClickListener(isSet ? this : null);
		if (txSubLabel1 != null)
			txSubLabel1.setOnClickListener(isSet ? this : null);
		if (txSubLabel2 != null)
			txSubLabel2.setOnClickListener(isSet ? this : null);
		if (txSubLabel3 != null)
			txSubLabel3.setOnClickListener(isSet ? this : null);
	}



	/*=====================================
	 * START : Loader
	 ====================================*/
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> loader = null;

		// Only the blog article id yields a loader; any other id returns null.
		if (id == LOADER_ID_GET_BLOG_ARTICLE) {
			loader = BookShelfLogic.getInstance().getBlogCategoryDataLoader(
					SystemManager.getInstance().getCurrentUser(), "88888888");
		}

		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.getId();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int loaderId = loader.getId();

		if (loaderId == LOADER_ID_GET_BLOG_ARTICLE) {
			// Rows fill the slots in cursor order. Rows two and three are passed only if
			// moveToNext succeeds, and a null hides that slot. For example, a two-row cursor shows
			// slots 1 and 2 and hides slot 3.
			if (data != null && data.getCount() > 0 && !data.isClosed() && data.moveToFirst()) {
				setUIItem1(data);
				setUIItem2(data.moveToNext() ? data : null);
				setUIItem3(data.moveToNext() ? data : null);
				mainContainer.setVisibility(View.VISIBLE);

				// Tells listeners on the bus that this module's visibility changed, since it may
				// have just gone from GONE to VISIBLE.
				BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
			} else {
				// no data yet, retry a limited number of times
				if (retry > 0) {
					// An empty or closed cursor schedules a reload in 3 s while retries remain.
					// The counter keeps falling after it reaches zero, and the module stays
					// hidden.
					postInHandler(() -> restartLoader(), 3000);
				}
				retry--;
			}
		}
	}
	/*=====================================
	 * END : Loader
	 ====================================*/

	private void setUIItem1(Cursor data) {
		int index;

		// getColumnIndexOrThrow throws if the loader's cursor lacks any of these columns, so the
		// query must always select all six.
		index = data.getColumnIndexOrThrow("book_id");
		String book_id = data.getString(index);
		index = data.getColumnIndexOrThrow("articleId");
		String articleId = data.getString(index);
		index = data.getColumnIndexOrThrow("post_title");
		String post_title = data.getString(index);
		index = data.getColumnIndexOrThrow("post_excerpt");
		String post_excerpt = data.getString(index);
		index = data.getColumnIndexOrThrow("guid");
		String guid = data.getString(index);
		index = data.getColumnIndexOrThrow("pic");
		String pic = data.getString(index);

		articleId1 = articleId;
		bookId1 = book_id;
		guid1 = guid;

		// Glide uses the fallback drawable when the model is null and the error drawable when
		// loading fails. An empty URL skips the network and loads the placeholder drawable
		// directly.
		if (pic != null && pic.length() > 0) {
			Glide.with(getContext())
					.load(pic)
					.fallback(R.drawable.cover_white_bg)
					.error(R.drawable.cover_white_bg)
					.centerCrop()
					.into(imgCover1);
		} else {
			Glide.with(getContext())
					.load(R.drawable.cover_white_bg)
					.centerCrop()
					.into(imgCover1);
		}

		txMainLabel1.setText(post_title);
		txSubLabel1.setText(post_excerpt);
	}

	private void setUIItem2(Cursor data) {
		int index;


		// A null cursor means there is no second row. The views become INVISIBLE rather than GONE,
		// so they keep their space and the layout does not shift.
		if (data != null) {
			imgCover2.setVisibility(View.VISIBLE);
			txMainLabel2.setVisibility(View.VISIBLE);
			txSubLabel2.setVisibility(View.VISIBLE);
			index = data.getColumnIndexOrThrow("book_id");
			String book_id = data.getString(index);
			index = data.getColumnIndexOrThrow("articleId");
			String articleId = data.getString(index);
			index = data.getColumnIndexOrThrow("post_title");
			String post_title = data.getString(index);
			index = data.getColumnIndexOrThrow("post_excerpt");
			String post_excerpt = data.getString(index);
			index = data.getColumnIndexOrThrow("guid");
			String guid = data.getString(index);
			index = data.getColumnIndexOrThrow("pic");
			String pic = data.getString(index);

			articleId2 = articleId;
			bookId2 = book_id;
			guid2 = guid;

			if (pic != null && pic.length() > 0) {
				Glide.with(getContext())
						.load(pic)
						.fallback(R.drawable.cover_white_bg)
						.error(R.drawable.cover_white_bg)
						.centerCrop()
						.into(imgCover2);
			} else {
				Glide.with(getContext())
						.load(R.drawable.cover_white_bg)
						.centerCrop()
						.into(imgCover2);
			}

			txMainLabel2.setText(post_title);
			txSubLabel2.setText(post_excerpt);
		} else {
			imgCover2.setVisibility(View.INVISIBLE);
			txMainLabel2.setVisibility(View.INVISIBLE);
			txSubLabel2.setVisibility(View.INVISIBLE);
		}
	}

	private void setUIItem3(Cursor data) {
		int index;

		// Same as slot 2: a null cursor hides the third slot's views and keeps their space.
		if (data != null) {
			imgCover3.setVisibility(View.VISIBLE);
			txMainLabel3.setVisibility(View.VISIBLE);
			txSubLabel3.setVisibility(View.VISIBLE);
			index = data.getColumnIndexOrThrow("book_id");
			String book_id = data.getString(index);
			index = data.getColumnIndexOrThrow("articleId");
			String articleId = data.getString(index);
			index = data.getColumnIndexOrThrow("post_title");
			String post_title = data.getString(index);
			index = data.getColumnIndexOrThrow("post_excerpt");
			String post_excerpt = data.getString(index);
			index = data.getColumnIndexOrThrow("guid");
			String guid = data.getString(index);
			index = data.getColumnIndexOrThrow("pic");
			String pic = data.getString(index);

			articleId3 = articleId;
			bookId3 = book_id;
			guid3 = guid;

			if (pic != null && pic.length() > 0) {
				Glide.with(getContext())
						.load(pic)
						.fallback(R.drawable.cover_white_bg)
						.error(R.drawable.cover_white_bg)
						.centerCrop()
						.into(imgCover3);
			} else {
				Glide.with(getContext())
						.load(R.drawable.cover_white_bg)
						.centerCrop()
						.into(imgCover3);
			}

			txMainLabel3.setText(post_title);
			txSubLabel3.setText(post_excerpt);
		} else {
			imgCover3.setVisibility(View.INVISIBLE);
			txMainLabel3.setVisibility(View.INVISIBLE);
			txSubLabel3.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The reader is opened first. openReader may stop early when the user is not logged in, but
	 * the log entry and the book handling below still run.
	 */
	private void openArticle(String articleId, String guid, String bookId) {
		// Log Event
		BookLogManager.getInstance().saveLogNewHomeClickEvent("\u5c0f\u7de8\u56b4\u9078", 
				"blog", 
				articleId);

		// open reader
		openReader(articleId, bookId, guid, BlogArticleFragment.ArticleIntent.BLOG);

		// A book found on the shelf gets a download-log call of type 1, since isBlogArticle is
		// false. Otherwise the activity flag is set and the single book is requested by id.
		if (bookId != null && bookId.length() > 0) {
			String userId = SystemManager.getInstance().getCurrentUser();

			BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
			if (bookInfo != null) { // 表示這本書在書櫃裡
				// send UserDownloadLog API
				sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), false);
			} else {
				// Send GetSingleBook
				// 使用bookId來抓取資料，把bookId放到List中
				HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
				List<String> bookIdList = new ArrayList<String>();
				bookIdList.add(bookId);

				SyncDataLogic.getInstance().getSingleBookV5("blogarticle&blog", bookIdList);
			}
		}
	}

	private void openReader(String mBlog_id, String book_id, String guid, BlogArticleFragment.ArticleIntent articleIntent) {
		// A user who is not logged in gets the login dialog and no reader.
		if (!PersonalLogic.getInstance().isLogin()) {
			BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
			return;
		}

		// A running audio player is paused through the bus before the reader opens.
		if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null
				&& MainActivityV5.getPlayerManager().isRunning()) {
			BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
		}

		SyncDataLogic.getInstance().openBlogReader(getActivity(), mBlog_id, book_id, guid, true, articleIntent, ga_category);
	}

	private void sendUserDownloadLog(String book_id, String package_id, boolean isBlogArticle) {
		if (!PersonalLogic.getInstance().isLogin()) {
			return;
		}

		String userId = SystemManager.getInstance().getCurrentUser();
		String sessionId = UserPreferencesManager.getInstance().getSessionId();

		String BCS = "";
		// Builds the pkgid parameter from every non-empty package id of the book. A comma goes
		// before each id except the first, so ids A and B give "&pkgid=A,B". With no rows, BCS
		// stays empty.
		Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, book_id);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				BCS = "&pkgid=";
				for(int i = 0; i < cursor.getCount(); i++) {
					String pkgId = cursor.getString(cursor.getColumnIndex("packageId"));
					if(pkgId != null && !"".equals(pkgId)) {
						BCS += (BCS.endsWith("=") ? "" : ",") + pkgId;
					}

					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		// A non-empty package_id argument replaces whatever list was built from the database.
		if (package_id != null && package_id.length() > 0) {
			BCS = "&pkgid=" + package_id;
		}

		// Defaults to "&rent=free" when the user has no package rows. Otherwise ids are joined
		// with commas, and no comma follows the id on the last row, so ids A and B give
		// "&rent=A,B".
		String BML = "&rent=free";
		Cursor cursor2 = BookDBManager.getInst().getUserAllPackageOnId(userId);
		if(cursor2 != null) {
			if(cursor2.getCount() > 0) {
				cursor2.moveToFirst();
				BML = "&rent=";
				for(int i = 0; i < cursor2.getCount(); i++) {
					String pkgId = cursor2.getString(cursor2.getColumnIndex("packageId"));
					if(pkgId != null && !"".equals(pkgId)) {
						if(i == cursor2.getCount()-1) {
							BML += pkgId;
						} else {
							BML += pkgId + ",";
						}
					}

					cursor2.moveToNext();
				}
			}

			cursor2.close();
		}

		// Log type 1 is used for shelf books and 3 for blog articles; every call in this class
		// passes false, so it always sends 1.
		int user_log_type = 1;
		if (isBlogArticle) {
			user_log_type = 3;
		}

		String book_category = "";
		// The book's category is sent when the book is known locally; otherwise it is an empty
		// string.
		BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, book_id);
		if (bookInfo != null)
			book_category = bookInfo.getBook_category();

		UserDownloadLogRequestParam p = new UserDownloadLogRequestParam(
				userId, book_id, sessionId, BCS, BML, user_log_type, book_category);
		SyncDataLogic.getInstance().sendUserDownloadLogV5(p);
	}

	@Subscribe
	public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData event) {
		// Only a successful blog fetch triggers a reload, posted to the main thread because bus
		// events may be delivered on another thread.
		if (event.type == RequestEventGetBlogCategoryData.EventType.SUCCESS) {
			if (mHandler != null) {
				postInHandler(() -> restartLoader());
			}
		}
	}

	@Subscribe
	public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent evt) {
		// Refreshes only while the new home page is shown. The throttled request is posted first,
		// then the loader restarts 1 s later so the reload comes after it.
		if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
			postInHandler(() -> {
				String currentUser = SystemManager.getInstance().getCurrentUser();
				long now = System.currentTimeMillis();
				long pref_time = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(currentUser, "88888888");
				if (now - pref_time > 180000L) { // 3min
					// request blog data
					BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(currentUser, "88888888");
					SyncDataLogic.getInstance().getBlogCategoryDataV5(param);
					UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(currentUser, "88888888", now);
				}
			}, 0);

			postInHandler(() -> restartLoader(), 1000);
		}
	}

	@Subscribe
	public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent evt) {
		// Cancels every pending post, including delayed reloads and the pause teardown, before the
		// loader itself is destroyed on the main thread.
		removeHandlerCallbacks(null);

		if (mHandler != null && isLoaderExist) {
			mHandler.post(() -> {
				destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
				isLoaderExist = false;
			});
		}
	}

	private void postInHandler(Runnable r) {
		postInHandler(r, 0);
	}


	private void postInHandler(Runnable r, long delay) {
		// Runnables posted before onCreateView, while mHandler is null, are dropped and never
		// recorded.
		if (mHandler != null) {
			runnableQueue.add(r);
			if (delay > 0) {
				mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
			} else {
				mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
			}
		}
	}

	/**
	 * With no arguments, or null, only the recorded runnables are cancelled; ints passed in also
	 * remove handler messages with those what codes.
	 */
	private void removeHandlerCallbacks(int... msgWhat) {
		if(runnableQueue != null && mHandler != null) {
			for (Runnable r : runnableQueue) {
				if (mHandler != null) {
					// A null token removes every pending post of this runnable, delayed or not.
					mHandler.removeCallbacks(r, null);
				}
			}
			runnableQueue.clear();
		}

		if(msgWhat != null && msgWhat.length > 0 && mHandler != null) {
			for (int what : msgWhat) {
				if (mHandler != null) {
					mHandler.removeMessages(what);
				}
			}
		}
	}

	@Override
	public void removeAllCallbacks() {
		// Loader
		if (isLoaderExist) {
			destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
			isLoaderExist = false;
		}

		// Handler
		removeHandlerCallbacks(null);

		super.removeAllCallbacks();
	}
}
