/*
 * Pins MediaRecorder to AMR-NB in a 3GP container at 8000 Hz, one channel and 12200 bps, reading
 * none of the rate, channel or bitrate settings.
 */
package app.audio.recording;

import android.media.MediaRecorder;

import app.recorder.RecordingData;

/**
 * AMR narrow band in a 3GP file through MediaRecorder. AMR-NB is fixed at 8 kHz mono; its highest
 * mode is 12.2 kbps.
 */
public class AmrRecorder extends MediaRecorderBase {

  public AmrRecorder(RecordingData settings) {
    super(settings);
  }

  @Override
  int getOutputFormat() {
    return MediaRecorder.OutputFormat.THREE_GPP;
  }

  @Override
  int getAudioEncoder() {
    return MediaRecorder.AudioEncoder.AMR_NB;
  }

  @Override
  int getSampleRate() {
    return 8000;
  }

  @Override
  int getChannelCount() {
    return 1;
  }

  @Override
  int getBitRate() {
    return 12200;
  }
}
