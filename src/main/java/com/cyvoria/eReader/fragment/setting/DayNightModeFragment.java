/*
 * Shows a settings page where the reader theme (day, night or paper) is picked on a multi-state
 * switch, plus a per-user switch for bright font color in night mode. onCreateView inflates the
 * page and creates a main-thread Handler. onViewCreated then finds the views, attaches click
 * listeners and calls init, which preselects the switch from the saved background color before
 * listening for changes. Picking a state writes a background and font color pair into the shared
 * BookSetting, saves it through BookLogic and shows the second option block only for night. The
 * font button flips a preference that UserPreferencesManager stores for the current user, and
 * button backgrounds are repainted through posts to the Handler.
 */
package com.cyvoria.eReader.fragment.setting;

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
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.davidmiguel.multistateswitch.MultiStateSwitch;
import com.davidmiguel.multistateswitch.State;
import com.davidmiguel.multistateswitch.StateListener;

import java.util.Arrays;
import java.util.List;

/**
 * Handles its own button clicks and the theme switch's selections; positions 0, 1 and 2 mean day,
 * night and paper in both init and onStateSelected.
 */
public class DayNightModeFragment extends BaseDialogFragment implements View.OnClickListener, StateListener {
    private static final String TAG = DayNightModeFragment.class.getSimpleName();

    private View rootLayout;

    /**
     * Created in onCreateView; setBtnStatus and showToast do nothing while it is still null.
     */
    private Handler mHandler;

    private TextView mHeaderTitle;
    private LinearLayout btnBack;
    /**
     * Holds the bright font color button, so it is shown only while position 1 (night) is
     * selected.
     */
    private ConstraintLayout option2Container;
    private MultiStateSwitch themeSwitch;
    private Button btnBrightFontColor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());

        // Inflated without a parent, so the root's own layout_ attributes from XML are not
        // applied.
        rootLayout = inflater.inflate(R.layout.fragment_daynightmode_setting,null);
        // Returning true consumes every touch that reaches the root.
        rootLayout.setOnTouchListener((v, event) -> true);
        ConstraintLayout c = (ConstraintLayout) this.rootLayout.findViewById(R.id.layout);
        // The inner layout fills the root in both directions.
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        c.setLayoutParams(p);
        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getViews must run first: setListener skips null views, and init needs themeSwitch and
        // option2Container.
        getViews();
        setListener(true);

        init();
    }

    private void init() {
        // The string switch below needs a non-null color and matches exactly, so "#f4f4f4" in
        // lower case falls to the default and shows day.
        String backgroundColor = BookLogic.getInstance(). getBookSetting().getBackgroundColor();
        int typePosition;

        // 3 款原廠背景顏色，其他顏色一律視為 day
        switch(backgroundColor) {
            case "#F4F4F4": //day
                typePosition = 0;
                break;
            case "#252525": //night
                typePosition = 1;
                break;
            case "#ECE1CB": //paper
                typePosition = 2;
                break;
            default:
                typePosition = 0;
                break;
        }

        // The state listener is attached only after this call, so showing the saved theme neither
        // saves the colors nor logs a selection.
        themeSwitch.selectState(typePosition);
        themeSwitch.addStateListener(this);

        // Same visibility rule as onStateSelected, so the block matches the preselected theme.
        int optionVisible = typePosition == 1 ? View.VISIBLE : View.GONE;
        option2Container.setVisibility(optionVisible);

        // Read for the current user, so each account keeps its own setting.
        boolean isOpen = UserPreferencesManager.getInstance().getNightModeUseBrightFontcolor(SystemManager.getInstance().getCurrentUser());
        setBtnStatus(btnBrightFontColor, isOpen);
    }

    private void getViews() {
        mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
        mHeaderTitle.setText(getString(R.string.setting_page_day_mode));
        btnBack = rootLayout.findViewById(R.id.btGoBack);
        themeSwitch = rootLayout.findViewById(R.id.themeSwitch);
        btnBrightFontColor = rootLayout.findViewById(R.id.btn_use_bright_fontcolor);
        option2Container = rootLayout.findViewById(R.id.constraintLayout_block2);


        // The switch labels come from this array in order, so its entries must follow day, night,
        // paper to match the positions.
        List<String> states = Arrays.asList(getResources().getStringArray(R.array.reader_theme_array));
        themeSwitch.addStatesFromStrings(states);

        // On tablets, except the model the second check excludes, the back button is hidden but
        // keeps its space, since INVISIBLE still takes part in layout.
        if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
            btnBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passing true makes this fragment the click handler and false clears it. The null checks let
     * it run even if a view was not found.
     */
    private void setListener(boolean set) {
        if(btnBack != null) {
            btnBack.setOnClickListener(set ? this : null);
        }

        if(btnBrightFontColor != null) {
            btnBrightFontColor.setOnClickListener(set ? this :null);
        }
    }

    /**
     * Edits the BookSetting object that BookLogic returns and then saves it. A position other than
     * 0 to 2 matches no case, so the setting is saved unchanged and the event is logged with an
     * empty label.
     */
    @Override
    public void onStateSelected(int pos, State state) {
        BookSetting bookSetting = BookLogic.getInstance().getBookSetting();
        String value = "";

        switch (pos) {
            case 0:
                bookSetting.setBackgroundColor("#F4F4F4");
                bookSetting.setFontColor("#000000");

                value = getResources().getString(R.string.reader_theme_day);
                break;
            case 1:
                bookSetting.setBackgroundColor("#252525");
                bookSetting.setFontColor("#9FB2B6");

                value = getResources().getString(R.string.reader_theme_night);
                break;
            case 2:
                bookSetting.setBackgroundColor("#ECE1CB");
                bookSetting.setFontColor("#615336");

                value = getResources().getString(R.string.reader_theme_paper);
                break;
        }

        BookLogic.getInstance().updateBookSetting(bookSetting);

        // Choosing night (1) reveals the bright font option, and day or paper hides it.
        int optionVisible = pos == 1 ? View.VISIBLE : View.GONE;
        option2Container.setVisibility(optionVisible);

        // Logs the chosen theme's label under the day/night option category, with the last two
        // fields empty.
        HBApplication.setFirebaseLogEvent(
                getString(R.string.category_daynight_mode_option1),
                value,
                "",
                "");
    }

    @Override
    public void onClick(View v) {
        // Back pops the activity's fragment back stack, and does nothing when the fragment is not
        // attached.
        if (v.getId() == R.id.btGoBack) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (v.getId() == R.id.btn_use_bright_fontcolor) {
            // The new value is the negation of the stored preference rather than of the button's
            // look, so storage stays the source of truth.
            boolean isOpen = UserPreferencesManager.getInstance().getNightModeUseBrightFontcolor(SystemManager.getInstance().getCurrentUser());
            isOpen = !isOpen;
            UserPreferencesManager.getInstance().setNightModeUseBrightFontcolor(SystemManager.getInstance().getCurrentUser(), isOpen);
            setBtnStatus(btnBrightFontColor, isOpen);

            HBApplication.setFirebaseLogEvent(
                    getString(R.string.category_daynight_mode_option2),
                    getString(isOpen ? R.string.action_notify_on : R.string.action_notify_off),
                    "",
                    "");
        }
    }

    /**
     * Posts the repaint to the main Handler, so even on the main thread it runs on a later loop
     * pass. It is skipped when the handler or the button is null.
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
