package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One row of the My Documents list; init puts the row's document view in it, replacing the one
 * it showed before it was recycled.
 */
public class MyDocumentListView extends FrameLayout {

    public MyDocumentListView(Context context) {
        super(context);
    }

    public void init(View content) {
        removeAllViews();
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
