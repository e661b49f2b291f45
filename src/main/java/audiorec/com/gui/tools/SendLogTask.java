/*
 * Dumps the device log into a file on a background thread, then opens an email chooser. The mail
 * carries the file as an attachment, a subject naming the version and variant, and a body with a
 * mail text and a diagnostics summary. Both steps share logFile and errorMessage: a failed dump
 * nulls logFile and stores the error, so the mail goes out without an attachment and with the
 * error text. When shouldSend is false the file is still written, but no mail is composed.
 */
package audiorec.com.gui.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.core.AppGlobals;
import app.base.core.recorder.DiagnosticsInfo;
import app.notifications.RecordingPaths;

import com.audioRec.pro2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendLogTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private boolean shouldSend;
    private File logFile;
    private String errorMessage;
    private String variantName;

    public SendLogTask(String variantName, Activity activity) {
        // The short constructor always targets AudioRec_logs.txt in the cache directory and sends
        // the mail.
        this(variantName, activity,
                RecordingPaths.getInstance().buildFile(activity.getCacheDir(), "/AudioRec_logs.txt"),
                true);
    }

    public SendLogTask(String variantName, Activity activity, File logs, boolean sendIt) {
        this.activity = activity;
        this.shouldSend = sendIt;
        this.logFile = logs;
        this.variantName = variantName;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!shouldSend)
            return;

        activity.setProgressBarIndeterminateVisibility(false);
        Uri uri = null;
        if (logFile != null) {
            // FileProvider gives the receiving app a content URI instead of a file path, and the
            // authority string must match a provider declared for the app.
            uri = FileProvider.getUriForFile(activity, "com.audioRec.pro2", logFile);
        }
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        if (uri != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            // The read grant lets whichever mail app is chosen open the attachment URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AudioRec " + AppGlobals.appContext.getString(R.string.version, "5.3.9.02") + " (" + variantName + ")");
        StringBuilder emailText = new StringBuilder();
        emailText.append("\n\n\n---------\n");
        emailText.append(activity.getString(R.string.mail_body));
        emailText.append("\n\n\n");
        emailText.append(DiagnosticsInfo.getInstance().getSummary());

        // logFile is null after a failed dump or when null was passed in, and in that case the
        // stored error text ends the body.
        if (logFile == null) {
            emailText.append("\n\n" + errorMessage);
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText.toString());

        emailIntent.setType("text/Message");
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null target skips the dump and returns false, and onPostExecute then sends the mail
        // without an attachment.
        if (logFile == null)
            return false;

        // Dump the current logcat output into the log file, line by line
        InputStreamReader logDataAsText = null;
        FileOutputStream logFileSerial = null;
        try {
            // logcat -d prints the current buffer and exits, so readLine reaches end of stream,
            // and -v long gives each entry its own header line.
            Process process = Runtime.getRuntime().exec("logcat -d -v long");
            logDataAsText = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(logDataAsText);
            logFileSerial = new FileOutputStream(logFile);

            String line ;

            while ((line = bufferedReader.readLine()) != null) {
                logData(line, logFileSerial);
            }
            return true;
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            // Nulling logFile tells onPostExecute to drop the attachment and to append
            // errorMessage instead.
            logFile = null;
            errorMessage = e.getMessage();
        } finally {
            // Each stream is closed in its own try, so a failure closing the reader still lets the
            // file stream close.
            if (logDataAsText != null) {
                try {
                    logDataAsText.close();
                } catch (IOException e) {
                    Log.e(SendLogTask.class.getName(), e.getMessage(), e);
                }
            }
            if (logFileSerial != null) {
                try {
                    logFileSerial.close();
                } catch (IOException e) {
                    Log.e(SendLogTask.class.getName(), e.getMessage(), e);
                }
            }
        }
        return false;
    }

    private void logData(String line, FileOutputStream os) throws IOException {
        line += "\n";
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        os.write(line.getBytes());
    }
}
