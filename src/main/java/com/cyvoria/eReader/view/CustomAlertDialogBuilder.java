package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;

/**
 * The app's alert dialog: a message above one, two or three buttons, or a password field with
 * one button. Each button closes the dialog and then calls its listener. The dialog on show is
 * kept by HBApplication, so MainActivityV5 can close it.
 */
public class CustomAlertDialogBuilder extends Dialog {

    public interface CustomAlertDialogListener {
        void onLeftBtnOnClick();

        void onRightBtnOnClick();
    }

    public interface MultiBtnCustomAlertDialogListener {
        void onLeftBtnOnClick();

        void onRightBtnOnClick();

        void onCenterBtnOnClick();
    }

    /** Gets the text typed in; left is the button, right is cancelling the dialog. */
    public interface CustomInputAlertDialogListener {
        void onLeftBtnOnClick(String input);

        void onRightBtnOnClick(String input);
    }

    private final LinearLayout mButtons;

    private CustomAlertDialogBuilder(Context context, int theme, String msg) {
        super(context, theme);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setText(msg);
        message.setPadding(0, 0, 0, pad);
        root.addView(message);
        mButtons = new LinearLayout(context);
        mButtons.setGravity(Gravity.END);
        root.addView(mButtons);
        setContentView(root);
    }

    /** Two buttons. */
    public CustomAlertDialogBuilder(Context context, int theme, String msg, String leftText, String rightText,
                                    final CustomAlertDialogListener listener) {
        this(context, theme, msg);
        addButton(leftText, v -> listener.onLeftBtnOnClick());
        addButton(rightText, v -> listener.onRightBtnOnClick());
    }

    /** One button: it answers onRightBtnOnClick. */
    public CustomAlertDialogBuilder(Context context, int theme, String msg, String rightText,
                                    final CustomAlertDialogListener listener) {
        this(context, theme, msg);
        addButton(rightText, v -> listener.onRightBtnOnClick());
    }

    public CustomAlertDialogBuilder(Context context, int theme, String msg, String leftText, String rightText,
                                    String centerText, final MultiBtnCustomAlertDialogListener listener) {
        this(context, theme, msg);
        addButton(leftText, v -> listener.onLeftBtnOnClick());
        addButton(centerText, v -> listener.onCenterBtnOnClick());
        addButton(rightText, v -> listener.onRightBtnOnClick());
    }

    /** A password field and one button. */
    public CustomAlertDialogBuilder(Context context, int theme, String msg, String buttonText,
                                    final CustomInputAlertDialogListener listener) {
        this(context, theme, msg);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ((LinearLayout) mButtons.getParent()).addView(input, 1);
        addButton(buttonText, v -> listener.onLeftBtnOnClick(input.getText().toString()));
        setOnCancelListener(d -> listener.onRightBtnOnClick(input.getText().toString()));
    }

    private void addButton(String text, final View.OnClickListener action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            action.onClick(v);
        });
        mButtons.addView(button);
    }

    @Override
    public void show() {
        HBApplication.getInstance().setDialogRef(this);
        super.show();
    }
}
