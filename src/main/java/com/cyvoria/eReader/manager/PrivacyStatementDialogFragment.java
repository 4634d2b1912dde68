/*
 * Shows a privacy-statement dialog that cannot be cancelled, whose company line and link target
 * depend on the stored declarant setting and, for setting 1, on the TPA id. onCreateView reads the
 * confirm listener and the optional extra view, so callers build the dialog with newInstance and
 * call setConfirmButtonOnclickListener and setView before it is shown. While attached, the
 * fragment listens on the shared bus and closes itself on a dismiss-all event.
 */
package com.cyvoria.eReader.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.SheDialogFragment;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.reflect.FieldUtils;

public class PrivacyStatementDialogFragment extends SheDialogFragment {
    private int style;
    private int theme;
    private View view;
    private View.OnClickListener oclRight;

    /**
     * Keeps style and theme in the arguments bundle so onCreate can read them again after
     * recreation; a fragment built without this method has null arguments and onCreate would
     * throw.
     */
    public static PrivacyStatementDialogFragment newInstance(int style, int theme) {
        PrivacyStatementDialogFragment dlgFragment = new PrivacyStatementDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("style", style);
        bundle.putInt("theme", theme);
        dlgFragment.setArguments(bundle);
        return dlgFragment;
    }

    public void setConfirmButtonOnclickListener(View.OnClickListener oclRight) {
        this.oclRight = oclRight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        style = getArguments().getInt("style");
        theme = getArguments().getInt("theme");
        // setStyle has to run here, before the dialog is built, for the style and theme to take
        // effect.
        setStyle(style, theme);
        // Back press and outside touches do not close the dialog, so it stays up until code
        // dismisses it, for example the bus handler below.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_privacy_statement, container, false);
        TextView tvCompany = (TextView) v.findViewById(R.id.tv_company);
        String strCompany = "";
        String url = "https://www.bookstore.example/Homes/action/1/1243";
        // Example: declarant 2 gives the cht text and the base URL, and so does declarant 1 with
        // TPA id TPAID_CHT; declarant 1 with any other TPA, or any other declarant value, gives
        // the she text and the URL with tab=RIGHT.
        int privacyDeclarant = UserPreferencesManager.getInstance().getPrivacyDeclarant();
        if (privacyDeclarant == 2) {
            strCompany = getString(R.string.privacy_statement_company_cht);
        } else if (privacyDeclarant == 1) {
            // declarant decided by the user's TPA
            if (UserPreferencesManager.getInstance().getTPAId() == UserPreferencesManager.TPAID_CHT) {
                strCompany = getString(R.string.privacy_statement_company_cht);
            } else {
                strCompany = getString(R.string.privacy_statement_company_she);
                url = "https://www.bookstore.example/Homes/action/1/1243?tab=RIGHT";
            }
        } else {
            strCompany = getString(R.string.privacy_statement_company_she);
            url = "https://www.bookstore.example/Homes/action/1/1243?tab=RIGHT";
        }

        if (SystemManager.getInstance().isPad()) {
            // On pads the company text (black) and the terms text (blue, underlined) are joined
            // into one spannable, and the whole TextView acts as the link.
            SpannableStringBuilder htmlSpanBuilder = new SpannableStringBuilder();
            SpannableString strCom = new SpannableString(strCompany);
            strCom.setSpan(new ForegroundColorSpan(Color.BLACK), 0, strCom.length(), 0);
            htmlSpanBuilder.append(strCom);

            SpannableString strTerms = new SpannableString(getString(R.string.privacy_statement_terms_pad));
            strTerms.setSpan(new ForegroundColorSpan(Color.parseColor("#008fd3")), 0, strTerms.length(), 0);
            strTerms.setSpan(new UnderlineSpan(), 0, strTerms.length(), 0);
            htmlSpanBuilder.append(strTerms);

            tvCompany.setText(htmlSpanBuilder, TextView.BufferType.SPANNABLE);
            // link click handler
            final String finalUrl = url;
            tvCompany.setOnClickListener(view -> {
                Uri uri = Uri.parse(finalUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
        } else {
            tvCompany.setText(strCompany);
            final String finalUrl = url;
            // On other devices the separate tv_content view carries the link instead.
            TextView tvTerm = (TextView) v.findViewById(R.id.tv_content);
            tvTerm.setOnClickListener(view -> {
                Uri uri = Uri.parse(finalUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            });
        }
        // 確認
        Button btnRight = (Button) v.findViewById(R.id.btn_confirm);
        // oclRight is read at this point, so the listener must be set before the view is created;
        // if it is still null, the button gets no listener.
        btnRight.setOnClickListener(oclRight);
        // 勾選
        CheckBox isCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
        // Ticking the box enables the confirm button, and unticking it disables it again.
        isCheckBox.setOnCheckedChangeListener((compoundButton, b) -> btnRight.setEnabled(b));
        // A view passed to setView is placed inside the frame container.
        if (view != null) {
            FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.kollect_dailog_view);
            frameLayout.addView(view);
        }
        return v;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister call in onDetach, so the bus stops delivering events once the
        // fragment is detached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onNotifyDismissAllDialogFragmentEvent(NotifyDismissAllDialogFragmentEvent event) {
        // Dismissal that allows state loss lets this run even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Writes the private dismissed and shown-by-me flags through reflection, then commits
            // with commitAllowingStateLoss so that showing the dialog after state is saved does
            // not throw. Any exception is only printed, and the dialog is then not added.
            FieldUtils.writeField(this, "mDismissed", false, true);
            FieldUtils.writeField(this, "mShownByMe", true, true);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
