package com.talmeto.wagondriver.fragments.home

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.accept.AcceptDialogActivity
import com.talmeto.wagondriver.activity.home.HomeListner
import com.talmeto.wagondriver.activity.on_going.OnGoingActivity
import com.talmeto.wagondriver.activity.open_requests.OpenRequestsActivity
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.activity.scheduled_requests.ScheduledRequestsActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.toIntDefault
import java.util.Timer
import java.util.TimerTask

class HomeFragment : BaseFragment(), OnMapReadyCallback,
    LocationListener, IHomeView, GoogleMap.OnInfoWindowClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    PickupView, IReportView {

    var googleMap: GoogleMap? = null
    private var mRequestingLocationUpdates = false
    var homeListener: HomeListner? = null
    var mDriverData: DriverData? = null
    var mDriverRequest: DriverRequest? = null

    internal var wagonMarker: Marker? = null
    var eta: String? = null

    var markerPickup: Marker? = null
    var markerDrop: Marker? = null

    var mHomePresenter: HomePresenter? = null

    var dialogOTP: Dialog? = null
    var resultUri: String = ""

    var dialogReport: Dialog? = null

    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null

    private var openCOUNT = 0
    private var ongoingCOUNT = 0
    private var markerCount = 0

    private var noDelay: Long = 0
    /**
     * The timer period is 12 seconds (1000 * 12 ms), so this value is the interval used by the
     * request-polling timer below, not five seconds.
     */
    private val everyFiveSeconds: Long = (1000 * 12).toLong()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            homeListener = activity as HomeListner?
        } catch (e: Exception) {
            Log.d("eee catch home", e.message)
        }

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager
            .beginTransaction().replace(R.id.map, mapFragment)
            .commit()
        mapFragment.getMapAsync(this)
        // Both fields are reset because the fragment instance can outlive its view; stale request
        // data would otherwise suppress the replay in onGoingShipments.
        mDriverData = null
        mDriverRequest = null
        isRatingDialogOpened = false
        // Companion state is shared across instances, so it is reset for every new view.
        retryOnGoing = 2

        val sharedPreferencesHelper = SharedPreferencesHelper(activity as Context)
        // Gson returns null for an empty string, so a missing stored driver leaves mDriverData
        // null and the scheduled-count call below throws.
        mDriverData =
            Gson().fromJson<DriverData>(
                sharedPreferencesHelper.getString(
                    Constants.SharedPrefs.DRIVER,
                    ""
                ), DriverData::class.java
            )

        mHomePresenter = HomePresenter(this)
        mHomePresenter!!.getOpenRequestCount()
        mHomePresenter!!.getOnGoingCount()
        mHomePresenter!!.checkOnGoingShipments(TransportUtils().driverDetails!!)
        // Polls for new driver requests on a fixed interval
        timer = Timer()
        // Runs on the Timer's background thread starting immediately, every 12 seconds, until the
        // shared timer is cancelled; requests are only sent once cached driver data exists, and a
        // null vehicle_id throws here.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (mDriverData != null) {
                    mHomePresenter!!.checkDriverRequest(mDriverData!!.vehicle_id!!)
                }
            }
        }, noDelay, everyFiveSeconds)

        mHomePresenter!!.getScheduledShipmentsCount(mDriverData!!)
        if (getServicesAvailable()) {
            buildGoogleApiClient()
            createLocationRequest()
        }

        requireView().findViewById<CardView>(R.id.buttonMyLocation).setOnClickListener {
            checkMyLocationPermission()
        }
        requireView().findViewById<CardView>(R.id.buttonQR).setOnClickListener {
            openQrCodeScanner()
        }
        // Triggers the location check once on start, reusing the button's own handler.
        requireView().findViewById<CardView>(R.id.buttonMyLocation).performClick()

        requireView().findViewById<ConstraintLayout>(R.id.layoutOpenRequests).setOnClickListener {
            // Open and ongoing lists only open while the driver is online; the scheduled list
            // opens regardless.
            if (TransportUtils().onlineStatus) {
                val intent = Intent(activity, OpenRequestsActivity::class.java)
                startActivityForResult(intent, 111)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutOnGoing).setOnClickListener {
            if (TransportUtils().onlineStatus) {
                val intent = Intent(activity, OnGoingActivity::class.java)
                startActivityForResult(intent, 1119)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled).setOnClickListener {
            val intent = Intent(activity, ScheduledRequestsActivity::class.java)
            startActivityForResult(intent, 112)
        }

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setOnClickListener {
            val builder = MaterialAlertDialogBuilder(requireContext())
                .setTitle("CONFIRM PICKUP")
                .setMessage("Are you sure you have loaded ALL ITEMS onto your wagon")
                .setPositiveButton("YES, I CONFIRM") { dialog, which -> // Respond to positive button press
                    mHomePresenter!!.confirmPickup(
                        TransportUtils().currentShipmentID!!,
                        TransportUtils().driverDetails
                    )
                }
                .setNegativeButton(
                    "CANCEL"
                ) { dialog, which -> // Respond to negative button press
                }
            // Display the dialog
            builder.show()
        }

    }

    override fun onMapReady(googleMapP: GoogleMap?) {
        val style_json = MapStyleOptions.loadRawResourceStyle(
            activity, R.raw.style_json
        )
        googleMapP?.setMapStyle(style_json)
        googleMapP?.uiSettings?.isRotateGesturesEnabled = false
        googleMap = googleMapP
        // Shipment status 4 and above focuses the drop marker, 2 and 3 the pickup marker; below 2
        // a map tap does nothing.
        googleMapP!!.setOnMapClickListener { lng ->
            if (TransportUtils().shipmentStatus >= 4) {
                if (markerDrop != null) {
                    if (!markerDrop!!.isInfoWindowShown) {
                        (markerDrop!!.showInfoWindow())
                    }
                }
            } else if (TransportUtils().shipmentStatus >= 2) {
                if (markerPickup != null) {
                    if (!markerPickup!!.isInfoWindowShown) {
                        (markerPickup!!.showInfoWindow())
                    }
                }
            }

        }
        // Returning true consumes the click so the default camera move and info window of the
        // tapped marker are skipped; the wagon marker must already exist or this throws.
        googleMapP.setOnMarkerClickListener { marker ->
            wagonMarker!!.hideInfoWindow()
            if (TransportUtils().shipmentStatus >= 4) {
                markerPickup?.hideInfoWindow()
                markerDrop?.showInfoWindow()
            } else if (TransportUtils().shipmentStatus >= 2) {
                markerDrop?.hideInfoWindow()
                markerPickup?.showInfoWindow()
            }
            true
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCompleted(
        data: DriverRequest,
        context: Context
    ) {
        try {
            // An incoming request is only shown while the driver is idle; otherwise it is ignored.
            if (TransportUtils().currentStatus == Constants.Defaults.DriverStates.ON_IDLE) {
                this.mDriverRequest = data
                TransportUtils().shipmentRequestID = this.mDriverRequest!!.shipmentId.toString()
                // The pickup coordinates arrive as strings and are parsed here; a null or
                // non-numeric value throws and is swallowed by the catch below, so no dialog
                // opens.
                val lng = LatLng(
                    data.pickupLatitude!!.toDouble(),
                    data.pickupLongitude!!.toDouble()
                )

                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(lng, 14f))
                val marker = MarkerOptions()
                marker.position(lng)
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                // A pickup marker is added for every request shown and is not kept in a field, so
                // earlier request markers stay on the map.
                googleMap?.addMarker(marker)
                val intent1 = Intent(context, AcceptDialogActivity::class.java)
                // The request is passed to the accept screen as JSON under the key "DATA"; the
                // result returns with request code 110.
                intent1.putExtra("DATA", Gson().toJson(data))
                startActivityForResult(intent1, 110)
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    override fun onCancelSuccess(data: JsonElement) {
        Log.e("TAG", data.toString())
    }

    @SuppressLint("MissingPermission")
    override fun onGoingShipments(mDriverRequest: DriverRequest) {
        Log.d("eee shipment", Gson().toJson(mDriverRequest))
        // While the rating dialog is open the shipment state is left untouched so the finished
        // shipment is not replaced underneath the dialog.
        if (!isRatingDialogOpened) {
            // Statuses 7 and 8, like an empty status, end the shipment on this screen and clear
            // its details instead of replaying the flow.
            if (mDriverRequest.status.isNullOrEmpty()) {
                clearShipmentDetails()
            } else if (mDriverRequest.status!!.toInt() == 7) {
                clearShipmentDetails()
            } else if (mDriverRequest.status!!.toInt() == 8) {
                clearShipmentDetails()
            } else {
                // Replays the shipment flow only for a new shipment or a changed status
                if (this.mDriverRequest == null
                    || this.mDriverRequest!!.status != mDriverRequest.status
                    || this.mDriverRequest!!.shipmentId != mDriverRequest.shipmentId
                    || TransportUtils().shipmentStatus == 0
                ) {
                    this.mDriverRequest = mDriverRequest
                    onAcceptShipmentCompleted(null)
                    // The steps are cumulative: accept first, then status 3 adds arrival, 4 adds
                    // pickup confirmation and 5 adds both pickup confirmation and reaching the
                    // drop point, so the screen matches the server stage.
                    when (mDriverRequest.status!!.toInt()) {
                        3 -> onArrived(null)
                        4 -> onConfirmPickupCompleted(null)
                        5 -> {
                            onConfirmPickupCompleted(null)
                            onReached(null)
                        }
                    }
                }

                TransportUtils().setCurrentShipmentID(
                    mDriverRequest.shipmentId.toString(),
                    mDriverRequest.customerId.toString()
                )

                updatePaymentStatusUI(mDriverRequest)
            }
        }

        // Polling for driver requests resumes after every ongoing-shipment check, whether or not
        // the rating dialog is open; this throws if the cached driver data or its vehicle id is
        // null.
        mHomePresenter!!.checkDriverRequest(mDriverData?.vehicle_id!!)
    }

    private fun updatePaymentStatusUI(mDriverRequest: DriverRequest?) {
        // A missing or unparsable payment status counts as pending, so only an explicit PAID value
        // shows the paid text.
        if ((mDriverRequest?.paymentStatus?.toIntDefault(Constants.PaymentStatus.PENDING)
                ?: Constants.PaymentStatus.PENDING) == Constants.PaymentStatus.PAID
        ) {
            requireView().findViewById<AppCompatTextView>(R.id.paymentStatusTV)?.text =
                "PAID THROUGH ${mDriverRequest?.paymentMethod}"
            requireView().findViewById<AppCompatTextView>(R.id.paymentStatusTV)?.setTextColor(
                this.context!!.resources.getColor(
                    R.color.delivered_status
                )
            )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.paymentStatusTV)?.text =
                this.context?.getString(R.string.payment_is_pending)
            requireView().findViewById<AppCompatTextView>(R.id.paymentStatusTV)?.setTextColor(
                this.context!!.resources.getColor(
                    R.color.orange
                )
            )
        }
    }

    companion object {
        lateinit var timer: Timer
        var retryOnGoing = 2

        private var mLastLocation: Location? = null

        var isRatingDialogOpened: Boolean = false
    }
}
