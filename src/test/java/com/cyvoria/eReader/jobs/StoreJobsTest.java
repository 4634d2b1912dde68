package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.bookshelf.CloudFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecentBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendMagzFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewReleaseDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPopularDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyReadUsualDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Store and discovery: the home modules, the cloud shelf, search, book detail, buying
 * and push messages, through the app's own screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest extends JobsTestBase {

    /**
     * What the splash screen does first for the first account: the user's bookkeeping and the
     * book list sync (with the account's packages and push messages).
     */
    private void splash() throws InterruptedException {
        splash("reader@example.com", "lamp-2026", "u1001");
    }

    private void splash(String account, String password, String userId) throws InterruptedException {
        login(account, password);
        UserPreferencesManager.getInstance().setTrialUser(userId, BookDBManager.getInst().isTrialUser(userId));
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> !BookShelfLogic.getInstance().getUserAllPackages().isEmpty());
    }

    /** The main screen after the splash screen, with the mission token the splash screen gets. */
    private MainActivityV5 startMain() throws InterruptedException {
        return startMain("reader@example.com", "lamp-2026", "u1001");
    }

    private MainActivityV5 startMain(String account, String password, String userId) throws InterruptedException {
        splash(account, password, userId);
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId).setSessionKey(UserPreferencesManager.getInstance().getSessionId()));
        await(() -> UserPreferencesManager.getInstance().getMissionAuthToken(userId) != null);
        return main;
    }

    /** Waits as await does, with the app's clock going on, for the checks it posts for later. */
    private static void passTime(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Taps a module item's cover: the activity it starts. */
    private static Intent tap(MainActivityV5 main, View item) throws InterruptedException {
        item.findViewById(R.id.bookContainer).performClick();
        passTime(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** A module's item once the module's list shows it: the item as the looper left it, or null. */
    private static View item(MainActivityV5 main, Class<? extends Fragment> module, int position) throws InterruptedException {
        View[] item = new View[1];
        passTime(() -> {
            Fragment f = fragment(main, module);
            RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.rvMain);
            return (item[0] = list == null ? null : list.getChildAt(position)) != null;
        });
        return item[0];
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The rows of a list's cursor. */
    private static int shown(View root, int recyclerId) {
        RecyclerView list = root == null ? null : root.findViewById(recyclerId);
        Cursor c = list == null ? null : ((CursorRecyclerViewAdapter<?>) list.getAdapter()).getCursor();
        return c == null ? 0 : c.getCount();
    }

    /** Waits until the module's list is emptied, then checks that its adapter holds no closed cursor. */
    private static void assertEmptiedWithNoClosedRows(MainActivityV5 main, Class<? extends Fragment> module) throws InterruptedException {
        RecyclerView list = fragment(main, module).getView().findViewById(R.id.rvMain);
        passTime(() -> ((CursorRecyclerViewAdapter<?>) list.getAdapter()).getCursor().isClosed()
                || shown(fragment(main, module).getView(), R.id.rvMain) == 0);
        assertFalse(module.getSimpleName(), ((CursorRecyclerViewAdapter<?>) list.getAdapter()).getCursor().isClosed());
        assertEquals(module.getSimpleName(), 0, shown(fragment(main, module).getView(), R.id.rvMain));
    }

    private static int commonModules(MainPageFragmentV5 home) {
        try (Cursor c = ((CursorLoader) home.onCreateLoader(MainPageFragmentV5.ID_MODULE_COMMON_LIST, null)).loadInBackground()) {
            return c.getCount();
        }
    }

    private static boolean isRead(String pushId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_PushItem, null,
                "pushId = ? AND isread = 1", new String[]{pushId}, null)) {
            return c.getCount() == 1;
        }
    }

    private static Cursor rows(ListView list) {
        return ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
    }

    @Test
    public void homePageShowsTheNewArrivalsOfTheStoreAndItsMoreLinkOpensTheFullList() throws Exception {
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0);
        ModuleNewArrivalFragmentV5 module = fragment(main, ModuleNewArrivalFragmentV5.class);
        // The home data's new_release books.
        assertEquals(2, shown(module.getView(), R.id.rvMain));

        module.getView().findViewById(R.id.txMore).performClick();
        await(() -> fragment(main, ModuleNewArrivalFullFragmentV5.class) != null
                && shown(fragment(main, ModuleNewArrivalFullFragmentV5.class).getView(), R.id.rvBookMain) > 0);
        assertEquals(2, shown(fragment(main, ModuleNewArrivalFullFragmentV5.class).getView(), R.id.rvBookMain));
    }

    @Test
    public void theRecommendedModulesKeepTheirLoadersAfterABriefPause() throws Exception {
        splash();
        // The package menu's recommended books, as the user picks them.
        UserPreferencesManager.getInstance().saveUserLastSelectedPkg("-1",
                RuntimeEnvironment.getApplication().getString(R.string.pkg_main_title_recommend_book_rent));
        ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        await(() -> fragment(controller.get(), ModuleRecommendMagzFragmentV5.class) != null);
        // Back at once, then on to the teardown the pause posted 1.5 s ahead.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(LoaderManager.getInstance(fragment(controller.get(), ModuleRecommendMagzFragmentV5.class))
                .getLoader(ModuleRecommendMagzFragmentV5.ID_BOOK_RECOMMEND));
        assertNotNull(LoaderManager.getInstance(fragment(controller.get(), ModuleRecommendBuyFragmentV5.class))
                .getLoader(ModuleRecommendBuyFragmentV5.ID_RECOMMEND_BUY));
    }

    @Test
    public void theFullPagesKeepTheirLoaderAfterABriefPauseAndCloseAtOnce() throws Exception {
        splash();
        ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        // As the new arrivals' more link asks for the full list, here with event articles only.
        BusProvider.getInstance().post(new NotifyShowNewArrivalEvent(false, false, true));
        Fragment[] page = new Fragment[1];
        await(() -> {
            ModuleNewArrivalFullFragmentV5 full = fragment(controller.get(), ModuleNewArrivalFullFragmentV5.class);
            for (Fragment f : full == null ? java.util.List.<Fragment>of() : full.getChildFragmentManager().getFragments())
                if (f instanceof ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment) page[0] = f;
            return page[0] != null && page[0].isResumed();
        });
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(LoaderManager.getInstance(page[0]).getLoader(ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment.ID_MODULE_NEW_ARRIVAL_OMIA));
        // Back before the teardown the page's pause posts.
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(page[0].isAdded());
        // The followed, read-usual and common full pages post the same teardown when paused and closed.
        Object[][] pages = {
                {new NotifyShowFollowedEvent(true, false, false), ModuleFollowedFullFragmentV5.class, ModuleFollowedFullFragmentV5.FollowedBookFragment.class,
                        ModuleFollowedFullFragmentV5.FollowedBookFragment.ID_MODULE_FOLLOWED_BOOK},
                {new NotifyShowReadUsualEvent(false, false, true), ModuleReadUsualFullFragmentV5.class, ModuleReadUsualFullFragmentV5.ReadUsualOmiaFragment.class,
                        ModuleReadUsualFullFragmentV5.ReadUsualOmiaFragment.ID_MODULE_READ_USUAL_OMIA},
                {new NotifyShowCommonFullEvent("Living", "c1", true, false, false), ModuleCommonFullFragmentV5.class, ModuleCommonFullFragmentV5.CommonBookFragment.class,
                        ModuleCommonFullFragmentV5.CommonBookFragment.ID_MODULE_COMMON_BOOK}};
        for (Object[] p : pages) {
            BusProvider.getInstance().post(p[0]);
            page[0] = null;
            await(() -> {
                Fragment full = fragment(controller.get(), ((Class<?>) p[1]).asSubclass(Fragment.class));
                for (Fragment f : full == null ? java.util.List.<Fragment>of() : full.getChildFragmentManager().getFragments())
                    if (((Class<?>) p[2]).isInstance(f)) page[0] = f;
                return page[0] != null && page[0].isResumed();
            });
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNotNull(LoaderManager.getInstance(page[0]).getLoader((Integer) p[3]));
            controller.get().getSupportFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertFalse(page[0].isAdded());
        }
    }

    @Test
    public void theHomesNewArrivalsKeepTheirListAfterABriefPause() throws Exception {
        splash();
        ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        MainActivityV5 main = controller.get();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId("u1001").setSessionKey(UserPreferencesManager.getInstance().getSessionId()));
        await(() -> shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain));
    }

    @Test
    public void cloudShelfListsThePackagesBooksOfTheSelectedCategory() throws Exception {
        MainActivityV5 main = startMain();
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_full_layout, CloudFragmentV5.newInstance()).commitNow();
        ListView list = fragment(main, CloudFragmentV5.class).getView().findViewById(R.id.book_listV);
        // The package's one category ("Living") is selected and its server list is stored and shown.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        Cursor books = rows(list);
        assertEquals(1, books.getCount());
        books.moveToFirst();
        assertEquals("Monthly Garden Notes", books.getString(books.getColumnIndexOrThrow("bookName")));
        // A book list that comes in while the categories are rebuilt, none chosen yet, leaves the shelf in place.
        CloudFragmentV5 cloud = fragment(main, CloudFragmentV5.class);
        cloud.refreshFilter();
        com.cyvoria.eReader.util.events.BusProvider.getInstance().post(new com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList(
                com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList.EventType.SUCCESS, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cloud.isAdded());
    }

    @Test
    public void searchSuggestsTheStoresKeywordsAndListsTheMatchingBooks() throws Exception {
        startMain();
        // As the header's search button starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SearchKeyword", "");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        View root = fragment(search, SearchFragmentV5.class).getView();
        // The store's suggested keywords, synced with the session.
        ViewGroup suggested = root.findViewById(R.id.search_fl);
        await(() -> suggested.getChildCount() > 0);
        assertEquals(5, suggested.getChildCount());
        assertNotNull(find(suggested, "garden"));
        EditText keyword = root.findViewById(R.id.search_keyword);
        // Robolectric's activity reports focus only as set here.
        shadowOf(search).setCurrentFocus(keyword);
        keyword.setText("garden");
        root.findViewById(R.id.search).performClick();
        TextView title = root.findViewById(R.id.search_title);
        await(() -> title.getText().length() > 0);
        assertTrue(title.getText().toString(), title.getText().toString().contains("1"));
        Cursor found = rows(root.findViewById(R.id.search_result));
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("B003", found.getString(found.getColumnIndexOrThrow("book_id")));
    }

    @Test
    public void aSearchWithoutTheMissionTokenClosesItsSearchingDialog() throws Exception {
        login("reader@example.com", "lamp-2026");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SearchKeyword", "");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        View root = fragment(search, SearchFragmentV5.class).getView();
        EditText keyword = root.findViewById(R.id.search_keyword);
        shadowOf(search).setCurrentFocus(keyword);
        keyword.setText("garden");
        root.findViewById(R.id.search).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHomeBookOpensItsDetailPageWithItsChapters() throws Exception {
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0
                && shown(fragment(main, ModulePopularFragmentV5.class).getView(), R.id.rvMain) > 0);
        // A second after the screen showed, as a user taps it.
        passTime(() -> false);
        RecyclerView list = fragment(main, ModuleNewArrivalFragmentV5.class).getView().findViewById(R.id.rvMain);
        RecyclerView popular = fragment(main, ModulePopularFragmentV5.class).getView().findViewById(R.id.rvMain);
        // Each cover opens its own book: the new arrivals B002 (outside the account's package) and
        // the popular B001, then B003.
        assertEquals("B002", tap(main, list.getChildAt(2)).getStringExtra("bookId"));
        assertEquals("B001", tap(main, popular.getChildAt(1)).getStringExtra("bookId"));
        Intent info = tap(main, list.getChildAt(1));
        assertEquals("B003", info.getStringExtra("bookId"));

        SeriesBookInfoActivityV5 page = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, info).setup().get();
        View root = page.getWindow().getDecorView();
        passTime(() -> shown(root, R.id.chapter_recycler) > 0);
        assertEquals("Monthly Garden Notes", ((TextView) root.findViewById(R.id.book_name)).getText().toString());
        // The book info's chapters: Spring and Summer.
        assertEquals(2, shown(root, R.id.chapter_recycler));
    }

    @Test
    public void theFamilyAccountsHomeListsItsBooksAndEachCoverOpensItsOwnBook() throws Exception {
        // The family plan holds no PKG_10001: the home data is stored under the package "".
        MainActivityV5 main = startMain("family.member@example.com", "hearth-12", "u1004");
        await(() -> shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0
                && shown(fragment(main, ModulePopularFragmentV5.class).getView(), R.id.rvMain) > 0);
        passTime(() -> false);
        assertEquals(2, shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain));
        assertEquals("B002", tap(main, item(main, ModuleNewArrivalFragmentV5.class, 2)).getStringExtra("bookId"));
        assertEquals("B003", tap(main, item(main, ModuleNewArrivalFragmentV5.class, 1)).getStringExtra("bookId"));
        assertEquals("B001", tap(main, item(main, ModulePopularFragmentV5.class, 1)).getStringExtra("bookId"));
        // The home's own modules: Fiction.
        MainPageFragmentV5 home = fragment(main, MainPageFragmentV5.class);
        await(() -> commonModules(home) > 0);
        assertEquals(1, commonModules(home));
    }

    @Test
    public void aRecentPurchaseOfThePackageListBringsThePromptToReadIt() throws Exception {
        splash();
        // The package list's last purchase, an hour ago, shown for seven days.
        ContentValues bought = new ContentValues();
        bought.put("last_time_bought_book", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        bought.put("days_show_new_book", "7");
        RuntimeEnvironment.getApplication().getContentResolver().update(BookDBProvider.URI_UserPKG, bought, "userId = ?", new String[]{"u1001"});
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        passTime(() -> main.getSupportFragmentManager().findFragmentByTag("KollectDialogFragment") != null);
        Fragment prompt = main.getSupportFragmentManager().findFragmentByTag("KollectDialogFragment");
        assertNotNull(find(((DialogFragment) prompt).getDialog().getWindow().getDecorView(), "您最近購買的書籍已可下載"));
    }

    @Test
    public void followingAPackageBookOrdersItsNotificationsAndKeepsTheSubscription() throws Exception {
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0);
        RecyclerView list = fragment(main, ModuleNewArrivalFragmentV5.class).getView().findViewById(R.id.rvMain);
        passTime(() -> false);
        // B003, the first new arrival, comes with the account's monthly package.
        list.getChildAt(1).findViewById(R.id.imgBookFollow).performClick();
        passTime(() -> fragment(main, TipsDialogFragmentV5.class) != null);
        assertTrue(BookLogic.getInstance().checkBooOrder("9789860000035"));
        View tip = fragment(main, TipsDialogFragmentV5.class).getView();
        assertNotNull(find(tip, main.getString(R.string.tips_dialog_subscrption)));
    }

    @Test
    public void aNewBookPushOpensTheMessageListWhereAMessageOpensAndIsKeptAsRead() throws Exception {
        splash();
        // The splash screen hands a push's extras on to the main screen.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivityV5.class).putExtra("push", "notify_new_book");
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class, push).setup().get();
        passTime(() -> fragment(main, NotifyMessageFragment.class) != null
                && find(fragment(main, NotifyMessageFragment.class).getView(), "New this week") != null);
        View message = find(fragment(main, NotifyMessageFragment.class).getView(), "New this week");
        assertNotNull(message);

        // Opening the message shows its text and keeps it as read.
        ((View) message.getParent()).performClick();
        passTime(() -> isRead("7"));
        assertTrue(isRead("7"));
        assertEquals(View.VISIBLE, find(fragment(main, NotifyMessageFragment.class).getView(), "Monthly Garden Notes is out.").getVisibility());
    }

    @Test
    public void pushListFollowsTheAccountsPackagesAndReadMarksAndItsTokenIsKept() throws Exception {
        login("reader@example.com", "lamp-2026");
        UserPreferencesManager.getInstance().saveGCMToken("token-1");
        SyncDataLogic.getInstance().uploadGCMToken();
        await(() -> "token-1".equals(server.pushToken("u1001")));
        assertEquals("token-1", server.pushToken("u1001"));
        String session = UserPreferencesManager.getInstance().getSessionId();
        assertTrue(read(String.format(FeedApiURL.GetPushListUrl(), session, "d", "0")).contains("\"id\":\"7\""));
        // Opened from the message list (its click log), the message is left out of the unread list.
        SyncDataLogic.getInstance().setPushClickLogV5("7");
        await(() -> !read(String.format(FeedApiURL.GetPushListUrl(), session, "d", "0")).contains("\"id\":\"7\""));
        assertFalse(read(String.format(FeedApiURL.GetPushListUrl(), session, "d", "0")).contains("\"id\":\"7\""));
        assertTrue(read(String.format(FeedApiURL.GetPushListUrl(), session, "d", "1")).contains("\"id\":\"7\""));
        // An account without the message's package gets none.
        login("guest.reader@example.com", "river-77");
        assertFalse(read(String.format(FeedApiURL.GetPushListUrl(), UserPreferencesManager.getInstance().getSessionId(), "d", "1")).contains("\"id\":\"7\""));
    }

    @Test
    public void theDetailPagesDownloadButtonDownloadsTheBookThatThenOpensInItsReader() throws Exception {
        splash();
        // The page is opened from the synced list, once the book is in it.
        await(() -> BookLogic.getInstance().getBookInfo("u1001", "B002") != null);
        Intent info = new Intent(RuntimeEnvironment.getApplication(), SeriesBookInfoActivityV5.class).putExtra("bookId", "B002")
                .putExtra("SeriesBookInfoDisplayType", "SINGLE_BOOK").putExtra("BookSelfType", "Local").putExtra("pkgId", "");
        SeriesBookInfoActivityV5 page = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, info).setup().get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The page has the book once its button reads 下載 (download).
            return page.findViewById(R.id.rl_download_read).isShown() && find(page.findViewById(R.id.rl_download_read), "下載") != null;
        });
        page.findViewById(R.id.rl_download_read).performClick();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return BookDBManager.getInst().isBookDownloaded("u1001", "B002");
        });
        assertTrue(BookDBManager.getInst().isBookDownloaded("u1001", "B002"));
        // The button tapped now reads 閱讀 (read); the page's loaders reload at most every 100 ms of the clock.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return find(page.findViewById(R.id.rl_download_read), "閱讀") != null;
        });
        assertNotNull(find(page.findViewById(R.id.rl_download_read), "閱讀"));
        assertTrue(BookLogic.getInstance().openBook("B002", BookLogic.BookSelfType.Local, page));
        assertEquals(NewPurePdfActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The detail page of a downloaded book marks its cover as downloaded. */
    @Test
    public void theDetailPageOfADownloadedBookMarksItsCoverAsDownloaded() throws Exception {
        splash();
        await(() -> BookLogic.getInstance().getBookInfo("u1001", "B002") != null);
        DownloadLogic.getInstance().startDownload("u1001", "B002", 0);
        await(() -> BookDBManager.getInst().isBookDownloaded("u1001", "B002"));
        Intent info = new Intent(RuntimeEnvironment.getApplication(), SeriesBookInfoActivityV5.class).putExtra("bookId", "B002")
                .putExtra("SeriesBookInfoDisplayType", "SINGLE_BOOK").putExtra("BookSelfType", "Local").putExtra("pkgId", "");
        SeriesBookInfoActivityV5 page = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, info).setup().get();
        passTime(() -> page.findViewById(R.id.book_downloaded) != null && page.findViewById(R.id.book_downloaded).isShown());
        assertTrue(page.findViewById(R.id.book_downloaded).isShown());
    }

    /** Follows the album A1 from the new arrivals, once its category is listed as the audio page lists it. */
    private static void followAlbumA1(FragmentActivity main) throws InterruptedException {
        SyncDataLogic.getInstance().getAudioBookListV5("PKG_10001", "ac1", false);
        await(() -> SyncDataLogic.getInstance().getAudioCategoryDataCount("u1001", "PKG_10001", "ac1") > 0);
        passTime(() -> false);
        fragment(main, ModuleNewArrivalFragmentV5.class).onFollowAudio("ac1", "A1", "PKG_10001", "The Lighthouse Keeper (audio)");
    }

    /** An album of the package followed from the new arrivals shows in the home's followed module. */
    @Test
    public void aFollowedAlbumShowsInTheFollowedModule() throws Exception {
        MainActivityV5 main = startMain();
        followAlbumA1(main);
        passTime(() -> shown(fragment(main, ModuleFollowedFragmentV5.class).getView(), R.id.rvMain) > 0);
        Cursor followed = ((CursorRecyclerViewAdapter<?>) ((RecyclerView) fragment(main, ModuleFollowedFragmentV5.class)
                .getView().findViewById(R.id.rvMain)).getAdapter()).getCursor();
        assertEquals(1, followed.getCount());
        followed.moveToFirst();
        assertEquals("u1001PKG_10001A1", followed.getString(followed.getColumnIndexOrThrow("uniqueId")));
    }

    /** An album unfollowed on the followed full page leaves its list at the next refresh. */
    @Test
    public void anAlbumUnfollowedOnTheFollowedFullPageLeavesItsListAtTheNextRefresh() throws Exception {
        MainActivityV5 main = startMain();
        followAlbumA1(main);
        passTime(() -> shown(fragment(main, ModuleFollowedFragmentV5.class).getView(), R.id.rvMain) > 0);
        BusProvider.getInstance().post(new NotifyShowFollowedEvent(false, true, false));
        ModuleFollowedFullFragmentV5.FollowedAudioFragment[] page = new ModuleFollowedFullFragmentV5.FollowedAudioFragment[1];
        // The albums the page's grid shows, its footer row aside.
        java.util.function.IntSupplier albums = () -> {
            RecyclerView list = page[0].getView().findViewById(R.id.rvAudioMain);
            return list.getAdapter().getItemCount() - ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        };
        passTime(() -> {
            ModuleFollowedFullFragmentV5 full = fragment(main, ModuleFollowedFullFragmentV5.class);
            for (Fragment f : full == null ? java.util.List.<Fragment>of() : full.getChildFragmentManager().getFragments())
                if (f instanceof ModuleFollowedFullFragmentV5.FollowedAudioFragment) page[0] = (ModuleFollowedFullFragmentV5.FollowedAudioFragment) f;
            return page[0] != null && page[0].getView() != null && albums.getAsInt() == 1;
        });
        assertEquals(1, albums.getAsInt());
        page[0].onFollowAudio("u1001PKG_10001A1", "A1", "PKG_10001", "The Lighthouse Keeper (audio)");
        passTime(() -> !BookLogic.getInstance().checkBooOrder("1", "u1001PKG_10001A1"));
        BusProvider.getInstance().post(new NotifyResumeRefreshEvent());
        passTime(() -> albums.getAsInt() == 0);
        assertEquals(0, albums.getAsInt());
    }

    /** The home data's read-usual list, emptied after it showed a book, empties the module's list. */
    @Test
    public void anEmptiedReadUsualListLeavesTheModuleNoClosedRows() throws Exception {
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModuleReadUsualFragmentV5.class).getView(), R.id.rvMain) > 0);
        // As the home data request stores a home without similar titles and tells the modules.
        SyncDataLogic.getInstance().parseReadUsualByHome(new ServerHomeData.HomeData(), "u1001", "PKG_10001");
        BusProvider.getInstance().post(new NotifyReadUsualDataReadyEvent());
        assertEmptiedWithNoClosedRows(main, ModuleReadUsualFragmentV5.class);
    }

    /** The package's time-limited list, emptied after it showed a book, empties the module's list. */
    @Test
    public void anEmptiedLimitListLeavesTheModuleNoClosedRows() throws Exception {
        // The store lists the package's book under the time-limited category.
        restartServerWith("\"book_cp\": \"Green Leaf\", \"book_category\": \"103000\"", "\"book_cp\": \"Green Leaf\", \"book_category\": \"180000\"");
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModuleLimitFragmentV5.class).getView(), R.id.rvMain) > 0);
        // Then it moves the book back to its own category, whose list the app syncs.
        restartServerWith("", "");
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().getBookListV5("PKG_10001", "103000", "");
        assertEmptiedWithNoClosedRows(main, ModuleLimitFragmentV5.class);
    }

    /** The home data's popular and new lists, emptied after they showed books, empty their modules' lists. */
    @Test
    public void theEmptiedPopularAndNewArrivalListsLeaveTheirModulesNoClosedRows() throws Exception {
        MainActivityV5 main = startMain();
        await(() -> shown(fragment(main, ModulePopularFragmentV5.class).getView(), R.id.rvMain) > 0
                && shown(fragment(main, ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) > 0);
        // As the home data request stores a home without popular or new titles and tells the modules.
        SyncDataLogic.getInstance().parsePopularByHome(new ServerHomeData.HomeData(), "u1001", "PKG_10001");
        SyncDataLogic.getInstance().parseNewReleaseByHome(new ServerHomeData.HomeData(), "u1001", "PKG_10001");
        BusProvider.getInstance().post(new NotifyPopularDataReadyEvent());
        BusProvider.getInstance().post(new NotifyNewReleaseDataReadyEvent());
        for (Class<? extends Fragment> module : java.util.List.<Class<? extends Fragment>>of(ModulePopularFragmentV5.class, ModuleNewArrivalFragmentV5.class)) {
            assertEmptiedWithNoClosedRows(main, module);
        }
    }

    @Test
    public void theHomesOtherModulesKeepTheirLoadersAfterABriefPause() throws Exception {
        splash();
        ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        MainActivityV5 main = controller.get();
        // The followed module starts its loaders 1.5 to 2.5 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Back at once, then on to the teardown the pause posted 1.5 s ahead.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(LoaderManager.getInstance(fragment(main, ModulePopularFragmentV5.class)).getLoader(ModulePopularFragmentV5.ID_MODULE_POPULAR));
        assertNotNull(LoaderManager.getInstance(fragment(main, ModuleReadUsualFragmentV5.class)).getLoader(ModuleReadUsualFragmentV5.ID_READ_USUAL));
        assertNotNull(LoaderManager.getInstance(fragment(main, ModuleFollowedFragmentV5.class)).getLoader(ModuleFollowedFragmentV5.LOADER_ID_GET_BOOK));
        assertNotNull(LoaderManager.getInstance(fragment(main, ModuleLimitFragmentV5.class)).getLoader(ModuleLimitFragmentV5.ID_BOOK_CLOUD));
        // And the bought books' recent purchases, as the user picks them from the package menu.
        UserPreferencesManager.getInstance().saveUserLastSelectedPkg("0",
                RuntimeEnvironment.getApplication().getString(R.string.pkg_main_title_buy_book));
        ActivityController<MainActivityV5> bought = Robolectric.buildActivity(MainActivityV5.class).setup();
        await(() -> fragment(bought.get(), ModuleRecentBuyFragmentV5.class) != null);
        bought.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(LoaderManager.getInstance(fragment(bought.get(), ModuleRecentBuyFragmentV5.class))
                .getLoader(ModuleRecentBuyFragmentV5.ID_RECENT_BUY));
    }

    /** The shown list of a full page's page, once it holds two rows of its three-column grid. */
    private static RecyclerView shownList(FragmentActivity activity, Class<? extends Fragment> full, int listId) {
        Fragment host = fragment(activity, full);
        for (Fragment page : host == null ? java.util.List.<Fragment>of() : host.getChildFragmentManager().getFragments()) {
            RecyclerView list = page.getView() == null ? null : page.getView().findViewById(listId);
            if (list != null && list.getChildCount() > 0 && list.getAdapter().getItemCount() > 3) return list;
        }
        return null;
    }

    /** Recreates the host as a rotation does, then presses the restored full page's down arrow: the first item its list shows. */
    private static int recreateAndScrollDown(ActivityController<MainActivityV5> controller, Class<? extends Fragment> full, int listId) throws InterruptedException {
        passTime(() -> shownList(controller.get(), full, listId) != null);
        controller.recreate();
        passTime(() -> shownList(controller.get(), full, listId) != null);
        RecyclerView list = shownList(controller.get(), full, listId);
        fragment(controller.get(), full).getView().findViewById(R.id.imgScrollDown).performClick();
        passTime(() -> false);
        return ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The new arrivals' and followed full pages, restored from saved state after a rotation, scroll by their arrows. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void theFullPagesRestoredAfterARotationScrollTheirListByTheArrows() throws Exception {
        // Five new arrivals, two rows of the page's three-column grid; the tall screen leaves the pager room under the tabs.
        restartServerWith("\"books\": [\"B003\", \"B002\"]", "\"books\": [\"B003\", \"B002\", \"B001\", \"B004\", \"B005\"]");
        splash();
        ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId("u1001").setSessionKey(UserPreferencesManager.getInstance().getSessionId()));
        await(() -> UserPreferencesManager.getInstance().getMissionAuthToken("u1001") != null
                && shown(fragment(controller.get(), ModuleNewArrivalFragmentV5.class).getView(), R.id.rvMain) == 5);
        // A followed album: with the footer, two rows of the followed page's audio grid.
        followAlbumA1(controller.get());
        passTime(() -> BookLogic.getInstance().checkBooOrder("1", "u1001PKG_10001A1"));

        // Each press moves one row: the second row starts at item 3.
        fragment(controller.get(), ModuleNewArrivalFragmentV5.class).getView().findViewById(R.id.txMore).performClick();
        assertEquals(3, recreateAndScrollDown(controller, ModuleNewArrivalFullFragmentV5.class, R.id.rvBookMain));
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        BusProvider.getInstance().post(new NotifyShowFollowedEvent(false, true, false));
        assertEquals(3, recreateAndScrollDown(controller, ModuleFollowedFullFragmentV5.class, R.id.rvAudioMain));
    }
}
