package com.talmeto.wagondriver.fragments.home

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast
import java.util.Locale
import java.util.Timer

class HomeFragment : BaseFragment(), OnMapReadyCallback, LocationListener, IHomeView,
    GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, PickupView, IReportView {

    private var mDriverRequest: DriverRequest? = null

    companion object {

        var mLastLocation: Location? = null

        lateinit var timer: Timer

        var isRatingDialogOpened: Boolean = false

        var retryOnGoing: Int = 2
    }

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
                // The button must be visible before the reveal starts or the animation would not
                // show.
                requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).visibility = View.VISIBLE
                // make the view visible and start the animation

                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            // The arrow appears only after the reveal ends. The try covers the
                            // fragment having lost its view meanwhile.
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
    fun hideConfirmButton() {
        try {
            // The arrow is hidden at once, before the button shrinks.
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
                            // The button is only made invisible after the shrink ends, otherwise
                            // the animation would not be seen. The try covers a view that is
                            // already gone.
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

    override fun showProgress() {

    }
    override fun hideProgress() {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    override fun onInfoWindowClick(marker: Marker?) {
    }


    override fun shipmentStatusCancelledByUser() {
        getString(R.string.shipment_has_been_cancelled_by_user).showToast(activity!!)
        // Reuses the completion path with no payload to reset the screen after a cancellation.
        onShipmentCompleted(null)
    }
    override fun scheduledShipmentsCountCompleted(count: Int	) {
        try {
            if (count > 0) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled)?.visibility = View.VISIBLE
                // The count is shown only when positive. Zero or a negative count hides the whole
                // scheduled block.
                requireView().findViewById<AppCompatTextView>(R.id.textViewScheduled)?.text = "" + count
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutScheduled)?.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
    override fun getInstanceContext(): Context {
        // Throws when the fragment is not attached to a context.
        return context ?: throw NullPointerException()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each branch only proceeds when a result came back at all, and grant or denial is not
        // checked here.
        if (requestCode == 101 && grantResults.isNotEmpty()) {
            callToCustomer()
        } else if (requestCode == 100 && grantResults.isNotEmpty()) {
            checkMyLocationPermission()
        } else if (requestCode == 103 && grantResults.isNotEmpty()) {
            openQrCodeScanner()
        } else if (requestCode == 107 && grantResults.isNotEmpty()) {
            // Numbers of 8 characters or fewer, or numbers without a leading plus, get a plus
            // prefixed before dialing. A null senderPhone throws here.
            val number = if (mDriverRequest?.senderPhone?.length!! <= 8 || !(mDriverRequest?.senderPhone?.startsWith("+") ?: throw NullPointerException())) {
                "+"+(mDriverRequest?.senderPhone ?: "")
            } else {
                mDriverRequest?.senderPhone ?: ""
            }
            val uri = Uri.parse("tel:$number")
            val intent = Intent(Intent.ACTION_CALL, uri)
            startActivity(intent)
        }
    }

    private interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        /**
         * Interpolates latitude linearly and longitude linearly along the shorter way round the
         * globe.
         */
        class LinearFixed : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // take the shorter way across the 180th meridian
                if (Math.abs(lngDelta) > 180) {
                    // For example a delta of 350 becomes -10, so the marker moves 10 degrees west
                    // rather than 350 east. The resulting longitude may fall outside -180..180.
                    lngDelta -= Math.signum(lngDelta) * 360
                }
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }

        }

    }

    /**
     * Interpolates a bearing between start and end along the shorter arc, with fraction from 0 to
     * 1.
     */
    private fun computeRotation(fraction: Float, start: Float, end: Float): Float {
        val normalizeEnd = end - start // rotate start to 0
        // Shifting by 360 before the modulo maps a negative difference into 0..360, e.g. start
        // 350, end 10 gives (-340+360)%360 = 20.
        val normalizedEndAbs = (normalizeEnd + 360) % 360

        // A normalized turn above 180 degrees is shorter going the other way, so it is taken as a
        // negative, anticlockwise turn.
        val direction = (if (normalizedEndAbs > 180) -1 else 1).toFloat() // -1 = anticlockwise, 1 = clockwise
        val rotation: Float = if (direction > 0) {
            normalizedEndAbs
        } else {
            // For example 270 becomes -90, a quarter turn anticlockwise instead of three quarters
            // clockwise.
            normalizedEndAbs - 360
        }

        // Adding 360 before the final modulo keeps the result in 0..360 when start plus a negative
        // rotation dips below zero, e.g. start 10, rotation -20, fraction 1 gives (-20+10+360)%360
        // = 350.
        return (rotation * fraction + start + 360) % 360
    }
    class GetLocationName(var context: Context, var textViewTitle: TextView) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            val geocoder = Geocoder(context, Locale.US)
            return try {
                // Throws into the catch below, returning null, when no last location is known yet.
                // An empty result list also lands in the catch.
                val address = geocoder.getFromLocation(mLastLocation?.latitude ?: throw NullPointerException(), mLastLocation?.longitude ?: throw NullPointerException(), 1)
                // Falls back from thoroughfare to subLocality to locality, taking the first
                // non-null, and may still yield null.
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
            // A failed lookup leaves the title empty because the result is null.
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
