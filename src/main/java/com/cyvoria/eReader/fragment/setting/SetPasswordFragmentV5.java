/*
 * Runs a three-page password screen held in a ViewFlipper: page 0 sets a first password, page 1
 * checks the current password and either clears it or moves to the reset page, and page 2 replaces
 * it after checking the old one. onCreateView picks the starting page by whether
 * UserPreferencesManager holds a non-empty stored password. onClick handles every registered
 * button, reading the EditTexts and reading or writing the stored password. On phones it reports
 * through a MainActivityV5 toast; on pads it shows an inline message and a DialogActivity toast.
 * setListener attaches the click listener and four MyTextWatcher instances in onCreateView and
 * detaches them in onDestroyView.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class SetPasswordFragmentV5 extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "SetPasswordFragmentV5";
    private TextView mHeaderTitle;
    private LinearLayout btnBack;
    private LinearLayout rootLayout;
    /**
     * Index 0, 1 and 2 of this flipper are the INIT, MANAGE and RESET pages, in the order
     * switchPasswordPage relies on.
     */
    ViewFlipper pageFlipper;
    private EditText edInitPass;
    private Button btnInitConfirm;
    private EditText edCurPass;
    private TextView txManageMessage;
    private Button btnReset;
    private Button btnClear;
    private EditText edOriginPass;
    private EditText edNewPass;
    private TextView txResetMessage;
    private Button btnCancelReset;
    private Button btnConfirmReset;
    /**
     * Each state maps to one flipper child in switchPasswordPage: INIT to 0, MANAGE to 1, RESET to
     * 2.
     */
    enum PASSWORD_STATE {
        INIT, MANAGE, RESET;
    }
    
    /**
     * Tags which EditText a MyTextWatcher serves, so one watcher class can drive different
     * buttons.
     */
    enum EDITTEXT_TYPE {
        INIT, CLEAR, ORIGIN, RESET;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the XML layout params of the root are not applied; the
        // inner view's params are set to MATCH_PARENT in both directions just below.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_setpassword_v5,
                null);

        View mainView = rootLayout.findViewById(R.id.layout);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // getViews must run before setListener, which skips any view still null, and before
        // switchPasswordPage, which uses the flipper and EditTexts without null checks.
        getViews();
        setListener(true);
        
        // The stored password doubles as the page choice: a non-empty value such as "1234" opens
        // MANAGE, and an empty string opens INIT.
        String protectPass = UserPreferencesManager.getInstance().get18ProtectMiMa();
        if(protectPass.length() > 0) {
            switchPasswordPage(PASSWORD_STATE.MANAGE);
        } else {
            switchPasswordPage(PASSWORD_STATE.INIT);
        }
        
        // Returning true consumes touches that no child handles, so they are not passed on to
        // views beneath this layout.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 return true;
            }
        });
        
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds every widget by ID from the inflated root; the fields stay null until this runs.
     */
    private void getViews() {
        mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
        btnBack = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
        
        pageFlipper = (ViewFlipper) rootLayout.findViewById(R.id.setpassword_flipper);
        edInitPass = (EditText) rootLayout.findViewById(R.id.ed_init_pass);
        btnInitConfirm = (Button) rootLayout.findViewById(R.id.btn_init_confirm);
        edCurPass = (EditText) rootLayout.findViewById(R.id.ed_manage_pass);
        txManageMessage = (TextView) rootLayout.findViewById(R.id.tx_manage_message);

        btnReset = (Button) rootLayout.findViewById(R.id.btn_manage_reset);
        btnClear = (Button) rootLayout.findViewById(R.id.btn_manage_clear);
        edOriginPass = (EditText) rootLayout.findViewById(R.id.ed_origin_pass);
        edNewPass = (EditText) rootLayout.findViewById(R.id.ed_reset_pass);
        txResetMessage = (TextView) rootLayout.findViewById(R.id.tx_reset_message);
        btnCancelReset = (Button) rootLayout.findViewById(R.id.btn_cancel_reset);
        btnConfirmReset = (Button) rootLayout.findViewById(R.id.btn_confirm_reset);

        mHeaderTitle.setText("設定密碼");
        
        // Pads other than the one excluded model hide the back button; INVISIBLE keeps its space,
        // so the header layout does not shift.
        if (SystemManager.getInstance().isPad()
                && !SystemManager.getInstance().isASUS_CZ1000()) {
            btnBack.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * With flag true this registers this fragment as click listener and the four watchers; with
     * false it clears the clicks and removes the same watcher instances. Removal works only
     * because the watcher fields are never reassigned.
     */
    private void setListener(boolean flag) {
        if (btnBack != null) {
            btnBack.setOnClickListener(flag ? this : null);
        }
        if(btnReset != null) {
            btnReset.setOnClickListener(flag ? this : null);
        }
        if(btnClear != null) {
            btnClear.setOnClickListener(flag ? this : null);
        }
        if (btnInitConfirm != null) {
            btnInitConfirm.setOnClickListener(flag ? this : null);
        }
        if (btnCancelReset != null) {
            btnCancelReset.setOnClickListener(flag ? this : null);
        }
        if (btnConfirmReset != null) {
            btnConfirmReset.setOnClickListener(flag ? this : null);
        }
        
        if(edInitPass != null) {
            if(flag) {
                edInitPass.addTextChangedListener(initTextWatcher);
            } else {
                edInitPass.removeTextChangedListener(initTextWatcher);
            }
        }
        if(edCurPass != null) {
            if(flag) {
                edCurPass.addTextChangedListener(clearTextWatcher);
            } else {
                edCurPass.removeTextChangedListener(clearTextWatcher);
            }
        }
        if(edOriginPass != null) {
            if(flag) {
                edOriginPass.addTextChangedListener(originTextWatcher);
            } else {
                edOriginPass.removeTextChangedListener(originTextWatcher);
            }
        }
        if(edNewPass != null) {
            if(flag) {
                edNewPass.addTextChangedListener(resetTextWatcher);
            } else {
                edNewPass.removeTextChangedListener(resetTextWatcher);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the views go away, so the watchers and click handler stop
        // firing during view teardown.
        setListener(false);
        super.onDestroyView();
    }

    /**
     * These fields are created with the fragment, before onCreateView, so setListener always has
     * non-null watchers to add or remove.
     */
    MyTextWatcher initTextWatcher = new MyTextWatcher(EDITTEXT_TYPE.INIT);
    MyTextWatcher clearTextWatcher = new MyTextWatcher(EDITTEXT_TYPE.CLEAR);
    MyTextWatcher originTextWatcher = new MyTextWatcher(EDITTEXT_TYPE.ORIGIN);
    MyTextWatcher resetTextWatcher = new MyTextWatcher(EDITTEXT_TYPE.RESET);
    
    /**
     * Only the CLEAR and ORIGIN types change a button; every type runs the shared reset of error
     * colours and messages below.
     */
    class MyTextWatcher implements TextWatcher {
        EDITTEXT_TYPE type;
        public MyTextWatcher(EDITTEXT_TYPE type) {
            this.type = type;
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Spaces are stripped before measuring, so text of only spaces counts as empty: "   "
            // leaves the linked button disabled and keeps any error shown.
            String tmpStr = s.toString().replace(" ", "");
            switch(type) {
            case INIT:
                break;
            case CLEAR:
                // The clear button is enabled only while the current-password field has non-space
                // text.
                btnClear.setEnabled(tmpStr.length() != 0);
                break;
            case ORIGIN:
                // The reset confirm button follows the old-password field, not the new-password
                // field; an empty new password is caught later by the length check in onClick.
                btnConfirmReset.setEnabled(tmpStr.length() != 0);
                break;
            case RESET:
                break;
            }
            
            // Typing non-blank text in any watched field restores the normal colour on three
            // fields and hides both messages, whichever page is showing. When switchPasswordPage
            // clears a field, the text is empty, so this block is skipped.
            if(tmpStr.length() > 0) {
                // 去除密碼錯誤提示
                edOriginPass.setTextColor(Color.parseColor("#333333"));
                edCurPass.setTextColor(Color.parseColor("#333333"));
                edNewPass.setTextColor(Color.parseColor("#333333"));
                
                txManageMessage.setVisibility(View.INVISIBLE);
                txManageMessage.setText("");
                txResetMessage.setVisibility(View.INVISIBLE);
                txResetMessage.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Held in a final local so the anonymous dismiss callbacks below can call onBackPressed on
        // it.
        final Activity activity = getActivity();
        if (v.getId() == R.id.btGoBack) {
            hideKeyboard();
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.btn_init_confirm) {
            String inputPassword = edInitPass.getText().toString();
            // Length must be 4 to 8 inclusive on the raw text, where spaces count: "123" (3) and
            // "123456789" (9) are rejected, "1234" and "12345678" are stored.
            if(inputPassword.length() < 4 || inputPassword.length() > 8) {
                hideKeyboard();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_wrong_char_size));
                } else if (activity instanceof DialogActivity) {
                    ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_wrong_char_size));
                }
            } else {
                UserPreferencesManager.getInstance().set18ProtectMiMa(inputPassword);
                hideKeyboard();
                // On a phone this shows a toast and pops the back stack at once. On a pad it
                // closes only after the tip is dismissed, and only when hosted in a
                // DialogActivity.
                if (!SystemManager.getInstance().isPad()) {
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_set_success));
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    if (activity instanceof DialogActivity) {
                        ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_set_success), new TipsDialogFragmentV5.OnDissmissCallback() {
                            @Override
                            public void onDissmiss() {
                                ((DialogActivity) activity).onBackPressed();
                            }
                        });
                    }
                }
            }
        } else if (v.getId() == R.id.btn_manage_reset) {
            // switchPasswordPage empties all four fields, so nothing typed on the manage page
            // carries over to the reset page.
            hideKeyboard();
            switchPasswordPage(PASSWORD_STATE.RESET);
        } else if (v.getId() == R.id.btn_manage_clear) {
            // Input is accepted if it equals the universal value, which is tried only when
            // non-empty so an empty input cannot match an empty one, or else if it equals the
            // stored password.
            String universal_mima = PersonalLogic.getInstance().getUniversalMiMa();
            String inputStr = edCurPass.getText().toString();
            boolean right = false;
            if(universal_mima.length() > 0) {
                right = inputStr.equals(universal_mima);
            }
            if(!right) {
                right = inputStr.equals(UserPreferencesManager.getInstance().get18ProtectMiMa());
            }
            if(right){
                // Storing an empty string is how the password is cleared; the next onCreateView
                // then opens the INIT page.
                UserPreferencesManager.getInstance().set18ProtectMiMa("");
                edCurPass.setTextColor(Color.parseColor("#333333"));
                if (!SystemManager.getInstance().isPad()) {
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_clear_success));
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // On a pad the success is shown both inline, in the normal colour, and as a
                    // tip whose dismissal closes the DialogActivity.
                    txManageMessage.setVisibility(View.VISIBLE);
                    txManageMessage.setTextColor(Color.parseColor("#333333"));
                    txManageMessage.setText(getString(R.string.set_18x_password_clear_success));
                    if (activity instanceof DialogActivity) {
                        ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_clear_success), new TipsDialogFragmentV5.OnDissmissCallback() {
                            @Override
                            public void onDissmiss() {
                                ((DialogActivity) activity).onBackPressed();
                            }
                        });
                    }
                }
            } else {
                // The error colour marks the field red; it stays until the user types non-blank
                // text, which the watcher turns back to normal.
                edCurPass.setTextColor(Color.parseColor("#B01D00"));
                if (!SystemManager.getInstance().isPad()) {
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_wrong_pass));
                    }
                } else {
                    txManageMessage.setVisibility(View.VISIBLE);
                    txManageMessage.setTextColor(Color.parseColor("#B01D00"));
                    txManageMessage.setText(getString(R.string.set_18x_password_wrong_pass));
                    if (activity instanceof DialogActivity) {
                        ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_wrong_pass));
                    }
                }
            }
        } else if (v.getId() == R.id.btn_cancel_reset) {
            hideKeyboard();
            // Cancel leaves the screen instead of returning to the manage page: a phone pops the
            // back stack, a pad presses back on its DialogActivity.
            if (!SystemManager.getInstance().isPad()) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                if (activity instanceof DialogActivity) {
                    ((DialogActivity) activity).onBackPressed();
                }
            }
        } else if (v.getId() == R.id.btn_confirm_reset) {
            // The old password is checked first and the new one's length second, so a wrong old
            // password is reported even when the new one is also invalid.
            String inputNewStr = edNewPass.getText().toString();
            String inputOldStr = edOriginPass.getText().toString();
            // 密碼輸入正確, 執行更換密碼動作
            if(inputOldStr.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
                // 新密碼需為四到八字元
                if(inputNewStr.length() < 4 || inputNewStr.length() > 8) {
                    // 輸入錯誤
                    edOriginPass.setTextColor(Color.parseColor("#B01D00"));
                    edNewPass.setTextColor(Color.parseColor("#B01D00"));
                    if (!SystemManager.getInstance().isPad()) {
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_wrong_char_size));
                        }
                    } else {
                        txResetMessage.setVisibility(View.VISIBLE);
                        txResetMessage.setTextColor(Color.parseColor("#B01D00"));
                        txResetMessage.setText(getString(R.string.set_18x_password_wrong_char_size));
                        ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_wrong_char_size));
                    }
                } else {
                    // 生效新密碼
                    UserPreferencesManager.getInstance().set18ProtectMiMa(inputNewStr);
                    // The fields are cleared after the new value is stored; clearing fires the
                    // watchers with empty text, which disables the reset confirm button.
                    edOriginPass.setText("");
                    edNewPass.setText("");
                    hideKeyboard();
                    edOriginPass.setTextColor(Color.parseColor("#333333"));
                    edNewPass.setTextColor(Color.parseColor("#333333"));
                    if (!SystemManager.getInstance().isPad()) {
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getString(R.string.set_18x_password_set_success));
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        txResetMessage.setVisibility(View.VISIBLE);
                        txResetMessage.setTextColor(Color.parseColor("#333333"));
                        txResetMessage.setText(getString(R.string.set_18x_password_set_success));
                        if (activity instanceof DialogActivity) {
                            ((DialogActivity) activity).showToast(getString(R.string.set_18x_password_set_success), new TipsDialogFragmentV5.OnDissmissCallback() {
                                @Override
                                public void onDissmiss() {
                                    ((DialogActivity) activity).onBackPressed();
                                }
                            });
                        }
                    }
                }
            } else {
                // With a wrong old password, its own length picks the message: "12" (2 chars) gets
                // the wrong-size text, "12345" (5 chars) gets the wrong-password text.
                boolean condition = inputOldStr.length() >= 4 && inputOldStr.length() <= 8;
                String msg = getString(condition ? R.string.set_18x_password_wrong_pass : R.string.set_18x_password_wrong_char_size);
                // Both reset fields turn red even though only the old one failed to match.
                edOriginPass.setTextColor(Color.parseColor("#B01D00"));
                edNewPass.setTextColor(Color.parseColor("#B01D00"));
                if (!SystemManager.getInstance().isPad()) {
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(msg);
                    }
                } else {
                    txResetMessage.setVisibility(View.VISIBLE);
                    txResetMessage.setTextColor(Color.parseColor("#B01D00"));
                    txResetMessage.setText(getString(R.string.set_18x_password_wrong_pass));
                    ((DialogActivity) activity).showToast(msg);
                }
            }
        }
    }
    
    /**
     * Child indices must match the order of pages in the flipper layout. Every switch also empties
     * all four fields, so no input survives a page change.
     */
    private void switchPasswordPage(PASSWORD_STATE state) {
        switch (state) {
            case INIT:
                pageFlipper.setDisplayedChild(0);
                break;
            case MANAGE:
                pageFlipper.setDisplayedChild(1);
                break;
            case RESET:
                pageFlipper.setDisplayedChild(2);
                break;
        }
        // These setText calls notify the attached watchers, which update the clear and reset
        // confirm buttons from the now-empty fields.
        edInitPass.setText("");
        edCurPass.setText("");
        edOriginPass.setText("");
        edNewPass.setText("");
    }

    /**
     * peekDecorView returns null when the window's decor is not yet created; then there is no
     * window token and the call is skipped.
     */
    public void hideKeyboard() {
        View view = getActivity().getWindow().peekDecorView();
        if (null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A flags value of 0 hides the soft keyboard for this window unconditionally.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
