/*
 * Runs as a WorkManager job that uploads pending recordings through whichever provider
 * CloudProvidersApi reports as available. doWork blocks its worker thread on a coroutine tied to a
 * private Job. onStopped cancels that Job, and the upload then ends with a retry result.
 */
package audiorec.com.gui.cloud

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import cloud.dalvetec.CloudProvidersApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Class used for uploading pending recordings to a cloud provider
 */
class CloudUploadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * Parent of the coroutine in doWork. Cancelling it is how onStopped interrupts a running
     * upload.
     */
    private val job = Job()

    // Cancels the running upload
    override fun onStopped() {
        super.onStopped()

        Log.i("CloudUploadWorker", "Uploader stopped!")
        // onStopped returns without waiting, because the cancellation runs in a separate
        // coroutine.
        GlobalScope.launch {
            job.cancelAndJoin()
        }
    }

    // Uploads the pending files with the active cloud provider
    override fun doWork(): Result {
        return runBlocking(job + Dispatchers.IO) {
            try {
                CloudProvidersApi.findAvailableProvider(applicationContext)?.uploadPendingFiles() ?: Result.failure()

                return@runBlocking Result.success()
            } catch (ex: CancellationException) {
                return@runBlocking Result.retry()
            } catch (ex: Throwable) {
                return@runBlocking Result.failure()
            }
        }
    }
}
