/*
 * Shows the sign-in screen, lets the user pick one of several login routes, and turns each choice
 * into a request that the host carries out. onCreateView builds the layout, styles the privacy
 * links, clears stale third-party session data, and a child LoginFragment in automatic mode is
 * added once the view exists. Every login button passes through mBtnOnClickListener, which checks
 * a temporary click block and the stored privacy consent before calling a start method. Most start
 * methods pop the activity back stack and call the host through SSOEventListener; some also drop
 * the event-bus registration made in onStart. The Facebook and Google routes first obtain a token,
 * append getCommandUrl() and pass the URL to showWebPage, while the progress dialog is shown and
 * closed through mHandler.
 */
package com.cyvoria.eReader.fragment.setting;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;

public class SSOFragment extends BaseFragment implements OnClickListener {

    /**
     * Callbacks the host implements to open each login page. Every call receives
     * mLoginStatusListener so the opened page can report the login outcome; the URL variants get a
     * string that has already been formatted here.
     */
    public interface SSOEventListener {
        void showCHTLoginPage(LoginFragment.LoginStatusListener loginStatusListener);

        void showCHTSMSLoginPage(LoginFragment.LoginStatusListener loginStatusListener);

        void showWeiboLoginPage(LoginFragment.LoginStatusListener loginStatusListener);

        void showOwnRegisterPage(String strUrl, LoginFragment.LoginStatusListener loginStatusListener);

        void showOwnLoginPage(String strUrl, LoginFragment.LoginStatusListener loginStatusListener);

        void showAppleLoginPage(String strUrl, LoginFragment.LoginStatusListener loginStatusListener);

        void showWebPage(String strUrl, LoginFragment.LoginStatusListener loginStatusListener);
    }

    /**
     * Static so the delayed unblock runnable in onCreateView can reach whichever SSOFragment last
     * ran onCreate. The weak reference lets that fragment be collected even while the 3000 ms post
     * is still queued.
     */
    private static WeakReference<SSOFragment> ssoFragmentWeakRef;

    /**
     * Host callback set through setListener. Every use is null-checked, so a login tap with no
     * listener only pops the back stack and unregisters from the bus.
     */
    private SSOEventListener mListener;
    /**
     * Forwarded to the automatic-login child in addAutoLogin and to every host page call. It must
     * be set before onViewCreated runs, or the child fragment receives null.
     */
    private LoginFragment.LoginStatusListener mLoginStatusListener;

    private final String TAG = "SSOFragment";
    /**
     * Request codes keep the account picker result apart from the Facebook results in
     * onActivityResult. Any code other than REQUEST_CODE_PICK_ACCOUNT is forwarded to the Facebook
     * callback manager.
     */
    private final int REQUEST_GET_GOOGLE_AUTH = 10;
    private final static int REQUEST_CODE_PICK_ACCOUNT = 3333;
    private static int REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE = 1001;

    private Fragment autoLoginContainer;

    private String firstTimeLoginMsg = "";
    /**
     * Created in onCreateView with the no-argument Handler constructor, so it is bound to the main
     * thread's looper. It is what lets the Google token thread run UI work, and showProcessDialog
     * and closeProcessDialog both need onCreateView to have run first.
     */
    private Handler mHandler;

    private BroadcastReceiver mReceiver = null;

    private RelativeLayout mPrivacyConfirmContainer;
    private TextView mPrivacyText1;
    private TextView mPrivacyText2;
    private Button mBtnConfirmPrivacy;
    private ProgressDialogFragment progressDialogFragment;

    /**
     * Snapshot of the login state and user ID taken in onCreateView, before any login route here
     * can change them.
     */
    private boolean mBefore_IsLogin; //保留接手前狀態
    private String mBefore_UserId;   //保留接手前狀態

    private LinearLayout mBtnLoginSms;
    private LinearLayout mBtnLoginCHT;
    private LinearLayout mBtnLoginFB;
    private LinearLayout mBtnLoginGoogle;
    private Button mBtnOwnRegister;
    private LinearLayout mBtnOwnLogin;
    private LinearLayout mBtnLoginEdu;
    private LinearLayout mBtnLoginApple;
    private TextView mAppleIdNoticeTv;

    private TextView mHeaderTitle;
    private LinearLayout mBackBtn;

    private long pkgTicket = -1;
    private KollectDialogFragment MultipleAccountDialog;

    /**
     * onStop logs out through PersonalLogic when mIsOwnLogin is true and mIsOwnLoginSuccess is
     * false. The click listener resets mIsOwnLogin to false on every tap.
     */
    private boolean mIsOwnLogin = false;
    private boolean mIsOwnLoginSuccess = false;

