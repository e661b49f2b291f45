/*
 * Sets MediaRecorder to AAC in MPEG-4 with the user's sample rate, the channel count derived from
 * the channel config, and the bitrate turned from kbps to bps, so 128 becomes 128000.
 */
package app.audio.recording;

import android.media.MediaRecorder;

import app.files.RecordingUtils;
import app.recorder.RecordingData;

/**
 * AAC in an MPEG-4 file through MediaRecorder, for the systems without the MediaCodec path of
 * AacRecorder.
 */
public class Mp4AacRecorder extends MediaRecorderBase {

  public Mp4AacRecorder(RecordingData settings) {
    super(settings);
  }

  @Override
  int getOutputFormat() {
    return MediaRecorder.OutputFormat.MPEG_4;
  }

  @Override
  int getAudioEncoder() {
    return MediaRecorder.AudioEncoder.AAC;
  }

  @Override
  int getSampleRate() {
    return settings.getSampleRate();
  }

  @Override
  int getChannelCount() {
    return RecordingUtils.getChannelCount(settings.getChannelConfig());
  }

  @Override
  int getBitRate() {
    // The bitrate setting is in kbps.
    return settings.getBitrate() * 1000;
  }
}
