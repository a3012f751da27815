package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.FirebaseDatabase
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast

// This part of HomeFragment holds the driver's pickup, cash collection and
// QR scan flow, plus the count displays.
// Members of the class used here, declared in other parts:
//   companion object (isRatingDialogOpened, retryOnGoing)
//   private fun hidePickupViews()
//   private fun displayLocation()
//   private fun showConfirmButton()
//   internal fun hideConfirmButton()
class HomeFragment : BaseFragment(), OnMapReadyCallback, LocationListener,
    IHomeView, GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, PickupView, IReportView {

    /**
     * Null until the map callback delivers it; every use goes through ?. so calls made before then
     * do nothing to the map.
     */
    private var googleMap: GoogleMap? = null
    var mDriverData: DriverData? = null
    var mDriverRequest: DriverRequest? = null
    var mHomePresenter: HomePresenter? = null

    private var markerCount: Int = 0

    override fun onGoingFailed(msg: String) {
        // Once the retry counter has run out, reset the map and the stored shipment state
        if (retryOnGoing == 0 && !isRatingDialogOpened) {
            // Raising the counter above zero means this reset block runs at most once until
            // retryOnGoing is set back to 0.
            retryOnGoing += 1
            hidePickupViews()
            googleMap?.clear()
            clearShipmentDetails()
            // Restarts marker numbering along with the cleared map.
            markerCount = 0
            displayLocation()
            mHomePresenter!!.cancelShipmentStatus()
        }
        // Runs on every failure, whether or not the reset ran; throws if mDriverData or its
        // vehicle_id is null.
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

    override fun onFailed(msg: String) {
        if (activity != null) {
            showToast(msg, activity!!)
        }
        (activity as BaseActivity?)?.hideProgress()
    }

    var openCOUNT = 0
    override fun openRequestCount(count: Int) {
        // requireView() throws when the fragment has no view, so a count arriving after the view
        // is gone is dropped.
        try {
            // Building a string matters: setText with a bare Int is read as a string resource ID.
            requireView().findViewById<AppCompatTextView>(R.id.textViewOpenRequestsCount).text =
                "" + count
            openCOUNT = count
            // Only exactly zero hides the badge here, unlike the ongoing count, which hides
            // anything below 1. INVISIBLE keeps the badge's layout space.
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

    var ongoingCOUNT = 0

    override fun onGoingCount(count: Int) {
        try {
            requireView().findViewById<AppCompatTextView>(R.id.textViewOnGoingCount).text =
                "" + count
            ongoingCOUNT = count
            // A zero or negative count hides the badge.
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

    override fun qrCodeSuccess() {
        // Same confirmation the verify button in the item count dialog sends.
        mHomePresenter!!.confirmPickup(mDriverRequest!!, mDriverData!!)
    }

    internal fun showCashCollectDialog() {
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        showConfirmButton()
        // With no attached activity the dialog is null and the next line throws.
        val dialog = activity?.let { Dialog(it) }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cash_collect)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.invoiceNumber).text = "${mDriverRequest?.invoiceNo}"
        dialog.findViewById<TextView>(R.id.invoiceAmount).text = "${mDriverRequest?.invoiceAmount}"
        dialog.findViewById<TextView>(R.id.invoiceDate).text = "${mDriverRequest?.invoiceDate}"
        // The confirm button is hidden and the spinner shown before the request, so the screen
        // shows the work is in progress until a result arrives.
        dialog.findViewById<TextView>(R.id.buttonVerify).setOnClickListener {
            hideConfirmButton()
            requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
            mHomePresenter!!.cashShipmentCompleted(mDriverRequest!!, mDriverData!!)
            dialog.dismiss()
        }
        // CashCollectCallListener gets this fragment, not the dialog.
        dialog.findViewById<TextView>(R.id.buttonCallDialog).setOnClickListener(CashCollectCallListener(this))
        dialog.findViewById<AppCompatTextView>(R.id.textViewCancelShipment).setOnClickListener {
            dialog.dismiss()
            // Hands cancelling to the screen's own cancel view so both paths share its handling.
            requireView().findViewById<AppCompatTextView>(R.id.textViewCancel).performClick()
        }
        // View.layoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val myPref = SharedPreferencesHelper(activity)
            // Right-to-left is applied only when the stored language is exactly "ar"; an unset
            // language falls back to "en".
            if (myPref.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        // The layout and direction are set up before showing, so the dialog opens in its final
        // form.
        dialog.show()
    }

    override fun scanQrCode() {
        requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.GONE
        showConfirmButton()
        val dialog = activity?.let { Dialog(it) }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_verify_item_count)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Starts with the value carried in the request; the database listener below may replace
        // it.
        dialog.findViewById<TextView>(R.id.textViewItemCount).text = "${mDriverRequest?.shipmentPackageName}"
        // Path is shipments/customer/<customerId>/<shipmentId>/shipment_package_name; a null ID is
        // written into the path as the text "null".
        val itemCount = FirebaseDatabase.getInstance()
                .getReference("shipments/customer/${mDriverRequest?.customerId}/${mDriverRequest?.shipmentId}/shipment_package_name")
        // addValueEventListener fires once with the current value and again on every change while
        // registered.
        itemCount.addValueEventListener(ItemCountEventListener(dialog))
        dialog.findViewById<TextView>(R.id.buttonVerify).setOnClickListener {
            // Confirms pickup directly, the same call qrCodeSuccess makes.
            mHomePresenter!!.confirmPickup(mDriverRequest!!, mDriverData!!)
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.buttonCallDialog).setOnClickListener(ScanCallListener(this))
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

}
