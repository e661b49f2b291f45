/*
 * Trims a recording into a new file on a worker thread and reports to one ProgressCallback. trim
 * chooses the method from the file type. WAV copies raw PCM bytes after the 44-byte header. AAC on
 * API 18 and up copies compressed samples into an MP4 container through MediaMuxer. 3GP, and AAC
 * below API 18, go through AudioClipEditor. MP3 writes the extractor's sample bytes directly to
 * the file. Except for the editor path, each method either keeps the selection or, with
 * keepUnselected, drops it and keeps the rest. The volatile cancelled and running flags and the
 * listener are shared between the UI thread and the trim thread.
 */
package audiorec.com.gui.playback.trim;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import app.files.AppUtils;
import app.recorder.AudioFileInfo;
import app.recorder.setup.RecorderFactory;
import audiorec.com.audioreccommons.files.data.AacFile;
import audiorec.com.audioreccommons.files.data.Mpeg3File;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.audioreccommons.files.data.ThreeGpFile;
import audiorec.com.audioreccommons.files.data.WavFile;
import audiorec.com.gui.playback.trim.scale.AudioClipEditor;
import audiorec.com.gui.playback.trim.scale.RatioScaler;
import audiorec.com.gui.tools.ProgressCallback;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Process-wide singleton. The last listener passed to trim or setListener gets exactly one outcome
 * per run: onFinish on success, onCancel on cancel, and onError on failure.
 */
public class TrimManager {

    /**
     * cancelled is raised by cancel() and cleared by trim() or by the method that reacts to it.
     * running is set when the worker thread starts and cleared on the exit paths of each method.
     */
    private volatile boolean cancelled, running;
    /**
     * Replaced from the UI thread through trim or setListener while the worker thread reads it.
     */
    private ProgressCallback listener;

    public static TrimManager getInstance() {
        return INSTANCE;
    }

    private static TrimManager INSTANCE = new TrimManager();

    private TrimManager() {

    }

