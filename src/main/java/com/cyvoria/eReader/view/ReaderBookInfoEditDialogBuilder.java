package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small dialog to edit one book field (name or author): the prompt, the current text to edit,
 * OK (hands the text to the listener and closes) and cancel (just closes).
 */
public class ReaderBookInfoEditDialogBuilder extends Dialog {

    public interface ReaderBookInfoEditDialogListener {
        void onClickOkBtn(String msg);
    }

    public ReaderBookInfoEditDialogBuilder(Context context, int theme, String title, String text, final ReaderBookInfoEditDialogListener listener) {
        super(context, theme);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView titleV = new TextView(context);
        titleV.setText(title);
        titleV.setTextColor(Color.BLACK);
        root.addView(titleV);

        final EditText editV = new EditText(context);
        editV.setText(text);
        editV.setTextColor(Color.BLACK);
        editV.setSelection(editV.getText().length());
        root.addView(editV);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelBtn = new Button(context);
        cancelBtn.setText(android.R.string.cancel);
        Button okBtn = new Button(context);
        okBtn.setText(android.R.string.ok);
        buttons.addView(cancelBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(okBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClickOkBtn(String.valueOf(editV.getText()));
                dismiss();
            }
        });
        setContentView(root);
    }
}
