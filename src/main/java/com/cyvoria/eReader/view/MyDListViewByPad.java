package com.cyvoria.eReader.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;

/**
 * A My Documents row on a pad: the document and the up to two more it carries (subData,
 * subData2) side by side, each in a third of the row.
 */
public class MyDListViewByPad extends LinearLayout {

    public MyDListViewByPad(Context context, MyDocumentData myD, MyDocumentFragment.MyDocNoteClickListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        MyDocumentData[] docs = {myD, myD.getSubData(), myD.getSubData2()};
        for (MyDocumentData doc : docs) {
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            if (doc != null) {
                addView(new MyDOnePictureView(context, doc, listener), params);
            } else {
                addView(new android.view.View(context), params);
            }
        }
    }
}
