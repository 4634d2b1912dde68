package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionActivityFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.MyForegroundService;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Content services (area G) through the app's own screens against the stand-in server. */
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

    /**
     * G2: the audio tab lists the stand-in's album, the album lists its tracks, and a track starts
     * the HLS player and its foreground service; the stand-in serves no stream, so the player then
     * stops with the app's error dialog.
     */
    @Test
    public void audioBookAlbumTrackStartsThePlayerAndItsForegroundNotification() throws Exception {
        MainActivityV5 activity = startMain();
        activity.findViewById(R.id.main_footer_tab7_layout).performClick();
        await(() -> row(activity.findViewById(R.id.audio_book_listV), R.id.tv_audio_book_item_title, "The Lighthouse Keeper (audio)") != null);
        View album = row(activity.findViewById(R.id.audio_book_listV), R.id.tv_audio_book_item_title, "The Lighthouse Keeper (audio)");
        assertTrue(album != null);
        album.performClick();
        await(() -> row(activity.findViewById(R.id.rv_track_list), R.id.tv_name, "Chapter 1") != null);
        View track = row(activity.findViewById(R.id.rv_track_list), R.id.tv_name, "Chapter 1");
        assertTrue(track != null);

        track.performClick();
        assertEquals("PKG_10001%ac1%A1", UserPreferencesManager.getInstance().getAudioBookLastPlayParam("u1001"));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        while (start != null && !MyForegroundService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(activity.getApplication()).getNextStartedService();
        }
        MyForegroundService service = Robolectric.buildService(MyForegroundService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name_hami), notification.extras.getString(Notification.EXTRA_TITLE));

        await(() -> dialogs().contains("播放發生錯誤"));
        assertTrue(dialogs(), dialogs().contains("播放發生錯誤"));
        assertNull(MainActivityV5.getCurrentAudioInfo());
    }

    /**
     * G1: the blog tab lists the stand-in's categories and the articles of the first one; an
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

    /** G3: the mission tab lists the stand-in's running missions; one opens with its content. */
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
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MissionActivityFragment && f.getView() != null));
        Fragment content = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MissionActivityFragment).findFirst().orElseThrow(AssertionError::new);
        StringBuilder texts = new StringBuilder();
        texts(content.getView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("連續簽到 7 天"));
        assertTrue(texts.toString(), texts.toString().contains("完成可獲得 50 點"));
    }

    private DialogActivity startDialog(int type) throws InterruptedException {
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("Type", type);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        return dialog;
    }

    /** G4: a coupon code the stand-in doesn't know is refused and the page asks for another try. */
    @Test
    public void unknownCouponCodeIsRefused() throws Exception {
        DialogActivity dialog = startDialog(5);
        ((EditText) dialog.findViewById(R.id.edInput)).setText("WINTER-2026");
        dialog.findViewById(R.id.btn_confirm).performClick();
        TextView code = dialog.findViewById(R.id.tx_exchange_code);
        await(() -> code.getText().toString().contains("201"));
        assertEquals("錯誤代碼 201", code.getText().toString());
        assertEquals("序號不存在", ((TextView) dialog.findViewById(R.id.tx_exchange_msg)).getText().toString());
    }

    /**
     * G5: with a Google account, the IAP page reads the prices from the stand-in and asks Play
     * Billing for its products; billing can't connect here, so the page says so and offers none.
     */
    @Test
    public void googlePlayPageSaysBillingIsUnavailable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("reader@example.com", "com.google"));
        DialogActivity dialog = startDialog(8);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.iap_error_msg_connect_google_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.iapProList)).getCount());
    }
}
