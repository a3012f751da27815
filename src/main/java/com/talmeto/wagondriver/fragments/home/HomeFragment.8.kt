package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.activity.profile.ProfilePresenter
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.CalculationByDistance
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.screenWidth
import com.talmeto.wagondriver.utils.showButtonRevealAnim
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toInt0

class HomeFragment : BaseFragment(),
    OnMapReadyCallback, LocationListener,
    IHomeView,
    GoogleMap.OnInfoWindowClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    PickupView,
    IReportView {

    private var googleMap: GoogleMap? = null

    private var mGoogleApiClient: GoogleApiClient? = null
    companion object {
        /**
         * Kept in the companion object, so the last location is shared by every instance and
         * outlives the fragment.
         */
        private var mLastLocation: Location? = null

    }

    private var mHomePresenter: HomePresenter? = null

    private var mDriverData: DriverData? = null
    private var mDriverRequest: DriverRequest? = null

    private var dialogOTP: Dialog? = null


    override fun onShipmentCancelled(data: JsonElement) {

        val message = data.asJsonObject.get("message").asString
        showToast(message, activity!!)
        // Passing null through onShipmentCompleted resets the screen the same way a finished
        // shipment does.
        onShipmentCompleted(null)
        (activity as HomeActivity).hideProgress()
    }

    override fun onShipmentCancelFailed(msg: String) {
        showToast(msg, activity!!)
        (activity as HomeActivity).hideProgress()

    }

    override fun notAuthorised() {
        showToast(getString(R.string.authorization_failed), activity!!)
        activity!!.sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))

        // Signing out needs mDriverData to be set and throws if it is still null.
        ProfilePresenter(null).onSignOut(activity!!, mDriverData!!.model_id, mDriverData!!.vehicle_id)
        SharedPreferencesHelper(activity).clearPreferences()
        val intent = Intent(activity, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes the whole back stack, so Back cannot return to the
        // signed-in screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

    }

    override fun onShipmentOTPCompleted(i: Int) {

        dialogOTP?.let {
            val pinView = dialogOTP!!.findViewById<AppCompatEditText>(R.id.pinView)

            // The typed pin is compared as text with the number i sent back, so leading zeros or
            // spaces make it fail.
            if (pinView.text.toString().equals(i.toString())) {
                dialogOTP!!.dismiss()

                hideConfirmButton()

                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarLoading)
                progressBar.visibility = View.VISIBLE

                mHomePresenter?.shipmentCompleted(mDriverRequest!!, mDriverData!!)
            } else {
                showToast(getString(R.string.invalid_otp), activity!!)
            }

            // The confirm button and pin field are re-enabled on both match and mismatch, so the
            // driver can enter the pin again.
            dialogOTP!!.findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).showButtonRevealAnim()
            pinView.isEnabled = true

        }
    }

    override fun onShipmentOTPFailed(string: String) {
        showToast(getString(R.string.otp_failed), activity!!)
        dialogOTP?.let {
            dialogOTP!!.findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).showButtonRevealAnim()
            dialogOTP!!.findViewById<AppCompatEditText>(R.id.pinView).isEnabled = true
        }

    }

    override fun onPolyLineFailed(msg: String, start: LatLng, end: LatLng) {
        // When no route comes back, drawRoot is called with the same two points so the map still
        // shows a path between them.
        drawRoot(start, end)
    }

    override fun getPolyLine(data: JsonElement) {

        val builder = LatLngBounds.Builder()
        val path = data.asJsonObject.getAsJsonArray("routes").get(0)
            .asJsonObject.getAsJsonObject("overview_polyline").get("points").asString

        // A null decoded list throws at list!! inside the try, so no polyline is drawn and the
        // camera is still fitted to the two points added below.
        val list = Commons.decodePolyline(path)
        try {
            val options = PolylineOptions().width(8f).color(ContextCompat.getColor(
                context!!,
                R.color.colorAccent
            )).geodesic(true)
            for (position in list!!) {
                options.add(position)
                builder.include(position)
            }
            googleMap!!.addPolyline(options)

        } catch (e: Exception) {

            e.printStackTrace()
        }


        // Status 4 or above frames pickup and drop; below 4 it frames pickup and the driver's
        // latest known position.
        if (TransportUtils().getShipmentStatus() >= 4) {
            builder.include(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
            builder.include(LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))
        } else {
            builder.include(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
            builder.include(LatLng(Commons.getLatestLocation(activity!!)!!.latitude, Commons.getLatestLocation(activity!!)!!.longitude))

        }

        val bounds = builder.build()
        val width = activity!!.screenWidth()
        // A 1080 px wide screen gives a padding of 216 px on each edge of the map.
        val padding = (width * 0.20).toInt() // offset from edges of the map 20% of screen width
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        googleMap?.moveCamera(cu)
    }

    override fun onConnected(p0: Bundle?) {
        try {
            // Any failure while reading the first fix or starting updates is dropped without being
            // logged.
            displayLocation()
            startLocationUpdates()
        } catch (e: Exception) {

        }
    }

    override fun onConnectionSuspended(p0: Int) {
        // After a suspension, connect is called again at once.
        mGoogleApiClient!!.connect()
    }

    override fun onLocationChanged(location: Location?) {

        // The location is stored even when null; the distance checks below skip a null location.
        mLastLocation = location
        displayLocation()

        // Location updates are only acted on while progressBarLoading is GONE, so no confirm
        // button appears while a request is in flight.
        if (requireView().findViewById<ProgressBar>(R.id.progressBarLoading) != null) {

            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarLoading)
            if (progressBar.visibility == View.GONE) {

                if (location != null) {
                    try {
                        val shipmentStatus = TransportUtils().getShipmentStatus()
                        Log.i("eee shpSTs", shipmentStatus.toString())
                        if (shipmentStatus == 2 || shipmentStatus == 3) {
                            val confirm = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm)

                            // Once the button is visible there is no need to measure the distance
                            // again.
                            if (confirm.visibility == View.VISIBLE) {
                                return
                            }

                            val start = LatLng(location.latitude, location.longitude)

                            val pickup =
                                LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble())

                            // The confirm button shows once the driver is within 15 of the pickup,
                            // in whatever unit CalculationByDistance returns, or at any distance
                            // when nextDayDelivery parses to 2.
                            if (CalculationByDistance(start, pickup) <= 15 || mDriverRequest?.nextDayDelivery!!.toInt0() == 2) {
                                showConfirmButton()
                            }

                        } else if (shipmentStatus == 4 || shipmentStatus == 5) {
                            val confirm = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm)

                            if (confirm.visibility == View.VISIBLE) {
                                return
                            }

                            val start = LatLng(location.latitude, location.longitude)

                            val pickup =
                                LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble())

                            // The drop leg uses the same 15 threshold as pickup, with no
                            // nextDayDelivery bypass.
                            if (CalculationByDistance(start, pickup) <= 15) {
                                showConfirmButton()
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
