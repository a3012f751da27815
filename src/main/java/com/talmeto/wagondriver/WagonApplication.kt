package com.talmeto.wagondriver

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal
import com.talmeto.wagondriver.utils.Constants

class WagonApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: the rest of the app reaches the application through instance, and reading the
        // lateinit before this line throws.
        instance = this
        OneSignal.initWithContext(this)
        OneSignal.setAppId(getString(R.string.onesignal_app_id))
        // Location intervals until Remote Config has fetched values of its own
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf<String, Any>(
                Constants.Config.LOCATION_INTERVAL to Constants.UPDATE_INTERVAL,
                Constants.Config.LOCATION_FASTEST_INTERVAL to Constants.FATEST_INTERVAL
            )
        )
        // Notification channels exist only from Android 8.0 (O), and older versions need none.
        // IMPORTANCE_LOW shows the tracker's notifications without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(Constants.NOTIFICATION_CHANNEL, getString(R.string.tracker_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        // Read both as the property and as getInstance(); the getter gets another JVM name so the two don't clash.
        @get:JvmName("instance")
        lateinit var instance: WagonApplication

        fun getInstance(): WagonApplication = instance
    }
}
