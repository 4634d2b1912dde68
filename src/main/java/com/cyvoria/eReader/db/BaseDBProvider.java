package com.cyvoria.eReader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Table access shared by the app's providers: each subclass resolves a URI to a table and hands
 * on here. Values whose key is not a column of the table class are left out of inserts.
 */
public abstract class BaseDBProvider extends ContentProvider {

    /** The URI's path without its leading slash, as UriMatcher wants it. */
    public static String GetUriPath(Uri uri) {
        String path = uri.getPath();
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    public abstract boolean initCreate();

    @Override
    public boolean onCreate() {
        return initCreate();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static ContentValues onlyColumns(Class<?> cls, ContentValues values) {
        if (cls == null || values == null) {
            return values;
        }
        Set<String> columns = new HashSet<String>(Arrays.asList(AbstractDBTable.getColumns(cls)));
        ContentValues kept = new ContentValues();
        for (String key : values.keySet()) {
            if (columns.contains(key)) {
                Object value = values.get(key);
                kept.putObject(key, value);
            }
        }
        return kept;
    }

    private void notify(Uri uri, boolean notify) {
        if (notify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected Cursor query(HamiDatabase database, String table, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, boolean notify) {
        Cursor cursor = database.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        if (notify) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    protected Uri insert(HamiDatabase database, String table, Class<?> cls, Uri uri,
            ContentValues values, boolean notify) {
        long id = database.getWritableDatabase().insert(table, null, onlyColumns(cls, values));
        if (id < 0) {
            return null;
        }
        notify(uri, notify);
        return ContentUris.withAppendedId(uri, id);
    }

    protected int bulkInsert(HamiDatabase database, String table, Class<?> cls, Uri uri,
            ContentValues[] valuesArray, boolean notify) {
        if (valuesArray == null || valuesArray.length == 0) {
            return 0;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                if (db.insert(table, null, onlyColumns(cls, values)) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notify(uri, notify);
        }
        return count;
    }

    protected int update(HamiDatabase database, String table, Uri uri, ContentValues values,
            String selection, String[] selectionArgs, boolean notify) {
        int count = database.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            notify(uri, notify);
        }
        return count;
    }

    protected int delete(HamiDatabase database, String table, Uri uri, String selection,
            String[] selectionArgs, boolean notify) {
        int count = database.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0) {
            notify(uri, notify);
        }
        return count;
    }
}
