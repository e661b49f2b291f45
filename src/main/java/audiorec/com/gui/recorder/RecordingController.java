/*
 * Coordinates recording commands between UI code and the recorder service through one shared
 * instance. Queries such as duration, amplitude and paused state return neutral values (0, "",
 * false) when the service is not bound or cannot be reached. When start or append is called while
 * unbound, it records a pending action, registers a receiver for the "RECORDER_SERVICE_BOUNDED"
 * broadcast and asks the connector to bind; onRecorderBound then replays the action. Recording
 * actions carry jobCallback and the amplitude monitor so the service can report back. Registered
 * listeners receive onError when releaseService tears the binding down.
 */
package audiorec.com.gui.recorder;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;
import app.notifications.AmplitudeMonitor;
import app.notifications.RecordingPaths;
import app.receiver.ServiceBoundReceiver;
import app.recorder.ErrorReport;
import app.recorder.RecordingData;
import app.recorder.core.StopAction;
import app.recorder.core.PauseAction;
import app.recorder.core.RecordingAction;
import app.recorder.core.StartRecordingAction;
import app.recorder.core.IdleRecorder;
import app.recorder.listeners.RecorderCallbacks;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;

import audiorec.com.audioreccommons.files.data.Mpeg3File;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.services.RecorderServiceConnector;
import audiorec.com.gui.widget.RecordingWidgetProvider;

import com.audioRec.pro2.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Single shared entry point between the UI and the recorder service. Each command is passed to the
 * bound service as an action object through sendAction. Start and append are deferred until the
 * service is bound. Pause, stop and abort are dropped when it is not bound.
 */
public class RecordingController implements ServiceBoundReceiver.ServiceBoundListener {
    /**
     * Created by getInstance on first use and not reset by any code here.
     */
    private static RecordingController instance;
    private final static String TAG = "RecordingController";
    /**
     * Receiver registered by bindRecorderService and removed by releaseService; null before the
     * first deferred command and after a release.
     */
    private ServiceBoundReceiver stateReceiver;
    /**
     * Its bound flag decides whether each command runs now, is deferred until binding or is
     * dropped.
     */
    private RecorderServiceConnector serviceConnector = RecorderServiceConnector.getInstance();
    // Action to run once the recorder service has been bound
    private TriggeredAction pendingAction;
    /**
     * File held for an append deferred until binding; onRecorderBound clears it after replaying
     * the append.
     */
    private RecordingFile fileToAppend;
    /**
     * Passed into every recording and append action so the service can report job events back to
     * this controller.
     */
    private RecorderServiceCallback jobCallback = new RecorderServiceCallback(this);
    /**
     * Guarded by synchronizing on the list itself; addListener skips duplicates, so a listener is
     * notified once per event.
     */
    final ArrayList<RecorderCallbacks> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * State of the deferred command: nothing, a new recording, or an append of fileToAppend.
     */
    private enum TriggeredAction {
        TriggeredActionNone, TriggeredActionRecord,
        TriggeredActionAppendRecording
    }

    private RecordingController() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static RecordingController getInstance() {
        if (instance == null) {
            instance = new RecordingController();
        }
        return instance;
    }