    /**
     * Records whether onStart's bus registration is still active, so unregister runs at most once.
     * For example, after a CHT tap clears it, onStop sees false and skips its own unregister.
     */
    private boolean mBusProviderRegister = false;

    private View mRootLayout;
    private String mSSID = "";
    private String mBSSID = "";
    /**
     * Filled only through setBranchID and setRunID; getCommandUrl puts them into the return URL,
     * and they stay empty strings if never set.
     */
    private String mBranchID = "";
    private String mRunID = "";
    /**
     * While true, every login button ignores taps; the Apple notice and the privacy confirm button
     * still respond. It is cleared by the 3000 ms post in onCreateView or from outside through
     * setClickUnblocked.
     */
    private boolean mBtnClickBlocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK wrapper is initialised before the view exists because onCreateView may
        // use it to log out a leftover Facebook token.
        KBFacebookSDK.getInstance().init(getActivity());
        ssoFragmentWeakRef = new WeakReference<>(SSOFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both branches pass a null parent, so the layout is inflated without parent layout
        // params. The same pad test in initView hides the back button on the pad layout.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            mRootLayout = inflater.inflate(R.layout.fragment_login_pad, null);
        } else {
            mRootLayout = inflater.inflate(R.layout.fragment_login, null);
        }

        // Returning true consumes every touch that reaches the root, so taps on empty areas never
        // fall through to views behind this fragment.
        mRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showDeBugMsg("handleMessage");
                super.handleMessage(msg);
            }
        };

        // Taken before initView and the auto-login child run, so it reflects the user as they were
        // when the screen opened.
        mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
        mBefore_UserId = SystemManager.getInstance().getCurrentUser();

        // The application context is used for WifiManager; both the manager and the connection
        // info are null-checked, leaving mSSID and mBSSID empty when either is missing.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mSSID = wifiInfo.getSSID();
                mBSSID = wifiInfo.getBSSID();
            }
        }

        // With the automatic 3G login preference on, login buttons stay blocked for 3000 ms, which
        // gives the automatic-login child time to act before a manual tap can start a second
        // login.
        if (UserPreferencesManager.getInstance().getAuto3GLogin()) {
            mBtnClickBlocked = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ssoFragmentWeakRef != null && ssoFragmentWeakRef.get() != null) {
                        ssoFragmentWeakRef.get().mBtnClickBlocked = false;
                    }
                }
            }, 3000);
        }

        // initView must run before the span code below, because that code writes into
        // mPrivacyText1 and mPrivacyText2, which initView looks up.
        initView();

        // 隱私權提醒
        SpannableString privacyText1 = new SpannableString(getString(R.string.login_warning_privacy_text1));
        // Offsets are fixed character positions in the string resource, with the end exclusive, so
        // 15 to 22 styles seven characters. The resource text must be at least 22 characters long,
        // or setSpan throws IndexOutOfBoundsException.
        int pt1Start = 15;
        int pt1End = 22;
        // The clickable span opens the page in whatever app handles ACTION_VIEW. Underline, bold
        // and black are added over the same range so the link stands out from the surrounding
        // text.
        privacyText1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.bookstore.example/Homes/action/1/1245");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }, pt1Start, pt1End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText1.setSpan(new UnderlineSpan(), pt1Start, pt1End, 0);
        privacyText1.setSpan(new StyleSpan(Typeface.BOLD), pt1Start, pt1End, 0);
        privacyText1.setSpan(new ForegroundColorSpan(Color.BLACK), pt1Start, pt1End, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes taps inside the TextView to the ClickableSpan; without
        // it the text is styled but not clickable.
        mPrivacyText1.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyText1.setText(privacyText1);

        // Three separate link ranges in the second privacy text: 18 to 24, 25 to 32 and 33 to 43,
        // each end exclusive. The one-character gaps are left unstyled, and the resource must be
        // at least 43 characters long.
        int pt1FirstStart = 18;
        int pt1FirstEnd = 24;
        int pt1SecondStart = 25;
        int pt1SecondEnd = 32;
        int pt1ThirdStart = 33;
        int pt1ThirdEnd = 43;
        SpannableString privacyText2 = new SpannableString(getString(R.string.login_warning_privacy_text2));
        privacyText2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.bookstore.example/Homes/action/1/1241");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }, pt1FirstStart, pt1FirstEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText2.setSpan(new UnderlineSpan(), pt1FirstStart, pt1FirstEnd, 0);
        privacyText2.setSpan(new StyleSpan(Typeface.BOLD), pt1FirstStart, pt1FirstEnd, 0);
        privacyText2.setSpan(new ForegroundColorSpan(Color.BLACK), pt1FirstStart, pt1FirstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        privacyText2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.bookstore.example/Homes/action/1/1245");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }, pt1SecondStart, pt1SecondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText2.setSpan(new UnderlineSpan(), pt1SecondStart, pt1SecondEnd, 0);
        privacyText2.setSpan(new StyleSpan(Typeface.BOLD), pt1SecondStart, pt1SecondEnd, 0);
        privacyText2.setSpan(new ForegroundColorSpan(Color.BLACK), pt1SecondStart, pt1SecondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        privacyText2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.bookstore.example/Homes/action/1/1243");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }, pt1ThirdStart, pt1ThirdEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText2.setSpan(new UnderlineSpan(), pt1ThirdStart, pt1ThirdEnd, 0);
        privacyText2.setSpan(new StyleSpan(Typeface.BOLD), pt1ThirdStart, pt1ThirdEnd, 0);
        privacyText2.setSpan(new ForegroundColorSpan(Color.BLACK), pt1ThirdStart, pt1ThirdEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mPrivacyText2.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyText2.setText(privacyText2);

        //清除TPA session資料
        UserPreferencesManager userPreferencesManager = UserPreferencesManager.getInstance();
        // A session flagged as present whose data is not available is cleared and then treated as
        // absent. The Facebook check below then sees no session and logs out any live Facebook
        // token.
        boolean isSessionExist = userPreferencesManager.isSessionExist();
        boolean isDataAvailable = userPreferencesManager.isDataAvailable();
        if (isSessionExist && !isDataAvailable) {
            userPreferencesManager.clearData();
            isSessionExist = false;
        }

        int tpaId = userPreferencesManager.getTPAId();
        // A live Facebook token is kept only when a session exists and its TPA ID is the Facebook
        // one. For example, a stored session with any other TPA ID, or no session at all, logs
        // Facebook out; an expired token is left untouched.
        if (!isSessionExist || tpaId != UserPreferencesManager.TPAID_FACEBOOK) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                // The SDK wrapper is initialised again if needed, so logout never runs against an
                // uninitialised SDK.
                if (!KBFacebookSDK.getInstance().isInitialized()) {
                    KBFacebookSDK.getInstance().init(getActivity());
                }

                KBFacebookSDK.getInstance().logout();
            }
        }

        return mRootLayout;
    }

    public void setBranchID(String branchID) {
        mBranchID = branchID;
    }

    public void setRunID(String runID) {
        mRunID = runID;
    }

    public void setListener(SSOEventListener listener) {
        this.mListener = listener;
    }

    /**
     * Must be called before the view is created for the automatic-login child to get it; later
     * calls only affect the host page calls made afterwards.
     */
    public void setLoginStatusListener(LoginFragment.LoginStatusListener listener) {
        this.mLoginStatusListener = listener;
    }

    public LoginFragment.LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    /**
     * Looks up every view field and wires the click listeners. Login buttons, the Apple notice and
     * the privacy confirm button share mBtnOnClickListener, while only the back button uses this
     * fragment's own onClick.
     */
    private void initView() {
        //手機門號登入
        mBtnLoginSms = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_sms);
        //中華電信會員註冊/登入
        mBtnLoginCHT = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_cht);
        //FACEBOOK登入
        mBtnLoginFB = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_FB);
        //Google登入
        mBtnLoginGoogle = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_Google);
        // OWN登入
        mBtnOwnLogin = (LinearLayout) mRootLayout.findViewById(R.id.btn_show_own_login);
        //教育帳戶登入
        mBtnLoginEdu = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_edu);
        //Apple登入
        mBtnLoginApple = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_apple);
        mAppleIdNoticeTv = (TextView) mRootLayout.findViewById(R.id.tv_apple_id_notice);

        mPrivacyConfirmContainer = (RelativeLayout) mRootLayout.findViewById(R.id.privacyConfirmContainer);
        mPrivacyText1 = (TextView) mRootLayout.findViewById(R.id.privacyText1);
        mPrivacyText2 = (TextView) mRootLayout.findViewById(R.id.privacyText2);
        mBtnConfirmPrivacy = (Button) mRootLayout.findViewById(R.id.btnConfirmPrivacy);

        mBtnOwnRegister = (Button) mRootLayout.findViewById(R.id.action_register);

        mBackBtn = (LinearLayout) mRootLayout.findViewById(R.id.btGoBack);
        mHeaderTitle = (TextView) mRootLayout.findViewById(R.id.fragment_header_title);
        mHeaderTitle.setText("登入");

        SharedPreferences prefs = HBApplication.getAppContext().getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE);
        boolean debugMode = prefs.getBoolean("debug", false);

        // INVISIBLE rather than GONE keeps the back button's space in the header on the pad
        // layout, so the title stays in place.
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            mBackBtn.setVisibility(View.INVISIBLE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
        }

        // After consent has been stored once, the privacy banner is hidden and later taps go
        // straight to the login routes.
        if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
            mPrivacyConfirmContainer.setVisibility(View.GONE);
        }

        mBtnConfirmPrivacy.setOnClickListener(mBtnOnClickListener);

        mBtnLoginSms.setOnClickListener(mBtnOnClickListener);
        mBtnLoginCHT.setOnClickListener(mBtnOnClickListener);
        mBtnLoginFB.setOnClickListener(mBtnOnClickListener);
        mBtnLoginGoogle.setOnClickListener(mBtnOnClickListener);
        mBtnOwnRegister.setOnClickListener(mBtnOnClickListener);
        mBtnOwnLogin.setOnClickListener(mBtnOnClickListener);
        mBtnLoginApple.setOnClickListener(mBtnOnClickListener);
        mBtnLoginEdu.setOnClickListener(mBtnOnClickListener);
        mAppleIdNoticeTv.setOnClickListener(mBtnOnClickListener);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addAutoLogin();
    }

    /**
     * Puts a LoginFragment built with true into the R.id.fragment_autologin container.
     * commitAllowingStateLoss lets the add go through even after state has been saved, and
     * executePendingTransactions makes the child exist before this method returns.
     */
    private void addAutoLogin() {
        LoginFragment autoFragment = new LoginFragment(true);
        autoFragment.setLoginStatusListener(mLoginStatusListener);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_autologin, autoFragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void setClickUnblocked() {
        mBtnClickBlocked = false;
    }

    /**
     * Carries the tapped button through the consent dialog so the matching start method runs after
     * the user agrees.
     */
    enum LOGIN_TYPE {
        CHT, FACEBOOK, GOOGLE, OWN_REGISTER, OWN_LOGIN, SMS, APPLE, EDU
    }

    /**
     * Routes taps by comparing the view against each button field. A login tap does nothing while
     * mBtnClickBlocked is true; otherwise it starts the route at once when consent is stored, or
     * shows showAllowPrivacyDialog with the matching LOGIN_TYPE.
     */
    private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset on every tap, so a flag left over from an earlier attempt cannot make onStop
            // log the user out.
            mIsOwnLogin = false;

            // LoginType
            if (v == mBtnLoginCHT) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startLoginCHT();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.CHT);
                    }
                }
            } else if (v == mBtnLoginFB) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startLoginFB();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.FACEBOOK);
                    }
                }
            } else if (v == mBtnLoginGoogle) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        _startLoginGoogle();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.GOOGLE);
                    }
                }
            } else if (v == mBtnOwnRegister) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startOwnRegister();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.OWN_REGISTER);
                    }
                }
            } else if (v == mBtnOwnLogin) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startOwnLogin();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.OWN_LOGIN);
                    }
                }
            } else if (v == mBtnLoginSms) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startSmsLogin();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.SMS);
                    }
                }
            } else if (v == mBtnLoginEdu) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startLoginEdu();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.EDU);
                    }
                }
            } else if (v == mBtnLoginApple) {
                if (!mBtnClickBlocked) {
                    if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
                        startLoginApple();
                    } else {
                        showAllowPrivacyDialog(LOGIN_TYPE.APPLE);
                    }
                }
            } else if (v == mAppleIdNoticeTv) {
                showTipsDialog(TIPS_ID_APPLE_LOGIN_NOTICE);
            } else if (v == mBtnConfirmPrivacy) {
                // 確定閱讀
                mPrivacyConfirmContainer.setVisibility(View.GONE);
                // Consent from the banner is stored, so every later button tap skips the consent
                // dialog.
                UserPreferencesManager.getInstance().setPrefAllowPP(true);
            }
        }
    };

    /**
     * The activity back stack is popped first, then the bus registration from onStart is dropped,
     * and only then does the host open the CHT page with the shared status listener.
     */
    private void startLoginCHT() {
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();

        if (mBusProviderRegister) {
            mBusProviderRegister = false;
            BusProvider.getInstance().unregister(this);
        }

        if (mListener != null) {
            mListener.showCHTLoginPage(mLoginStatusListener);
        }
    }

    /**
     * The missing-app toast only warns; login still goes ahead. The progress dialog shown here is
     * closed by the callback, by onActivityResult when the result is not RESULT_OK, or right away
     * when the SDK is not initialised or login returns false.
     */
    private void startLoginFB() {
        showDeBugMsg("startLoginFB");

        if (!KBFacebookSDK.isFacebookInstalled()) {
            Toast.makeText(getActivity(), "Facebook可能尚未安裝，請安裝並且登入帳號。", Toast.LENGTH_LONG).show();
        }
        showProcessDialog();
        if (KBFacebookSDK.getInstance().isInitialized()) {
            // Two login calls are made: the LoginManager call, with this fragment as the result
            // target and the public_profile and email permissions, then the wrapper's login, which
            // registers mFBLoginCallback. Results reach the wrapper's CallbackManager through
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            boolean isLogin = KBFacebookSDK.getInstance().login(mFBLoginCallback, true);
            if (!isLogin) {
                //Facebook暫時無法登入
                closeProcessDialog();
            }
        } else {
            closeProcessDialog();
        }
    }

    /**
     * Every branch closes the progress dialog. A token found on success or on cancel is turned
     * into the Facebook SSO URL and passed on to sendTokenToServer.
     */
    private FacebookCallback<LoginResult> mFBLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            showDeBugMsg("onSuccess loginResult = " + loginResult.toString());
            if (loginResult != null) {
                AccessToken token = loginResult.getAccessToken();
                String accessToken = token.getToken();
                String accountId = token.getUserId();
                // Expiry is sent in whole seconds: an expiry of 1,700,000,000,123 ms divided by
                // 1000 and cast to int gives 1700000000. The three params fill the placeholders of
                // GetSSOFBUrl in order: token, user ID, expiry.
                String expiredTime = String.valueOf((int) (token.getExpires().getTime() / 1000L));
                String[] params = {accessToken, accountId, expiredTime};
                closeProcessDialog();
                String url = String.format(FeedApiURL.GetSSOFBUrl(), params);
                String commandUrl = getCommandUrl();
                showDeBugMsg("url = " + url + commandUrl);
                sendTokenToServer(url + commandUrl);
            } else {
                closeProcessDialog();
                showTipsDialog(TIPS_ID_GET_USERDATA_FAIL);
            }
        }

        @Override
        public void onCancel() {
            // A cancel still proceeds when the SDK already holds a current token, building the
            // same URL as onSuccess; only without a token does it just close the progress dialog.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                AccessToken token = accessToken;
                String accessTokenStr = token.getToken();
                String accountId = token.getUserId();
                String expiredTime = String.valueOf((int) (token.getExpires().getTime() / 1000L));
                String[] params = {accessTokenStr, accountId, expiredTime};
                closeProcessDialog();
                String url = String.format(FeedApiURL.GetSSOFBUrl(), params);
                String commandUrl = getCommandUrl();
                showDeBugMsg("url = " + url + commandUrl);
                sendTokenToServer(url + commandUrl);
            } else {
                showDeBugMsg("onCancel");
                closeProcessDialog();
            }
        }

        @Override
        public void onError(FacebookException error) {
            // Failure ends in the generic login-failed tip; showTipsDialog also closes the
            // progress dialog itself.
            showDeBugMsg("onError error = " + error.toString());
            closeProcessDialog();
            showTipsDialog(TIPS_ID_LOGIN_FAIL);
        }
    };

    /**
     * Appends shared SSO parameters to a token URL. The system ID, key and URL type come from the
     * stage resources when FeedApiURL.isTest() is true and from the production ones otherwise, and
     * fill getSSOCommonParam's three placeholders. The device return URL is then appended after
     * it.
     */
    private String getCommandUrl() {
        String imei = SystemManager.getInstance().getIMEI();
        String deviceParam = SystemManager.getInstance().getDeviceParam();
        String brand = SystemManager.getInstance().getBrand();
        String model = SystemManager.getInstance().getModel();
        String osVer = SystemManager.getInstance().getOSVersion();

        String serviceSystemId;
        String serviceSystemKey;
        String urlType;
        if (FeedApiURL.isTest()) {
            serviceSystemId = getResources().getString(R.string.sso_stage_serviceSystemId);
            serviceSystemKey = getResources().getString(R.string.sso_stage_serviceSystemKey);
            urlType = getResources().getString(R.string.sso_stage_urlType);
        } else {
            serviceSystemId = getResources().getString(R.string.sso_production_serviceSystemId);
            serviceSystemKey = getResources().getString(R.string.sso_production_serviceSystemKey);
            urlType = getResources().getString(R.string.sso_production_urlType);
        }
        String[] params = {serviceSystemId, serviceSystemKey, urlType};
        String commonParam = String.format(FeedApiURL.getSSOCommonParam(), params);

        // Seven values fill the return URL's placeholders in this order: device param, IMEI,
        // brand, model, OS version, run ID, branch ID. Run and branch IDs are empty strings if
        // never set.
        String returnUrl = String.format(FeedApiURL.getSSOReturnUrl(), deviceParam, imei, brand, model, osVer, mRunID, mBranchID);
        String encodeUrl = returnUrl;
        try {
            // The whole return URL is form-encoded so it travels as one parameter value inside the
            // outer URL; for example "a b&c" becomes "a+b%26c". UTF-8 support is required of every
            // Java platform, so the fallback keeps the raw string only in theory.
            encodeUrl = URLEncoder.encode(returnUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodeUrl = returnUrl;
        }
        return commonParam + encodeUrl;
    }

    /**
     * Final step of the Facebook and Google routes. It pops the activity back stack, drops the bus
     * registration if still active, and asks the host to open the finished URL as a web page with
     * the shared status listener.
     */
    private void sendTokenToServer(String url) {
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();

        if (mBusProviderRegister) {
            mBusProviderRegister = false;
            BusProvider.getInstance().unregister(this);
        }

        if (mListener != null) {
            mListener.showWebPage(url, mLoginStatusListener);
        }
    }

    /**
     * Checks GET_ACCOUNTS before opening the account picker. When the system says a rationale
     * should be shown, a dialog explains the request and only its OK button asks for the
     * permission; otherwise the permission is requested directly. A grant reaches
     * onRequestPermissionsResult, which opens the picker.
     */
    private void _startLoginGoogle() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                dialogFragment.setTitle("提示：請開啟後續提示權限以提供登入相關服務。");
                dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogFragment.dismiss();
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE);
                    }
                });
                dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogFragment.dismiss();
                    }
                });
                dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
            } else {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE);
            }

        } else {
            startLoginGoogle();
        }
    }

    private void startLoginGoogle() {
        showDeBugMsg("startLoginGoogle");

        // Only accounts of type com.google are listed, and false means an already chosen account
        // may be reused without prompting again. The selection returns to onActivityResult under
        // REQUEST_CODE_PICK_ACCOUNT.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[]{"com.google"}, //通過哪類帳戶過濾賬號列表
                false, //是否總是要求選擇賬號
                null,
                null,
                null,
                null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker result other than RESULT_OK, such as the user backing out, shows the
        // login-failed tip instead of starting a token request.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // The activity is captured here on the main thread, because the token call needs a
                // context and the thread below may run after the fragment has detached.
                final String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                final Activity activity = getActivity();
                // GoogleAuthUtil.getToken blocks on the network and may not be called on the main
                // thread, so the exchange runs on a new Thread, which posts what it shows back
                // through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The profile and email scopes are requested in a single oauth2 scope
                            // string; the token returned is the only real value in the URL.
                            String token = GoogleAuthUtil.getToken(activity, name, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
                            // The Google URL format is filled like the Facebook one, with the
                            // token first and the two remaining placeholders left blank.
                            String[] params = new String[]{token, "", ""};
                            // Safe to call from this background thread because closeProcessDialog
                            // only posts to mHandler.
                            closeProcessDialog();
                            final String url = String.format(FeedApiURL.GetSSOGoogleUrl(), params);
                            final String commandUrl = getCommandUrl();
                            showDeBugMsg("url = " + url + commandUrl);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendTokenToServer(url + commandUrl);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTipsDialog(TIPS_ID_LOGIN_FAIL);
                                }
                            });
                        } catch (final UserRecoverableAuthException e) {
                            // the user has to grant access first
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(e.getIntent(), REQUEST_CODE_PICK_ACCOUNT);
                                }
                            });
                        } catch (GoogleAuthException fatalException) {
                            // Some other type of unrecoverable exception has occurred.
                            fatalException.printStackTrace();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTipsDialog(TIPS_ID_LOGIN_FAIL);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                showTipsDialog(TIPS_ID_LOGIN_FAIL);
            }


        } else {
            // Every result except the account picker is forwarded to the Facebook callback
            // manager, which calls mFBLoginCallback. When the result is RESULT_OK the progress
            // dialog is left open, because that callback closes it; any other result closes it
            // here.
            CallbackManager callbackManager = KBFacebookSDK.getInstance().getCallBackManager();
            if (callbackManager != null) {
                KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
            }

            boolean closeProgress = true;

            if (resultCode == Activity.RESULT_OK) {
                closeProgress = false;
            }

            if (closeProgress) {
                closeProcessDialog();
            }
        }
    }

    /**
     * Asks for privacy consent before a login route. No only closes the dialog; Yes stores
     * consent, hides the banner and runs the start method chosen by the LOGIN_TYPE, so the user
     * does not need to tap the button again.
     */
    private void showAllowPrivacyDialog(final LOGIN_TYPE type) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.allow_privacy_check));
        dialogFragment.setLeftButton(getString(R.string.allow_privacy_check_no), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
            }
        });
        dialogFragment.setRightButton(getString(R.string.allow_privacy_check_yes), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                mPrivacyConfirmContainer.setVisibility(View.GONE);
                UserPreferencesManager.getInstance().setPrefAllowPP(true);

                switch (type) {
                    case CHT:
                        startLoginCHT();
                        break;
                    case FACEBOOK:
                        startLoginFB();
                        break;
                    case GOOGLE:
                        _startLoginGoogle();
                        break;
                    case OWN_REGISTER:
                        startOwnRegister();
                        break;
                    case OWN_LOGIN:
                        startOwnLogin();
                        break;
                    case SMS:
                        startSmsLogin();
                        break;
                    case APPLE:
                        startLoginApple();
                        break;
                    case EDU:
                        startLoginEdu();
                        break;
                }
            }
        });
        dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
    }

    /**
     * Dialog IDs for showTipsDialog. Each is also appended to TAG to form the dialog's fragment
     * tag, such as "SSOFragment0" for a login failure.
     */
    private final int TIPS_ID_LOGIN_FAIL = 0;
    private final int TIPS_ID_NOT_LOGIN = 1;
    private final int TIPS_ID_GET_USERDATA_FAIL = 2;
    private final int TIPS_ID_OWN_LOGIN_DEVICE_LIMIT = 3;
    private final int TIPS_ID_OWN_LOGIN_SUCCESS = 4;
    private final int TIPS_ID_OWN_LOGIN_FAIL = 5;
    private final int TIPS_ID_APPLE_LOGIN_NOTICE = 6;

    /**
     * Closes any progress dialog first. A new tip is shown only when no dialog with tag TAG + type
     * exists, so repeated failures do not stack copies. Only IDs 0, 1, 2 and 6 have a case; any
     * other ID creates a dialog but never shows it. Exceptions are caught and printed, for example
     * when the fragment is no longer attached.
     */
    private void showTipsDialog(final int type) {
        closeProcessDialog();
        try {
            if (getChildFragmentManager().findFragmentByTag(TAG + type) == null) {
                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                switch (type) {
                    case TIPS_ID_LOGIN_FAIL: {
                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle("登入失敗");
                        dialogFragment.setLeftButton("確定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + type);
                    }
                    break;
                    case TIPS_ID_NOT_LOGIN: {
                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle("無可選擇的帳號");
                        dialogFragment.setLeftButton("確定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + type);
                    }
                    break;
                    case TIPS_ID_GET_USERDATA_FAIL: {
                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle("無法取得使用者資料");
                        dialogFragment.setLeftButton("確定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + type);
                    }
                    break;
                    case TIPS_ID_APPLE_LOGIN_NOTICE: {
                        dialogFragment.setCancelable(false);
                        // The Apple notice is the only tip with two buttons; its right button
                        // closes the dialog and opens the help page through ACTION_VIEW.
                        dialogFragment.setTitle("若您要使用Apple ID登入，建議您需將iOS設備更新至iOS13以上，方可支援。欲瞭解更多請點「確認」進入Apple官方說明，或點「取消」關閉。");
                        dialogFragment.setLeftButton("取消", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.setRightButton("確定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                                Uri uri = Uri.parse("https://support.apple.com/zh-tw/HT210318");
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + type);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag check returns early when a progress dialog already exists. Creation is posted to
     * mHandler so it runs on the main thread in order with closeProcessDialog posts; showNow adds
     * the fragment at once, so the tag can be found by the next call.
     */
    private void showProcessDialog() {
        Fragment prevFragment = getChildFragmentManager().findFragmentByTag(TAG + "processing");
        if (prevFragment != null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setCancelable(false);
                    progressDialogFragment.showNow(getChildFragmentManager(), TAG + "processing");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Posted like showProcessDialog, so it runs after any show already queued and may be called
     * from any thread. It dismisses the dialog found by the processing tag; when none exists, or
     * an exception occurs, it does nothing.
     */
    private void closeProcessDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(TAG + "processing");
                    if (dialogFragment != null && dialogFragment instanceof DialogFragment) {
                        DialogFragment df = (DialogFragment) dialogFragment;
                        df.getDialog().dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters mReceiver through CommunicationsManager, then clears the field.
        CommunicationsManager.getInstance().unRegisterReceiver(mReceiver);
        mReceiver = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // On a pad, when BookShelfLogic's last menu category is "-2", the back button finishes the
        // activity. Otherwise it pops one entry off the activity back stack, or finishes the
        // activity when the stack is empty.
        if (v.getId() == R.id.btGoBack) {
            String menuPref = BookShelfLogic.getInstance().getLastMenuPrefCategory();
            if (SystemManager.getInstance().isPad() && menuPref.equals("-2")) {
                (getActivity()).finish();
            } else {
                if ((getActivity()).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
                    fragmentManager.popBackStack();
                } else {
                    (getActivity()).finish();
                }
            }
        }
    }

    /**
     * Hands the registration URL from FeedApiURL to the host after popping the back stack; unlike
     * the CHT and SMS routes, it does not unregister from the bus here.
     */
    private void startOwnRegister() {
        String url = FeedApiURL.getOwnRegisterUrl();
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (mListener != null) {
            mListener.showOwnRegisterPage(url, mLoginStatusListener);
        }
    }

    private void startOwnLogin() {
        String brand = SystemManager.getInstance().getBrand();
        String model = SystemManager.getInstance().getModel();
        String osVer = SystemManager.getInstance().getOSVersion();
        // Seven values fill the login URL: device type "gpad" or "gphone", IMEI, brand, model and
        // OS version, with the last two placeholders left empty.
        String[] params = {SystemManager.getInstance().isPad() ? "gpad" : "gphone", SystemManager.getInstance().getIMEI(), brand, model, osVer, "", ""};
        String url = String.format(FeedApiURL.getOwnLoginUrl(), params);
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (mListener != null) {
            mListener.showOwnLoginPage(url, mLoginStatusListener);
        }
    }

    /**
     * Same sequence as startLoginCHT, but opens the SMS login page.
     */
    private void startSmsLogin() {
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();

        if (mBusProviderRegister) {
            mBusProviderRegister = false;
            BusProvider.getInstance().unregister(this);
        }

        if (mListener != null) {
            mListener.showCHTSMSLoginPage(mLoginStatusListener);
        }
    }

    private void startLoginEdu() {
        // Education login goes ahead only when LocationUtil reports at least one location
        // provider; otherwise a toast asks the user to turn location on, and nothing else happens.
        if (LocationUtil.getInstance().isAnyProviderAvailable(getActivity())) {
            BookShelfLogic.getInstance().performEduLogin(getActivity());
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_notify_turn_on_gps_message), Toast.LENGTH_LONG).show();
        }
    }

    private void startLoginApple() {
        String brand = SystemManager.getInstance().getBrand();
        String model = SystemManager.getInstance().getModel();
        String osVer = SystemManager.getInstance().getOSVersion();
        // Built the same way as in startOwnLogin, only formatted into the Apple login URL and
        // opened through showAppleLoginPage.
        String[] params = {SystemManager.getInstance().isPad() ? "gpad" : "gphone", SystemManager.getInstance().getIMEI(), brand, model, osVer, "", ""};
        String url = String.format(FeedApiURL.getAppleLoginUrl(), params);
        FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        fragmentManager.popBackStack();
        if (mListener != null) {
            mListener.showAppleLoginPage(url, mLoginStatusListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers with the event bus on every start and sets the flag, so the next login route
        // or onStop can unregister exactly once.
        mBusProviderRegister = true;
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A login marked as started but never marked successful is rolled back through
        // PersonalLogic when the screen stops.
        if (mIsOwnLogin && !mIsOwnLoginSuccess) {
            PersonalLogic.getInstance().logout();
        }

        if (mBusProviderRegister) {
            mBusProviderRegister = false;
            BusProvider.getInstance().unregister(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant with the Google request code opens the account picker. Any refusal shows a tip
        // asking the user to allow the permission, and the login is not retried.
        if (SystemManager.isAllPermissionGranted(grantResults)) {
            if (requestCode == REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE) {
                startLoginGoogle();
            }
        } else {
            TipsDialogFragmentV5 dialogFragmentV5 = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
            dialogFragmentV5.setMsg("請用戶核取此權限\n以利後續登入作業。");
            dialogFragmentV5.show(getChildFragmentManager(), "");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showDeBugMsg(String msg) {
    }

}
