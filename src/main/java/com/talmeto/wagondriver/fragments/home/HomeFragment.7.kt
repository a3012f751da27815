package com.talmeto.wagondriver.fragments.home

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.rate_customer.RateCustomerFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toInt0
import com.talmeto.wagondriver.utils.TransportUtils

class HomeFragment : BaseFragment(), OnMapReadyCallback, LocationListener, IHomeView, GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PickupView, IReportView {

    private var googleMap: GoogleMap? = null

    var mDriverData: DriverData? = null
    private var mDriverRequest: DriverRequest? = null

    var mHomePresenter: HomePresenter? = null

    private var markerCount = 0

    companion object {
        /**
         * Kept in the companion object, so the last location outlives a single fragment instance
         * and is shared by all of them.
         */
        private var mLastLocation: Location? = null
    }

    override fun onArrived(data: JsonElement?) {
        // Status values move 2 (accepted), 3 (arrived), 4 (picked up), 5 (reached); the confirm
        // button text changes with each step.
        TransportUtils().setShipmentStatus(3)

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.confirm_pickup)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

    }

    override fun onArrivedFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        // On failure the button returns to its arrival label so the driver can retry the same
        // step.
        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.i_have_arrived)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

    }

    override fun onConfirmPickupCompleted(data: JsonElement?) {

        requireView().findViewById<TextView>(R.id.textViewFrom).setTextColor(ContextCompat.getColor(context!!, android.R.color.darker_gray))

        requireView().findViewById<AppCompatTextView>(R.id.textViewTo).setTextColor(Color.BLACK)

        requireView().findViewById<CardView>(R.id.dotTo).setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))

        // Markers from the pickup leg are removed, and markerCount is reset with them so the count
        // starts from zero for the delivery leg.
        googleMap!!.clear()

        markerCount = 0

        displayLocation()

        TransportUtils().setShipmentStatus(4)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        // Switches the route from pickup to drop-off; the map was cleared just above, so only this
        // route and the markers redrawn by displayLocation remain.
        drawRoot(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()), LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setText(R.string.reached_caps)

        requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).setText(R.string.delivery)

        requireView().findViewById<AppCompatTextView>(R.id.textViewName).text = mDriverRequest?.receiverName

        // The ETA now targets the drop-off point, measured from the last known driver location;
        // mLastLocation must already be set or this throws.
        mHomePresenter!!.getETA(
                "${mLastLocation!!.latitude},${mLastLocation!!.longitude}",
                "${mDriverRequest!!.dropLatitude},${mDriverRequest!!.dropLongitude}",
                activity!!.resources.getString(R.string.google_api_key_distance)
        )

        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE

        // The mark-pickup button is shown only when nextDayDelivery parses to 1; a null value
        // leaves its visibility as it was.
        if (mDriverRequest!!.nextDayDelivery != null && mDriverRequest!!.nextDayDelivery!!.toInt0() == 1) {
            requireView().findViewById<CardView>(R.id.buttonMarkPickup).visibility = View.VISIBLE
        }

    }

    override fun onConfirmFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        // Cancel is shown again because the pickup did not go through.
        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    override fun onAcceptShipmentCompleted(data: JsonElement?) {

        (this.activity as BaseActivity).hideProgress()

        updatePickup()

        // An empty or null payableFlag hides cancel; otherwise cancel is visible only when the
        // flag reads "true" (case-insensitive), so any other text hides it.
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

        // Tracking starts after the view is updated for pickup, and before the status is set to 2
        // and the ETA to the pickup point is requested.
        mHomePresenter!!.trackShipmentStatus(mDriverRequest!!)

        TransportUtils().setShipmentStatus(2)

        mHomePresenter!!.getETA(
                "${mLastLocation!!.latitude},${mLastLocation!!.longitude}",
                "${mDriverRequest!!.pickupLatitude},${mDriverRequest!!.pickupLongitude}",
                activity!!.resources.getString(R.string.google_api_key_distance)
        )

        // Re-feeds the stored location so the map and route refresh at once instead of waiting for
        // the next location update.
        this.onLocationChanged(mLastLocation!!)
    }

    /**
     * Cash completion hides the loader first, then runs the shared completion path with the same
     * data.
     */
    override fun cashShipmentCompleted(data: JsonElement?) {
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        Log.d("eee cash", "Cash ship completed")
        onShipmentCompleted(data)
    }

    override fun onReached(data: JsonElement?) {
        TransportUtils().setShipmentStatus(5)

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).text = getString(R.string.completed)

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE

        showConfirmButton()

        // Once the drop-off is reached the shipment can no longer be cancelled.
        requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).visibility = View.GONE
    }

    override fun onReachFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun onShipmentCompleted(data: JsonElement?) {

        requireView().findViewById<TextView>(R.id.textViewFrom).setTextColor(Color.BLACK)

        requireView().findViewById<AppCompatTextView>(R.id.textViewTo).setTextColor(ContextCompat.getColor(context!!, android.R.color.darker_gray))

        requireView().findViewById<CardView>(R.id.dotTo).setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.dot_to))

        requireView().findViewById<AppCompatTextView>(R.id.buttonConfirm).setText(R.string.i_have_arrived)

        // Order matters here: the map is cleared, the view is recentred and shipment details are
        // cleared before markers are redrawn for the idle state.
        hidePickupViews()

        if (googleMap != null) {
            googleMap!!.clear()
        }

        requireView().findViewById<CardView>(R.id.buttonMyLocation).performClick()

        clearShipmentDetails()

        markerCount = 0

        displayLocation()

        // A null result, as passed on some completion paths, skips both the server message toast
        // and the rating dialog.
        if (data != null) {
            var msg = data.asJsonObject.get("message").asString
            showToast(msg, activity!!)
            showCustomerRatingDialog(mDriverRequest)
        }

        // The scheduled count is fetched one second after tracking is cancelled; the callback
        // dereferences mHomePresenter and mDriverData only when it runs.
        mHomePresenter!!.cancelShipmentStatus()

        // Refresh the scheduled shipments count after a short delay
        Handler().postDelayed({ mHomePresenter!!.getScheduledShipmentsCount(mDriverData!!) }, 1000)

        requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).setText(R.string.pickup)

        val context = activity!!
        context.let {
            val txtView = requireView().findViewById<AppCompatTextView>(R.id.textViewTitle) as TextView
            GetLocationName(it, txtView).execute()
        }

    }

    /**
     * Any existing dialog tagged "dialog" is removed in the same transaction, so at most one
     * rating dialog is shown, and back-navigation can undo it.
     */
    private fun showCustomerRatingDialog(mDriverRequest: DriverRequest?) {
        val fm = fragmentManager!!.beginTransaction()
        val prev = fragmentManager!!.findFragmentByTag("dialog")
        if (prev != null) {
            fm.remove(prev)
        }
        fm.addToBackStack(null)

        var dialogFragment = RateCustomerFragment.newInstance(mDriverRequest!!, HomeListenerAdapter(this))

        dialogFragment.show(fm, "dialog")
    }

    override fun onShipmentFailed(msg: String) {
        showToast(msg, activity!!)

        showConfirmButton()

        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
    }

}
