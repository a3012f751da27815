/*
 * Runs the driver's home map screen. It shows the driver's vehicle on a Google map, polls for new
 * requests and for the badge counts, and takes an accepted shipment through accept, arrival,
 * pickup, reach and completion. The fragment hosts a SupportMapFragment, keeps a GoogleApiClient
 * for fused location updates, and passes network work to a HomePresenter built with this fragment
 * as its view; it reacts in the IHomeView overrides. Shipment progress is a number stored through
 * TransportUtils, and many methods compare it with >= and <=, so the status constants must stay
 * ordered from accepted to reached. mDriverRequest, mDriverData, markerCount and the companion's
 * mLastLocation are the shared state that most callbacks read, and dialogs for cash, item count,
 * cancellation, addresses and issue reports are built on demand.
 */
package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.activity.accept.AcceptDialogActivity
import com.talmeto.wagondriver.activity.bookingdetail.BookingDetailsActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.home.HomeListner
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.on_going.OnGoingActivity
import com.talmeto.wagondriver.activity.open_requests.OpenRequestsActivity
import com.talmeto.wagondriver.activity.profile.ProfileActivity
import com.talmeto.wagondriver.activity.profile.ProfilePresenter
import com.talmeto.wagondriver.activity.qrcode.QRCodeScannerActivity
import com.talmeto.wagondriver.activity.scheduled_requests.ScheduledRequestsActivity
import com.talmeto.wagondriver.adapter.SpinnerStringsAdapter
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.customviews.MapWindowAdapter
import com.talmeto.wagondriver.customviews.NonSwipeableViewPager
import com.talmeto.wagondriver.fragments.rate_customer.RateCustomerFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.fragments.report_issue.ReportPresenter
import com.talmeto.wagondriver.services.CancellationReasonResponse
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.ReasonData
import com.talmeto.wagondriver.services.Reasons
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.CalculationByDistance
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.PathUtil
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.currentStatus
import com.talmeto.wagondriver.utils.driverDetails
import com.talmeto.wagondriver.utils.onlineStatus
import com.talmeto.wagondriver.utils.screenWidth
import com.talmeto.wagondriver.utils.shipmentRequestID
import com.talmeto.wagondriver.utils.shipmentStatus
import com.talmeto.wagondriver.utils.showButtonRevealAnim
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toIntOrZero
import com.talmeto.wagondriver.utils.toIntDefault
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The fragment is itself the listener for the map, the GoogleApiClient connection and failure
 * callbacks, the fused location updates, the presenter views and ReportPresenter. It is passed as
 * `this` to each of them, so the same instance receives every callback.
 */
