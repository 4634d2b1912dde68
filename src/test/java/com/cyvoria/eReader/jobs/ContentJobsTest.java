package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.mission.MissionActivityFragment;
import com.cyvoria.eReader.fragment.mission.MissionAwardsFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.setting.GoogleIAPFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.MyForegroundService;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.viewer.blog.BlogJSClient;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Content services through the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentJobsTest {
    private StandInServer server;
    private String previousHost;
    private volatile RequestEventPostLoginDone login;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/server/data"));
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        if (previousHost == null) {
            System.clearProperty(ApiURL.HOST_PROPERTY);
        } else {
            System.setProperty(ApiURL.HOST_PROPERTY, previousHost);
        }
        UserPreferencesManager.getInstance().clearData();
        server.stop();
    }

    @Subscribe
    public void onLogin(RequestEventPostLoginDone event) {
        login = event;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() throws InterruptedException {
        BusProvider.getInstance().register(this);
        CommunicationLogic.getInstance().postFeedLogin("reader@example.com", "lamp-2026");
        await(() -> login != null);
        BusProvider.getInstance().unregister(this);
        UserPreferencesManager.getInstance().saveData(login.getUser_id(), login.getSessionKey(), "", "",
                login.getAccount(), UserPreferencesManager.TPAID_SHE);
    }

    /** The main screen of a signed-in user, with the mission token that missions and audio books use. */
    private MainActivityV5 startMain() throws InterruptedException {
        login();
        // SplashActivity.initService: the account's shelf and packages, then the mission token.
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> !BookShelfLogic.getInstance().getDefaultPackage().first.isEmpty());
        // What initService keeps from the synced packages on the next start.
        String user = login.getUser_id();
        UserPreferencesManager.getInstance().setPaidUser(user, BookDBManager.getInst().isPaidUser(user));
        UserPreferencesManager.getInstance().setTrialUser(user, BookDBManager.getInst().isTrialUser(user));
        UserPreferencesManager.getInstance().setHasDefaultPkg(user, BookDBManager.getInst().hasDefaultPKG(user));
        MainActivityV5 activity = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        // As SplashActivity.initService asks for it; the main screen takes the answer.
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(login.getUser_id()).setSessionKey(login.getSessionKey()));
        await(() -> UserPreferencesManager.getInstance().getMissionAuthToken(login.getUser_id()) != null);
        return activity;
    }

    /** The text of the dialogs shown so far, one string. */
    private static String dialogs() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) texts(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** Clicks the view showing text, or the nearest of its parents that takes clicks. */
    private static void click(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The row of the list whose view textId shows text, or null. */
    private static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(textId);
            if (title != null && text.contentEquals(title.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits for the row of the list listId whose view textId shows text: the row as the looper left it, or null. */
    private static View awaitRow(MainActivityV5 activity, int listId, int textId, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        View row;
        while ((row = row(activity.findViewById(listId), textId, text)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return row;
    }

    /** From the main screen: the audio tab, the stand-in's album and its first track. */
    private static void playChapterOne(MainActivityV5 activity) throws InterruptedException {
        activity.findViewById(R.id.main_footer_tab7_layout).performClick();
        View album = awaitRow(activity, R.id.audio_book_listV, R.id.tv_audio_book_item_title, "The Lighthouse Keeper (audio)");
        assertTrue(album != null);
        album.performClick();
        View track = awaitRow(activity, R.id.rv_track_list, R.id.tv_name, "Chapter 1");
        assertTrue(track != null);
        track.performClick();
    }

    /**
     * The audio tab lists the stand-in's album, the album lists its tracks, and a track starts
     * the HLS player, its foreground service and its notification, whose button pauses and plays it;
     * the player loads the track's stream and plays.
     */
    @Test
    public void audioBookAlbumTrackStartsThePlayerAndItsForegroundNotification() throws Exception {
        MainActivityV5 activity = startMain();
        playChapterOne(activity);
        assertEquals("PKG_10001%ac1%A1", UserPreferencesManager.getInstance().getAudioBookLastPlayParam("u1001"));

        // The player's notification names the book and the track; its button pauses, then plays,
        // through MainBroadCastObserver.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        int id = MainActivityV5.ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR;
        await(() -> notifications.getNotification(id) != null);
        Notification player = notifications.getNotification(id);
        assertEquals("The Lighthouse Keeper (audio)", player.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 1", String.valueOf(player.extras.getCharSequence(Notification.EXTRA_TEXT)));
        player.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivityV5.getPlayerManager().isPause());
        notifications.getNotification(id).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivityV5.getPlayerManager().isPlaying());

        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        while (start != null && !MyForegroundService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(activity.getApplication()).getNextStartedService();
        }
        MyForegroundService service = Robolectric.buildService(MyForegroundService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name_hami), notification.extras.getString(Notification.EXTRA_TITLE));

        // The track's stream (the stand-in's HLS playlist and its segments) loads and plays.
        await(() -> MainActivityV5.getPlayerManager().getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        assertEquals(com.google.android.exoplayer2.Player.STATE_READY, MainActivityV5.getPlayerManager().getPlaybackState());
        assertTrue(MainActivityV5.getPlayerManager().isPlaying());
        assertFalse(dialogs(), dialogs().contains("播放發生錯誤"));
        assertEquals("A1", MainActivityV5.getCurrentAudioInfo().product_id);
    }

    /** With the settings' audio bar switch turned off, the playing track's notification shows no more. */
    @Test
    public void audioBarSwitchTurnedOffShowsNoPlayerNotification() throws Exception {
        MainActivityV5 activity = startMain();
        playChapterOne(activity);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        int id = MainActivityV5.ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR;
        await(() -> notifications.getNotification(id) != null);
        activity.findViewById(R.id.main_header_setting_btn).performClick();
        await(() -> activity.findViewById(R.id.rl_notify_management) != null);
        activity.findViewById(R.id.rl_notify_management).performClick();
        await(() -> activity.findViewById(R.id.btn_notify_audio_statusbar) != null);
        activity.findViewById(R.id.btn_notify_audio_statusbar).performClick();
        // A pause (the album page's button) rebuilds the notification while the switch is on.
        MainActivityV5.getPlayerManager().Pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivityV5.getPlayerManager().isPause());
        assertNull(notifications.getNotification(id));
    }

    /**
     * The blog tab lists the stand-in's categories and the articles of the first one; an
     * article opens the blog reader on its address, which lists the articles related to it.
     */
    @Test
    public void blogTabListsArticlesAndOpensOneInTheReader() throws Exception {
        MainActivityV5 activity = startMain();
        activity.findViewById(R.id.main_footer_tab6_layout).performClick();
        await(() -> row(activity.findViewById(R.id.book_listV), R.id.item_summary, "Reading a river map") != null);
        StringBuilder tabs = new StringBuilder();
        texts(activity.findViewById(R.id.category_list_layout), tabs);
        assertTrue(tabs.toString(), tabs.toString().contains("Latest") && tabs.toString().contains("Reading notes"));
        View article = row(activity.findViewById(R.id.book_listV), R.id.item_summary, "Keeping a lamp lit");
        assertTrue(article != null);
        assertNull(row(activity.findViewById(R.id.book_listV), R.id.item_summary, "Sowing in spring"));

        article.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogArticleReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("501", open.getStringExtra(BlogArticleReaderActivity.BUNDLE_BLOG_ARTICLE_ID));
        assertEquals("https://blog.example/501", open.getStringExtra(BlogArticleReaderActivity.BUNDLE_BLOG_ARTICLE_URL));
        BlogArticleReaderActivity reader = Robolectric.buildActivity(BlogArticleReaderActivity.class, open).setup().get();
        // The list of related articles shows under the page once it is scrolled to the end.
        RecyclerView list = reader.findViewById(R.id.rv_recommend_list);
        await(() -> rows(list).contains("Sowing in spring"));
        assertTrue(rows(list), rows(list).contains("Sowing in spring"));
    }

    @Test
    public void closingTheBlogReaderKeepsItsReadingTimeOnce() throws Exception {
        login();
        Intent open = blogArticle501();
        Robolectric.buildActivity(BlogArticleReaderActivity.class, open).setup().pause().stop().destroy();
        try (Cursor logs = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_Log, null,
                "logType = ? AND chapter = ?", new String[]{String.valueOf(BookLogManager.LOG_TYPE_BLOG_READ), "501"}, null)) {
            assertEquals(1, logs.getCount());
        }
    }

    /** The intent that opens the blog article 501 in the blog reader. */
    private static Intent blogArticle501() {
        return new Intent(RuntimeEnvironment.getApplication(), BlogArticleReaderActivity.class)
                .putExtra(BlogArticleReaderActivity.BUNDLE_BLOG_ARTICLE_ID, "501")
                .putExtra(BlogArticleReaderActivity.BUNDLE_BLOG_ARTICLE_URL, "https://blog.example/501");
    }

    /** Read aloud in the blog reader speaks the article part by part, and the same parts when started again after a stop. */
    @Test
    public void blogReaderReadsTheArticleAloudAgainAfterAStop() throws Exception {
        login();
        Intent open = blogArticle501();
        BlogArticleReaderActivity reader = Robolectric.buildActivity(BlogArticleReaderActivity.class, open).setup().get();
        // The page script answers with the article's text.
        WebView page = ReflectionHelpers.getField(reader, "mWebView");
        ((BlogJSClient) shadowOf(page).getJavascriptInterface("BlogJSClient")).onBodyText("Keep the wick short, and the glass clean.");
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        View menu = ((PopupWindow) ReflectionHelpers.getField(reader, "mPopupWindow")).getContentView();
        menu.findViewById(R.id.btn_tts_play).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // each part is spoken to its end
        menu.findViewById(R.id.btn_tts_stop).performClick();
        menu.findViewById(R.id.btn_tts_play).performClick();
        assertEquals(Arrays.asList("Keep the wick short", " and the glass clean", "Keep the wick short", " and the glass clean"),
                shadowOf(tts).getSpokenTextList());
    }

    /** A tab kept from an earlier visit that the server lists no more ("b12", beside "b1") gives way to the first tab. */
    @Test
    public void blogTabFallsBackToTheFirstCategoryWhenTheKeptOneIsGone() throws Exception {
        MainActivityV5 activity = startMain();
        UserPreferencesManager.getInstance().setBlogCategoryLastSelected("b12");
        activity.findViewById(R.id.main_footer_tab6_layout).performClick();
        await(() -> activity.findViewById(R.id.book_listV) != null && rows((RecyclerView) activity.findViewById(R.id.book_listV)).contains("Reading a river map"));
        RecyclerView list = activity.findViewById(R.id.book_listV);
        assertEquals("88888888", UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId());
        assertTrue(rows(list), rows(list).contains("Reading a river map"));
    }

    /** The texts of the list's rows as its adapter binds them. */
    private static String rows(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, i);
            texts(holder.itemView, texts);
        }
        return texts.toString();
    }

    /** The texts of the list's rows as its adapter shows them. */
    private static String rows(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), texts);
        return texts.toString();
    }

    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), texts);
            if (texts.toString().contains(text)) return i;
        }
        return -1;
    }

    /** The mission tab lists the stand-in's running missions; one opens with its own title and description. */
    @Test
    public void missionTabListsMissionsAndOpensOneWithItsContent() throws Exception {
        MainActivityV5 activity = startMain();
        activity.findViewById(R.id.main_footer_tab5_layout).performClick();
        await(() -> activity.findViewById(R.id.lv_mission_list) != null
                && row(activity.findViewById(R.id.lv_mission_list), "Sign in seven days") >= 0);
        ListView list = activity.findViewById(R.id.lv_mission_list);
        int position = row(list, "Sign in seven days");
        assertTrue(rows(list), position >= 0);
        await(() -> UserPreferencesManager.getInstance().getMissionPoints("u1001") == 150); // its own request
        assertEquals(150, UserPreferencesManager.getInstance().getMissionPoints("u1001"));

        list.getAdapter().getView(position, null, list).findViewById(R.id.layout_mission_item).performClick();
        // Its content loader fills the title once the fragment has a view.
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MissionActivityFragment && f.getView() != null
                && ((TextView) f.getView().findViewById(R.id.tv_title)).getText().length() > 0));
        Fragment content = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MissionActivityFragment).findFirst().orElseThrow(AssertionError::new);
        // The mission's own title and description, from its content answer.
        assertEquals("Sign in seven days", ((TextView) content.getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Sign in on seven days to earn 50 points.", ((TextView) content.getView().findViewById(R.id.mission_description)).getText().toString());
        assertEquals("完成可獲得 50 點", ((TextView) content.getView().findViewById(R.id.tv_award_points)).getText().toString());
    }

    /** A mission tapped while the mission token is gone asks for a new one and leaves no loading dialog on screen. */
    @Test
    public void aMissionTappedWithoutTheMissionTokenLeavesNoLoadingDialog() throws Exception {
        MainActivityV5 activity = startMain();
        activity.findViewById(R.id.main_footer_tab5_layout).performClick();
        await(() -> activity.findViewById(R.id.lv_mission_list) != null
                && row(activity.findViewById(R.id.lv_mission_list), "Sign in seven days") >= 0);
        ListView list = activity.findViewById(R.id.lv_mission_list);
        UserPreferencesManager.getInstance().clearMissionAuthToken("u1001");
        list.getAdapter().getView(row(list, "Sign in seven days"), null, list).findViewById(R.id.layout_mission_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The mission tab's first load fetches the awards and the exchanges twice at once, and stores each one once. */
    @Test
    public void missionTabsFirstLoadStoresEachAwardAndExchangeOnce() throws Exception {
        MainActivityV5 activity = startMain();
        // Between the app and the stand-in: the two answers for the awards, and for the exchanges, come at once.
        Map<String, CountDownLatch> pairs = new ConcurrentHashMap<>();
        HttpServer pair = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pair.setExecutor(Executors.newCachedThreadPool());
        pair.createContext("/", exchange -> {
            HttpURLConnection to = (HttpURLConnection) new URL(server.url() + exchange.getRequestURI().toString().substring(1)).openConnection();
            to.setRequestMethod(exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> to.setRequestProperty(name, String.join(", ", values)));
            byte[] asked = exchange.getRequestBody().readAllBytes();
            if (asked.length > 0) {
                to.setDoOutput(true);
                to.getOutputStream().write(asked);
            }
            int code = to.getResponseCode();
            byte[] body = (code < 400 ? to.getInputStream() : to.getErrorStream()).readAllBytes();
            CountDownLatch both = pairs.computeIfAbsent(exchange.getRequestURI().getPath(),
                    path -> new CountDownLatch(path.matches(".*/mission/(awards|exchange)") ? 2 : 0));
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            to.getHeaderFields().forEach((name, values) -> { if (name != null) exchange.getResponseHeaders().put(name, values); });
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pair.start();
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + pair.getAddress().getPort() + "/");
        // The most rows each table held at any change; the slow look widens the gap between a fetch's delete and its insert.
        Map<Uri, Integer> most = new ConcurrentHashMap<>();
        for (Uri table : new Uri[]{BookDBProvider.URI_MissionAwards, BookDBProvider.URI_MissionExchange}) {
            activity.getContentResolver().registerContentObserver(table, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    most.merge(table, stored(table), Math::max);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        activity.findViewById(R.id.main_footer_tab5_layout).performClick();
        await(() -> pairs.containsKey("/api/v5/mission/exchange") && pairs.get("/api/v5/mission/exchange").getCount() == 0
                && CommunicationLogic.getInstance().getQueueSize() == 0);
        Thread.sleep(1000); // both fetches of the exchanges store their rows
        pair.stop(0);
        assertEquals(Map.of(BookDBProvider.URI_MissionAwards, 2, BookDBProvider.URI_MissionExchange, 2), most);
    }

    private static int stored(Uri table) {
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, "userId = ?", new String[]{"u1001"}, null)) {
            return rows.getCount();
        }
    }

    /** From the mission tab (once the account's points are in), opens the named item of a mission category. */
    private static void openMissionItem(MainActivityV5 activity, int category, String name) throws InterruptedException {
        activity.findViewById(R.id.main_footer_tab5_layout).performClick();
        await(() -> UserPreferencesManager.getInstance().getMissionPoints("u1001") == 150);
        click(activity.findViewById(R.id.mission_category_list), activity.getString(category));
        ListView list = activity.findViewById(R.id.lv_mission_list);
        await(() -> list.getAdapter() != null && row(list, name) >= 0);
        list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.layout_mission_item).performClick();
    }

    /** Points are exchanged for an award on the exchange tab, and the exchange shows in the records. */
    @Test
    public void pointsAreExchangedForAnAwardThatShowsInTheRecords() throws Exception {
        MainActivityV5 activity = startMain();
        openMissionItem(activity, R.string.mission_category_exchange, "Monthly Reading");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogs(), dialogs().contains("確定使用 100 點兌換？"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.YES));
        await(() -> UserPreferencesManager.getInstance().getMissionPoints("u1001") == 50);
        assertEquals("兌換成功，可使用 7 天", ShadowToast.getTextOfLatestToast());
        assertEquals(50, UserPreferencesManager.getInstance().getMissionPoints("u1001"));

        activity.findViewById(R.id.main_header_mission_record_btn).performClick();
        await(() -> activity.findViewById(R.id.mission_recordtype_list) != null);
        click(activity.findViewById(R.id.mission_recordtype_list), activity.getString(R.string.mission_record_category_exchange));
        ListView records = activity.findViewById(R.id.lv_record_list);
        await(() -> records.getAdapter() != null && row(records, "Monthly Reading") >= 0);
        assertTrue(rows(records), row(records, "Monthly Reading") >= 0);
    }

    /** The named award's page shown on the main screen, once its content is there. */
    private static MissionAwardsFragment awardPage(MainActivityV5 activity, String name) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MissionAwardsFragment && f.getView() != null
                    && name.contentEquals(((TextView) f.getView().findViewById(R.id.tv_name)).getText())) return (MissionAwardsFragment) f;
        }
        return null;
    }

    /** An award page's button acts: the points award's takes the user to the exchange tab. */
    @Test
    public void anAwardPagesButtonTakesTheUserToTheExchangeTab() throws Exception {
        MainActivityV5 activity = startMain();
        ListView list = tapAwardPagesButton(activity, "Autumn reading", "Family Reading");
        assertNull(awardPage(activity, "Autumn reading"));
        assertTrue(rows(list), row(list, "Family Reading") >= 0);
    }

    /** Opens the named award from 我的獎勵 and taps its page's button; the mission list, once the page is gone and the list shows the row. */
    private ListView tapAwardPagesButton(MainActivityV5 activity, String award, String row) throws Exception {
        openMissionItem(activity, R.string.mission_category_my_awards, award);
        await(() -> awardPage(activity, award) != null);
        awardPage(activity, award).getView().findViewById(R.id.button_action).performClick();
        ListView list = activity.findViewById(R.id.lv_mission_list);
        await(() -> awardPage(activity, award) == null && list.getAdapter() != null && row(list, row) >= 0);
        return list;
    }

    /** A gift award's page button acts at the reply status the account's award gives: it takes the user to the missions. */
    @Test
    public void aGiftAwardsPageButtonTakesTheUserToTheMissions() throws Exception {
        MainActivityV5 activity = startMain();
        ListView list = tapAwardPagesButton(activity, "Winter reading", "Sign in seven days");
        assertNull(awardPage(activity, "Winter reading"));
        assertTrue(rows(list), row(list, "Sign in seven days") >= 0);
    }

    /** A gift award's row in 我的獎勵 shows its reply as a pattern, with the award's date in it. */
    @Test
    public void aGiftAwardsRowShowsItsReplyWithTheDate() throws Exception {
        MainActivityV5 activity = startMain();
        activity.findViewById(R.id.main_footer_tab5_layout).performClick();
        await(() -> UserPreferencesManager.getInstance().getMissionPoints("u1001") == 150);
        click(activity.findViewById(R.id.mission_category_list), activity.getString(R.string.mission_category_my_awards));
        ListView list = activity.findViewById(R.id.lv_mission_list);
        await(() -> list.getAdapter() != null && row(list, "Winter reading") >= 0);
        assertTrue(rows(list), row(list, "Reading lamp, sent by 2030-12-31") >= 0);
    }

    /**
     * The main screen of a signed-in user with its packages synced, started as SplashActivity hands a link
     * ereader://chapter/{articleId} on to it (processOpenChapterInfoParams, enterApp).
     */
    private MainActivityV5 openArticleLink(String articleId) throws Exception {
        login();
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> !BookShelfLogic.getInstance().getDefaultPackage().first.isEmpty());
        UserPreferencesManager.getInstance().setHasDefaultPkg("u1001", BookDBManager.getInst().hasDefaultPKG("u1001"));
        // no article open pending, as in a fresh process (these are static, kept from one test to the next)
        MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
        MainActivityV5.CombineIdforFeed = MainActivityV5.CombineIdforOpen = "";
        Bundle open = new Bundle();
        open.putString("openType", "openarticle");
        open.putString("articleId", articleId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityV5.class).putExtra("bundleType", "openbook").putExtra("openbook", open);
        return Robolectric.buildActivity(MainActivityV5.class, intent).setup().get();
    }

    /** The intent of the activity of that type the given one starts, once it does. */
    private static Intent started(Activity from, Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(from).getNextStartedActivity()) {
                if (type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A link to a VIP article keeps the article and opens it in its book's reader. */
    @Test
    public void anArticleLinkKeepsTheArticleAndOpensItsReader() throws Exception {
        Intent reader = started(openArticleLink("802"), NewEPub3ReaderActivity.class);
        assertTrue(reader != null);
        assertEquals("B005", reader.getStringExtra("bookid"));
        assertTrue(CollectArticleLogic.getInstance().isArticleCollected("u1001", "802", 1));
    }

    /** A link to an article the server doesn't know shows the loading view's failed state. */
    @Test
    public void anUnknownArticleLinkShowsTheLoadingViewsFailedState() throws Exception {
        MainActivityV5 main = openArticleLink("799");
        // the failed state: its loading animation gives way to the failure view
        await(() -> main.findViewById(R.id.iv_article_loading_animation) != null
                && main.findViewById(R.id.iv_article_loading_animation).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.iv_article_loading_animation).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_article_loading_fail).getVisibility());
    }

    /**
     * The awards tab lists the account's award, which opens its page with the award's content;
     * the page of each award type lays out with it and closes with its back button.
     */
    @Test
    public void myAwardsTabListsTheAccountsAwardAndEachTypeOfAwardPageOpens() throws Exception {
        MainActivityV5 activity = startMain();
        openMissionItem(activity, R.string.mission_category_my_awards, "Autumn reading");
        Bundle opened = null;
        // The points award opens from the list; the same award under each other type through the
        // main screen as MissionFragment adds it.
        for (MissionFragment.MissionAwardsType type : MissionFragment.MissionAwardsType.values()) {
            if (opened != null) {
                MissionAwardsFragment other = new MissionAwardsFragment();
                other.setArguments(new Bundle(opened));
                other.getArguments().putSerializable("awards_type", type);
                activity.addFragment(other);
            }
            await(() -> awardPage(activity, "Autumn reading") != null);
            MissionAwardsFragment page = awardPage(activity, "Autumn reading");
            assertTrue(type.toString(), page != null && page.getView().getWidth() > 0);
            opened = page.getArguments();
            assertEquals("Finish three books this autumn.", ((TextView) page.getView().findViewById(R.id.awards_desc)).getText().toString());
            assertEquals("到期日 2030/11/30", ((TextView) page.getView().findViewById(R.id.tv_expired_date)).getText().toString());
            page.getView().findViewById(R.id.back_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(awardPage(activity, "Autumn reading"));
        }
    }

    /**
     * Asked for the World Book Day, the app asks for the location permission; once it is
     * given, a location fix (handed on by the GPS and the passive provider) sends the location once.
     */
    @Test
    public void aLocationFixSendsTheWorldBookDayLocationOnce() throws Exception {
        MainActivityV5 activity = startMain();
        BookShelfLogic.getInstance().checkGPSForWorldBookDay(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0339);
        fix.setLongitude(121.5645);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> !server.logs("u1001", "api/v5/log/location").isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonObject> sent = server.logs("u1001", "api/v5/log/location");
        assertEquals(1, sent.size());
        assertEquals("25.0339", sent.get(0).get("latitude").getAsString());
        assertEquals("121.5645", sent.get(0).get("longitude").getAsString());
    }

    private DialogActivity startDialog(int type) throws InterruptedException {
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("Type", type);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    /** The coupon page's answer to a code: its code and message lines. */
    private static String exchange(DialogActivity dialog, String coupon) throws InterruptedException {
        TextView code = dialog.findViewById(R.id.tx_exchange_code);
        ((EditText) dialog.findViewById(R.id.edInput)).setText(coupon);
        dialog.findViewById(R.id.btn_confirm).performClick();
        await(() -> !code.getText().toString().equals(dialog.getString(R.string.coupon_is_exchanging)));
        return code.getText() + " " + ((TextView) dialog.findViewById(R.id.tx_exchange_msg)).getText();
    }

    /**
     * A coupon code of the stand-in's data is taken once for the account; used again, or a
     * code it doesn't know, is refused with the app's own message and the page asks for another try.
     */
    @Test
    public void aCouponCodeIsAcceptedOnceAndAnUnknownOneIsRefused() throws Exception {
        DialogActivity dialog = startDialog(5);
        assertEquals("兌換成功 序號兌換成功", exchange(dialog, "SPRING-2026"));
        assertEquals("PKG_10001", UserPreferencesManager.getInstance().getCouponNewPackage("u1001"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("Type", 5);
        DialogActivity again = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        assertEquals("錯誤代碼 202 序號已被使用", exchange(again, "SPRING-2026"));
        assertEquals("錯誤代碼 201 序號不存在", exchange(again, "WINTER-2026"));
    }

    /**
     * With a Google account, the IAP page reads the prices from the stand-in and asks Play
     * Billing for its products; billing can't connect here, so the page says so and offers none.
     * A purchase handed back by billing sends its receipt, which the stand-in refuses: the page
     * shows the refusal and keeps the token for a retry.
     */
    @Test
    public void googlePlayPageSaysBillingIsUnavailableAndAPurchaseReceiptIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("reader@example.com", "com.google"));
        DialogActivity dialog = startDialog(8);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.iap_error_msg_connect_google_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.iapProList)).getCount());

        GoogleIAPFragmentV5 page = (GoogleIAPFragmentV5) dialog.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GoogleIAPFragmentV5).findFirst().orElseThrow(AssertionError::new);
        page.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"book.b001\",\"purchaseToken\":\"token-1\"}", "")));
        await(() -> "receipt not verified".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("receipt not verified", ShadowToast.getTextOfLatestToast());
        List<IapUnSendData> kept = UserPreferencesManager.getInstance().getUnSendIapTokenList();
        assertEquals("book.b001 token-1", kept.get(0).itemId + " " + kept.get(0).token);
    }

    /**
     * A chapter of the detail page opened while its server is gone keeps the article loading
     * view, whose reload button shows only once the download failed.
     */
    @Test
    public void theArticleLoadingViewShowsItsReloadButtonOnlyOnceTheChapterFails() throws Exception {
        login();
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> BookLogic.getInstance().getBookInfo("u1001", "B004") != null);
        SyncDataLogic.getInstance().syncBookInfo("B004", false, true);
        await(() -> BookLogic.getInstance().isHaveBookStructure("u1001", "B004"));
        Intent info = new Intent(RuntimeEnvironment.getApplication(), SeriesBookInfoActivityV5.class).putExtra("bookId", "B004")
                .putExtra("SeriesBookInfoDisplayType", "SINGLE_BOOK").putExtra("BookSelfType", "Local").putExtra("pkgId", "");
        SeriesBookInfoActivityV5 page = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, info).setup().get();
        server.stop();
        page.openBookChapter(BookLogic.getInstance().getBookInfo("u1001", "B004"), 1, "1", "Inner Harbour", "");
        // The tasks queued up to the loading view's, before anything answers.
        for (int i = 0; i < 100 && page.findViewById(R.id.btn_article_reload) == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        View reload = page.findViewById(R.id.btn_article_reload);
        assertTrue(page.findViewById(R.id.iv_article_loading_animation).isShown());
        assertFalse(reload.isShown());
        await(reload::isShown);
        assertTrue(reload.isShown());
        assertFalse(page.findViewById(R.id.iv_article_loading_animation).isShown());
    }

    /** A closed blog reader takes no more one-time passwords: its receiver goes with it. */
    @Test
    public void aClosedBlogReaderTakesNoMoreOneTimePasswords() throws Exception {
        login();
        Intent open = blogArticle501();
        BlogArticleReaderActivity reader = Robolectric.buildActivity(BlogArticleReaderActivity.class, open).setup().pause().stop().destroy().get();
        String kept = ReflectionHelpers.getField(reader, "OTPString");
        Bundle answer = new Bundle();
        answer.putSerializable("event", RequestEvent.SessionKey2OTP.SUCCEED);
        answer.putString("message", "otp-after-close");
        answer.putLong("ticket", ReflectionHelpers.<Long>getField(reader, "session2OtpTicketId"));
        CommunicationsManager.getInstance().sendBroadcast(new Intent(RequestType.SESSION_KEY_2_OTP.toString()).putExtras(answer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kept, ReflectionHelpers.getField(reader, "OTPString"));
    }

    /** A mission's content row keeps the summary of its conditions beside its title. */
    @Test
    public void aMissionsContentKeepsItsConditionsSummary() throws Exception {
        startMain();
        assertTrue(SyncDataLogic.getInstance().getMissionActivityContent(MissionFragment.MissionActivityType.CHECKIN_7, "1", "", "50"));
        await(() -> stored(BookDBProvider.URI_MissionActivityContent) > 0);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_MissionActivityContent, null, "dataId = ?", new String[]{"1"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sign in#2#&", row.getString(row.getColumnIndexOrThrow("conditions")));
        }
    }
}
