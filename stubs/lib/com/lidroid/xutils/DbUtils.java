// Stand-in for xUtils' DbUtils, written for this project: stores plain Java objects in an
// SQLite database (Android's SQLiteOpenHelper). Each entity class gets its own table, created
// from its fields on first use (see EntityTable); values always travel as bound arguments.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

    /** Where the database lives: the file name and the schema version. */
    public static class DaoConfig {
        private final Context context;
        private String dbName = "app.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }
    }

    private static final Set<String> OPERATORS = new HashSet<String>(
            Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE"));

    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private DbUtils(DaoConfig config) {
        // Tables are made on demand, so creating or upgrading the file needs no work here.
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static DbUtils create(DaoConfig config) {
        return new DbUtils(config);
    }

    /** All rows matching the selector, as entities of its class (an empty list if none). */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) query(selector, selector.getLimit());
    }

    /** The first row matching the selector, or null if none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<Object> rows = query(selector, 1);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    /**
     * Inserts entity as a new row. If its class has an "id" key field, SQLite assigns the key
     * and it is written back into the entity. Returns true once the row is stored.
     */
    public synchronized boolean saveBindingId(Object entity) throws DbException {
        EntityTable table = table(entity.getClass());
        try {
            long rowId = db(table).insertOrThrow('"' + table.name + '"', null, table.toValues(entity));
            if (table.idField != null) {
                table.setId(entity, rowId);
            }
            return true;
        } catch (SQLException e) {
            throw new DbException("Cannot save " + entity.getClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new DbException("Cannot read fields of " + entity.getClass().getName(), e);
        }
    }

    private List<Object> query(Selector selector, int limit) throws DbException {
        EntityTable table = table(selector.getEntityType());
        String where = null;
        String[] args = null;
        if (selector.getWhereColumn() != null) {
            String column = checkColumn(table, selector.getWhereColumn());
            String op = selector.getWhereOperator() == null ? "" : selector.getWhereOperator().trim().toUpperCase();
            if (!OPERATORS.contains(op)) {
                throw new DbException("Unsupported operator: " + selector.getWhereOperator());
            }
            Object value = selector.getWhereValue();
            if (value == null) {
                if (op.equals("=")) {
                    where = column + " IS NULL";
                } else if (op.equals("!=") || op.equals("<>")) {
                    where = column + " IS NOT NULL";
                } else {
                    throw new DbException("Cannot compare " + column + " " + op + " null");
                }
            } else {
                where = column + " " + op + " ?";
                args = new String[] {EntityTable.toSqlArg(value)};
            }
        }
        String orderBy = null;
        if (selector.getOrderColumn() != null) {
            orderBy = checkColumn(table, selector.getOrderColumn()) + (selector.isOrderDescending() ? " DESC" : " ASC");
        }
        String limitClause = limit >= 0 ? String.valueOf(limit) : null;

        List<Object> result = new ArrayList<Object>();
        Cursor cursor = null;
        try {
            cursor = db(table).query('"' + table.name + '"', null, where, args, null, null, orderBy, limitClause);
            while (cursor.moveToNext()) {
                result.add(table.fromCursor(cursor));
            }
        } catch (SQLException e) {
            throw new DbException("Query on " + table.type.getName() + " failed", e);
        } catch (ReflectiveOperationException e) {
            throw new DbException("Cannot build " + table.type.getName() + " from a row", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** Column names go into the SQL text, so only the entity's own field names are accepted. */
    private static String checkColumn(EntityTable table, String column) throws DbException {
        if (!table.hasColumn(column)) {
            throw new DbException(table.type.getName() + " has no column " + column);
        }
        return '"' + column + '"';
    }

    private EntityTable table(Class<?> type) throws DbException {
        try {
            return EntityTable.of(type);
        } catch (IllegalArgumentException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /** The writable database, with the entity's table created if this is its first use. */
    private SQLiteDatabase db(EntityTable table) throws DbException {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (createdTables.add(table.type)) {
                db.execSQL(table.createTableSql());
            }
            return db;
        } catch (SQLException e) {
            createdTables.remove(table.type);
            throw new DbException("Cannot open table for " + table.type.getName(), e);
        }
    }
}
