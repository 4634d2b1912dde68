/*
 * Hosts a web sign-in page in a WebView and turns the page's redirects into a local app login. The
 * WebView client checks each page start. It sets a LoginType from the first matching URL, catches
 * the QR-scan, registration and finish URLs, and on a success code passes the finish URL to
 * CommunicationLogic.postFeedLogin. The bus then delivers RequestEventPostLoginDone to
 * onLoginDone, which saves the account and starts either a user-upgrade request or a package sync.
 * A broadcast receiver matches returned tickets to chain upgrade, then package sync, then the
 * success dialog. Dialogs tagged with TAG plus a status code end the flow through
 * executeLoginSuccess and exitPage.
 */
package com.cyvoria.eReader.fragment.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.request.feed.GetFullBookListRequest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.NetworkUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;

/**
 * Implements OnClickListener only for the header back button; every other listener is an inner or
 * anonymous class.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Substrings that onPageStarted looks for with a case-sensitive contains() to pick the
     * LoginType. The first match in the if-chain wins, so a URL holding both "Facebook" and "cht"
     * becomes FACEBOOK.
     */
    private static final String FB_LOGIN_URL = "Facebook";
    private static final String GOOGLE_PLUS_LOGIN_URL = "Google";
    /**
     * In a B2C login, a page start whose URL contains this path is opened in an outside app
     * through ACTION_VIEW and stopped in the WebView.
     */
    private static final String LBS_SERVICE_SITES_INFO = "/LBS/companies";
    private static final String CHT_LOGIN_URL = "cht";
    private static final String EDU_LOGIN_URL = "B2C";
    private static final String LBS_LOGIN_URL = "B2C";
    /**
     * In a B2C login, a page start containing this path stops the page and launches a barcode
     * scan. A URL that ends with it is also replaced by about:blank.
     */
    private static final String QRCODE_LOGIN_URL = "/MobileAction/QrCode/scanning";
    private static final String QRCODE_GOBACK_URL = "/MobileAction/goBack";
    /**
     * Only checked when mIsOwnRegister is set: a page start whose URL contains this prefix counts
     * as a finished registration.
     */
    private static final String REGISTER_DONE_URL = "https://www.reader-portal.example";
    /**
     * Marks the end of a login under the TPU prefix. Because "/TPULoginFinish?" does not contain
     * "/LoginFinish?", onPageStarted can tell the two finish pages apart.
     */
    private static final String LOGIN_TPU_FINISH_URL = "/TPULoginFinish?";

    /**
     * Worked out once, when the class loads, from SystemManager. It is the first argument of both
     * login URL formats.
     */
    public static final String DEVICE = SystemManager.getInstance().isPad() ? "gpad" : "gphone";
    /**
     * Read once, when the class loads, from SystemManager.getIMEI. It is the second argument of
     * both login URL formats.
     */
    public static final String UUID = SystemManager.getInstance().getIMEI();
    /**
     * The server ends a web login by loading this path followed by "resultCode=" and a code, for
     * example "/LoginFinish?resultCode=0".
     */
    private static final String LOGIN_FINISH_URL = "/LoginFinish?";
    /**
     * Result codes the server puts after "resultCode=" in the finish URL. onPageStarted maps each
     * one to the DLG_ code with the same value.
     */
    private static final int LOGIN_SUCCESS = 0;
    private static final int THIRD_PARTY_FAILURE = 1;
    private static final int OTP_DELIVER_FAILURE = 2;
    private static final int OTP_AUTH_FAILURE = 3;
    private static final int DEVICE_LIMIT = 4;
    private static final int PARAMETER_ERROR = -2;

    /**
     * Dialog codes used as showDialog statuses. They match the server result codes, so a result of
     * 4 opens the DLG_DEVICE_LIMIT dialog.
     */
    public static final int DLG_LOGIN_SUCCESS = 0;
    public static final int DLG_THIRD_PARTY_FAILURE = 1;
    public static final int DLG_OTP_DELIVER_FAILURE = 2;
    public static final int DLG_OTP_AUTH_FAILURE = 3;
    public static final int DLG_DEVICE_LIMIT = 4;
    public static final int DLG_PARAMETER_ERROR = -2;

    /**
     * Statuses set only inside the app. They are large negative values so they never collide with
     * the server codes above, and they form part of each dialog's fragment tag.
     */
    public static final int DLG_UNKNOWN_CODE = -99;
    public static final int DLG_LOGIN_LOADING = -100;
    public static final int DLG_LOGIN_FAIL = -101;


    /**
     * If the URL passed to setUrl contains this, the fragment is treated as a registration page.
     * onStop then skips logout and onPageStarted watches for REGISTER_DONE_URL.
     */
    private static final String REGISTER_URL = "register?app=";
    private static final String RESULT_CODE = "resultCode=";

    /**
     * All flags keep their field defaults: SSO child true, dialogs shown, and WebView data cleared
     * before the first load.
     */
    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Only the SSO flag is set here; dialogs stay on and the cache is still cleared before
     * loading.
     */
    public LoginFragment(boolean isChildFragmentOfSSO) {
        this.mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }


    /**
     * Builds a standalone page that loads the given URL instead of the built login URL. Because it
     * is not an SSO child, onStop logs the user out unless login or registration succeeded.
     */
    public static LoginFragment createToOther(final String url) {
        LoginFragment child = new LoginFragment(false);
        child.setUrl(url);
        child.setIsChildFragmentOfSSO(false);
        return child;
    }

    public static LoginFragment createToEDU(final String url, final String redirectUri) {
        // The redirect is kept in a static field that every instance shares, so the next
        // createToEDU call overwrites it. It is read only when the success dialog posts
        // LBSLoginSuccessEvent for an EDU login.
        tpuRedriectUri = redirectUri;

        LoginFragment child = new LoginFragment(false);
        child.setIsEDULogin(true);
        child.setUrl(url);
        child.setIsChildFragmentOfSSO(false);
        return child;
    }

    /**
     * Same as the one-argument createToOther, but the WebView also gets the LOAD_NO_CACHE cache
     * mode in onCreateView.
     */
    public static LoginFragment createToOther(final String url, final boolean isSetLoadNoCache) {
        LoginFragment child = new LoginFragment(false);
        child.setUrl(url);
        child.setIsChildFragmentOfSSO(false);
        child.setLoadNoCache(isSetLoadNoCache);
        return child;
    }

    @Deprecated
    private ImageView ivPageBtnBack;
    @Deprecated
    private ImageView ivPageBtnNext;
    @Deprecated
    private RelativeLayout rlPageControl;
    private WebView webView;
    /**
     * Built at most once per instance in onCreateView and registered for two request types.
     * onDestroy unregisters it and sets it back to null.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * A main-looper handler. onLoginDone and sendJS post their UI work through it.
     */
    private Handler mHandler;
    private String mUrl;
    private boolean openLog = false;

    /**
     * When true, the login page loads only if auto-3G login is on, onStop does not log out, and
     * exitPage leaves only after a successful login.
     */
    private boolean mIsChildFragmentOfSSO = true;

    private String mBranchId;
    /**
     * -1 means no request is pending. The receiver compares each broadcast's "ticket" extra with
     * these two values to know which step of the login just ended.
     */
    private long pkgTicket = -1;
    private long upgradeTicket = -1;

    private boolean isFinishLogin = false;

    private File logFile;
    private boolean mIsShowWeiboPage = false;
    private boolean mIsOwnRegister = false;
    private boolean mIsCHTSMSLogin = false;
    private boolean mIsEDULogin = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Once a URL containing REGISTER_URL has been set, mIsOwnRegister stays true; a later call
     * with another URL does not reset it. For example, a URL containing "register?app=" turns on
     * the registration flow.
     */
    private void setUrl(final String url) {
        mUrl = url;
        if (mUrl != null && mUrl.contains(REGISTER_URL)) {
            mIsOwnRegister = true;
        }
    }

    /**
     * Callbacks for a host that creates the fragment with a listener. executeLoginSuccess calls
     * loginSuccess on DLG_LOGIN_SUCCESS and loginFail on other codes, and exitPage calls exitPage
     * before leaving.
     */
    public interface LoginStatusListener {
        void loginSuccess();

        void loginFail();

        void exitPage();
    }

    private LoginStatusListener mLoginStatusListener;

    /**
     * With isNeedShowDialog false, the one-argument showDialog skips the dialog and calls
     * executeLoginSuccess directly, so the host learns the result only through the listener. The
     * two-argument showDialog calls used for third-party and OTP failures do not check this flag.
     */
    public LoginFragment(boolean isNeedShowDialog, final LoginStatusListener loginStatusListener) {
        this.mIsChildFragmentOfSSO = false;
        this.mIsNeedShowDialog = isNeedShowDialog;
        this.mLoginStatusListener = loginStatusListener;
    }

    /**
     * With isNeedClearCache false, the WebView keeps its data and onViewCreated adds the stored
     * sessionKey to the login URL instead of the pass3g flag.
     */
    public LoginFragment(boolean isNeedClearCache, boolean isChildFragmentOfSSO) {
        this.mIsNeedClearCache = isNeedClearCache;
        this.mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }

    public void setLoginStatusListener(final LoginStatusListener loginStatusListener) {
        this.mLoginStatusListener = loginStatusListener;
    }

    /**
     * @param isShowWeiboPage 是否導向微薄
     */
    public static LoginFragment create(final boolean isShowWeiboPage) {
        LoginFragment fragment = new LoginFragment(false);
        fragment.setIsShowWeiboPage(isShowWeiboPage);
        fragment.setIsChildFragmentOfSSO(false);
        return fragment;
    }

    /**
     * @param isChildFragmentOfSSO 是否為SSO子頁
     */
    public static LoginFragment createCHTLogin(final boolean isChildFragmentOfSSO) {
        // Only sets the SSO flag. With true, the login page loads only when the auto-3G login
        // preference is on.
        LoginFragment fragment = new LoginFragment(false);
        fragment.setIsChildFragmentOfSSO(isChildFragmentOfSSO);
        return fragment;
    }

    /**
     * With isCHTSMSLogin true, onViewCreated adds "&passsms=1" to the built login URL.
     */
    public static LoginFragment createSMSLogin(final boolean isCHTSMSLogin) {
        LoginFragment fragment = new LoginFragment(false);
        fragment.setIsCHTSMSLogin(isCHTSMSLogin);
        fragment.setIsChildFragmentOfSSO(false);
        return fragment;
    }

    private void setIsShowWeiboPage(boolean mIsShowWeiboPage) {
        this.mIsShowWeiboPage = mIsShowWeiboPage;
    }

    private void setIsCHTSMSLogin(boolean mIsCHTSMSLogin) {
        this.mIsCHTSMSLogin = mIsCHTSMSLogin;
    }

    public void setIsEDULogin(boolean mIsEDULogin) {
        this.mIsEDULogin = mIsEDULogin;
    }

    /**
     * Saved in onViewCreated, before any login happens. executeLoginSuccess uses them to cancel
     * the previous user's downloads and to decide whether guest data is moved to the new account.
     */
    private boolean mBefore_IsLogin;
    private String mBefore_UserId;
    /**
     * Set only when the package sync succeeds. It stops onStop from logging out and lets an SSO
     * child leave in exitPage.
     */
    private boolean mIsLoginSuccess = false;

    private boolean mIsNeedShowDialog = true;
    private boolean mIsNeedClearCache = true;
    private boolean mIsSetLoadNoCache = false;

    public void setIsChildFragmentOfSSO(boolean isChildFragmentOfSSO) {
        this.mIsChildFragmentOfSSO = isChildFragmentOfSSO;
    }
    private void setLoadNoCache(boolean isSetLoadNoCache) {
        this.mIsSetLoadNoCache = isSetLoadNoCache;
    }

    /**
     * Filled in when a QR code is scanned and sent to setFirebaseLogEvent, with the scanned code
     * as the label.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    private SyncDataLogic.AppUpdateState appUpdateState;
    /**
     * Built in onCreateView from the mission token of the user who was current at that time, and
     * null if there was none. executeLoginSuccess passes it to clearMissionAuthTokenV5 after the
     * new login.
     */
    private MissionTokenLogoutRequestParam logoutRequestParam;

    private LinearLayout rlCookies;
    /**
     * Must be set before onCreateView. The cookie banner shows only when this is true and the user
     * has not yet acknowledged the banner.
     */
    private boolean showCookieNotified = false;
    public void setShowCookieNotified(boolean showCookieNotified){
        this.showCookieNotified = showCookieNotified;
    }
    private TextView txCookies;

    private String mUserId;

    /**
     * Clears cookieList, then splits the cookie header for url on ";" and stores each piece as-is.
     * For example, "a=1; b=2" gives "a=1" and " b=2" (with a leading space), and a null header
     * leaves the list empty.
     */
    private void getCookie(String url) {
        LogUtil.d(TAG, "dumpCookie ====> URL:" + url);

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = cookieManager.getCookie(url);


        cookieList.clear();
        if (cookieStr != null) {
            String[] temp = cookieStr.split(";");
            for (String ar : temp) {

                String[] temp1 = ar.split("=");
                LogUtil.d(TAG, "dumpCookie ====> Cookie Name: " + temp1[0]);
                cookieList.add(ar);
            }
        }
    }

    /**
     * Buffer shared by getCookie, which fills it, and setCookie, which writes its entries back.
     */
    private List<String> cookieList = new ArrayList<>();

    /**
     * Writes each stored entry back for url and then calls flush so the cookies are persisted. If
     * getCookie has not filled cookieList, nothing is written.
     */
    private void setCookie(String url) {
        LogUtil.d(TAG, "dumpCookie ====> URL:" + url);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        for (int i = 0; i < cookieList.size(); i++) {
            CookieManager.getInstance().setCookie(url, cookieList.get(i));
        }
        cookieManager.flush();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The token is read once for the current user. The cookie-banner lambdas below capture
        // this local variable and send empty strings when it is null.
        UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (missionAuthToken != null) {
            logoutRequestParam = new MissionTokenLogoutRequestParam(missionAuthToken.getX_CSRF_TOKEN(), missionAuthToken.getX_AUTH_TOKEN());
        }

        File root = Environment.getExternalStorageDirectory();
        logFile = new File(root, "URL_Log_" + System.currentTimeMillis() + ".txt");

        mHandler = new Handler(Looper.getMainLooper());

        View view = inflater.inflate(R.layout.activity_web_login, null);

        // The root view consumes every touch that its children leave unhandled, so those touches
        // never reach views behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView tvTitle = (TextView) view.findViewById(R.id.fragment_header_title);

        tvTitle.setText("登入");

        LinearLayout btGoBack = (LinearLayout) view.findViewById(R.id.btGoBack);
        // On pads the back button is hidden, except on the one model SystemManager names here; an
        // invisible view also gets no clicks.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btGoBack.setVisibility(View.INVISIBLE);
        } else {
            btGoBack.setVisibility(View.VISIBLE);
        }
        btGoBack.setOnClickListener(this);

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast whose ticket matches neither pending request matches neither
                    // branch and is ignored.
                    long ticket = intent.getExtras().getLong("ticket");

                    // Every final upgrade outcome, whether SUCCEED, ERROR, TIMEOUT or
                    // SESSION_FAIL, moves on to the package sync, so a failed upgrade does not
                    // stop the login.
                    if (upgradeTicket == ticket) {
                        RequestEvent.PisPostUserUpgrade e = (RequestEvent.PisPostUserUpgrade) intent.getExtras().getSerializable("event");
                        LogUtil.v(LOGTAG, "upgradeTicket:" + upgradeTicket);
                        SystemManager.dbgLog(TAG, "同步 PisPostUserUpgrade > event > " + e);
                        switch (e) {
                            case SUCCEED:
                                syncUserPackageInfo();
                                break;
                            case ERROR:
                            case TIMEOUT:
                            case SESSION_FAIL:
                                syncUserPackageInfo();
                                break;
                            default:
                                break;
                        }
                    } else if (pkgTicket == ticket) {

                        // The package sync is the last step. On success, onLoginSuccess runs
                        // first, then the loading dialog is swapped for the success dialog and the
                        // WebView data is cleared. On any failure, loginFail runs.
                        RequestEvent.GetMRPackageList e = (RequestEvent.GetMRPackageList) intent.getExtras().getSerializable("event");
                        LogUtil.v(LOGTAG, "pkg Ticket:" + pkgTicket);
                        SystemManager.dbgLog(TAG, "同步 GetMRPackageList > event > " + e);

                        switch (e) {
                            case SUCCEED:
                                SystemManager.dbgLog(TAG, "轉圈圈結束");
                                onLoginSuccess();
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_LOGIN_SUCCESS);
                                isFinishLogin = true;
                                mIsLoginSuccess = true;
                                HBApplication.setFirebaseUserID();
                                clearCache(webView);
                                break;
                            case ERROR:
                            case TIMEOUT:
                            case SESSION_FAIL:
                                loginFail();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            // Both filters use the RequestType name as the intent action, and the same receiver
            // handles both kinds of request.
            IntentFilter mFilter2 = new IntentFilter(
                    RequestType.GET_MR_PACKAGE_LIST.toString());
            CommunicationsManager.getInstance().registerReceiver(mReceiver,
                    mFilter2);
            IntentFilter mFilter5 = new IntentFilter(RequestType.PIS_POST_USER_UPGRADE.toString());
            CommunicationsManager.getInstance().registerReceiver(mReceiver,
                    mFilter5);
        }
        rlCookies = view.findViewById(R.id.rlCookies);
        txCookies = view.findViewById(R.id.txCookies);
        // The text is HTML, so the privacy link becomes a span. LinkMovementMethod is set below so
        // that span can be tapped.
        txCookies.setText(Html.fromHtml("我們紀錄cookie資訊以優化您的使用體驗。\n" +
                "若您繼續瀏覽即表示同意我們使用cookies。\n" +
                "更多資訊請閱覽我們的<a href='https://www.reader-portal.example/Homes/action/1/1245'>隱私權保護政策。</a>"));
        txCookies.setMovementMethod(LinkMovementMethod.getInstance());

        boolean showWebViewCookiesNotified = UserPreferencesManager.getInstance().getShowWebViewCookiesNotified();
        // The banner stays visible only when the caller asked for it (showCookieNotified) and the
        // stored acknowledgement is still false.
        if (!showCookieNotified || showWebViewCookiesNotified) {
            rlCookies.setVisibility(View.GONE);
        }

        // On ACTION_UP, hides the banner, saves the acknowledgement and logs the click with the
        // token values, which are empty if no token exists. It returns false so the TextView still
        // handles the touch and the link keeps working.
        txCookies.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP){
                rlCookies.setVisibility(View.GONE);
                UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);

                String x_CSRF_TOKEN = "", x_AUTH_TOKEN = "";
                if (missionAuthToken != null) {
                    x_CSRF_TOKEN = missionAuthToken.getX_CSRF_TOKEN();
                    x_AUTH_TOKEN = missionAuthToken.getX_AUTH_TOKEN();
                }
                String deviceId = SystemManager.getInstance().getIMEI();
                String user_agent = SystemManager.getInstance().getUserAgent();
                CookieClickLogRequestParam cookieClickLogRequestParam = new CookieClickLogRequestParam(x_CSRF_TOKEN, x_AUTH_TOKEN, deviceId, user_agent, "");
                SyncDataLogic.getInstance().sendCookieClickLogV5(cookieClickLogRequestParam);
            }
            return false;
        });

        // Any touch on the banner area hides it, saves the acknowledgement and logs a click.
        // Returning true consumes the event, so the view's own touch handling does not run.
        rlCookies.setOnTouchListener((v, event) -> {
            rlCookies.setVisibility(View.GONE);
            UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);

            String x_CSRF_TOKEN = "", x_AUTH_TOKEN = "";
            if (missionAuthToken != null) {
                x_CSRF_TOKEN = missionAuthToken.getX_CSRF_TOKEN();
                x_AUTH_TOKEN = missionAuthToken.getX_AUTH_TOKEN();
            }
            String deviceId = SystemManager.getInstance().getIMEI();
            String user_agent = SystemManager.getInstance().getUserAgent();
            CookieClickLogRequestParam cookieClickLogRequestParam = new CookieClickLogRequestParam(x_CSRF_TOKEN, x_AUTH_TOKEN, deviceId, user_agent, "");
            SyncDataLogic.getInstance().sendCookieClickLogV5(cookieClickLogRequestParam);

            return true;
        });

        rlCookies.setOnClickListener(v -> {
            rlCookies.setVisibility(View.GONE);
            UserPreferencesManager.getInstance().setShowWebViewCookiesNotified(true);
        });

        webView = (WebView) view.findViewById(R.id.act_web_login_activity_webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // True by default. This wipes cookies, storage and saved form data before the first page
        // load.
        if (mIsNeedClearCache) {
            clearCache(webView);
        }

        if (mIsSetLoadNoCache) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // The WebView is told not to save passwords entered on the login page.
        webSettings.setSavePassword(false);
        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on touch down or up so fields in the page can take input. It
        // returns false so the WebView still handles the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webSettings.setJavaScriptEnabled(true);

        // The loginType field below belongs to this one client and lasts across page loads, so the
        // first page that matches decides the login type for the whole session.
        webView.setWebViewClient(
                new LoginFragmentWebViewClient() {

                    private LoginType loginType;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        // The URL is lower-cased only for matching, so "GoToWebView" in any casing
                        // matches. The intent still uses the original request URI, and returning
                        // true stops the WebView from loading that link.
                        String url = request.getUrl().toString();
                        url = url.toLowerCase();

                        // 指定以外部程式開啟的連結
                        if (url.contains("www.reader-portal.example/homes/action") &&
                                url.contains("gotowebview")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(request.getUrl());
                            startActivity(intent);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(webView, request);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        LogUtil.v(TAG, "onLoadResource " + url);
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        LogUtil.v(TAG, "onPageFinished " + url);
                        super.onPageFinished(view, url);
                        // On the finish page the loading dialog is left open, because processLogin
                        // keeps it showing until the login round trip ends.
                        if (!url.contains(LOGIN_FINISH_URL)) {
                            dismissDialog(DLG_LOGIN_LOADING);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        LogUtil.v(TAG, "onPageStarted " + url);

                        // Flushes cookies on every page start so cookies set by the previous page
                        // are persisted before the next one runs.
                        CookieManager.getInstance().flush();

                        // Called on every page start. The tag check in showDialog stops a second
                        // loading dialog from stacking while one is already shown.
                        showDialog(DLG_LOGIN_LOADING);
                        // 登入前判斷URL,為FB or CHT or B2C ...etc
                        if (url.contains(FB_LOGIN_URL) && loginType == null) {
                            loginType = LoginType.FACEBOOK;
                        } else if (url.contains(GOOGLE_PLUS_LOGIN_URL) && loginType == null) {
                            loginType = LoginType.GOOGLE;
                        } else if (url.contains(CHT_LOGIN_URL) && loginType == null) {
                            loginType = LoginType.CHT;
                        } else if (url.contains(EDU_LOGIN_URL) && loginType == null) {
                            loginType = LoginType.B2C;
                        }


                        if (loginType == LoginType.B2C) {

                            // The scan is started through forSupportFragment, so the result comes
                            // back to this fragment's onActivityResult. Loading is stopped first
                            // so the scanning page itself is not shown.
                            if (url.contains(QRCODE_LOGIN_URL)) {
                                view.stopLoading();
                                IntentIntegrator.forSupportFragment(LoginFragment.this).initiateScan();
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            } else if (url.contains(QRCODE_GOBACK_URL)) {
                                getActivity().onBackPressed();
                            }
                        }

                        // WebLogin完畢重登入本地帳號
                        String loginFinishUrl = LOGIN_FINISH_URL;

                        // Picks the prefix used to read the result code. For
                        // ".../TPULoginFinish?resultCode=0", the "/LoginFinish?" test fails, so
                        // loginFinishUrl becomes LOGIN_TPU_FINISH_URL and the success check looks
                        // for "/TPULoginFinish?resultCode=0".
                        if (url.contains(loginFinishUrl) || url.contains(LOGIN_TPU_FINISH_URL)) {
                            if (!url.contains(LOGIN_FINISH_URL)) {
                                loginFinishUrl = LOGIN_TPU_FINISH_URL;
                            }

                            view.stopLoading();
                            // A code is recognized only when "resultCode=" comes directly after
                            // the "?", for example "/LoginFinish?resultCode=3". If it appears
                            // later in the query, the URL falls to the unknown-code branch.
                            if (url.contains(loginFinishUrl.concat(RESULT_CODE + PARAMETER_ERROR))) {
                                // 參數錯誤
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_PARAMETER_ERROR);
                            } else if (url.contains(loginFinishUrl.concat(RESULT_CODE + LOGIN_SUCCESS))) {
                                // 登入成功
                                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                                    PersonalLogic.getInstance().logout();
                                }
                                processLogin(url, loginType);
                                webView.loadUrl("about:blank");
                            } else if (url.contains(loginFinishUrl.concat(RESULT_CODE + THIRD_PARTY_FAILURE))) {
                                // 第三方登入失敗
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_THIRD_PARTY_FAILURE, loginType);
                            } else if (url.contains(loginFinishUrl.concat(RESULT_CODE + OTP_DELIVER_FAILURE))) {
                                // OPT 發送失敗
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_OTP_DELIVER_FAILURE, loginType);
                            } else if (url.contains(loginFinishUrl.concat(RESULT_CODE + OTP_AUTH_FAILURE))) {
                                // OPT 認證失敗
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_OTP_AUTH_FAILURE, loginType);

                            } else if (url.contains(loginFinishUrl.concat(RESULT_CODE + DEVICE_LIMIT))) {
                                // 裝置上限
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_DEVICE_LIMIT);
                            }else {
                                dismissDialog(DLG_LOGIN_LOADING);
                                showDialog(DLG_UNKNOWN_CODE);
                                LogUtil.e(TAG, "unknown result code:" + url);
                            }
                        }

                        // Uses endsWith here, while the B2C check above uses contains. The page is
                        // replaced by about:blank, and a scan result later loads its own URL in
                        // onActivityResult.
                        if (url.endsWith(QRCODE_LOGIN_URL)) {
                            webView.loadUrl("about:blank");
                        }

                        // Only for a fragment opened on a registration URL. Reaching the done
                        // prefix shows a toast, stops the page and leaves through exitPage.
                        if (mIsOwnRegister) {
                            if (url.contains(REGISTER_DONE_URL)) {
                                Toast.makeText(getActivity(), "註冊成功", Toast.LENGTH_LONG).show();
                                view.stopLoading();
                                exitPage();
                            }
                        }

                        if (loginType == LoginType.B2C) {
                            if (url.contains(LBS_SERVICE_SITES_INFO)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                view.stopLoading();
                            }
                        }

                        super.onPageStarted(view, url, favicon);
                    }

                });
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Alerts and prompts keep the default WebChromeClient handling; only confirm() is replaced
        // by an app dialog.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The left button (no) calls cancel and the right button (ok) calls confirm.
                // Returning true tells the WebView that the answer will come through the JsResult.
                new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, message,
                        getActivity().getString(R.string.reader_button_no),
                        getActivity().getString(R.string.reader_button_ok),
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            @Override
                            public void onRightBtnOnClick() {
                                result.confirm();
                            }

                            @Override
                            public void onLeftBtnOnClick() {
                                result.cancel();
                            }
                        }).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stores the app update state for the user who is current before login.
        appUpdateState = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());

        // Stops running tasks and saves the pre-login state before any page loads, so
        // executeLoginSuccess can compare the old and new user.
        HamiBookTaskLogic.getInstance().stopAllTask();
        mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
        mBefore_UserId = SystemManager.getInstance().getCurrentUser();

        String brand = SystemManager.getInstance().getBrand();
        String deviceId = SystemManager.getInstance().getModel();
        String osVersion = SystemManager.getInstance().getOSVersion();
        String bornBranchZ = UserPreferencesManager.getInstance().getExperienceBranchID();
        String expRunId = UserPreferencesManager.getInstance().getExperienceRunID();

        String loginURL;
        // An explicit URL wins. Otherwise GetLoginFromWeb is filled with seven values in this
        // order: DEVICE, UUID, brand, model (held in deviceId), OS version, experience run id and
        // branch id.
        if (mUrl != null && mUrl.length() > 0) {
            loginURL = mUrl;
        } else {
            String loadNoCache = "";
            // When the cache is kept, the stored sessionKey is sent. When it is cleared, an SSO
            // child with auto-3G login on adds "&pass3g=1" instead.
            if (!mIsNeedClearCache) {
                loadNoCache = String.format(FeedApiURL.GetLoginFromWeb(), DEVICE, UUID, brand, deviceId, osVersion, expRunId, bornBranchZ)
                        + "&sessionKey=" + UserPreferencesManager.getInstance().getSessionId();
            } else {
                String pass3g = "";
                if (mIsChildFragmentOfSSO && UserPreferencesManager.getInstance().getAuto3GLogin()) {
                    pass3g = "&pass3g=1";
                }
                loadNoCache = String.format(FeedApiURL.GetLoginFromWeb(), DEVICE, UUID, brand, deviceId, osVersion, expRunId, bornBranchZ)
                        + pass3g;
            }

            // The app scheme, the local IP (only when one is found) and "&passsms=1" for SMS
            // logins are added in that order. For example:
            // "...&pass3g=1&App=<scheme>&ip=<address>&passsms=1".
            loginURL = loadNoCache +
                    "&App=" + getString(R.string.app_webview_scheme_txt);

            String ipAddr = NetworkUtil.getLocalIpAddress();
            if (ipAddr != null && ipAddr.length() > 0) {
                loginURL = loginURL + "&ip=" + ipAddr;
            }
            if (mIsCHTSMSLogin) {
                loginURL = loginURL + "&passsms=1";
            }
        }

        LogUtil.v("", "loginUrl=" + loginURL);
        // This amounts to: not an SSO child, or auto-3G login is on. An SSO child without auto-3G
        // leaves the WebView empty.
        if (!mIsChildFragmentOfSSO || (mIsChildFragmentOfSSO && UserPreferencesManager.getInstance().getAuto3GLogin())) {
            webView.loadUrl(loginURL);
        }

        // The warning dialog cannot be cancelled. The left button also clears
        // MainActivityV5.showScreenOverlaysWarningFlag; the right button only dismisses.
        if (StaticResource.IS_ALLOW_OVERLAY) {
            if (MainActivityV5.screenOverlayWarningNotifyObj.isShowWarning()) {
                KollectDialogFragment newDialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                newDialog.setCancelable(false);
                if (SystemManager.getInstance().isPad()) {
                    newDialog.setTitle(getString(R.string.overlays_detected_warning_pad));
                } else {
                    newDialog.setTitle(getString(R.string.overlays_detected_warning_phone));
                }
                newDialog.setLeftButton(getString(R.string.overlays_detected_warning_left_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivityV5.showScreenOverlaysWarningFlag = false;
                        newDialog.dismiss();
                    }
                });
                newDialog.setRightButton(getString(R.string.overlays_detected_warning_right_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newDialog.dismiss();
                    }
                });
                newDialog.show(getChildFragmentManager(), "KollectDialogFragment");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null result means the request was not a scan. Null contents means the scan returned no
        // text, and in both cases nothing loads.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents == null) {
                LogUtil.d(TAG, "Contents == null");
            } else {
                LogUtil.d(TAG, "Contents == " + contents);

                String brand = SystemManager.getInstance().getBrand();
                String deviceId = SystemManager.getInstance().getModel();
                String osVersion = SystemManager.getInstance().getOSVersion();

                // geolocation becomes "latitude,longitude" when a location is known, and stays
                // empty otherwise.
                Location mLocation = LocationUtil.getInstance().showLocation();
                String geolocation = "";

                if (mLocation != null) {
                    geolocation = String.valueOf(mLocation.getLatitude()) + "," + String.valueOf(mLocation.getLongitude());
                }
                // The code is the text after "/LBS/qr/" or "/lbs/qr/"; for example,
                // ".../LBS/qr/AB12" gives "AB12". Split with -1 keeps a trailing empty part, and a
                // second marker would cut the code short. Other casings such as "/Lbs/qr/" leave
                // the code as "ERROR".
                String code = "ERROR";

                if (contents.contains("/LBS/qr/")) {
                    String[] codeString = contents.split("/LBS/qr/", -1);
                    code = codeString[1];
                } else if (contents.contains("/lbs/qr/")) {
                    String[] codeString = contents.split("/lbs/qr/", -1);
                    code = codeString[1];
                }

                // The LBS QR login URL takes DEVICE, UUID, brand, model, OS version, geolocation
                // and code, followed by the app scheme.
                String loginURL = String.format(FeedApiURL.GetLBSLoginFromQrcode(),
                        DEVICE, UUID, brand, deviceId, osVersion, geolocation, code)
                        + "&App=" + getString(R.string.app_webview_scheme_txt);

                LogUtil.v(TAG, "loginUrl=" + loginURL);
                webView.loadUrl(loginURL);

                ga_category = getString(R.string.category_lbs_qrcode);
                ga_action = getString(R.string.action_lbs_qrcode_scan);
                ga_label = code;
                String ga_value = "";
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, ga_value);
            }

        }
    }

    /**
     * Login Success 執行流程
     */
    private void onLoginSuccess() {
        // Push 服務
        PersonalLogic.getInstance().startReceivePushListMsg();

        // The account and email are URL-decoded as UTF-8. UnsupportedEncodingException can only be
        // printed here, and the value then stays undecoded.
        String userid = UserPreferencesManager.getInstance().getAccount();
        try {
            userid = URLDecoder.decode(userid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String mail_id = UserPreferencesManager.getInstance().getEmail();
        try {
            mail_id = URLDecoder.decode(mail_id, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 查詢最新預設選項(頻道/書籤)
        String mUserId = SystemManager.getInstance().getCurrentUser();

        // The default package pair gives a category id and a bookcase. An empty category id leaves
        // the last selected package unchanged.
        ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
        String defaultPkgCategoryId = shePair.first;
        String defaultBookCase = shePair.second;
        if (!defaultPkgCategoryId.isEmpty()) {
            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(defaultPkgCategoryId, defaultBookCase);
        }

        // Full Booklist
        UserPreferencesManager.getInstance().saveBookListVersion(mUserId, "");
        // With the stored book list version emptied just above, a GetFullBookListRequest is built
        // with a fresh request id, the session key, the device info and the last vote topic.
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        long ticket = Request.generateRequestId(GetFullBookListRequest.class, true);
        String deviceInfo = SyncDataLogic.getInstance().getLoginDeviceParam();
        String voteTopicId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        GetFullBookListRequest getFullBookList = new GetFullBookListRequest(ticket, sessionKey, mUserId, deviceInfo, voteTopicId, false, false);
        // Runs the request on a new thread. Exceptions are only printed, so a failed fetch does
        // not undo the login.
        new Thread(() -> {
            try {
                getFullBookList.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetRecommendBook,
                null, null, null
        );
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Bus subscriptions are active only between onStart and onStop, so onLoginDone and
        // onLBSLoginSuccess miss events posted while the fragment is stopped.
        BusProvider.getInstance().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        // A standalone login page that stops without a successful login or registration logs the
        // user out.
        if (!mIsChildFragmentOfSSO && !mIsLoginSuccess && !mIsOwnRegister) {
            PersonalLogic.getInstance().logout();
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Clears web data, then unregisters the receiver and nulls it, so ticket broadcasts after
        // this point are not handled.
        clearCache(webView);
        CommunicationsManager.getInstance().unRegisterReceiver(mReceiver);
        mReceiver = null;
        super.onDestroy();
    }

    /**
     * The first calls clear only this WebView. The cookie, WebStorage and WebViewDatabase calls
     * below are global, so they affect every WebView in the process.
     */
    protected void clearCache(WebView myWebView) {
        // Clear all the Application Cache, Web SQL Database and the HTML5 Web Storage
        myWebView.clearCache(true);
        // Clear all the form data, Password data, AutoFill(Address and credit card information ) data for the current WebView
        myWebView.clearFormData();
        // Clear the back/forward list for this WebView.
        myWebView.clearHistory();
        // Clear the SSL preferences table stored in response to proceeding with SSL certificate errors.
        myWebView.clearSslPreferences();
        // Clears the highlighting surrounding text matches created by WebView.findAllAsync.
        myWebView.clearMatches();
        // No callback is given, so this call does not wait for the cookie removal to finish.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(getContext());
        webViewDatabase.clearFormData();
        webViewDatabase.clearUsernamePassword();
        webViewDatabase.clearHttpAuthUsernamePassword();

        FileUtil.clearWebViewCachesCustom(getContext());
    }


    @Subscribe
    public void onLoginDone(RequestEventPostLoginDone event) {
        // 登入完後執行流程
        boolean old_Login = BookLogic.getInstance().getOldLogin();
        // Starts as a failure. Only a request code of 0 with result code "0" and no exception
        // reaches DLG_LOGIN_LOADING. For example, result "2" gives DLG_DEVICE_LIMIT and result "1"
        // stays DLG_LOGIN_FAIL.
        int dialogCode = DLG_LOGIN_FAIL;
        if (event.getRequestResultCode() == 0) {
            UserPreferencesManager.getInstance().saveDataArGuidedTour(
                    event.getBn_logo(),
                    event.getAr_service_check(),
                    event.getAr_service_url()
            );
            try {
                // 首登與已登入之message依據是否有experience區分/判斷
                if (event.getExperience() != null) {
                    SystemManager.dbgLog(TAG, "首登");
                    // With "000" the server message is used as is; otherwise the code is added, as
                    // in "message (105)". The success dialog uses this as its title.
                    if (event.getExperience().getResultCode().equals("000")) {
                        firstTimeLoginMsg = event.getExperience().getMessage();
                    } else {
                        firstTimeLoginMsg = event.getExperience().getMessage();
                        firstTimeLoginMsg = firstTimeLoginMsg + " (" + event.getExperience().getResultCode() + ")";
                    }
                } else {
                    SystemManager.dbgLog(TAG, "非首登");
                }
                if ("2".equals(event.getResultCode())) {
                    dialogCode = DLG_DEVICE_LIMIT;
                } else if ("0".equals(event.getResultCode())) {
                    // In the old-login path the member id is saved as both user id and account.
                    // Its prefix picks the tpa id: "(Google)abc" gives TPAID_GOOGLE, and no known
                    // prefix gives 0.
                    if (old_Login) {
                        String mMemberId = event.getMsisdn();
                        int tpaId;
                        if (mMemberId.startsWith("(Facebook)")) {
                            tpaId = UserPreferencesManager.TPAID_FACEBOOK;
                        } else if (mMemberId.startsWith("(Google)")) {
                            tpaId = UserPreferencesManager.TPAID_GOOGLE;
                        } else if (mMemberId.startsWith("(CHT)")) {
                            tpaId = UserPreferencesManager.TPAID_CHT;
                        } else {
                            tpaId = 0;
                        }

                        UserPreferencesManager.getInstance().saveData(mMemberId,
                                event.getSessionKey(),
                                "",
                                "",
                                mMemberId,
                                tpaId);
                    } else {
                        UserPreferencesManager.getInstance().saveData(event.getUser_id(),
                                event.getSessionKey(),
                                "",
                                "",
                                event.getAccount(),
                                event.getTpa_id(),
                                event.getMsisdn(),
                                event.getChtsn(),
                                event.getSubno());

                        // ========================================================
                        // Experience account
                        // ========================================================

                        int tpaId = event.getTpa_id();
                        // The code treats tpa id 6 as an experience account. Every experience
                        // field below is either filled from the event or blanked, so a normal
                        // login clears values left by an earlier experience login.
                        boolean isExperience = tpaId == 6;

                        UserPreferencesManager.getInstance().setExperienceDeadline(isExperience ? event.getExpires() : "");

                        UserPreferencesManager.getInstance().setExperienceBranchID(isExperience ? event.getBranch_id() : "");
                        UserPreferencesManager.getInstance().setExperienceRunID(isExperience ? event.getRun_id() : "");
                        UserPreferencesManager.getInstance().setExperienceUseType(isExperience ? event.getUse_type() : "");
                        UserPreferencesManager.getInstance().setExperienceCompanyID(isExperience ? event.getCompany_id() : "");
                        UserPreferencesManager.getInstance().setExperienceUnitCode(isExperience ? event.getUnit_code() : "");

                        UserPreferencesManager.getInstance().setPrefIsClearBook(event.getIs_clear_book());
                        UserPreferencesManager.getInstance().setPrefIsUpdateBook40(event.getIs_update_book40());

                        String str423Contest = event.getIs_423_contest();
                        UserPreferencesManager.getInstance().setPrefIs423Contest(str423Contest);
                        // A null or "0" contest flag also turns off the contest quest notify
                        // popup.
                        if (str423Contest == null || str423Contest.equalsIgnoreCase("0")) {
                            UserPreferencesManager.getInstance().setPrefIs423QuestNotifyDialogPopup(false);
                        }

                        // The toast is posted to the UI thread. The user and branch ids are kept
                        // so onLBSLoginSuccess can request company AR data later.
                        if (isExperience) {
                            mIsLbsLogin = true;
                            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.experience_toast_lbs_enable), Toast.LENGTH_LONG).show());

                            mUserId = event.getUser_id();
                            mBranchId = event.getBranch_id();
                        }
                        boolean isPrivacyConfirm = event.isPrivacy_confirm();
                        UserPreferencesManager.getInstance().setPrefIsPrivacyConfirm(isPrivacyConfirm);
                    }
                    // If the user has no selected article categories, the guest's choices are
                    // copied in.
                    if (UserPreferencesManager.getInstance().getSelectedArticleCategory().size() == 0) {
                        UserPreferencesManager.getInstance().copyGuestSelectedArticleCategory();
                    }
                    dialogCode = DLG_LOGIN_LOADING;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }

        // If this is a registration, an old login, or the user's upgrade already succeeded, the
        // package sync starts at once. Otherwise the upgrade is requested first with the TPA plus
        // email as the old account, and the receiver continues the chain.
        if (dialogCode == DLG_LOGIN_LOADING) {
            HamiBookTaskLogic.getInstance().stopAllTask();

            String userId = SystemManager.getInstance().getCurrentUser();
            if (mIsOwnRegister || old_Login || UserPreferencesManager.getInstance().getPisUpgradeSuccess(userId)) {
                syncUserPackageInfo();
            } else {
                String oldAccount = SystemManager.getInstance().getCurrentUserTPA() + SystemManager.getInstance().getCurrentUserEmail();
                SystemManager.dbgLog(TAG, "繼續轉圈圈，同步 pisPostUserUpgrade > oldAccount > " + oldAccount);
                upgradeTicket = SyncDataLogic.getInstance().pisPostUserUpgrade(oldAccount);
            }
        } else {
            // Non-loading results are posted to the main looper, so the dialog changes run on the
            // UI thread. Nothing happens if the view was never created and there is no handler.
            try {
                if (mHandler != null) {
                    final int lastCode = dialogCode;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(DLG_LOGIN_LOADING);
                            showDialog(lastCode);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Set in onLoginDone for experience accounts. If it is set, pressing OK on the success dialog
     * posts LBSLoginSuccessEvent.
     */
    private boolean mIsLbsLogin = false;
    /**
     * Static, so every instance shares it. It is written by createToEDU and read by EDU logins on
     * success.
     */
    private static String tpuRedriectUri = "";

    @Subscribe
    public void onLBSLoginSuccess(LBSLoginSuccessEvent event) {
        // This fragment also receives the event it posts itself if it is still registered. AR data
        // is requested only when both the current user and the branch id set by an experience
        // login are non-empty.
        mUserId = SystemManager.getInstance().getCurrentUser();
        if (mUserId != null && mBranchId != null && !mUserId.equals("") && !mBranchId.equals(""))
            getCompanyArData(mUserId, mBranchId);
    }
    /**
     * The whole finish URL is sent as the user info. The reply comes back as
     * RequestEventPostLoginDone to onLoginDone.
     */
    private void processLogin(String userInfo, LoginType loginType) {
        showDialog(DLG_LOGIN_LOADING);
        CommunicationLogic.getInstance().postFeedLogin(userInfo, loginType);
    }

    /**
     * The returned ticket is stored in pkgTicket so the receiver can recognize the result of this
     * sync. The GCM token is uploaded in the same step.
     */
    private void syncUserPackageInfo() {
        String mUserId = SystemManager.getInstance().getCurrentUser();
        SystemManager.dbgLog(TAG, "繼續轉圈圈，同步 syncUserPackageInfo > user id > " + mUserId);

        pkgTicket = SyncDataLogic.getInstance().syncUserPackageInfo(mUserId);
        SyncDataLogic.getInstance().uploadGCMToken();
    }

    /**
     * onPageStarted only sets CHT, FACEBOOK, GOOGLE and B2C. Failure dialog titles print the value
     * through toString, for example "GOOGLE".
     */
    public enum LoginType {
        CHT, FACEBOOK, GOOGLE, B2C, APPLE
    }

    /**
     * Returns false without sending anything when the user has no mission token. Otherwise it
     * sends the CSRF and auth tokens with the branch id.
     */
    private boolean getCompanyArData(String userId, String branchId) {
        UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (missionAuthToken == null) {
            return false;
        } else {
            String x_CSRF_TOKEN = missionAuthToken.getX_CSRF_TOKEN();
            String x_AUTH_TOKEN = missionAuthToken.getX_AUTH_TOKEN();
            GetCompanyArDataRequestParam getCompanyArDataRequestParam =
                    new GetCompanyArDataRequestParam(x_CSRF_TOKEN, x_AUTH_TOKEN, branchId);
            SyncDataLogic.getInstance().getCompanyArData(getCompanyArDataRequestParam);
            return true;
        }
    }


    // 登入失敗
    private void loginFail() {
        // Swaps the loading dialog for the failure dialog and wipes WebView data so the next try
        // starts clean.
        SystemManager.dbgLog(TAG, "轉圈圈結束");
        dismissDialog(DLG_LOGIN_LOADING);
        showDialog(DLG_LOGIN_FAIL);
        clearCache(webView);
    }


    /**
     * Replaced on every showDialog call that gets past the tag check, but it is shown only for
     * DLG_LOGIN_LOADING. Cancelling it leaves the page.
     */
    private ProgressDialogFragment progressDialogFragment;

    /**
     * With dialogs turned off, each status goes straight to executeLoginSuccess. There,
     * DLG_LOGIN_LOADING does nothing, DLG_LOGIN_SUCCESS finishes the login and every other code
     * logs out.
     */
    private void showDialog(int status) {
        if (mIsNeedShowDialog) {
            showDialog(status, null);
        } else {
            executeLoginSuccess(status);
        }
    }

    private void showDialog(final int status, final LoginType loginType) {
        // Does nothing when the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        final FragmentManager supportFragmentManager = getChildFragmentManager();
        // Each status has one tag, for example "LoginFragment-100" for loading. A status whose
        // dialog is already present is not shown again.
        if (supportFragmentManager.findFragmentByTag(TAG + status) != null) {
            return;
        }

        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);

        progressDialogFragment = new ProgressDialogFragment(true);
        progressDialogFragment.setListener(new ProgressDialogFragment.ProgressDialogListener() {
            @Override
            public void onCancel() {
                exitPage();
            }
        });

        try {
            switch (status) {
                // Each failure dialog cannot be cancelled. OK clears the stored user data, reports
                // LOGIN_FAIL to PersonalLogic and leaves the page.
                case DLG_LOGIN_FAIL: {
                    // 登入失敗
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTitle("登入失敗，請連繫客服");
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                case DLG_LOGIN_SUCCESS: {
                    dialogFragment.setCancelable(false);
                    // Shows the first-login message from onLoginDone when there is one, and the
                    // default text otherwise.
                    if (firstTimeLoginMsg != null && firstTimeLoginMsg.compareTo("") != 0) {
                        dialogFragment.setTitle(firstTimeLoginMsg);
                    } else {
                        dialogFragment.setTitle("您已成功登入。");
                    }
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishes the local login before leaving. The LBS event is posted
                            // after exitPage, with the redirect only for EDU logins, and the
                            // event's redirect is then blanked.
                            executeLoginSuccess(DLG_LOGIN_SUCCESS);
                            dialogFragment.dismiss();
                            exitPage();

                            if (mIsLbsLogin) {
                                LBSLoginSuccessEvent event = new LBSLoginSuccessEvent(mIsEDULogin ? tpuRedriectUri : "");
                                BusProvider.getInstance().post(event);

                                event.setTpuRedriectUri("");
                            }

                        }
                    });
                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                case DLG_PARAMETER_ERROR: {
                    // 參數錯誤
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTitle("登入失敗(-2)");
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                case DLG_THIRD_PARTY_FAILURE: {
                    // 第三方登入失敗
                    dialogFragment.setCancelable(false);
                    // loginType is joined into the text, so a missing type shows as "null".
                    dialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(1)");
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });

                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                case DLG_OTP_DELIVER_FAILURE: {
                    // OPT 寄送失敗
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(2)");
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });

                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                case DLG_OTP_AUTH_FAILURE: {
                    // OPT 認證失敗
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTitle("很抱歉,目前" + loginType + "系統不穩,請重新再試(3)");
                    dialogFragment.setLeftButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });

                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                }
                // The left button only leaves the page. The right button clears user data and
                // opens device management before leaving.
                case DLG_DEVICE_LIMIT:
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTitle("您登入的『帳號/門號』已超過5個裝置的使用上限，請前往閱讀設備管理");
                    dialogFragment.setLeftButton(HBApplication.getAppContext().getString(R.string.reader_button_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });
                    dialogFragment.setRightButton("確定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPreferencesManager.getInstance().clearData();
                            SystemManager.getInstance().gotoLoginLimitDevice(getActivity());
                            dialogFragment.dismiss();
                            exitPage();
                        }
                    });

                    dialogFragment.show(getChildFragmentManager(), TAG + status);
                    break;
                case DLG_LOGIN_LOADING: {
                    try {
                        // A failed show of the loading dialog, for example after the state has
                        // been saved, is ignored so the login goes on.
                        progressDialogFragment.show(getChildFragmentManager(), TAG + status);
                    } catch (Exception e) {
                        // 忽略讀取中對話框顯示失敗
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PersonalLogic.getInstance().logout();
            if (!SystemManager.getInstance().isPad()) {
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).checkIsLogin();
                }
            }
        }
    }

    private void dismissDialog(int status) {
        // Finds the dialog by the same TAG plus status and closes its Dialog. Any exception, such
        // as a null getDialog(), is swallowed.
        if (mIsNeedShowDialog) {
            try {
                FragmentManager supportFragmentManager = getChildFragmentManager();
                Fragment errorTipsFragment = supportFragmentManager.findFragmentByTag(TAG + status);

                if (errorTipsFragment != null) {
                    if (errorTipsFragment instanceof DialogFragment) {
                        LogUtil.w(TAG, "dismissDialog, fragment : " + errorTipsFragment.toString());
                        DialogFragment dialogFragment = (DialogFragment) errorTipsFragment;
                        dialogFragment.getDialog().dismiss();
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Empty unless onLoginDone got experience data, and then used as the success dialog title.
     */
    private String firstTimeLoginMsg = "";

    private void exitPage() {
        // Nothing happens once the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        // 自動登入
        if (mIsChildFragmentOfSSO && UserPreferencesManager.getInstance().getAuto3GLogin()) {
            ((SSOFragment) getParentFragment()).setClickUnblocked();
        }

        // && binds tighter than ||, so the page is left when it is standalone, or when it is an
        // SSO child after a successful login. A failed SSO child stays in place.
        if (!mIsChildFragmentOfSSO || mIsChildFragmentOfSSO && mIsLoginSuccess) {
            if (mLoginStatusListener != null) {
                mLoginStatusListener.exitPage();
            }

            // An experience login posts an event so that the count-down notice can start.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                BusProvider.getInstance().post(new RequestEventNotifyExperienceCountDown());
            }

            if (getActivity() != null) {
                // WebLoginActivity is finished. Any other host pops its back stack, and
                // MainActivityV5 also checks the login state again.
                if (getActivity() instanceof WebLoginActivity) {
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    if (getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).checkIsLogin();
                    }
                }
            }
        }
    }

    /**
     * Passes every request through unchanged. It is the base class of the anonymous client set in
     * onCreateView.
     */
    public class LoginFragmentWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * 在網頁中執行 JavaScript
     *
     * @param js
     */
    private void sendJS(final String js) {
        // Posts a "javascript: " URL load to the main looper. It is skipped when there is no
        // handler or WebView yet.
        if (mHandler != null && webView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript: " + js);
                }
            });
        }
    }

    private void executeLoginSuccess(int dialogCode) {

        // DLG_LOGIN_LOADING is a no-op, so the loading status sent when dialogs are off has no
        // effect here.
        switch (dialogCode) {
            case DLG_LOGIN_LOADING:
                break;
            case DLG_LOGIN_SUCCESS:
                // If a user was logged in before, their download queue is cancelled before the
                // login log is saved.
                if (mBefore_IsLogin) {
                    DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
                }

                // Save Log
                BookLogManager.getInstance().saveLoginLog();

                // Guest data is moved only when nobody was logged in before. This happens before
                // the preference and database user ids are switched.
                if (!mBefore_IsLogin) {
                    PersonalLogic.getInstance().transferGuestData();
                }

                PersonalLogic.getInstance().changePreferenceUserId();
                PersonalLogic.getInstance().changeDBUserId();

                // The previous id's queue is cancelled again here, whether or not a user was
                // logged in before.
                DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);

                PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_SUCCESS);

                String userId = SystemManager.getInstance().getCurrentUser();
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                // 登入成功，開始進行同步
                // 閱讀進度同步
                SystemManager.dbgLog("DeBug", "登入成功 閱讀進度同步");
                // Reading progress is synced first, then notes, and both use the new current user.
                SyncNotesLogic.getInstance().postUserAllBookLastRead(userId, true);

                // 筆記管理同步
                SystemManager.dbgLog("DeBug", "登入成功 同步筆記管理資料");
                SyncNotesLogic.getInstance().syncUserNotes(userId, true);
                if (mLoginStatusListener != null) {
                    mLoginStatusListener.loginSuccess();
                }

                // On a new thread, the mission token saved before login is cleared (the parameter
                // may be null). RequestEventAuthTokenLogout is then posted with SUCCESS.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncDataLogic.getInstance().clearMissionAuthTokenV5(logoutRequestParam);
                        BusProvider.getInstance().post(new RequestEventAuthTokenLogout(RequestEventAuthTokenLogout.EventType.SUCCESS));
                    }
                }).start();
                break;
            default:
                // Reached by every other code when dialogs are off. For example, DLG_DEVICE_LIMIT
                // (4) logs out, makes MainActivityV5 check the login again on phones, and calls
                // loginFail.
                PersonalLogic.getInstance().logout();
                if (!SystemManager.getInstance().isPad()) {
                    if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).checkIsLogin();
                    }
                }
                if (mLoginStatusListener != null) {
                    mLoginStatusListener.loginFail();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btGoBack:
                if (getActivity() != null) {
                    // On a pad whose last menu category is "-2", the activity finishes. Otherwise
                    // one back-stack entry is popped, or the activity finishes when the stack is
                    // empty.
                    String mMenuPrefId = BookShelfLogic.getInstance().getLastMenuPrefCategory();
                    if (SystemManager.getInstance().isPad() && mMenuPrefId.equals("-2")) {
                        getActivity().finish();
                    } else {
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }

                }
                break;
            default:
                break;
        }
    }
}
