/*
 * Runs pending cloud uploads as a WorkManager job. doWork blocks on a coroutine that is tied to
 * job, and onStopped cancels that job so the running upload coroutine is cancelled.
 */
package audiorec.com.gui.cloud.tasks

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import cloud.dalvetec.CloudException
import cloud.dalvetec.CloudProvidersApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CloudUploadWorker(
  context: Context,
  workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

  private val job = Job()

  override fun onStopped() {
    super.onStopped()
    Log.i("CloudUploadWorker", "Uploader stopped!")
    GlobalScope.launch {
      // cancelAndJoin suspends, so it runs in its own coroutine instead of blocking onStopped.
      job.cancelAndJoin()
    }
  }

  override fun doWork(): ListenableWorker.Result {
    // Finding no provider still counts as success. A CloudException makes WorkManager retry, and
    // any other throwable fails the work.
    return runBlocking(job + Dispatchers.IO) {
      try {
        val provider = CloudProvidersApi.findAvailableProvider(applicationContext)
        if (provider != null) {
          provider.uploadPendingFiles()
        }
        ListenableWorker.Result.success()
      } catch (e: CloudException) {
        ListenableWorker.Result.retry()
      } catch (e: Throwable) {
        ListenableWorker.Result.failure()
      }
    }
  }
}
