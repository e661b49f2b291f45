/*
 * Runs one cloud download as a WorkManager job. doWork blocks its worker thread in runBlocking on
 * the IO dispatcher under a private Job, so onStopped can cancel the transfer. The outcome maps to
 * WorkManager results: success once downloadFiles returns, retry on CloudException, and failure
 * when no provider is found or anything else is thrown.
 */
package audiorec.com.gui.cloud.tasks

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import cloud.dalvetec.CloudException
import cloud.dalvetec.CloudFile
import cloud.dalvetec.CloudProvidersApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CloudDownloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    private val job = Job()
    override fun onStopped() {

        super.onStopped()
        Log.i("CloudUploadWorker","Downloader stopped!")

        // Cancellation runs in a separate coroutine so that onStopped itself does not block, and
        // cancelling job cancels the runBlocking body in doWork.
        GlobalScope.launch {
            //cancel the running transfer and wait until it has finished
            job.cancelAndJoin()

        }
    }

    override fun doWork(): Result {
        return runBlocking(job + Dispatchers.IO) {
            try {
                val provider = CloudProvidersApi.findAvailableProvider(applicationContext)

                val file = CloudFile("Recording #12.mp4", "/recording #12.mp4")
                provider?.downloadFiles(arrayOf(file)) ?: return@runBlocking Result.failure()
                Result.success()
            }catch (e: CloudException){
                // A CloudException is treated as transient, and the job asks WorkManager to run
                // the work again later.
                Result.retry()
            }
            catch (e: Throwable){
                Result.failure()
            }
        }
    }
}
