/*
 * Listens for result-code broadcasts and reacts to failed requests, depending on which kind of
 * activity owns it and which request failed. The constructor builds a single BroadcastReceiver;
 * registerReceiver attaches it to CommunicationsManager under the REQUEST_RESULT_CODE action, and
 * unregisterReceiver detaches it, so the owner calls them as a pair. On the main or dialog
 * activity, a "-1" result for a book-list request records a session-key failure and then shows
 * either the experience-end dialog or the logout dialog. The splash activity instead flags the
 * session as failed, and readers show a toast for failed order requests. The two dialog methods
 * are static and share the isExperienceDlgExist flag.
 */
package com.cyvoria.eReader.manager.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;

public class ResultCodeReciver {
    private static final String TAG = "ResultCodeReciver";
    /**
     * Compared with the "result code" extra through equals. Any code other than this and
     * BOOK_NOT_FOUND is ignored by onReceive.
     */
    private static final String SESSION_KEY_FAIL = "-1";
    private static final String BOOK_NOT_FOUND = "1";
    /**
     * Fragment tag for the experience-end dialog. The logout dialog uses TAG instead, so each
     * dialog has its own check against being shown twice.
     */
    private static final String LBS_TAG = "LBS_TAG";
    /**
     * Static, so it is shared by every instance and every activity. It is set only after show
     * succeeds and cleared only in the logout button's click handler.
     */
    private static boolean isExperienceDlgExist = false;

    /**
     * Created once in the constructor. registerReceiver and unregisterReceiver must pass this same
     * object to CommunicationsManager.
     */
    private BroadcastReceiver receiver;

