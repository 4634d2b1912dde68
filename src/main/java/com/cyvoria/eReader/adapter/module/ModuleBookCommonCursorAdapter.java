package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

/**
 * The one-row (horizontal) form of ModuleBookCommonFullCursorAdapter on the home page: the same
 * book cards for every CLOUD_BOOK_DATA_TYPE, without the grid's footer cells.
 */
public class ModuleBookCommonCursorAdapter extends ModuleBookCommonFullCursorAdapter {

    public ModuleBookCommonCursorAdapter(Context context, Cursor c, ModuleBookCommonListener listener, Activity activity,
                                         boolean isShowFollow) {
        super(context, c, listener, activity, isShowFollow, DATA_TYPE.BOOK);
    }

    @Override
    public int getItemCount() {
        // The grid count also fixes the column count the cell sizes are taken from.
        super.getItemCount();
        return dataCount;
    }
}
