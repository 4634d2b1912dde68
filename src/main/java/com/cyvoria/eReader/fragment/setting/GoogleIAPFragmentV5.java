/*
 * Runs a purchase page for two reading packages, normal and fiction, through Google Play Billing;
 * the bottom banner switches between them. Once the GET_ACCOUNTS permission is granted and a
 * Google account is present, the page asks the server for its charge list over the Otto bus, then
 * asks Play which of those item IDs exist as subscriptions or as one-time items. The matches are
 * merged, then drawn as the product list for the current package. A tap on a product runs the
 * purchased, locked and rented checks, connects to Play and opens the billing sheet; the result
 * comes back through onPurchasesUpdated. One-time items are consumed first, then every token is
 * queued in UserPreferencesManager and sent to the server, with onSendIapReceipt walking that
 * queue. The update button rebuilds the queue from Play purchase history so receipts can be sent
 * again.
 */
package com.cyvoria.eReader.fragment.setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.IapProductListAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.IapProductItem;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetIapInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSendIapReceipt;
import com.google.android.gms.common.AccountPicker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the Play purchase listener itself, so every BillingClient built here reports purchases
 * to onPurchasesUpdated.
 */
public class GoogleIAPFragmentV5 extends BaseDialogFragment implements
        View.OnClickListener,
        PurchasesUpdatedListener {

    private static final String TAG = "GoogleIAPFragmentV5";
    /**
     * Request codes shared by permission requests and the account picker; INIT leads to init(),
     * while GET_LIST and BUY lead on to loginGoogle.
     */
    private final int REQUEST_CODE_LOGIN_GOOGLE_INIT = 0;
    private final int REQUEST_CODE_LOGIN_GOOGLE_GET_LIST = 1;
    private final int REQUEST_CODE_LOGIN_GOOGLE_BUY = 2;
    /**
     * Main-looper handler; billing and bus callbacks post through it so that view and toast work
     * runs on the UI thread.
     */
    private Handler mHandler;
    private View rootLayout;
    private IapProductListAdapter mAdapter;
    private LinearLayout btnBack;
    private View btnMore;
    private View introViewTitle1, introViewTitle2, introViewTitle3, introViewTitle4;
    private View introViewContents1, introViewContents2;
    private ImageView introArrow1, introArrow2;
    private ImageView bottomBanner;
    private TextView introTextTitle1, introTextContents1, introTextContents2;
    private TextView introBtnGoogle, introBtnUpdate;
    private TextView mHeaderTitle;
    private ImageView introUpdateLoadingView;
    private ImageView mListLoadingView;
    private ListView mListView;
    /**
     * Rebuilt by both checkProductIsExists and startIap, so later calls use whichever client was
     * built last; it stays null until the product list has loaded.
     */
    private BillingClient mBillingClient;
    /**
     * Selects which package the page shows; the code maps NORMAL_PKG to "PKG_10001" and
     * FICTION_PKG to "PKG_10058" in several places.
     */
    enum PACKAGE {
        NORMAL_PKG,
        FICTION_PKG
    }

    private PACKAGE mPackage = PACKAGE.NORMAL_PKG;
    private ServerIapInfo.IapInfoData mInfoData;
    /**
     * Set to "subs" or "inapp" just before a purchase, read in onPurchasesUpdated to choose the
     * path, and reset to "" after each update or failed lookup.
     */
    private String BuyingType = "";

    /**
     * Package IDs whose one-time purchase was consumed while this fragment instance lived;
     * onItemClick uses it to refuse a second INAPP purchase.
     */
    private List<String> inappPurchasedPkgList = new ArrayList<>();

    /**
     * Product tap handler: refuses already bought, locked or rented packages with a toast, and
     * otherwise starts the purchase or first asks for a Google login.
     */
    private IapProductListAdapter.IapProductListAdapterListener mIapListener = new IapProductListAdapter.IapProductListAdapterListener() {
        @Override
        public void onItemClick(String pkgId, String itemId, String type) {
            // The package is taken from mPackage, not from the pkgId argument, so the checks
            // always apply to the package on screen.
            String selectedPkgId = "";
            String[] iapLockedPkg = UserPreferencesManager.getInstance().getIapLockedPkg();
            if (mPackage == PACKAGE.NORMAL_PKG) {
                selectedPkgId = "PKG_10001";
            } else {
                selectedPkgId = "PKG_10058";
            }

            // This check applies only to one-time items; a subscription tap skips it.
            if (type.equalsIgnoreCase("INAPP") &&
                inappPurchasedPkgList.size() > 0) {
                for (String e : inappPurchasedPkgList) {
                    if (e.equalsIgnoreCase(selectedPkgId)) {
                        if (e.equalsIgnoreCase("PKG_10001")) {
                            showToast(getString(R.string.iap_error_msg_is_bought_default_pkg));
                        } else if (e.equalsIgnoreCase("PKG_10058")) {
                            showToast(getString(R.string.iap_error_msg_is_bought_fiction_pkg));
                        }
                        return;
                    }
                }
            }
            // A package is locked by syncDataToServer after a purchase; while locked, a new
            // purchase is refused unless the package is also rented, in which case the lock is
            // removed.
            if (iapLockedPkg != null && iapLockedPkg.length > 0) {
                boolean isLocked = false;
                for (String e : iapLockedPkg) {
                    if (e.equals(selectedPkgId)) {
                        isLocked = true;
                        break;
                    }
                }
                if (isLocked) {
                    if (isRented()) {
                        UserPreferencesManager.getInstance().delIapLockedPkg(selectedPkgId);
                    } else {
                        showToast(getString(R.string.iap_error_msg_is_locked));
                        return;
                    }
                }
            }

            // Rented still stops here: for a locked, rented package the lock is removed above, and
            // then this check shows the rent message and returns.
            if (itemId == null || isRented()) {
                showToast(getString((mPackage == PACKAGE.NORMAL_PKG) ?
                        R.string.iap_error_msg_is_rent_default_pkg :
                        R.string.iap_error_msg_is_rent_fiction_pkg));
                return;
            }

            // Buying needs a Google account on the device; otherwise the login dialog uses BUY,
            // and the flow continues through the permission request and the account picker.
            if (isLoginGoogle()) {
                startIap(itemId, type);
            } else {
                showLoginTipsDialog(REQUEST_CODE_LOGIN_GOOGLE_BUY);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // Inflating with a null parent drops the XML root's layout params, so the layout below is
        // given MATCH_PARENT explicitly.
        rootLayout = inflater.inflate(R.layout.fragment_google_iap_v5, null);
        // Consuming every touch keeps taps from reaching the views beneath this page.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ConstraintLayout layout = rootLayout.findViewById(R.id.layout);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        getViews();
        setListener(true);
        // Sets the banner and intro texts; setProList returns early here because mInfoData is
        // still null.
        changePackeg(PACKAGE.NORMAL_PKG);
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without the permission, init waits for onRequestPermissionsResult with the INIT code,
        // and the delayed expand below is skipped on that path.
        if (!isGrantedPermission(Manifest.permission.GET_ACCOUNTS)) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_LOGIN_GOOGLE_INIT);
            return;
        }

        init();

        // Expands section 2 again half a second after setup.
        mHandler.postDelayed(() -> {
            setContentsShown(2, true);
        }, 500);
    }

    /**
     * With a Google account, shows the list spinner and requests charges from the server; the
     * reply arrives in onGetIapInfo.
     */
    private void init() {
        if (isLoginGoogle()) {
            setListLoadingView(true);
            SyncDataLogic.getInstance().getIapInfo();
        } else {
            showLoginTipsDialog(REQUEST_CODE_LOGIN_GOOGLE_GET_LIST);
        }
    }

    /**
     * Otto subscriber, called only while registered between onResume and onPause; the spinner is
     * hidden on both success and failure.
     */
    @Subscribe
    public void onGetIapInfo(RequestEventGetIapInfo event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.type == RequestEventGetIapInfo.EventType.SUCCESS) {
                    initData(event.infoData);
                } else {
                    showToast(getString(R.string.iap_error_msg_get_product_fail));
                }
                setListLoadingView(false);
            }
        });
    }

    /**
     * An empty or null charge list returns silently, so the product list stays empty with no error
     * toast; otherwise the charges are sorted by their natural ordering before Play is queried.
     */
    private void initData(ServerIapInfo.IapInfoData info) {
        if (info.getCharges() == null ||
            info.getCharges().size() == 0) {
            return;
        }
        mInfoData = info;
        Collections.sort(mInfoData.getCharges());
        checkProductIsExists();
    }

    /**
     * Turns the current package's charges into adapter items, creating the adapter on the first
     * call and resetting its data afterwards; a null charge list leaves the list untouched.
     */
    private void setProList() {
        List<ServerIapInfo.IapInfoData.IapCharge> charges = getChargesData();
        if (charges == null) return;

        ArrayList<IapProductItem> dataList = new ArrayList<>();
        for (int i = 0; i < charges.size(); i++) {
            IapProductItem item = new IapProductItem();
            ServerIapInfo.IapInfoData.IapCharge chargesItem = charges.get(i);
            item.id = chargesItem.getId();
            item.iap_item_id = chargesItem.getIap_item_id();
            item.name = chargesItem.getName();
            item.subtitle = chargesItem.getSubtitle();
            item.price = chargesItem.getPrice();
            item.type = chargesItem.getType();
            item.currency_code = chargesItem.getCurrency_code();
            dataList.add(item);
        }

        if (mAdapter == null) {
            mAdapter = new IapProductListAdapter(getActivity(), dataList, mIapListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.resetData(dataList);
        }
    }

    /**
     * A package counts as rented when its ID is a key of the user's rent packages, but for the
     * normal package a 7-day evaluation user is not treated as rented. Example: the normal package
     * is in the rent map and the user is in evaluation, so this returns false and the purchase may
     * go ahead.
     */
    private boolean isRented() {
        boolean is_rented = false;
        String pkgId = (mPackage == PACKAGE.NORMAL_PKG) ? "PKG_10001" : "PKG_10058";
        for (String key : BookShelfLogic.getInstance().getUserRentPackages().keySet()) {
            if (key.equals(pkgId)) {
                is_rented = true;
                if (mPackage == PACKAGE.NORMAL_PKG) {
                    is_rented = !PersonalLogic.getInstance().is7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser());
                }
                break;
            }
        }
        return is_rented;
    }

    /**
     * Finds the IapPackage whose ID equals the iap_pkg_id of the first charge for the current
     * package; it returns null when there is no info, no charge or no match.
     */
    private ServerIapInfo.IapInfoData.IapPackage getPackageData() {
        if (mInfoData == null) {
            return null;
        }
        List<ServerIapInfo.IapInfoData.IapCharge> charges = getChargesData();
        if (charges == null ) {
            return null;
        }
        if (charges.size() == 0) {
            return null;
        }
        // Only the first charge's iap_pkg_id decides the match.
        String pkgId = charges.get(0).getIap_pkg_id();
        for (int i = 0; i < mInfoData.getPackages().size(); i++) {
            ServerIapInfo.IapInfoData.IapPackage pkg = mInfoData.getPackages().get(i);
            if (pkg.getId().equals(pkgId)) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * Filters all charges down to those whose pkg_id matches mPackage; it returns null when no
     * charges are loaded, and an empty list when none match.
     */
    private List<ServerIapInfo.IapInfoData.IapCharge> getChargesData() {
        if (mInfoData == null || mInfoData.getCharges() == null) {
            return null;
        }
        if (mInfoData.getCharges().size() == 0) {
            return null;
        }
        List<ServerIapInfo.IapInfoData.IapCharge> retData = new ArrayList<>();
        for (int i = 0; i < mInfoData.getCharges().size(); i++) {
            ServerIapInfo.IapInfoData.IapCharge charge =  mInfoData.getCharges().get(i);
            if (mPackage == PACKAGE.NORMAL_PKG && charge.getPkg_id().equals("PKG_10001")) {
                retData.add(charge);
            } else if (mPackage == PACKAGE.FICTION_PKG && charge.getPkg_id().equals("PKG_10058")) {
                retData.add(charge);
            }
        }
        return retData;
    }

    private boolean isGrantedPermission(String permission) {
        return ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Logged in means at least one account of type "com.google" is visible through AccountManager.
     */
    private boolean isLoginGoogle() {
        AccountManager manager = AccountManager.get(getActivity());
        Account[] accountArray = manager.getAccountsByType("com.google");
        return accountArray.length > 0;
    }

    /**
     * Posted to the main thread; the login button asks for GET_ACCOUNTS again with the caller's
     * code, so the flow resumes in onRequestPermissionsResult.
     */
    private void showLoginTipsDialog(int requestCode) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    dialogFragment.setTitle(getString(R.string.iap_error_msg_un_login_google));
                    dialogFragment.setLeftButton(getString(R.string.iap_dialog_btn_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                        }
                    });
                    dialogFragment.setRightButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                        }
                    });
                    dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // INIT loads the list right away, while GET_LIST and BUY first open the account picker; a
        // refusal only shows a toast asking for the permission.
        if (SystemManager.isAllPermissionGranted(grantResults)) {
            if (requestCode == REQUEST_CODE_LOGIN_GOOGLE_INIT) {
                init();
            } else if (requestCode == REQUEST_CODE_LOGIN_GOOGLE_GET_LIST ||
                        requestCode == REQUEST_CODE_LOGIN_GOOGLE_BUY) {
                loginGoogle(requestCode);
            }
        } else {
            showToast("請用戶核取此權限\n以利後續登入作業。");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loginGoogle(int requestCode) {
        // Opens the platform chooser limited to Google accounts, with no preselected account; the
        // result comes back in onActivityResult under the same request code.
        Intent credentialPickerIntent =
                AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"},
                        false, null, null,
                        null, null);
        startActivityForResult(credentialPickerIntent, requestCode);
    }

    /**
     * Only GET_LIST reloads the product list, and only if an account exists after the picker
     * closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN_GOOGLE_GET_LIST) {
            if (resultCode == Activity.RESULT_OK && isLoginGoogle()) {
                setListLoadingView(true);
                SyncDataLogic.getInstance().getIapInfo();
            }
        }
    }

    /**
     * Connects a fresh billing client and, once connected, sends every charge's item ID to Play
     * twice, once as SUBS and once as INAPP. Each reply is handled by its own callback below, so
     * charges that Play knows under neither type never reach allList. Disconnection is not
     * handled.
     */
    private void checkProductIsExists() {
        if (mInfoData == null || mInfoData.getCharges() == null) {
            return;
        }
        if (mInfoData.getCharges().size() == 0) {
            return;
        }
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    for (int i = 0; i < mInfoData.getCharges().size(); i++) {
                        skuList.add(mInfoData.getCharges().get(i).getIap_item_id());
                    }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS); // 訂閱檢查
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    onSkuDetailsResponseForSUBS(billingResult, skuDetailsList);
                                }
                            });

                    skuList = new ArrayList<>();
                    for (int i = 0; i < mInfoData.getCharges().size(); i++) {
                        skuList.add(mInfoData.getCharges().get(i).getIap_item_id());
                    }
                    params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP); // 租借檢查
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    onSkuDetailsResponseForINAPP(billingResult, skuDetailsList);
                                }
                            });
                } else {
                    showToast(getString(R.string.iap_error_msg_connect_google_fail));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Accumulators shared by the two SKU callbacks: subsList and inappList collect matched
     * charges, and allList is their merged, deduplicated union that later replaces the charge
     * list.
     */
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> subsList = new ArrayList<>();
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> inappList = new ArrayList<>();
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> allList = new ArrayList<>();
    /**
     * For each charge whose item ID matches a SUBS SKU (case-insensitive), it copies in Play's
     * type, currency and price string, then merges, and after 500 ms swaps allList in as the
     * charges and redraws. An error or empty reply changes nothing.
     */
    private void onSkuDetailsResponseForSUBS(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) &&
                (skuDetailsList != null && skuDetailsList.size() != 0)) {
            int i;
            for (i = 0; i < mInfoData.getCharges().size(); i++) {
                ServerIapInfo.IapInfoData.IapCharge charge =  mInfoData.getCharges().get(i);
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equalsIgnoreCase(charge.getIap_item_id())) {
                        charge.setType("SUBS");
                        charge.setCurrency_code(skuDetails.getPriceCurrencyCode());
                        charge.setPrice(skuDetails.getPrice());
                        subsList.add(charge);
                    }
                }
            }

            updateData();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInfoData.setCharges(allList);
                    changePackeg(mPackage);
                }
            }, 500);
        }
    }
    /**
     * The same matching for one-time items, marked "INAPP"; its redraw waits 1000 ms instead of
     * 500 ms.
     */
    private void onSkuDetailsResponseForINAPP(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) &&
                (skuDetailsList != null && skuDetailsList.size() != 0)) {
            int i;
            for (i = 0; i < mInfoData.getCharges().size(); i++) {
                ServerIapInfo.IapInfoData.IapCharge charge =  mInfoData.getCharges().get(i);
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equalsIgnoreCase(charge.getIap_item_id())) {
                        charge.setType("INAPP");
                        charge.setCurrency_code(skuDetails.getPriceCurrencyCode());
                        charge.setPrice(skuDetails.getPrice());
                        inappList.add(charge);
                    }
                }
            }

            updateData();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInfoData.setCharges(allList);
                    changePackeg(mPackage);
                }
            }, 1000);
        }
    }

    /**
     * Synchronized because both SKU callbacks call it. Each call appends both lists, then keeps
     * only the first entry per item ID. Example: after SUBS with A, allList is [A]; INAPP with B
     * appends [A] and [B], giving [A, A, B], which becomes [A, B].
     */
    private synchronized void updateData() {
        if (subsList != null && subsList.size() > 0)
            allList.addAll(subsList);
        if (inappList != null && inappList.size() > 0)
            allList.addAll(inappList);

        if (allList.size() > 1) {
            for (int i = 0; i < allList.size(); i++) {
                // Scanning j downward means each removal shifts only entries already compared.
                for (int j = allList.size() - 1; j > i; j--) {
                    if (allList.get(i).getIap_item_id().equalsIgnoreCase(allList.get(j).getIap_item_id())) {
                        allList.remove(j);
                    }
                }
            }
        }
    }

    /**
     * Each purchase gets its own billing client; the SKU lookup starts only after the connection
     * reports OK.
     */
    private void startIap(String itemId, String type) {
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    getIapSkuList(itemId, type);
                } else {
                    showToast(getString(R.string.iap_error_msg_connect_google_fail));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Looks up the single SKU under the tapped type, where any type other than "SUBS" is treated
     * as INAPP, and records BuyingType for onPurchasesUpdated; the first returned detail is used.
     */
    private void getIapSkuList(String itemId, String type) {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(itemId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        if (type.equalsIgnoreCase("SUBS")) {
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            BuyingType = "subs";
        } else {
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            BuyingType = "inapp";
        }
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                        && skuDetailsList.size() != 0) {
                    launchBillingFlow(skuDetailsList.get(0));
                } else {
                    showToast(getString(R.string.iap_error_msg_get_product_fail));
                    BuyingType = "";
                }
            }
        });
    }

    /**
     * Opens Play's purchase sheet for that SKU; the outcome arrives in onPurchasesUpdated because
     * this fragment is the client's listener.
     */
    private void launchBillingFlow(SkuDetails skuDetails) {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            BuyingType = "";
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(getActivity(), flowParams);
    }

    /**
     * Only an OK result with at least one purchase acts; cancellations and errors just reset
     * BuyingType with no message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // 購買成功
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            if (BuyingType.equalsIgnoreCase("subs")) {
                // 理論上沒有複數購買成功的可能，索性直接取第一個
                Purchase purchase = list.get(0);
                syncDataToServer(purchase.getSkus().get(0), purchase.getPurchaseToken());
            } else {
                handlePurchase(list.get(0));
            }
        }
        BuyingType = "";
    }

    // 消耗已購買的項目，再將票據送往伺服器
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            final String sku = purchase.getSkus().get(0); // 每次購買就只有有一個
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            mBillingClient.consumeAsync(consumeParams,  (billingResult, purchaseToken) -> {
                        inappPurchasedPkgList.add((mPackage == PACKAGE.NORMAL_PKG) ? "PKG_10001" : "PKG_10058");
                        syncDataToServer(sku, purchaseToken);
                    });
        }
    }

    /**
     * Stores the token in the persistent unsent queue, locks the current package against buying
     * again, and starts sending from index 0; replies come to onSendIapReceipt.
     */
    private void syncDataToServer(String itemId, String token) {
        IapUnSendData item = new IapUnSendData(itemId, token);
        UserPreferencesManager.getInstance().addUnSendIapToken(item);
        UserPreferencesManager.getInstance().addIapLockedPkg((mPackage == PACKAGE.FICTION_PKG) ? "PKG_10058" : "PKG_10001");
        SyncDataLogic.getInstance().sendIapReceipt(0);
    }

    /**
     * On success, it removes the sent entry and sends the next one from index 0. On failure, the
     * failed entry stays queued and sending moves to the entry after it. Example: in queue [X, Y,
     * Z], X fails at position 0, so index 1 (Y) is sent next; if Z fails at position 2, then 3 is
     * not below 3 and the spinner stops.
     */
    @Subscribe
    public void onSendIapReceipt(RequestEventSendIapReceipt event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (event.type == RequestEventSendIapReceipt.EventType.SUCCESS && event.data != null) {
                        UserPreferencesManager.getInstance().delUnSendIapToken(event.data);
                        if (!SyncDataLogic.getInstance().sendIapReceipt(0)) { // <== false 表示進行最後一次同步
                            SyncDataLogic.getInstance().syncBookList(false); // 同步書單
                            showToast(getString(R.string.iap_msg_success));
                            setUpdateLoadingView(false);
                        }
                    } else {
                        ///////////////////  票據錯誤   ///////////////////
                        if (event.data != null && event.data.errorMsg != null && event.data.errorMsg.length() > 0) {
                            showToast(event.data.errorMsg);
                        } else {
                            showToast(getString(R.string.iap_error_msg_send_order_fail));
                        }

                        List<IapUnSendData> unSendList = UserPreferencesManager.getInstance().getUnSendIapTokenList();
                        // A queue of one entry, or a failure with no data, has nothing further to
                        // try, so only the spinner is stopped.
                        if (event.data != null && unSendList != null && unSendList.size() > 1) {
                            int position = IapUnSendData.GetDataPosition(event.data, unSendList);
                            if (position >= 0 && (position + 1) < unSendList.size()) {
                                SyncDataLogic.getInstance().sendIapReceipt(((position + 1)));
                            } else {
                                setUpdateLoadingView(false);
                            }
                        } else {
                            setUpdateLoadingView(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs the client built while loading products; it then reads SUBS history and, after that,
     * INAPP history, showing the update spinner meanwhile.
     */
    private void getIapHistory() {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            return;
        }
        setUpdateLoadingView(true);
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                onPurchaseHistoryResponseForSUBS(billingResult, purchasesList);
            }
        });
    }
    /**
     * A non-empty SUBS history replaces the unsent queue with one entry per record, using its
     * first SKU and token, and starts sending; the INAPP query runs whatever this result was.
     */
    private void onPurchaseHistoryResponseForSUBS(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) &&
                purchasesList != null && purchasesList.size() > 0) {
            UserPreferencesManager.getInstance().clearUnSendIapToken();
            for (PurchaseHistoryRecord item : purchasesList) {
                IapUnSendData data = new IapUnSendData(item.getSkus().get(0), item.getPurchaseToken());
                UserPreferencesManager.getInstance().addUnSendIapToken(data);
            }
            SyncDataLogic.getInstance().sendIapReceipt(0);
        }
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                onPurchaseHistoryResponseForINAPP(billingResult, purchasesList);
            }
        });
    }
    /**
     * A non-empty INAPP history rebuilds the queue and sends it, so onSendIapReceipt ends the
     * spinner; with nothing found, the spinner stops here.
     */
    private void onPurchaseHistoryResponseForINAPP(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) &&
                purchasesList != null && purchasesList.size() > 0) {
            UserPreferencesManager.getInstance().clearUnSendIapToken();
            for (PurchaseHistoryRecord item : purchasesList) {
                IapUnSendData data = new IapUnSendData(item.getSkus().get(0), item.getPurchaseToken());
                UserPreferencesManager.getInstance().addUnSendIapToken(data);
            }
            SyncDataLogic.getInstance().sendIapReceipt(0);
        } else {
            setUpdateLoadingView(false);
        }
    }

    /**
     * Binds every view used by the page, sets the title, and hides the back button on pads except
     * for the one device type SystemManager exempts.
     */
    private void getViews() {
        mHeaderTitle = ((TextView) rootLayout.findViewById(R.id.fragment_header_title));
        btnBack = ((LinearLayout) rootLayout.findViewById(R.id.btGoBack));
        btnMore = rootLayout.findViewById(R.id.iapBtnMore);

        introViewTitle1 = rootLayout.findViewById(R.id.iapViewIntroTitle1);
        introViewTitle2 = rootLayout.findViewById(R.id.iapViewIntroTitle2);
        introViewTitle3 = rootLayout.findViewById(R.id.iapViewIntroTitle3);
        introViewTitle4 = rootLayout.findViewById(R.id.iapViewIntroTitle4);

        introViewContents1 = rootLayout.findViewById(R.id.iapViewIntroContents1);
        introViewContents2 = rootLayout.findViewById(R.id.iapViewIntroContents2);

        introArrow1 = rootLayout.findViewById(R.id.iapImgIntroArrow1);
        introArrow2 = rootLayout.findViewById(R.id.iapImgIntroArrow2);
        bottomBanner = rootLayout.findViewById(R.id.iapImgBottomBanner);

        introTextTitle1 = rootLayout.findViewById(R.id.iapTextIntroTitle1);
        introTextContents1 = rootLayout.findViewById(R.id.iapTextIntroContents1);
        introTextContents2 = rootLayout.findViewById(R.id.iapTextIntroContents2);

        introBtnGoogle = rootLayout.findViewById(R.id.iapBtnIntroGoogleLinks);
        introBtnUpdate = rootLayout.findViewById(R.id.iapBtnIntroUpdate);
        introUpdateLoadingView = rootLayout.findViewById(R.id.iapUpdateLoading);

        mListLoadingView = rootLayout.findViewById(R.id.iapProListLoading);
        mListView = rootLayout.findViewById(R.id.iapProList);

        setTitle();
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btnBack.setVisibility(View.INVISIBLE);
        }

    }

    private void setTitle() {
        if (mHeaderTitle == null) {
            return;
        }
        mHeaderTitle.setText(getString(R.string.iap_page_title));
    }

    /**
     * Toggles the list spinner on the main thread and clears its animation when hiding; it does
     * nothing before the views and handler exist.
     */
    private void setListLoadingView(boolean isOnShow) {
        if (mListLoadingView == null || mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOnShow) {
                    mListLoadingView.setVisibility(View.VISIBLE);
                } else {
                    mListLoadingView.setVisibility(View.GONE);
                    mListLoadingView.clearAnimation();
                }
            }
        });
    }
    /**
     * Same toggle for the spinner beside the update button.
     */
    private void setUpdateLoadingView(boolean isOnShow) {
        if (introUpdateLoadingView == null || mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOnShow) {
                    introUpdateLoadingView.setVisibility(View.VISIBLE);
                } else {
                    introUpdateLoadingView.setVisibility(View.GONE);
                    introUpdateLoadingView.clearAnimation();
                }
            }
        });
    }

    /**
     * Called with true in onCreateView and with false in onDestroyView, so the views stop pointing
     * at this fragment once its view is gone.
     */
    private void setListener(boolean isEnable) {
        if (btnBack != null) {
            btnBack.setOnClickListener(isEnable ? this : null);
        }
        if (btnMore != null) {
            btnMore.setOnClickListener(isEnable ? this : null);
        }
        if (introViewTitle1 != null) {
            introViewTitle1.setOnClickListener(isEnable ? this : null);
        }
        if (introViewTitle2 != null) {
            introViewTitle2.setOnClickListener(isEnable ? this : null);
        }
        if (introViewTitle3 != null) {
            introViewTitle3.setOnClickListener(isEnable ? this : null);
        }
        if (introViewTitle4 != null) {
            introViewTitle4.setOnClickListener(isEnable ? this : null);
        }
        if (bottomBanner != null) {
            bottomBanner.setOnClickListener(isEnable ? this : null);
        }
        if (introBtnGoogle != null) {
            introBtnGoogle.setOnClickListener(isEnable ? this : null);
        }
        if (introBtnUpdate != null) {
            introBtnUpdate.setOnClickListener(isEnable ? this : null);
        }
    }

    /**
     * Handles back, external web pages, the two expandable sections, the banner that swaps
     * packages, and the update button.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btGoBack) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        } else if (view.getId() == R.id.iapBtnMore) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ebook-store.example/Homes/monthly")));
        } else {
            if (view.getId() == R.id.iapViewIntroTitle1) {
                // Each title toggles its own section: a hidden section is shown, any other state
                // is hidden.
                setContentsShown(1, introViewContents1.getVisibility() == View.GONE ? true : false);
            } else if (view.getId() == R.id.iapViewIntroTitle2) {
                setContentsShown(2, introViewContents2.getVisibility() == View.GONE ? true : false);
            } else if (view.getId() == R.id.iapViewIntroTitle3) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.ebook-store.example/intro-a")));
            } else if (view.getId() == R.id.iapViewIntroTitle4) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.ebook-store.example/intro-b")));
            } else if (view.getId() == R.id.iapImgBottomBanner) {
                changePackeg(mPackage == PACKAGE.NORMAL_PKG ? PACKAGE.FICTION_PKG : PACKAGE.NORMAL_PKG);
            } else if (view.getId() == R.id.iapBtnIntroGoogleLinks) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7205930")));
            } else if (view.getId() == R.id.iapBtnIntroUpdate) {
                // Clears every package lock and replays purchase history, keeping the button
                // disabled for 3 seconds whatever the progress, so quick repeated taps do nothing.
                introBtnUpdate.setEnabled(false);
                UserPreferencesManager.getInstance().clearIapLockedPkg();
                getIapHistory();// 移除鎖定包，觸發補單
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (introBtnUpdate != null) {
                                introBtnUpdate.setEnabled(true);
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    /**
     * Only section ids 1 and 2 exist; any other id is ignored, and the arrow points up while its
     * section is shown.
     */
    private void setContentsShown(int btnId, boolean isOnShow) {
        View contentsView = null;
        ImageView arrow = null;
        if (btnId == 1) {
            contentsView = introViewContents1;
            arrow = introArrow1;
        } else if (btnId == 2) {
            contentsView = introViewContents2;
            arrow = introArrow2;
        }
        if (contentsView == null || arrow == null) {
             return;
        }
        if (isOnShow) {
            contentsView.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.icon_arrowup2);
        } else {
            contentsView.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.icon_arrowdw2);
        }
    }

    /**
     * Skipped when the fragment is not attached, since delayed posts may fire later. Otherwise it
     * resets the sections to 1 collapsed and 2 expanded, picks the pad or phone banner and the
     * intro texts for the package, and rebuilds the product list.
     */
    private void changePackeg(PACKAGE pkg) {
        if (!isAdded()) {
            return;
        }
        mPackage = pkg;

        setTitle();
        setContentsShown(1, false);
        setContentsShown(2, true);

        int bottomBannerPicId = 0;
        int introTitle1Id = 0;
        int introContents1Id = 0;
        if (mPackage == PACKAGE.NORMAL_PKG) {
            bottomBannerPicId = (SystemManager.getInstance().isPad()) ? R.drawable.bn_romance : R.drawable.bn_romance_phone;
            introTitle1Id = R.string.iap_intro_title_1;
            introContents1Id = R.string.iap_intro_contents_1;
        } else {
            bottomBannerPicId = (SystemManager.getInstance().isPad()) ? R.drawable.bn_month : R.drawable.bn_month_phone;
            introTitle1Id = R.string.iap_intro_title_2;
            introContents1Id = R.string.iap_intro_contents_2;
        }

        bottomBanner.setImageResource(bottomBannerPicId);
        introTextTitle1.setText(introTitle1Id);
        introTextContents1.setText(introContents1Id);
        introTextContents2.setText(R.string.iap_intro_contents_3);

        setProList();
    }

    /**
     * Posted to the main thread so billing and bus callbacks can call it from any thread.
     */
    private void showToast(final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoogleIAPFragmentV5.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        setListener(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events are received only while resumed; a server reply that arrives while paused is
        // not delivered to this fragment.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

}
