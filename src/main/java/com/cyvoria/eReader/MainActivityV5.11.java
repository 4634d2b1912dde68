package com.cyvoria.eReader;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentPadV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen hosting the content fragments plus the footer and filter panels. It also listens on
 * the event bus for article, mission-token, audio and mission-point results.
 */
public class MainActivityV5 extends FragmentActivity
        implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    public String ga_category;

    /**
     * These static fields are shared by every instance of this activity and outlive any one
     * instance.
     */
    public static NEW_ARTICLE_OPEN newArticleOpenBy;
    public static String CombineIdforFeed;
    public static String CombineIdforOpen;

    /**
     * The Enum NEW_ARTICLE_OPEN after Enter NEW ARTICLE , we can open article reader
     */
    public enum NEW_ARTICLE_OPEN {
        NONE, BY_ARTICLEFRAGMENT, BY_READER_EXTEND
    }

    // When calculating the height of the padding to correct refresh position
    private static int headerHeight;
    private static int categoryHeight;
    private static int swipeHeight;

    public static MySwipeRefreshLayout laySwipe;
    protected static H mHandler;
    private ArticleLoadingFragment loadingFragment;

    private static boolean isRefreshSwipeEnable = false;
    private boolean reSetSwipeEnable;

    protected FrameLayout mFooterListLayout;

    protected FrameLayout mFilterLayoutPad;

    protected BookShelfEditFragmentV5 mBookShelfEditFragment;

    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;

    protected BookShelfFilterFragmentPadV5 mBookShelfFilterPadFragment;

    private ImportBookCommentFragment mImportBookCommentFragment;

    /**
     * flag for single mode marking.
     */
    private volatile boolean mIsEditModeOn;
    /**
     * The edit and filter flags each guard their own panel and are checked and set separately.
     */
    private volatile boolean mIsFilterModeOn;

    @Subscribe
    public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo result) {
        if (loadingFragment != null) {
            Bundle bundle = loadingFragment.getArguments();
            String articleId = bundle.getString("ARTICLE_ID");
            String userId = bundle.getString("USER_ID");
            String bookId = bundle.getString("BOOK_ID");
            if (result != null && result.mType == RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS) {
                ServerRecommendArticles article = result.mRecommendArticles;
                // With no book id in the arguments, the id comes from the first chapter. An
                // article with no chapters throws here.
                if (bookId == null || bookId.length() <= 0)
                    bookId = ((ServerChapter) article.getChapters().get(0)).getBookId();
                boolean isBookExist = BookDBManager.getInst().isBookIdExist(bookId);
                ((MainActivityV5) getActivity()).ga_category = getString(R.string.category_recommend);

                boolean isHaveBook = false;
                if (isBookExist) {
                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                    String lastModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                    // A local book counts as usable only with a non-empty description, a non-empty
                    // modified time and a stored structure. This is the same test as haveBookInfo,
                    // but for the user id from the arguments.
                    isHaveBook = description != null && lastModifiedTime != null
                            && !"".equals(description) && !"".equals(lastModifiedTime)
                            && BookLogic.getInstance().isHaveBookStructure(userId, bookId);
                }

                if (isBookExist && isHaveBook) {
                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                    }

                    // Both ids are emptied so no pending open remains for an already stored book.
                    CombineIdforFeed = "";
                    CombineIdforOpen = "";

                    if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                        Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId,
                                articleId, BookLogic.BookSelfType.Recommend_Article);
                    }
                }

                // A missing or incomplete book is fetched from the server, and the article is
                // marked to be opened by the article fragment afterward.
                if (!isBookExist || !isHaveBook) {
                    Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting),
                            Toast.LENGTH_SHORT).show();

                    // Key format is articleId_bookId, e.g. "123_456".
                    CombineIdforFeed = articleId + "_" + bookId;
                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;

                    // Fetch the book from the server.
                    List<String> bookIdList = new ArrayList<>();
                    bookIdList.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5(articleId, bookIdList);
                }
            } else {
                // This runs for a null result as well as a failed one.
                setArticleLoadingStatus(true);
                if (bookId!=null)
                    DownloadLogic.getInstance().cancelDownload(userId, bookId);
            }
        }
    }

    public void showEditView(BookShelfEditFragmentV5.BookShelfEditActionListener actionListener,
            BookShelfEditFragmentV5.EDIT_TARGET target) {
        // A second call while edit mode is on is ignored, even with a different listener or
        // target. The target is used only when the fragment is first created, and later calls
        // reuse it.
        if (mIsEditModeOn) {
            return;
        }
        if (mBookShelfEditFragment == null) {
            mBookShelfEditFragment = BookShelfEditFragmentV5.newInstance(target);
        }
        mFooterListLayout.setVisibility(View.VISIBLE);
        replaceFooterList(mBookShelfEditFragment, R.anim.main_bottom_in,
                R.anim.main_top_out);

        mBookShelfEditFragment.setBookShelfEditActionListener(actionListener);

        mIsEditModeOn = true;
    }


    public void closeEditView() {
        if (!mIsEditModeOn) {
            return;
        }
        if (mBookShelfEditFragment == null) {
            return;
        }

        // Each early return leaves mIsEditModeOn set, so the flag is cleared only after a fragment
        // was found and removed.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "replace_footer_list_frame");
        if (fragment == null) {
            return;
        }

        FragmentTransaction fragTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragTransaction.remove(fragment);
        fragTransaction.commit();

        mFooterListLayout.setVisibility(View.GONE);

        ((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);

        mIsEditModeOn = false;
    }

    public void showFilterView(BookShelfFilterFragmentV5.BookShelfFilterActionListener actionListener) {
        if (mIsFilterModeOn) {
            return;
        }
        if (mBookShelfFilterFragment == null) {
            mBookShelfFilterFragment = new BookShelfFilterFragmentV5();
        }
        mFooterListLayout.setVisibility(View.VISIBLE);
        replaceFooterList(mBookShelfFilterFragment, R.anim.main_bottom_in, R.anim.main_top_out);

        mBookShelfFilterFragment.setBookShelfFilterActionListener(actionListener);

        mIsFilterModeOn = true;
    }

    public void showFilterView(BookShelfFilterFragmentPadV5.BookShelfFilterActionListener actionListener) {
        if (mIsFilterModeOn) {
            return;
        }
        if (mBookShelfFilterPadFragment == null) {
            mBookShelfFilterPadFragment = new BookShelfFilterFragmentPadV5();
        }

        if (getCurrentContentFragment() instanceof BookShelfFragment) {
            // The stored type id is parsed and used as a list position. A non-numeric value or an
            // index past the category list throws here.
            int index = Integer.valueOf(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            String categoryName = ((BookShelfTabItem) BookShelfLogic.getInstance().getBookShelfCategoryList().get(index)).typeName;

            int headerLayoutHeight = (int) getResources().getDimension(R.dimen.main_header_layout_height);
            int recycleTabHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
            int toolbarHeight = (int) getResources().getDimension(R.dimen.book_shelf_toolbar_height);
            // The downloaded tab also reserves room for the tab strip, and the subscribed tab does
            // not. Any other category keeps whatever padding the layout already has.
            if (categoryName.equals(getString(R.string.bookshelf_type_downloaded))) {
                mFilterLayoutPad.setPadding(0, headerLayoutHeight + recycleTabHeight + toolbarHeight, 0, 0);
            } else if (categoryName.equals(getString(R.string.bookshelf_type_subscribe))) {
                mFilterLayoutPad.setPadding(0, headerLayoutHeight + toolbarHeight, 0, 0);
            }
        }

        mFilterLayoutPad.setVisibility(View.VISIBLE);
        replaceFilterList(mBookShelfFilterPadFragment);

        mBookShelfFilterPadFragment.setBookShelfFilterActionListener(actionListener);

        mIsFilterModeOn = true;
    }

    public void closeFilterView() {
        if (!mIsFilterModeOn) {
            return;
        }

        // Phones, and e-ink devices treated as pads, use the footer frame. Other pads use the
        // separate filter frame, matching the two showFilterView overloads.
        if (StaticResource.IS_EINK_AS_PAD || !SystemManager.getInstance().isPad()) {
            if (mBookShelfFilterFragment == null) {
                return;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "replace_footer_list_frame");
            if (fragment == null) {
                return;
            }

            FragmentTransaction fragTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragTransaction.remove(fragment);
            fragTransaction.commit();

            mFooterListLayout.setVisibility(View.GONE);

            ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);

            mIsFilterModeOn = false;
        } else {
            if (mBookShelfFilterPadFragment == null) {
                return;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_filter_list_frame");
            if (fragment == null) {
                return;
            }

            FragmentTransaction fragTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragTransaction.remove(fragment);
            fragTransaction.commit();

            mFilterLayoutPad.setVisibility(View.GONE);

            ((BookShelfFilterFragmentPadV5) fragment).setBookShelfFilterActionListener(null);

            mIsFilterModeOn = false;
        }

    }

    public boolean isEditModeOn() {
        return mIsEditModeOn;
    }

    public boolean isFilterModeOn() {
        return mIsFilterModeOn;
    }

    @Subscribe
    public void onShowOperationTips(final ShowOperationTipsEvent event) {
        // Without mHandler the event is dropped and no tips are shown.
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showOperationTips(event.tipsType);
            }
        });
    }

    public void showImportBookComment() {
        if (PersonalLogic.getInstance().getIsShowImportBookComment()) {
            // Only one comment prompt may be pending or shown at a time.
            if (mImportBookCommentFragment != null) {
                return;
            }
            mImportBookCommentFragment = new ImportBookCommentFragment();
            mImportBookCommentFragment
                    .setListener(new ImportBookCommentFragment.ImportBookCommentListener() {
                        @Override
                        public void onClickOkBtn() {
                            PersonalLogic.getInstance()
                                    .setIsShowImportBookComment(false);
                            // OK turns the prompt off for later, and Next keeps it on. Both pop
                            // the top back stack entry and release the fragment.
                            getSupportFragmentManager().popBackStack();
                            mImportBookCommentFragment = null;
                        }

                        @Override
                        public void onClickNextBtn() {
                            PersonalLogic.getInstance()
                                    .setIsShowImportBookComment(true);
                            getSupportFragmentManager().popBackStack();
                            mImportBookCommentFragment = null;
                        }
                    });
            // Added after 600 ms. The null check skips adding if the field was cleared during the
            // wait.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mImportBookCommentFragment != null) {
                        addFragment(mImportBookCommentFragment);
                    }
                }
            }, 600);
        }
    }

    private boolean haveBookInfo(String bookId) {
        boolean haveBookExist = BookDBManager.getInst().isBookIdExist(bookId);
        if (haveBookExist) {
            String description = BookDBManager.getInst()
                    .getBookDetailDescription(bookId);
            String lastModifiedTime = BookDBManager.getInst()
                    .getBookDetailLastModifiedTime(bookId);
            String userId = SystemManager.getInstance().getCurrentUser();
            if (description != null && lastModifiedTime != null
                    && !"".equals(description) && !"".equals(lastModifiedTime)
                    && BookLogic.getInstance().isHaveBookStructure(userId, bookId)) {
                return true;
            }
        }
        return false;
    }

    private boolean getCompanyArData(String userId, String bookId) {
        UserPreferencesManager.MissionToken tk = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        // Without a stored mission token no request is sent, and false is returned.
        if (tk == null) {
            return false;
        }

        GetCompanyArDataRequestParam param = new GetCompanyArDataRequestParam(
                tk.getX_CSRF_TOKEN(),
                tk.getX_AUTH_TOKEN(),
                bookId);

        SyncDataLogic.getInstance().getCompanyArData(param);
        return true;
    }

    @Subscribe
    public void onLogoutMissionAuthToken(RequestEventAuthTokenLogout auth) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        // Always clear mission-authtoken of current user in order to get new one
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);

        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));
        // The in-progress flag is set only after the request has been dispatched.
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken auth) {
        if (auth.type == RequestEventGetMissionAuthToken.EventType.SUCCESS) {
            String userId = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.MissionToken tk =
                    UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager
                            .getInstance().getCurrentUser());

            if (tk != null) {
                String authToken = tk.getX_AUTH_TOKEN();
                // Home data and favorites need a non-empty auth token. Audio categories, mission
                // points and mission data below are requested on any success, even without one.
                if (authToken != null && !authToken.equals("")) {
                    // Get home data.
                    ShePair packageName = BookShelfLogic.getInstance().getDefaultPackage();
                    String pName = packageName.first;
                    String tags = packageName.second;

                    // Decide whether to get new data based on left time on client side
                    long currentTime = System.currentTimeMillis();
                    long lastUpdateTime =
                            UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(userId);
                    // 600000 ms is ten minutes. A stored time of 0 means home data was never
                    // fetched, so it is always requested. For example, with the last update at
                    // 1,000,000 a call at 1,599,999 is skipped and one at 1,600,000 fetches.
                    if ((lastUpdateTime == 0) || (currentTime - lastUpdateTime >= 600000L)) {
                        TokenOnlyParam param =
                                new TokenOnlyParam(userId, pName, tk.getX_CSRF_TOKEN(),
                                        tk.getX_AUTH_TOKEN());
                        SyncDataLogic.getInstance().GetHomeData(param, true);
                    }

                    // Get favorite data.
                    if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                        GetFavoriteParam paramFav = new GetFavoriteParam(userId,
                                tk.getX_CSRF_TOKEN(), authToken);
                        SyncDataLogic.getInstance().getFavorite(paramFav);
                    }
                }
            }
            SyncDataLogic.getInstance().getAudioPkgCategoryV5(true);
            // Get mission-points
            SyncDataLogic.getInstance().syncMissionPointsV5();

            //Pull mission data from server.
            Fragment currentFragment = getCurrentContentFragment();
            // The mission request is skipped only while a shown MissionFragment is already
            // fetching its data.
            if (!(currentFragment instanceof MissionFragment)
                    || !((MissionFragment) currentFragment).isGettingMissionData) {
                SyncDataLogic.getInstance().sendMissionRequest(true);
            }
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory result) {
        if (result.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair packageName = BookShelfLogic.getInstance().getDefaultPackage();
            String pName = packageName.first;

            HashMap<String, android.util.Pair<String, Integer>> categoryList =
                    BookDBManager.getInst().getAudioCategoriesData(userId, pName);
            List<String> categories = new ArrayList<String>();
            long time = System.currentTimeMillis();
            // Every category gets the same timestamp, taken once before the loop.
            for (String key : categoryList.keySet()) {
                categories.add(key);
                UserPreferencesManager.getInstance()
                        .setPrefLastTimeGetAudio(userId, key, time);
            }
            SyncDataLogic.getInstance().getAudioBookListV5(categories, pName,
                    false, true);
        }
    }

    @Subscribe
    public void onGetMissionPointsDone(RequestEventGetMissionPoints result) {
        // Local points and their expiry are reset to 0 only on failure when the user is not logged
        // in. Logged-in users keep their stored values.
        if (result.type != RequestEventGetMissionPoints.EventType.SUCCESS) {
            //Check user login and only clear local data in not login case.
            if (!PersonalLogic.getInstance().isLogin()) {
                String userId = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.getInstance().setMissionPoints(userId, 0);
                UserPreferencesManager.getInstance().setPrefMissionPointsExpirationDate(userId, 0L);
            }
        }
    }

    @Subscribe
    public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal auth) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    /**
     * Static method; mHandler must already be set, or this throws before anything is posted.
     */
    public static void setRefreshing(final boolean isRefreshing) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (laySwipe != null) {
                    // We should retain the case of stop refreshing
                    if (isRefreshing || laySwipe.isRefreshing()) {
                        laySwipe.setRefreshing(isRefreshing);
                    }
                    // No need to do two times setProgressViewOffset!
                    if (!isRefreshing) {
                        // The indicator offset is reapplied only when refreshing stops. It runs
                        // from categoryHeight + headerHeight to that sum plus swipeHeight. With
                        // 40, 56 and 64 px that is 96 to 160.
                        laySwipe.setProgressViewOffset(false,
                                categoryHeight+headerHeight,
                                categoryHeight+headerHeight+ swipeHeight);
                    }

                }
            }
        });
        // This runs at once on the caller's thread, while the refresh change above runs later
        // through mHandler. Any pending stop runnable is dropped and the field is cleared.
        if (mStopRefreshingRunnable != null) {
            mHandler.removeCallbacks(mStopRefreshingRunnable);
            mStopRefreshingRunnable = null;
        }
    }

    private static Runnable mStopRefreshingRunnable = null;

    public static void setRefreshEnable(boolean isEnable) {
        // This does nothing unless setRefreshSwipeEnable(true) was called first.
        if (isRefreshSwipeEnable) {
            if (laySwipe != null) {
                laySwipe.setEnabled(isEnable);
            }
        }
    }

    /**
     * Sets whether the swipe refresh may be enabled by setRefreshEnable.
     */
    public static void setRefreshSwipeEnable(boolean isRefreshSwipeEnable) {
        MainActivityV5.isRefreshSwipeEnable = isRefreshSwipeEnable;
    }

    public void setReSetSwipeEnable() {
        // Records whether the swipe layout was enabled at this moment. A missing layout counts as
        // disabled.
        reSetSwipeEnable = (laySwipe != null && laySwipe.isEnabled());
    }


    private void restartFCMService() {
        Intent intent = new Intent(getApplicationContext(), MyFcmListenerService.class);
        // FLAG_ONE_SHOT lets the pending intent fire once. FLAG_IMMUTABLE is required for pending
        // intents on newer Android targets.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000L, pendingIntent);
    }


    /**
     * Open Blog Reader
     */
    public void openBlogReader(int iBlogArticleId, String strTitle) {
        _openBlogReader("" + iBlogArticleId, strTitle);
    }

    public void openBlogReader(int iBlogArticleId) {
        // The blog article id is appended to a fixed URL as the p query value.
        String url = "https://app.blog.reader.example/?p=" + iBlogArticleId;
        _openBlogReader("" + iBlogArticleId, url);
    }

    public void _openBlogReader(String articleId, String url) {
        _openBlogReader(articleId, "", url, BlogArticleFragment.ArticleIntent.BLOG);
    }

    public void openOmiaArticleReader(String id, String url) {
        _openOmiaArticleReader(id, url);
    }

}
