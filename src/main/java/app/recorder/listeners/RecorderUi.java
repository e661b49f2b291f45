package app.recorder.listeners;

import app.broadcasts.SettingsReceiver;
import app.dialogs.MessageDialog;
import app.player.PlayerCallbacks;

/**
 * Combines recorder, settings, dialog-result and player callbacks into one interface for a screen.
 * The recorder events arrive through a {@link RecorderCallbacks} that the screen registers and
 * that forwards each event to the handler below.
 */
public interface RecorderUi extends SettingsReceiver.SettingsListener, MessageDialog.DialogResultListener, PlayerCallbacks {

    void onRecordingStarted(boolean appended);

    void onRecordingPaused();

    void onRecordingStopped();

    void onRecordingAborted();

    void onRecorderReset();

    void onRecorderReleased();
}
