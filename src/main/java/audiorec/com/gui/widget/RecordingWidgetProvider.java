/*
 * Builds the widget from RecordingController's current state each time onUpdate runs, writing the
 * same views to every widget id. The button's pending intent follows that state. When idle, it is
 * a broadcast back to this provider, which onReceive turns into startRecording. When recording or
 * paused, it starts AudioRecActivity with a fixed action string.
 */
package audiorec.com.gui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.recorder.RecordingController;

import com.audioRec.pro2.R;

/**
 * Home-screen widget: shows whether a recording runs, with one control. Idle it starts a
 * recording; while recording or paused it opens the activity, which stops the recording and asks
 * for its name. RecordingController.updateWidgets and the application redraw it.
 */
public class RecordingWidgetProvider extends AppWidgetProvider {
    static final String ACTION_RECORD = "act_widget_record";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RecordingController controller = RecordingController.getInstance();
        // Paused counts as running, so in both states the button reads stop and opens the
        // activity.
        boolean running = controller.isRecording() || controller.isPaused();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.recording_widget);
        // Paused is checked first, because running is also true while paused.
        int status = controller.isPaused() ? R.string.recorder_paused
                : running ? R.string.recorder_started : R.string.app_name;
        views.setTextViewText(R.id.widget_status_text, context.getString(status));
        views.setTextViewText(R.id.widget_record_button, context.getString(running ? R.string.stop : R.string.record));
        PendingIntent control;
        if (running) {
            Intent stop = new Intent(context, AudioRecActivity.class);
            stop.setAction("call_from_widget_to_stop_recording_and_show_rename_dialog");
            control = PendingIntent.getActivity(context, 0, stop, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent record = new Intent(context, RecordingWidgetProvider.class);
            record.setAction(ACTION_RECORD);
            // The broadcast goes back to this class, where onReceive matches ACTION_RECORD.
            control = PendingIntent.getBroadcast(context, 0, record, PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.widget_record_button, control);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so the standard widget broadcasts still reach onUpdate; only
        // ACTION_RECORD gets extra handling here.
        super.onReceive(context, intent);
        if (ACTION_RECORD.equals(intent.getAction())) {
            RecordingController.getInstance().startRecording();
        }
    }
}
