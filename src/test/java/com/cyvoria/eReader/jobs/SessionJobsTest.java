package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.MasterKey;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import stubs.server.StandInServer;

/**
 * The account jobs against the stand-in server (stubs/server) with the accounts of
 * stubs/server/data/store.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private StandInServer server;
    private String previousHost;
    private volatile RequestEventPostLoginDone loginDone;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/server/data"));
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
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
        loginDone = event;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in by the account form and keeps the answer as LoginFragment.onLoginDone does. */
    private void login(String account, String password) throws InterruptedException {
        loginDone = null;
        CommunicationLogic.getInstance().postFeedLogin(account, password);
        await(() -> loginDone != null);
        UserPreferencesManager.getInstance().saveData(loginDone.getUser_id(), loginDone.getSessionKey(), "", "",
                loginDone.getAccount(), loginDone.getTpa_id());
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Sends the login page's form as the browser does and returns where the page goes next. */
    private String submitLoginPage(String page, String account, String password) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("account=" + account + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        return server.url().replaceAll("/+$", "") + form.getHeaderField("Location");
    }

    @Test
    public void experienceLoginFromTheLbsPageEndsWhenItsTimeIsUsedUp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class)
                .putExtra(WebLoginActivity.BUNDLE_BOOLEAN_LBS_LOGIN, true);
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        LoginFragment page = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        WebView web = page.getView().findViewById(R.id.act_web_login_activity_webview);
        String lbsPage = shadowOf(web).getLastLoadedUrl();
        assertTrue(lbsPage, lbsPage.startsWith(server.url().replaceAll("/+$", "") + "/member/lbs/login?device="));

        String finish = submitLoginPage(lbsPage, "visitor@example.com", "pass-423");
        shadowOf(web).getWebViewClient().onPageStarted(web, finish, null);
        await(() -> !UserPreferencesManager.getInstance().getExperienceDeadline().isEmpty());
        assertEquals("1735689600", UserPreferencesManager.getInstance().getExperienceDeadline());
        assertTrue(PersonalLogic.getInstance().isExperience());

        // The pass ran out before now: the main screen's countdown ends it at once.
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        await(() -> dialog(main, "LBS_TAG") != null);
        DialogFragment done = dialog(main, "LBS_TAG");
        assertNotNull(done);
        done.getView().findViewById(R.id.kollect_dailog_btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PersonalLogic.getInstance().isLogin());
        assertEquals("", UserPreferencesManager.getInstance().getExperienceCountDown());
    }

    @Test
    public void theEduPageScansABranchQrCodeThatSignsIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class)
                .putExtra(WebLoginActivity.BUNDLE_BOOLEAN_LBS_LOGIN, true).putExtra(WebLoginActivity.BUNDLE_BOOLEAN_EDU_LOGIN, true);
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        LoginFragment page = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        WebView web = page.getView().findViewById(R.id.act_web_login_activity_webview);
        String eduPage = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, eduPage, null);
        // The page's scan link starts the scanner.
        String html = new String(new URL(eduPage).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String scan = html.replaceAll("(?s).*href=\"([^\"]*QrCode[^\"]*)\".*", "$1");
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url().replaceAll("/+$", "") + scan, null);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivity().getAction());

        page.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://library.example/LBS/qr/BR1-7Q4K"));
        String qrPage = shadowOf(web).getLastLoadedUrl();
        assertTrue(qrPage, qrPage.contains("/member/lbs/qrcode?") && qrPage.contains("code=BR1-7Q4K"));
        shadowOf(web).getWebViewClient().onPageStarted(web, submitLoginPage(qrPage, "visitor@example.com", "pass-423"), null);
        await(() -> PersonalLogic.getInstance().isLogin());
        assertTrue(PersonalLogic.getInstance().isExperience());
    }

    @Test
    public void aRejectedSessionKeyLogsOutAndOpensTheLoginPages() throws Exception {
        login("reader@example.com", "lamp-2026");
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        // The server has forgotten the session, as when it expires.
        UserPreferencesManager.getInstance().saveData("u1001", "expired0session0key", "", "", "reader@example.com",
                UserPreferencesManager.TPAID_SHE);
        SyncDataLogic.getInstance().syncUserPackageInfo("u1001");
        await(() -> dialog(main, "ResultCodeReciver") != null);
        DialogFragment logout = dialog(main, "ResultCodeReciver");
        assertNotNull(logout);
        logout.getView().findViewById(R.id.kollect_dailog_btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PersonalLogic.getInstance().isLogin());
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !WebLoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
    }

    @Test
    public void theStoreOpensWithAOneTimePasswordForTheSession() throws Exception {
        login("reader@example.com", "lamp-2026");
        SystemManager.getInstance().gotoBookStore(RuntimeEnvironment.getApplication(),
                "https://bookstore.example/Homes/monthly", "utm_source=app");
        Intent exchange = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExchangeOTPActivity.class.getName(), exchange.getComponent().getClassName());

        ExchangeOTPActivity activity = Robolectric.buildActivity(ExchangeOTPActivity.class, exchange).setup().get();
        await(activity::isFinishing);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(),
                browser.getDataString().matches("https://bookstore\\.example/Homes/monthly\\?OTP=\\d{6}&utm_source=app"));
    }

    @Test
    public void familyMembershipIsCheckedWithTheServerByItsSignature() throws Exception {
        login("family.member@example.com", "hearth-12");
        SyncDataLogic.getInstance().syncUserPackageInfo("u1004");
        await(() -> "F1".equals(UserPreferencesManager.getInstance().getFamilyId("u1004")));
        assertTrue(UserPreferencesManager.getInstance().getIsFamily("u1004"));
        assertEquals("F1", UserPreferencesManager.getInstance().getFamilyId("u1004"));
        assertFalse(PersonalLogic.getInstance().checkFamilyAvailable(null));

        // The main screen's timer sends the check half a second after it starts.
        Robolectric.buildActivity(MainActivityV5.class).setup();
        await(() -> UserPreferencesManager.getInstance().getIsFamilyMemberAvailable());
        assertTrue(PersonalLogic.getInstance().checkFamilyAvailable(null));
        // A check signed otherwise is refused.
        SyncDataLogic.getInstance().familyCheck(new FamilyCheckParam("F1", "u1004", UserPreferencesManager.getInstance().getSessionId(), "0"));
        await(() -> !UserPreferencesManager.getInstance().getIsFamilyMemberAvailable());
        assertFalse(PersonalLogic.getInstance().checkFamilyAvailable(null));
    }

    /** A book of the family package, downloaded, opens for the member once the family check has passed. */
    @Test
    public void theFamilyMembersDownloadedPackageBookOpens() throws Exception {
        login("family.member@example.com", "hearth-12");
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> BookDBManager.getInst().isBookIdExist("B001"));
        DownloadLogic.getInstance().startDownload("u1004", "B001");
        await(() -> BookDBManager.getInst().isBookDownloaded("u1004", "B001"));
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        await(() -> UserPreferencesManager.getInstance().getIsFamilyMemberAvailable());
        assertTrue(BookLogic.getInstance().openBook("B001", BookLogic.BookSelfType.Local, main));
        assertEquals(NewEpubReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A master key the device's keystore can no longer use costs the stored session, not the start. */
    @Test
    public void theAppStartsAgainWhenTheKeystoreKeyCanNoLongerBeUsed() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setKeyEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS, new SecretKeySpec(new byte[5], "AES"), null, null);
        Field instance = UserPreferencesManager.class.getDeclaredField("prefMgr");
        instance.setAccessible(true);
        instance.set(null, null);
        UserPreferencesManager.getInstance().saveData("u1001", "session1", "", "", "reader@example.com",
                UserPreferencesManager.TPAID_SHE);
        instance.set(null, null);
        assertEquals("session1", UserPreferencesManager.getInstance().getSessionId());
    }

    /** Facebook login with the SDK not started (as without its app id) leaves the login page usable. */
    @Test
    public void facebookLoginWithoutTheSdkClosesItsProgressDialog() throws Exception {
        UserPreferencesManager.getInstance().saveAuto3GLogin(false);
        UserPreferencesManager.getInstance().setPrefAllowPP(true);
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        Field callbacks = KBFacebookSDK.class.getDeclaredField("mCallbackManager");
        callbacks.setAccessible(true);
        callbacks.set(KBFacebookSDK.getInstance(), null);
        activity.findViewById(R.id.btn_login_FB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)
                .getChildFragmentManager().findFragmentByTag("SSOFragmentprocessing"));
    }
}
