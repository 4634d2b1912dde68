package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

/**
 * Full-page grid of the "read usual" (recommended for you) module. Its rows have the popular
 * list's columns, so it binds them the same way.
 */
public class ModuleReadUsualFullCursorAdapter extends ModulePopularFullCursorAdapter {

    public ModuleReadUsualFullCursorAdapter(Context context, Cursor c, ModuleReadUsualBookListener bookListener,
                                            ModuleReadUsualAudioListener audioListener, ModuleReadUsualOmiaListener omiaListener,
                                            Activity activity, DATA_TYPE type) {
        super(context, c, bookListener, audioListener, omiaListener, type);
    }

    public interface ModuleReadUsualBookListener extends ModulePopularBookListener {
    }

    public interface ModuleReadUsualAudioListener extends ModulePopularAudioListener {
    }

    public interface ModuleReadUsualOmiaListener extends ModulePopularOmiaListener {
    }
}
