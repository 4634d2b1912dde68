package com.cyvoria.eReader;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import java.util.List;

/**
 * Main screen: hosts header, footer, drop-down lists and the content pane, and switches the
 * content among the six footer pages.
 */
public class MainActivityV5 extends FragmentActivity
			implements OnFragmentAction , LoaderManager.LoaderCallbacks<Cursor>{

	protected static H mHandler;
	protected MainHeaderFragmentV5 mHeaderFragment;
	protected MainFooterFragmentV5 mFooterFragment;
	protected Fragment mContent;


	private DownloadListFragmentPadV5 mDownloadListPadFragment;
	public static MySwipeRefreshLayout  laySwipe;
	private PkgListFragmentV5 mPkgListFragment;
	private ShelfListFragmentV5 mShelfListFragment;

	protected ShelfCategoryListFragment mShelfCategoryListFragment;

	private PkgListFragmentV5.PkgListListener mPkgListListener;
	private ShelfListFragmentV5.ShelfListListener mShelfListListener;
	private MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener;
	private MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener;
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh;

	/**
	 * Builds or reuses the fixed fragments, then restores the last footer page. Listeners are
	 * attached only to newly created header and footer fragments, not to ones found after a
	 * restore.
	 */
	private void init(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// After a restore the fragment manager has already re-created these, so they are
			// looked up by container id rather than created again.
			mContent = getSupportFragmentManager().findFragmentById(R.id.main_content_layout);

			mHeaderFragment = (MainHeaderFragmentV5) getSupportFragmentManager().findFragmentById(R.id.main_header_layout);

			mFooterFragment = (MainFooterFragmentV5) getSupportFragmentManager().findFragmentById(R.id.main_footer_layout);
		}

		if (mHeaderFragment == null) {
			mHeaderFragment = new MainHeaderFragmentV5();
			mHeaderFragment.setOnMainHeaderTabListener(mHeaderTabListener);
		}
		replaceHeader(mHeaderFragment);


		// Value 1 here is the page changeShelf handles as the cloud package page.
		final int BOOK_SHELF = 1;

		if(UserPreferencesManager.getInstance().isFooterItemSelectedFirstTime()) {
			UserPreferencesManager.getInstance().setFooterItemSelectedFirstTime(true);
			// A previous position of -1 marks the first switch, so changeShelf skips removing
			// callbacks from the current content.
			changeShelf(-1, BOOK_SHELF, null, null);
		}

		if (mFooterFragment == null) {
			mFooterFragment = new MainFooterFragmentV5();
			mFooterFragment.setOnMainFooterTabListener(mFooterTabListener);
		}
		replaceFooter(mFooterFragment);

		int shelfPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
		// Same 0..6 range that changeShelf accepts; anything outside resets the stored value to 1.
		if(shelfPosition < 0 || shelfPosition > 6){
			shelfPosition = BOOK_SHELF;
			UserPreferencesManager.getInstance().saveUserLastShelfPosition(BOOK_SHELF);
		}
		mFooterFragment.setCurrentPosition(shelfPosition);

		mPkgListFragment = PkgListFragmentV5.newInstance(mPkgListListener);
		// Guests always start on the PKG_10001 package, saved before refreshPkgListCurrentId reads
		// it.
		if(!PersonalLogic.getInstance().isLogin()) {
			UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "\u6708\u8b80\u5305\u5168\u90e8\u66f8\u520a");
		}

		refreshPkgListCurrentId();
		replaceHeaderList(mPkgListFragment);

		mShelfListFragment = ShelfListFragmentV5.newInstance(mShelfListListener);
		if (SystemManager.getInstance().isPad()) {
			mDownloadListPadFragment = DownloadListFragmentPadV5.newInstance();
			replaceDownloadList(mDownloadListPadFragment);
		}
		// Loader id 0 with this activity as callbacks; restarting drops any earlier result for
		// that id.
		LoaderManager.getInstance(this).restartLoader(0, null, this);

		//handle version update
		appUpdateCheck();


	// laySwipe is static and is used without a null check, so it must already be assigned when
	// init runs.
	laySwipe.setOnRefreshListener(onSwipeToRefresh);
			laySwipe.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light);

			mShelfCategoryListFragment = new ShelfCategoryListFragment();
			switchContentFragment(mShelfCategoryListFragment, R.id.shelf_category_list_layout, "replace_shelf_category_frame");

		}

	/**
	 * Only pages 1 and 2 have a header drop-down list; other positions leave the current list in
	 * place.
	 */
	private void switchHeaderList(int position) {
		if (position == 1) {
			refreshPkgListCurrentId();
			replaceHeaderList(mPkgListFragment);
		} else if (position == 2) {
			refreshShelfListCurrentId();
			replaceHeaderList(mShelfListFragment);
		}
	}

	protected void replaceFooter(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_footer_layout, "replace_footer_frame", animations);
	}

	protected void replaceFooterList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_footer_list_layout, "replace_footer_list_frame", animations);
	}

	protected void replaceFilterList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_filter_layout, "replace_filter_list_frame", animations);
	}

	protected void replaceHeader(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_header_layout, "replace_header_frame");
	}

	protected void replaceHeaderList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_header_list_layout, "replace_header_list_frame");
	}

	protected void replaceDownloadList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_download_list_layout, "replace_download_list_frame");
	}


	protected void replaceNotification(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_notification_layout, "replace_notification_frame");
	}

	/**
	 * A shorter form of changeShelf for callers that have no extra value.
	 */
	private void changeShelf(int previousPosition, int position, String pkgId, String categoryId) {
		changeShelf(previousPosition, position, pkgId, categoryId, null);
	}

	// Positions: 1 cloud pkg, 2 shelf, 3 setting, 4 mission, 5 blog, 6 audio; out of range falls back to 1.
	private void changeShelf(int old_position, int position, String assignPkg, String assignCategory, String extra) {
		final int realPosition = position >= 0 && position <= 6 ? position : 1;
		// The whole switch is posted, so the current content fragment is read when the runnable
		// runs, not when changeShelf is called.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Fragment currentContentFragment = getCurrentContentFragment();
				// This compares the raw position, not realPosition. A position out of range
				// therefore counts as a change even if it falls back to the current page.
				if (old_position != -1 && old_position != position && currentContentFragment != null) {
					((BaseFragment) currentContentFragment).removeAllCallbacks();
				}
				int categoryIndex = 0;
				setRefreshing(false);
				switchHeaderList(realPosition);
				BaseFragment fragment;
				// Each branch that finds its page already showing only scrolls or reselects, then
				// returns. In that case the saved position and the content fragment stay
				// unchanged.
				if (realPosition == 5) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof BlogArticleFragment) {
						((BlogArticleFragment) currentContentFragment).listScrollToTop();
						return;
					}
					if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BLOG)) {
						showOperationTips(OperationTipsFragment.TipsType.BLOG);
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_blog);
						changeHeader(title, MainHeaderFragmentV5.TitleType.BLOG, false, false);
					}
					fragment = new BlogArticleFragment();
				} else if (realPosition == 1) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof MainPageFragmentV5) {
						MainPageFragmentV5 mainPageFragment = (MainPageFragmentV5) currentContentFragment;
						// Only the package id is compared. The same package with another category
						// does not refresh the page.
						if (assignPkg != null && !mPkgListFragment.getPkgId().equals(assignPkg)) {
							UserPreferencesManager.getInstance().saveUserLastSelectedPkg(assignPkg, "ASSIGN");
							UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(assignPkg, assignCategory);
							refreshPkgListCurrentId();
							mPkgListFragment.refreshListView();
							mainPageFragment.refresh();
						}
						return;
					}
					saveSwitchBookShelfLog(BookLogic.BookSelfType.Cloud);
					String pkgName;
					if (mPkgListFragment != null) {
						// The stored selection is overwritten only when both package and category
						// are given.
						if (assignPkg != null && assignCategory != null) {
							UserPreferencesManager.getInstance().saveUserLastSelectedPkg(assignPkg, "ASSIGN");
							UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(assignPkg, assignCategory);
						}
						refreshPkgListCurrentId();
						mPkgListFragment.refreshListView();
						if (mPkgListFragment.getPkgName() != null) {
							pkgName = mPkgListFragment.getPkgName();
						} else {
							pkgName = "";
						}
					} else {
						pkgName = "";
					}
					// With no name from the list, the title comes from the stored package id: ids
					// containing -1 get the recommend titles, and PKG_10001 gets the member or
					// guest title.
					if ("".equals(pkgName)) {
						ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
						if (userLastSelectedPkg.first.contains("-1")) {
							if (PersonalLogic.getInstance().isTrialUser()) {
								pkgName = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
							} else {
								pkgName = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
							}
						} else if (userLastSelectedPkg.first.contains("PKG_10001")) {
							if (PersonalLogic.getInstance().isLogin()) {
								pkgName = getString(R.string.recommend_article_package_name_vip);
							} else {
								pkgName = getString(R.string.pkg_main_title_default_pkg_guest);
							}
						}
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(true);
						// Only PKG_10001 packages show the stored logo in the header.
						String logo = mPkgListFragment.getPkgId().startsWith("PKG_10001")
								? UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo() : "";
						changeHeader(pkgName, MainHeaderFragmentV5.TitleType.LIST, logo, false, true);
					}
					fragment = MainPageFragmentV5.newInstance();
				} else if (realPosition == 2) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(false);
					if (currentContentFragment instanceof BookShelfFragment) {
						BookShelfFragment bookShelfFragment = (BookShelfFragment) currentContentFragment;
						if (assignPkg != null) {
							// On the shelf page, assignPkg holds a shelf id, compared with the
							// current shelf, and assignCategory is looked up by typeId.
							if (!mShelfListFragment.getCurrentShelfId().equals(assignPkg)) {
								List<BookShelfTabItem> bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
								// If no typeId matches, index 0 is used, so the category list must
								// hold at least one entry.
								for (int index = 0; index < bookShelfCategoryList.size(); index++) {
									if (bookShelfCategoryList.get(index).typeId.equals(assignCategory)) {
										categoryIndex = index;
										break;
									}
								}
								bookShelfFragment.onSelectedShelf(bookShelfCategoryList.get(categoryIndex).typeId,
										bookShelfCategoryList.get(categoryIndex).typeName);
								refreshShelfListCurrentId();
								mShelfListFragment.refreshListView();
								mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
								return;
							}
							if (assignCategory != null && !bookShelfFragment.getCurrentCategoryId().equals(assignCategory)) {
								List<BookShelfTabItem> bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
								for (int index = 0; index < bookShelfCategoryList.size(); index++) {
									if (bookShelfCategoryList.get(index).typeId.equals(assignCategory)) {
										categoryIndex = index;
										break;
									}
								}
								bookShelfFragment.onSelectedShelf(bookShelfCategoryList.get(categoryIndex).typeId,
										bookShelfCategoryList.get(categoryIndex).typeName);
								refreshShelfListCurrentId();
								mShelfListFragment.refreshListView();
								mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
								return;
							}
							bookShelfFragment.listScrollToTop();
						} else {
							bookShelfFragment.listScrollToTop();
						}
						return;
					}
					// Type id 0 is the shelf that shows the AR operation tips on the first visit.
					if ("0".equals(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId())
							&& !PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BOOK_SHELF_AR)) {
						showOperationTips(OperationTipsFragment.TipsType.BOOK_SHELF_AR);
					}
					String shelfName;
					if (mShelfListFragment != null) {
						if (assignPkg != null && assignCategory != null) {
							// On the shelf page assignPkg is stored as the last selected shelf
							// type id.
							UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(assignPkg);
							UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(assignPkg, assignCategory);
						}
						refreshShelfListCurrentId();
						mShelfListFragment.refreshListView();
						if (mShelfListFragment.getShelfName() != null) {
							shelfName = mShelfListFragment.getShelfName();
						} else {
							shelfName = "";
						}
					} else {
						shelfName = "";
					}
					if ("".equals(shelfName)) {
						shelfName = getString(R.string.footer_btn_shelf);
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						changeHeader(shelfName, MainHeaderFragmentV5.TitleType.SHELF, false, true);
					}
					fragment = new BookShelfFragment();
				} else if (realPosition == 3) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(false);
					if (currentContentFragment instanceof SettingFragmentV5) {
						return;
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_setting);
						changeHeader(title, MainHeaderFragmentV5.TitleType.SETTING, false, false);
					}
					fragment = new SettingFragmentV5();
				} else if (realPosition == 4) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof MissionFragment) {
						MissionFragment missionFragment = (MissionFragment) currentContentFragment;
						if (assignCategory != null && !missionFragment.getCurrentCategoryId().equals(assignCategory)) {
							// The category must be a decimal integer string, because it is parsed
							// before changeCategory.
							missionFragment.changeCategory(Integer.valueOf(assignCategory));
						} else {
							missionFragment.listScrollToTop();
						}
						return;
					}
					if (assignCategory != null) {
						UserPreferencesManager.getInstance().setMissionCategoryLastSelected(
								SystemManager.getInstance().getCurrentUser(), String.valueOf(assignCategory));
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_mission);
						changeHeader(title, MainHeaderFragmentV5.TitleType.MISSION, true, false);
					}
					if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.MISSION)) {
						showOperationTips(OperationTipsFragment.TipsType.MISSION);
					}
					fragment = new MissionFragment();
				} else if (realPosition == 6) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof AudioBookFragment) {
						((AudioBookFragment) currentContentFragment).listScrollToTop();
						return;
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_audio);
						changeHeader(title, MainHeaderFragmentV5.TitleType.AUDIO, false, false);
					}
					fragment = new AudioBookFragment();
					// Select the audio category once the new fragment is in place
					mHandler.postDelayed(() -> {
						if (assignCategory != null && assignCategory.length() == 6) {
							if (extra != null && extra.length() == 10) {
								BusProvider.getInstance().post(new SelectedCategoryEvent(
										ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, assignCategory, extra));
							} else {
								BusProvider.getInstance().post(new SelectedCategoryEvent(
										ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, assignCategory));
							}
						}
					}, 1000L);
				} else {
					fragment = null;
				}
				closeEditView();
				// Saved so init can restore this page; a page that was already showing returned
				// earlier and is not saved.
				UserPreferencesManager.getInstance().saveUserLastShelfPosition(realPosition);
				replaceContent(fragment);
			}
		});
	}


	/**
	 * Header update with no logo or category text.
	 */
	private void changeHeader(String name, MainHeaderFragmentV5.TitleType type, boolean isShowMissionIcon, boolean isShowSearchButton) {
		changeHeader(name, type, "", isShowMissionIcon, isShowSearchButton);
	}

	private void changeHeader(String name, MainHeaderFragmentV5.TitleType type, String category, boolean isShowMissionIcon, boolean isShowSearchButton) {
		// Header changes wait 300 ms, after the content switch in the same runnable.
		// mHeaderFragment is read when the delay ends, not when this method is called.
		mHandler.postDelayed(() -> {
            mHeaderFragment.setTitle(name, type, category);
            mHeaderFragment.refreshPushLayout();
            mHeaderFragment.showMissionHeader(isShowMissionIcon);
            mHeaderFragment.showSearchButton(isShowSearchButton);
        }, 300);
	}

	public void setBookCountInToolBar(int bookCount, String categoryName) {

		// Book counts apply only while the shelf page (2) is the saved position.
		if (UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2) {
			Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("replace_content_frame");
			// The stored type id is parsed as an int and used as a list index, so it must be
			// numeric and lie inside the category list.
			int currentCategoryId = Integer.valueOf(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
			List<BookShelfTabItem> list = BookShelfLogic.getInstance().getBookShelfCategoryList();
			String currentCategoryName = list.get(currentCategoryId).typeName;
			// A count for another category is ignored. The fragment under the content tag is cast
			// without a check, relying on position 2 meaning a BookShelfFragment is shown.
			if(categoryName.equals(currentCategoryName) && currentFragment != null) {
				BookShelfFragment bookShelfFragment = (BookShelfFragment)currentFragment;
				bookShelfFragment.setBookCount(bookCount);
			}
		}
	}

	}
