package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.MyFcmListenerService;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic.AppUpdateState;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.QrCodeFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.setting.DayNightModeFragment;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.OfficialWebsiteFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings jobs, each reached as the user reaches it: the main screen's header
 * settings button, then the row of the job.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobsTestBase {
    private MainActivityV5 main;

    @Before
    public void setUp() {
        UserPreferencesManager.getInstance().saveData("u1001", "key1", "", "", "reader@example.com", UserPreferencesManager.TPAID_SHE);
        main = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        idle();
        main.findViewById(R.id.main_header_setting_btn).performClick();
        idle();
    }

    @After
    public void tearDown() {
        UserPreferencesManager.getInstance().clearData();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    @Test
    public void settingsHubSwitchesAutoLoginAndOpensTheTerms() throws InterruptedException {
        shown(main, SettingFragmentV5.class);
        boolean before = UserPreferencesManager.getInstance().getAuto3GLogin();
        click(R.id.btn_auto_login);
        assertNotEquals(before, UserPreferencesManager.getInstance().getAuto3GLogin());

        // The settings page drops a click that comes within half a second of the one before.
        Thread.sleep(600);
        click(R.id.rl_terms_conditions);
        assertNotNull(shown(main, OfficialWebsiteFragment.class));
    }

    @Test
    public void syncNowStartsTheBookListSync() {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("appUpdateState"));
            }
        }, new IntentFilter("APP_UPDATE_STATUS"));
        click(R.id.rl_update_booklist);
        assertTrue(states.toString(), states.contains(AppUpdateState.APP_UPDATEING.toString()));
    }

    @Test
    public void adultPasswordIsSetThenAskedForBeforeAnAdultCategoryOpens() {
        click(R.id.rl_set_password);
        SetPasswordFragmentV5 page = shown(main, SetPasswordFragmentV5.class);
        ((EditText) page.getView().findViewById(R.id.ed_init_pass)).setText("4321");
        page.getView().findViewById(R.id.btn_init_confirm).performClick();
        idle();
        assertEquals("4321", UserPreferencesManager.getInstance().get18ProtectMiMa());

        SelectedCategoryEvent event = new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, "18X01", "Adult");
        BusProvider.getInstance().post(event);
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("KollectDialogFragment");
        assertNotNull(dialog);
        View box = dialog.getView();
        EditText pass = box.findViewById(R.id.ed_pass_for_check);
        pass.setText("1111");
        box.findViewById(R.id.kollect_dailog_btn_right).performClick();
        idle();
        assertEquals(View.VISIBLE, box.findViewById(R.id.tx_checkpass_err_message).getVisibility());
        pass.setText("4321");
        box.findViewById(R.id.kollect_dailog_btn_right).performClick();
        assertNotNull(shown(main, ModuleBookListFragmentV5.class));
    }

    @Test
    public void pushTurnedOffAndConfirmedStaysOffWhenTheSettingsShowAgain() {
        shown(main, SettingFragmentV5.class);
        click(R.id.btn_push_msg);
        // The start's sync, under a session the stand-in doesn't know, may show its expiry dialog after this one.
        ShadowDialog.getShownDialogs().stream().map(d -> find(d.getWindow().getDecorView(), main.getString(R.string.tool_logout_confirm)))
                .filter(java.util.Objects::nonNull).findFirst().get().performClick();
        idle();
        setUp();
        assertEquals(R.drawable.setting_close, shadowOf(main.findViewById(R.id.btn_push_msg).getBackground()).getCreatedFromResId());
    }

    /**
     * With push turned off a push that arrives posts nothing; turned on again, the device's
     * token is fetched, kept and uploaded, and the stand-in keeps it for the account.
     */
    @Test
    public void pushTurnedOffPostsNothingAndTurnedOnAgainUploadsTheTokenForTheAccount() throws Exception {
        // The start's token went up under setUp's session, which the stand-in doesn't know.
        await(() -> !UserPreferencesManager.getInstance().getGCMToken().isEmpty());
        login("reader@example.com", "lamp-2026");
        shown(main, SettingFragmentV5.class);
        click(R.id.btn_push_msg);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.tool_logout_confirm)).performClick();
        idle();
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Monthly Garden Notes is out.").build());
        assertTrue(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(server.pushToken("u1001"));

        // The settings page drops a click that comes within half a second of the one before.
        Thread.sleep(600);
        click(R.id.btn_push_msg);
        await(() -> server.pushToken("u1001") != null);
        assertEquals(UserPreferencesManager.getInstance().getGCMToken(), server.pushToken("u1001"));
    }

    @Test
    public void nightModeSetsTheReaderColours() {
        click(R.id.rl_day_night_mode);
        DayNightModeFragment page = shown(main, DayNightModeFragment.class);
        ViewGroup themes = page.getView().findViewById(R.id.themeSwitch);
        themes.getChildAt(1).performClick();
        idle();
        assertEquals("#252525", BookLogic.getInstance().getBookSetting().getBackgroundColor());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.constraintLayout_block2).getVisibility());
    }

    /** Opening the page only shows the saved theme: a colour of the reader's own stays. */
    @Test
    public void nightModeOpenedKeepsACustomReaderColour() {
        BookSetting setting = BookLogic.getInstance().getBookSetting();
        setting.setBackgroundColor("#FCF3E0");
        BookLogic.getInstance().updateBookSetting(setting);
        click(R.id.rl_day_night_mode);
        shown(main, DayNightModeFragment.class);
        assertEquals("#FCF3E0", BookLogic.getInstance().getBookSetting().getBackgroundColor());
    }

    @Test
    public void pushCategorySwitchIsKept() {
        click(R.id.rl_notify_management);
        NotifyManagementFragment page = shown(main, NotifyManagementFragment.class);
        boolean before = UserPreferencesManager.getInstance().getIsNotifyDiscount();
        page.getView().findViewById(R.id.btn_notify_discount).performClick();
        idle();
        assertEquals(!before, UserPreferencesManager.getInstance().getIsNotifyDiscount());
    }

    /** Turning 未讀 (id 1) or 優惠 (id 0) off cancels the notification of that id that shows. */
    @Test
    public void pushCategoryTurnedOffCancelsItsShownNotification() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shownNotification = new NotificationCompat.Builder(main, "push").setSmallIcon(R.drawable.push_icon).build();
        manager.notify(1, shownNotification);
        manager.notify(0, shownNotification);
        click(R.id.rl_notify_management);
        View page = shown(main, NotifyManagementFragment.class).getView();
        page.findViewById(R.id.btn_notify_unread).performClick();
        assertNull(shadowOf(manager).getNotification(1));
        page.findViewById(R.id.btn_notify_discount).performClick();
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void tenTapsOnTheIconOpenTheDebugConsoleOfTheSearchBox() {
        for (int i = 0; i < 10; i++) click(R.id.iv_app_icon);
        assertTrue(SettingFragmentV5.DEBUG_MODE_OPEN);
        try {
            click(R.id.main_header_search_btn);
            Intent search = shadowOf(main).getNextStartedActivity();
            SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
            idle();
            EditText box = activity.findViewById(R.id.search_keyword);
            // Robolectric keeps the activity's current focus apart from the views': set it as the tap does.
            box.requestFocus();
            shadowOf(activity).setCurrentFocus(box);
            box.setText("testingserveron");
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idle();
            assertTrue(FeedApiURL.isTest());
        } finally {
            FeedApiURL.setTest(false);
            for (int i = 0; i < 10; i++) click(R.id.iv_app_icon);
        }
        assertFalse(SettingFragmentV5.DEBUG_MODE_OPEN);
    }

    @Test
    public void aClosedOtpQrCodePageHearsNoMoreOtpAnswers() {
        click(R.id.rl_qa);
        QrCodeFragment page = shown(main, QrCodeFragment.class);
        main.onBackPressed();
        idle();
        assertFalse(page.isAdded());
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(RequestType.SESSION_KEY_2_OTP.toString())));
    }

    @Test
    public void aTapOutsideTheQrCodeClosesThatPageAlone() {
        main.addFragment(new NotifyManagementFragment());
        click(R.id.rl_line_life);
        QrCodeFragment page = shown(main, QrCodeFragment.class);
        View outside = page.getView().findViewById(R.id.layoutQrCode);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        idle();
        assertFalse(page.isAdded());
        assertNotNull(shown(main, NotifyManagementFragment.class));
    }
}
