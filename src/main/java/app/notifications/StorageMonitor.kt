/*
 * Watches free space in the recordings directory while recording runs, and reports the estimated
 * remaining recording time to registered path listeners. The singleton registers itself with the
 * recording controller when it is created. The recorder callbacks then drive one background
 * MonitorThread: onStarted creates or resumes it, onPaused pauses it, and onStartFailed, onError
 * and onStopped stop it. The callbacks and the thread share volatile paused and stopped flags.
 * They also share a lock and condition, used only to cut waits short. When free space falls to the
 * threshold, the thread broadcasts a local low-storage intent, stops the recording and shows a
 * notification.
 */
package app.notifications

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.AppGlobals
import app.files.RecordingUtils
import app.files.StorageUtils
import app.recorder.listeners.PathListener
import app.recorder.listeners.RecorderCallbacks
import audiorec.com.gui.recorder.RecordingController
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class StorageMonitor private constructor() : RecorderCallbacks {


    companion object Factory {

        @Volatile
        private var instance: StorageMonitor? = null

        /**
         * Builds the instance on the first call; building it also runs init, so from then on the
         * monitor receives recorder callbacks.
         */
        fun getInstance(): StorageMonitor {
            if (instance == null) {
                instance = StorageMonitor()
            }
            return instance!!
        }
    }


    init {
        RecordingController.getInstance().addListener(this)
    }

    /**
     * Read by the monitor thread on every poll; addListener keeps it free of nulls and of entries
     * that are equal to one already present.
     */
    private val listeners: MutableList<PathListener> = ArrayList()

    private inner class MonitorThread : Runnable {


        // Volatile so the worker thread sees a change made by a callback on another thread without
        // taking the lock.
        @Volatile
        private var paused: Boolean = false

        @Volatile
        private var stopped: Boolean = false

        private val lock: ReentrantLock = ReentrantLock()
        private val resumeCondition: Condition = lock.newCondition()


        fun isStopped(): Boolean {
            return stopped
        }

        fun isPaused(): Boolean {
            return paused
        }

        // The flag is cleared before signalling, so the woken thread's park loop sees false and
        // goes back to polling.
        fun resume() {
            paused = false
            Log.v(this.javaClass.name, "Thread resumed ->" + this.javaClass.name)
            lock.withLock {
              resumeCondition.signalAll()
            }
        }

        // Sets paused as well, so the inner polling loop exits; the signal wakes either the
        // 60-second wait or the park.
        fun stop() {
            paused = true
            stopped = true
            Log.v(this.javaClass.name, "Thread stopped ->" + this.javaClass.name)
            lock.withLock {
                resumeCondition.signalAll()
            }
        }


        // Sends no signal: a thread already in its 60-second wait finishes that wait, and only
        // then leaves the polling loop to park.
        fun pause() {
            paused = true
            Log.v(this.javaClass.name, "Thread suspended ->" + this.javaClass.name)
        }


        override fun run() {
            while (!stopped) {
                while (!paused) {
                    try {

                        var recordingPath =
                            RecordingPaths.getInstance().recordingsDirectory.absolutePath
                        // A negative result counts as unreadable: the thread retries after 30
                        // seconds, and stop() does not cut that sleep short.
                        val spaceBytes = StorageUtils.getAvailableBytes(recordingPath)
                        if (spaceBytes < 0) {
                            Thread.sleep(30 * 1000)
                            continue
                        }
                        // Integer division rounds down, so any amount below 53,477,376 bytes (51
                        // MB) gives 50 or less and triggers the stop.
                        val spaceMb = spaceBytes / 1024 / 1024
                        // stop recording when 50 MB or less remain
                        if (spaceMb <= 50) {
                            Log.w(
                                this.javaClass.name,
                                "LOW DISK SPACE !!!!!! STOP recording!!!"
                            )
                            run {
                                val intent = Intent(
                                    "ACTION_LOW_STORAGE"
                                )

                                val broadcastManager = LocalBroadcastManager.getInstance(AppGlobals.appContext)
                                broadcastManager.sendBroadcast(intent)
                                RecordingController.getInstance().stopRecording()
                                NotificationsBuilder.showNotification(
                                    4,
                                    3,
                                    AppGlobals.appContext
                                )
                            }


                        }
                        // Runs on each poll, whether or not the low-space branch ran, with the
                        // estimate for the same directory path.
                        for (listener in listeners) {
                            listener.onRemainingTimeChanged(
                                RecordingUtils.formatEstimatedDuration(
                                    AppGlobals.appContext,
                                    recordingPath
                                )
                            )
                        }
                        // Polls once a minute; stop() wakes the wait early. Any exception is logged,
                        // and the loop checks again at once.
                        lock.withLock {
                            if (!paused) resumeCondition.await(60, TimeUnit.SECONDS)
                        }

                    } catch (e: Exception) {
                        Log.e(this.javaClass.name, e.message, e)
                    }
                }
                // Parks until resume() or stop() signals; the state is checked under the lock
                // they signal with, so a signal sent before the wait is not lost.
                lock.withLock {
                    while (paused && !stopped) resumeCondition.await()
                }
            }
        }
    }


    /**
     * Only the Runnable is kept, not the Thread, so the thread is controlled solely through its
     * flags and condition.
     */
    private var monitorThread: MonitorThread? = null


    /**
     * onStartFailed, onError and onStopped end the thread for good. Only onStarted creates a new one.
     */
    override fun onStartFailed() {
        if (monitorThread != null && !monitorThread!!.isStopped()) {
            monitorThread!!.stop()
        }
    }

    override fun onAborted() {
    }

    override fun onError() {
        if (monitorThread != null && !monitorThread!!.isStopped()) {
            monitorThread!!.stop()
        }
    }

    /**
     * Null is ignored, and a listener equal to one already registered is not added twice.
     */
    fun addListener(listener: PathListener?) {
        if (listener != null) {

            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: PathListener?) {
        listeners.remove(listener)

    }

    override fun onStopped() {
        if (monitorThread != null && !monitorThread!!.isStopped()) {
            monitorThread!!.stop()
        }
    }

    /**
     * Pausing the recording pauses a live monitor. It is resumed or created only in onStarted.
     */
    override fun onPaused() {
        if (monitorThread != null && !monitorThread!!.isStopped()) {
            if (!monitorThread!!.isPaused()) {
                monitorThread!!.pause()
            }
        }
    }

    /**
     * Resumes a paused monitor whatever appended holds. With no live monitor, it creates and
     * starts a new thread.
     */
    override fun onStarted(appended: Boolean) {
        if (monitorThread != null && !monitorThread!!.isStopped()) {
            if (monitorThread!!.isPaused()) {
                monitorThread!!.resume()
            }
        } else {
            // A new runnable starts unpaused, so it polls at once; a stopped runnable is simply
            // replaced.
            monitorThread = MonitorThread()
            Thread(monitorThread).start()
        }
    }
}
