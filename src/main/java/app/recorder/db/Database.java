/*
 * Singleton wrapper over a RecordingDatabase helper that builds SQL from table and column names
 * and runs counts, deletes, inserts and queries. The helper is built during class initialization
 * from AppGlobals.appContext, so that context must be set before getInstance is first called.
 * Cursors returned here are left open for the caller to close.
 */
package app.recorder.db;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.AppGlobals;
import app.files.RecordingDatabase;

public class Database {
    private static final Database INSTANCE = new Database();
    private RecordingDatabase helper = new RecordingDatabase(AppGlobals.appContext);

    private Database() {
    }

    public static Database getInstance() {
        return INSTANCE;
    }

    /**
     * Counts rows by loading the full result set; the column only shapes the select list, not the
     * count.
     */
    public int countRows(String tableName, String column) {
        Cursor cursor =
                helper.getReadableDatabase()
                        .rawQuery("Select " + column + " FROM " + tableName, null);
        cursor.moveToFirst();
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    public int deleteRange(String tableName, String column, int offset, int count) {
        // SQLite reads "LIMIT offset , count" as offset then count; offset=10, count=5 deletes the
        // 11th to 15th rows in subquery order.
        String sql = "DELETE FROM " + tableName + " WHERE " + tableName + "." + column + " IN (SELECT " + tableName + "." + column + " FROM " + tableName + " LIMIT " + offset + " , " + count + ")";
        this.helper.getWritableDatabase().execSQL(sql);
        // Returns 0 whatever number of rows was deleted.
        return 0;
    }

    public int deleteRows(String tableName, String whereClause, String[] whereArgs) {
        return this.helper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
    }

    public Cursor query(String tableName, String column) {
        return queryOrdered(tableName, column, "ASC");
    }

    /**
     * The order text is appended as given, for example "ASC" or "DESC", after the column.
     */
    public Cursor queryOrdered(String tableName, String column, String order) {
        return this.helper.getReadableDatabase()
                .rawQuery("Select * FROM " + tableName + " ORDER BY " + column + " " + order, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
     */
    public long insertRow(String tableName, ContentValues values) {
        return this.helper.getWritableDatabase().insert(tableName, null, values);
    }
}
