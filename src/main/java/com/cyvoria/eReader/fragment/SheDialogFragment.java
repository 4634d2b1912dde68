package com.cyvoria.eReader.fragment;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's own dialogs; a listener set on it hears when the dialog closes.
 */
public class SheDialogFragment extends DialogFragment {

    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) mOnDismissListener.onDismiss(dialog);
    }
}
