/*
 * Builds SELECT statements from fragments collected across calls and runs them, writes rows
 * through bound statements, and inspects or extends the schema of one SQLite database. The SELECT
 * fragments live in builder fields guarded by this object's lock. getItemsQuery turns them into
 * text and then clears them, so a query's adds and the call that consumes them should not
 * interleave with another thread's. Insert and update values sit in a separate map under its own
 * lock and are cleared after every write, whether it succeeds or fails. Errors either propagate
 * or, with exceptions off, go to Debug.log under "SQL " plus the database name, and the method
 * returns a fallback.
 */
package bible.lexicon.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import bible.lexicon.debug.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQL layer of the app. Without a database it only builds SELECT text (getItemsQuery).
 * The builder state (columns, tables, WHERE, GROUP BY, ORDER BY, LIMIT) is consumed by the next
 * query; values added with addValue are consumed by the next insert or update.
 */
public class DBHandler {
    /**
     * The handle all queries and writes go through; open() refuses it when it is null or closed,
     * and closeForced sets it back to null.
     */
    protected SQLiteDatabase db;
    protected String strDBPath;
    /**
     * Used in the tag of every log entry, for example "SQL data.dat", and in the "not open"
     * message.
     */
    protected String strDBName;

    // SELECT builder, cleared by every query
    private final ArrayList<String> columns = new ArrayList<>();
    private final ArrayList<String> joins = new ArrayList<>();
    private final ArrayList<String> subQueries = new ArrayList<>();
    private final ArrayList<String> groupBy = new ArrayList<>();
    private final ArrayList<String> orderBy = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private boolean noBaseTable;
    private int limitCount;
    private int limitOffset;

    // Pending values of the next insert/update, kept apart from the builder
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    private boolean enabledExceptions = true;
    /**
     * Volatile because log() reads it without taking the lock that getItemsQuery holds while
     * writing it; it is null until the first SELECT is built.
     */
    private volatile String lastQuery;

    public DBHandler() {
    }

    /**
     * Off: SQL errors (and a missing or closed database) are logged and the method returns
     * null, false, -1 or 0 instead of throwing.
     */
    public void setEnabledExceptions(boolean enabled) {
        enabledExceptions = enabled;
    }

    /**
     * Every database call starts here, so a missing or closed handle raises SQLException, which
     * fail then throws or logs like any SQL error; isIndex's inner query and create's ALTER use db
     * directly once this check has passed.
     */
    private SQLiteDatabase open() {
        if (db == null || !db.isOpen())
            throw new SQLException("Database `" + strDBName + "` is not open");
        return db;
    }

    /**
     * With exceptions on, the caller's exception is rethrown unchanged; with them off, it is
     * logged and the caller goes on to its fallback return.
     */
    private void fail(RuntimeException e) {
        if (enabledExceptions)
            throw e;
        Debug.log("SQL " + strDBName, e.toString(), true);
    }

