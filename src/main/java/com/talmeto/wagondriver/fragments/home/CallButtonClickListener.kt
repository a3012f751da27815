/*
 * Shows a call dialog with the current shipment's contact number and passes its confirm press to
 * CallDialogPositiveListener.
 */
package com.talmeto.wagondriver.fragments.home

import android.os.Build
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils

class CallButtonClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val status = TransportUtils().getShipmentStatus()
        // The sender is called up to and including the arrived status, and the receiver after it.
        // A missing request leaves the number null.
        val mobileNumber = if (status <= Constants.Defaults.ShipmentStatus.ON_ARRIVED) fragment.mDriverRequest?.senderPhone else fragment.mDriverRequest?.receiverPhone

        val builder = AlertDialog.Builder(fragment.activity!!)
        builder.setTitle(fragment.getString(R.string.call)).setMessage(mobileNumber)
            .setPositiveButton(fragment.getString(R.string.call), CallDialogPositiveListener(this))
        val alert = builder.create()
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The dialog is mirrored right-to-left only when the saved language is "ar", with "en"
            // used when nothing is stored. The version check guards layoutDirection.
            if (SharedPreferencesHelper(fragment.activity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") alert.window?.decorView?.layoutDirection =
                View.LAYOUT_DIRECTION_RTL
        }
        alert.show()
    }
}
