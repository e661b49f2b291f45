/*
 * On the main thread a progress bar is shown first. The background step reads the
 * drive_uploaded_history table, newest _id first, into the CloudFileList, and then the bar is
 * hidden and the list's callback fired. Cancellation skips that callback and only drops the
 * references.
 */
package audiorec.com.gui.cloud.tasks;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import cloud.dalvetec.CloudAccountState;
import cloud.dalvetec.CloudFileList;
import app.recorder.db.Database;

/**
 * Loads the Drive upload history rows into the list off the main thread, showing a progress
 * bar meanwhile.
 */
public class DriveHistoryTask extends AsyncTask<Void, Void, Void> {
    private CloudFileList history;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressStatus;

    public DriveHistoryTask(CloudFileList history, ProgressBar progressStatus) {
        this.history = history;
        this.progressStatus = progressStatus;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor cursor = null;
        try {
            // If the query throws, the error is logged and the cursor stays null, so nothing is
            // added but onPostExecute still fires the callback.
            cursor = Database.getInstance().queryOrdered("drive_uploaded_history", "_id", "DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return null;
        } else {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CloudAccountState item = new CloudAccountState();
                // Columns are read by position from 1, skipping column 0; the two flags count as
                // true only when the stored int is exactly 1.
                item.setFilePath(cursor.getString(1));
                item.setUploadedDate(cursor.getString(2));
                item.setUploaded(cursor.getInt(3) == 1);
                item.setDeletedLocally(cursor.getInt(4) == 1);
                item.setCloudId(cursor.getInt(5));
                history.addItem(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        detach();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressStatus != null) {
            progressStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressStatus != null) {
            progressStatus.setVisibility(View.GONE);
        }
        history.fireCallback();
        detach();
    }

    /**
     * Drops the view and list references once the task is done or cancelled, so it no longer
     * holds them.
     */
    private void detach() {
        progressStatus = null;
        history = null;
    }
}
