package com.cyvoria.eReader.db.download;

import android.content.Context;

import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.download.table.DownloadTable;

/** The database of the multi-threaded downloader: one row per download thread. */
public class DownloadDB {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;
    private static HamiDatabase database;
    private static Context owner;

    public static synchronized HamiDatabase getDatabase(Context context) {
        if (database == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            database = new HamiDatabase(owner, DB_NAME, DB_VERSION, DownloadTable.class);
        }
        return database;
    }
}
