/*
 * A static entry point over the two providers, Dropbox and Google Drive. Lookups go either by
 * provider id or to the first provider that reports itself available. Uploads are queued as
 * WorkManager requests tagged with the chosen provider's id. cancelUploadWork removes requests
 * tagged "0" and "1". scheduleUpload turns connectivity and the Wi-Fi rule into either an enqueue
 * or a cancel.
 */
package cloud.dalvetec

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.cloud.drive.GoogleDriveClient
import app.cloud.dropbox.DropBoxClient
import app.core.AppGlobals
import audiorec.com.gui.cloud.tasks.CloudUploadWorker
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Wraps all the available cloud sync backends
 */
class CloudProvidersApi {

    companion object {

        /**
         * The implementations of all the different cloud apis
         */
        val providers: List<CloudProvider> = listOf<CloudProvider>(DropBoxClient(), GoogleDriveClient())

        operator fun get(providerId: Int): CloudProvider? = findProviderById(providerId)

        fun findProviderById(providerId: Int): CloudProvider? {
            // A linear scan that returns the first provider with a matching id, or null if there
            // is none.
            providers.forEach { p -> if (p.providerId == providerId) return p }
            return null
        }

        /**
         * We need to call here [CloudProvider.loadName]
         * to have a "name" assigned to a cloud provider
         * @param context
         */
        fun loadNames(context: Context) {
            for (cloudProvider in providers) {
                cloudProvider.loadName(context)
            }
        }

        /**
         * Returns the first provider that is available for uploads
         */
        @JvmStatic
        fun findAvailableProvider(context: Context): CloudProvider? {
            for (p in providers) {

                // The list order sets the priority, so Dropbox wins when both providers report
                // available.
                if (p.isAvailable(context)) {
                    return p
                }
            }
            return null
        }

        @JvmStatic
        fun enqueueUpload(context: Context, file: File? = null) {
            // With no available provider, the method returns early and the file is not even
            // recorded as pending.
            val cloudProvider =
                findAvailableProvider(context) ?: return
            if (file != null) {
                CloudHelpers.Util.addPendingUpload(file)
            }
            // The work runs only on a connected network; retries back off exponentially, starting
            // from 5 minutes.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val uploadWorkRequestBuilder = OneTimeWorkRequest.Builder(
                CloudUploadWorker::class.java
            )
            uploadWorkRequestBuilder.setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                5,
                TimeUnit.MINUTES
            )
            uploadWorkRequestBuilder.setConstraints(constraints)
            uploadWorkRequestBuilder.addTag(cloudProvider.providerId.toString())
            val uploadWorkRequest = uploadWorkRequestBuilder.build()

            WorkManager.getInstance(context).enqueue(uploadWorkRequest)
        }

        @JvmStatic
        fun deleteFile(context: Context, file: File?) {
            findAvailableProvider(context)?.removeFile(file)
        }

        fun renameFile(context: Context, file: File?, newNameWithExtension: String) {
            findAvailableProvider(context)
                ?.renameFile(file, newNameWithExtension)
        }

        fun scheduleUpload(
            context: Context,
            connected: Boolean,
            wifi: Boolean
        ) {
            //retrieve user preferences
            val wifiOnly = findAvailableProvider(context)?.requiresWifi() ?: true
            if (wifiOnly) {//no mobile if !wifi
                if (connected && !wifi) {
                    cancelUploadWork()
                }
            }

            // For example, connected on mobile with Wi-Fi-only off enqueues work; connected on
            // mobile with Wi-Fi-only on cancels it; when not connected, work is always cancelled.
            if (connected && wifi) {
                enqueueUpload(context)
            } else if (connected && !wifiOnly) {
                enqueueUpload(context)
            } else {
                cancelUploadWork()
            }
        }

        private fun cancelUploadWork() {
            try {
                // WorkManager.getInstance throws IllegalStateException when WorkManager is not
                // initialized; that exception is caught and logged below.
                WorkManager.getInstance(AppGlobals.appContext).cancelAllWorkByTag(
                    1.toString()
                )
                WorkManager.getInstance(AppGlobals.appContext).cancelAllWorkByTag(
                    0.toString()
                )
            } catch (e: IllegalStateException) {
                Log.e("CloudProvidersApi", e.message, e)
            }

        }
    }
}
