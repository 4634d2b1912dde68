package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

/**
 * The one-row list of a common (editor-made) home module. Its rows mix books, audio and OMIA with
 * the popular list's columns, so it shows them as ModulePopularCursorAdapter does.
 */
public class ModuleCommonCursorAdapter extends ModulePopularCursorAdapter {

    public ModuleCommonCursorAdapter(Context context, Cursor cursor, ModuleCommonListener listener, Activity activity, boolean isMixed) {
        super(context, cursor, listener, activity, isMixed);
    }

    public interface ModuleCommonListener extends ModulePopularListener {
    }
}
