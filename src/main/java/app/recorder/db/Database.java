package app.recorder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppGlobals;
import app.files.RecordingDatabase;

/**
 * Process-wide wrapper around the RecordingDatabase helper.
 */
public class Database {
    private static final Database INSTANCE = new Database();
    /**
     * Built when the class loads, so AppGlobals.appContext must already be set.
     */
    private RecordingDatabase helper = new RecordingDatabase(AppGlobals.appContext);

    private Database() {
    }

    public static Database getInstance() {
        return INSTANCE;
    }

    public int countRows(String tableName, String column) {
        Cursor cursor =
                helper.getReadableDatabase()
                        .rawQuery("Select " + column + " FROM " + tableName, null);
        cursor.moveToFirst();
        // getCount counts every row in the result, wherever the cursor points.
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    public int deleteRange(String str, String str2, int i, int i2) {
        // SQLite reads "LIMIT i , i2" as offset then count; i=10, i2=5 deletes the 11th to 15th
        // rows in subquery order.
        String str3 = "DELETE FROM " + str + " WHERE " + str + "." + str2 + " IN (SELECT " + str + "." + str2 + " FROM " + str + " LIMIT " + i + " , " + i2 + ")";
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.execSQL(str3);
        // Returns 0 regardless of how many rows were removed.
        return 0;
    }

    public int deleteRows(String str, String str2, String[] strArr) {
        // Returns the number of rows deleted.
        return this.helper.getWritableDatabase().delete(str, str2, strArr);
    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor query(String str, String str2) {
        return queryOrdered(str, str2, "ASC");
    }

    public Cursor queryOrdered(String tableName, String column, String order) {
        return this.helper.getReadableDatabase()
                .rawQuery("Select * FROM " + tableName + " ORDER BY " + column + " " + order, null);
    }

    public Cursor rawQuery(String str, String[] strArr) {
        return this.helper.getReadableDatabase().rawQuery(str, strArr);
    }

    public long insertRow(String str, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return this.helper.getWritableDatabase().insert(str, null, values);
    }
}
