/*
 * Encodes microphone PCM to AAC-LC and muxes it into an MPEG-4 file, all on the reader thread.
 * openOutput configures the encoder and creates the muxer. Each chunk the DirectRecordThread reads
 * enters writeAudio, which fills encoder input buffers and drains encoded output into the muxer;
 * the muxer's track starts only once the encoder reports its output format. Timestamps come from
 * the count of frames fed so far. On a stop, finish queues end-of-stream, drains the last frames
 * and releases encoder and muxer, while a pause keeps both open so the next reader continues the
 * same file.
 */
package app.audio.recording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import app.files.RecordingUtils;
import app.recorder.RecordState;
import app.recorder.RecordingData;
import app.recorder.error.RecorderError;
import app.recorder.thread.DirectRecordThread;
import audiorec.com.audioreccommons.data.errors.RecordingError;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records AAC into an MPEG-4 file: the AudioRecord is read by a DirectRecordThread, each chunk is
 * encoded by a MediaCodec AAC encoder and the encoded frames go to a MediaMuxer. There is no ring
 * buffer and no writer thread; the file is finished when the reader exits after a stop.
 */
public class AacRecorder extends PcmRecorder {
  private static final String MIME_AAC = "audio/mp4a-latm";
  /**
   * Wait for an input or output buffer, in microseconds: 10000 is 10 ms.
   */
  private static final long TIMEOUT_US = 10000;
  private MediaCodec codec;
  private MediaMuxer muxer;
  /**
   * Muxer track index, -1 until the encoder's format change adds the track and starts the muxer;
   * drain writes nothing before then.
   */
  private int track = -1;
  /**
   * Frames fed to the encoder so far; nothing in this class resets it, so timestamps carry on
   * across a pause.
   */
  private long encodedFrames;
  private int channels;

  public AacRecorder(RecordingData settings) {
    super(settings);
  }

