package com.cyvoria.eReader.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.fragment.BaseDialogFragment;

/**
 * The app's toast: a short message in a dialog that closes itself after a moment, or when tapped.
 * The callback, if any, hears when it has closed.
 */
public class TipsDialogFragmentV5 extends BaseDialogFragment {

    public interface OnDissmissCallback {
        void onDissmiss();
    }

    private static final long SHOW_TIME_MS = 2000;

    private String mMsg = "";
    private OnDissmissCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static TipsDialogFragmentV5 newInstance(int theme) {
        TipsDialogFragmentV5 fragment = new TipsDialogFragmentV5();
        Bundle args = new Bundle();
        args.putInt("theme", theme);
        fragment.setArguments(args);
        return fragment;
    }

    public static TipsDialogFragmentV5 newInstance(int theme, OnDissmissCallback callback) {
        TipsDialogFragmentV5 fragment = newInstance(theme);
        fragment.mCallback = callback;
        return fragment;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getArguments() == null ? 0 : getArguments().getInt("theme"));
        if (savedInstanceState != null) {
            mMsg = savedInstanceState.getString("msg", mMsg);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("msg", mMsg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setText(mMsg);
        text.setOnClickListener(v -> dismissAllowingStateLoss());
        return text;
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(() -> {
            if (isAdded()) dismissAllowingStateLoss();
        }, SHOW_TIME_MS);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mHandler.removeCallbacksAndMessages(null);
        if (mCallback != null) {
            OnDissmissCallback callback = mCallback;
            mCallback = null;
            callback.onDissmiss();
        }
    }
}
