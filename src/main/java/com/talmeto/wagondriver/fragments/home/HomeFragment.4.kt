package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.tabs.TabLayout
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast

class HomeFragment : BaseFragment(),
    OnMapReadyCallback,
    LocationListener,
    IHomeView,
    GoogleMap.OnInfoWindowClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    PickupView,
    IReportView {

    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mHomePresenter: HomePresenter? = null
    private var markerCount = 0
    private var googleMap: GoogleMap? = null
    private var openCOUNT = 0
    private var ongoingCOUNT = 0
    private var mDriverData: DriverData? = null
    private var mDriverRequest: DriverRequest? = null
    private var wagonMarker: Marker? = null

    /*
     *Show trip views
     * */
    private fun showViewsOnTrip() {
        activity?.let {
            val set = ConstraintSet()
            // The trip layout's constraints are cloned from R.layout.layout_pickup and applied to
            // the existing root, so views keep their state and only their positions change.
            set.clone(activity, R.layout.layout_pickup)
            val constraintLayout: ConstraintLayout = requireView().findViewById(R.id.root)
            set.applyTo(constraintLayout)

            // The counters are set again from the cached counts after the constraint change.
            openRequestCount(openCOUNT)
            onGoingCount(ongoingCOUNT)
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE

            activity?.findViewById<SwitchCompat>(R.id.switchOnlineStatus)?.visibility = View.GONE
            activity?.findViewById<TabLayout>(R.id.tabLayoutHome)?.visibility = View.GONE
        }
    }

    //Hide trip views
    private fun hidePickupViews() {
        activity?.let {
            val set = ConstraintSet()
            // The home constraints come from R.layout.fragment_home, so both layouts must share
            // the R.id.root view ids.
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
        val api = GoogleApiAvailability.getInstance()
        // A result other than SUCCESS always returns false, after either the resolution dialog or
        // a toast.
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
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()

    }

    /*Initialising Location request
    * and setting the properties*/
    protected fun createLocationRequest() {
        // An interval of 1000 ms with the same fastest interval asks for one fix per second at
        // high accuracy.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 1000
        mLocationRequest!!.fastestInterval = 1000
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = Constants.DISPLACEMENT.toFloat()
    }

    fun addMarker(googleMap: GoogleMap, lat: Double, lon: Double) {
        // markerCount is a two-state flag: 0 means no marker has been created yet, 1 means later
        // calls only animate the existing marker toward mLastLocation.
        if (markerCount == 1) {
            // This uses the shared mLastLocation, not the lat/lon arguments, and throws if
            // mLastLocation is null.
            animateMarker(mLastLocation!!, wagonMarker)
        } else if (markerCount == 0) {
            var bitmapdraw: BitmapDrawable? = null
            var width = 50
            var height = 100
            // The vehicle icon and its pixel size depend on model_id; model 2, model 3 and any
            // unknown model use a different default size, and unknown models also fall back to the
            // sedan icon.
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
            // The cast to BitmapDrawable fails if the drawable resource is a vector, so these
            // icons must stay bitmap resources.
            val bitmap = bitmapdraw.bitmap
            // Passing false as the filter keeps the scaled icon unsmoothed.
            val smallMarker = Bitmap.createScaledBitmap(bitmap, width, height, false)
            // The map is kept so that animateMarker can move the camera on later updates.
            this.googleMap = googleMap
            val latlng = LatLng(lat, lon)
            wagonMarker = googleMap.addMarker(
                MarkerOptions()
                    .position(LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .anchor(0.5f, 0.5f)
            )
            // The camera move is delayed by 200 ms rather than run at once, right after the marker
            // is added.
            Handler().postDelayed({
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14f))
            }, 200)
            // This is set before location updates start, so the first update animates the marker
            // instead of adding a second one.
            markerCount = 1
            // Location updates begin only after the first marker exists, because each update goes
            // through this method and needs wagonMarker.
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
                // The last known location can be null right after connecting; then no marker is
                // drawn until a later call.
                mLastLocation =
                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            } else {
                // The same request code 100 is used for every location permission request in this
                // class.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION

                    ), 100
                )
                // Without permission nothing else runs here, so the map stays without a marker
                // until this method is called again.
                return
            }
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


                // Updates are delivered to this fragment's onLocationChanged at about one per
                // second and only after the device moves Constants.DISPLACEMENT metres.
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this
                )
            } else {
                // Only fine location is requested here, unlike the fine-plus-coarse request in
                // displayLocation.
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    100
                )
                return
            }
        } catch (ignored: java.lang.Exception) {
        }

    }

    /*Animating the marker to the changed location*/
    fun animateMarker(destination: Location, marker: Marker?) {
        if (marker != null) {
            val startPosition = marker.position
            val endPosition = LatLng(destination.latitude, destination.longitude)

            // The start rotation is captured once so each frame blends from a fixed origin rather
            // than from the last frame.
            val startRotation = marker.rotation

            val latLngInterpolator = LatLngInterpolator.LinearFixed()

            // The fraction runs from 0 to 1 over one second, matching the one-second update
            // interval, so each move ends about when the next fix arrives.
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator.duration = 1000 // duration 1 second
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener { animation ->
                try {
                    val fraction = animation.animatedFraction
                    val newPosition =
                        latLngInterpolator.interpolate(fraction, startPosition, endPosition)
                    marker.position = newPosition
                    // Rotation turns toward the fix's bearing, so a fix without a bearing turns
                    // the marker toward 0.
                    marker.rotation =
                        computeRotation(fraction, startRotation, destination.bearing)
                } catch (ex: Exception) {
                }
            }
            valueAnimator.start()
            // The camera pans to the destination at once, while the marker is still animating
            // toward it.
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

    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                // Latitude never crosses a pole on this path, so a plain linear blend is enough.
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // Subtracting 360 with the sign of the delta wraps it into -180..180, e.g. 170
                    // to -170 gives -340, which becomes +20.
                    lngDelta -= Math.signum(lngDelta) * 360
                }
                // Longitude may leave -180..180 here (170 + 20 = 190); LatLng normalises it back
                // to -170.
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }
        }
    }

    /*Requests location permission if missing, otherwise moves the camera
  * to the latest location and shows its name*/
    private fun checkMyLocationPermission() {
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
                // A delay of 200 ms comes before the camera moves, the same delay used in
                // addMarker.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        getGoogleMap()?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                myLocation,
                                14f
                            )
                        )
                    }
                }, 200)
                // The place name is looked up in the background and written into textViewTitle.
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
                ), 100
            )

        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // The client is built elsewhere; until then it is null and onStart does nothing.
            if (mGoogleApiClient != null && !mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.connect()
            }
        } catch (ignored: java.lang.Exception) {
        }


    }

    override fun onStop() {
        super.onStop()
        try {
            // If the client was never built, the !! throws and the catch ignores it.
            if (mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.disconnect()
            }
        } catch (ignored: Exception) {
        }

    }

    private fun updateAcceptPickup() {
        (activity as BaseActivity).showProgress()
        // The !! calls throw if the request or the driver data has not been set.
        mHomePresenter!!.acceptShipment(mDriverRequest!!, mDriverData!!)
    }

    companion object {
        /**
         * The last location is held in the companion object, so it is shared by all instances and
         * outlives this fragment.
         */
        var mLastLocation: Location? = null
    }

}