  @Override
  protected boolean openOutput(boolean append) {
    // Kept for writeAudio, which turns byte counts into frame counts with it.
    channels = RecordingUtils.getChannelCount(settings.getChannelConfig());
    try {
      MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC, settings.getSampleRate(), channels);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      // The bitrate setting is in kbps.
      format.setInteger(MediaFormat.KEY_BIT_RATE, settings.getBitrate() * 1000);
      // Sized for one reader chunk, though writeAudio still splits a chunk across buffers when one
      // offers less room.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
      codec = MediaCodec.createEncoderByType(MIME_AAC);
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      codec.start();
      return true;
    } catch (IOException | RuntimeException e) {
      // Any setup failure lands here: releaseCodec frees whichever of encoder and muxer exist, and
      // event 5 is the one MediaRecorderBase also sends when starting fails.
      Log.e("AacRecorder", e.getMessage(), e);
      releaseCodec();
      dispatchEvent(new RecorderError(5));
      handleError(new RecordingError(e, e.getMessage(), e.getMessage()));
      return false;
    }
  }

  @Override
  protected boolean writeHeader() {
    // There is no header to write, because the muxer writes the MPEG-4 container itself.
    return true;
  }

  @Override
  protected void createReader() {
    reader = new DirectRecordThread(this, bufferSize);
  }

  @Override
  protected void createWriter() {
    // The reader hands each chunk straight to writeAudio.
  }

  /**
   * Called on the reader thread with each chunk read from the microphone.
   */
  @Override
  public void writeAudio(byte[] buffer, int totalBytes) {
    // Levels come from the raw PCM, before it is encoded.
    computeLevels(buffer);
    try {
      int offset = 0;
      while (offset < totalBytes) {
        // A negative index means no input buffer freed up within 10 ms; this pass queues nothing
        // and only drains before trying again.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
          ByteBuffer input = codec.getInputBuffer(index);
          input.clear();
          int length = Math.min(input.remaining(), totalBytes - offset);
          input.put(buffer, offset, length);
          // The timestamp is taken before encodedFrames grows, so it marks the chunk's first
          // frame: at 44100 Hz, 44100 frames already fed give 1000000 µs.
          codec.queueInputBuffer(index, 0, length, presentationTimeUs(), 0);
          // Counts 2 bytes per sample per channel: 4096 bytes in stereo add 1024 frames.
          encodedFrames += length / (2 * channels);
          offset += length;
        }
        drain(false);
      }
    } catch (RuntimeException e) {
      // An encoder failure drops the rest of this chunk and reports the error.
      Log.e("AacRecorder", e.getMessage(), e);
      handleError(new RecordingError(e, "error writing audio data"));
    }
  }

  private long presentationTimeUs() {
    return encodedFrames * 1000000L / settings.getSampleRate();
  }

  /**
   * Moves the encoded frames to the muxer; with endOfStream it waits for the encoder's last frame.
   */
  private void drain(boolean endOfStream) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    while (true) {
      // With endOfStream a timeout just loops again, so the wait ends only with the end-of-stream
      // buffer.
      int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) {
          return;
        }
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        track = muxer.addTrack(codec.getOutputFormat());
        muxer.start();
      } else if (index >= 0) {
        ByteBuffer output = codec.getOutputBuffer(index);
        // Codec-config buffers are skipped because the track already got its format from
        // getOutputFormat; empty buffers and any before the track exists are dropped too.
        if (!BufferUtils.hasFlags(info.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            && info.size > 0 && track >= 0) {
          // Narrows the buffer to the valid bytes this BufferInfo describes.
          output.position(info.offset);
          output.limit(info.offset + info.size);
          muxer.writeSampleData(track, BufferUtils.copyBuffer(output), info);
        }
        // Every output buffer goes back to the encoder, whether written or not.
        codec.releaseOutputBuffer(index, false);
        if (BufferUtils.hasFlags(info.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
          return;
        }
      }
    }
  }

  @Override
  protected void finalizeFile() {
    // If no input buffer frees up within 10 ms, no end-of-stream is queued and nothing is drained.
    int index = codec.dequeueInputBuffer(TIMEOUT_US);
    if (index >= 0) {
      // An empty buffer carrying only the end-of-stream flag, timed just after the last frame fed.
      codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      drain(true);
    }
  }

  private void releaseCodec() {
    try {
      if (muxer != null) {
        if (track >= 0) {
          // Stops the muxer only if it was started, which happens together with addTrack.
          muxer.stop();
        }
        muxer.release();
      }
      if (codec != null) {
        codec.stop();
        codec.release();
      }
    } catch (RuntimeException e) {
      Log.e("AacRecorder", e.getMessage(), e);
    }
    // Cleared even after a failed release, so a later finish sees the recorder as done.
    muxer = null;
    codec = null;
  }

  @Override
  public void onReaderExited() {
    super.onReaderExited();
    // A pause leaves the encoder open for the next reader.
    if (state != RecordState.PAUSED) {
      finish();
    }
  }

  @Override
  public synchronized void finish() {
    // Runs once: from the exiting reader, or from a stop or abort while paused.
    if (codec == null) {
      return;
    }
    // Only a stop finalizes the stream; an abort or any other state releases without
    // end-of-stream.
    if (state == RecordState.STOPPED) {
      try {
        finalizeFile();
      } catch (RuntimeException e) {
        Log.e("AacRecorder", e.getMessage(), e);
      }
    }
    releaseCodec();
    finishStop();
  }

  @Override
  public void stop() {
    // While paused no reader runs, so the file is finished here.
    boolean paused = state == RecordState.PAUSED;
    // paused is read before super.stop, so it reflects the state at the moment of the call.
    super.stop();
    if (paused) {
      finish();
    }
  }

  @Override
  public void abort() {
    boolean paused = state == RecordState.PAUSED;
    super.abort();
    if (paused) {
      finish();
    }
  }
}
