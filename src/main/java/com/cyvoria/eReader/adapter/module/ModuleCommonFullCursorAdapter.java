package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

/**
 * Full-page grid of a common (editor-made) module. Its rows have the popular list's columns, so
 * it binds them the same way, ranking included.
 */
public class ModuleCommonFullCursorAdapter extends ModulePopularFullCursorAdapter {

    public ModuleCommonFullCursorAdapter(Context context, Cursor c, ModuleCommonBookListener bookListener,
                                         ModuleCommonAudioListener audioListener, ModuleCommonOmiaListener omiaListener, DATA_TYPE type) {
        super(context, c, bookListener, audioListener, omiaListener, type);
    }

    public interface ModuleCommonBookListener extends ModulePopularBookListener {
    }

    public interface ModuleCommonAudioListener extends ModulePopularAudioListener {
    }

    public interface ModuleCommonOmiaListener extends ModulePopularOmiaListener {
    }
}
