/*
 * Stand-in for LitePal (org.litepal), which no registry here serves: just the calls the app makes,
 * on Android's own SQLite. Each model class is a table named after it, with a column for each of
 * its fields and an "id" row key; findAll gives the rows in the order they were saved.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {

    private static SQLiteOpenHelper helper;
    private static final Set<String> createdTables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(app, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        createdTables.clear();
    }

    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        SQLiteDatabase db = table(modelClass);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db.query(tableName(modelClass), null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                T row = newInstance(modelClass);
                ((LitePalSupport) row).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : fields(modelClass)) {
                    read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field, row);
                }
                setId(row, ((LitePalSupport) row).baseObjId);
                rows.add(row);
            }
        }
        return rows;
    }

    public static synchronized int deleteAll(Class<?> modelClass) {
        return table(modelClass).delete(tableName(modelClass), null, null);
    }

    public static synchronized <T extends LitePalSupport> void saveAll(Collection<T> models) {
        for (T model : models) {
            model.save();
        }
    }

    /**
     * Inserts a model not saved before, else updates its row; its id field gets the row key.
     */
    public static synchronized boolean save(LitePalSupport model) {
        Class<?> modelClass = model.getClass();
        SQLiteDatabase db = table(modelClass);
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(modelClass)) {
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (model.baseObjId > 0) {
            return db.update(tableName(modelClass), values, "id = ?", new String[]{String.valueOf(model.baseObjId)}) > 0;
        }
        long id = db.insert(tableName(modelClass), null, values);
        if (id < 0) {
            return false;
        }
        model.baseObjId = id;
        setId(model, id);
        return true;
    }

    private static SQLiteDatabase table(Class<?> modelClass) {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String name = tableName(modelClass);
        if (createdTables.add(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass)) {
                sql.append(", ").append(field.getName()).append(' ').append(columnType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static String columnType(Class<?> type) {
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    /**
     * The stored fields: every instance field of the class and its bases below LitePalSupport but
     * id, which is the row key.
     */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || "id".equals(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static void read(Cursor cursor, int column, Field field, Object row) {
        Class<?> type = field.getType();
        try {
            if (cursor.isNull(column) && !type.isPrimitive()) {
                field.set(row, null);
            } else if (type == int.class || type == Integer.class) {
                field.set(row, cursor.getInt(column));
            } else if (type == long.class || type == Long.class) {
                field.set(row, cursor.getLong(column));
            } else if (type == short.class || type == Short.class) {
                field.set(row, cursor.getShort(column));
            } else if (type == double.class || type == Double.class) {
                field.set(row, cursor.getDouble(column));
            } else if (type == float.class || type == Float.class) {
                field.set(row, cursor.getFloat(column));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(row, cursor.getInt(column) != 0);
            } else if (type == String.class) {
                field.set(row, cursor.getString(column));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setId(Object model, long id) {
        for (Class<?> c = model.getClass(); c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                if (field.getType() == int.class || field.getType() == Integer.class) {
                    field.set(model, (int) id);
                } else if (field.getType() == long.class || field.getType() == Long.class) {
                    field.set(model, id);
                }
                return;
            } catch (NoSuchFieldException e) {
                // look in the base class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            java.lang.reflect.Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
