/*
 * Hosts the sign-in screens in one container, main_layout. onCreate reads the intent extras. When
 * the location-login flag is set, it builds a login URL from device data, position and one of four
 * URL templates, and shows it in a LoginFragment. Otherwise it shows an SSOFragment, whose
 * listener callbacks swap in a LoginFragment for the chosen provider. Login results leave through
 * mLoginListener as event-bus posts. Location permission results can start the location or edu
 * login after a 2000 ms delay. The bus registration made in onCreate is undone in onDestroy,
 * guarded by isOTTORegistered.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.fragment.setting.SSOFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.ActivityCore;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.victor.loading.rotate.RotateLoading;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebLoginActivity extends BaseActivity implements OnFragmentAction{
    /**
     * Keys for the extras onCreate reads. The tpuOtp and tpuUsername keys are read with
     * getStringExtra.
     */
    public static final String BUNDLE_STRING_EXPERIENCE_BRANCHID               = "branchId";
    public static final String BUNDLE_STRING_EXPERIENCE_RUNID                  = "runId";
    public static final String BUNDLE_BOOLEAN_LBS_LOGIN                        = "lbslogin";
    public static final String BUNDLE_BOOLEAN_EDU_LOGIN                        = "edulogin";
    public static final String BUNDLE_STRING_LBS_QRCODE                        = "lbsqrcode";
    public static final String BUNDLE_BOOLEAN_TPU_LOGIN                        = "tpulogin";
    public static final String BUNDLE_BOOLEAN_TPU_OTP                          = "tpuOtp";
    public static final String BUNDLE_BOOLEAN_TPU_USERNAME                     = "tpuUsername";
    public static final String BUNDLE_STRING_TPU_REDIRECT_URI                  = "redirectUri";
    /**
     * Bound to the main looper in onCreate. SSO callbacks post their fragment swaps here, so the
     * transactions run on the UI thread.
     */
    private Handler                 mHandler;
    private RotateLoading           rotateLoading;

    /**
     * These "" defaults hold only until onCreate. getStringExtra returns null for an absent extra,
     * so branchId, runId and lbsQRCode can become null.
     */
    private String branchId  = "";
    private String runId     = "";
    private boolean isLBSLogin = false;
    private String lbsQRCode     = "";
    private boolean isEduLogin   = false;
    private boolean isTpuLogin   = false;
    private String tpuOtp        = "";
    private String tpuUsername   = "";
    private String tpuRedirectUri= "";

    //GA Tag
    public String ga_category           = "";
    /**
     * Analytics values filled only on the location-login path and passed to
     * HBApplication.setFirebaseLogEvent. ga_label is reset afterwards.
     */
    public String ga_action             = "";
    public String ga_label              = "";
    /**
     * Keeps bus registration and unregistration paired, so neither happens twice.
     */
    private boolean 	 isOTTORegistered = false;

    //login listener
    private LoginFragment.LoginStatusListener mLoginListener = new LoginFragment.LoginStatusListener() {
        // A success posts LoginStatusChangeEvent(true). A failure posts nothing. Leaving the page
        // posts NotifyLoginRefreshUIEvent.
        @Override
        public void loginSuccess() {
            BusProvider.getInstance().post(new LoginStatusChangeEvent(true));
        }
        @Override
        public void loginFail() { }
        @Override
        public void exitPage() {
            BusProvider.getInstance().post(new NotifyLoginRefreshUIEvent());
        }
    };

    //SSO Vendor click listener
    private SSOFragment.SSOEventListener mSSOEventListener = new SSOFragment.SSOEventListener() {
        // Each callback builds a LoginFragment, clears the whole back stack and adds the fragment
        // to main_layout. It then commits and runs executePendingTransactions, so the fragment is
        // attached before run() returns. All callbacks except showOwnRegisterPage do this through
        // mHandler.
        @Override
        public void showOwnLoginPage(String strURL, LoginFragment.LoginStatusListener loginStatusListener) {
             WebLoginActivity.this.mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     LoginFragment loginFrag = LoginFragment.createToOther(strURL, true);
                     // Only the own-login, CHT and SMS pages turn on the cookie notice.
                     loginFrag.setShowCookieNotified(true);
                     loginFrag.setLoginStatusListener(loginStatusListener);

                     FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                     FragmentTransaction ft = fm.beginTransaction();
                     // The pop removes entries pushed by addFragment. Because ft uses add rather
                     // than replace, a fragment added without the back stack, such as the
                     // SSOFragment from onCreate, stays in main_layout beneath the new one.
                     WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                     ft.add(R.id.main_layout, loginFrag);
                     ft.commit();
                     // Makes the commit take effect now instead of on a later loop pass.
                     WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                 }
             });
        }

        @Override
        public void showWebPage(String strURL, LoginFragment.LoginStatusListener loginStatusListener) {
            WebLoginActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {

                    LoginFragment loginFrag = LoginFragment.createToOther(strURL);
                    loginFrag.setLoginStatusListener(loginStatusListener);

                    FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.add(R.id.main_layout, loginFrag);
                    ft.commit();
                    WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showWeiboLoginPage(LoginFragment.LoginStatusListener loginStatusListener) {
            WebLoginActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                        LoginFragment loginFrag = LoginFragment.create(true);
                        loginFrag.setLoginStatusListener(loginStatusListener);

                        FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ft.add(R.id.main_layout, loginFrag);
                        ft.commit();
                        WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showOwnRegisterPage(String strURL, LoginFragment.LoginStatusListener loginStatusListener) {
            // Unlike the other callbacks, this runs directly on the caller's thread rather than
            // through mHandler, so the caller must already be on the UI thread.
            LoginFragment loginFrag = LoginFragment.createToOther(strURL);
            loginFrag.setLoginStatusListener(loginStatusListener);

            FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.add(R.id.main_layout, loginFrag);
            ft.commit();
            WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
        }

        @Override
        public void showCHTLoginPage(LoginFragment.LoginStatusListener loginStatusListener) {
            WebLoginActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment loginFrag2 = LoginFragment.createCHTLogin(false);
                    loginFrag2.setShowCookieNotified(true);
                    loginFrag2.setLoginStatusListener(loginStatusListener);
                    FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.add(R.id.main_layout, loginFrag2);
                    ft.commit();
                    WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showCHTSMSLoginPage(LoginFragment.LoginStatusListener loginStatusListener) {
            WebLoginActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment loginFrag2 = LoginFragment.createSMSLogin(true);
                    loginFrag2.setShowCookieNotified(true);
                    loginFrag2.setLoginStatusListener(loginStatusListener);
                    FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.add(R.id.main_layout, loginFrag2);
                    ft.commit();
                    WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showAppleLoginPage(String strURL, LoginFragment.LoginStatusListener loginStatusListener) {
            WebLoginActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {

                                    // The same steps as showWebPage, with the URL supplied by the
                                    // caller.
                                    LoginFragment loginFrag = LoginFragment.createToOther(strURL);
                                    loginFrag.setLoginStatusListener(loginStatusListener);

                                    FragmentManager fm = WebLoginActivity.this.getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    WebLoginActivity.this.getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    ft.add(R.id.main_layout, loginFrag);
                                    ft.commit();
                                    WebLoginActivity.this.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {

        // Only on API 26 exactly, and only for a translucent or floating window, the orientation
        // is fixed before super.onCreate. setRequestedOrientation below skips requests under the
        // same condition.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            if (ActivityCore.isTranslucentOrFloating(this)){
                ActivityCore.fixOrientation(this);
            }
        }

        // Set before super.onCreate. The setTheme override below keeps this style only when
        // isPad() is true; on other devices it applies Theme_NoTitleBar instead.
        if (SystemManager.getInstance().isASUS_CZ1000()) {
            this.setTheme(R.style.DPTextTheme);
        }

        super.onCreate(bundle);

        //Screen capture off/on setting
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            // FLAG_SECURE blocks screenshots and screen recording of this window unless the
            // screen-capture preference is on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        
		// Keeps autofill out of the whole window, including every view inside the login pages.
		getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        
        Intent intent = this.getIntent();
        if (intent != null) {
			branchId  = intent.getStringExtra(BUNDLE_STRING_EXPERIENCE_BRANCHID);
			runId     = intent.getStringExtra(BUNDLE_STRING_EXPERIENCE_RUNID);			
			isLBSLogin= intent.getBooleanExtra(BUNDLE_BOOLEAN_LBS_LOGIN, false);
			isEduLogin= intent.getBooleanExtra(BUNDLE_BOOLEAN_EDU_LOGIN, false);
			lbsQRCode = intent.getStringExtra(BUNDLE_STRING_LBS_QRCODE);
            isTpuLogin = intent.getBooleanExtra(BUNDLE_BOOLEAN_TPU_LOGIN, false);
            if (isTpuLogin) {
                // Read only when the tpulogin flag is set; otherwise these stay "".
                tpuOtp      = intent.getStringExtra(BUNDLE_BOOLEAN_TPU_OTP);
                tpuUsername = intent.getStringExtra(BUNDLE_BOOLEAN_TPU_USERNAME);
                if (tpuUsername == null || tpuUsername.isEmpty()) {
                    // A missing or empty username falls back to LoginFragment.UUID.
                    tpuUsername = LoginFragment.UUID;
                }
                // URLEncoder.encode(String, Charset) exists only from API 33. Older devices use the
                // charset-name form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Encoded once here and later inserted into the URL as it is. For example, "a
                    // b" becomes "a+b".
                    tpuUsername   = URLEncoder.encode(tpuUsername, StandardCharsets.UTF_8);
                } else {
                    try {
                        tpuUsername = URLEncoder.encode(tpuUsername, StandardCharsets.UTF_8.name());
                    } catch (java.io.UnsupportedEncodingException e) {
                        // UTF-8 is always supported
                    }
                }
                tpuRedirectUri = intent.getStringExtra(BUNDLE_STRING_TPU_REDIRECT_URI);
            }
        }
		
        // Must exist before any SSO callback posts to it.
        this.mHandler = new Handler(Looper.getMainLooper());
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );

        // set content view
        LinearLayout content = new LinearLayout(this);
        // content wraps the inflated layout so that it fills the parent. On the device that
        // isASUS_CZ1000() detects, a separate layout is set and content goes unused.
        content.addView(View.inflate(this, R.layout.activity_login_dialog, null), params);

		if (SystemManager.getInstance().isASUS_CZ1000()) {
			setContentView(R.layout.activity_login_dialog_cz1000);
		} else {
			setContentView(content);
		}
        // Taken from whichever layout was set, and used only in the permission callbacks.
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);

        FragmentManager fm       = this.getSupportFragmentManager();
        FragmentTransaction ft   = fm.beginTransaction();
        // Clears any back stack before the first fragment is added.
        this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if(isLBSLogin) {
            //GA Tag
            ga_category = this.getString(R.string.category_lbs);
            ga_action = this.getString(R.string.action_lbs_login);
            // showLocation may return null. Then ABC stays "" and ga_label is left as it was.
            Location location = LocationUtil.getInstance().showLocation();
            String ABC = "";
            if(location != null){
                // The URL gets "latitude,longitude", while the analytics label gets the reverse.
                // For example, 25.03 and 121.56 give "25.03,121.56" and "121.56,25.03".
                ABC = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                ga_label = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
            }

            String strMobileCPU   = SystemManager.getInstance().getBrand();
            String strMobileType  = SystemManager.getInstance().getModel();
            String strMobileOSVer = SystemManager.getInstance().getOSVersion();

            String url = "";
            // Templates are tried in this order: a non-empty QR code, then edu, then tpu, then
            // web. String.format fills them by position, so each template's placeholders must
            // match the arguments given here.
            if (lbsQRCode != null && lbsQRCode.length() > 0) {
                url  = String.format(FeedApiURL.GetLBSLoginFromQrcode()
                                , LoginFragment.DEVICE
								, LoginFragment.UUID
								, strMobileCPU
                                , strMobileType
                                , strMobileOSVer
                                , ABC
                                , lbsQRCode);
            } else if (isEduLogin) {
                url = String.format(FeedApiURL.GetLBSLoginFromEdu(), LoginFragment.DEVICE
                        , LoginFragment.UUID
                        , strMobileCPU
                        , strMobileType
                        , strMobileOSVer
						, ABC);
            } else if (isTpuLogin) {
                String tpuPosition = ABC;
                // Only the tpu URL replaces a missing position with "0,0". The other templates
                // receive "".
                if (tpuPosition.length() == 0) {
                    tpuPosition = "0,0";
                }
                url = String.format(FeedApiURL.GetLBSLoginFromTpu(), LoginFragment.DEVICE
                        , LoginFragment.UUID
                        , strMobileCPU
                        , strMobileType
                        , strMobileOSVer
                        , tpuPosition
                        , tpuOtp
                        , tpuUsername
                );
            }  else {
                url = String.format(FeedApiURL.GetLBSLoginFromWeb(), LoginFragment.DEVICE
                        , LoginFragment.UUID
                        , strMobileCPU
                        , strMobileType
                        , strMobileOSVer
                        , ABC);
            }

            if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                // Added only when the device reports a camera feature.
                url += "&mobile_cam=1";
            }

            url += "&App=" + getString(R.string.app_webview_scheme_txt);
            // substring(1) drops the first character of the version text. An empty resource would
            // throw StringIndexOutOfBoundsException.
            url += "&appver=" + getString(R.string.current_app_version_txt).substring(1);

            LoginFragment f;
            // The fragment type is chosen by the flags, not by the URL branch taken. An edu login
            // that has a QR code therefore sends the QR URL to createToEDU. tpuRedirectUri is ""
            // unless tpulogin is set, and null if its extra is absent.
            if(isEduLogin || isTpuLogin){
                f = LoginFragment.createToEDU(url, tpuRedirectUri);
            }else {
                f = LoginFragment.createToOther(url);
            }
            f.setLoginStatusListener(mLoginListener);
            ft.add(R.id.main_layout, f);

            //firebase
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label,"");

            //firebase2
            if(lbsQRCode != null && lbsQRCode.length() > 0){
                // A second event is logged, for QR-code logins only, with the raw code as its
                // label.
                ga_category = this.getString(R.string.category_lbs_qrcode);
                ga_action = this.getString(R.string.action_lbs_qrcode_login);
                ga_label = lbsQRCode;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label,"");
            }

            // Only the label is cleared. ga_category and ga_action keep the last values set.
            ga_label = "";  //reset
        } else {
            // Non-location path: the SSOFragment gets the branch and run ids, which may be null,
            // and both listeners.
            SSOFragment f = new SSOFragment();
            f.setBranchID(this.branchId);
            f.setRunID(this.runId);
            f.setListener(mSSOEventListener);
            f.setLoginStatusListener(mLoginListener);
            ft.add(R.id.main_layout, f);
        }

        // One commit serves both paths. executePendingTransactions attaches the fragment before
        // the bus registration below.
        ft.commit();
        this.getSupportFragmentManager().executePendingTransactions();

        //OTTO
        if(!isOTTORegistered) {
            // The flag is set before registering, so later checks see it.
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's extras are not read, and getIntent() still returns the old intent, so
        // the fragment built in onCreate stays.
        super.onNewIntent(intent);
    }

    //Ignore Android Orientation request exception
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The same API 26 translucent-window condition as in onCreate. Such requests are dropped
        // instead of passed to the platform.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && ActivityCore.isTranslucentOrFloating(this)) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onDestroy() {
        //OTTO
        if(isOTTORegistered) {
            isOTTORegistered = false;
            // Unregistered before super.onDestroy, so no bus events reach a destroyed activity.
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void addFragment(Fragment f, int... anim) {
        // Replaces whatever main_layout holds and pushes the change onto the back stack, so Back
        // returns to the previous fragment. The anim arguments are ignored.
        FragmentManager fm       = this.getSupportFragmentManager();
        FragmentTransaction ft   = fm.beginTransaction();

        ft.replace(R.id.main_layout, f);
        ft.addToBackStack(null);
        ft.commit();
        this.getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setTheme(int resid) {

        // Only when isPad() is true is the requested theme kept. Every other device gets
        // Theme_NoTitleBar, whatever resid is.
        boolean makeFullScreen = SystemManager.getInstance().isPad();
        if (makeFullScreen){
            super.setTheme(resid);
        }else {
            super.setTheme(android.R.style.Theme_NoTitleBar);
        }

    }

    @Override
    public void login() { /* do nothing*/ }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Any denied permission goes straight to super. When all are granted, the location service
        // starts before the request code is checked.
        if (SystemManager.isAllPermissionGranted(grantResults)) {
            LocationUtil.getInstance().startLocationService(this);

            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
                LocationUtil.getInstance().showLocation();
            }else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
                rotateLoading.start();
                // The activity finishes right away. The delayed task still runs on the main looper
                // and passes this finishing activity to doLBSLogin.
                finish();

                // start the LBS login after a short delay
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs about 2000 ms after finish(). It stops the spinner and then starts
                        // the location login with an empty argument.
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(WebLoginActivity.this,"");
                    }
                },2000);

            }else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
                rotateLoading.start();
                finish();

                // start the EDU login after a short delay
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        // Same timing as the location button: about 2000 ms after finish(), it
                        // starts the edu login.
                        BookShelfLogic.getInstance().doEduLogin(WebLoginActivity.this);
                    }
                },2000);
            }else{
                // Request codes not handled above, including those for granted permissions, go to
                // the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
