package com.cyvoria.eReader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG;

    //================================
    // header list 資訊
    //================================
    protected FrameLayout header_list;
    private DownloadListFragmentPadV5 mDownloadListPadFragment;
    private PkgListFragmentV5 mPkgListFragment;

    /**
     * 顯示ShelfCategoryList
     */
    protected FrameLayout mShelfCategoryListLayout;
    protected ShelfCategoryListFragment mShelfCategoryListFragment;

    /**
     * 書架編輯功能
     */
    protected FrameLayout mFooterListLayout;
    protected BookShelfEditFragmentV5 mBookShelfEditFragment;

    /**
     * 過濾器
     */
    protected FrameLayout mFilterLayoutPad;
    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    public boolean isBookShelfEditShow = false;
    public boolean isBookShelfFilterShow = false;

    private FrameLayout download_list;

    protected Fragment mAddContent;

    // refresh-enabled state to restore when an overlay closes
    private boolean reSetSwipeEnable;

    /**
     * 取代畫面var.
     *
     * @param fragment
     * @param animId
     */
    protected void replaceContent(Fragment fragment, int... animId) {
        // Closes every open overlay first, so none stays over the new content and the saved
        // refresh state is restored.
        if (header_list != null && header_list.isShown()) {
            closeHeaderList(null);
        }
        if (mFooterListLayout != null && mFooterListLayout.isShown()) {
            mFooterListLayout.setVisibility(View.GONE);
        }
        if (mFilterLayoutPad != null && mFilterLayoutPad.isShown()) {
            mFilterLayoutPad.setVisibility(View.GONE);
        }
        if (mShelfCategoryListLayout != null && mShelfCategoryListLayout.isShown()) {
            closeShelfCategoryList();
        }
        switchContentFragment(fragment, R.id.main_content_layout, "replace_content_frame");
    }

    /**
     * 跳轉畫面var.
     *
     * @param targetFragment
     * @param targetFragmentId
     * @param targetTag
     * @param animId
     */
    public synchronized void switchContentFragment(Fragment targetFragment, int targetFragmentId, String targetTag, int... animId) {
        if (targetFragment == null)
            return;

        String targetClassName = targetFragment.getClass().getSimpleName();
        Fragment nowFragment = getSupportFragmentManager().findFragmentByTag(targetTag);
        String nowClassName = nowFragment != null ? nowFragment.getClass().getSimpleName() : "";
        // Compares class simple names, so a new instance of the class already shown under this tag
        // is dropped, not swapped in.
        if (targetClassName.equals(nowClassName))
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only 2 (enter, exit) or 4 (enter, exit, popEnter, popExit) animation ids are applied;
        // any other count runs the transaction without animations.
        switch (animId.length) {
            case 2:
                transaction.setCustomAnimations(animId[0], animId[1]);
                break;
            case 4:
                transaction.setCustomAnimations(animId[0], animId[1], animId[2], animId[3]);
                break;
            default:
                break;
        }
        transaction.replace(targetFragmentId, targetFragment, targetTag);
        transaction.commitAllowingStateLoss();
        // Runs the replace at once, so getCurrentContentFragment() returns the new fragment as
        // soon as this call returns. After state is saved the commit is still allowed, but it can
        // be lost on restore.
        getSupportFragmentManager().executePendingTransactions();

    }

    public Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentByTag("replace_content_frame");
    }

    public Fragment getCurrentFullFragment() {
        return getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
    }

    @Override
    public synchronized void addFragment(Fragment targetFragment, int... animId) {
        if (targetFragment == null)
            return;

        String targetClassName = targetFragment.getClass().getSimpleName();
        String nowClassName;
        mAddContent = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
        nowClassName = mAddContent != null ? mAddContent.getClass().getSimpleName() : "";

        if (targetClassName.equals(nowClassName))
            return;

        mAddContent = targetFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added on top of the full-screen layout and pushed on the back stack, so Back removes it.
        // mAddContent keeps it for the phone check in isDownloadListShown().
        transaction.add(R.id.main_full_layout, targetFragment, "add_full_content_frame");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void login() {
        PersonalLogic.getInstance().startLogin(this);
    }

    /**
     * 顯示下載列表
     */
    public void showDownloadList() {
        if (isDownloadListShown())
            return;

        if (SystemManager.getInstance().isPad()) {
            showTransparentBgView(false);
            download_list.setVisibility(View.VISIBLE);
        } else {
            addFragment(new NotifyDownloadFragmentV5(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        }
        // The current refresh state must be saved before refresh is turned off, or the close path
        // would restore "disabled".
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);

    }

    /**
     * 下載列表是否有開啟
     *
     * @return true = 有開啟 False = 沒開啟
     */
    public boolean isDownloadListShown() {
        if (SystemManager.getInstance().isPad()) {
            // On pads the list counts as open only when the fragment exists and its container is
            // visible.
            if (mDownloadListPadFragment != null && download_list != null && download_list.isShown()) {
                return true;
            }
        } else {
            // On phones the list counts as open while the tracked full-screen fragment is the
            // download fragment.
            if (mAddContent != null && mAddContent instanceof NotifyDownloadFragmentV5) {
                return true;
            }
        }
        return false;
    }

    /**
     * 關閉下載列表
     */
    public void closeDownloadList() {
        if (!isDownloadListShown())
            return;

        if (SystemManager.getInstance().isPad()) {
            closeTransparentBgView();
            download_list.setVisibility(View.GONE);
        } else {
            // On phones this only clears the tracked reference that isDownloadListShown() reads;
            // the fragment itself is not removed here.
            mAddContent = null;
        }
        setRefreshSwipeEnable(true);
        // Swipe is turned back on unconditionally; refresh goes back to the state saved when the
        // overlay opened.
        setRefreshEnable(reSetSwipeEnable);
    }

    /**
     * 顯示Header List
     */
    public void showHeaderList() {
        // In a demo-limited build the header list never opens.
        if (BuildFlag.IS_DEMO_LIMIT_ON) {
            return;
        }
        // header_list must be set before this is called; unlike replaceContent, this method does
        // not check it for null.
        if (header_list.isShown())
            return;

        showTransparentBgView(false);
        header_list.setVisibility(View.VISIBLE);
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);
    }

    /**
     * 關閉Header List
     */
    public void closeHeaderList(Animation.AnimationListener listener) {
        if (!header_list.isShown())
            return;

        boolean isNeedClearNewRentAll = false;
        // Read before the list is hidden. The new-rent flags are cleared only if the package list
        // fragment was attached.
        if (mPkgListFragment != null && mPkgListFragment.isAdded()) {
            isNeedClearNewRentAll = true;
        }
        closeTransparentBgView();
        header_list.setVisibility(View.GONE);
        setRefreshSwipeEnable(true);
        setRefreshEnable(reSetSwipeEnable);
        if (isNeedClearNewRentAll) {
            SyncDataLogic.getInstance().clearAllNewRentPackageFlag(SystemManager.getInstance().getCurrentUser());
        }
    }

    /**
     * 設置書架標籤列表
     */
    public void setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE typeEnum, ArrayList<BookShelfTabItem> list, String selectID) {
        mShelfCategoryListFragment.setCategoryList(typeEnum, list, selectID);
    }

    public void showShelfCategoryList() {
        if (mShelfCategoryListLayout.isShown())
            return;

        //need full screen transparent bg
        showTransparentBgView(true);
        mShelfCategoryListLayout.setVisibility(View.VISIBLE);
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);

    }

    public void closeShelfCategoryList() {
        if (!mShelfCategoryListLayout.isShown())
            return;

        closeTransparentBgView();
        mShelfCategoryListLayout.setVisibility(View.GONE);
        setRefreshSwipeEnable(true);
        setRefreshEnable(reSetSwipeEnable);
    }

    /**
     * 移除書架底部選單
     */
    private void removeBookShelfBottomMenu() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
        if (fragment != null) {
            //刪除書架書本
            if (fragment.getClass().getSimpleName().equals("BookShelfEditFragmentV5")) {
                ((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                mBookShelfEditFragment = null;
                isBookShelfEditShow = false;
            } else if (fragment.getClass().getSimpleName().equals("BookShelfFilterFragmentV5")) {
                ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                mBookShelfFilterFragment = null;
                isBookShelfFilterShow = false;
            }
        }
    }

    /**
     * 更新書架編輯的選中的項目數量
     *
     * @param count
     */
    public void setBookShelfEditMenuDeleteCount(int count) {
        // Ignored while the edit fragment is absent or not attached.
        if (mBookShelfEditFragment != null && mBookShelfEditFragment.isAdded()) {
            mBookShelfEditFragment.setCountForDeleteBook(count);
        }
    }

    /**
     * 檢查是否有Google Play Service，無則會提示且不能往下做
     *
     * @return true = 有 false = 沒有
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. The error dialog is shown only for errors
        // the user can resolve; others are only logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * app 更新檢查
     */
    private void appUpdateCheck() {
        // Used when the version resource is missing or not a number. Any minimal version above
        // 0.01 then brings up the mandatory dialog.
        float v = 0.01f;

        try {
            v = Float.parseFloat(getResources().getString(R.string.preference_app_version));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            v = 0.01f;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            v = 0.01f;
        }

        final float appVersion = v;

        DecimalFormat df = new DecimalFormat("#.00");
        float latestVersion = PersonalLogic.getInstance().getLatestVersion();
        // DecimalFormat "#.00" keeps two decimals, and a dot is then put before the last digit, so
        // a latest version of 5.12 is shown as "5.1.2". A value below 1 formats as ".50" and is
        // shown as ".5.0".
        String tempV = df.format(latestVersion);
        StringBuffer s1 = new StringBuffer(tempV);
        if (tempV.length() > 0) {
            s1.insert(tempV.length() - 1, ".");
            tempV = s1.toString();
        }
        final String displayVersion = tempV;
        final float minimalVersion = PersonalLogic.getInstance().getMinimalVersion();
        LogUtil.v(TAG, "appVersion:" + appVersion + ",minimalVersion:" + minimalVersion + ",latestVersion:" + latestVersion);
        final String app_name = getString(R.string.app_name_hami);
        final String pkgName = getPackageName();
        // This branch is checked before the latest-version one, so a version below the minimum
        // always gets the mandatory dialog, even when it is also below the latest.
        if (appVersion < minimalVersion) {
            CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(getActivity(),
                    R.style.ShelfBookInfoDialog,
                    "新版 " + app_name + " v" + displayVersion + " 上架囉！ 此版本為必要更新，請您立即更新以享有更穩定的效能及體驗更多新功能。",
                    "取消",
                    "前往更新",
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            if (com.she.eReader.eink.HBApplication.storeType == com.she.eReader.eink.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.she.eReader.eink"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                try {
                                    // Falls back to the web store page when no app handles the
                                    // market: scheme.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                            // Both buttons of the mandatory dialog finish the activity, so a
                            // version below the minimum cannot go on past this dialog.
                            finish();
                        }
                    });
            alertDialog.show();
        } else if (appVersion < latestVersion) {
            CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(getActivity(),
                    R.style.ShelfBookInfoDialog,
                    "新版 " + app_name + " v" + displayVersion + " 上架囉！ 建議您立即更新以享有更穩定的效能及體驗更多新功能。",
                    "稍後提醒",
                    "前往更新",
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            if (com.she.eReader.eink.HBApplication.storeType == com.she.eReader.eink.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.she.eReader.eink"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                        }
                    });
            alertDialogBuilder.show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids 0 to 2 are handled; any other id returns null.
        switch (id) {
            case 0:
                return BookShelfLogic.getInstance().getCloudPackageFilterLoader("-1");
            case 1:
                return BookShelfLogic.getInstance().getMissionUnreadCountLoader();
            case 2:
                return BookShelfLogic.getInstance().getBoughtBookInfoLoader();
            default:
                return null;
        }
    }
}
