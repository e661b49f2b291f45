/*
 * Holds the single binding to RecorderService and hands out its Recorder once connected. bind
 * starts the service as a foreground service on Android O and later when RecorderService.isRunning
 * is false, then binds with BIND_AUTO_CREATE. The connection callback stores the binder, sets
 * bound and sends the "RECORDER_SERVICE_BOUNDED" local broadcast. bound stays false between bind
 * and that callback, so callers wait for the broadcast before calling getService.
 */
package audiorec.com.gui.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AppGlobals;
import app.files.AppUtils;
import app.recorder.ErrorReport;
import app.recorder.core.Recorder;

public class RecorderServiceConnector {
    private static RecorderServiceConnector instance;
    /**
     * Set to true only in onServiceConnected; cleared by a successful unbind or by a disconnect.
     */
    private boolean bound;
    private Recorder recorderService = null;
    private RecorderConnection connection = new RecorderConnection();

    private RecorderServiceConnector() {
    }

    public static RecorderServiceConnector getInstance() {
        if (instance == null) {
            instance = new RecorderServiceConnector();
        }
        return instance;
    }

    /**
     * bound is cleared only when unbindService returns normally; if it throws, the stack trace is
     * printed and bound stays true.
     */
    public void unbind() {
        if (bound) {
            Log.d(RecorderServiceConnector.class.getName(), "Unbinding from recorder service...");
            try {
                AppGlobals.appContext.unbindService(connection);
                bound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws IllegalAccessError instead of returning null; RecordingController catches that error
     * at each call.
     */
    public Recorder getService() {
        if (!bound || recorderService == null) {
            throw new IllegalAccessError();
        }
        return recorderService;
    }

    public boolean isBound() {
        return bound;
    }

    public void bind() {
        if (!isBound()) {
            Intent recordingService = new Intent(AppGlobals.appContext, RecorderService.class);
            // Below Android O no explicit start happens; BIND_AUTO_CREATE alone creates the
            // service.
            if (!RecorderService.isRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppGlobals.appContext.startForegroundService(recordingService);
                }
            }
            AppGlobals.appContext.bindService(recordingService, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private class RecorderConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to RecorderService.RecorderBinder and stored as the Recorder.
            recorderService = (RecorderService.RecorderBinder) binder;
            bound = true;
            Intent intent = new Intent("RECORDER_SERVICE_BOUNDED");
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
            recorderService = null;
            AppUtils.report(new ErrorReport("error", "critical", "recorder_service_unexpected_stopped"));
        }
    }
}
