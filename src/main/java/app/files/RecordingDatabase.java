/*
 * Opens the SQLite file at schema version 2 with two tables: upload history, with status and
 * local-deletion flags, and pending cloud uploads, tracked by session and bytes written. onCreate
 * builds both tables in their current form. Downgrades go through onUpgrade.
 */
package app.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordingDatabase extends SQLiteOpenHelper {

    public RecordingDatabase(Context context) {
        super(context, "AudioRecData.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE drive_uploaded_history (_id INTEGER PRIMARY KEY,file_name TEXT,file_uploaded_date TEXT,file_uploaded_status INTEGER,file_deleted_locally INTEGER,cloud_id INTEGERNOT NULL )";
        db.execSQL(query);

        db.execSQL("CREATE TABLE cloud_upload_pending (_id INTEGER PRIMARY KEY,file_name TEXT,session_id TEXT,written_size INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int version002 = 2;
        // Columns are added only on a step up to version 2. A downgrade fails this test, so
        // nothing changes.
        if (version002 == newVersion && newVersion > oldVersion) {
            db.execSQL("ALTER TABLE cloud_upload_pending ADD COLUMN session_id TEXT");
            db.execSQL("ALTER TABLE cloud_upload_pending ADD COLUMN written_size INTEGER");
        }
    }
}
