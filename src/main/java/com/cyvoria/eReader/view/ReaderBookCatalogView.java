package com.cyvoria.eReader.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * The catalogue tab of the reader's quick menu: the book's chapters in a list, from the catalogue
 * adapter the reader hands in (its rows open their chapter).
 */
public class ReaderBookCatalogView extends LinearLayout {

    private final ListView mListV;

    public ReaderBookCatalogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mListV = new ListView(context);
        addView(mListV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCursorAdapter(CursorAdapter adapter) {
        mListV.setAdapter(adapter);
        mListV.setItemsCanFocus(true);
    }
}
