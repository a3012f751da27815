/*
 * Shows a dialog with the customer's name and a route image from the DriverRequest in its
 * arguments, and sends the driver's star rating and comment. Tapping Rate now builds a
 * RateCustomerPresenter, and its interactor replies through onCompleted or onFailed.
 * HomeFragment.isRatingDialogOpened is set true when the dialog is made. It is set false only by
 * the close button or a successful reply, and each of those then tells the host listener and
 * dismisses the dialog. HomeActivity's progress indicator shows while a request runs.
 */
package com.talmeto.wagondriver.fragments.rate_customer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RatingBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.google.gson.JsonElement
import com.squareup.picasso.Picasso
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.home.HomeListner
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.generateRouteImageUrl
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.driverDetails

// The listener is null when the framework recreates the dialog; the host screen is told then.
class RateCustomerFragment(var homeListner: HomeListner? = null) : DialogFragment(), IRateCustomerView {

    /**
     * Filled from the DATA argument in onViewCreated and read later by the Rate now handler.
     */
    lateinit var mDriverRequest: DriverRequest
    /**
     * Null until the first Rate now tap; onDestroyView cancels the running request through it.
     */
    var presenter: RateCustomerPresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rate_customer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // DATA is the key newInstance stores the request under, and the view needs these arguments
        // to be present.
        val driverRequest: DriverRequest? = arguments!!.getParcelable("DATA")
        mDriverRequest = driverRequest!!
        // Set here as well as in newInstance, so a dialog recreated without newInstance still
        // marks itself open.
        HomeFragment.isRatingDialogOpened = true
        // The host activity must implement HomeListner for this cast to succeed.
        if (homeListner == null) homeListner = activity as HomeListner?
        requireView().findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            HomeFragment.isRatingDialogOpened = false
            homeListner?.onRatingDialogClosed()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.textViewName).text =
            mDriverRequest.customerName
        // The URL joins the polyline with the pickup and drop points written as lat,lng, so 12.9
        // and 77.6 give 12.9,77.6; with no polyline no URL is built.
        Picasso.get()
            .load(
                if (mDriverRequest.shipmentPolyline != null) generateRouteImageUrl(
                    mDriverRequest.shipmentPolyline!!, requireContext(),
                    "${mDriverRequest.pickupLatitude},${mDriverRequest.pickupLongitude}",
                    "${mDriverRequest.dropLatitude},${mDriverRequest.dropLongitude}"
                ) else null
            )
            .into(requireView().findViewById<ImageView>(R.id.imageViewRoute))

        requireView().findViewById<AppCompatTextView>(R.id.buttonRateNow).setOnClickListener {
            // Without a rating nothing is sent
            if (requireView().findViewById<RatingBar>(R.id.ratingBar).rating != 0F) {
                (activity as HomeActivity).showProgress()
                presenter = RateCustomerPresenter(this)
                // Values are read at tap time. The rating is the bar's float, such as 4.0 for four
                // stars, and shipmentId must be a decimal integer string for parseInt.
                presenter!!.rateCustomer(
                    mDriverRequest.customerId.toString(),
                    TransportUtils().driverDetails?.driver_id.toString(),
                    requireView().findViewById<RatingBar>(R.id.ratingBar).rating,
                    requireView().findViewById<AppCompatEditText>(R.id.editTextRate).text.toString(),
                    Integer.parseInt(mDriverRequest.shipmentId!!)
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, so here it is made full width with its height
        // fitting the content.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        fun newInstance(mDriverRequest: DriverRequest, homeListner: HomeListner): RateCustomerFragment {
            val fragment = RateCustomerFragment(homeListner)
            val args = Bundle()
            args.putParcelable("DATA", mDriverRequest)
            fragment.arguments = args
            HomeFragment.isRatingDialogOpened = true
            return fragment
        }
    }

    override fun onCompleted(data: JsonElement) {
        (activity as HomeActivity).hideProgress()
        // The reply must be a JSON object with message and status, and the message is shown
        // whatever the status.
        val message = data.asJsonObject.get("message").asString
        showToast(message, requireActivity())
        // Only status 1 closes the dialog; any other value, such as 0, leaves it open for another
        // try.
        if (data.asJsonObject.get("status").asString == "1") {
            HomeFragment.isRatingDialogOpened = false
            homeListner?.onRatingDialogClosed()
            dismiss()
        }
    }

    // A rating still under way when the dialog goes is dropped, and its progress with it.
    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.mRateCustomerInteractor?.disposable?.dispose()
        (activity as HomeActivity?)?.hideProgress()
    }

    /**
     * Failure leaves the dialog open and the open flag set, so the driver can retry.
     */
    override fun onFailed(string: String) {
        // The toast shows before the progress is hidden; a null message arrives as the error's name.
        showToast(string, requireActivity())
        (activity as HomeActivity).hideProgress()
    }
}
