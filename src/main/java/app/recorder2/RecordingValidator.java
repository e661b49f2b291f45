/*
 * Checks whether the current audio settings can actually open a recorder on the device by briefly
 * creating and releasing one. validate reads the encoding from the stored settings and passes it
 * to validateWithFormat, which probes with AudioRecord or MediaRecorder depending on the encoding.
 * A failed probe can send an AUDIO_REC_ERRORS local broadcast through notifyError, built with the
 * context given to create.
 */
package app.recorder2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import app.core.AppGlobals;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;
import app.notifications.RecordingPaths;

import audiorec.com.audioreccommons.data.errors.RecordingError;

import com.audioRec.pro2.R;

import java.io.File;

public class RecordingValidator {
    /**
     * Holds the source from the latest validateWithFormat call; notifyError reads it.
     */
    private RecordingError.ErrorSource errorSource;
    private Context context;

    private RecordingValidator(Context context) {
        this.context = context;
    }

    public static RecordingValidator create(Context context) {
        return new RecordingValidator(context);
    }

    public boolean validate(boolean notify, RecordingError.ErrorSource errorSource) {
        return validateWithFormat(notify, errorSource, AudioSettingsHolder.getInstance().getSettings().getEncodingSetting().getEncoding());
    }

    /**
     * PCM and MP3 are probed with AudioRecord and every other encoding with MediaRecorder.
     * errorSource is stored so notifyError can tag its broadcast with it.
     */
    public boolean validateWithFormat(boolean notify, RecordingError.ErrorSource errorSource, EncodingSetting.Encoding encoding) {
        this.errorSource = errorSource;
        AudioSettings settings = AudioSettingsHolder.getInstance().getSettings();
        int sampleRate = settings.getSampleRateSetting().getIntValue();
        int channelConfig = settings.getChannelSetting().getIntValue();
        int audioSource = settings.getAudioSourceSetting().getIntValue();
        int audioFormat = settings.getAudioFormatSetting().getIntValue();

        boolean canInit;
        if (encoding == EncodingSetting.Encoding.PCM || encoding == EncodingSetting.Encoding.MP3) {
            canInit = canInitAudioRecord(audioSource, sampleRate, channelConfig, audioFormat, notify);
        } else {
            canInit = canUseMediaRecorder(audioSource, channelConfig);
        }
        if (!canInit) {
            return false;
        }
        return true;
    }

    private boolean canInitAudioRecord(int audioSource, int sampleRate, int channelConfig, int audioFormat, boolean notify) {
        // getMinBufferSize returns ERROR_BAD_VALUE for parameters the platform rejects and ERROR
        // when it cannot query the hardware; either counts as a failed probe.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            if (notify) {
                notifyError();
            }
            return false;
        }
        if (bufferSize == AudioRecord.ERROR) {
            if (notify) {
                notifyError();
            }
            return false;
        }
        // The minimum buffer size is enough for a probe. The state check catches recorders that
        // fail to open without throwing, and the recorder is released on both outcomes so the
        // audio input is freed.
        final AudioRecord recorder = new AudioRecord(audioSource, sampleRate,
                channelConfig, audioFormat, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (notify) {
                notifyError();
            }
            recorder.release();
            return false;
        }
        recorder.release();
        return true;
    }

    private boolean canUseMediaRecorder(int audioSource, int channelConfig) {
        // MediaRecorder expects the number of channels
        if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
            channelConfig = 2;
        } else if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            channelConfig = 1;
        }

        // The value of getTempFilePath serves as the probe's output path. Whatever is written
        // there is deleted whether prepare succeeds or throws.
        String path = RecordingPaths.getInstance().getTempFilePath();
        MediaRecorder recorder = null;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioChannels(channelConfig);
            recorder.setAudioSource(audioSource);
            // The probe always uses 3GPP with AMR-NB, whatever encoding is selected, so it tests
            // only the source and the channel count.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.release();
            new File(path).delete();
            return true;
        } catch (Exception e) {
            Log.e(RecordingValidator.class.getName(), e.getMessage(), e);
            if (recorder != null) {
                recorder.release();
            }
            new File(path).delete();
            // This probe broadcasts on failure regardless of the notify flag, which only the
            // AudioRecord probe receives.
            notifyError();
            return false;
        }
    }

    /**
     * Sends error code 2 and the invalid-settings message. A null errorSource becomes the text
     * "null" through string concatenation.
     */
    private void notifyError() {
        Intent intent = new Intent("AUDIO_REC_ERRORS");
        Bundle bundle = new Bundle();
        bundle.putString("userMessage", context.getString(R.string.invalid_recording_settings));
        intent.putExtra("ERROR_CODE", 2);
        intent.putExtra("ERROR_CODE_BUNDLE", bundle);
        intent.putExtra("ERROR_SOURCE_SCREEN_KEY", errorSource + "");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
    }
}
