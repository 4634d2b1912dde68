package com.cyvoria.eReader;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.victor.loading.rotate.RotateLoading;
import java.util.ArrayList;
import java.util.List;

public class MainActivityV5 extends FragmentActivity implements
		OnFragmentAction,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG;

	private static int categoryHeight;
	private static int headerHeight;

	private static int swipeHeight;

	protected boolean isServerOpenBook = false;
	protected boolean isServerDownloadBook = false;
	protected Bundle ServerOpenBookBundle;

	protected FrameLayout mFooterListLayout, mShelfCategoryListLayout,
			mFilterLayoutPad;

	protected MainFooterFragmentV5 mFooterFragment;

	private FrameLayout download_list;
	protected FrameLayout header_list;

	private FrameLayout transparentBgView;

	public static MySwipeRefreshLayout laySwipe;

	private RotateLoading rotateLoading;

	public static int BannerH; // Banner original Height

	public static int MSG_SERVER_ASSIGN_SHIEF;
	public static int MSG_SERVER_AUDIO_BOOK;

	protected static H mHandler;


	protected String dataForWebReturn;
	public List<String> bookIdsForGetSingleBook;
	private void serverDownloadBook(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有downloadbook bundle");
			Handler handle = new Handler();
			// The 250 ms delay lets the activity finish its current layout pass before the bundle
			// is acted on.
			handle.postDelayed(new Runnable() {
				@Override
				public void run() {
					String openType = bundle.getString("openType", "");
					if (openType.equals("downloadbook")) {
						String bookIds = bundle.getString("bookIds");
						dataForWebReturn = bookIds;

						String data = bookIds.toString();
						String temp = getString(R.string.app_scheme_txt) + "://download/";
						data = data.substring(temp.length());
						String dataArray[] = data.split("&");
						bookIdsForGetSingleBook = new ArrayList<String>();

						if (dataArray != null && dataArray.length > 0) {
							for (String d : dataArray) {
								String oBook[] = d.split("/");
								String strBookId = oBook[0];
								// Only ids with no local book info are collected; books already
								// known are left to WebBookDownloader.
								if (!haveBookInfo(strBookId)) {
									bookIdsForGetSingleBook.add(strBookId);
								}
							}

							if (bookIdsForGetSingleBook.size() > 0) {
								isServerDownloadBook = true;
								showLoadingView(true);
								// 取得 單本書籍資料, 再自動下載
								SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", bookIdsForGetSingleBook.get(0));
							} else {
								// Every id is already known locally, so the full original link is
								// handed over unchanged, prefix included.
								WebBookDownloader.setWebReturn(MainActivityV5.this, dataForWebReturn);
							}
						}
					}
				}
			}, 250);
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有downloadbook bundle");
		}
	}
	
	private void serverAssignShelf(String strCaller, Bundle bundle, final boolean isForFirstInstall) {
		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有AssignShelf bundle");
			String shelf = bundle.getString("shelf");
			final String bookId = bundle.getString("bookId");
			// Both the footer and the content fragment must exist before the shelf can be
			// switched. Otherwise the request is re-sent to mHandler after 500 ms with the same
			// shelf, bookId and first-install flag.
			if (mFooterFragment != null && getCurrentContentFragment() != null) {
				_serverAssignShelf(shelf, bookId, isForFirstInstall);
			} else {
				Bundle d = new Bundle();
				d.putString("shelf", shelf);
				d.putString("bookId", bookId);
				d.putBoolean("isFirstInstall", isForFirstInstall);

				Message m = new Message();
				m.what = MSG_SERVER_ASSIGN_SHIEF;
				m.arg1 = 6;
				m.setData(d);
				mHandler.sendMessageDelayed(m, 500);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有AssignShelf bundle");
		}
	}

	private void _serverAssignShelf(final String shelf, final String bookId, boolean isForFirstInstall) {
		// An unknown shelf value matches no case, and nothing changes.
		switch (shelf) {
			case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
				//force open recommended purchase  else:open shelf
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				// The filtered recommended-purchase view is opened only for a logged-in user
				// outside first install. Otherwise the plain shelf opens with null arguments.
				if (!isForFirstInstall && PersonalLogic.getInstance().isLogin()) {
					changeShelf(-1, 1, "0", "FFFFFF");
				} else {
					changeShelf(-1, 1, null, null);
				}
				break;
			case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
				//force open recent purchase  else:open shelf
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				if (!isForFirstInstall && PersonalLogic.getInstance().isLogin()) {
					changeShelf(-1, 1, "0", "999999");

					// The book info page opens only if the book is already in local data. The 1500
					// ms delay gives the shelf switch above time to settle first.
					if (bookId != null && bookId.length() > 0) {
						String userId = SystemManager.getInstance().getCurrentUser();
						BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
						if (bookInfo != null) {
							Runnable afterDelay = new Runnable() {
								public void run() {
									BookShelfLogic.getInstance()
											.openBookInfo(bookId, MainActivityV5.this, MainActivityV5.this, BookLogic.BookSelfType.Buy, false, "", "", "", "");
								}
							};
							mHandler.postDelayed(afterDelay, 1500);
						}
					}
				} else {
					changeShelf(-1, 1, null, null);
				}
				break;

			case "ASSIGN_SHELF_TYPE_BOOKLIST":
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				changeShelf(-1, 1, null, null);
				break;
			case "ASSIGN_SHELF_TYPE_MISSION":
				// force open Mission
				mFooterFragment.setCurrentPosition(4);
				mFooterFragment.refreshBtn(4);
				changeShelf(-1, 4, null, "0");
				break;

			case "ASSIGN_SHELF_TYPE_AWARD":
				// force open Mission’s award list
				mFooterFragment.setCurrentPosition(4);
				mFooterFragment.refreshBtn(4);
				changeShelf(-1, 4, null, "1");
				break;
		}
	}

	private void serverOpenSpecialEvent(String caller, Bundle bundle) {

		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, caller + ", 有openSpecialEvent bundle");
			final String blogId = bundle.getString("blogId");
			final String blogUrl = bundle.getString("blogUrl");

			// A numeric blogId takes priority over blogUrl. The URL path passes 0 as the id.
			if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
				openSpecialBlogReader(Integer.parseInt(blogId));
			} else if (blogUrl != null && blogUrl.length() > 0) {
				openSpecialBlogReader(0, blogUrl);
			}
		} else {
			LogUtil.i(TAG, caller + ", 沒有openbook bundle");
		}
	}

	private void serverOpenBlog(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openblog bundle");
			final String blogId = bundle.getString("blogId");
			final String blogUrl = bundle.getString("blogUrl");

			if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
				openBlogReader(Integer.parseInt(blogId));
			} else if (blogUrl != null && blogUrl.length() > 0) {
				openBlogReader(0, blogUrl);
			}

		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openbook bundle");
		}
	}

	private void serverOpenOmiaArticle(String strCaller, Bundle bundle) {
		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openOmiaArticle bundle");
			final String omiaBookId = bundle.getString("omiaBookId");
			final String omiaArticleId = bundle.getString("omiaArticleId");

			if (omiaBookId != null && omiaArticleId != null && TextUtils.isDigitsOnly(omiaBookId)
					&& TextUtils.isDigitsOnly(omiaArticleId)) {
				openOmiaArticleReader(omiaBookId, omiaArticleId);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openOmiaArticle bundle");
		}
	}

	private void serverOpenAudioBook(String strCaller, Bundle bundle) {

		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有audiobook bundle");
			String categoryId = bundle.getString("categoryId", "");
			String bookId = bundle.getString("bookId", "");

			// A category id must be exactly 6 characters and a book id exactly 10. An invalid
			// category also clears the book id, so a book is never targeted without its category.
			if (categoryId == null || categoryId.length() != 6) {
				categoryId = "";
				bookId = "";
			}
			if (bookId == null || bookId.length() != 10) {
				bookId = "";
			}

			// This uses the same readiness check and 500 ms re-send as serverAssignShelf.
			if (mFooterFragment != null && getCurrentContentFragment() != null) {
				_serverOpenAudioBook(categoryId, bookId);
			} else {
				Bundle d = new Bundle();
				d.putString("categoryId", categoryId);
				d.putString("bookId", bookId);
				Message m = new Message();
				m.what = MSG_SERVER_AUDIO_BOOK;
				m.arg1 = 6;
				m.setData(d);
				mHandler.sendMessageDelayed(m, 500);
			}
		}
	}

	private void _serverOpenAudioBook(String categoryId, String bookId) {
		String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
		boolean isHaveBooks = BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(
				SystemManager.getInstance().getCurrentUser(), pkgId, categoryId);

		int curPos = mFooterFragment.getCurrentPosition();
		if (isHaveBooks) {
			// Tab 6 is already showing, so the selection is posted on the bus instead of
			// rebuilding the shelf.
			if (curPos == 6) {
				if (categoryId != null && categoryId.length() == 6) {
					if (bookId != null && bookId.length() == 10) {
						BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId, bookId));
					} else {
						BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId));
					}
				}
			} else {
				mFooterFragment.setCurrentPosition(6);
				mFooterFragment.refreshBtn(6);
				if (categoryId != null && categoryId.length() == 6) {
					if (bookId != null && bookId.length() == 10) {
						changeShelf(-1, 6, null, categoryId, bookId);
					} else {
						changeShelf(-1, 6, null, categoryId, null);
					}
				} else {
					changeShelf(-1, 6, null, null, null);
				}
			}
		} else {
			if (curPos == 6) {
				if (categoryId != null && categoryId.length() == 6) {
					BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId));
				}
			} else {
				mFooterFragment.setCurrentPosition(6);
				mFooterFragment.refreshBtn(6);

				if (categoryId != null && categoryId.length() == 6) {
					changeShelf(-1, 6, null, categoryId);
				} else {
					changeShelf(-1, 6, null, null);
				}
			}
			SyncDataLogic.getInstance().getAudioBookListV5(categoryId, "PKG_10001", false);
		}

	}

	protected void serverOpenBook(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openbook bundle");

			final String bookId = bundle.getString("bookId");
			String userId = SystemManager.getInstance().getCurrentUser();
			BookInfo bookInfo = null;
			if (bookId != null) {
				bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
			}

			// Articles skip this check. For other types, a book missing from the DB or lacking
			// book info is fetched first. The flag and a copy of the bundle are kept so the open
			// can be resumed. _serverOpenBook clears both when it runs to the end.
			if (!bundle.getString("openType", "").equalsIgnoreCase("openarticle")
					&& (BookDBManager.getInst().isBookIdExist(bookId) == false || bookInfo == null)) {
				isServerOpenBook = true;
				ServerOpenBookBundle = (Bundle) bundle.clone();
				showLoadingView(true);
				// 取得 單本書籍資料, 再自動下載
				List<String> bookIds = new ArrayList<String>();
				bookIds.add(bookId);
				String pkg = "serverOpenBook";
				SyncDataLogic.getInstance().getSingleBookV5(pkg, bookIds);
			} else {
				_serverOpenBook(bundle);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openbook bundle");
		}
	}

	protected void _serverOpenBook(final Bundle bundle) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String openType = bundle.getString("openType", "");
				if (openType.equals("openbook")) {
					String bId = bundle.getString("bookId");
					// A missing key gives false for booleans and 0 for chapter.
					boolean isTr = bundle.getBoolean("isTrial");

					boolean isBlog = bundle.getBoolean("blog", false);

					int chapterId = bundle.getInt("chapter");
					boolean isOpenDirectly = bundle.getBoolean("openDirectly");
					LogUtil.i(TAG, "bookId to open : " + bId + " | isTrial : " + isTr + ", chapter=" + chapterId + ", openDirectly=" + isOpenDirectly);
					// A blog book always goes to the info page, whatever openDirectly says.
					if (isBlog) {
						BookShelfLogic.getInstance().openBookInfo(bId, MainActivityV5.this, MainActivityV5.this, BookLogic.BookSelfType.EDM, false, "", "", "", "blog");
					} else {
						BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bId);
						// The book is opened straight from the cloud shelf only when asked and
						// when local book info exists. Otherwise it falls back to the book record
						// page.
						if (isOpenDirectly && bookInfo != null) {
							BookLogic.BookSelfType type = BookLogic.BookSelfType.Cloud;
							BookLogic.getInstance().openBook(bookInfo.getBook_id(), type, getActivity());
						} else {
							BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bId, chapterId, BookLogic.BookSelfType.EDM, false);
						}
					}
				} else if (openType.equals("openinfo")) {
					String bId = bundle.getString("bookId");
					int chapterId = bundle.getInt("chapter");
					// Chapter -1 sets the last flag of openBookRecordByFacebook.
					BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bId, chapterId, BookLogic.BookSelfType.From_Facebook, chapterId == -1);
				} else if (openType.equals("openarticle") && PersonalLogic.getInstance().hasDefaultPKG()) {
					String userId = SystemManager.getInstance().getCurrentUser();
					String articalId = bundle.getString("articleId");
					boolean isArticleCollect = CollectArticleLogic.getInstance().isArticleCollected(userId, articalId, 1);
					if (isArticleCollect) {
						boolean isVipTrailRead = PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser();
						CollectArticleLogic.getInstance().openArticle(userId, articalId, 1, BookLogic.BookSelfType.From_Facebook, getActivity(), isVipTrailRead);
					} else {
						// Articles that are not VIP-free stop here, so the open state below is not
						// cleared on this path.
						if (!CollectArticleLogic.getInstance().isVIPFree(MainActivityV5.this, articalId)) {
							return;
						}
						boolean isVipArticleExisted = BookDBManager.getInst().isExistVIPArticleById(userId, articalId);
						String bookId = bundle.getString("bookId");
						showArticleLoadingView(articalId, userId, bookId, isVipArticleExisted, BookLogic.BookSelfType.From_Facebook);
						// If the VIP article is not stored locally, the server is checked for it.
						// If it is stored, collecting starts directly.
						if (!isVipArticleExisted) {//check server if is vip article
							SyncDataLogic.getInstance().syncSelectionSingleArticle(articalId);
						} else {
							CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articalId, BookLogic.BookSelfType.From_Facebook);
						}
					}
				}
				isServerOpenBook = false;
				ServerOpenBookBundle = null;
			}
		}, 250);
	}

	private void findView() {
		laySwipe = (MySwipeRefreshLayout) findViewById(R.id.laySwipe);

		categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
		headerHeight = SystemManager.getInstance().convertDpToPixel(45.0F);
		// BannerH must already be set. The refresh spinner rests just below the 45 dp header plus
		// the category tab and travels a third of the banner height further. For example, BannerH
		// 600 gives a travel of 200 px.
		swipeHeight = BannerH / 3;
		laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight, headerHeight + categoryHeight + swipeHeight);

		header_list = (FrameLayout) findViewById(R.id.main_header_list_layout);

		mFooterListLayout = (FrameLayout) findViewById(R.id.main_footer_list_layout);
		mFilterLayoutPad = (FrameLayout) findViewById(R.id.main_filter_layout);
		mFooterListLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In edit mode, touches are not consumed, so the footer's children still receive
				// them. Otherwise any touch closes the filter and is consumed.
				if (isEditModeOn()) { // 編輯模式
					return false;
				}
				closeFilterView();
				return true;
			}
		});
		mFilterLayoutPad.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeFilterView();
				return true;
			}
		});

		download_list = (FrameLayout) findViewById(R.id.main_download_list_layout);

		// transparent bg for header list, download list Anim (left right)
		transparentBgView = (FrameLayout) findViewById(R.id.main_content_transparent_bg_view);
		// A tap on the dimmed background closes every sliding panel, and then the background
		// itself.
		transparentBgView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeHeaderList(null);
				closeDownloadList();
				closeShelfCategoryList();
				closeTransparentBgView();

				return true;
			}
		});

		mShelfCategoryListLayout = (FrameLayout) findViewById(R.id.shelf_category_list_layout);
		rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
	}
	

}
