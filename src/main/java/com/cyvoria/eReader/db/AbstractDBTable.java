package com.cyvoria.eReader.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table whose columns are the static String fields of its class: each field's value is a column
 * name (TABLE_NAME aside). Columns are TEXT unless the subclass gives another type.
 */
public abstract class AbstractDBTable {

    protected final SQLiteOpenHelper helper;
    private final String tableName;
    private final Map<String, String> columns = new LinkedHashMap<String, String>();

    public AbstractDBTable(SQLiteOpenHelper helper, String tableName, Class<?> cls) {
        this.helper = helper;
        this.tableName = tableName;
        for (String column : getColumns(cls)) {
            columns.put(column, "TEXT");
        }
    }

    /** The column names a table class declares. */
    public static String[] getColumns(Class<?> cls) {
        Map<String, Boolean> names = new LinkedHashMap<String, Boolean>();
        for (Field field : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class
                    || field.getName().equals("TABLE_NAME")) {
                continue;
            }
            try {
                field.setAccessible(true);
                names.put((String) field.get(null), Boolean.TRUE);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return names.keySet().toArray(new String[0]);
    }

    protected void addAutoIncrement(String column) {
        columns.put(column, "INTEGER PRIMARY KEY AUTOINCREMENT");
    }

    protected void modifyColumnType(String column, String type) {
        columns.put(column, type);
    }

    protected void modifyColumnType(String column, String type, int defaultValue) {
        columns.put(column, type + " DEFAULT " + defaultValue);
    }

    public String getCreateCMD() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append('"').append(column.getKey()).append("\" ").append(column.getValue());
            first = false;
        }
        return sb.append(")").toString();
    }

    /** Statements that bring the table from oldVersion to newVersion, or null for none. */
    public abstract List<String> getUpgradeCMD(int oldVersion, int newVersion);
}
