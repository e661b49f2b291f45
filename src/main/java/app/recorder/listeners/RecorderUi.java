package app.recorder.listeners;

import app.broadcasts.SettingsReceiver;
import app.dialogs.MessageDialog;
import app.player.PlayerCallbacks;

/**
 * Combines recorder, settings, dialog-result and player callbacks into one interface for a screen.
 */
public interface RecorderUi extends RecorderCallbacks, SettingsReceiver.SettingsListener, MessageDialog.DialogResultListener, PlayerCallbacks {
}
