package com.cyvoria.eReader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cyvoria.eReader.BaseActivity;

/**
 * Asked from the article reader when no text-to-speech engine is installed: installing one
 * answers RESULT_OK (the reader then opens the install), anything else RESULT_CANCELED.
 */
public class BlogArticleDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setMessage("尚未安裝語音朗讀引擎，是否前往安裝？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