    /**
     * Assumes a canonical 44-byte header and 16-bit PCM. It copies the header unchanged, copies
     * the chosen data bytes, and then calls finalizeWavHeader with the number of data bytes
     * written.
     */
    private void trimWav(TrimInfo trimInfo) {

        File out = new File(trimInfo.outputPath);

        FileInputStream in = null;
        FileOutputStream os = null;
        boolean success = false;
        try {
            in = new FileInputStream(trimInfo.audioFile.getFile());
            os = new FileOutputStream(out);

            byte[] header = new byte[44];
            int headerBytesRead = in.read(header);

            if (headerBytesRead != header.length || cancelled) {
                in.close();
                os.close();
                running = false;

                // The failure or the cancel is reported once, by the finally block.
                if (headerBytesRead != header.length) {
                    Crashlytics.logException(new Exception("Trim - could not wav header file!"));
                }

                return;
            }

            //write the 44 bytes
            os.write(header);

            AudioFileInfo fileInfo = trimInfo.audioFile.getRecordingInfo();

            // The cut points are whole seconds, because the byte offsets below are whole multiples
            // of bytePerSecond.
            int startSecond = (int) Math.floor(trimInfo.startMillis / 1000);
            int endSecond = (int) Math.ceil(trimInfo.endMillis / 1000);
            int secLength = endSecond - startSecond;

            int duration = secLength;
            if(trimInfo.keepUnselected){
                // With keepUnselected the output length is the file length minus the selection.
                // For example, a 60 s file with a selection from 10 to 20 s gives 50 s.
                duration = (int) (fileInfo.getDurationMs()/1000 - secLength);
            }

            // The failure is reported once, by the finally block.
            if(duration <= 0){
                Crashlytics.logException(new Exception("Trim - trim for duration < 0?"));
                return;
            }

            int channels = fileInfo.getChannels();
            // Two bytes per sample per channel. For example, 44100 Hz stereo gives 44100 * 2 * 2 =
            // 176400 bytes per second.
            int bytePerSecond = fileInfo.getSampleRate() * channels * 16 / 8;

            int startBytes = startSecond * bytePerSecond;
            int endBytes = endSecond * bytePerSecond;

            // Skips are counted from just after the header. If the selection starts at 0, the read
            // starts at its end.
            long skipFrom = trimInfo.keepUnselected ? (startSecond == 0 ? endBytes : 0) : startBytes;

            in.skip(skipFrom);
            // Position in the audio data, without the header.
            long dataPosition = skipFrom;

            // The loop stops after this many bytes, at end of file, or on cancel.
            long totalBytes = duration * bytePerSecond;

            byte[] buffer = new byte[16384];

            int nbRead;
            long totalReadBytes = 0;
            while (totalBytes > 0 && !cancelled) {

                // Reading has reached the selection, so the stream jumps to its end.
                if (trimInfo.keepUnselected && dataPosition == startBytes && startSecond > 0) {
                    in.skip(endBytes - startBytes);
                    dataPosition = endBytes;
                    continue;
                }
                int toRead = (int) Math.min(totalBytes, buffer.length);
                // A read before the selection stops at its start.
                if (trimInfo.keepUnselected && dataPosition < startBytes) {
                    // Clamping makes dataPosition land exactly on startBytes, which the equality
                    // test above needs before it can jump. For example, at 176400 B/s a 10 s start
                    // is 1764000 bytes, and the last read before it is cut short to end there.
                    toRead = (int) Math.min(toRead, startBytes - dataPosition);
                }
                if ((nbRead = in.read(buffer, 0, toRead)) == -1) {
                    break;
                }
                dataPosition += nbRead;

                if(listener != null){
                    // The percentage is based on the bytes still expected before this read. When
                    // half of the expected bytes remain, it reports 50.
                    listener.onProgress(100 - totalBytes * 100 / (duration * bytePerSecond));
                }

                totalBytes -= nbRead;
                totalReadBytes += nbRead;

                os.write(buffer, 0, nbRead);
            }

            // Writes the final size fields using the count of data bytes copied.
            RecorderFactory.finalizeWavHeader(os, totalReadBytes);

            success = true;

            in.close();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // An early return leaves success false, so the listener gets onCancel if the flag is
            // raised and onError otherwise.
            if(listener != null){
                if(success){
                    listener.onFinish();
                }else{
                    if(cancelled){
                        listener.onCancel();
                    }else {
                        listener.onError();
                    }
                }
            }

            running = false;
            // Clearing the flag lets the next run start fresh, and the partial output is removed.
            if(cancelled || !success){
                cancelled = false;
                //delete it if it failed or was cancelled
                out.delete();
            }
        }
    }

    /**
     * Writes each extracted sample's bytes directly to the file, with no container.
     */
    private void trimWithExtractor(TrimInfo trimInfo){
        long startUs = trimInfo.startMillis * 1000;
        long endUs = trimInfo.endMillis * 1000;

        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(trimInfo.audioFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
                running = false;
                return;
            }

        }

        int trackCount = extractor.getTrackCount();

        // Set up the tracks we care about.
        MediaFormat format = null;
        // Selects the first track whose MIME type starts with "audio/".
        for (int i = 0; i < trackCount; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }

        if(format == null){
            Log.e("TrimManager", "extracted format is null - will call onError()");
            if(listener != null){
                listener.onError();
                running = false;
                return;
            }
        }