    /**
     * The activity is captured by the receiver, and every decision in onReceive branches on its
     * runtime type.
     */
    public ResultCodeReciver(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast must carry extras. The requestType must also be non-null whenever
                // the result code is "-1" or "1", because the helper checks call equals on it.
                String requestType = intent.getExtras().getString(
                        "request type");
                String resultCode = intent.getExtras().getString(
                        "result code");
                // getLong returns 0 when the key is missing; the ticket is only logged.
                long ticket = intent.getExtras().getLong("ticket");

                SystemManager.dbgLog(TAG, "onReceive REQUEST_TYPE:"
                        + requestType + ",RESULT_CODE:" + resultCode
                        + ",TICKET:" + ticket);

                // The constant goes first in equals, so a null result code matches no branch and
                // the broadcast is ignored.
                if (SESSION_KEY_FAIL.equals(resultCode)) {
                    // session key failed on the main screen: end the experience or log out.
                    if ((activity instanceof MainActivityV5)
                            || (activity instanceof DialogActivity)) {
                        if (isBookListRequest(requestType)) {
                            // The failure state is stored before any dialog appears, so it is
                            // recorded even if the dialog cannot be shown.
                            SyncDataLogic
                                    .getInstance()
                                    .setAPPUpdateStatus(
                                            SystemManager.getInstance()
                                                    .getCurrentUser(),
                                            SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL);
                            // In experience mode, playback is stopped first. This happens only
                            // when the application has a main activity, the player manager exists
                            // and it is running; otherwise the dialog is shown directly.
                            if (PersonalLogic.getInstance().isExperience()) {
                                if (HBApplication.getInstance()
                                        .getMainActivity() != null) {
                                    if (MainActivityV5.getPlayerManager() != null) {
                                        if (MainActivityV5.getPlayerManager()
                                                .isRunning()) {
                                            MainActivityV5.getPlayerManager()
                                                    .stopPlayer();
                                        }
                                    }
                                }

                                showExperienceDoneDialog(activity);
                            } else {
                                showLogoutDialog(activity);
                            }
                        }
                    } else if (isReaderActivity(activity)) {
                        // in a reader, a failed order request only shows a toast.
                        if (isOrderRequest(requestType)) {
                            showDisableToast();
                        }
                    } else if (activity instanceof SplashActivity) {
                        // SessionKey is invalid, mark the session as failed.
                        if (isBookListRequest(requestType)) {
                            SyncDataLogic
                                    .getInstance()
                                    .setAPPUpdateStatus(
                                            SystemManager.getInstance()
                                                    .getCurrentUser(),
                                            SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL);
                            // The splash screen shows no dialog; it only records the failure in
                            // preferences.
                            UserPreferencesManager.getInstance()
                                    .setSessionFail(true);
                        }
                    } else if (activity instanceof DialogActivity) {
                        // Do nothing.
                    }
                } else if (BOOK_NOT_FOUND.equals(resultCode)) {
                    // book not found in a reader: order requests only show a toast.
                    if (isReaderActivity(activity)) {
                        // Only order requests react to "1". A reader showing other request types,
                        // or any non-reader activity, ignores this code.
                        if (isOrderRequest(requestType)) {
                            showDisableToast();
                        }
                    }
                }
            }
        };
    }

    /**
     * Show the dialog that ends the experience session.
     */
    public synchronized static void showExperienceDoneDialog(
            final Activity activity) {
        // Three guards return without showing anything: the dialog is already flagged as open, the
        // activity has no support fragment manager, or a fragment with LBS_TAG already exists.
        if (isExperienceDlgExist) {
            return;
        }

        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        if (((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(LBS_TAG) != null) {
            return;
        }

        // The dialog is not cancelable, so the right button is the only way it closes. That button
        // is also the only place isExperienceDlgExist is reset.
        final KollectDialogFragment dialogFragment = KollectDialogFragment
                .newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setCancelable(false);

        dialogFragment.setTitle(activity.getResources().getString(
                R.string.experience_dialog_timeout_msg));
        dialogFragment.setRightButton(
                activity.getResources().getString(
                        R.string.experience_dialog_timeout_logout),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a network the click still dismisses the dialog and clears the
                        // flag. It skips the download cancellation, the preference reset and the
                        // logout, so the experience values stay stored.
                        if (SystemManager.checkNetWorkState(activity)) {
                            String user = SystemManager.getInstance()
                                    .getCurrentUser();
                            DownloadLogic.getInstance().cancelAllDownloadQueue(
                                    user);

                            UserPreferencesManager
                                    .getInstance().getExperienceBranchID();
                            UserPreferencesManager
                                    .getInstance().getExperienceRunID();

                            // clear user preferences
                            UserPreferencesManager.getInstance()
                                    .setExperienceDeadline("");
                            UserPreferencesManager.getInstance()
                                    .setExperienceCountDown("");
                            UserPreferencesManager.getInstance()
                                    .setExperienceBranchID("");
                            UserPreferencesManager.getInstance()
                                    .setExperienceRunID("");
                            UserPreferencesManager.getInstance()
                                    .setExperienceCompanyID("");
                            UserPreferencesManager.getInstance()
                                    .setExperienceUnitCode("");

                            // entry Logout process
                            PersonalLogic.getInstance().logout();
                        }

                        // Resetting the flag after dismiss lets a later session-key failure show
                        // the dialog again.
                        dialogFragment.dismiss();
                        isExperienceDlgExist = false;
                    }
                });

        if (((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(LBS_TAG) == null) {
            try {
                // show throws IllegalStateException if the activity has already saved its state.
                // The flag then stays false, so a later failure can try again.
                dialogFragment.show(
                        ((FragmentActivity) activity)
                                .getSupportFragmentManager(), LBS_TAG);
                isExperienceDlgExist = true;
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, "IllegalStateException from DialogFragment");
            }
        }
    }

    /**
     * Show logout dialog.
     */
    public synchronized static void showLogoutDialog(final Activity activity) {
        // No flag guards this method. A new fragment is built on every call, and duplicates are
        // prevented only by the TAG lookup before show.
        final KollectDialogFragment dialogFragment = KollectDialogFragment
                .newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setCancelable(false);

        // The title is the alert string followed by two newlines and a fixed message.
        dialogFragment.setTitle(activity.getResources().getString(
                R.string.kbook_alert)
                + "\n\n連線逾時，請重新登入!");
        dialogFragment.setLeftButton(activity.getResources().getString(
                R.string.Confirm), new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemManager.checkNetWorkState(activity)) {
                    String user = SystemManager.getInstance().getCurrentUser();
                    DownloadLogic.getInstance().cancelAllDownloadQueue(user);

                    // Logout runs before perfomLoginProcess because that method returns early
                    // while a session still exists.
                    PersonalLogic.getInstance().logout();
                    // Empty branch and run IDs are passed, so the login screen receives empty
                    // "branchId" and "runId" extras.
                    perfomLoginProcess(activity, "", "");
                }

                dialogFragment.dismiss();
            }
        });

        // A plain Activity that is not a FragmentActivity gets no dialog at all, with no log
        // entry.
        if (activity instanceof FragmentActivity) {
            if (((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag(TAG) == null) {
                try {
                    dialogFragment.show(
                            ((FragmentActivity) activity)
                                    .getSupportFragmentManager(), TAG);
                } catch (IllegalStateException e) {
                    LogUtil.w(TAG, "IllegalStateException from DialogFragment");
                }
            }
        }
    }

    private void showDisableToast() {
        // Built with the application context, so the toast does not depend on the receiving
        // activity still being in front.
        Toast toast = Toast.makeText(HBApplication.getAppContext(),
                "目前無法使用此功能，\n請稍候再試。", Toast.LENGTH_SHORT);
        // Assumes the default toast view is a LinearLayout whose first child is the message
        // TextView; when the toast has no such view, the message is shown without centring.
        if (toast.getView() instanceof LinearLayout) {
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        toast.show();
    }

    /**
     * instanceof also accepts subclasses of these three reader activities.
     */
    private boolean isReaderActivity(Activity activity) {
        if (activity instanceof NewEpubReaderActivity) {
            return true;
        } else if (activity instanceof NewEPub3ReaderActivity) {
            return true;
        } else if (activity instanceof NewPurePdfActivity) {
            return true;
        }

        return false;
    }

    private boolean isBookListRequest(String requestType) {
        // Any request type other than these three returns false, so a session-key failure on other
        // requests changes nothing on the main or splash screens.
        if (requestType.equals(RequestType.GET_APP_VERSION.toString())
                || requestType.equals(RequestType.GET_BOOK_LIST.toString())
                || requestType.equals(RequestType.GET_MR_PACKAGE_LIST
                .toString())) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isOrderRequest(String requestType) {
        if (requestType.equals(RequestType.ORDER_BOOK_NOTIFICATION.toString())
                || requestType.equals(RequestType.DELETE_ORDER_BOOK_NOTIFICATION
                .toString())) {
            return true;
        } else {
            return false;
        }
    }

    public void registerReceiver() {
        // The action is RequestType.REQUEST_RESULT_CODE's string, so only broadcasts with exactly
        // that action reach onReceive.
        IntentFilter intentFilter = new IntentFilter(
                RequestType.REQUEST_RESULT_CODE.toString());
        CommunicationsManager.getInstance().registerReceiver(receiver,
                intentFilter);
    }

    public void unregisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(receiver);
    }

    /**
     * Start Login Activity.
     *
     * @param context
     */
    private static void perfomLoginProcess(Context context,
                                           String experienceBranchID, String experienceRunID) {
        // If a session still exists, no login screen is opened. This check is why showLogoutDialog
        // must log out first.
        if (UserPreferencesManager.getInstance().isSessionExist()) {
            return;
        }
        Intent loginIntent = new Intent();
        loginIntent.setClass(context, WebLoginActivity.class);
        loginIntent.putExtra("branchId", experienceBranchID);
        loginIntent.putExtra("runId", experienceRunID);
        // The only caller passes an Activity, so starting the login screen needs no new-task flag.
        context.startActivity(loginIntent);
    }
}
