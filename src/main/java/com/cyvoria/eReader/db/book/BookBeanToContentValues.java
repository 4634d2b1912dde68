package com.cyvoria.eReader.db.book;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns a row bean into ContentValues: each non-static field whose value is set becomes the value
 * of the column of the same name.
 */
public class BookBeanToContentValues {
    private static final BookBeanToContentValues instance = new BookBeanToContentValues();

    public static BookBeanToContentValues getInstance() {
        return instance;
    }

    public ContentValues getContentValues(Object bean) {
        ContentValues values = new ContentValues();
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(bean);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number || value instanceof String) {
                    values.put(field.getName(), value.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }
}