        // With keepUnselected and a selection that starts at 0, reading starts 1 s past the
        // selection. For example, a selection ending at 5000 ms seeks to 6000000 µs. With
        // keepUnselected and a later start, reading starts from the beginning. Without
        // keepUnselected, reading starts at a sync sample near the start.
        if(trimInfo.keepUnselected){
            if(startUs == 0){
                extractor.seekTo(endUs + 1000000,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

        }else{
            extractor.seekTo(startUs,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        FileOutputStream os;

        File outFile = new File(trimInfo.outputPath);

        try {
            os = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            listener.onError();
            running = false;
            return;
        }

        // Receives one sample per read, so each sample must fit in 256 KiB.
        ByteBuffer inputBuffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean writeDone = false;
        while (!writeDone) {

            if(cancelled){
                break;
            }

            info.offset = 0;
            info.size = extractor.readSampleData(inputBuffer, 0);

            // A negative size means there are no more samples.
            if (info.size < 0) {
                writeDone = true;
                info.size = 0;
                continue;
            }

            info.presentationTimeUs = extractor.getSampleTime();

            // When reading reaches the selection, the extractor jumps 1 s past its end and the
            // loop reads again without writing.
            if(trimInfo.keepUnselected && info.presentationTimeUs >= startUs && info.presentationTimeUs <= endUs){
                extractor.seekTo(endUs + 1000000,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                continue;
            }

            try {
                // array() is valid because ByteBuffer.allocate creates a heap buffer with a
                // backing array.
                os.write(inputBuffer.array(), info.offset, info.size);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);

                if (listener != null) {
                    listener.onError();
                    try {
                        os.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }

                running = false;
                return;
            }
            extractor.advance();

            // The first sample past endUs is written before the loop stops, so the output can run one
            // sample beyond the selection.
            if(!trimInfo.keepUnselected && info.presentationTimeUs > endUs){
                break;
            }


            if(listener != null){
                // For example, with a selection from 10 to 20 s, a sample at 15 s reports 100 *
                // 5000000 / 10000000 = 50.
                listener.onProgress(100 * (info.presentationTimeUs - startUs) / (endUs - startUs));
            }
        }

        // A cancel clears the flag, deletes the output and reports onCancel. Otherwise onFinish is
        // reported. The stream is closed in both cases.
        if(cancelled){
            cancelled = false;
            //delete it
            new File(trimInfo.outputPath).delete();

            if(listener != null){
                listener.onCancel();
            }

        }else {
            if(listener != null){
                listener.onFinish();
            }
        }

        try{
            os.close();
        }catch (IOException e){
            e.printStackTrace();
        }

        running = false;
    }

    /**
     * Package-private. The dialog reads it when recreated, to decide whether to reattach.
     */
    boolean isRunning(){
        return running;
    }

    /**
     * The editor's progress callback forwards the percentage scaled to 0 to 100 and returns false
     * once cancelled. This method does not read keepUnselected and saves only the selected range.
     */
    private void trimWithEditor(TrimInfo trimInfo){
        AudioClipEditor editor = null;

        try {
            editor = AudioClipEditor.open(trimInfo.audioFile.getFile().getAbsolutePath(), new AudioClipEditor.ClipProgressCallback() {
                @Override
                public boolean onProgress(double percentage) {
                    if (listener != null && !cancelled) {
                        listener.onProgress(percentage * 100);
                    } else if (listener != null){
                        listener.onCancel();
                    }

                    return !cancelled;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (editor == null) {
            running = false;
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        // Checks for a cancel that arrived while the editor was opening, before any output is
        // written.
        if(cancelled){
            cancelled = false;
            running = false;
            if(listener != null){
                listener.onCancel();
            }
            return;
        }

        int frameCount = editor.getFrameCount();
        int durationSeconds = editor.getDurationSeconds();
        // Turns the start and end seconds into frame indices using the frame count and the
        // duration in seconds.
        int startSample = RatioScaler.scaleRounded((trimInfo.startMillis / 1000), frameCount, durationSeconds);
        int endSample = RatioScaler.scaleRounded((trimInfo.endMillis / 1000), frameCount, durationSeconds);

        try {
            // The range is given as a start frame and a frame count.
            editor.saveRange(new File(trimInfo.outputPath), startSample, endSample - startSample);
            running = false;
            if(listener != null){
                listener.onProgress(100);
                listener.onFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            if(listener != null){
                listener.onError();
            }
        }
    }

    /**
     * Only raises the flag. Each trim loop checks it between reads and then reports onCancel.
     */
    void cancel(){
        cancelled = true;
    }

    /**
     * The dialog passes a new listener on recreation and null on destroy. With null, results and
     * progress are not delivered.
     */
    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * Clears the cancel flag and installs the listener before the thread starts. running is set
     * only inside the thread, so isRunning can still be false just after this returns.
     */
    public void trim(final TrimInfo trimInfo, ProgressCallback l) {
        cancelled = false;
        listener = l;
        new Thread(){
            @Override
            public void run() {
                running = true;

                RecordingFile audioFile = trimInfo.audioFile;
                // Checked in order. AAC goes to the muxer only from API 18, the level at which
                // MediaMuxer is available, and otherwise goes to the editor.
                if(audioFile instanceof WavFile){
                    trimWav(trimInfo);
                }else if(audioFile instanceof AacFile && AppUtils.isSdkAtLeast(18)){
                    trimWithMuxer(trimInfo);
                }else if(audioFile instanceof ThreeGpFile || (audioFile instanceof AacFile && !AppUtils.isSdkAtLeast(18))){
                    trimWithEditor(trimInfo);
                }else if(trimInfo.audioFile instanceof Mpeg3File){
                    trimWithExtractor(trimInfo);
                }
            }
        }.start();

    }

    /**
     * Copies compressed samples, with their flags and timestamps, into an MP4 container without
     * decoding them. The seek and skip logic is the same as in trimWithExtractor.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void trimWithMuxer(TrimInfo trimInfo){
        long startUs = trimInfo.startMillis * 1000;
        long endUs = trimInfo.endMillis * 1000;

        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(trimInfo.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(muxer == null){
            Log.e("TrimManager", "Muxer is null - will call onError()");
            running = false;
            if(listener != null) {
                listener.onError();
            }
            return;
        }

        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(trimInfo.audioFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
                running = false;
                return;
            }

        }

        int trackCount = extractor.getTrackCount();

        // Set up the tracks we care about.
        MediaFormat format = null;
        for (int i = 0; i < trackCount; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }

        if(format == null){
            Log.e("TrimManager", "extracted format is null - will call onError()");
            if(listener != null){
                listener.onError();
                running = false;
                return;
            }
        }

        // MediaMuxer requires addTrack before start() and start() before writeSampleData.
        int dstIndex = muxer.addTrack(format);

        ByteBuffer inputBuffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        muxer.start();

        if(trimInfo.keepUnselected){
            if(startUs == 0){
                extractor.seekTo(endUs + 1000000,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

        }else{
            extractor.seekTo(startUs,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        boolean writeDone = false;
        while (!writeDone) {

            if(cancelled){
                break;
            }

            info.offset = 0;
            info.size = extractor.readSampleData(inputBuffer, 0);

            if (info.size < 0) {
                writeDone = true;
                info.size = 0;
                continue;
            }

            info.presentationTimeUs = extractor.getSampleTime();

            if(trimInfo.keepUnselected && info.presentationTimeUs >= startUs && info.presentationTimeUs <= endUs){
                extractor.seekTo(endUs + 1000000,  MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                continue;
            }

            info.flags = extractor.getSampleFlags();
            // The source timestamps are kept, so the output's timestamps begin at the position the
            // extractor sought to.
            muxer.writeSampleData(dstIndex, inputBuffer, info);
            extractor.advance();

            if(!trimInfo.keepUnselected && info.presentationTimeUs > endUs){
                break;
            }

            if(listener != null){
                listener.onProgress(100 * (info.presentationTimeUs - startUs) / (endUs - startUs));
            }
        }

        // stop() finalizes the MP4 container. It runs before a cancelled output is deleted, and
        // throws when no sample was written.
        boolean stopped = false;
        try {
            muxer.stop();
            stopped = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Released whether or not stop() succeeded.
        muxer.release();

        if(cancelled){
            cancelled = false;

            //delete it
            new File(trimInfo.outputPath).delete();

            if(listener != null){
                listener.onCancel();
            }

        }else if(!stopped){
            // A stop that failed leaves an unusable file, so it is deleted and reported as an
            // error.
            new File(trimInfo.outputPath).delete();
            if(listener != null){
                listener.onError();
            }
        }else {
            if(listener != null){
                listener.onFinish();
            }
        }
        running = false;
    }
}
