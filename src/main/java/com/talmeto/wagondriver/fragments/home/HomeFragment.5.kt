package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.activity.bookingdetail.BookingDetailsActivity
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.activity.profile.ProfileActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.fragments.report_issue.ReportPresenter
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeFragment : BaseFragment(), OnMapReadyCallback, LocationListener,
    IHomeView, GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, PickupView, IReportView {

    private var mDriverData: DriverData? = null
    private var mDriverRequest: DriverRequest? = null
    private var dialogReport: Dialog? = null
    private var resultUri: String = ""

    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.textViewName)
            .text = mDriverRequest?.senderName
        // mDriverData must be set before initViews runs; the !! throws otherwise. mDriverRequest
        // is read with ?. throughout, so the rest of the screen tolerates a null request.
        Picasso.get().load(mDriverData!!.image)
            .placeholder(R.drawable.dummy_user)
            .error(R.drawable.dummy_user)
            .into(requireView().findViewById<RoundedImageView>(R.id.imageViewProPicPickup))
        Picasso.get().load(R.drawable.dummy_user)
            .placeholder(R.drawable.dummy_user)
            .error(R.drawable.dummy_user)
            .into(requireView().findViewById<RoundedImageView>(R.id.imageViewUserProPic))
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
        // Payment UI is only refreshed when a request exists; otherwise it keeps its layout
        // defaults.
        mDriverRequest?.let { updatePaymentStatusUI(it) }
        requireView().findViewById<AppCompatTextView>(R.id.textViewCall)
            .setOnClickListener(
                CallClickListener(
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
                // Below status 4 the route targets the pickup point, otherwise the drop point;
                // both branches build the same maps URL shape "lat,lng(label)".
                if (TransportUtils().shipmentStatus < 4) {
                    val intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "http://maps.google.com/maps?daddr=" +
                                        mDriverRequest?.pickupLatitude + "," + mDriverRequest?.pickupLongitude + "(" + mDriverRequest?.pickupAddress + ")"
                            )
                        )
                    // Setting the class name forces the Maps app instead of letting the system
                    // offer a chooser for the http URL.
                    intent.setClassName(
                        "com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity"
                    )
                    // The intent is pinned to the Maps package, so resolveActivity returns null
                    // when that app is absent and nothing starts; the catch only covers a failure
                    // at launch time.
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

    private fun updatePickupCompleted() {
        // The progress indicator is hidden only in the success path shown here.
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
                // onShipmentCompleted(null). The comparison inside the try has no effect on that
                // outcome.
                if (jsonObject.asJsonObject.get("status").asString != "2") {
                    try {
                        jsonObject.asJsonObject.get("status").asString == "0"
                    } catch (ignored: Exception) {
                    }
                    onShipmentCompleted(null)
                }
            }, PickupErrorConsumer)
    }

    private fun askUpdatePickup() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.confirm))
            .setMessage("Are you sure want to mark this shipment for next day delivery?")
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                updatePickupCompleted()
            }
            .setNegativeButton(android.R.string.no, NoClickListener)

        val alertDialog: AlertDialog = builder.create()
        // The Arabic setting flips the dialog to right-to-left; layoutDirection exists only from
        // API 17, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            SharedPreferencesHelper(requireActivity()).getString(
                Constants.SharedPrefs.LANGUAGE,
                "en"
            ) == "ar"
        ) {
            // Applied after create() and before show(), when the window and decor view exist.
            alertDialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        alertDialog.show()
    }

    private fun reportAnIssue() {
        // A detached fragment yields a null activity here, and the !! on the next line then
        // throws.
        dialogReport = activity?.let { Dialog(it) }
        dialogReport!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogReport!!.setContentView(R.layout.fragment_report_issue_dialog)
        // Size and background are set after setContentView so the window already holds the layout;
        // the transparent background lets the layout's own shape show through.
        dialogReport!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogReport!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogReport!!.findViewById<ImageView>(R.id.imageViewReportImage)
            .setOnClickListener {
                // The crop result is delivered to the host activity's onActivityResult, not to
                // this fragment, because start receives requireActivity().
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(requireActivity())
            }
        dialogReport!!.findViewById<AppCompatTextView>(R.id.buttonReport)
            .setOnClickListener {
                // Both the issue type and the description must be non-empty; the image path in
                // resultUri is optional and may still be empty.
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
                    // This presenter reports back through this fragment as IReportView, which is
                    // expected to close the dialog and hide the progress shown just above.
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
        // The popup anchors to the issue type field so the choices appear under it; choosing one
        // writes its title into that field.
        val popupMenu = PopupMenu(
            requireActivity(),
            dialogReport!!.findViewById(R.id.editTextIssueType)
        )
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.menu_report_issue_type, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            dialogReport!!.findViewById<AppCompatEditText>(R.id.editTextIssueType)
                .setText(item.title)
            // Returning true marks the click as handled.
            true
        }
        dialogReport!!.findViewById<AppCompatEditText>(R.id.editTextIssueType)
            .setOnClickListener(IssueTypeClickListener(popupMenu))
        // Uses the same language rule as the pickup confirmation dialog, so both dialogs follow
        // the chosen layout direction.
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
}
