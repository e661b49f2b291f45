/*
 * Callback pair that receives each ready sample buffer and a notice when recording stops.
 */
package app.recorder;

public interface RecorderListener {
    void onBufferReady(AudioSamples audioSamples);

    void onRecordingStopped();
}