    /**
     * Duplicates are detected with contains, so equals decides them; adding the same listener
     * twice leaves one entry.
     */
    public void addListener(RecorderCallbacks listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void removeListener(RecorderCallbacks listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns 0 when unbound, and also when getService throws IllegalAccessError because the
     * connector holds no service reference.
     */
    public long getDuration() {
        if (!serviceConnector.isBound()) {
            return 0;
        }
        try {
            return serviceConnector.getService().getDuration();
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * The empty string stands for "no file" both when unbound and when the service cannot be
     * reached.
     */
    public String getCurrentFile() {
        if (!serviceConnector.isBound()) {
            return "";
        }
        try {
            return serviceConnector.getService().getFilePath();
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public long getStartTime() {
        if (!serviceConnector.isBound()) {
            return 0;
        }
        try {
            return serviceConnector.getService().getStartTime();
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Unlike the other getters, this one catches any Exception from the service and yields 0.
     */
    public int getMaxAmplitude() {
        if (!serviceConnector.isBound()) {
            return 0;
        }
        try {
            return serviceConnector.getService().getMaxAmplitude();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns false when unbound, so callers cannot tell "not paused" from "no service".
     */
    public boolean isPaused() {
        if (!serviceConnector.isBound()) {
            return false;
        }
        try {
            return serviceConnector.getService().isPaused();
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same convention as isPaused: false covers both "idle" and "no service bound".
     */
    public boolean isRecording() {
        if (!serviceConnector.isBound()) {
            return false;
        }
        try {
            return serviceConnector.getService().isRecording();
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE to RecordingWidgetProvider carrying the ids of all its
     * placed widgets, so every one of them redraws.
     */
    void updateWidgets() {
        Intent updateIntent = new Intent(AppGlobals.appContext, RecordingWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(AppGlobals.appContext).getAppWidgetIds
                (new ComponentName(AppGlobals.appContext, RecordingWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        AppGlobals.appContext.sendBroadcast(updateIntent);
    }

    /**
     * Pause is dropped rather than deferred when unbound; the missing binding is logged and sent
     * to Crashlytics as an IllegalStateException.
     */
    public void pauseRecording() {
        if (!serviceConnector.isBound()) {
            Log.e(RecordingController.class.getName(), "PAUSE RECORDING called on illegal state. Recording service not bound anymore.");
            Crashlytics.logException(new IllegalStateException("PAUSE RECORDING called on illegal state. Recording service not bound anymore."));
            return;
        }
        // IllegalAccessError comes from getService when the connector has no service; it is logged
        // and reported as a critical error instead of propagating.
        try {
            serviceConnector.getService().sendAction(new PauseAction());
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "pause_failed:cannot_access_service"));
        }
    }

    /**
     * When unbound, records TriggeredActionRecord and starts binding; onRecorderBound later calls
     * this method again, and the second call takes the bound path.
     */
    public void startRecording() {
        if (!serviceConnector.isBound()) {
            pendingAction = TriggeredAction.TriggeredActionRecord;
            bindRecorderService();
            return;
        }
        // Current audio settings are read and initialised before the action is built, so
        // RecordingData.fromParameters sees their latest values.
        AudioSettings settings = AudioSettingsHolder.getInstance().getSettings();
        settings.initSettings();
        try {
            // A fresh output path is requested on each bound call, including the replay from
            // onRecorderBound.
            String file = RecordingPaths.getInstance().getNewFilePath();
            Log.i(TAG, "Submitting job for recording. File: " + file);
            serviceConnector.getService().sendAction(new RecordingAction(file, RecordingData.fromParameters(settings), jobCallback, AmplitudeMonitor.getInstance()));

        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "start_failed:cannot_access_service"));
        }
        // The encoding is reported as a feature event whenever the bound path runs, even if
        // sending the action failed.
        AppUtils.report(new ErrorReport("feature", settings.getEncodingSetting().getValue()));
    }

    /**
     * Stop sends IdleRecorder, while abortRecording sends StopAction; when unbound, the call is
     * logged, sent to Crashlytics and dropped.
     */
    public void stopRecording() {
        if (!serviceConnector.isBound()) {
            Log.e(RecordingController.class.getName(), "STOP RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.");
            Crashlytics.logException(new IllegalStateException("STOP RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore."));
            return;
        }
        try {
            serviceConnector.getService().sendAction(new IdleRecorder());
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "stop_failed:cannot_access_service"));
        }
    }


    /**
     * The receiver is unregistered and its callback cleared before unbinding, so no later bound
     * broadcast reaches this controller. Every listener then gets onError, whether or not a
     * recording was running.
     */
    void releaseService() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(AppGlobals.appContext).unregisterReceiver(stateReceiver);
            stateReceiver.clearCallback();
            stateReceiver = null;
        }
        RecorderServiceConnector.getInstance().unbind();
        synchronized (listeners) {
            for (RecorderCallbacks listener : listeners) {
                listener.onError();
            }

        }
    }

    /**
     * Runs when the receiver reports the bound broadcast. The pending state is reset before the
     * replayed call, so that call cannot defer again; fileToAppend is cleared only after the
     * append uses it. For TriggeredActionNone or a still-null state, nothing happens.
     */
    @Override
    public void onRecorderBound() {
        if (pendingAction == TriggeredAction.TriggeredActionRecord) {
            pendingAction = TriggeredAction.TriggeredActionNone;
            startRecording();

        } else if (pendingAction == TriggeredAction.TriggeredActionAppendRecording) {
            pendingAction = TriggeredAction.TriggeredActionNone;
            appendRecording(fileToAppend);
            fileToAppend = null;
        }
    }

    /**
     * The receiver is registered before bind is called, so the broadcast sent from
     * onServiceConnected is not missed.
     */
    private void bindRecorderService() {
        stateReceiver = new ServiceBoundReceiver();
        stateReceiver.setCallback(this);
        IntentFilter filter = new IntentFilter("RECORDER_SERVICE_BOUNDED");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).registerReceiver(stateReceiver, filter);
        RecorderServiceConnector.getInstance().bind();
    }

    /**
     * Parameters are built from the file before the binding is checked; when unbound they are
     * discarded, and the replay rebuilds them from the stored file. A null file returns
     * immediately, without binding.
     */
    void appendRecording(RecordingFile recordingFile) {
        if (recordingFile == null) {
            return;
        }

        RecordingData.Builder builder = new RecordingData.Builder();

        // An Mpeg3File gets MP3 encoding; every other RecordingFile type is treated as PCM.
        if (recordingFile instanceof Mpeg3File) {
            builder.withEncoding(EncodingSetting.Encoding.MP3);
        } else {
            builder.withEncoding(EncodingSetting.Encoding.PCM);
        }
        // Falls back to one channel, and to the preferred rate and bitrate below, when the file has
        // no recording info.
        int channelConfig = RecordingUtils.getChannelConfig(recordingFile.getRecordingInfo() != null
                ? recordingFile.getRecordingInfo().getChannels() : 1);

        builder.withChannelConfig(channelConfig);

        // A rate of 0 or less, or missing info, falls back to the sample-rate preference or its
        // resource default; Integer.valueOf throws NumberFormatException if the stored text is not
        // numeric.
        int sampleRate = recordingFile.getRecordingInfo() != null ? recordingFile.getRecordingInfo().getSampleRate() : 0;
        if (sampleRate > 0) {
            builder.withSampleRate(sampleRate);

        } else {
            String defaultSampleRate = AppGlobals.appContext.getString(R.string.sampleRateDefaultValue);
            String sampleRateStr = PrefsStore.getInstance().
                    getString(AppGlobals.appContext.getString(R.string.sample_rate_key), defaultSampleRate);

            builder.withSampleRate(Integer.valueOf(sampleRateStr));
        }

        // Example: a file reporting 128000 passes the check below and becomes 128 after the
        // division.
        int bitRate = recordingFile.getRecordingInfo() != null ? recordingFile.getRecordingInfo().getBitrate() : 0;
        if (bitRate > 0) {
            // The file reports bits per second; the recorders take kbps.
            builder.withBitrate(bitRate / 1000);
        } else {
            // Uses the same preference fallback as the sample rate; the stored text is already in
            // kbps and is passed through unchanged.
            String defaultBitrate = AppGlobals.appContext.getString(R.string.bitrateDefaultValue);
            String bitratePref = PrefsStore.getInstance().
                    getString(AppGlobals.appContext.getString(R.string.bitrate_key), defaultBitrate);
            builder.withBitrate(Integer.valueOf(bitratePref));
        }
        // The parameters built above are discarded here; onRecorderBound calls this method again
        // with the stored file.
        if (!serviceConnector.isBound()) {
            pendingAction = TriggeredAction.TriggeredActionAppendRecording;
            this.fileToAppend = recordingFile;
            bindRecorderService();
            return;
        }
        // Append sends StartRecordingAction with the file's existing path, its duration and the
        // getTime value of its creation date, instead of asking RecordingPaths for a new path.
        try {
            serviceConnector.getService().sendAction(new StartRecordingAction(recordingFile.getPath(),
                    recordingFile.getDuration(), recordingFile.getCreationDate().getTime(), builder.build(), jobCallback, AmplitudeMonitor.getInstance()));
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "append_failed:cannot_access_service"));
        }
    }

    /**
     * When unbound, abort only logs; unlike pause and stop, it sends nothing to Crashlytics.
     */
    public void abortRecording() {
        if (!serviceConnector.isBound()) {
            Log.e(RecordingController.class.getName(), "ABORT RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.");
            return;
        }
        try {
            serviceConnector.getService().sendAction(new StopAction());
        } catch (IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "critical", "abort_failed:cannot_access_service"));
        }
    }
}
