package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.LaunchApp;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.MyFcmListenerService;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.StickyService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The platform components as callers reach them: a push through the messaging service,
 * and the intents the main screen's broadcast observer answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest extends JobsTestBase {

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheSplashWithItsExtras() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "Monthly Garden Notes is out.").addData("book_id", "B003").addData("actionType", "2").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Monthly Garden Notes is out.", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("B003", open.getStringExtra("book_id"));
        assertEquals(2, open.getIntExtra("actionType", -1));
    }

    /** A message of the push list counts as unread on the settings' message centre row until it is opened. */
    @Test
    public void aNewPushMessageCountsAsUnreadUntilItIsOpened() throws Exception {
        login("reader@example.com", "lamp-2026");
        // As the splash screen syncs for an account that isn't on trial.
        UserPreferencesManager.getInstance().setTrialUser("u1001", false);
        SyncDataLogic.getInstance().syncBookList(false);
        await(() -> !BookShelfLogic.getInstance().getUserAllPackages().isEmpty());
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        main.findViewById(R.id.main_header_setting_btn).performClick();
        await(() -> main.findViewById(R.id.btn_push_msg_count) != null);
        TextView unread = main.findViewById(R.id.btn_push_msg_count);
        await(() -> unread.getText().length() > 0);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());
        // What opening it from the message list does.
        PersonalLogic.getInstance().updataPushMessageReadTime("New this week", "7");
        // The count reloads at most once in 100 ms of the app's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> unread.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, unread.getVisibility());
    }

    @Test
    public void aLinkOfTheAppSchemeOpensTheBookInfoPageThroughTheSplash() throws Exception {
        login("reader@example.com", "lamp-2026");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ereader://bookinfo/B003")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);

        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        Activity top = new LaunchApp().run(link, a -> a instanceof SeriesBookInfoActivityV5, 60000);
        assertTrue(String.valueOf(top), top instanceof SeriesBookInfoActivityV5);
        assertEquals("B003", top.getIntent().getExtras().getString("bookId"));
    }

    @Test
    public void aDownloadLinkOfTheAppSchemeDownloadsTheBooksThatThenOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LaunchApp launch = new LaunchApp();
        Activity main = launch.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), a -> !LaunchApp.homeModules(a).isEmpty(), 90000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ereader://download/B005&B003")).setClassName(app.getPackageName(), SplashActivity.class.getName());
        // The splash hands the link to the main screen that lives (singleTask), which asks each book in turn, then downloads them.
        assertSame(main, launch.run(link, a -> BookDBManager.getInst().isBookDownloaded("u1001", "B005") && BookDBManager.getInst().isBookDownloaded("u1001", "B003"), 60000));
        assertTrue(new File(BookManager.getInstance().getBookExtractDirPathNoCreate("B003", false), "OEBPS/c2.xhtml").exists());
        assertFalse(loading().isShowing());
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BookLogic.getInstance().openBook("B005", BookLogic.BookSelfType.Local, shelf));
        assertEquals(NewEPub3ReaderActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BookLogic.getInstance().openBook("B003", BookLogic.BookSelfType.Local, shelf));
        assertEquals(NewEpubReaderActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each book of a link that the device doesn't know yet is asked in turn, an unknown one too; then each downloads or is refused. */
    @Test
    public void aDownloadLinkGetsEachOfItsBooksAnsweredAsTheAccountMayHaveIt() throws Exception {
        login("guest.reader@example.com", "river-77");
        Context app = RuntimeEnvironment.getApplication();
        LaunchApp launch = new LaunchApp();
        Activity main = launch.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), a -> !LaunchApp.homeModules(a).isEmpty(), 90000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ereader://download/B003&B404/&B001")).setClassName(app.getPackageName(), SplashActivity.class.getName());
        String refused = "The Lighthouse Keeper" + app.getString(R.string.download_user_order_fail_msg);
        assertSame(main, launch.run(link, a -> BookDBManager.getInst().isBookDownloaded("u1002", "B003") && ShadowToast.showedToast(refused), 60000));
        assertTrue(ShadowToast.showedToast(refused));
        assertFalse(loading().isShowing());
        // The guest doesn't hold B003: its trial, the first chapter only.
        File trial = new File(BookManager.getInstance().getBookExtractDirPathNoCreate("B003", true), "OEBPS");
        assertTrue(new File(trial, "c1.xhtml").exists() && !new File(trial, "c2.xhtml").exists());
    }

    /** The main screen's loading view (載入中…). */
    private static Dialog loading() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
    }

    @Test
    public void anLbsLinkStartsTheLbsLoginWithItsQrCode() throws Exception {
        login("reader@example.com", "lamp-2026");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ereader://lbs/qr/BR1-7Q4K"))
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        // The splash hands the link to the main screen, which asks for the location, then starts the login.
        Intent[] login = new Intent[1];
        new LaunchApp().run(link, a -> (login[0] = a instanceof WebLoginActivity ? a.getIntent() : login[0]) != null, 60000);
        assertTrue(login[0].getBooleanExtra("lbslogin", false));
        assertEquals("BR1-7Q4K", login[0].getStringExtra("lbsqrcode"));
    }

    @Test
    public void theMainScreenOpensTheInfoPageOfTheBookABlogAsksForAfterFetchingIt() throws Exception {
        login("reader@example.com", "lamp-2026");
        MainActivityV5 main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(StickyService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        Intent blog = new Intent("com.cyvoria.eReader.eink.action.BLOG_BOOKINFO").putExtra("bookId", "B003");
        LocalBroadcastManager.getInstance(main).sendBroadcast(blog);
        // B003 is not on this device yet: the observer's single-book and book-info answers resume the open.
        Intent[] opened = new Intent[1];
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(main).getNextStartedActivity();
            while (next != null && opened[0] == null) {
                if (SeriesBookInfoActivityV5.class.getName().equals(next.getComponent().getClassName())) opened[0] = next;
                next = shadowOf(main).getNextStartedActivity();
            }
            return opened[0] != null;
        });
        assertNotNull(opened[0]);
        assertEquals("B003", opened[0].getExtras().getString("bookId"));
    }
}
