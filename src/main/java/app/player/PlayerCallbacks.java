package app.player;

import audiorec.com.audioreccommons.files.data.RecordingFile;

/**
 * Implemented by the screen that can continue a recording chosen elsewhere (ContinueRecordingDialog).
 */
public interface PlayerCallbacks {
    void onAppendRecording(RecordingFile recording);
}
