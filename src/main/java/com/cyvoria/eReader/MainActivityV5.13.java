package com.cyvoria.eReader;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.MyForegroundService;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.ARShowLBSUserLoginDlgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.squareup.otto.Subscribe;
import com.victor.loading.rotate.RotateLoading;

/**
 * 主頁V5
 */
public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    protected MainFooterFragmentV5 mFooterFragment;
    protected static H mHandler;
    private RotateLoading rotateLoading;
    private KollectDialogFragment passwordDialog;
    private Dialog check18XDialog;
    public String ga_category;
    public String ga_action;
    public String ga_label;
    private FamilyCheckTimerTask mFamilyCheckTimerTask;

    @Subscribe public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent event) {
        // The dialog is shown one second after the event, through mHandler.
        mHandler.postDelayed(()->{
            BookLogic.getInstance().showExperienceLimitDlg(getActivity(),getResources().getString(R.string.experience_dialog_limit_msg_1));
        },1000L);
    }

    @Subscribe public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent event) {
        String tpuRedriectUri = event.getTpuRedriectUri();
        // A null or empty redirect is ignored. Otherwise the app's custom scheme is prefixed and
        // the URI is opened with ACTION_VIEW.
        if(tpuRedriectUri != null && tpuRedriectUri.length() > 0) {
            tpuRedriectUri = "hamibook://" + tpuRedriectUri;
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(tpuRedriectUri));
            startActivity(intent2);
        }
    }

    private void sendUserAudioDownloadLog() {
        AudioInfo audioInfo = getCurrentAudioInfo();
        if(audioInfo != null) {
            String product_id = String.valueOf(audioInfo.product_id);
            ShePair defalutPkg = BookShelfLogic.getInstance().getDefaultPackage();
            String userId = SystemManager.getInstance().getCurrentUser();
            String sn = UserPreferencesManager.getInstance().getSessionId();
            Cursor packageCursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
            // The rent parameter defaults to "&rent=free" and stays that way when the cursor is
            // null or has no rows. Otherwise it becomes "&rent=" followed by the packageId values
            // joined with commas. For example, rows "A", "B", "C" give "&rent=A,B,C". Null or
            // empty ids add nothing.
            String package_id = "&rent=free";
            if(packageCursor != null) {
                if(packageCursor.getCount() > 0){
                    packageCursor.moveToFirst();
                    package_id = "&rent=";
                    for(int i = 0; i < packageCursor.getCount(); i++) {
                        String pkg = packageCursor.getString(packageCursor.getColumnIndex("packageId"));
                        if(pkg != null && !"".equals(pkg)) {
                            if(i == packageCursor.getCount() - 1) package_id += pkg;
                            else package_id += (pkg + ",");
                        }
                        // Every iteration advances the cursor, including those that skip an empty
                        // id, so row i is always the one read on pass i.
                        packageCursor.moveToNext();
                    }
                }
                // Closed whenever it is non-null, whether or not it held rows.
                packageCursor.close();
            }
            SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(product_id, sn, defalutPkg.first, package_id, 0);
        }
    }

    @Subscribe public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent event) {
        // The current fragment is looked up when the delayed task runs, not when the event
        // arrives. If the main page was left within the 500 ms, nothing is refreshed.
        mHandler.postDelayed(() -> {
            Fragment currentFM = getCurrentContentFragment();
            if (currentFM instanceof MainPageFragmentV5) {
                ((MainPageFragmentV5) currentFM).refresh();
            }
        }, 500L);
    }

    private PendingIntent generateAction(String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // Request code 1 and the action together decide which PendingIntent is returned. Calls
        // with the same action share one PendingIntent, and UPDATE_CURRENT replaces its intent
        // data. FLAG_IMMUTABLE meets the explicit-mutability rule of newer Android versions.
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("###", "onConfigurationChanged newConfig screenWidthDp = " + newConfig.screenWidthDp + " screenHeightDp = " +newConfig.screenHeightDp);
        Configuration config= getResources().getConfiguration();
        Log.d("###", "MainActivityV5 onCreate Configuration screenWidthDp = " + config.screenWidthDp + " screenHeightDp = " + config.screenHeightDp);

        // 檢測實體鍵盤的狀態：推出或者合上
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO");
        }else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES");
        }
    }

    /**
     * False whenever the current content is not MainPageFragmentV5.
     */
    private boolean isMainPageEditMenuOn() {
        boolean isMainPageEditMenuOn = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageEditMenuOn = ((MainPageFragmentV5)currentFM).isMainPageEditMenuOn();
        }

        return isMainPageEditMenuOn;
    }

    /**
     * Does nothing when the current content is not MainPageFragmentV5.
     */
    private void closeMainPageEditMenu() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).hideMainPageEditMenu();
        }
    }

    public RotateLoading getRotateLoading() {
        return rotateLoading;
    }

    @Subscribe public void onNotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent event) {
        mHandler.post(()->{
            // LATEST and TOP10 each store their own category id, and every other blog type falls
            // back to the third.
            boolean isLatest = event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST;
            boolean isTop10 = event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.TOP10;
            if (isLatest) {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("88888888");
            } else if (isTop10) {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("top10");
            } else {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("omia01");
            }
            // The footer position and button state are set to 5 before changeShelf switches the
            // content.
            mFooterFragment.setCurrentPosition(5);
            mFooterFragment.refreshBtn(5);
            changeShelf(-1, 5, null, null);
        });
    }

    private void serverLBSLogin(String url, Bundle bundle) {}

    @Subscribe public void onLoginDone(RequestEventPostLoginDone event) {
        if (event.getRequestResultCode() == 0) {
            // Only result code 0 starts the family check, two seconds after the event.
            mHandler.postDelayed(() -> mFamilyCheckTimerTask.run(), 2000L);
        }
    }

    public boolean isMyForegroundServiceRunning() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            // Integer.MAX_VALUE lists every running service the system reports. On newer Android
            // versions only this app's own services are reported, which still covers
            // MyForegroundService.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                // Compared by class name, ignoring case.
                if (service.service.getClassName().equalsIgnoreCase(MyForegroundService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each full-module event opens its fragment through mHandler, using the same enter, exit and
     * pop animations.
     */
    @Subscribe public void onNotifyShowLimitEvent(NotifyShowLimitEvent event) {
        mHandler.post(() -> {
            ModuleLimitFullFragmentV5 content = ModuleLimitFullFragmentV5.newInstance();
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowFollowedEvent(NotifyShowFollowedEvent event) {
        mHandler.post(() -> {
            ModuleFollowedFullFragmentV5 content = ModuleFollowedFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowReadUsualEvent(NotifyShowReadUsualEvent event) {
        mHandler.post(() -> {
            ModuleReadUsualFullFragmentV5 content = ModuleReadUsualFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowPopularEvent(NotifyShowPopularEvent event) {
        mHandler.post(() -> {
            ModulePopularFullFragmentV5 content = ModulePopularFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowNewArrivalEvent(NotifyShowNewArrivalEvent event) {
        mHandler.post(() -> {
            ModuleNewArrivalFullFragmentV5 content = ModuleNewArrivalFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowCommonFullEvent(NotifyShowCommonFullEvent event) {
        mHandler.post(() -> {
            // The common module also takes the event's name and category id, along with the
            // content-type flags.
            ModuleCommonFullFragmentV5 content = ModuleCommonFullFragmentV5.newInstance(event.name, event.cat_id, event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    private void buildAudioNotification(int notificationId, PendingIntent clickIntent) {}

    protected void buildAudioNotification(String title) {}

    private void loadNotificationLargeIcon() {}

    protected void cancelAudioNotification() {}

    public void checkIsLogin() {}

    @Subscribe public void onSelectedCategory(SelectedCategoryEvent event) {
        // Null events and any category type other than CLOUD are ignored.
        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD) {
            final ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            final String categoryId = event.categoryId;
            final String categoryName = event.extra;
            // A package of "0" is logged under the purchased-books label, and any other package
            // under its own id. For example, package "X" gives the context "X/全部分類" and the GA
            // category "書單_X_全部分類".
            String cxt = pkg.first.equals("0") ? "購買的書/全部分類": pkg.first + "/全部分類";
            BookLogManager.getInstance().saveLogNewHomeClickEvent(cxt, categoryId, "");
            if (pkg.first.equals("0")) {
                ga_category = "購買的書_全部分類";
            } else {
                ga_category = "書單_" + pkg.first + "_全部分類";
            }
            ga_action = getString(R.string.action_open);
            ga_label = "分類_" + categoryId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            mHandler.post(() -> {
                // There are three gates for an 18X category: password dialog, one-time
                // confirmation, or direct open. Every path that opens the list first saves the
                // category as the last selected one for this package.
                boolean is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);
                if (!is18X) {
                    UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                    ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                    addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                } else {
                    String password18 = UserPreferencesManager.getInstance().get18ProtectMiMa();
                    // A non-empty stored value means the password is asked for every time an 18X
                    // category is opened. The alert flag below is consulted only when no password
                    // is stored.
                    if (password18.length() > 0) {
                        final KollectDialogFragment passwordFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                        passwordDialog = passwordFragment;
                        passwordFragment.setTitle(getString(R.string.check_18x_password_dlg_title));
                        final LayoutInflater mLInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View subview = mLInflater.inflate(R.layout.subview_input_password_v5, null, false);
                        final EditText edPass = (EditText) subview.findViewById(R.id.ed_pass_for_check);
                        final TextView txMsg = (TextView) subview.findViewById(R.id.tx_checkpass_err_message);
                        final Button button = (Button) subview.findViewById(R.id.btn_get_focus);

                        edPass.setOnFocusChangeListener((v, hasFocus) -> {
                            if (hasFocus) {
                                if (txMsg.getVisibility() == View.VISIBLE) {
                                    txMsg.setVisibility(View.INVISIBLE);
                                    // The error text is hidden and the colour reset only when the
                                    // message is currently visible.
                                    edPass.setTextColor(Color.parseColor("#333333"));
                                }
                            }
                        });

                        edPass.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Any non-empty text clears the error state. Deleting everything
                                // leaves the current state as it is.
                                if (edPass.getText().length() > 0) {
                                    txMsg.setVisibility(View.INVISIBLE);
                                    edPass.setTextColor(Color.parseColor("#333333"));
                                }
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void afterTextChanged(Editable s) {}
                        });

                        passwordFragment.setView(subview);
                        passwordFragment.setLeftButton(getString(R.string.reader_button_no), n -> {
                            passwordFragment.dismiss();
                            passwordDialog = null;

                        });
                        passwordFragment.setRightButton(getString(R.string.reader_button_ok), y -> {
                            // Focus is moved onto the helper button so that touching the field
                            // again fires the focus listener, which hides the error text and
                            // restores the normal colour.
                            edPass.clearFocus();
                            button.setFocusable(true);
                            button.requestFocusFromTouch();
                            String password = edPass.getText().toString();
                            // An empty entry keeps the dialog open and shows no error.
                            if (password.length() == 0) return;
                            if (password.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
                                passwordFragment.dismiss();
                                passwordDialog = null;
                                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                                ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                                addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                            } else {
                                edPass.setTextColor(Color.parseColor("#B01D00"));
                                txMsg.setVisibility(View.VISIBLE);
                            }
                        });
                        // Not cancelable, so only the two buttons close the dialog and reset
                        // passwordDialog.
                        passwordFragment.setCancelable(false);
                        passwordFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                    } else if (!UserPreferencesManager.getInstance().get18Alert()) {
                        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert), getResources().getString(R.string.no_18), getResources().getString(R.string.is_18), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            @Override
                            public void onLeftBtnOnClick() {
                                UserPreferencesManager.getInstance().is18Alert(false);
                                check18XDialog = null;
                            }

                            @Override
                            public void onRightBtnOnClick() {
                                UserPreferencesManager.getInstance().is18Alert(true);
                                check18XDialog = null;
                                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                                ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                                addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                            }
                        });
                        customAlertDialogBuilder.setCancelable(false);
                        check18XDialog = customAlertDialogBuilder;
                        check18XDialog.show();
                    } else {
                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                        ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                        addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            });
        }
    }

    public boolean isNewHomeVisibled() {
        // True only when the last shelf position is 1 and no fragment tagged
        // "add_full_content_frame" is present.
        boolean isVisible = UserPreferencesManager.getInstance().getUserLastShelfPosition() == 1
                && getSupportFragmentManager().findFragmentByTag("add_full_content_frame") == null;
        return isVisible;
    }

    private void checkIfExpired() {
        // Runs only for users who are logged in and not in experience mode.
        if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
            String userAccount = SystemManager.getInstance().getCurrentUser();
            boolean isFlatRate = BookLogic.getInstance().isAvailablePKG(userAccount, "PKG_10001");
            int IsConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(userAccount);
            // State 1 means the package is available and state 2 means the expiry dialog was
            // shown. For example, available sets 1; lapsed shows the dialog once and sets 2; still
            // lapsed does nothing; available again sets 1, so a later lapse shows the dialog
            // again.
            if (isFlatRate) {
                if (IsConfirmRenewContact != 1) {
                    UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(userAccount, 1);
                }
            } else if (IsConfirmRenewContact != 2) {
                if (PersonalLogic.getInstance().hasDefaultPKG()) {
                    // With a default package, the last selected package is overwritten before the
                    // dialog, whatever the user picks in it.
                    UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "月讀包全部書刊");
                }
                KollectDialogFragment showPackageExpiredDialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                showPackageExpiredDialog.setCancelable(true);
                showPackageExpiredDialog.setTitle("提醒您，您的月讀包服務已終止，請前往書城官網續租，或按「取消」使用書城其他服務。");
                showPackageExpiredDialog.setLeftButton("取消", view -> showPackageExpiredDialog.dismiss());
                showPackageExpiredDialog.setRightButton("前往續租", view -> {
                    showPackageExpiredDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookstore.example/Homes/monthly"));
                    startActivity(intent);
                });
                showPackageExpiredDialog.show(getSupportFragmentManager(), "KollectDialogFragment");
                // The state is set to 2 as soon as the dialog is shown, not when a button is
                // pressed, so dismissing it either way counts as having seen it.
                UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(userAccount, 2);
            }
        }
    }

    /**
     * Both lock queries return false when the current content is not MainPageFragmentV5, so one is
     * not always the negation of the other.
     */
    public boolean isMainPageAPIUnLock() {
        boolean isMainPageAPIUnLock = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageAPIUnLock = !((MainPageFragmentV5)currentFM).apiTimeLock.isLocked();
        }

        return isMainPageAPIUnLock;
    }

    public boolean isMainPageAPILock() {
        boolean isMainPageAPILock = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageAPILock = ((MainPageFragmentV5)currentFM).apiTimeLock.isLocked();
        }

        return isMainPageAPILock;
    }

    /**
     * Has no effect unless the current content is MainPageFragmentV5. The same holds for
     * setMainPageAPILock.
     */
    public void setMainPageAPIUnLock() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).setApiUnlocked();
        }
    }

    public void setMainPageAPILock() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).setApiLocked();
        }
    }

    @Subscribe public void onNotifyServerAPIError(NotifyServerAPIErrorEvent event) {
        // The toast is shown through mHandler, with this activity as its context.
        mHandler.post(() -> {
            Toast.makeText(this, getString(R.string.booklist_api_error_toast), Toast.LENGTH_LONG).show();
        });
    }

    private boolean show423ContestQuestionnaire() {
        return false;
    }
}
