/*
 * Checks that the stored recording settings can open an AudioRecord. If they cannot, it searches
 * the sample-rate resource list from its last entry downward and saves the first rate that works.
 * When the current settings already work, a test recording runs on a worker thread, and a
 * main-thread timer later stops it. If no bytes were captured by then, the encoding setting is
 * switched to AMR and an error is reported. The calling thread is held by half-second pauses and
 * by a wait loop on the task's stop flag.
 */
package audiorec.com.gui.tools;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.recorder.ErrorReport;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;
import app.recorder.settings.Setting;
import app.files.AppUtils;

import com.audioRec.pro2.R;

public class SampleRateProfiler {

    private Context context;

    private SampleRateProfiler(Context context) {
        this.context = context;
    }

    public static SampleRateProfiler create(Context context) {
        return new SampleRateProfiler(context);
    }

    public void profile() {
        // Backups are saved after either route yields working settings. If no rate works, only a
        // report is sent and the backups are left untouched.
        if (!testCurrentSettings()) {
            if (!findWorkingSettings())
                AppUtils.report(new ErrorReport("error", "high", "CouldNotProfile"));
            else
                AudioSettingsHolder.getInstance().getSettings().saveAllBackups();
        } else {
            recordTest();
            AudioSettingsHolder.getInstance().getSettings().saveAllBackups();
        }
    }

    private boolean testCurrentSettings() {
        AudioSettings audioSettings = AudioSettingsHolder.getInstance().getSettings();
        audioSettings.initSettings();

        int sampleRateValue = audioSettings.getSampleRateSetting().getSampleRate();
        int audioSource = audioSettings.getAudioSourceSetting().getAudioSource();
        int channel = audioSettings.getChannelSetting().getChannelConfig();
        int audioFormat = audioSettings.getAudioFormatSetting().getAudioFormat();

        return canRecord(audioSource, sampleRateValue, channel, audioFormat);
    }

    private boolean findWorkingSettings() {
        AudioSettings audioSettings = AudioSettingsHolder.getInstance().getSettings();
        int source = audioSettings.getAudioSourceSetting().getAudioSource();
        int audioFormat = audioSettings.getAudioFormatSetting().getAudioFormat();
        int channel = audioSettings.getChannelSetting().getChannelConfig();

        String[] sampleRates = context.getResources().getStringArray(R.array.sampleRateValues);

        // Walks from the last entry to the first. If the array held 8000, 16000 and 44100, then
        // 44100 would be tried first, so a later working entry wins over an earlier one.
        for (int i = sampleRates.length - 1; i > -1 ; i--) {
            int candidateRate = parseSampleRate(sampleRates[i]);
            // Each candidate waits half a second first, so a list of n rates can spend up to n
            // times 500 ms here.
            pause(500);
            if (canRecord(source, candidateRate, channel, audioFormat)) {
                // Only the rate is stored, while the source, channel and format stay as they were
                // read.
                audioSettings.getSampleRateSetting().setValueSilently(String.valueOf(candidateRate));
                audioSettings.savePrimaryAll();
                return true;
            }
        }

        return false;
    }

    private boolean canRecord(int audioSource, final int sampleRateValue, int channel, int audioFormat) {
        // getMinBufferSize returns a negative error code for unsupported parameters, and those
        // skip construction entirely.
        int size = AudioRecord.getMinBufferSize(sampleRateValue, channel, audioFormat);

        if (size != AudioRecord.ERROR_BAD_VALUE && size != AudioRecord.ERROR) {
            AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateValue, channel, audioFormat, size);
            // The probe never starts recording, and the AudioRecord is released on both outcomes
            // to free its native resources.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            audioRecord.release();
            return true;
        }

        return false;
    }

    private int parseSampleRate(final String s) {
        // Integer.valueOf throws NumberFormatException for a non-numeric entry, and that exception
        // ends the search.
        return Integer.valueOf(s);
    }


    private void pause(final int ms) {
        try {
            // An interrupt cuts the pause short and is only printed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void recordTest() {
        AudioSettings audioSettings = AudioSettingsHolder.getInstance().getSettings();

        int sampleRate = audioSettings.getSampleRateSetting().getSampleRate();
        int audioSource = audioSettings.getAudioSourceSetting().getAudioSource();
        int channelMode = audioSettings.getChannelSetting().getChannelConfig();
        int audioFormat = audioSettings.getAudioFormatSetting().getAudioFormat();

        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelMode, audioFormat);
        Log.e("minBufSize", "" + minBufSize);

        AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelMode, audioFormat, minBufSize);
        // If the recorder fails to initialize, no test runs and the settings are left as they are.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            RecordTask recordTask = new RecordTask(audioRecord, minBufSize);
            new Thread(recordTask).start();

            Handler handler = new Handler(Looper.getMainLooper());

            // The check runs 5000 ms after it is posted on the main looper, and it stops the task
            // whatever the outcome.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recordTask.isEmpty()) {
                        // Recording has failed
                        Setting encodingSetting = AudioSettingsHolder.getInstance().getSettings().getEncodingSetting();
                        encodingSetting.setValueSilently(EncodingSetting.Encoding.AMR.toString());
                        encodingSetting.savePrimary();
                        AppUtils.report(new ErrorReport("error", "normal", "WAVtoAMR"));
                    }
                    recordTask.stop();
                }
            }, 4000 + 1000);

            // waiting for RecordTask to stop
            while (!recordTask.stopRequested) ;
        }
    }

    /**
     * Reads from the recorder on its own thread until stop is called, and records whether any read
     * returned bytes. stopRequested is volatile, so the flag set from the main-thread timer is
     * seen by the worker loop and by the waiting caller.
     */
    private class RecordTask implements Runnable {

        private AudioRecord recorder;
        private byte[] buffer;
        private volatile boolean stopRequested;
        private final Object lock = new Object();
        /**
         * Starts true and flips to false once any read returns a positive count. Nothing sets it
         * back to true.
         */
        private boolean dataEmpty = true;

        public RecordTask(AudioRecord recorder, final int minBufSize) {
            this.recorder = recorder;
            this.buffer = new byte[minBufSize];
        }

        private void readChunk() {
            int bytesToRead = buffer.length;
            // read returns the byte count or a negative error code. For example, with a 2048-byte
            // buffer, a full read of 2048 skips the loop.
            int bytesRead = recorder.read(buffer, 0, buffer.length);

            while (bytesRead != bytesToRead && !stopRequested) {
                if (bytesRead > 0) {
                    dataEmpty = false;
                }
                bytesToRead -= bytesRead;
            }
            if (bytesRead > 0) {
                dataEmpty = false;
            }
        }

        public void stop() {
            // Setting the flag ends the run loop after the current chunk, and notifyAll wakes any
            // thread waiting on lock.
            stopRequested = true;

            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                // A failed start is only logged and the loop still runs, and no positive read
                // means dataEmpty stays true.
                recorder.startRecording();
            } catch (IllegalStateException e) {
                Log.e(RecordTask.class.getName(), e.getMessage(), e);
            }

            while (!stopRequested) {
                readChunk();
            }

            // The worker releases the recorder itself after the loop, so the caller must not use
            // it once the task has started.
            recorder.release();
            recorder = null;
            if (dataEmpty) {
                Log.e(RecordTask.class.getName(), "Data empty (probably 0 sec). Recording has failed !");
            }
        }

        public boolean isEmpty() {
            return dataEmpty;
        }
    }
}
