/*
 * Sets up process-wide state when the app process starts. It stores the application context and a
 * main-thread Handler in AppGlobals, creates each singleton early, asks every placed recording
 * widget to redraw, records first-run dates, and starts loading recordings if storage can be read.
 * It then creates the notification channel and registers a connectivity receiver that passes each
 * network change to the cloud upload scheduler. Ads are initialised only outside the pro package.
 */
package audiorec.com.gui.main

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler

import androidx.multidex.MultiDexApplication

import app.broadcasts.ConnectivityReceiver
import app.broadcasts.ConnectivityReceiver.ConnectivityCallback
import cloud.dalvetec.CloudProvidersApi
import app.core.AppGlobals
import app.core.PrefsStore
import app.files.AppUtils
import app.notifications.AmplitudeMonitor
import app.notifications.NotificationsBuilder
import app.notifications.RecordingFileManager
import app.notifications.StorageMonitor

import audiorec.com.gui.recorder.RecordingController
import audiorec.com.gui.services.RecorderServiceConnector
import audiorec.com.gui.widget.RecordingWidgetProvider

import com.audioRec.pro2.R
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds

import io.fabric.sdk.android.Fabric

class AudioRecApplication : MultiDexApplication(), androidx.work.Configuration.Provider {

    // WorkManager starts on first use with this configuration (there is no manifest merge).
    override fun getWorkManagerConfiguration() = androidx.work.Configuration.Builder().build()

    companion object {

        // Read from the string resource each time it is accessed, with one format argument, so it
        // works only after onCreate has set AppGlobals.appContext.
        val author: String
            get() = AppGlobals.appContext.getString(R.string.author, "Jordan Example")
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        // appContext must be set before the widget broadcast below and the author property,
        // because both read it.
        AppGlobals.appContext = applicationContext
        AppGlobals.handler = Handler()

        if (!AppUtils.isProPackage("pro2")) {
            MobileAds.initialize(this, getString(R.string.ad_mob_application_id))
        }

        // These calls only create each singleton now; their return values are dropped.
        RecorderServiceConnector.getInstance()
        RecordingController.getInstance()
        RecordingFileManager.getInstance()
        StorageMonitor.getInstance()
        AmplitudeMonitor.getInstance()
        // The elvis operator falls back to the application object itself if applicationContext is
        // null.
        PrefsStore.getInstance(applicationContext ?: this)
        CloudProvidersApi.loadNames(this)

        // Sends the standard widget update action with the ids of every placed
        // RecordingWidgetProvider widget, so each one redraws; if no widget is placed, the ids
        // array is empty.
        val widgetUpdateIntent = Intent(AppGlobals.appContext, RecordingWidgetProvider::class.java)
        widgetUpdateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(AppGlobals.appContext).getAppWidgetIds(ComponentName(AppGlobals.appContext, RecordingWidgetProvider::class.java))
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        AppGlobals.appContext.sendBroadcast(widgetUpdateIntent)

        // -1 stands for a missing key, so each date is written on first launch and never
        // overwritten later.
        if (PrefsStore.getInstance().getLong("AudioRec_AppInstallDate", -1) == -1L) {
            PrefsStore.getInstance().putLong("AudioRec_AppInstallDate", System.currentTimeMillis())
        }
        if (PrefsStore.getInstance().getLong("AudioRec_MP3UpdateDate", -1) == -1L) {
            PrefsStore.getInstance().putLong("AudioRec_MP3UpdateDate", System.currentTimeMillis())
        }

        // Without read permission the recordings list is not loaded at startup.
        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            RecordingFileManager.getInstance().startLoading()
        }

        NotificationsBuilder.getShared().createChannel(this)

        // Registered on the application and never unregistered, so it stays active for the life of
        // the process and reports both whether the device is connected and whether the link is
        // wifi.
        val connectivityReceiver = ConnectivityReceiver()
        connectivityReceiver.setCallback(object: ConnectivityCallback {
            override fun onConnectivityChanged(connected: Boolean, wifi: Boolean) {
                CloudProvidersApi.scheduleUpload(this@AudioRecApplication.applicationContext, connected, wifi)
            }
        })
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
