/*
 * Shows a web page inside a dialog fragment with a header title and a back button, loading a URL
 * from the arguments with a utm query string appended. When needOTP is set, the load waits: the
 * fragment registers session2OtpReceiver with CommunicationsManager, starts a sessionKey2OTP
 * request through SyncDataLogic, and loads the page only when a broadcast with the matching ticket
 * reports END, adding the OTP value saved from an earlier SUCCEED event. MyWebChromeClient swaps
 * the web view for a full-screen custom view and back. The back button listener is set in onStart
 * and cleared in onStop, and the receiver and web view are released in onDestroyView.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.AdvancedWebView;

public class OfficialWebsiteFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "OfficialWebsiteFragment";
    private LinearLayout btnBack;
    private TextView mHeaderTitle;
    private FrameLayout mContentsLayout;
    /**
     * One shared instance, so onHideCustomView can reattach the same client and keep its myView
     * and myCallback state.
     */
    private MyWebChromeClient myWebChromeClient = new MyWebChromeClient();
    public AdvancedWebView mWebView;
    private String title;
    private String url;
    private String utmStr;
    /**
     * Starts empty, so an END event with no SUCCEED before it loads the bare url.
     */
    private String OTPString = "";
    private boolean needOTP;
    /**
     * Ticket returned by sessionKey2OTP; broadcasts carrying any other ticket are ignored.
     */
    private long session2OtpTicketId;
    private View rootLayout;
    private Handler mHandler;
    protected OnFragmentAction onFragmentAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentAction; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + "OnFragmentAction");
        }
        // Registered on attach and unregistered in onDetach, so the two calls must stay paired.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    /**
     * Arguments go into a Bundle so they survive fragment re-creation; onCreate reads them back
     * under the same keys.
     */
    public static OfficialWebsiteFragment newInstance(String title, String url , String utmStr , boolean needOTP) {
        OfficialWebsiteFragment fragment = new OfficialWebsiteFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("utmStr", utmStr);
        args.putBoolean("needOTP",needOTP);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title","");
        // Defaults when a key is missing: url is about:blank, title and utmStr are empty, and
        // needOTP is false.
        url = getArguments().getString("url","about:blank");
        utmStr = getArguments().getString("utmStr","");
        needOTP = getArguments().getBoolean("needOTP",false);
        // A leading ampersand is dropped because the load code adds its own separator, e.g. "&u=2"
        // becomes "u=2" and joins as "p?u=2".
        if(!utmStr.isEmpty() && utmStr.startsWith("&")) {
            utmStr = utmStr.substring(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Main-looper handler lets showToast be called from any thread.
        mHandler = new Handler(Looper.getMainLooper());
        rootLayout = inflater.inflate(R.layout.fragment_official_website, null);
        // Returning true consumes every touch on the root, so taps do not reach views beneath the
        // dialog.
        rootLayout.setOnTouchListener((view, motionEvent) -> true);
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView because getViews looks views up from rootLayout.
        getViews();
        init();
    }

    // 取得所有View
    private void getViews() {
        btnBack = rootLayout.findViewById(R.id.btGoBack);
        mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
        mContentsLayout = rootLayout.findViewById(R.id.official_website_layout);

        mHeaderTitle.setText(title);
        // Created in code and added to mContentsLayout, which is why onDestroyView removes it from
        // its parent before destroying it.
        mWebView = new AdvancedWebView(getActivity());
        // Long presses are consumed and disabled, so the page gets no long-press handling.
        mWebView.setOnLongClickListener(view -> true);
        mWebView.setLongClickable(false);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//啟用js
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//無緩存
        settings.setSupportZoom(true);//支援縮放
        settings.setBuiltInZoomControls(true);//顯示縮放圖標
        settings.setDisplayZoomControls(false);//不显示縮放圖標
        mWebView.setWebChromeClient(myWebChromeClient);
        settings.setPluginState(WebSettings.PluginState.ON);//啟用插件。

        mContentsLayout.addView(mWebView);
        if(needOTP){
            // The page is loaded once the OTP request has finished
            IntentFilter session2OtpFilter = new IntentFilter(RequestType.SESSION_KEY_2_OTP.toString());
            // Listens for broadcasts whose action is the SESSION_KEY_2_OTP name; onDestroyView
            // unregisters it under the same needOTP check.
            CommunicationsManager.getInstance().registerReceiver(
                    session2OtpReceiver,
                    session2OtpFilter);
            session2OtpTicketId = SyncDataLogic.getInstance().sessionKey2OTP();
            LogUtil.i(TAG,"session2OtpTicketId : " + session2OtpTicketId);
        }else {
            // Example: url "h/p?a=1" with utmStr "u=2" loads "h/p?a=1&u=2", and url "h/p" loads
            // "h/p?u=2"; an empty utmStr leaves a trailing "&" or "?".
            if (url.contains("?")) mWebView.loadUrl(url + "&" + utmStr);
            else mWebView.loadUrl(url + "?" + utmStr);
        }
    }

    /**
     * Moves full-screen content, such as video, into the web view's slot and restores the web view
     * afterwards.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View myView = null;
        private CustomViewCallback myCallback = null;

        // Replaces the web view with the custom (full-screen) view
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a custom view is already showing, the new view is not added and its callback is
            // told it was hidden.
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The custom view is appended to the web view's current parent, mContentsLayout here,
            // where the web view is the only child.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            parent.removeView(mWebView);
            parent.addView(view);
            myView = view;
            myCallback = callback;
        }

        // Puts the web view back in place of the custom view
        @Override
        public void onHideCustomView() {
            if (myView == null)
                return;

            // The callback is told once and then cleared, so a later hide does not call it again.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
            }

            ViewGroup parent = (ViewGroup) myView.getParent();
            parent.removeView(myView);
            parent.addView(mWebView);
            // Sets the same client again on the restored web view.
            mWebView.setWebChromeClient(myWebChromeClient);
            myView = null;
        }
    }

    /**
     * true installs this fragment as the back button's click handler; false clears it, so clicks
     * are only handled between onStart and onStop.
     */
    private void setListener(boolean setAction) {
        if (btnBack != null)
            btnBack.setOnClickListener(setAction ? this : null);
    }

    private void init(){

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btGoBack:
                // Pops the activity's fragment back stack; the null check skips this once the
                // fragment is no longer attached.
                if (getActivity()!= null)
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    private void showToast(String str) {
        // Posts the toast to the main thread; before onCreateView creates mHandler, nothing is
        // shown.
        if (mHandler != null)
            mHandler.post(() -> Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onDestroyView() {
        // Unregisters only when needOTP is set, because only then was the receiver registered.
        if(needOTP) {
            CommunicationsManager.getInstance().unRegisterReceiver(session2OtpReceiver);
        }
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) parent.removeView(mWebView);
            // Destroyed after removal from its parent so the layout holds no destroyed view.
            mWebView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        setListener(true);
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
    public void onStop() {
        super.onStop();
        setListener(false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles broadcasts for the sessionKey2OTP request and loads the page when the request ends.
     */
    private BroadcastReceiver session2OtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "onReceive intent : " + intent.toString());
            Bundle bundle = intent.getExtras();
            // The event kind is sent as a serializable RequestEvent.SessionKey2OTP value under
            // "event", with "message" and "ticket" beside it.
            RequestEvent.SessionKey2OTP eventType = (RequestEvent.SessionKey2OTP) bundle.getSerializable("event");
            String message = bundle.getString("message");
            long ticket = bundle.getLong("ticket");
            // Only broadcasts for this fragment's own request are acted on.
            if (session2OtpTicketId == ticket) {
                switch (eventType) {
                    case START:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP START");
                        break;
                    case END:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP END");
                        // Example: url "h/p", OTPString "abc" and utmStr "u=2" give
                        // "h/p?OTP=abc&u=2"; with no OTP the url loads without utmStr.
                        if (OTPString != null && !OTPString.isEmpty()) {
                            String newUrl;
                            if (url.contains("?")) newUrl = url + "&OTP=" + OTPString + "&" + utmStr;
                            else newUrl = url + "?OTP=" + OTPString + "&" + utmStr;
                            mWebView.loadUrl(newUrl);
                        }else{
                            mWebView.loadUrl(url);
                        }
                        break;
                    case ERROR:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP ERROR");
                        break;
                    case SUCCEED:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP SUCCEED, message: " + message);
                        // Saved for the END case, so SUCCEED must come before END for the OTP to
                        // appear in the URL.
                        OTPString = message;
                        break;
                    default:
                        LogUtil.i(TAG, "SESSION_KEY_2_OTP default");
                        break;
                }
            }
        }
    };

}
