/*
 * Turns recording lifecycle events into a steady amplitude feed for registered listeners. The
 * singleton registers itself with RecordingController when it is built, collects raw buffers from
 * onBufferReady in a queue, and runs one SamplingRunnable thread that every 200 ms either averages
 * and drains that queue (PCM recording) or turns the controller's maximum amplitude into a decibel
 * value, then hands the result to each listener. onStarted creates or resumes the thread and
 * onPaused pauses it. onStopped, onStartFailed, onAborted and onError terminate it and drop the
 * reference, so the next start builds a new thread. The listener count also drives pausing:
 * removing the last listener pauses the loop and adding the first one resumes a live paused loop.
 */
package app.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.files.RecordingUtils;
import app.recorder.AudioSamples;
import app.recorder.RecorderListener;
import app.recorder.listeners.RecorderCallbacks;

import audiorec.com.gui.recorder.RecordingController;

public class AmplitudeMonitor implements RecorderListener, RecorderCallbacks {
    private static AmplitudeMonitor instance;

    /**
     * onBufferReady fills this queue and the sampling thread drains it; both sides lock on the
     * queue itself, so the size read before draining matches what gets polled.
     */
    private Queue<AudioSamples> amplitudeQueue = new ConcurrentLinkedQueue<>();
    private List<RecorderListener> listeners;
    /**
     * Null while no recording runs; set by onStarted and cleared by every path that terminates the
     * loop.
     */
    private SamplingRunnable samplingLoop;

    private AmplitudeMonitor() {
        RecordingController.getInstance().addListener(this);
        listeners = new ArrayList<>();
    }

    public static AmplitudeMonitor getInstance() {
        if (instance == null) {
            instance = new AmplitudeMonitor();
        }
        return instance;
    }

    @Override
    public void onStartFailed() {
        if (samplingLoop != null) {
            samplingLoop.terminate();
            samplingLoop = null;
        }
    }

    @Override
    public void onAborted() {
        if (samplingLoop != null) {
            samplingLoop.terminate();
            samplingLoop = null;
        }
    }

    @Override
    public void onError() {
        if (samplingLoop != null) {
            samplingLoop.terminate();
            samplingLoop = null;
        }
    }

    @Override
    public void onRecordingStopped() {
    }

    public void addListener(RecorderListener listener) {
        // Null and already registered listeners are ignored, so a listener is never notified twice
        // per buffer.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1 && samplingLoop != null && !samplingLoop.terminated
                && samplingLoop.paused) {
            samplingLoop.resume();
        }
    }

    public void removeListener(RecorderListener listener) {
        if (listener == null || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
        // With nobody listening the loop stops sampling, but its thread stays alive waiting on its
        // lock until resume or terminate.
        if (listeners.size() == 0 && samplingLoop != null) {
            samplingLoop.pause();
        }
    }

    @Override
    public void onBufferReady(AudioSamples amplitude) {
        synchronized (amplitudeQueue) {
            amplitudeQueue.add(amplitude);
        }
    }

    @Override
    public void onStopped() {
        if (samplingLoop != null) {
            samplingLoop.terminate();
            samplingLoop = null;

            // Each listener gets a zero-length AudioSamples as a final buffer, only when a loop
            // was actually running.
            for (RecorderListener listener : listeners) {
                listener.onBufferReady(new AudioSamples(new int[0]));
            }
        }
    }

    @Override
    public void onStarted(boolean appended) {
        // The first start creates the sampling thread; later starts resume it. onPaused only
        // pauses an existing loop.
        if (samplingLoop == null) {
            samplingLoop = new SamplingRunnable();
            new Thread(samplingLoop).start();
        } else {
            samplingLoop.resume();
        }
    }

    @Override
    public void onPaused() {
        if (samplingLoop != null) {
            samplingLoop.pause();
        }
    }

    private class SamplingRunnable implements Runnable {
        /**
         * Both flags are written by the callback methods and read by the sampling thread's loops.
         */
        private boolean terminated = false;
        private boolean paused = false;
        private final Object lock = new Object();

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void terminate() {
            terminated = true;
            // Setting paused too makes the inner sampling loop exit, so the outer loop gets to see
            // terminated.
            paused = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (!terminated) {
                while (!paused) {
                    try {
                        AudioSamples samples = null;
                        // PCM recordings average the buffers queued since the last pass; other
                        // recordings read the controller's maximum amplitude directly.
                        if (RecordingUtils.isRecordedFromPcm()) {
                            synchronized (amplitudeQueue) {
                                int size = amplitudeQueue.size();
                                // Per-slot sums over all queued buffers, then divided by their
                                // count. Example: slot values 10, 20, 30 give 20. An empty queue
                                // yields all zeros. Each buffer needs at least levelCount
                                // samples.
                                int[] avgResults = new int[AudioSamples.levelCount];
                                int[] sampleResults;
                                for (int i = 0; i < size; i++) {
                                    sampleResults = amplitudeQueue.poll().getSamples();
                                    for (int j = 0; j < AudioSamples.levelCount; ++j) {
                                        avgResults[j] += sampleResults[j];
                                    }
                                }

                                if (size > 0) {
                                    for (int j = 0; j < AudioSamples.levelCount; ++j) {
                                        // The division is integer, so Math.ceil gets a value that
                                        // is already truncated: slot sums of 21 over 2 buffers
                                        // give 10.
                                        avgResults[j] = (int) Math.ceil(avgResults[j] / size);
                                    }
                                }
                                samples = new AudioSamples(avgResults);
                            }
                        } else if (!terminated && !paused) {
                            // 20 * log10 of the maximum amplitude, so 1000 gives 60. An amplitude
                            // of 0 makes log10 return negative infinity, which the int cast turns
                            // into Integer.MIN_VALUE.
                            int db = (int) (Math.log10(Math.abs(RecordingController.getInstance().getMaxAmplitude())) * 20.0);
                            samples = new AudioSamples(new int[]{db});
                        }
                        if (samples != null) {
                            for (RecorderListener listener : listeners) {
                                listener.onBufferReady(samples);
                            }
                        }
                        // About five emissions per second.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // Any exception in one pass, including an interrupt during sleep, is
                        // printed and the loop goes on to the next pass.
                        e.printStackTrace();
                    }
                }

                // Waits for resume or terminate. The state is checked under the lock they notify
                // with, so a notify sent before the wait is not lost. An interrupt ends the
                // thread without onRecordingStopped.
                synchronized (lock) {
                    if (paused && !terminated) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }

            // Runs on the sampling thread once terminate has ended the outer loop.
            for (RecorderListener listener : listeners) {
                listener.onRecordingStopped();
            }

            System.out.println("Amplitude API stopped....");
        }
    }
}
