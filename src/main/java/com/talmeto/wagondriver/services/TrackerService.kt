/*
 * A foreground service that feeds fused location fixes into Firebase for as long as it lives.
 * onCreate posts the notification, registers the stop receiver and starts updates, and every fix
 * then reaches updateCurrentLocation through mLocationCallback. The nodes each fix writes depend
 * on the driver and status that TransportUtils holds at that moment, so a change of status moves
 * the vehicle on the next fix. onDestroy removes the updates and the receiver that onCreate added.
 */
package com.talmeto.wagondriver.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.FirebaseDatabase
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.FirebaseConstants
import com.talmeto.wagondriver.utils.FirebaseUtils
import com.talmeto.wagondriver.utils.TransportUtils
import io.reactivex.schedulers.Schedulers

/**
 * Runs while the driver is online: each location fix puts the vehicle under the GeoFire and
 * availability nodes of its current state and takes it out of the other two; during a shipment
 * the fix is also logged to the backend. Stops on stopService or the TRACKER_ACTION_STOP broadcast.
 */
class TrackerService : Service() {

    /**
     * Set in onCreate, and used again in onDestroy to remove the same callback.
     */
    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    /**
     * Only the newest fix of a batch is written, and a null result or location is skipped.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result?.lastLocation?.let { updateCurrentLocation(it) }
        }
    }

    /**
     * stopSelf leads to onDestroy, which unregisters this receiver and ends the location updates.
     */
    private val mStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The updates are requested without a permission check, so location permission must be granted
     * before the service starts, or the request throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        // Done first so that the service runs in the foreground; the ongoing notification uses
        // Constants.NOTIFICATION_CHANNEL, which must exist on API 26 and up.
        startForeground(
            1, NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracker_channel_name))
                .setSmallIcon(R.drawable.ic_location)
                .setOngoing(true)
                .build()
        )
        val filter = IntentFilter(Constants.TRACKER_ACTION_STOP)
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // can stop the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(mStopReceiver, filter)

        // Remote Config overrides the built-in intervals once it has values for them.
        FirebaseUtils().getLocationUpdateInterval().takeIf { it > 0 }?.let { Constants.UPDATE_INTERVAL = it }
        // Both overrides write the shared Constants fields, so they last for the process, and a
        // value of zero or below keeps the previous one.
        FirebaseUtils().getFastestLocationUpdateInterval().takeIf { it > 0 }?.let { Constants.FATEST_INTERVAL = it }
        // Fixes come about every UPDATE_INTERVAL ms, never faster than FATEST_INTERVAL, and only
        // after a move of at least DISPLACEMENT metres.
        val request = LocationRequest()
        request.interval = Constants.UPDATE_INTERVAL
        request.fastestInterval = Constants.FATEST_INTERVAL
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.smallestDisplacement = Constants.DISPLACEMENT
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper())
    }

    /**
     * If the system kills the service it recreates it, and onCreate then requests updates again;
     * the intent is not read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        unregisterReceiver(mStopReceiver)
        super.onDestroy()
    }

    /**
     * The same nodes ProfilePresenter.onSignOut removes: available_wagon/<state>/<model>/<vehicle>
     * and the GeoFire key <vehicle> under available_wagon/_geofire/<state>/<model>.
     */
    private fun updateCurrentLocation(location: Location) {
        // When no driver is stored, as after logout clears the preferences, the fix is dropped.
        val driver = TransportUtils().getDriverDetails() ?: return
        // If the status matches none of the three states, the nodes of every state are removed.
        val state = TransportUtils().getCurrentStatus()
        val key = driver.vehicle_id.toString()
        // states, setListeners and removeListeners are read by the same index, so their orders
        // must match.
        val states = listOf(Constants.Defaults.DriverStates.ON_IDLE, Constants.Defaults.DriverStates.ON_SHIPMENT, Constants.Defaults.DriverStates.ON_PENDING)
        val setListeners = listOf(TrackerServiceIdleLocationSetListener(), TrackerServiceShipmentLocationSetListener(), TrackerServicePendingLocationSetListener())
        val removeListeners = listOf(TrackerServiceIdleLocationRemoveListener(), TrackerServiceShipmentLocationRemoveListener(), TrackerServicePendingLocationRemoveListener())
        // Each fix sets the pair for the current state and clears the other two, so the vehicle
        // sits under one state at most; for example, on_shipment sets its own nodes and removes
        // those of on_idle and on_pending.
        for ((i, s) in states.withIndex()) {
            val geoFire = GeoFire(FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.GEOFIRE + "/" + s + "/" + driver.model_id))
            val availableRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.AVAILABLE_WAGON + "/" + s + "/" + driver.model_id + "/" + driver.vehicle_id)
            if (s == state) {
                geoFire.setLocation(key, GeoLocation(location.latitude, location.longitude), setListeners[i])
                // Each fix replaces the whole node with these five fields.
                availableRef.setValue(
                    mapOf(
                        "driver_id" to driver.driver_id, "vehicle_id" to driver.vehicle_id, "model_id" to driver.model_id,
                        "latitude" to location.latitude, "longitude" to location.longitude
                    )
                )
            } else {
                geoFire.removeLocation(key, removeListeners[i])
                availableRef.removeValue()
            }
        }
        // The fix is sent with the current shipment ID on an IO thread; both handlers are empty,
        // so a failed log is dropped without a retry.
        if (state == Constants.Defaults.DriverStates.ON_SHIPMENT) {
            WagonServices.create(this).logLocation(
                driver.driver_id.toString(), TransportUtils().getCurrentShipemtnID(), key,
                location.latitude.toString(), location.longitude.toString()
            ).subscribeOn(Schedulers.io()).subscribe({}, {})
        }
    }
}
