/*
 * Hosts one settings-style screen as a fragment inside a window sized to a fraction of the
 * display, with the fragment chosen by the integer "Type" extra of the launching intent. onCreate
 * picks the fragment and height ratio, builds the sized layout and registers broadcast receivers,
 * which onDestroy unregisters. The two receivers react to book-request results only while the
 * static MainActivityV5.newSubscribeOpenBy equals BY_DIALOGACTIVITY; each resets it to NONE,
 * closes the loading dialog and opens a book using ids packed with "_" in CombineIdforOpen or in
 * the broadcast message. On Android 8.0 it also uses reflection to keep translucent or floating
 * windows from requesting a fixed orientation.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.setting.CouponFragmentV5;
import com.cyvoria.eReader.fragment.setting.DayNightModeFragment;
import com.cyvoria.eReader.fragment.setting.GoogleIAPFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DialogActivity extends BaseActivity implements OnFragmentAction {
    /**
     * Tag shared by the first fragment and by every fragment from addFragment; getFragment and
     * onBackPressed look fragments up by it.
     */
    public static final String ADD_CONTENT_TAG = "add_content_frame";

    /**
     * Values of the "Type" intent extra; onCreate builds a fragment only for 2, 4, 5, 6, 8, 9 and
     * 10, and for any other value leaves the window without content.
     */
    public static final int DialogActivity_SettingFragment = 0;
    public static final int DialogActivity_BookInfoFragment = 1;
    public static final int DialogActivity_PersonalAreaStorageLimitFragment = 2;
    public static final int DialogActivity_VipDetailFragment = 3;
    public static final int DialogActivity_PushFragment = 4;
    public static final int DialogActivity_Coupon = 5;
    public static final int DialogActivity_SetPassword = 6;
    public static final int DialogActivity_Service = 7;
    public static final int DialogActivity_GoogleIAP = 8;
    public static final int DialogActivity_NotifyManagement = 9;
    public static final int DialogActivity_DayNightMode = 10;

    protected Fragment mAddContent;
    private PersonalLogic.LoginCallback loginCallback;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mLoadingDialog;

    /**
     * Fraction of the display height given to the content view; onCreate lowers it per type (0.66,
     * 0.6 or 0.7), and onResume and onPause reuse it.
     */
    private float h_scale_by_type = 0.8f;

    /**
     * Last tip dialog shown by showToast, kept so finish() can dismiss it.
     */
    DialogFragment toast;
    View rootView;
    private ResultCodeReciver resultCodeReciver;

    /**
     * Underscore-separated ids read by the receivers to decide which book to open; it must hold at
     * least as many parts as the branch taken indexes, up to four.
     */
    public String CombineIdforOpen = "";
    private int JsAdways_FinishCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Clear the fixed orientation of translucent or floating windows on Android 8.0
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            Log.d("###", "onCreate fixOrientation when Oreo, result = " + fixOrientation());
        }

        // The Oreo orientation fix above runs before super.onCreate so the cleared orientation is
        // already in the activity info when the base onCreate checks it.
        super.onCreate(savedInstanceState);

        // When screen capture is turned off in preferences, FLAG_SECURE stops screenshots and
        // recording of this window.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Receivers are registered here and released in onDestroy, so they live for the whole
        // activity.
        registerReceiver();

        Bundle bundle = getIntent().getExtras();
        Fragment f = null;

        // Each case passes the whole launch bundle to its fragment as arguments.
        switch (bundle.getInt("Type")) {
            case DialogActivity_PersonalAreaStorageLimitFragment:
                f = new PersonalAreaStorageLimitFragment();
                f.setArguments(bundle);
                break;

            case DialogActivity_Coupon:
                h_scale_by_type = 0.66f;
                f = new CouponFragmentV5();
                f.setArguments(bundle);
                break;

            case DialogActivity_SetPassword:
                h_scale_by_type = 0.6f;
                f = new SetPasswordFragmentV5();
                f.setArguments(bundle);
                break;

            case DialogActivity_PushFragment:
                f = new NotifyMessageFragment();
                f.setArguments(bundle);
                break;

            case DialogActivity_GoogleIAP:
                h_scale_by_type = 0.7f;
                f = new GoogleIAPFragmentV5();
                f.setArguments(bundle);
                break;

            case DialogActivity_NotifyManagement:
                h_scale_by_type = 0.7f;
                f = new NotifyManagementFragment();
                f.setArguments(bundle);
                break;

            case DialogActivity_DayNightMode:
                f = new DayNightModeFragment();
                f.setArguments(bundle);
                break;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float w_scale = 0.9f;
        float h_scale = h_scale_by_type;
        // Example: on a 1080x1920 display with type Coupon, width = 1080*0.9 = 972 and height =
        // 1920*0.66 = 1267 after truncation.
        int width = (int) ((float) dm.widthPixels * w_scale);
        int height = (int) ((float) dm.heightPixels * h_scale);
        LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(width, height);

        LinearLayout mainLay = new LinearLayout(this);
        rootView = View.inflate(this, R.layout.activity_dialog, null);
        // rootView gets LinearLayout.LayoutParams here, which reLayout relies on when it casts
        // them.
        mainLay.addView(rootView, mParam);

        setContentView(mainLay);

        if (f != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Clears any back stack entries before the first fragment goes in, so that fragment is
            // the base that back does not pop.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.add(R.id.main_layout, f, ADD_CONTENT_TAG);
            transaction.commit();
            // Runs the commit at once so the fragment is found by tag as soon as onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void registerReceiver() {
        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();

        // Listens through CommunicationsManager for results of the single-book and book-info
        // requests, both by the request type's name.
        IntentFilter iFilter = new IntentFilter(RequestType.GET_SINGLE_BOOK_V5.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetSingleBook, iFilter);
        IntentFilter iFilter2 = new IntentFilter(RequestType.GET_BOOK_INFO.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetBookInfo, iFilter2);
    }

    /**
     * Releases the login callback only if one was set, and the result-code receiver only if it was
     * created.
     */
    private void unRegisterReceiver() {
        if (loginCallback != null) PersonalLogic.getInstance().unRegisterLoginCallback(loginCallback);
        if (resultCodeReciver != null) resultCodeReciver.unregisterReceiver();

        CommunicationsManager.getInstance().unRegisterReceiver(rGetSingleBook);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetBookInfo);
    }

    /**
     * Adds a fragment over the current one on the back stack so back removes it; it reuses
     * ADD_CONTENT_TAG, so tag lookups return the most recently added fragment, and the res
     * argument is not used.
     */
    @Override
    public void addFragment(Fragment fragment, int... res) {

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.main_layout, fragment, ADD_CONTENT_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        // Only the topmost fragment carrying ADD_CONTENT_TAG is inspected.
        Fragment f = getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
        if (f != null) {
            if (f instanceof NotifyMessageFragment) {
                NotifyMessageFragment fragment = (NotifyMessageFragment) f;
                // In swipe-delete mode back only closes the swiped row and the activity stays; the
                // coupon and password forms hide the keyboard and then fall through to the normal
                // back handling.
                if (fragment.isSwipeDeleteMode()) {
                    fragment.closeSwipedListView();
                    return;
                }
            } else if (f instanceof CouponFragmentV5) {
                ((CouponFragmentV5) f).hideKeyboard();
            } else if (f instanceof SetPasswordFragmentV5) {
                ((SetPasswordFragmentV5) f).hideKeyboard();
            }

        }

        super.onBackPressed();
    }

    /**
     * Returns the fragment found under ADD_CONTENT_TAG, or null when the type created none.
     */
    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
    }

    /**
     * Unregisters receivers before the window goes, and dismisses a showing loading dialog so it
     * is not left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the full height ratio half a second after resuming; since onPause shrank it by
        // 1 percent this is a real size change and triggers a new layout.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reLayout(h_scale_by_type);
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: with ratio 0.66 on a 1920-pixel-high display the height goes from 1267 to
        // 1920*0.6534 = 1254.
        reLayout(h_scale_by_type * 0.99f);
    }

    /**
     * Sets only the height of rootView from the current display height times ratio; the width set
     * in onCreate stays.
     */
    private void reLayout(float ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        LinearLayout.LayoutParams lytp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        lytp.height = (int) ((float) dm.heightPixels * ratio);
        rootView.setLayoutParams(lytp);
    }

    /**
     * Shows the message in a TipsDialogFragmentV5 with the KollectDialog style and remembers it in
     * toast for finish().
     */
    public void showToast(String msg) {
        TipsDialogFragmentV5 t = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        t.setMsg(msg);
        toast = t;
        t.show(getSupportFragmentManager(), "");
    }

    /**
     * Same as showToast(String) but passes callback to the dialog when it is created.
     */
    public void showToast(String msg, TipsDialogFragmentV5.OnDissmissCallback callback) {
        TipsDialogFragmentV5 t = TipsDialogFragmentV5.newInstance(R.style.KollectDialog, callback);
        t.setMsg(msg);
        toast = t;
        t.show(getSupportFragmentManager(), "");
    }

    /**
     * Returns this activity for OnFragmentAction callers.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Required by OnFragmentAction; does nothing here.
     */
    @Override
    public void login() {
    }


    /**
     * Posts to the main looper so it can be called from any thread; the dialog is created once, so
     * cancel only takes effect on the first call and later calls reuse the dialog as it is.
     */
    public void showLoadingView(final boolean cancel) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (null == mLoadingDialog) {
                        mLoadingDialog = new ProgressDialog(DialogActivity.this);
                        mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                        mLoadingDialog.setCancelable(cancel);
                    }
                    mLoadingDialog.show();
                }
            });
        }
    }

    /**
     * Like showLoadingView(boolean) with cancel false, sharing the same single dialog instance.
     */
    public void showLoadingView() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (null == mLoadingDialog) {
                        mLoadingDialog = new ProgressDialog(DialogActivity.this);
                        mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                        mLoadingDialog.setCancelable(false);
                    }
                    mLoadingDialog.show();
                }
            });
        }
    }

    /**
     * Checks that the dialog is showing when called, then posts the dismiss to the main looper.
     */
    public void closeLoadingView() {
        if (mHandler != null && mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLoadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Handles single-book request events; START and END are only logged, and SUCCEED and ERROR act
     * only when the dialog flow opened the request.
     */
    private BroadcastReceiver rGetSingleBook = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The event kind comes as a serializable enum under "event", and on SUCCEED or ERROR
            // the payload text comes under "message".
            RequestEvent.GetSingleBookV5 event = (RequestEvent.GetSingleBookV5) bundle.getSerializable("event");
            SystemManager.getInstance().getCurrentUser();
            switch (event) {
                case START:
                    LogUtil.v(LOGTAG, "rGetSingleBook START");

                    break;

                case END:
                    LogUtil.v(LOGTAG, "rGetSingleBook END");

                    break;

                case SUCCEED: {
                    LogUtil.v(LOGTAG, "rGetSingleBook SUCCEED");
                    String result = intent.getExtras().getString("message");
                    // A message ending in "_0" is treated as a purchase; the last two characters
                    // are removed either way, so "pushbuy_42_0" becomes "pushbuy_42" with
                    // IsPurchase true.
                    boolean IsPurchase = result.endsWith("_0");
                    result = result.substring(0, result.length() - 2);
                    // The static flag is shared with MainActivityV5; resetting it to NONE before
                    // opening a book makes later events from the same request do nothing here.
                    if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
                        if (IsPurchase) {
                            MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                            closeLoadingView();

                            // The purchase case reads ids from CombineIdforOpen, while the other
                            // case below reads them from the message.
                            String[] Array = CombineIdforOpen.split("_");
                            if (Array[0].equalsIgnoreCase("pushbuy")) {
                                BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), Array[1]);
                            } else {
                                // For the default package the package id comes from the bookshelf,
                                // and the book id is part 2 when that id is PKG_10001 and part 3
                                // otherwise.
                                if (result.contains("PKG_10001")) {
                                    final String PkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                    final String BookID = PkgID.equalsIgnoreCase("PKG_10001") ? Array[2] : Array[3];
                                    BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), BookID, PkgID);
                                } else {
                                    // Otherwise parts 0 and 1 form the package id and part 2 is
                                    // the book id; for example "PKG_20_B7" rents book "B7" from
                                    // package "PKG_20".
                                    BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[2], Array[0] + "_" + Array[1]);
                                }
                            }
                        } else {
                            // Non-purchase case: part 1 of the trimmed message is the book id
                            // passed to syncBookInfo.
                            String[] Array = result.split("_");
                            String bookID = Array[1];
                            long ParseBookinfoResult = SyncDataLogic.getInstance().syncBookInfo(bookID, false);

                            // Only a result of -1 goes on to close loading and open the book; any
                            // other result leaves the flag and loading dialog as they are.
                            if (ParseBookinfoResult == -1) {

                                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                                closeLoadingView();

                                // A first part of "pushbuy" opens the book for buying with part 1
                                // as its id; a first part of "null" rents part 1 with no package.
                                if (!Array[0].equalsIgnoreCase("null") && Array[0].equalsIgnoreCase("pushbuy")) {
                                    BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), Array[1]);
                                } else {
                                    if (Array[0] == null || Array[0].equalsIgnoreCase("null")) {
                                        BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[1], null);
                                    } else {
                                        if (result.contains("PKG_10001")) {
                                            final String PkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                            final String BookID = PkgID.equalsIgnoreCase("PKG_10001") ? Array[2] : Array[3];
                                            BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), BookID, PkgID);
                                        } else {
                                            BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[2], Array[0] + "_" + Array[1]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                // Error code "501" still opens the book from CombineIdforOpen with the same rules
                // as success; any other code shows a fixed error toast.
                case ERROR: {
                    LogUtil.v(LOGTAG, "rGetSingleBook ERROR");
                    String result = intent.getExtras().getString("message");
                    if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                        closeLoadingView();

                        boolean PkgIsFulled = result.equalsIgnoreCase("501");
                        if (PkgIsFulled) {
                            // Parts are taken from CombineIdforOpen here, since the message only
                            // holds the error code.
                            final String[] Array = CombineIdforOpen.split("_");

                            if (!Array[0].equalsIgnoreCase("null") && Array[0].equalsIgnoreCase("pushbuy")) {
                                BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), Array[1]);
                            } else {
                                if (Array[0] == null || Array[0].equalsIgnoreCase("null")) {
                                    BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[1], null);
                                } else {
                                    if (CombineIdforOpen.contains("PKG_10001")) {
                                        final String PkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                        final String BookID = PkgID.equalsIgnoreCase("PKG_10001") ? Array[2] : Array[3];
                                        BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), BookID, PkgID);
                                    } else {
                                        BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[2], Array[0] + "_" + Array[1]);
                                    }
                                }
                            }
                        } else {
                            // error
                            Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Handles book-info request events; START and END are only logged.
     */
    private BroadcastReceiver rGetBookInfo = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) bundle.getSerializable("event");
            SystemManager.getInstance().getCurrentUser();
            switch (event) {
                case START:
                    LogUtil.v(LOGTAG, "rGetBookInfo START");

                    break;

                case END:
                    LogUtil.v(LOGTAG, "rGetBookInfo END");

                    break;

                case SUCCEED:
                    LogUtil.v(LOGTAG, "rGetBookInfo SUCCEED");
                    if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                        closeLoadingView();

                        // Opens the book from CombineIdforOpen: "pushbuy" buys part 1, otherwise
                        // it rents using the same package and book id rules as rGetSingleBook.
                        final String[] Array = CombineIdforOpen.split("_");
                        if (Array[0].equalsIgnoreCase("pushbuy")) {
                            BookLogic.getInstance().clickPushBuyBook((OnFragmentAction) getActivity(), Array[1]);
                        } else {
                            if (CombineIdforOpen.contains("PKG_10001")) {
                                final String PkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                final String BookID = PkgID.equalsIgnoreCase("PKG_10001") ? Array[2] : Array[3];
                                BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), BookID, PkgID);
                            } else {
                                BookLogic.getInstance().clickPushRentBook((OnFragmentAction) getActivity(), Array[2], Array[0] + "_" + Array[1]);
                            }
                        }
                    }
                    break;

                // On error the flag is cleared and loading closed, and the user sees the same
                // fixed error toast.
                case ERROR:
                    LogUtil.v(LOGTAG, "rGetBookInfo ERROR");
                    if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_DIALOGACTIVITY) {
                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                        closeLoadingView();
                        // error
                        Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Dismisses the tip dialog before finishing so it does not outlive the activity.
     */
    @Override
    public void finish() {
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }

        super.finish();
    }

    /**
     * Returns true once the private mActivityInfo field of Activity has had its orientation
     * cleared; onCreate only logs the result.
     */
    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            // With SCREEN_ORIENTATION_UNSPECIFIED the activity no longer requests a fixed
            // orientation. Any reflection failure returns false, and the result is only logged.
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //TODO::non-SDK api
    private boolean isTranslucentOrFloating(){
        // Returns false by default, so any reflection failure below counts as not translucent or
        // floating and the orientation workarounds are skipped.
        boolean isTranslucentOrFloating = false;
        try {
            // Reads the internal Window styleable array so the theme's window attributes can be
            // resolved for this activity.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            // Calls the static ActivityInfo.isTranslucentOrFloating with those attributes, hence
            // the null receiver in invoke.
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            ta.recycle();
            m.setAccessible(false);
            return isTranslucentOrFloating;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * On Android 8.0, requests from translucent or floating windows are dropped and only logged;
     * every other case goes to the base implementation.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        //No dynamically change orientation for translucent or floating windows on android 8.0.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if(isTranslucentOrFloating()) {
                Log.i("###", "avoid calling setRequestedOrientation when Oreo.");
                return;
            }
        }
        super.setRequestedOrientation(requestedOrientation);
    }
}
