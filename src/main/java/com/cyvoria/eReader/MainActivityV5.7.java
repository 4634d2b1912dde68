package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.PrivacyStatementDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main screen. Loader 0 feeds the package list, loader 1 the mission tip count and loader 2 the
 * recently bought book prompt. Results from loaders and bus events are applied to the fragments by
 * posting through mHandler.
 */
public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG;
    protected Fragment mAddContent;
    private PkgListFragmentV5 mPkgListFragment;
    private ShelfListFragmentV5 mShelfListFragment;
    protected MainFooterFragmentV5 mFooterFragment;
    protected static H mHandler;
    protected MainHeaderFragmentV5 mHeaderFragment;
    private static PlayerManager playerManager;
    private boolean reSetSwipeEnable;

    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK;
    private int mNewMissionCount;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) return;

        switch (loader.getId()) {
            case 0:
                if (mPkgListFragment != null) {
                    // Each load gets its own single-thread executor. shutdown() right after
                    // submit() still lets the submitted task run, and then the thread ends.
                    ExecutorService exec = Executors.newSingleThreadExecutor();
                    exec.submit(() -> {
                        PkgListFragmentV5.InfoFromPkgList i = mPkgListFragment.setPkgList(cursor);
                        // setPkgList runs on the worker thread. The list refresh and header work
                        // are posted through mHandler afterwards.
                        mHandler.post(() -> {
                            if (mPkgListFragment.isAdded()) {
                                mPkgListFragment.refreshListView();
                            }

                            // The header and coupon handling apply only while the footer is on
                            // position 1.
                            if (mFooterFragment != null && mFooterFragment.getCurrentPosition() == 1) {
                                refreshPkgListCurrentId();

                                String headerTitle = mPkgListFragment.getPkgName();
                                String pkgId = mPkgListFragment.getPkgId();
                                String dataArGuidedTourBnLogo = "";
                                // The AR logo is used only for ids starting with "PKG_10001". For
                                // other ids an empty string is passed.
                                if (pkgId.startsWith("PKG_10001")) {
                                    dataArGuidedTourBnLogo = UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo();
                                }
                                if (pkgId.startsWith("PKG_10001") || pkgId.startsWith("-2")) {
                                    // The title is swapped for the VIP or guest text only when it
                                    // contains one of the two recommend-book titles.
                                    if (headerTitle != null && (headerTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent)) || headerTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent)))) {
                                        if (PersonalLogic.getInstance().isLogin()) {
                                            headerTitle = HBApplication.getAppContext().getString(R.string.recommend_article_package_name_vip);
                                        } else {
                                            headerTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_default_pkg_guest);
                                        }
                                    }
                                }
                                setHeaderTitle(headerTitle, MainHeaderFragmentV5.TitleType.LIST, dataArGuidedTourBnLogo);
                                String userId = SystemManager.getInstance().getCurrentUser();
                                boolean app_update_success = SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS;
                                // NewCouponPackage drives three delayed paths. With 1 and a
                                // finished app update, the stored coupon package is opened after
                                // 500 ms. With 1 and no finished update, observers of the user
                                // filter package URI are notified after 1000 ms. With -1, a book
                                // list sync runs after 10000 ms.
                                if (i.NewCouponPackage == 1 && app_update_success) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String packageId = UserPreferencesManager.getInstance().getCouponNewPackage(userId);
                                            if (packageId != null && packageId.length() > 0 && mPkgListFragment != null && mPkgListFragment.isAdded()) {
                                                int position = mPkgListFragment.findItemPosition(packageId);
                                                // The stored id is cleared only when the item is
                                                // found. If it is not in the list, the id stays set
                                                // and the click is tried again on a later load.
                                                if (position != -1) {
                                                    UserPreferencesManager.getInstance().setCouponNewPackage(userId, "");
                                                    mPkgListFragment.performItemClick(position);
                                                }
                                            }
                                        }
                                    }, 500);
                                } else if (i.NewCouponPackage == 1 && !app_update_success) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                                        }
                                    }, 1000);
                                } else if (i.NewCouponPackage == -1) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The update status is read again when the runnable
                                            // runs, 10 s later, so the sync is skipped if the
                                            // update has not finished by then.
                                            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS) {
                                                SyncDataLogic.getInstance().syncBookList(getActivity(), false);
                                            }
                                        }
                                    }, 10000);
                                }

                                if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                                    mHeaderFragment.refreshArrowNumberLayout(i.NewRentPackage > 0, true);
                                }
                            }
                        });

                    });
                    exec.shutdown();
                }
                break;
            case 1:
                // Stays 0 when the cursor is empty. For example, Activity 3 and Awards 2 give 5.
                // Other types are ignored, and if a type repeats, the last row wins.
                int activityCount = 0;
                if (cursor.moveToFirst()) {
                    int typeColIdx = cursor.getColumnIndex("Type");
                    int countColIdx = cursor.getColumnIndex("DataCount");

                    int awardsCount = 0;
                    String type;
                    int count;
                    do {
                        type = cursor.getString(typeColIdx);
                        count = cursor.getInt(countColIdx);
                        if (type.equals("Activity")) {
                            activityCount = count;
                        } else if (type.equals("Awards")) {
                            awardsCount = count;
                        }
                    } while (cursor.moveToNext());
                    activityCount += awardsCount;
                }

                if (mFooterFragment != null) mFooterFragment.setMissionTipsCount(activityCount);
                mNewMissionCount = activityCount;
                break;
            case 2:
                ExecutorService exec = Executors.newSingleThreadExecutor();
                // Loader 2 is read off the main thread. A value that fails to parse ends this
                // task, and no dialog is shown.
                exec.submit(() -> {
                    if (cursor.moveToFirst()) {
                        int colIdx_last_time_bought_book = cursor.getColumnIndex("last_time_bought_book");
                        int colIdx_days_show_new_book = cursor.getColumnIndex("days_show_new_book");
                        String date_last_time_bought_book = cursor.getString(colIdx_last_time_bought_book);
                        String date_days_show_new_book = cursor.getString(colIdx_days_show_new_book);
                        // An empty purchase time means nothing was bought, so no prompt is shown.
                        if (!date_last_time_bought_book.equals("")) {
                            int last_time_bought_book = Integer.parseInt(date_last_time_bought_book);
                            int days_show_new_book = Integer.parseInt(date_days_show_new_book);
                            // Times are in seconds. The prompt shows only for a purchase time
                            // other than the one the user last accepted, and only within
                            // days_show_new_book days of it. For example, 7 days gives 7 * 86400 =
                            // 604800 s. The product is an int, so day counts above 24855 overflow
                            // it.
                            if (last_time_bought_book != UserPreferencesManager.getInstance().getLastTimeBoughtBook() && (System.currentTimeMillis() / 1000 - last_time_bought_book) <= days_show_new_book * 60 * 60 * 24) {
                                mHandler.post(() -> {
                                    final KollectDialogFragment dialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                                    dialog.setTitle("您最近購買的書籍已可下載，是否前往閱讀");
                                    dialog.setLeftButton("下次再說", v -> dialog.dismiss());
                                    dialog.setRightButton("前往", v -> {
                                        dialog.dismiss();
                                        // The time is saved only on the right button. Closing with
                                        // the left button leaves it unsaved, so the same purchase
                                        // can prompt again when loader 2 is restarted.
                                        UserPreferencesManager.getInstance().setLastTimeBoughtBook(last_time_bought_book);
                                        mFooterFragment.setCurrentPosition(1);
                                        mFooterFragment.refreshBtn(1);
                                        changeShelf(-1, 1, "0", "999999");
                                    });
                                    dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
                                    // Any dismiss destroys loader 2, so it delivers nothing more
                                    // until the login handler restarts it.
                                    dialog.setOnDismissListener(di -> LoaderManager.getInstance(MainActivityV5.this).destroyLoader(2));
                                });
                            }
                        }
                    }
                });
                exec.shutdown();
                break;
        }
    }

    private void refreshShelfListCurrentId() {
        if (mShelfListFragment != null) {
            String shelfId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            mShelfListFragment.setCurrentShelfId(shelfId);
        }
    }

    private void refreshPkgListCurrentId() {
        if (mPkgListFragment != null) {
            ShePair<String, String> pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            // The first value of the pair is the package id.
            mPkgListFragment.setCurrentPkgId(pair.first);
        }
    }

    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);  // 只能選取可用intent開啟的檔案。
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);  // 只顯示可用intent開啟的檔案(CATEGORY_OPENABLE)。
        intent.setType("application/*");  // 允許所有app檔案
        // The user can pick several files. The result comes back with
        // ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK);
    }

    @Subscribe
    public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent actionEvent) {
        Fragment current = getCurrentContentFragment();
        // Acts only while the shelf fragment is the current content.
        if (!(current instanceof BookShelfFragment)) return;

        mHandler.post(() -> {
            List<BookShelfTabItem> list = BookShelfLogic.getInstance().getBookShelfCategoryList();
            ((BookShelfFragment) current).onSelectedShelf(list.get(1).typeId, list.get(1).typeName);
            refreshShelfListCurrentId();
            mShelfListFragment.refreshListView();
            mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
        });
    }

    private void showSettingView() {
        if (mFooterFragment == null) return;

        mFooterFragment.refreshBtn(-1);
        // The position is set to -1 before it is read, so changeShelf always gets -1 as the old
        // position here.
        mFooterFragment.setCurrentPosition(-1);
        changeShelf(mFooterFragment.getCurrentPosition(), 3, null, null);
    }

    private void showSearchView(String searchKeyWord) {
        saveSwitchBookShelfLog(BookLogic.BookSelfType.Search);
        Bundle mBundle = new Bundle();
        mBundle.putString("SearchKeyword", searchKeyWord);
        Intent intent = new Intent();
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void showPushMsgCenter() {
        // A phone does not add a second message fragment. A pad always opens DialogActivity.
        if (!SystemManager.getInstance().isPad() && isPushMsgCenterShown()) {
            // 若手機版的推送訊息已顯示
            // 則不再重新顯示
            return;
        }

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);
        if (SystemManager.getInstance().isPad()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 4);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), DialogActivity.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG);

        } else {
            addFragment(new NotifyMessageFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
            // closePushMsgCenter restores refresh from reSetSwipeEnable, so it has to be captured
            // before refresh is turned off below.
            setReSetSwipeEnable();
            setRefreshEnable(false);
            setRefreshSwipeEnable(false);
        }
    }

    public void closePushMsgCenter() {
        if (!SystemManager.getInstance().isPad()) {
            if (isPushMsgCenterShown()) {
                // Clearing mAddContent is what makes isPushMsgCenterShown return false afterwards.
                mAddContent = null;
                setRefreshSwipeEnable(true);
                setRefreshEnable(reSetSwipeEnable);
            }
        }
    }

    public boolean isPushMsgCenterShown() {
        if (!SystemManager.getInstance().isPad()) {
            // Always false on a pad, because there the message center is a separate activity.
            if (mAddContent != null && mAddContent instanceof NotifyMessageFragment) {
                return true;
            }
        }

        return false;
    }


    private void setHeaderTitle(final String title) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHeaderFragment.setTitle(title);
            }
        });
    }

    private void setHeaderTitle(final String title, final MainHeaderFragmentV5.TitleType titleType, final String dataArGuidedTour) {
        mHandler.post(() -> mHeaderFragment.setTitle(title, titleType, dataArGuidedTour));
    }


    @Subscribe
    public void onGetSearchBookEvent(SearchBookEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    showSearchView(event.getSearchKeyword());
                }
            }
        });
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {

        final PersonalLogic personalLogic = PersonalLogic.getInstance();
        if (personalLogic.isLogin()) {
            BookLogManager.getInstance().insertAppStartLog(this);
            SyncDataLogic.getInstance().syncLog();

            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.submit(() -> {
                // Login state is checked again on the worker thread, since it may have changed
                // after the task was queued.
                if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                    int curSize = UserPreferencesManager.getInstance().getDLHistorySize();
                    SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", curSize + "");
                }

            });
            exec.shutdown();

            // Until the privacy statement is confirmed, restarting loader 2 and the expiry check
            // wait for the dialog to be dismissed. This keeps the purchase prompt from appearing
            // on top of it.
            if (!UserPreferencesManager.getInstance().getPrefIsPrivacyConfirm()) {
                final PrivacyStatementDialogFragment dialog = PrivacyStatementDialogFragment.newInstance(2, R.style.PrivacyStatementDialog);

                dialog.setConfirmButtonOnclickListener(v -> dialog.dismiss());
                dialog.show(getSupportFragmentManager(), "KollectDialogFragment");

                dialog.setOnDismissListener(di -> {
                    LoaderManager.getInstance(this).restartLoader(2, null, this);

                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                    // Empty tokens are sent when no mission token is stored for the current user.
                    String x_CSRF_TOKEN = "";
                    String x_AUTH_TOKEN = "";

                    if (token != null) {
                        x_CSRF_TOKEN = token.getX_CSRF_TOKEN();
                        x_AUTH_TOKEN = token.getX_AUTH_TOKEN();
                    }
                    String book_session_id = UserPreferencesManager.getInstance().getSessionId();

                    PrivacyStatementConfirmLogRequestParam param = new PrivacyStatementConfirmLogRequestParam(x_CSRF_TOKEN,
                            x_AUTH_TOKEN,
                            book_session_id);
                    SyncDataLogic.getInstance().sendPrivacyStatementConfirmLog(param);


                    ExecutorService checkExec = Executors.newSingleThreadExecutor();
                    checkExec.submit(() -> {
                        checkIfExpired();
                    });
                    checkExec.shutdown();
                });
            } else {
                LoaderManager.getInstance((FragmentActivity) this).restartLoader(2, null, this);

                ExecutorService checkExec = Executors.newSingleThreadExecutor();
                checkExec.submit(() -> {
                    checkIfExpired();
                });
                checkExec.shutdown();
            }

        } else {
            // 刪除AR中已購買的書
            FileUtil.clearFolder(BookManager.getInstance().getLBSARBookcaseDir());
            String emptyStr = "";
            UserPreferencesManager.getInstance().setPrefLbsArBookcase(emptyStr);
            UserPreferencesManager.getInstance().setPrefLbsArBookList(emptyStr);
            //刪除AR導覽的相關資料
            UserPreferencesManager.getInstance().saveDataArGuidedTour(null, null, null);
        }

        // The player is stopped on every login state change, both login and logout.
        if (playerManager != null && playerManager.isRunning()) {
            playerManager.stopPlayer();
        }

        // The default package's book list is fetched for guests, and for logged-in users who have
        // a default package.
        if ((!personalLogic.isLogin() || personalLogic.hasDefaultPackage())) {
            String defPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;

            SyncDataLogic.getInstance().getBookListV5(
                    defPackageId,
                    "11H000",
                    "-1"
            );
        }
        refreshPkgListCurrentId();

        // Reloads the package list so onLoadFinished applies the new login state to the header.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        checkIsLogin();

        // If the footer is missing, oldPos stays -1. The content still switches to shelf 1.
        if (mHandler != null) {
            mHandler.post(() -> {
                if (mHeaderFragment != null) mHeaderFragment.setMissionRecordBtn();

                int oldPos = -1;
                if (mFooterFragment != null) {
                    oldPos = mFooterFragment.getCurrentPosition();
                    mFooterFragment.setCurrentPosition(1);
                    mFooterFragment.refreshBtn(1);
                }

                changeShelf(oldPos, 1, null, null);

                HBApplication.setFirebaseUserID();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a footer that has a listener, the screen cannot work. The task is removed and
        // the process killed, and the return keeps the rest of onStart from running.
        if (mFooterFragment == null || mFooterFragment.getListener() == null) {
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        if (MemoryLog.getInstance(this) != null) {
            MemoryLog.getInstance(this).start();
        }

        // When the flag is not set, this start only sets it, and the report check waits for a
        // later start.
        if (UserPreferencesManager.getInstance().isNeedToCheckPISReadingReport()) {
            SyncDataLogic.getInstance().checkPISReadReportByDate();
        } else {
            UserPreferencesManager.getInstance().setNeedToCheckPISReadingReport();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
            if (appProcessInfoList != null && appProcessInfoList.size() > 0) {

                String myPackageName = getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
                    // True when any listed process is named after the package with ".reader"
                    // appended, for example "com.example" becomes "com.example.reader". Being
                    // listed is the only thing checked.
                    if ((myPackageName + ".reader").equals(appProcess.processName)) {
                        isForeground = true;
                        break;
                    }
                }

            }
        }

        // 閱讀器行程不存在時才在背景更新資料
        if (!isForeground) {
            SystemManager.dbgLog(TAG, "Main 偷更新!");
            SyncDataLogic.getInstance().sendMissionRequest(true);
            // Restarting loader 1 refreshes the mission tip count in the footer.
            LoaderManager.getInstance((FragmentActivity) this).restartLoader(1, null, this);
            SyncDataLogic.getInstance().syncBookList(false);

            SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
            SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
            SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), true);
        }
    }
}
