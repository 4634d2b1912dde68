/*
 * Shows a settings page with three notification switches, for unread items, discounts and the
 * audio status bar, each kept as a flag in UserPreferencesManager. onCreateView inflates the page,
 * creates a main-thread Handler, finds the views and attaches click listeners, and onViewCreated
 * then paints each button from its stored flag. A click flips the stored flag, repaints the button
 * through the Handler and logs the choice. When a switch is turned off, the notifications it
 * governs are cancelled, either through SyncDataLogic or directly with the system
 * NotificationManager.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;

/**
 * Handles its own button clicks; the three switches share one pattern in onClick.
 */
public class NotifyManagementFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = NotifyManagementFragment.class.getSimpleName();

    private View rootLayout;
    /**
     * Created before getViews in onCreateView; setBtnStatus and showToast do nothing while it is
     * null.
     */
    private Handler mHandler;

    private TextView mHeaderTitle;
    private LinearLayout btnBack;
    private Button btnUnread;
    private Button btnDiscount;
    private Button btnAudioStatusbar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());

        // Inflated without a parent, so the root's own layout_ attributes from XML are not
        // applied.
        rootLayout = inflater.inflate(R.layout.fragment_notify_management, null);
        // Returning true consumes every touch that reaches the root.
        rootLayout.setOnTouchListener((v, event) -> true);
        ConstraintLayout c = (ConstraintLayout) this.rootLayout.findViewById(R.id.layout);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        c.setLayoutParams(p);
        // Views are found and listeners attached here, before onViewCreated runs init, which needs
        // the button fields.
        getViews();
        setListener(true);
        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Each button shows its own stored flag; these flags take no user argument, unlike the night
     * font preference.
     */
    private void init() {
        setBtnStatus(btnUnread, UserPreferencesManager.getInstance().getIsNotifyUnread());
        setBtnStatus(btnDiscount, UserPreferencesManager.getInstance().getIsNotifyDiscount());
        setBtnStatus(btnAudioStatusbar, UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar());
    }

    private void getViews() {
        mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
        mHeaderTitle.setText(getString(R.string.setting_page_notify_management));
        btnBack = rootLayout.findViewById(R.id.btGoBack);
        btnUnread = rootLayout.findViewById(R.id.btn_notify_unread);
        btnDiscount = rootLayout.findViewById(R.id.btn_notify_discount);
        btnAudioStatusbar = rootLayout.findViewById(R.id.btn_notify_audio_statusbar);

        // On tablets, except the model the second check excludes, the back button is hidden but
        // keeps its layout space.
        if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btnBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passing true makes this fragment the click handler for each found button, and false clears
     * it.
     */
    private void setListener(boolean set) {
        if(btnBack != null) {
            btnBack.setOnClickListener(set ? this : null);
        }

        if(btnUnread != null) {
            btnUnread.setOnClickListener(set ? this : null);
        }

        if(btnDiscount != null) {
            btnDiscount.setOnClickListener(set ? this : null);
        }

        if(btnAudioStatusbar != null) {
            btnAudioStatusbar.setOnClickListener(set ? this : null);
        }
    }

    /**
     * Each switch follows the same order: read the stored flag, negate it, store it, repaint, log,
     * and cancel shown notifications only when the new value is off.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btGoBack) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.btn_notify_unread) {
            boolean isOpen = UserPreferencesManager.getInstance().getIsNotifyUnread();
            isOpen = !isOpen;
            UserPreferencesManager.getInstance().setIsNotifyUnread(isOpen);
            setBtnStatus(btnUnread, isOpen);
            HBApplication.setFirebaseLogEvent(
                    getString(R.string.category_notify_unread),
                    getString(isOpen ? R.string.action_notify_on : R.string.action_notify_off),
                    "",
                    "");

            // Turning the switch on posts nothing here; only turning it off acts on notifications
            // already shown.
            if(!isOpen) {
                // Unread uses id 1 and discount uses id 0 in the cancelNotification call below, so
                // these arguments must stay distinct.
                SyncDataLogic.getInstance().cancelNotification(getActivity(), 1);
            }
        } else if (v.getId() == R.id.btn_notify_discount) {
            boolean isOpen = UserPreferencesManager.getInstance().getIsNotifyDiscount();
            isOpen = !isOpen;
            UserPreferencesManager.getInstance().setIsNotifyDiscount(isOpen);
            setBtnStatus(btnDiscount, isOpen);
            HBApplication.setFirebaseLogEvent(
                    getString(R.string.category_notify_promotion),
                    getString(isOpen ? R.string.action_notify_on : R.string.action_notify_off),
                    "",
                    "");

            if(!isOpen) {
                SyncDataLogic.getInstance().cancelNotification(getActivity(), 0);
            }
        } else if (v.getId() == R.id.btn_notify_audio_statusbar) {
            boolean isOpen = UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar();
            isOpen = !isOpen;
            UserPreferencesManager.getInstance().setIsNotifyAudioStatusbar(isOpen);
            setBtnStatus(btnAudioStatusbar, isOpen);
            HBApplication.setFirebaseLogEvent(
                    getString(R.string.category_notify_audio_statusbar),
                    getString(isOpen ? R.string.action_notify_on : R.string.action_notify_off),
                    "",
                    "");

            if(!isOpen) {
                // Three notification ids are cancelled: the two activity constants and the literal
                // 22. Cancelling an id with nothing shown has no effect.
                NotificationManager notifyManager = (NotificationManager) HBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(MainActivityV5.ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR);
                notifyManager.cancel(22);
                notifyManager.cancel(NewEPub3ReaderActivity.ID_NOTIFICATION_FOR_EPUB3_AUDIO_STATUSBAR);
            }
        }
    }

    /**
     * Posts the repaint to the main Handler, so it runs on a later loop pass. It is skipped when
     * the handler or the button is null.
     */
    private void setBtnStatus(View btn, boolean isOpen){
        if(mHandler != null && btn != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btn.setBackgroundResource(isOpen ? R.drawable.setting_open : R.drawable.setting_close);
                }
            });
        }
    }

    /**
     * The activity is looked up when the posted task runs, not when the toast is requested.
     */
    private void showToast(String msg){
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the view is torn down, so the buttons no longer refer to
        // this fragment.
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
        // Registered on the event bus only while resumed; this must stay paired with the
        // unregister in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