    // Quotes a plain identifier (table, column or index name)
    private static String name(String identifier) {
        // Backticks inside the name are doubled so they cannot end the quoting early: a`b becomes
        // `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    ////////// SELECT builder: fragments are raw SQL

    public synchronized void addColumn(String expr) {
        columns.add(expr);
    }

    /**
     * Inner join of table on table.column = otherTable.otherColumn.
     */
    public synchronized void addTable(String table, String column, String otherTable, String otherColumn) {
        // Both table names go through name(), so they must be plain table names, not aliases or
        // sub-queries.
        joins.add("INNER JOIN " + name(table) + " ON " + name(table) + "." + name(column) + " = " + name(otherTable) + "." + name(otherColumn));
    }

    /**
     * Left join of table on table.column = otherTable.otherColumn.
     */
    public synchronized void addJoin(String table, String column, String otherTable, String otherColumn) {
        joins.add("LEFT JOIN " + name(table) + " ON " + name(table) + "." + name(column) + " = " + name(otherTable) + "." + name(otherColumn));
    }

    public synchronized void addTableSubQuery(String alias, String selectSql) {
        // The alias is the text after the last space, which getItemsQuery reads back for
        // "alias.*", so it must be one word: ("SELECT ...", "s") gives "(SELECT ...) s" and the
        // column list "s.*".
        subQueries.add("(" + selectSql + ") " + alias);
    }

    /**
     * The table given to the query is left out of FROM; only the sub-queries remain.
     */
    public synchronized void setNoBaseTable(boolean noBaseTable) {
        this.noBaseTable = noBaseTable;
    }

    public void addWhere(String cond) {
        addWhere(cond, "AND");
    }

    /**
     * op joins cond to the previous condition and is dropped for the first one. No parentheses
     * are added: callers may split them across calls.
     */
    public synchronized void addWhere(String cond, String op) {
        // Example: addWhere("(a = 1") followed by addWhere("b = 2)", "OR") yields "(a = 1 OR b =
        // 2)".
        if (where.length() > 0)
            where.append(' ').append(op).append(' ');
        where.append(cond);
    }

    public synchronized void addGroupBy(String expr) {
        groupBy.add(expr);
    }

    public synchronized void addOrderBy(String column, String direction) {
        orderBy.add(column + " " + direction);
    }

    /**
     * count rows from row offset; a count of 0 means no limit.
     */
    public synchronized void setLimit(int count, int offset) {
        // It is later written in SQLite's "LIMIT offset, count" form: setLimit(20, 40) gives "
        // LIMIT 40, 20", which is rows 41 to 60; with a count of 0 the offset is dropped too.
        limitCount = count;
        limitOffset = offset;
    }

    /**
     * The pending insert and update values are not part of the builder, and this leaves them in
     * place.
     */
    public synchronized void reset() {
        columns.clear();
        joins.clear();
        subQueries.clear();
        groupBy.clear();
        orderBy.clear();
        where.setLength(0);
        noBaseTable = false;
        limitCount = 0;
        limitOffset = 0;
    }

    ////////// SELECT

    /**
     * Builds the SELECT from the builder state and clears it; needs no database.
     */
    public synchronized String getItemsQuery(String table) {
        // The finally clears the builder even when building throws, so a failed query never
        // carries its fragments into the next one.
        try {
            StringBuilder sql = new StringBuilder("SELECT ");
            // With joins only the base table's columns, so that its `id` is the one read; without
            // a base table only the first sub-query's, so that any number of sub-queries gives the
            // columns of one row (the parts of a UNION must match)
            if (!columns.isEmpty())
                sql.append(TextUtils.join(", ", columns));
            else if (noBaseTable && !subQueries.isEmpty())
                sql.append(subQueries.get(0).substring(subQueries.get(0).lastIndexOf(' ') + 1)).append(".*");
            else if (joins.isEmpty())
                sql.append('*');
            else
                sql.append(name(table)).append(".*");

            // Worked example: table "data", one WHERE "book = 43", no columns or joins, and
            // setLimit(4, 0) give "SELECT * FROM `data` WHERE book = 43 LIMIT 0, 4".
            ArrayList<String> from = new ArrayList<>();
            if (!noBaseTable)
                from.add(name(table));
            from.addAll(subQueries);
            sql.append(" FROM ").append(TextUtils.join(", ", from));
            for (String join : joins)
                sql.append(' ').append(join);
            if (where.length() > 0)
                sql.append(" WHERE ").append(where);
            if (!groupBy.isEmpty())
                sql.append(" GROUP BY ").append(TextUtils.join(", ", groupBy));
            if (!orderBy.isEmpty())
                sql.append(" ORDER BY ").append(TextUtils.join(", ", orderBy));
            if (limitCount > 0)
                sql.append(" LIMIT ").append(limitOffset).append(", ").append(limitCount);

            lastQuery = sql.toString();
            return lastQuery;
        } finally {
            reset();
        }
    }

    /**
     * Returns a cursor already on its first row, or null when there is no row.
     */
    public synchronized Cursor getItems(String table) {
        // The builder is already cleared at this point, before the query runs, so an error below
        // still leaves it empty.
        String sql = getItemsQuery(table);
        try {
            Cursor c = open().rawQuery(sql, null);
            // moveToFirst returns false only for zero rows. That cursor is closed here, so a
            // non-null result is always positioned on a row, and the caller owns it and must close
            // it.
            if (c.moveToFirst())
                return c;
            c.close();
        } catch (RuntimeException e) {
            fail(e);
        }
        // With exceptions off, null stands for both "no row" and "query failed".
        return null;
    }

    public Cursor getItemById(int id, String table) {
        return getItemById(id, "`id`", table);
    }

    /**
     * First row where column = value, on top of the conditions already added.
     */
    public synchronized Cursor getItemById(int value, String column, String table) {
        // The int is written straight into the SQL text; conditions added before this call stay in
        // place and are joined to it with AND.
        addWhere(column + " = " + value);
        setLimit(1, 0);
        return getItems(table);
    }

    public synchronized Cursor getItemById(String value, String column, String table) {
        // The value goes through q, so quotes in it are doubled: O'Neil becomes 'O''Neil'.
        addWhere(column + " = " + q(value));
        setLimit(1, 0);
        return getItems(table);
    }

    /**
     * Every row where column = value.
     */
    public synchronized Cursor getItemsById(int value, String column, String table) {
        addWhere(column + " = " + value);
        return getItems(table);
    }

    /**
     * SQL string literal; NULL for null.
     */
    public String q(String value) {
        if (value == null)
            return "NULL";
        // Doubling a quote is how SQL writes a quote inside a string literal.
        return "'" + value.replace("'", "''") + "'";
    }

    public String q(String value, boolean wildcardBefore, boolean wildcardAfter) {
        // The wildcards go inside the quotes: ("ab", true, true) gives '%ab%' for use with LIKE,
        // and any % or _ already in the value keeps its LIKE meaning.
        return q((wildcardBefore ? "%" : "") + value + (wildcardAfter ? "%" : ""));
    }

    ////////// Writes: values are bound

    public void addValue(String column, String value) {
        synchronized (values) {
            // A column set twice keeps its first position in the map and takes the latest value,
            // so the column list and the bind order stay aligned.
            values.put(column, value);
        }
    }

    public void addValue(String column, int value) {
        // Widened so that int and long values are both stored as Long.
        addValue(column, (long) value);
    }

    public void addValue(String column, long value) {
        synchronized (values) {
            values.put(column, value);
        }
    }

    private void bindValues(SQLiteStatement st) {
        int i = 0;
        // Indices start at 1, as SQLite parameters do. They follow the map's insertion order,
        // which is the same order insert and update used to write their column lists.
        for (Object value : values.values())
            DatabaseUtils.bindObjectToProgram(st, ++i, value);
    }

    /**
     * Inserts the pending values; returns the new row id.
     */
    public int insert(String table) {
        // Holding the values lock for the whole write keeps another thread from adding a value
        // between building the column list and binding.
        synchronized (values) {
            try {
                ArrayList<String> cols = new ArrayList<>();
                ArrayList<String> marks = new ArrayList<>();
                for (String column : values.keySet()) {
                    cols.add(name(column));
                    marks.add("?");
                }
                try (SQLiteStatement st = open().compileStatement("INSERT INTO " + name(table) + " (" + TextUtils.join(",", cols) + ") VALUES (" + TextUtils.join(",", marks) + ")")) {
                    bindValues(st);
                    // executeInsert returns the rowid as a long, and the cast keeps only its low
                    // 32 bits.
                    return (int) st.executeInsert();
                }
            } catch (RuntimeException e) {
                fail(e);
                return -1;
            } finally {
                // Cleared whatever happens, so the values of a failed write never carry into the
                // next one.
                values.clear();
            }
        }
    }

    /**
     * Writes the pending values to the row with this id; returns the rows changed.
     */
    public int update(int id, String table) {
        synchronized (values) {
            try {
                ArrayList<String> sets = new ArrayList<>();
                for (String column : values.keySet())
                    sets.add(name(column) + "=?");
                try (SQLiteStatement st = open().compileStatement("UPDATE " + name(table) + " SET " + TextUtils.join(",", sets) + " WHERE `id` = ?")) {
                    bindValues(st);
                    // The id parameter comes after the SET placeholders: with two pending values
                    // the statement is "SET `a`=?,`b`=? WHERE `id` = ?", and the id binds at index
                    // 3.
                    st.bindLong(values.size() + 1, id);
                    return st.executeUpdateDelete();
                }
            } catch (RuntimeException e) {
                fail(e);
                return 0;
            } finally {
                values.clear();
            }
        }
    }

    public int removeById(int id, String table) {
        try (SQLiteStatement st = open().compileStatement("DELETE FROM " + name(table) + " WHERE `id` = ?")) {
            st.bindLong(1, id);
            return st.executeUpdateDelete();
        } catch (RuntimeException e) {
            fail(e);
            return 0;
        }
    }

    public int removeByCondition(String cond, String table) {
        // cond is raw SQL, unlike removeById, which binds its value.
        try (SQLiteStatement st = open().compileStatement("DELETE FROM " + name(table) + " WHERE " + cond)) {
            return st.executeUpdateDelete();
        } catch (RuntimeException e) {
            fail(e);
            return 0;
        }
    }

    ////////// Schema

    public boolean isTable(String table) {
        // The name is bound as a parameter, so it needs no quoting; any row means the table
        // exists.
        try (Cursor c = open().rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table})) {
            return c.moveToFirst();
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    public boolean isColumn(String column, String table) {
        try (Cursor c = open().rawQuery("PRAGMA table_info(" + name(table) + ")", null)) {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(getString(c, "name")))
                    return true;
            }
        } catch (RuntimeException e) {
            fail(e);
        }
        return false;
    }

    public boolean hasColumn(String column) {
        return isColumn(column, "data");
    }

    /**
     * True if an index of the table starts with this column, whatever its name.
     */
    public boolean isIndex(String column, String table) {
        try (Cursor list = open().rawQuery("PRAGMA index_list(" + name(table) + ")", null)) {
            while (list.moveToNext()) {
                // open() already proved the handle open; the inner cursor is closed on every turn,
                // including the early return.
                try (Cursor info = db.rawQuery("PRAGMA index_info(" + name(getString(list, "name")) + ")", null)) {
                    while (info.moveToNext()) {
                        if (getInt(info, "seqno") == 0 && column.equalsIgnoreCase(getString(info, "name")))
                            return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            fail(e);
        }
        return false;
    }

    /**
     * Creates the table if missing; an existing table keeps its rows and gets the columns it
     * lacks.
     */
    public void create(String table, String columnsSql) {
        try {
            // For a new table this creates every column, so the loop below finds them all present
            // and alters nothing.
            open().execSQL("CREATE TABLE IF NOT EXISTS " + name(table) + " (" + columnsSql + ")");
            // Split on top-level commas, i.e. not inside parentheses
            ArrayList<String> definitions = new ArrayList<>();
            // Example: "id INTEGER PRIMARY KEY, word TEXT, CHECK (n IN (1,2))" splits into three
            // definitions; the comma inside IN stays because depth is 2 there.
            int depth = 0, start = 0;
            for (int i = 0; i < columnsSql.length(); i++) {
                char ch = columnsSql.charAt(i);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                else if (ch == ',' && depth == 0) {
                    definitions.add(columnsSql.substring(start, i).trim());
                    start = i + 1;
                }
            }
            definitions.add(columnsSql.substring(start).trim());
            for (String definition : definitions) {
                // The first word is taken as the column name, with backticks and double quotes
                // stripped so that isColumn can compare it.
                String column = definition.split("\\s+")[0].replace("`", "").replace("\"", "");
                String upper = definition.toUpperCase();
                // Table constraints and key columns cannot be added by ALTER TABLE
                if (upper.contains("PRIMARY KEY") || upper.matches("^(UNIQUE|CHECK|FOREIGN|CONSTRAINT)\\b.*"))
                    continue;
                // An existing column is left as it is; a later definition never changes its type
                // or default.
                if (!column.isEmpty() && !isColumn(column, table))
                    db.execSQL("ALTER TABLE " + name(table) + " ADD COLUMN " + definition);
            }
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * The index is named after table and column, as the same column is indexed on several tables.
     */
    public void createIndex(String column, String table) {
        try {
            // Example: column "book" on table "data" makes index `data_book`; IF NOT EXISTS makes
            // repeated calls do nothing.
            open().execSQL("CREATE INDEX IF NOT EXISTS " + name(table + "_" + column) + " ON " + name(table) + " (" + name(column) + ")");
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    ////////// Diagnostics and lifecycle

    /**
     * Logs the text of the last SELECT.
     */
    public void log() {
        // Prints null before the first SELECT has been built.
        Debug.log("SQL " + strDBName, lastQuery, true);
    }

    public void close() {
        closeForced();
    }

    /**
     * Closes this instance's handle, bypassing any sharing of it.
     */
    public void closeForced() {
        // After this, db is null and every later call fails in open() until a handle is set again.
        if (db != null && db.isOpen())
            db.close();
        db = null;
    }

    ////////// Cursor getters: the default for a missing column, a NULL value or no current row

    private static int columnIndex(Cursor c, String column) {
        // A cursor that is not on a row gives -1, so the getters return their default instead of
        // throwing.
        if (c == null || c.isClosed() || c.isBeforeFirst() || c.isAfterLast())
            return -1;
        int i = c.getColumnIndex(column);
        if (i < 0) {
            String[] names = c.getColumnNames();
            // Runs only when the exact lookup failed, and stops at the first name that matches
            // apart from letter case.
            for (int j = 0; j < names.length && i < 0; j++) {
                if (names[j].equalsIgnoreCase(column))
                    i = j;
            }
        }
        // A NULL value is treated like a missing column, so the caller's default comes back for
        // NULL too.
        if (i >= 0 && c.isNull(i))
            return -1;
        return i;
    }

    public static String getString(Cursor c, String column) {
        return getString(c, column, null);
    }

    public static String getString(Cursor c, String column, String def) {
        int i = columnIndex(c, column);
        return i < 0 ? def : c.getString(i);
    }

    public static int getInt(Cursor c, String column) {
        return getInt(c, column, 0);
    }

    public static int getInt(Cursor c, String column, int def) {
        int i = columnIndex(c, column);
        return i < 0 ? def : c.getInt(i);
    }

    public static long getLong(Cursor c, String column) {
        int i = columnIndex(c, column);
        return i < 0 ? 0 : c.getLong(i);
    }

    /**
     * True for a non-zero number or the text "true".
     */
    public static boolean getBoolean(Cursor c, String column) {
        int i = columnIndex(c, column);
        // Example: the text "true" in any letter case gives true, 1 or "1" gives true through
        // getLong, and 0 gives false.
        return i >= 0 && ("true".equalsIgnoreCase(c.getString(i)) || c.getLong(i) != 0);
    }
}
