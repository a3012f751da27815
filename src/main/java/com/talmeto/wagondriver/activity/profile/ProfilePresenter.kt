/*
 * Mediates between a profile screen and ProfileInteractor: the view's requests go to the
 * interactor, whose results come back through this class's listener methods and are forwarded
 * unchanged to the view. The interactor is created with this presenter as its listener, so the two
 * are tied together from construction. Separately, onSignOut tears down the driver's online
 * presence by deleting the vehicle's Firebase availability nodes, its GeoFire locations, its
 * OneSignal tags and the tracking service, without waiting for or checking any of these results.
 */
package com.talmeto.wagondriver.activity.profile

import android.content.Context
import android.content.Intent

import com.firebase.geofire.GeoFire
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonElement
import com.onesignal.OneSignal
import com.talmeto.wagondriver.services.ProfileResponse
import com.talmeto.wagondriver.services.TrackerService
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.FirebaseConstants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.driverDetails

import org.json.JSONObject

class ProfilePresenter(var view: IProfileView?) : IProfilePresenter ,IProfileInteractorListener {


    /**
     * Each forwarder dereferences view with !!, so view must still be non-null when an interactor
     * result arrives.
     */
    override fun onLogoutDone(element: JsonElement) {
        view!!.onLogoutDone(element)
    }

    /**
     * A logout failure is routed to the view's onLogoutFail, which logs out all the same.
     */
    override fun onLogoutFail(error: String?) {
        view!!.onLogoutFail(error)
    }

    override fun onFailed(msg: String?) {
        view!!.onFailed(msg)

    }

    override fun onProfileSuccess(profileResponse: ProfileResponse) {
        view!!.onProfileSuccess(profileResponse)
    }

    var mProfileInteractor: ProfileInteractor=ProfileInteractor(this)


    // Removes the driver's vehicle from every availability state, then clears geo data, push tags and tracking
    fun onSignOut(context: Context,modelId: Int,vehicleId : Int) {
        // Paths take the form AVAILABLE_WAGON/state/modelId/vehicleId/, so model 3 and vehicle 17
        // give AVAILABLE_WAGON/ON_IDLE/3/17/ and the same for the other two states; clearing all
        // three removes the vehicle whatever state it was in.
        val onIdleRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.AVAILABLE_WAGON + "/" + Constants.Defaults.DriverStates.ON_IDLE + "/" + modelId + "/" + vehicleId + "/")
        val onShipmentRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.AVAILABLE_WAGON + "/" + Constants.Defaults.DriverStates.ON_SHIPMENT + "/" + modelId + "/" + vehicleId + "/")
        val onPendingRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.AVAILABLE_WAGON + "/" + Constants.Defaults.DriverStates.ON_PENDING + "/" + modelId + "/" + vehicleId + "/")
        onIdleRef.removeValue()
        onShipmentRef.removeValue()
        onPendingRef.removeValue()

        removeFromGeoFire()
        removeOneSignal()

        stopTrackerService(context)



    }

    private fun removeOneSignal() {
        try {
            // JSONObject.put can throw, so any failure is caught and ignored to let sign-out go
            // on.
            val json = JSONObject()
            json.put("user_id", "")
            json.put("user_type", "")

            OneSignal.sendTags(json)

        } catch (e: Exception) {

        }

    }

    private fun stopTrackerService(context: Context) {
        val serviceIntent = Intent(context, TrackerService::class.java)
        // Stops TrackerService and also broadcasts TRACKER_ACTION_STOP for any receiver registered
        // for that action.
        serviceIntent.putExtra(Constants.TRACKER_TRANSPORT_ID, TransportUtils().driverDetails?.vehicle_id)
        context.stopService(serviceIntent)
        context.sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))
    }

    private fun removeFromGeoFire() {
        // Unlike the paths in onSignOut, these use the model_id and vehicle_id stored in
        // driverDetails, not the method's parameters.
        val onIdlefireRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.GEOFIRE + "/" + Constants.Defaults.DriverStates.ON_IDLE + "/" + TransportUtils().driverDetails?.model_id)
        val onShipmentfireRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.GEOFIRE + "/" + Constants.Defaults.DriverStates.ON_SHIPMENT + "/" + TransportUtils().driverDetails?.model_id)
        val onPendingfireRef = FirebaseDatabase.getInstance().getReference(FirebaseConstants.Wagon.GEOFIRE + "/" + Constants.Defaults.DriverStates.ON_PENDING + "/" + TransportUtils().driverDetails?.model_id)

        val onIdlegeoFire = GeoFire(onIdlefireRef)
        val onShipmentgeoFire = GeoFire(onShipmentfireRef)
        val onPendinggeoFire = GeoFire(onPendingfireRef)

        // Removal callbacks are empty, so GeoFire errors are not reported.
        onIdlegeoFire.removeLocation(TransportUtils().driverDetails?.vehicle_id.toString()) { key, error ->

        }
        onShipmentgeoFire.removeLocation(TransportUtils().driverDetails?.vehicle_id.toString()) { key, error ->

        }
        onPendinggeoFire.removeLocation(TransportUtils().driverDetails?.vehicle_id.toString()) { key, error ->

        }

    }

    /**
     * Results return asynchronously through onProfileSuccess or onFailed.
     */
    override fun getProfile(id: Int) {
        mProfileInteractor.getProfile(id)
    }


    override fun logout(mobile: String, latitude: String, longitude: String) {
        mProfileInteractor.logout(mobile,latitude,longitude)
    }




}
