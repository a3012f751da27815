/*
 * Displays one booking decoded from the JSON in the "DATA" extra, filling text views from the
 * resulting DriverRequest. When the booking carries package property ids, a BookingDetailPresenter
 * fetches their names, which come back through onHandlingPackageCompleted. Each of the two call
 * buttons stores its number in mPhoneToCall and shows a confirm dialog. With CALL_PHONE granted
 * the dialog dials at once; otherwise onRequestPermissionsResult dials the stored number after the
 * grant.
 */
package com.talmeto.wagondriver.activity.bookingdetail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat

import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.formatPrice
import com.talmeto.wagondriver.utils.getStatusBarHeight
import com.talmeto.wagondriver.utils.toIntOrZero
import com.talmeto.wagondriver.utils.Constants

class BookingDetailsActivity : BaseActivity(), IBookingDetailView {
    var mDriverRequest: DriverRequest? = null
    // The number of the last call button tapped, dialled once CALL_PHONE is granted.
    var mPhoneToCall: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)
        // Gson returns null for a missing extra, and the !! uses in initViews then throw, so the
        // extra must hold DriverRequest JSON.
        mDriverRequest = Gson().fromJson(intent.getStringExtra("DATA"), DriverRequest::class.java)
        initViews()
    }

    private fun initViews() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // A top margin of the status bar height places the toolbar below it; the cast requires the
        // toolbar's parent to be a ConstraintLayout.
        toolbar.layoutParams = (toolbar.layoutParams as ConstraintLayout.LayoutParams).apply {
            setMargins(
                0,
                getStatusBarHeight(this@BookingDetailsActivity),
                0,
                0
            )
        }

        // Any exception here, such as get(0) on an empty images list, hides the picture instead of
        // ending the activity.
        try {
            Picasso.get().load(mDriverRequest!!.images?.get(0))
                .into(findViewById<RoundedImageView>(R.id.imageViewPicture))
        } catch (e: Exception) {
            findViewById<RoundedImageView>(R.id.imageViewPicture).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.imageViewBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatTextView>(R.id.buttonGotIt).setOnClickListener {
            onBackPressed()
        }
        findViewById<RoundedImageView>(R.id.imageViewPicture).setOnClickListener {
            val intent = Intent(this, ImageGalleryActivity::class.java)
            // Copies every extra of this activity's intent, "DATA" included, so the gallery
            // receives the same booking JSON.
            intent.putExtras(getIntent())
            startActivity(intent)
        }
        findViewById<AppCompatTextView>(R.id.textViewBookingId).text =
            mDriverRequest?.shipmentId.toString()
        findViewById<AppCompatTextView>(R.id.textViewDeliverTo).text = mDriverRequest?.receiverName
        // Both addresses are parsed as HTML with flag 0, the legacy mode, and must be non-null or
        // the !! throws.
        findViewById<AppCompatTextView>(R.id.textViewAddress).text =
            HtmlCompat.fromHtml(mDriverRequest!!.dropAddress!!, 0)
        findViewById<AppCompatTextView>(R.id.textViewDeliverFrom).text = mDriverRequest?.senderName
        findViewById<AppCompatTextView>(R.id.textViewAddressFrom).text =
            HtmlCompat.fromHtml(mDriverRequest!!.pickupAddress!!, 0)
        findViewById<AppCompatTextView>(R.id.textViewItem).text =
            mDriverRequest?.shipmentPackageName
        findViewById<AppCompatTextView>(R.id.textViewInstructions).text =
            mDriverRequest?.shipmentPackageInstruction
        findViewById<AppCompatTextView>(R.id.textViewValue).text =
            mDriverRequest?.shipmentPackageValue?.formatPrice()

        // The extra-help text is written unless helpCount converts to 0 through toIntOrZero; a
        // zero count keeps the layout's own text.
        if (mDriverRequest?.helpCount == null || mDriverRequest?.helpCount?.toIntOrZero() != 0)
            findViewById<AppCompatTextView>(R.id.textViewExtraHelp).text =
                "${mDriverRequest?.helpCount}"

        // A non-empty id string goes to a fresh presenter whose reply fills textViewPackage.
        // Without ids both package views become INVISIBLE and keep their space, unlike the GONE
        // used in onHandlingPackageCompleted.
        if (mDriverRequest!!.shipmentPackagePropertyId.isNullOrEmpty().not()) {
            BookingDetailPresenter(this).geHandlingPackage(mDriverRequest!!.shipmentPackagePropertyId.toString())
        } else {
            findViewById<AppCompatTextView>(R.id.textViewPackageTitle).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.textViewPackage).visibility = View.INVISIBLE
        }
        findViewById<AppCompatTextView>(R.id.textViewCall).setOnClickListener {
            // The country code is prefixed to the stored number, so receiverPhone 12345678 gives
            // +96512345678, which is both shown and dialled.
            val phoneNumber = "+965${mDriverRequest?.receiverPhone}"
            mPhoneToCall = phoneNumber
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.call))
                .setMessage(phoneNumber)
                .setPositiveButton(getString(R.string.call)) { dialog, which ->
                    dialog?.dismiss()
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.CALL_PHONE
                        ) != PackageManager.PERMISSION_GRANTED
                    )
                        // REQUEST_CALL ties the permission reply to
                        // onRequestPermissionsResult, and the dialog does not dial on this path.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CALL_PHONE), Constants.REQUEST_CALL
                        )
                    else {
                        // ACTION_CALL dials without the dialer asking again and is reached only
                        // when CALL_PHONE is already granted.
                        val intent =
                            Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
                        startActivity(intent)
                    }

                }.show()
        }

        findViewById<AppCompatTextView>(R.id.textViewCallFrom).setOnClickListener {
            // Same flow as the receiver button, built from senderPhone instead.
            val phoneNumber = "+965${mDriverRequest?.senderPhone}"
            mPhoneToCall = phoneNumber
            AlertDialog.Builder(this).setTitle(getString(R.string.call)).setMessage(phoneNumber)
                .setPositiveButton(getString(R.string.call)) { dialog, which ->
                    dialog?.dismiss()
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.CALL_PHONE
                        ) != PackageManager.PERMISSION_GRANTED
                    )
                        // Shares REQUEST_CALL with the receiver call; the reply dials
                        // mPhoneToCall, the number of the button that asked.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.CALL_PHONE), Constants.REQUEST_CALL
                        )
                    else {
                        val intent =
                            Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
                        startActivity(intent)
                    }
                }.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Dials only when the first result is a grant, the number of the button that asked.
        if (requestCode == Constants.REQUEST_CALL && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Uses mPhoneToCall, set by whichever call button was tapped last before the request.
            val intent =
                Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:$mPhoneToCall")
                )
            startActivity(intent)
        }
    }

    override fun onHandlingPackageCompleted(string: String) {
        // The interactor writes a missing name as the text "null", so a lone missing name arrives
        // as exactly "null" and is handled like an empty result, removing both views with GONE.
        if (string.isNotEmpty() && string != "null")
            findViewById<AppCompatTextView>(R.id.textViewPackage).text = string
        else {
            findViewById<AppCompatTextView>(R.id.textViewPackageTitle).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.textViewPackage).visibility = View.GONE
        }
    }

    /**
     * Each cancelled package lookup arrives here with an empty message and leaves the screen
     * unchanged.
     */
    override fun onFailed(msg: String) {

    }
}
