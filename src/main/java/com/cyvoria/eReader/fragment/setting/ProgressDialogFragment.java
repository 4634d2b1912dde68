package com.cyvoria.eReader.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvoria.eReader.fragment.BaseDialogFragment;

/**
 * A spinner shown while something loads. Made cancelable, Back closes it and tells the listener.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    public interface ProgressDialogListener {
        void onCancel();
    }

    private ProgressDialogListener mListener;

    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void setListener(ProgressDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(inflater.getContext());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) mListener.onCancel();
    }
}
