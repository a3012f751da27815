package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.adapter.SpinnerStringsAdapter
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.CancellationReasonResponse
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.ReasonData
import com.talmeto.wagondriver.services.Reasons
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class HomeFragment : BaseFragment(), OnMapReadyCallback, LocationListener, IHomeView,
        GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PickupView, IReportView {


    private var dialogReport: Dialog? = null

    private var googleMap: GoogleMap? = null

    private var mDriverData: DriverData? = null

    private var mDriverRequest: DriverRequest? = null
    private var markerDrop: Marker? = null
    private var markerPickup: Marker? = null

    private var mHomePresenter: HomePresenter? = null


    override fun onCompleted(jsonElement: JsonElement) {

        (activity as BaseActivity).hideProgress()

        val data = jsonElement.asJsonObject
        // Both "message" and "status" must be present in the response. A missing key throws here.
        val message = data.get("message").asString

        showToast(message, activity!!)

        val status = data.get("status").asString
        // Only status "1" closes the report dialog. Any other status leaves it open with the
        // server message shown, so the user can retry.
        if (status == "1") {
            if (dialogReport != null) {
                if (dialogReport!!.isShowing) {
                    dialogReport!!.dismiss()

                }
            }

        }

    }


    private fun showAddressDialog(type: String, address: String?) {
        // Every call below is null-safe, so if the fragment is detached, no dialog is made and
        // nothing is shown.
        val dialogAddress = activity?.let { Dialog(it) }

        dialogAddress?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddress?.setContentView(R.layout.dialog_address)
        dialogAddress?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAddress?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        dialogAddress?.findViewById<TextView>(R.id.textViewAddressType)?.text = type
        // The address is rendered as HTML with legacy spacing, and a null address throws.
        dialogAddress?.findViewById<TextView>(R.id.textViewAddress)?.text = HtmlCompat.fromHtml(address!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
        dialogAddress?.findViewById<TextView>(R.id.buttonOk)?.setOnClickListener { dialogAddress?.dismiss() }
        // layoutDirection exists only from API 17, so RTL is forced only there, and only when the
        // saved language is "ar".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialogAddress?.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialogAddress?.show()

    }

    fun callToCustomer() {
        val status = TransportUtils().shipmentStatus
        var number: String
        // Statuses up to 3 call the sender and higher ones the receiver. The stored number has no
        // country code, so "+965" is prefixed. For example, "12345678" becomes "tel:+96512345678".
        if (status <= 3) {
            number = "+965" + mDriverRequest?.senderPhone
        } else {
            number = "+965" + mDriverRequest?.receiverPhone
        }

        // ACTION_CALL dials straight away, without the dialer, so it needs the call phone
        // permission granted at runtime.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(callIntent)
    }


    private fun showCancelShipmentDialog() {

        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setTitle(getString(R.string.cancel))
                .setMessage(getString(R.string.are_you_sure_you_want_to_cancel_the_trip))
                .setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    // The confirmation dialog closes first, then the reasons are fetched and a
                    // second dialog asks for the reason.
                    getCancellationReasons()
                }.setNegativeButton(android.R.string.no) { dialogInterface, i -> dialogInterface.dismiss() }

        val alertDialog = alertDialogBuilder.create()
        // Layout direction has to be set after create(), because the window does not exist before
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                alertDialog.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        alertDialog.show()
    }


    private fun getCancellationReasons() {
        val reasons = ArrayList<String>()

        (activity as HomeActivity).showProgress()


        WagonServices.Factory.create(WagonApplication.instance).getCancellationReasons("DRIVER")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<CancellationReasonResponse> {
                    override fun accept(t: CancellationReasonResponse?) {

                        // Progress is hidden only when data arrived. An empty response skips the
                        // hide but still shows the dialog.
                        if (!t?.data.isNullOrEmpty()) {
                            val isArabic = (SharedPreferencesHelper(activity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar")

                            for (reason: ReasonData? in t?.data!!) {
                                reason?.reasons?.let {
                                    for (reason:Reasons in it) {
                                        // Each group's reasons are flattened into one list, using
                                        // reason_ar in place of reason when the saved language is
                                        // "ar".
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
                        // On a network error the dialog still opens with an empty list, so the
                        // driver can cancel with a remark alone. The progress shown before the
                        // request is not hidden on this path.
                        showReasonDialog(reasons)
                    }
                })

    }

    private fun showReasonDialog(reasons: List<String>) {

        val dialogCancelShipment = Dialog(activity!!)
        dialogCancelShipment.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCancelShipment.setContentView(R.layout.dialog_cancellation_reason)
        dialogCancelShipment.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogCancelShipment.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val constraintLayout = dialogCancelShipment.findViewById<ConstraintLayout>(R.id.constraintLayout)
        // An empty list hides the reason picker, so the only way to confirm is by typing a remark,
        // as the check below enforces.
        if (reasons.isEmpty()) {
            constraintLayout.visibility = View.GONE
        } else {
            constraintLayout.visibility = View.VISIBLE
        }
        var selectedCancellationReason = ""
        if (reasons.isNotEmpty()) {
            // The first reason is preselected, matching the spinner's initial item, so confirming
            // without touching the spinner still sends a reason.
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
                        // The remark is always appended after a "-", even when empty, so a chosen
                        // reason with no remark is sent as "reason-". With no reasons listed but a
                        // remark, the result is "-remark".
                        selectedCancellationReason = selectedCancellationReason + "-" + dialogCancelShipment.findViewById<AppCompatEditText>(R.id.editTextExtraRemark).text

                        cancelShipmentConfirmed(selectedCancellationReason)
                        dialogCancelShipment.dismiss()


                    }

                })
        dialogCancelShipment.findViewById<AppCompatTextView>(R.id.textViewCancelCancellation)
                .setOnClickListener { dialogCancelShipment.dismiss() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The language is read again on each show, so a change applies to the next dialog.
            val shared = SharedPreferencesHelper(activity)
            if (shared.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialogCancelShipment.window?.decorView
                        ?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        dialogCancelShipment.show()

    }

    private fun cancelShipmentConfirmed(reason: String) {

        (activity as HomeActivity).showProgress()
        // Both the request and the driver data must be set before a cancel is confirmed, or this
        // throws.
        mHomePresenter?.cancelShipment(mDriverRequest!!, mDriverData!!, reason)

    }

    //region map


    //region manage markers

    private fun addMarkerPickup() {
        val markerOptions = MarkerOptions()
        // The coordinates are stored as strings and parsed here. A null or non-numeric value
        // throws.
        markerOptions.position(LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()))
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
        // addMarker gives null while the map is not ready, and markerPickup then stays null.
        markerPickup = googleMap?.addMarker(markerOptions)
    }


    private fun addMarkerDelivery() {

        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(mDriverRequest!!.dropLatitude!!.toDouble(), mDriverRequest!!.dropLongitude!!.toDouble()))
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_delivery_pin))
        markerDrop = googleMap?.addMarker(markerOptions)

    }

    //endregion


    //region drawing root
    //draw Polyline from map point to point
    private fun drawRoot(myPoint: LatLng, pickPoint: LatLng) {


        // A failure to read the key or request the route is only logged, so the markers below are
        // still added.
        try {
            val key = context!!.resources.getString(R.string.google_api_key_distance)
            mHomePresenter!!.getPolyLine(myPoint, pickPoint, key)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // From status 4 on, both the drop and pickup pins are shown. Before that, only the pickup
        // pin is shown.
        if (TransportUtils().shipmentStatus >= 4) {
            addMarkerDelivery()
            addMarkerPickup()
        } else {
            addMarkerPickup()
        }

    }

    //endregion
    //endregion


}