class HomeFragment : BaseFragment(), OnMapReadyCallback,
    LocationListener, IHomeView, GoogleMap.OnInfoWindowClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    IReportView {

    /**
     * Set in onMapReady, and set again by addMarker when it creates the vehicle marker. It is null
     * until the map is ready, so most map calls use ?., but displayLocation,
     * onConfirmPickupCompleted and onPolyLineSuccess dereference it with !! and need the map to
     * exist.
     */
    var googleMap: GoogleMap? = null
    private var mRequestingLocationUpdates = false
    /**
     * Taken from the host activity in onAttach. If the cast throws, the exception is only logged
     * and the field stays null.
     */
    var homeListener: HomeListner? = null
    /**
     * Driver profile parsed from shared preferences in onViewCreated. The polling task, the
     * presenter calls, the dialogs and notAuthorised all read it, mostly with !!, so it must be
     * non-null once the view exists.
     */
    var mDriverData: DriverData? = null
    /**
     * The shipment now on screen. It is set from a new request in onCompleted, from the server in
     * onGoingShipments, or from the "DATA" extra that the list screens return to onActivityResult.
     * onGoingShipments compares it with incoming data to decide whether to replay the trip flow.
     */
    var mDriverRequest: DriverRequest? = null

    /**
     * The driver's vehicle marker. addMarker creates it while markerCount is 0 and animateMarker
     * moves it afterwards. googleMap.clear() removes it from the map, so every clear in this class
     * is followed by markerCount = 0, which makes the next location draw it again.
     */
    internal var wagonMarker: Marker? = null
    /**
     * Travel-time text from the latest distance response, as read in ETASuccess and given to
     * MapWindowAdapter.
     */
    var eta: String? = null

    /**
     * Pickup pin kept by addMarkerPickup. The map tap, marker tap and ETASuccess code show or hide
     * its info window according to the stored shipment status.
     */
    var markerPickup: Marker? = null
    /**
     * Drop pin kept by addMarkerDelivery. It is only added from ON_GOING on, so it stays null
     * during the pickup leg.
     */
    var markerDrop: Marker? = null

    /**
     * Created in onViewCreated with this fragment as its view. Later calls use !!, so they require
     * onViewCreated to have run first.
     */
    var mHomePresenter: HomePresenter? = null

    /**
     * The OTP callbacks act only when this dialog is non-null; without it they do nothing.
     */
    var dialogOTP: Dialog? = null
    /**
     * File path of the cropped report image, filled in onActivityResult from PathUtil and sent
     * with the issue report. It keeps its value between reports.
     */
    var resultUri: String = ""

    /**
     * The open issue-report dialog. The crop result uses it to preview the image, and the report
     * answer in onCompleted closes it.
     */
    var dialogReport: Dialog? = null

    /**
     * Built only when Play services is available. It stays null otherwise, and onStart and
     * onResume check for that.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Set up by createLocationRequest. startLocationUpdates hands it to the fused API together
     * with this listener.
     */
    private var mLocationRequest: LocationRequest? = null

    /**
     * Last badge counts shown. They are kept so that showViewsOnTrip and hidePickupViews can set
     * the badges again after swapping constraint sets.
     */
    private var openCOUNT = 0
    private var ongoingCOUNT = 0
    /**
     * 0 means the next location creates the vehicle marker, and 1 means it animates the existing
     * one. Every googleMap.clear() in this class is paired with a reset to 0.
     */
    private var markerCount = 0

    /**
     * Start delay for both polling tasks, so their first run happens at once.
     */
    private var noDelay: Long = 0
    /**
     * The request-polling timer below runs every 12 seconds (1000 * 12 ms).
     */
    private val requestPollingPeriod: Long = (1000 * 12).toLong()

    /**
     * Only inflates the layout; the map, the presenter, the timer and all listeners are set up in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Keeps the host as homeListener. A host that does not implement HomeListner makes the cast
     * throw; the exception is only logged, and homeListener stays null.
     */
    @SuppressLint("MissingPermission")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            homeListener = activity as HomeListner?
        } catch (e: Exception) {
            Log.d("eee catch home", e.message)
        }

    }


    /**
     * Sets the screen up in a fixed order: map fragment, reset of the earlier state, driver data,
     * presenter and first queries, polling timer, Play services client, then click handlers.
     * mDriverData has to be parsed before the timer tasks and getScheduledShipmentsCount, which
     * both read it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new map fragment replaces whatever was in R.id.map. getMapAsync later calls onMapReady
        // on this fragment.
        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager
            .beginTransaction().replace(R.id.map, mapFragment)
            .commit()
        mapFragment.getMapAsync(this)
        // Clears the request state and resets the companion flags. Those flags live in the
        // companion, so they would otherwise keep values from an earlier view.
        mDriverData = null
        mDriverRequest = null
        isRatingDialogOpened = false
        retryOnGoing = 2

        // Parses the driver JSON saved under Constants.SharedPrefs.DRIVER. The polling task,
        // getScheduledShipmentsCount and the later presenter calls need the result to be non-null.
        val sharedPreferencesHelper = SharedPreferencesHelper(activity as Context)
        mDriverData =
            Gson().fromJson<DriverData>(
                sharedPreferencesHelper.getString(
                    Constants.SharedPrefs.DRIVER,
                    ""
                ), DriverData::class.java
            )

        // The open count, the ongoing count and the ongoing-shipment check are asked for at once
        // instead of waiting for the first timer run. checkOnGoingShipments needs TransportUtils
        // to hold driver details, because of the !!.
        mHomePresenter = HomePresenter(this)
        mHomePresenter!!.getOpenRequestCount()
        mHomePresenter!!.getOnGoingCount()
        mHomePresenter!!.checkOnGoingShipments(TransportUtils().driverDetails!!)
        // Polls for new driver requests on a fixed interval; the timer of an earlier view goes first,
        // as its tasks hold that view's fragment.
        try { timer.cancel() } catch (e: UninitializedPropertyAccessException) { }
        timer = Timer()
        // The task runs on the Timer's own background thread every requestPollingPeriod ms. It
        // skips the request check while mDriverData is null, and vehicle_id must be non-null when
        // mDriverData is set.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (mDriverData != null) {
                    mHomePresenter!!.checkDriverRequest(mDriverData!!.vehicle_id!!)
                }
            }
        }, noDelay, requestPollingPeriod)
        // Refreshes the open and ongoing counts and the ongoing-shipment check on the same timer.
        timer.schedule(OpenRequestsTimerTask(this), noDelay, requestPollingPeriod)

        // The answer arrives in scheduledShipmentsCountCompleted, which shows or hides the
        // scheduled badge.
        mHomePresenter!!.getScheduledShipmentsCount(mDriverData!!)
        // When Play services is not ready, getServicesAvailable shows a dialog or a toast, and the
        // client and the request are never built. Location then comes only from
        // Commons.getLatestLocation.
        if (getServicesAvailable()) {
            buildGoogleApiClient()
            createLocationRequest()
        }

        // Each tap checks the location permission again. The performClick below runs it once at
        // start, so the camera centres on the driver and the title gets the place name.
        requireView().findViewById<CardView>(R.id.buttonMyLocation).setOnClickListener {
            checkMyLocationPermission()
        }
        requireView().findViewById<CardView>(R.id.buttonQR).setOnClickListener {
            openQrCodeScanner()
        }
        requireView().findViewById<CardView>(R.id.buttonMyLocation).performClick()

        // The open and ongoing lists open only while the driver is online. Their results come back
        // to onActivityResult under REQUEST_PICKUP_OPEN_REQUEST and REQUEST_ONGOING.
        requireView().findViewById<ConstraintLayout>(R.id.layoutOpenRequests).setOnClickListener {
            if (TransportUtils().onlineStatus) {
                val intent = Intent(activity, OpenRequestsActivity::class.java)
                startActivityForResult(intent, Constants.REQUEST_PICKUP_OPEN_REQUEST)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutOnGoing).setOnClickListener {
            if (TransportUtils().onlineStatus) {
                val intent = Intent(activity, OnGoingActivity::class.java)
                startActivityForResult(intent, Constants.REQUEST_ONGOING)
            }
        }
        // Unlike the two lists above, the scheduled list opens whatever the online status.
        requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled).setOnClickListener {
            val intent = Intent(activity, ScheduledRequestsActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_PICKUP_SCHEDULED_REQUEST)
        }

        // The trip button: arrived, start trip, reached or completed, by shipment status.
        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setOnClickListener(ShipmentActionClickListener(this))

    }

    /**
     * Styles the map, turns off rotation gestures and stores the map. A tap on the map, whatever
     * its position, shows the relevant pin's info window: the drop pin from ON_GOING on, the
     * pickup pin from ON_ACCEPTED until then, and none below ON_ACCEPTED. The >= checks depend on
     * that status order.
     */
    override fun onMapReady(googleMapP: GoogleMap?) {
        val style_json = MapStyleOptions.loadRawResourceStyle(
            activity, R.raw.style_json
        )
        googleMapP?.setMapStyle(style_json)
        googleMapP?.uiSettings?.isRotateGesturesEnabled = false
        googleMap = googleMapP
        googleMapP!!.setOnMapClickListener { lng ->
            if (TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_GOING) {
                if (markerDrop != null) {
                    if (!markerDrop!!.isInfoWindowShown) {
                        (markerDrop!!.showInfoWindow())
                    }
                }
            } else if (TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_ACCEPTED) {
                if (markerPickup != null) {
                    if (!markerPickup!!.isInfoWindowShown) {
                        (markerPickup!!.showInfoWindow())
                    }
                }
            }

        }
        // Returning true consumes the tap, so the map's default marker handling does not run, and
        // which marker was tapped does not matter. wagonMarker must already exist, because it is
        // dereferenced with !!.
        googleMapP.setOnMarkerClickListener { marker ->
            wagonMarker!!.hideInfoWindow()
            if (TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_GOING) {
                markerPickup?.hideInfoWindow()
                markerDrop?.showInfoWindow()
            } else if (TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_ACCEPTED) {
                markerDrop?.hideInfoWindow()
                markerPickup?.showInfoWindow()
            }
            true
        }
    }

    /**
     * Handles a new request from polling, but only while the driver state is ON_IDLE. It stores
     * the request and its id, zooms to 14 on the pickup, drops a pickup pin that is not kept in
     * markerPickup (so only googleMap.clear() removes it), and opens the accept screen. Any
     * exception, such as a missing pickup coordinate, is printed and the request is dropped.
     */
    @SuppressLint("MissingPermission")
    override fun onCompleted(
        data: DriverRequest,
        context: Context
    ) {
        try {
            // currentStatus is the driver state, kept apart from the shipment status. A request
            // that arrives while the driver is not idle is ignored.
            if (TransportUtils().currentStatus == Constants.Defaults.DriverStates.ON_IDLE) {
                this.mDriverRequest = data
                TransportUtils().shipmentRequestID = this.mDriverRequest!!.shipmentId.toString()
                val pickupLatLng = LatLng(
                    data.pickupLatitude!!.toDouble(),
                    data.pickupLongitude!!.toDouble()
                )

                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 14f))
                val marker = MarkerOptions()
                marker.position(pickupLatLng)
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                googleMap?.addMarker(marker)
                val intent = Intent(context, AcceptDialogActivity::class.java)
                // The request is passed to the accept screen as JSON under the key "DATA"; the
                // result returns with REQUEST_PICKUP.
                intent.putExtra("DATA", Gson().toJson(data))
                startActivityForResult(intent, Constants.REQUEST_PICKUP)
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only logs the answer to a declined request.
     */
    override fun onCancelSuccess(data: JsonElement) {
        Log.e("TAG", data.toString())
    }

    /**
     * Brings the screen in line with the driver's current shipment from the server. Nothing
     * changes while the rating dialog is open. An empty status, a customer cancellation or a
     * driver cancellation clears the stored shipment. Any other status updates the shipment ids
     * and the payment label, and may replay the trip flow. Every call ends with another
     * checkDriverRequest.
     */
    @SuppressLint("MissingPermission")
    override fun onGoingShipments(mDriverRequest: DriverRequest) {
        Log.d("eee shipment", Gson().toJson(mDriverRequest))
        if (!isRatingDialogOpened) {
            // status is a numeric string. toInt() throws NumberFormatException on any other text,
            // and this method does not catch it.
            if (mDriverRequest.status.isNullOrEmpty()) {
                clearShipmentDetails()
            } else if (mDriverRequest.status!!.toInt() == Constants.Defaults.ShipmentStatus.ON_CUSTOMER_CANCELLED) {
                clearShipmentDetails()
            } else if (mDriverRequest.status!!.toInt() == Constants.Defaults.ShipmentStatus.ON_DRIVER_CANCELLED) {
                clearShipmentDetails()
            } else {
                // Replays the shipment flow only for a new shipment or a changed status
                if (this.mDriverRequest == null
                    || this.mDriverRequest!!.status != mDriverRequest.status
                    || this.mDriverRequest!!.shipmentId != mDriverRequest.shipmentId
                    || TransportUtils().shipmentStatus == 0
                ) {
                    // The accept step runs first for every replay and stores ON_ACCEPTED; the
                    // later steps then move the status on. For example, ON_GOING adds the
                    // pickup-confirmed view, and ON_REACHED adds both the pickup-confirmed view
                    // and the reached view, so the button ends up reading completed. Other
                    // statuses stay at the accepted view.
                    this.mDriverRequest = mDriverRequest
                    onAcceptShipmentCompleted(null)
                    when (mDriverRequest.status!!.toInt()) {
                        Constants.Defaults.ShipmentStatus.ON_ARRIVED -> onArrived(null)
                        Constants.Defaults.ShipmentStatus.ON_GOING -> onConfirmPickupCompleted(null)
                        Constants.Defaults.ShipmentStatus.ON_REACHED -> {
                            onConfirmPickupCompleted(null)
                            onReached(null)
                        }
                    }
                }

                // The ids are stored on every poll that gets here, even when the flow was not
                // replayed.
                TransportUtils().setCurrentShipmentID(
                    mDriverRequest.shipmentId.toString(),
                    mDriverRequest.customerId.toString()
                )

                updatePaymentStatusUI(mDriverRequest)
            }
        }

        // vehicle_id!! requires mDriverData and its vehicle id to be set, even though mDriverData
        // is read with ?..
        mHomePresenter!!.checkDriverRequest(mDriverData?.vehicle_id!!)
    }

    /**
     * A missing request or payment status counts as PENDING through the elvis, and toIntDefault is
     * given PENDING as its default. Only PAID shows "PAID THROUGH" with the method in the
     * delivered colour. Every other value shows the pending text in orange.
     */
    private fun updatePaymentStatusUI(mDriverRequest: DriverRequest?) {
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

    /**
     * Static state shared by all HomeFragment instances and by GetLocationName, so it outlives any
     * single view: the polling timer, the ongoing-retry counter, the last known location and the
     * rating-dialog flag.
     */
    companion object {
        /**
         * One timer for the whole class. onViewCreated cancels the old one before scheduling on a
         * new one, and the catch covers the first use, before any timer exists.
         */
        lateinit var timer: Timer
        /**
         * Reset to 2 in each onViewCreated. onGoingFailed acts only when it is 0 and then raises
         * it to 1.
         */
        var retryOnGoing = 2

        /**
         * Written by displayLocation, onLocationChanged and checkMyLocationPermission, and read
         * for ETAs, marker animation and GetLocationName. Several readers use !!, so it must be
         * set before a trip is shown.
         */
        var mLastLocation: Location? = null

        /**
         * While true, onGoingShipments and onGoingFailed skip all screen and shipment changes.
         * Only the periodic request check still runs.
         */
        var isRatingDialogOpened: Boolean = false
    }

    /**
     * Called when the ongoing-shipment check fails. Whatever the counter holds, it ends with a new
     * request check, as onGoingShipments does.
     */
    override fun onGoingFailed(msg: String) {
        // Once the retry counter has run out, reset the map and the stored shipment state
        if (retryOnGoing == 0 && !isRatingDialogOpened) {
            // Raising the counter to 1 means later failures skip the reset until the counter is 0
            // again.
            retryOnGoing += 1
            // The order matters: restore the idle layout, wipe the map, clear the stored ids and
            // status, then set markerCount to 0 so that displayLocation draws a fresh vehicle
            // marker.
            hidePickupViews()
            googleMap?.clear()
            clearShipmentDetails()
            markerCount = 0
            displayLocation()
            mHomePresenter!!.cancelShipmentStatus()
        }
        mHomePresenter!!.checkDriverRequest(mDriverData?.vehicle_id!!)
    }

    /**
     * Clears the stored shipment ID, shipment request ID and shipment status
     */
    private fun clearShipmentDetails() {
        TransportUtils().clearShipmentID()
        TransportUtils().clearShipmentRequestID()
        TransportUtils().clearShipmentStatus()
    }

    /**
     * Shows the message only while attached, then hides the host's progress when the host is a
     * BaseActivity.
     */
    override fun onFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }
        (activity as BaseActivity?)?.hideProgress()
    }

    /**
     * Stores the count so later layout swaps can reapply it, and hides the badge at zero. The
     * empty catch covers calls that arrive after the view is gone, where requireView throws
     * IllegalStateException.
     */
    override fun openRequestCount(count: Int) {
        try {
            requireView().findViewById<AppCompatTextView>(R.id.textViewOpenRequestsCount).text =
                "" + count
            openCOUNT = count
            if (count == 0) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOpenRequests).visibility =
                    View.INVISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOpenRequests).visibility =
                    View.VISIBLE
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Works like openRequestCount, but the test is count < 1, so a negative count also hides the
     * badge.
     */
    override fun onGoingCount(count: Int) {
        try {
            requireView().findViewById<AppCompatTextView>(R.id.textViewOnGoingCount).text =
                "" + count
            ongoingCOUNT = count
            if (count < 1) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOnGoing).visibility =
                    View.INVISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutOnGoing).visibility =
                    View.VISIBLE
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Confirms pickup right after a good scan. It requires both mDriverRequest and mDriverData.
     */
    override fun qrCodeSuccess() {
        mHomePresenter!!.confirmPickup(mDriverRequest!!, mDriverData!!)
    }

    /**
     * Shows the invoice number, amount and date of the current request. Verify hides the trip
     * button, shows the loading bar and sends the cash completion, which is answered in
     * cashShipmentCompleted. The dialog's cancel link dismisses it and clicks the trip panel's
     * cancel link, so it goes through the same confirmation and reason dialogs. An "ar" language
     * setting lays the dialog out right to left.
     */
    internal fun showCashCollectDialog() {
        // The loading bar is hidden and the trip button shown before the dialog opens, so
        // dismissing the dialog without a choice leaves the button ready to tap again.
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        showConfirmButton()
        val dialog = activity?.let { Dialog(it) }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cash_collect)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.invoiceNumber).text = "${mDriverRequest?.invoiceNo}"
        dialog.findViewById<TextView>(R.id.invoiceAmount).text = "${mDriverRequest?.invoiceAmount}"
        dialog.findViewById<TextView>(R.id.invoiceDate).text = "${mDriverRequest?.invoiceDate}"
        dialog.findViewById<TextView>(R.id.buttonVerify).setOnClickListener {
            hideConfirmButton()
            requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
            mHomePresenter!!.cashShipmentCompleted(mDriverRequest!!, mDriverData!!)
            dialog.dismiss()
        }
        // CashCollectClickListener gets this fragment, not the dialog.
        dialog.findViewById<TextView>(R.id.buttonCallDialog).setOnClickListener(CashCollectClickListener(this))
        dialog.findViewById<AppCompatTextView>(R.id.textViewCancelShipment).setOnClickListener {
            dialog.dismiss()
            requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).performClick()
        }
        // The RTL check repeats for every dialog in this class. It reads
        // Constants.SharedPrefs.LANGUAGE with "en" as the default, and only "ar" flips the
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val myPref = SharedPreferencesHelper(activity)
            if (myPref.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialog.show()
    }

    /**
     * Asks the driver to check the package count before pickup. The label first shows the
     * request's shipmentPackageName and is then kept in step with the Firebase value at
     * shipments/customer/<customerId>/<shipmentId>/shipment_package_name. Verify confirms pickup
     * directly; no QR scanner is opened from this dialog.
     */
    override fun scanQrCode() {
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        showConfirmButton()
        val dialog = activity?.let { Dialog(it) }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verify_item_count)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.textViewItemCount).text = "${mDriverRequest?.shipmentPackageName}"
        val itemCount = FirebaseDatabase.getInstance()
                .getReference("shipments/customer/${mDriverRequest?.customerId}/${mDriverRequest?.shipmentId}/shipment_package_name")
        // ScanQrCodeListener receives the dialog rather than this fragment, and the listener stays
        // attached to that database path.
        itemCount.addValueEventListener(ScanQrCodeListener(dialog))
        dialog.findViewById<TextView>(R.id.buttonVerify).setOnClickListener {
            mHomePresenter!!.confirmPickup(mDriverRequest!!, mDriverData!!)
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.buttonCallDialog).setOnClickListener(ScanQrClickListener(this))
        dialog.findViewById<AppCompatTextView>(R.id.textViewCancelShipment).setOnClickListener {
            dialog.dismiss()
            requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).performClick()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val myPref = SharedPreferencesHelper(activity)
            if (myPref.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialog.show()
    }

    /**
     * Reads rows[0].elements[0].duration.text from the response and sends it to the presenter's
     * updateETAFirebase. It then sets a new MapWindowAdapter so info windows show that text, and
     * shows the window of the pin that fits the status while hiding the other. Parse failures are
     * printed, and the next ETA request is scheduled either way.
     */
    override fun ETASuccess(jsonElement: JsonElement) {

        try {
            var eta = jsonElement.asJsonObject.get("rows").asJsonArray.get(0).asJsonObject.get("elements").asJsonArray.get(0).asJsonObject.get("duration").asJsonObject.get("text").asString
            this.eta = eta

            this.mHomePresenter?.updateETAFirebase(this.eta!!,this.mDriverRequest!!)
            googleMap?.setInfoWindowAdapter(MapWindowAdapter(requireActivity(), eta))
            // Only exactly ON_ACCEPTED or exactly ON_GOING shows a window, and only when the text
            // is non-empty. Any other status falls to the last branch, which hides both windows.
            if(TransportUtils().shipmentStatus == Constants.Defaults.ShipmentStatus.ON_ACCEPTED)
            {
                if(this.eta!!.isNotEmpty() && markerPickup != null){

                    markerPickup?.showInfoWindow()
                }
                else if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }
                if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }

            }else if(TransportUtils().shipmentStatus == Constants.Defaults.ShipmentStatus.ON_GOING)
            {
                if(this.eta!!.isNotEmpty()&& markerDrop != null){

                    markerDrop?.showInfoWindow()
                }
                else if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }
                if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }

            }else
            {

                if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }
                if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }
            }
        } catch (e: Exception) {
           e.printStackTrace()
        }
        // Refresh the ETA again after two minutes
        Handler().postDelayed(
            {

                // The delayed call picks its target by the status at that moment: the drop from
                // ON_GOING on, the pickup from ON_ACCEPTED on, and nothing below that, which ends
                // the chain. Each success schedules one more, so the ETA is asked for again 120000
                // ms after each answer for as long as the trip lasts.
                try {


                    // A null location or request, or a detached activity, throws inside the try.
                    // The exception is printed and this round of the chain ends.
                    if(TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_GOING)
                    {

                        mHomePresenter!!.getETA(
                            mLastLocation!!.latitude.toString()+","+mLastLocation!!.longitude,
                            mDriverRequest!!.dropLatitude.toString()+","+mDriverRequest!!.dropLongitude,
                            activity!!.resources.getString(R.string.google_api_key_distance)
                        )

                    }
                    else if(TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_ACCEPTED)
                    {

                        mHomePresenter!!.getETA(
                            mLastLocation!!.latitude.toString()+","+mLastLocation!!.longitude,
                            mDriverRequest!!.pickupLatitude.toString()+","+mDriverRequest!!.pickupLongitude,
                            activity!!.resources.getString(R.string.google_api_key_distance)
                        )


                    }

                }

                catch (e: Exception) {
                    e.printStackTrace()
                }

            },
            120000)


    }

    /**
     * Asks again at once, always toward the drop point and whatever the status. A null location or
     * request does not throw here: the ?. chains put the text "null" into the coordinate strings.
     * activity!! still needs the fragment attached.
     */
    override fun ETAFailed(msg: String) {
        mHomePresenter?.getETA(
            mLastLocation?.latitude.toString()+","+mLastLocation?.longitude,
            mDriverRequest?.dropLatitude.toString()+","+mDriverRequest?.dropLongitude,
            activity!!.resources.getString(R.string.google_api_key_distance)
        )

    }

    /**
     * Checks Play services again; the result is not used, but an error dialog or toast can appear.
     * Location updates restart only when the client exists, is connected and
     * mRequestingLocationUpdates is set.
     */
    override fun onResume() {
        super.onResume()
        getServicesAvailable()
        if (mGoogleApiClient!=null){
            if (mGoogleApiClient!!.isConnected && mRequestingLocationUpdates) {
                startLocationUpdates()
            }
        }
    }
    /**
     * Dispatches results by request code and result code. For REQUEST_PICKUP, OK accepts the
     * request through the server and turns the home pager to page 0. Results from the open,
     * ongoing and scheduled lists replace mDriverRequest with their parcel. Crop results store the
     * image path and preview it in the report dialog.
     */
    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)



        // Cancelling the REQUEST_PICKUP screen cancels the request, clears the map and resets
        // markerCount, so markers are drawn again from zero by displayLocation.
        if (requestCode == Constants.REQUEST_PICKUP && resultCode == Activity.RESULT_CANCELED) {

            mHomePresenter!!.cancelRequest(mDriverRequest!!,mDriverData!!)
            googleMap?.clear()
            markerCount = 0
            displayLocation()
        }
        else if (requestCode == Constants.REQUEST_PICKUP && resultCode == Activity.RESULT_OK) {
            // Shows the host's progress and sends acceptShipment with the current request and
            // driver.
            updateAcceptPickup()
            try {
                // Wrapped in a try, so a host that is not HomeActivity, or has no pager, is
                // ignored.
                val vpPager = (activity as HomeActivity).findViewById<NonSwipeableViewPager>(R.id.viewPagerHome)
                vpPager.currentItem = 0
            }catch (e: Exception) {
            }
        }
        else if (requestCode == Constants.REQUEST_PICKUP_OPEN_REQUEST && resultCode == Activity.RESULT_OK) {
            // The REQUEST_PICKUP_OPEN_REQUEST and REQUEST_ONGOING screens hand back the updated
            // request in the "DATA" extra. A missing extra sets mDriverRequest to null.
            mDriverRequest=data?.getParcelableExtra("DATA")
            updateAcceptPickup()

        }
        else if (requestCode == Constants.REQUEST_ONGOING && resultCode == Activity.RESULT_OK) {
            mDriverRequest=data?.getParcelableExtra("DATA")
            updateAcceptPickup()

        }
        else if (requestCode == Constants.REQUEST_PICKUP_SCHEDULED_REQUEST && resultCode == Activity.RESULT_OK) {
            mDriverRequest=data?.getParcelableExtra("DATA")
            // Unlike the open and ongoing branches, the scheduled result is not sent to
            // acceptShipment. The ids are stored and the accepted view is drawn directly. The
            // parcel must be present, because of the !!.
            TransportUtils().setCurrentShipmentID(mDriverRequest!!.shipmentId.toString(),mDriverRequest!!.customerId.toString())

            onAcceptShipmentCompleted(null)
        }

        else if (requestCode == Constants.SCAN_CODE && resultCode == Activity.RESULT_OK) {
           // A scan with result data only hides the trip button; nothing in this branch confirms
           // pickup.
           if (data != null) {
               hideConfirmButton()
           }
        }
        else if (requestCode == Constants.SCAN_CODE && resultCode == Activity.RESULT_CANCELED) {
            // Nothing to do when the scan is cancelled
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Shows the raw result code as a toast before handling the crop.
            Toast.makeText(getInstanceContext(), resultCode.toString(), Toast.LENGTH_SHORT).show()
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri: Uri = result.uri
                // PathUtil turns the content Uri into a file path for the report, while the dialog
                // preview uses the Uri itself. A null path throws at the !!.
                this.resultUri = PathUtil.getPath(context, resultUri)!!
                if (this.dialogReport!= null)
                {
                    val imageView = this.dialogReport!!.findViewById<ImageView>(R.id.imageViewReportImage)
                    if(imageView != null)
                    {
                        imageView.setImageURI(resultUri)
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }




    /**
     * After the permission dialog, onRequestPermissionsResult calls this again for
     * MY_CAMERA_REQUEST_CODE. The scanner's result returns under SCAN_CODE.
     */
    private fun openQrCodeScanner(){
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED)
            // Without the camera permission it only asks for it with MY_CAMERA_REQUEST_CODE; the
            // scanner does not open in this call.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), Constants.MY_CAMERA_REQUEST_CODE)
        else{
            val intent = Intent(activity, QRCodeScannerActivity::class.java)
            startActivityForResult(intent, Constants.SCAN_CODE)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updatePickup() {

        showViewsOnTrip()
        initViews()

        // Pickup and drop addresses are rendered from HTML, and a null address leaves the text
        // empty.
        view!!.findViewById<TextView>(R.id.textViewFrom).text =   if (mDriverRequest!!.pickupAddress != null) HtmlCompat.fromHtml(mDriverRequest!!.pickupAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY)else null
        view!!.findViewById<AppCompatTextView>(R.id.textViewTo).text =  if (mDriverRequest!!.dropAddress != null) HtmlCompat.fromHtml(mDriverRequest!!.dropAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY) else null
        updateRoute()

    }
    /**
     * Waits 1000 ms, then replays the last location. While the status is ON_ARRIVED or lower, it
     * asks for a route from Commons' latest location to the pickup. When onGoingShipments has
     * moved the status on within that second, the check sees the newer status and no pickup route
     * is drawn. A missing location throws inside the try and skips the route.
     */
    private fun updateRoute() {
        val handler = Handler()
        handler.postDelayed({

            try {
                onLocationChanged(mLastLocation)
                if (TransportUtils().shipmentStatus <= Constants.Defaults.ShipmentStatus.ON_ARRIVED)
                    drawRoot(
                        LatLng(Commons.getLatestLocation(activity!!)!!.latitude,Commons.getLatestLocation(activity!!)!!.longitude),
                        LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble())
                    )

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 1000)
    }

    /*
     *Show trip views
     * */
    private fun showViewsOnTrip() {
        // Applies the layout_pickup constraints to the root of the current view, so the same views
        // are rearranged instead of inflated again. The constraint set also carries visibility, so
        // the count badges are set again from the stored counts. The toolbar, the online switch
        // and the tabs of the activity are hidden.
        activity?.let {
            val set = ConstraintSet()
            set.clone(activity, R.layout.layout_pickup)
            val constraintLayout: ConstraintLayout = requireView().findViewById(R.id.root)
            set.applyTo(constraintLayout)

            openRequestCount(openCOUNT)
            onGoingCount(ongoingCOUNT)
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE

            activity?.findViewById<SwitchCompat>(R.id.switchOnlineStatus)?.visibility = View.GONE
            activity?.findViewById<TabLayout>(R.id.tabLayoutHome)?.visibility = View.GONE
        }
    }

    //Hide trip views
    private fun hidePickupViews() {
        // The reverse of showViewsOnTrip: constraints come from fragment_home, the activity bars
        // come back, and the loading bar and trip button are hidden.
        activity?.let {
            val set = ConstraintSet()
            set.clone(activity, R.layout.fragment_home)
            val constraintLayout: ConstraintLayout = requireView().findViewById(R.id.root)
            set.applyTo(constraintLayout)

            openRequestCount(openCOUNT)
            onGoingCount(ongoingCOUNT)
            val progressBar: ProgressBar = requireView().findViewById(R.id.progressBarLoading)
            progressBar.visibility = View.GONE
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.VISIBLE
            activity?.findViewById<SwitchCompat>(R.id.switchOnlineStatus)?.visibility = View.VISIBLE
            activity?.findViewById<TabLayout>(R.id.tabLayoutHome)?.visibility = View.VISIBLE
            hideConfirmButton()
        }
    }

    /* Checking if google play services
     * is available*/
    private fun getServicesAvailable(): Boolean {
        // Returns true only for SUCCESS. A user-resolvable error shows Play services' own dialog
        // with request code 0; any other error shows a toast and needs the fragment attached.
        val api = GoogleApiAvailability.getInstance()
        val code = api.isGooglePlayServicesAvailable(activity)
        if (code == ConnectionResult.SUCCESS) {
            return true
        } else {
            if (api.isUserResolvableError(code)) {
                api.getErrorDialog(activity, code, 0).show()
            } else {
                showToast(getString(R.string.cannot_connect_to_play_services), activity!!)
            }
        }
        return false
    }

    /*Building GoogleApi Client*/
    @Synchronized
    protected fun buildGoogleApiClient() {
        // Only builds the client. onStart connects it, and onConnected then shows the location and
        // starts updates. @Synchronized locks on this fragment instance.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()

    }

    /*Initialising Location request
    * and setting the properties*/
    protected fun createLocationRequest() {
        // Asks for high-accuracy fixes at most once every 1000 ms, and only after the device has
        // moved at least Constants.DISPLACEMENT.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 1000
        mLocationRequest!!.fastestInterval = 1000
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = Constants.DISPLACEMENT
    }

    /**
     * With markerCount 1 it animates wagonMarker toward mLastLocation, and the position comes from
     * there rather than from lat and lon. With 0 it creates the marker, centres the camera at zoom
     * 14 after 200 ms, sets markerCount to 1 and starts location updates when a location
     * permission is held. Any other count does nothing.
     */
    fun addMarker(googleMap: GoogleMap, lat: Double, lon: Double) {
        if (markerCount == 1) {
            animateMarker(mLastLocation!!, wagonMarker)
        } else if (markerCount == 0) {
            var bitmapdraw: BitmapDrawable? = null
            var width = 50
            var height = 100
            // model_id picks the icon and its size: 1 gives the sedan at 48x100, 2 the mid truck
            // at 50x100, 3 the full truck at 50x100, 4 the tow truck at 40x100, and anything else
            // the sedan at 52x130.
            if (TransportUtils().getDriverDetails()?.model_id == 1) {
                bitmapdraw = ContextCompat.getDrawable(activity!!, R.drawable.ic_sedan) as BitmapDrawable
                width = 48
                height = 100
            } else if (TransportUtils().getDriverDetails()?.model_id == 2) {
                bitmapdraw = ContextCompat.getDrawable(activity!!, R.drawable.ic_midtruck) as BitmapDrawable
            } else if (TransportUtils().getDriverDetails()?.model_id == 3) {
                bitmapdraw = ContextCompat.getDrawable(activity!!, R.drawable.ic_fulltruck) as BitmapDrawable
            } else if (TransportUtils().getDriverDetails()?.model_id == 4) {
                bitmapdraw = ContextCompat.getDrawable(activity!!, R.drawable.ic_tow_truck) as BitmapDrawable
                width = 40
                height = 100
            } else {
                bitmapdraw = ContextCompat.getDrawable(activity!!, R.drawable.ic_sedan) as BitmapDrawable
                width = 52
                height = 130
            }
            val bitmap = bitmapdraw.bitmap
            val smallMarker = Bitmap.createScaledBitmap(bitmap, width, height, false)
            this.googleMap = googleMap
            val latlng = LatLng(lat, lon)
            // Anchoring at 0.5, 0.5 centres the icon on the position, so the rotation set by
            // animateMarker turns it about its middle.
            wagonMarker = googleMap.addMarker(
                MarkerOptions()
                    .position(LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .anchor(0.5f, 0.5f)
            )
            Handler().postDelayed({
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14f))
            }, 200)
            markerCount = 1
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startLocationUpdates()
            }
        }


    }

    /**
     * Method to display the location on UI
     */
    private fun displayLocation() {
        // Without a location permission it asks for both and returns. With one, it reads the fused
        // API's last location into the shared mLastLocation and hands it to addMarker. Every
        // exception is swallowed, including those from a client that is not ready or a null map.
        try {
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // This overwrites mLastLocation even when called from onLocationChanged, so the
                // value kept afterwards is the fused last location, not the fix just passed in.
                mLastLocation =
                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            } else {
                // The same REQUEST_LOCATION code is used for every location permission request in
                // this class.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION

                    ), Constants.REQUEST_LOCATION
                )
                return
            }
            // A null location leaves the map unchanged, and markerCount stays as it was.
            if (mLastLocation != null) {
                val latitude = mLastLocation!!.latitude
                val longitude = mLastLocation!!.longitude
                addMarker(googleMap!!, latitude, longitude)
            }

        } catch (ignored: Exception) {
        }

    }

    /**
     * Starting the location updates
     */
    protected fun startLocationUpdates() {
        // Registers this fragment as the fused location listener with mLocationRequest. It needs
        // the client connected and createLocationRequest already run, and exceptions are
        // swallowed. Without a permission it asks only for fine location, under REQUEST_LOCATION.
        try {
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {


                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    Constants.REQUEST_LOCATION
                )
                return
            }
        } catch (ignored: java.lang.Exception) {
        }

    }

    /*Animating the marker to the changed location*/
    fun animateMarker(destination: Location, marker: Marker?) {
        // Over 1000 ms with a linear interpolator, moves the marker from its current position to
        // the destination and turns it from its current rotation toward the destination's bearing,
        // taking the shorter way. The camera animation to the destination starts at the same
        // moment. A null marker does nothing.
        if (marker != null) {
            val startPosition = marker.position
            val endPosition = LatLng(destination.latitude, destination.longitude)

            val startRotation = marker.rotation

            val latLngInterpolator = LatLngInterpolator.LinearFixed()

            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator.duration = 1000 // duration 1 second
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener { animation ->
                try {
                    val fraction = animation.animatedFraction
                    val newPosition =
                        latLngInterpolator.interpolate(fraction, startPosition, endPosition)
                    marker.position = newPosition
                    marker.rotation =
                        computeRotation(fraction, startRotation, destination.bearing)
                } catch (ex: Exception) {
                }
            }
            valueAnimator.start()
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLng(
                    LatLng(
                        destination.latitude,
                        destination.longitude
                    )
                )
            )
        }
    }

    /**
     * Strategy used by animateMarker to find the point between two positions at a given fraction
     * of the way.
     */
    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        /**
         * Latitude moves in a straight line; longitude takes the shorter way across the 180th
         * meridian.
         */
        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360
                }
                // Example: a = 170 and b = -170 give a delta of -340, which is corrected to 20.
                // Fraction 0.5 then gives 180, and fraction 1.0 gives 190, which LatLng wraps to
                // -170.
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }
        }
    }

    /*Requests location permission if missing, otherwise moves the camera
  * to the latest location and shows its name*/
    private fun checkMyLocationPermission() {
        // Uses Commons.getLatestLocation rather than the fused client. It moves the camera to zoom
        // 14 after 200 ms and starts a GetLocationName lookup for the title. A permission request
        // comes back to onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mLastLocation = Commons.getLatestLocation(activity!!)
            if (mLastLocation != null) {
                val myLocation = LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude)
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        googleMap?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                myLocation,
                                14f
                            )
                        )
                    }
                }, 200)
                // Each call starts a new lookup chain that repeats while the driver is idle, so
                // repeated taps start extra chains.
                GetLocationName(
                    activity!!,
                    requireView().findViewById(R.id.textViewTitle)
                ).execute()
            }
        } else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), Constants.REQUEST_LOCATION
            )

        }
    }

    /**
     * Connects each time the fragment starts. A null client, when Play services was not available,
     * is skipped.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (mGoogleApiClient != null && !mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.connect()
            }
        } catch (ignored: java.lang.Exception) {
        }


    }

    /**
     * Disconnects on stop. A null client throws at the !!, and the catch swallows it.
     */
    override fun onStop() {
        super.onStop()
        try {
            if (mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.disconnect()
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Requires the host to be a BaseActivity. It shows the host's progress and sends the accept
     * with the current request and driver.
     */
    private fun updateAcceptPickup() {
        (activity as BaseActivity).showProgress()
        mHomePresenter!!.acceptShipment(mDriverRequest!!, mDriverData!!)
    }

    /**
     * Binds the trip panel for the current request: the name, the photos, the booking id and the
     * payment label, plus the handlers for details, profile, call, cancel, next-day delivery,
     * addresses, issue report and navigation. It runs on each updatePickup, and setOnClickListener
     * replaces the earlier handlers rather than adding to them.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.textViewName)
            .text = mDriverRequest?.senderName
        // The driver's own photo goes into the pickup avatar. The customer avatar always gets the
        // placeholder drawable.
        Picasso.get().load(mDriverData!!.image)
            .placeholder(R.drawable.dummy_user)
            .error(R.drawable.dummy_user)
            .into(requireView().findViewById<RoundedImageView>(R.id.imageViewProPicPickup))
        Picasso.get().load(R.drawable.dummy_user)
            .placeholder(R.drawable.dummy_user)
            .error(R.drawable.dummy_user)
            .into(requireView().findViewById<RoundedImageView>(R.id.imageViewUserProPic))
        // Booking details receive the request as Gson JSON under "DATA".
        requireView().findViewById<AppCompatTextView>(R.id.textViewDetails)
            .setOnClickListener {
                startActivity(
                    Intent(requireActivity(), BookingDetailsActivity::class.java)
                        .putExtra("DATA", Gson().toJson(mDriverRequest))
                )
            }
        requireView().findViewById<RoundedImageView>(R.id.imageViewProPicPickup)
            .setOnClickListener {
                startActivity(
                    Intent(requireActivity(), ProfileActivity::class.java)
                )
            }
        requireView().findViewById<AppCompatTextView>(R.id.textViewBookingId)
            .text = mDriverRequest?.shipmentId.toString()
        mDriverRequest?.let { updatePaymentStatusUI(it) }
        // CallButtonClickListener is given this fragment.
        requireView().findViewById<AppCompatTextView>(R.id.textViewCall)
            .setOnClickListener(
                CallButtonClickListener(
                    this
                )
            )
        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel)
            .setOnClickListener {
                showCancelShipmentDialog()
            }
        requireView().findViewById<CardView>(R.id.buttonMarkPickup)
            .setOnClickListener {
                askUpdatePickup()
            }
        requireView().findViewById<CardView>(R.id.layoutFrom)
            .setOnClickListener {
                showAddressDialog(
                    getString(R.string.pickup),
                    mDriverRequest?.pickupAddress
                )
            }
        requireView().findViewById<CardView>(R.id.layoutTo)
            .setOnClickListener {
                showAddressDialog(
                    getString(R.string.delivery),
                    mDriverRequest?.dropAddress
                )
            }
        requireView().findViewById<AppCompatTextView>(R.id.textViewReport)
            .setOnClickListener { reportAnIssue() }
        requireView().findViewById<AppCompatTextView>(R.id.textViewNavigate)
            .setOnClickListener {
                // Navigation goes to the pickup while the stored status is below 4 and to the drop
                // otherwise. The target is a daddr query with the address in parentheses, sent
                // only to the Google Maps app.
                if (TransportUtils().shipmentStatus < 4) {
                    val intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "http://maps.google.com/maps?daddr=" +
                                        mDriverRequest?.pickupLatitude + "," + mDriverRequest?.pickupLongitude + "(" + mDriverRequest?.pickupAddress + ")"
                            )
                        )
                    intent.setClassName(
                        "com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity"
                    )
                    // resolveActivity returns null when that app is missing, and the tap then does
                    // nothing. The toast only covers a startActivity that throws.
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        try {
                            startActivity(intent)
                        } catch (exception: Exception) {
                            Toast.makeText(
                                context,
                                "Google map is not installed in your device",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    val intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "http://maps.google.com/maps?daddr=" +
                                        mDriverRequest?.dropLatitude + "," + mDriverRequest?.dropLongitude + "(" + mDriverRequest?.dropAddress + ")"
                            )
                        )
                    intent.setClassName(
                        "com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity"
                    )
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        try {
                            startActivity(intent)
                        } catch (exception: Exception) {
                            Toast.makeText(
                                context,
                                "Google map is not installed in your device",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
    }

    /**
     * Calls markPickupDone through WagonServices directly, not through the presenter. The call
     * runs on the IO scheduler and the answer on the main thread, and errors go to
     * PickupErrorConsumer.
     */
    private fun updatePickupCompleted() {
        showProgress()
        WagonServices
            .create(WagonApplication.instance)
            .markPickupDone(
                mDriverRequest!!.shipmentId.toString(),
                mDriverData!!.driver_id
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ jsonObject ->
                hideProgress()
                // A status of "2" leaves the screen as is; any other value, including "0", reaches
                // onShipmentCompleted(null).
                if (jsonObject.asJsonObject.get("status").asString != "2") {
                    onShipmentCompleted(null)
                }
            }, PickupErrorConsumer)
    }

    /**
     * Asks before marking next-day delivery. Yes dismisses and calls updatePickupCompleted; No
     * goes to AskUpdatePickupDismissListener. The dialog is created before show so its window can
     * be set right to left for "ar".
     */
    private fun askUpdatePickup() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.confirm))
            .setMessage("Are you sure want to mark this shipment for next day delivery?")
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                updatePickupCompleted()
            }
            .setNegativeButton(android.R.string.no, AskUpdatePickupDismissListener)

        val alertDialog: AlertDialog = builder.create()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            SharedPreferencesHelper(requireActivity()).getString(
                Constants.SharedPrefs.LANGUAGE,
                "en"
            ) == "ar"
        ) {
            alertDialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        alertDialog.show()
    }

    /**
     * Builds a new report dialog each time and keeps it in dialogReport, which the crop result and
     * onCompleted use. Tapping the image starts the cropper from the activity, so the crop result
     * reaches the host activity's onActivityResult first.
     */
    private fun reportAnIssue() {
        dialogReport = activity?.let { Dialog(it) }
        dialogReport!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogReport!!.setContentView(R.layout.fragment_report_issue_dialog)
        dialogReport!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogReport!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogReport!!.findViewById<ImageView>(R.id.imageViewReportImage)
            .setOnClickListener {
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(requireActivity())
            }
        dialogReport!!.findViewById<AppCompatTextView>(R.id.buttonReport)
            .setOnClickListener {
                // Both the issue type and the description must be non-empty. The image is
                // optional, and whatever resultUri holds is sent.
                if (dialogReport!!
                        .findViewById<AppCompatEditText>(R.id.editTextIssueType)
                        .text!!.isEmpty() ||
                    dialogReport!!
                        .findViewById<AppCompatEditText>(R.id.editTextIssue)
                        .text!!.isEmpty()
                ) {
                    showToast(
                        getString(R.string.please_fill_all_the_fields),
                        requireActivity()
                    )
                } else {
                    (requireActivity() as BaseActivity).showProgress()
                    ReportPresenter(this).reportIssue(
                        dialogReport!!
                            .findViewById<AppCompatEditText>(R.id.editTextIssueType)
                            .text.toString(),
                        dialogReport!!
                            .findViewById<AppCompatEditText>(R.id.editTextIssue)
                            .text.toString(),
                        resultUri,
                        mDriverData!!,
                        mDriverRequest!!
                    )
                }
            }
        // Issue types come from menu_report_issue_type. Choosing one writes its title into the
        // field, and tapping the field opens the menu through PopupMenuClickListener.
        val popupMenu = PopupMenu(
            requireActivity(),
            dialogReport!!.findViewById(R.id.editTextIssueType)
        )
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.menu_report_issue_type, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            dialogReport!!.findViewById<AppCompatEditText>(R.id.editTextIssueType)
                .setText(item.title)
            true
        }
        dialogReport!!.findViewById<AppCompatEditText>(R.id.editTextIssueType)
            .setOnClickListener(PopupMenuClickListener(popupMenu))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            SharedPreferencesHelper(requireActivity()).getString(
                Constants.SharedPrefs.LANGUAGE,
                "en"
            ) == "ar"
        ) {
            dialogReport!!.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        dialogReport!!.show()
    }

    /**
     * Answers ReportPresenter.reportIssue. It hides the progress, toasts the server message and
     * closes the report dialog only when status is "1"; any other status leaves the dialog open.
     */
    override fun onCompleted(jsonElement: JsonElement) {

        (activity as BaseActivity).hideProgress()

        val data = jsonElement.asJsonObject
        val message = data.get("message").asString

        showToast(message, activity!!)

        val status = data.get("status").asString
        if (status == "1") {
            if (dialogReport != null) {
                if (dialogReport!!.isShowing) {
                    dialogReport!!.dismiss()

                }
            }

        }

    }


    /**
     * Shows a full address in a popup titled pickup or delivery. The address is rendered from HTML
     * and must be non-null, because of the !!.
     */
    private fun showAddressDialog(type: String, address: String?) {
        val dialogAddress = activity?.let { Dialog(it) }

        dialogAddress?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddress?.setContentView(R.layout.dialog_address)
        dialogAddress?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAddress?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        dialogAddress?.findViewById<TextView>(R.id.textViewAddressType)?.text = type
        dialogAddress?.findViewById<TextView>(R.id.textViewAddress)?.text = HtmlCompat.fromHtml(address!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        dialogAddress?.findViewById<TextView>(R.id.buttonOk)?.setOnClickListener { dialogAddress?.dismiss() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialogAddress?.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialogAddress?.show()

    }

    /**
     * Up to ON_ARRIVED the sender is called, and after that the receiver. The stored number is
     * prefixed with "+965" and dialled with ACTION_CALL, which needs the call permission.
     * onRequestPermissionsResult calls this again for REQUEST_CALL.
     */
    fun callToCustomer() {
        val status = TransportUtils().shipmentStatus
        var number: String
        if (status <= Constants.Defaults.ShipmentStatus.ON_ARRIVED) {
            number = "+965" + mDriverRequest?.senderPhone
        } else {
            number = "+965" + mDriverRequest?.receiverPhone
        }

        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(callIntent)
    }


    /**
     * Yes dismisses this dialog and loads the reasons, which then open the reason dialog. No only
     * dismisses.
     */
    private fun showCancelShipmentDialog() {

        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setTitle(getString(R.string.cancel))
                .setMessage(getString(R.string.are_you_sure_you_want_to_cancel_the_trip))
                .setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    getCancellationReasons()
                }.setNegativeButton(android.R.string.no) { dialogInterface, i -> dialogInterface.dismiss() }

        val alertDialog = alertDialogBuilder.create()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                alertDialog.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        alertDialog.show()
    }


    /**
     * Fetches the "DRIVER" cancellation reasons and flattens every group's reasons into one list,
     * using reason_ar when the language is "ar". The reason dialog opens on success and on error
     * alike, so it still appears when the call fails, with an empty list then.
     */
    private fun getCancellationReasons() {
        val reasons = ArrayList<String>()

        (activity as HomeActivity).showProgress()


        // The call runs on the IO scheduler and both consumers run on the main thread, so the
        // dialog is built on the UI thread.
        WagonServices.Factory.create(WagonApplication.instance).getCancellationReasons("DRIVER")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<CancellationReasonResponse> {
                    override fun accept(t: CancellationReasonResponse?) {

                        // A null response or an empty data list skips the loop, and the dialog
                        // opens with no reasons.
                        if (!t?.data.isNullOrEmpty()) {
                            val isArabic = (SharedPreferencesHelper(activity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar")

                            for (reasonGroup: ReasonData? in t?.data!!) {
                                reasonGroup?.reasons?.let {
                                    for (reason:Reasons in it) {
                                        reasons.add(if (!isArabic) reason.reason else reason.reason_ar)
                                    }
                                }

                            }

                            (activity as HomeActivity).hideProgress()

                        }
                        showReasonDialog(reasons)


                    }

                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        showReasonDialog(reasons)
                    }
                })

    }

    /**
     * With no reasons the spinner block is hidden and a remark alone is needed. With reasons, the
     * first one is preselected and follows the spinner. The confirm button sends the reason and
     * the remark joined by "-", then closes the dialog; the answer arrives in onShipmentCancelled
     * or onShipmentCancelFailed.
     */
    private fun showReasonDialog(reasons: List<String>) {

        val dialogCancelShipment = Dialog(activity!!)
        dialogCancelShipment.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCancelShipment.setContentView(R.layout.dialog_cancellation_reason)
        dialogCancelShipment.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogCancelShipment.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val constraintLayout = dialogCancelShipment.findViewById<ConstraintLayout>(R.id.constraintLayout)
        if (reasons.isEmpty()) {
            constraintLayout.visibility = View.GONE
        } else {
            constraintLayout.visibility = View.VISIBLE
        }
        var selectedCancellationReason = ""
        if (reasons.isNotEmpty()) {
            selectedCancellationReason = reasons[0]
            dialogCancelShipment.findViewById<AppCompatSpinner>(R.id.reasonsET)
                    .adapter = SpinnerStringsAdapter(reasons, context!!)
            dialogCancelShipment.findViewById<AppCompatSpinner>(R.id.reasonsET)
                    .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedCancellationReason = reasons[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
        dialogCancelShipment.findViewById<TextView>(R.id.buttonConfirmCancellation)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Without a selected reason, an extra remark is required
                        if (selectedCancellationReason == "") {
                            if (dialogCancelShipment.findViewById<AppCompatEditText>(R.id.editTextExtraRemark).text.toString().isEmpty()) {

                                Toast.makeText(getContext(), "Please select the cancellation reason", Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                        // Example: reason "Late" with no remark sends "Late-". With no reasons and
                        // the remark "flat tyre", the text sent is "-flat tyre".
                        selectedCancellationReason = selectedCancellationReason + "-" + dialogCancelShipment.findViewById<AppCompatEditText>(R.id.editTextExtraRemark).text

                        cancelShipmentConfirmed(selectedCancellationReason)
                        dialogCancelShipment.dismiss()


                    }

                })
        dialogCancelShipment.findViewById<AppCompatTextView>(R.id.textViewCancelCancellation)
                .setOnClickListener { dialogCancelShipment.dismiss() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialogCancelShipment.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialogCancelShipment.show()

    }

    /**
     * Requires a HomeActivity host. Both onShipmentCancelled and onShipmentCancelFailed hide the
     * progress shown here.
     */
    private fun cancelShipmentConfirmed(reason: String) {

        (activity as HomeActivity).showProgress()
        mHomePresenter?.cancelShipment(mDriverRequest!!, mDriverData!!, reason)

    }

    //region map


    //region manage markers

    private fun addMarkerPickup() {
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
        markerPickup = googleMap?.addMarker(markerOptions)
    }


    private fun addMarkerDelivery() {

        // Uses the delivery icon and keeps the pin in markerDrop; the drop coordinates must be
        // non-null.
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_delivery_pin))
        markerDrop = googleMap?.addMarker(markerOptions)

    }

    //endregion


    //region drawing root
    //draw Polyline from map point to point
    private fun drawRoot(myPoint: LatLng, pickPoint: LatLng) {


        // Asks the presenter for the route between the two points; the line itself is drawn by
        // onPolyLineSuccess. A missing context or presenter is printed and the pins are still
        // added.
        try {
            val key = context!!.resources.getString(R.string.google_api_key_distance)
            mHomePresenter!!.getPolyLine(myPoint, pickPoint, key)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // From ON_GOING on both pins are added, otherwise only the pickup pin. The status
        // therefore has to be stored before this is called.
        if (TransportUtils().shipmentStatus >= Constants.Defaults.ShipmentStatus.ON_GOING) {
            addMarkerDelivery()
            addMarkerPickup()
        } else {
            addMarkerPickup()
        }

    }

    //endregion
    //endregion

    override fun onArrived(data: JsonElement?) {
        // Stores ON_ARRIVED and changes the button label to confirm pickup. The server answer
        // calls it, and so does onGoingShipments with null.
        TransportUtils().setShipmentStatus(Constants.Defaults.ShipmentStatus.ON_ARRIVED)

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.confirm_pickup)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

    }

    /**
     * Puts the arrived label back and shows the button again, so the driver can tap it once more.
     */
    override fun onArrivedFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.i_have_arrived)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

    }

    /**
     * Moves the screen to the delivery leg. It greys the pickup address, highlights the drop,
     * clears the map and redraws the vehicle, stores ON_GOING, routes from pickup to drop,
     * relabels the button and status, shows the receiver name, asks for the drop ETA and hides
     * cancel. mLastLocation must be known, because the ETA origin uses it with !!.
     */
    override fun onConfirmPickupCompleted(data: JsonElement?) {

        requireView().findViewById<TextView>(R.id.textViewFrom).setTextColor(ContextCompat.getColor(context!!, android.R.color.darker_gray))

        requireView().findViewById<AppCompatTextView>(R.id.textViewTo).setTextColor(Color.BLACK)

        requireView().findViewById<CardView>(R.id.dotTo).setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))

        googleMap!!.clear()

        markerCount = 0

        displayLocation()

        // ON_GOING is stored before drawRoot, so drawRoot adds both the drop and the pickup pins.
        TransportUtils().setShipmentStatus(Constants.Defaults.ShipmentStatus.ON_GOING)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        drawRoot(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()), LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setText(R.string.reached_caps)

        requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).setText(R.string.delivery)

        requireView().findViewById<AppCompatTextView>(R.id.textViewName).text = mDriverRequest?.receiverName

        mHomePresenter!!.getETA(
                "${mLastLocation!!.latitude},${mLastLocation!!.longitude}",
                "${mDriverRequest!!.dropLatitude},${mDriverRequest!!.dropLongitude}",
                activity!!.resources.getString(R.string.google_api_key_distance)
        )

        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE

        // The next-day button appears only when nextDayDelivery parses to 1;
        // onAcceptShipmentCompleted hides it again.
        if (mDriverRequest!!.nextDayDelivery != null && mDriverRequest!!.nextDayDelivery!!.toIntOrZero() == 1) {
            requireView().findViewById<CardView>(R.id.buttonMarkPickup).visibility = View.VISIBLE
        }

    }

    /**
     * Shows the message, the button and the cancel link again, and hides the loading bar.
     */
    override fun onConfirmFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.VISIBLE
    }

    /**
     * Shows the accepted trip. The cancel link is shown only when payableFlag is "true" in any
     * case, because any other text, or a null or empty flag, hides it. It hides the next-day
     * button, recentres, starts status tracking, stores ON_ACCEPTED, asks for the pickup ETA and
     * replays the last location. onGoingShipments calls it as the first step of every replay.
     */
    @SuppressLint("SetTextI18n")
    override fun onAcceptShipmentCompleted(data: JsonElement?) {

        (this.activity as BaseActivity).hideProgress()

        updatePickup()

        if (mDriverRequest?.payableFlag.isNullOrEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE
        } else {
            if (mDriverRequest?.payableFlag!!.toBoolean()) {
                requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.VISIBLE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE
            }
        }

        requireView().findViewById<CardView>(R.id.buttonMarkPickup).visibility = View.GONE
        if (requireView().findViewById<CardView>(R.id.buttonMyLocation) != null) {
            requireView().findViewById<CardView>(R.id.buttonMyLocation).performClick()
        }

        // ON_ACCEPTED is stored after updatePickup. The delayed updateRoute reads the status only
        // 1000 ms later, so by then it sees ON_ACCEPTED, or a later status if a replay step has
        // followed.
        mHomePresenter!!.trackShipmentStatus(mDriverRequest!!)

        TransportUtils().setShipmentStatus(Constants.Defaults.ShipmentStatus.ON_ACCEPTED)

        mHomePresenter!!.getETA(
                "${mLastLocation!!.latitude},${mLastLocation!!.longitude}",
                "${mDriverRequest!!.pickupLatitude},${mDriverRequest!!.pickupLongitude}",
                activity!!.resources.getString(R.string.google_api_key_distance)
        )

        // mLastLocation must be non-null. Replaying it can show the trip button at once when the
        // driver is already near the pickup.
        this.onLocationChanged(mLastLocation!!)
    }

    /**
     * Cash completion is handled like an OTP-free completion: the loading bar goes and the data is
     * passed on, so the message and the rating dialog follow.
     */
    override fun cashShipmentCompleted(data: JsonElement?) {
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        Log.d("eee cash", "Cash ship completed")
        onShipmentCompleted(data)
    }

    /**
     * Last step before completion. It stores ON_REACHED, labels the button completed and hides
     * cancel.
     */
    override fun onReached(data: JsonElement?) {
        TransportUtils().setShipmentStatus(Constants.Defaults.ShipmentStatus.ON_REACHED)

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.completed)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE
    }

    /**
     * Shows the message and the button again, and hides the loading bar; the status is not
     * changed.
     */
    override fun onReachFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
    }

    /**
     * Returns the screen to idle. It restores the address colours and the button label, swaps back
     * to the home layout, clears the map, recentres, clears the stored ids and status and redraws
     * the vehicle. The scheduled count is refreshed after 1000 ms and the place name is looked up.
     * Only server data (non-null) adds the message toast and the rating dialog; the cancellation
     * paths pass null and skip both.
     */
    @SuppressLint("SetTextI18n")
    override fun onShipmentCompleted(data: JsonElement?) {

        requireView().findViewById<TextView>(R.id.textViewFrom).setTextColor(Color.BLACK)

        requireView().findViewById<AppCompatTextView>(R.id.textViewTo).setTextColor(ContextCompat.getColor(context!!, android.R.color.darker_gray))

        requireView().findViewById<CardView>(R.id.dotTo).setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.dot_to))

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setText(R.string.i_have_arrived)

        hidePickupViews()

        if (googleMap != null) {
            googleMap!!.clear()
        }

        requireView().findViewById<CardView>(R.id.buttonMyLocation).performClick()

        clearShipmentDetails()

        markerCount = 0

        displayLocation()

        if (data != null) {
            var msg = data.asJsonObject.get("message").asString
            showToast(msg, activity!!)
            showCustomerRatingDialog(mDriverRequest)
        }

        // The server data must contain "message", and mDriverRequest must be set for the rating
        // dialog, before this status reset runs.
        mHomePresenter!!.cancelShipmentStatus()

        // Refresh the scheduled shipments count after a short delay
        Handler().postDelayed({ mHomePresenter!!.getScheduledShipmentsCount(mDriverData!!) }, 1000)

        requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).setText(R.string.pickup)

        GetLocationName(activity!!, requireView().findViewById(R.id.textViewTitle)).execute()

    }

    /**
     * In one transaction, removes any earlier fragment tagged "dialog", adds the transaction to
     * the back stack and shows RateCustomerFragment. CustomerRatingHomeListener is given this
     * fragment, and the request must be non-null.
     */
    private fun showCustomerRatingDialog(mDriverRequest: DriverRequest?) {
        val transaction = fragmentManager!!.beginTransaction()
        val prev = fragmentManager!!.findFragmentByTag("dialog")
        if (prev != null) {
            transaction.remove(prev)
        }
        transaction.addToBackStack(null)

        var dialogFragment = RateCustomerFragment.newInstance(mDriverRequest!!, CustomerRatingHomeListener(this))

        dialogFragment.show(transaction, "dialog")
    }

    /**
     * Shows the message, the button again and hides the loading bar, so the driver can retry.
     */
    override fun onShipmentFailed(msg: String) {
        showToast(msg, activity!!)

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
    }

    /**
     * Shows the server message, then runs the same idle reset as completion, but without the
     * rating dialog.
     */
    override fun onShipmentCancelled(data: JsonElement) {

        val message = data.asJsonObject.get("message").asString
        showToast(message, activity!!)
        onShipmentCompleted(null)
        (activity as HomeActivity).hideProgress()
    }

    override fun onShipmentCancelFailed(msg: String) {
        showToast(msg, activity!!)
        (activity as HomeActivity).hideProgress()

    }

    /**
     * Tears down the session. It stops the tracker with a broadcast, signs out through
     * ProfilePresenter, wipes all preferences and starts login in a new task with the old one
     * cleared. mDriverData is read before the preferences are cleared.
     */
    override fun notAuthorised() {
        showToast(getString(R.string.authorization_failed), activity!!)
        activity!!.sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))

        ProfilePresenter(null).onSignOut(activity!!, mDriverData!!.model_id, mDriverData!!.vehicle_id)
        SharedPreferencesHelper(activity).clearPreferences()
        val intent = Intent(activity, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

    }

    /**
     * Does nothing without dialogOTP. A match closes the dialog, hides the button, shows the
     * loading bar and sends the completion; a mismatch shows a toast. Either way the confirm
     * button is revealed again and the pin field is enabled again.
     */
    override fun onShipmentOTPCompleted(otp: Int) {

        dialogOTP?.let {
            val pinView = dialogOTP!!.findViewById<AppCompatEditText>(R.id.pinView)

            // The typed pin is compared as text with the otp sent back, so leading zeros or
            // spaces make it fail.
            if (pinView.text.toString().equals(otp.toString())) {
                dialogOTP!!.dismiss()

                hideConfirmButton()

                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarLoading)
                progressBar.visibility = View.VISIBLE

                mHomePresenter?.shipmentCompleted(mDriverRequest!!, mDriverData!!)
            } else {
                showToast(getString(R.string.invalid_otp), activity!!)
            }

            dialogOTP!!.findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).showButtonRevealAnim()
            pinView.isEnabled = true

        }
    }

    /**
     * Shows the failure toast and, when the OTP dialog exists, brings back its button and pin
     * field for another try.
     */
    override fun onShipmentOTPFailed(string: String) {
        showToast(getString(R.string.otp_failed), activity!!)
        dialogOTP?.let {
            dialogOTP!!.findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).showButtonRevealAnim()
            dialogOTP!!.findViewById<AppCompatEditText>(R.id.pinView).isEnabled = true
        }

    }

    /**
     * Calls drawRoot again with the same points, which asks the presenter once more and adds the
     * pins again.
     */
    override fun onPolyLineFailed(msg: String, start: LatLng, end: LatLng) {
        drawRoot(start, end)
    }

    /**
     * Decodes the first route's overview polyline and draws it 8 px wide in the accent colour. It
     * then fits the camera to the route and the two trip ends: pickup and drop from ON_GOING on,
     * otherwise pickup and the latest location. Padding is 20% of the screen width, for example
     * 216 px on a 1080 px screen.
     */
    override fun onPolyLineSuccess(data: JsonElement) {

        val builder = LatLngBounds.Builder()
        // A response without routes throws at get(0) outside the try, and the callback ends there.
        val path = data.asJsonObject.getAsJsonArray("routes").get(0)
            .asJsonObject.getAsJsonObject("overview_polyline").get("points").asString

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


        if (TransportUtils().getShipmentStatus() >= Constants.Defaults.ShipmentStatus.ON_GOING) {
            builder.include(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
            builder.include(LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))
        } else {
            builder.include(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
            builder.include(LatLng(Commons.getLatestLocation(activity!!)!!.latitude, Commons.getLatestLocation(activity!!)!!.longitude))

        }

        // LatLngBounds.Builder.build throws when no point was added. The two include calls above
        // always add points, even when the polyline step failed.
        val bounds = builder.build()
        val width = screenWidth(activity!!)
        val padding = (width * 0.20).toInt() // offset from edges of the map 20% of screen width
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        googleMap?.moveCamera(cu)
    }

    /**
     * Once the client connects, shows the last location and starts updates. Each of those checks
     * the permission itself, and failures are swallowed.
     */
    override fun onConnected(p0: Bundle?) {
        try {
            displayLocation()
            startLocationUpdates()
        } catch (e: Exception) {

        }
    }

    /**
     * Reconnects at once when the connection is suspended.
     */
    override fun onConnectionSuspended(p0: Int) {
        mGoogleApiClient!!.connect()
    }

    /**
     * Each fix updates mLastLocation and draws or moves the vehicle. While the loading bar is GONE
     * and the trip button is not visible, the button is revealed once CalculationByDistance to the
     * target is 15 or less. The target is the pickup during ON_ACCEPTED or ON_ARRIVED, and the
     * drop during ON_GOING or ON_REACHED.
     */
    override fun onLocationChanged(location: Location?) {

        mLastLocation = location
        displayLocation()

        if (requireView().findViewById<ProgressBar>(R.id.progressBarLoading) != null) {

            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarLoading)
            if (progressBar.visibility == View.GONE) {

                if (location != null) {
                    try {
                        val shipmentStatus = TransportUtils().getShipmentStatus()
                        Log.i("eee shpSTs", shipmentStatus.toString())
                        if (shipmentStatus == Constants.Defaults.ShipmentStatus.ON_ACCEPTED || shipmentStatus == Constants.Defaults.ShipmentStatus.ON_ARRIVED) {
                            val confirm = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm)

                            // A visible button returns early, so the reveal animation does not
                            // restart on every fix.
                            if (confirm.visibility == View.VISIBLE) {
                                return
                            }

                            val start = LatLng(location.latitude, location.longitude)

                            val pickup =
                                LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble())

                            // For the pickup, nextDayDelivery 2 reveals the button at any
                            // distance. A null nextDayDelivery throws at the !!, and the catch
                            // below prints it.
                            if (CalculationByDistance(start, pickup) <= 15 || mDriverRequest?.nextDayDelivery!!.toIntOrZero() == 2) {
                                showConfirmButton()
                            }

                        } else if (shipmentStatus == Constants.Defaults.ShipmentStatus.ON_GOING || shipmentStatus == Constants.Defaults.ShipmentStatus.ON_REACHED) {
                            val confirm = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm)

                            if (confirm.visibility == View.VISIBLE) {
                                return
                            }

                            val start = LatLng(location.latitude, location.longitude)

                            val drop =
                                LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble())

                            if (CalculationByDistance(start, drop) <= 15) {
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

    /**
     * Reveals the trip button with a 200 ms circular reveal from its centre, then shows the arrow
     * when the animation ends. For example, a 300x100 button gives cx 150, cy 50 and a final
     * radius of 150. Before Lollipop both appear at once, and every exception is swallowed.
     */
    private fun showConfirmButton() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // get the center for the clipping circle
                val cx = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).measuredWidth / 2
                val cy = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).measuredHeight / 2

                // get the final radius for the clipping circle
                val finalRadius = Math.max(requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).width, requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).height) / 2
                // Android native animator
                val anim: Animator = ViewAnimationUtils.createCircularReveal(
                    requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm),
                    cx,
                    cy,
                    0f,
                    finalRadius.toFloat()
                )
                anim.duration = 200
                requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).visibility = View.VISIBLE
                // make the view visible and start the animation

                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            requireView().findViewById<ImageView>(R.id.imageViewRightArrow).visibility = View.VISIBLE
                        } catch (e: Exception) {
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
                anim.start()
            } else {
                // no circular reveal before Lollipop
                requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageViewRightArrow).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Hides the arrow at once, then shrinks the button over 200 ms from half its width to 0. When
     * the animation ends it is made INVISIBLE, so it keeps its space in the layout. During those
     * 200 ms it is still VISIBLE, so onLocationChanged still treats it as shown.
     */
    fun hideConfirmButton() {
        try {
            requireView().findViewById<ImageView>(R.id.imageViewRightArrow).visibility = View.INVISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // get the center for the clipping circle
                val cx = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).measuredWidth / 2
                val cy = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).measuredHeight / 2

                // get the initial radius for the clipping circle
                val initialRadius = requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).width / 2


                // Android native animator
                val anim: Animator = ViewAnimationUtils.createCircularReveal(
                    requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm),
                    cx,
                    cy,
                    initialRadius.toFloat(),
                    0f
                )
                anim.duration = 200
                // make the view invisible when the animation is done
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).visibility = View.INVISIBLE
                        } catch (e: Exception) {
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
                anim.start()
            } else {
                // no circular reveal before Lollipop
                requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The IHomeView progress hooks do nothing here; progress is shown through the host
     * BaseActivity or through the loading bar.
     */
    override fun showProgress() {

    }
    override fun hideProgress() {

    }

    /**
     * A failed connection only leaves location updates off; no message is shown.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    override fun onInfoWindowClick(marker: Marker?) {
    }


    /**
     * Customer cancellation: shows a toast, then runs the idle reset without the rating dialog.
     */
    override fun shipmentStatusCancelledByUser() {
        getString(R.string.shipment_has_been_cancelled_by_user).showToast(activity!!)
        onShipmentCompleted(null)
    }
    /**
     * Unlike the open and ongoing badges, a zero count here uses GONE, so the badge takes no space
     * in the layout.
     */
    override fun scheduledShipmentsCountCompleted(count: Int	) {
        try {
            if (count > 0) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.textViewScheduled)?.text = "" + count
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled)?.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Needs the fragment attached, because of the !!.
     */
    override fun getInstanceContext(): Context {
        return context!!
    }
    /**
     * Each known code runs again the action that asked for the permission; only a non-empty
     * grantResults is checked. REQUEST_LOCATION always runs checkMyLocationPermission, even when
     * displayLocation or startLocationUpdates made the request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_CALL && grantResults.isNotEmpty()) {
            callToCustomer()
        } else if (requestCode == Constants.REQUEST_LOCATION && grantResults.isNotEmpty()) {
            checkMyLocationPermission()
        } else if (requestCode == Constants.MY_CAMERA_REQUEST_CODE && grantResults.isNotEmpty()) {
            openQrCodeScanner()
        } else if (requestCode == Constants.REQUEST_CALL_VERIFY_ITEM_COUNT && grantResults.isNotEmpty()) {
            // The sender's number gets a leading "+" when it is 8 characters or fewer or lacks
            // one. For example, "123456789" becomes "+123456789", while "+123456789" is dialled as
            // is. A null sender phone throws at the !!.
            val number = if (mDriverRequest?.senderPhone?.length!! <= 8 || !mDriverRequest?.senderPhone!!.startsWith("+")) {
                "+"+(mDriverRequest?.senderPhone ?: "")
            } else {
                mDriverRequest?.senderPhone ?: ""
            }
            val uri = Uri.parse("tel:$number")
            val intent = Intent(Intent.ACTION_CALL, uri)
            startActivity(intent)
        }
    }

    /**
     * Turns from start toward end the shorter way and returns the angle reached at the fraction,
     * within [0, 360) for inputs in that range. Example: start 350 and end 10 normalise to 20,
     * which is clockwise; fraction 0.5 gives (10 + 350 + 360) % 360 = 0.
     */
    private fun computeRotation(fraction: Float, start: Float, end: Float): Float {
        val normalizeEnd = end - start // rotate start to 0
        val normalizedEndAbs = (normalizeEnd + 360) % 360

        // A normalised difference above 180 means turning anticlockwise. For example, start 10 and
        // end 350 give 340, so the rotation becomes -20.
        val direction = (if (normalizedEndAbs > 180) -1 else 1).toFloat() // -1 = anticlockwise, 1 = clockwise
        val rotation: Float = if (direction > 0) {
            normalizedEndAbs
        } else {
            normalizedEndAbs - 360
        }

        return (rotation * fraction + start + 360) % 360
    }
    /**
     * Reverse-geocodes the shared mLastLocation with the US locale off the main thread and writes
     * the best name into the title. It tries the street (thoroughfare), then the sub-locality,
     * then the locality. No result, a null location or a geocoder error gives null, which clears
     * the title.
     */
    class GetLocationName(var context: Context, var textViewTitle: TextView) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            val geocoder = Geocoder(context, Locale.US)
            return try {
                val address = geocoder.getFromLocation(mLastLocation!!.latitude, mLastLocation!!.longitude, 1)
                // An empty result list throws at address[0], and the catch returns null.
                var addressString: String? = address[0].thoroughfare?.toString()
                addressString = if (addressString == null) {
                    address[0].subLocality?.toString()
                } else {
                    addressString

                }
                addressString = if (addressString == null) {
                    address[0].locality
                } else {
                    addressString

                }
                addressString
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }


        }

        override fun onPreExecute() {
            super.onPreExecute()

        }


        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so the Handler created here posts the next
            // lookup there. Each chain keeps its own context and TextView.
            textViewTitle.text = result
            // look the place name up again in 5 seconds while the driver is idle
            Handler().postDelayed({
                if (TransportUtils().currentStatus == Constants.Defaults.DriverStates.ON_IDLE)
                    GetLocationName(context, textViewTitle).execute()
            }, 5000L
            )
        }
    }
}
