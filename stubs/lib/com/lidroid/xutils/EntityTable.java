// Part of the stand-in for xUtils' DbUtils, written for this project: maps an entity class to a
// SQLite table by reflection. Every non-static, non-transient field of a supported type is a
// column named after the field; an int/long field named "id" is the autoincrement primary key.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Column lists are built once per class and cached, so later calls for the same class reuse them.
 * Fields of superclasses are included up to Object, and each is made accessible. A class with no
 * storable field is refused with an IllegalArgumentException. Inserts, row reads and where
 * arguments share one encoding: booleans as 1 or 0, dates as epoch milliseconds and chars as text.
 */
final class EntityTable {
    private static final Map<Class<?>, EntityTable> CACHE = new HashMap<Class<?>, EntityTable>();

    final Class<?> type;
    final String name;
    final List<Field> columns;
    /** The autoincrement key field, or null if the class has no int/long "id" field. */
    final Field idField;

    private EntityTable(Class<?> type) {
        this.type = type;
        this.name = type.getName().replace('.', '_').replace('$', '_');
        List<Field> fields = new ArrayList<Field>();
        Field id = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                if (f.getName().equals("id") && isIntegral(f.getType())) {
                    id = f;
                }
            }
        }
        if (fields.isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no fields to store");
        }
        this.columns = Collections.unmodifiableList(fields);
        this.idField = id;
    }

    static synchronized EntityTable of(Class<?> type) {
        EntityTable table = CACHE.get(type);
        if (table == null) {
            table = new EntityTable(type);
            CACHE.put(type, table);
        }
        return table;
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
        for (int i = 0; i < columns.size(); i++) {
            Field f = columns.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('"').append(f.getName()).append("\" ");
            sql.append(f == idField ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
        }
        return sql.append(')').toString();
    }

    boolean hasColumn(String column) {
        for (Field f : columns) {
            if (f.getName().equals(column)) {
                return true;
            }
        }
        return false;
    }

    /** The entity's column values for an insert; the autoincrement key is left to SQLite. */
    ContentValues toValues(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : columns) {
            if (f == idField) {
                continue;
            }
            Object v = f.get(entity);
            String key = '"' + f.getName() + '"'; // quoted, so a field may be named like an SQL keyword
            if (v == null) {
                values.putNull(key);
            } else if (v instanceof Boolean) {
                values.put(key, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Date) {
                values.put(key, ((Date) v).getTime());
            } else if (v instanceof Character) {
                values.put(key, v.toString());
            } else if (v instanceof byte[]) {
                values.put(key, (byte[]) v);
            } else if (v instanceof Double || v instanceof Float) {
                values.put(key, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(key, ((Number) v).longValue());
            } else {
                values.put(key, v.toString());
            }
        }
        return values;
    }

    void setId(Object entity, long id) throws IllegalAccessException {
        Class<?> t = idField.getType();
        if (t == int.class || t == Integer.class) {
            idField.set(entity, (int) id);
        } else {
            idField.set(entity, id);
        }
    }

    /** Builds an entity from the cursor's current row (the cursor selects all columns). */
    Object fromCursor(Cursor cursor) throws ReflectiveOperationException {
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object entity = ctor.newInstance();
        for (Field f : columns) {
            int i = cursor.getColumnIndex(f.getName());
            if (i < 0 || cursor.isNull(i)) {
                continue; // leave the field's default
            }
            Class<?> t = f.getType();
            Object v;
            if (t == String.class) {
                v = cursor.getString(i);
            } else if (t == int.class || t == Integer.class) {
                v = cursor.getInt(i);
            } else if (t == long.class || t == Long.class) {
                v = cursor.getLong(i);
            } else if (t == short.class || t == Short.class) {
                v = cursor.getShort(i);
            } else if (t == byte.class || t == Byte.class) {
                v = (byte) cursor.getInt(i);
            } else if (t == boolean.class || t == Boolean.class) {
                v = cursor.getInt(i) != 0;
            } else if (t == double.class || t == Double.class) {
                v = cursor.getDouble(i);
            } else if (t == float.class || t == Float.class) {
                v = cursor.getFloat(i);
            } else if (t == char.class || t == Character.class) {
                String s = cursor.getString(i);
                v = s.isEmpty() ? '\0' : s.charAt(0);
            } else if (t == Date.class) {
                v = new Date(cursor.getLong(i));
            } else {
                v = cursor.getBlob(i);
            }
            f.set(entity, v);
        }
        return entity;
    }

    /** Converts a value compared in a where clause to the form it is stored in. */
    static String toSqlArg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    private static boolean isIntegral(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    /** The SQLite column type for a field type, or null if such fields are not stored. */
    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }
}
