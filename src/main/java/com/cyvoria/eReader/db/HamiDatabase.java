package com.cyvoria.eReader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite file and its tables. Each table class is built with this helper and creates itself
 * from its column constants.
 */
public class HamiDatabase extends SQLiteOpenHelper {

    private final List<AbstractDBTable> tables = new ArrayList<AbstractDBTable>();

    public HamiDatabase(Context context, String name, int version, Class<?>... tableClasses) {
        super(context, name, null, version);
        for (Class<?> cls : tableClasses) {
            try {
                Constructor<?> constructor = cls.getConstructor(SQLiteOpenHelper.class);
                tables.add((AbstractDBTable) constructor.newInstance(this));
            } catch (Exception e) {
                throw new IllegalStateException("table " + cls.getName(), e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (AbstractDBTable table : tables) {
            db.execSQL(table.getCreateCMD());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (AbstractDBTable table : tables) {
            db.execSQL(table.getCreateCMD());
            List<String> cmds = table.getUpgradeCMD(oldVersion, newVersion);
            if (cmds != null) {
                for (String cmd : cmds) {
                    db.execSQL(cmd);
                }
            }
        }
    }
}
