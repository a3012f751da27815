/*
 * Moves the confirm button through the shipment's stages by reading the current status and
 * choosing one step. For the accepted, arrived and on-going statuses, it shows a yes/no dialog
 * whose positive listener reports arrival, starts the trip or reports delivery. For the reached
 * status, it completes the shipment, going through cash collection first when the shipment needs
 * it. Any other status, or a missing request, leaves the click with no effect.
 */
package com.talmeto.wagondriver.fragments.home

import android.os.Build
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils

class ShipmentActionClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Every stage needs the request, and the later steps dereference it with !!.
        if (fragment.mDriverRequest == null) {
            return
        }
        // Each branch calls getShipmentStatus again instead of storing the value once.
        if (TransportUtils().getShipmentStatus() == Constants.Defaults.ShipmentStatus.ON_ACCEPTED) {
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setTitle(fragment.getString(R.string.arrived))
                .setMessage(fragment.getString(R.string.are_you_sure_you_are_at_pickup_point))
                .setPositiveButton(
                    fragment.getString(R.string.yes),
                    ArrivedPositiveListener(this)
                )
                .setNegativeButton(android.R.string.no, ArrivedCancelListener)
            val alert = builder.create()
            // Like the other dialogs, the layout is mirrored only when the stored language is
            // "ar", and "en" is assumed when nothing is saved.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (SharedPreferencesHelper(fragment.activity).getString(
                        Constants.SharedPrefs.LANGUAGE,
                        "en"
                    ) == "ar"
                ) alert.window?.decorView?.layoutDirection =
                    View.LAYOUT_DIRECTION_RTL
            }
            alert.show()

        } else if (TransportUtils().getShipmentStatus() == Constants.Defaults.ShipmentStatus.ON_ARRIVED) {
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setTitle(fragment.getString(R.string.pickup))
                .setMessage(fragment.getString(R.string.are_you_sure_you_want_to_start_trip))
                .setPositiveButton(fragment.getString(R.string.yes), StartTripPositiveListener(this))
                .setNegativeButton(android.R.string.no, StartTripCancelListener)
            val alert = builder.create()
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (SharedPreferencesHelper(fragment.activity).getString(
                        Constants.SharedPrefs.LANGUAGE,
                        "en"
                    ) == "ar"
                ) alert.window?.decorView?.layoutDirection =
                    View.LAYOUT_DIRECTION_RTL
            }
            alert.show()
        } else if (TransportUtils().getShipmentStatus() == Constants.Defaults.ShipmentStatus.ON_GOING) {
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setTitle(fragment.getString(R.string.reached))
                .setMessage(fragment.getString(R.string.are_you_sure_you_are_at_delivery_point))
                .setPositiveButton(fragment.getString(R.string.yes), DeliveryPositiveListener(this))
                .setNegativeButton(android.R.string.no, DeliveryCancelListener)
            val alert = builder.create()
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (SharedPreferencesHelper(fragment.activity).getString(
                        Constants.SharedPrefs.LANGUAGE,
                        "en"
                    ) == "ar"
                ) alert.window?.decorView?.layoutDirection =
                    View.LAYOUT_DIRECTION_RTL
            }
            alert.show()
        } else if (TransportUtils().getShipmentStatus() == Constants.Defaults.ShipmentStatus.ON_REACHED) {
            // isCashShipment is compared as the string "1". Any other value, including null, takes
            // the non-cash path.
            if (fragment.mDriverRequest!!.isCashShipment == "1") {
                fragment.showCashCollectDialog()
            } else {
                // The button is hidden and the spinner shown before the presenter call, as the
                // dialog listeners do. view!! throws if the fragment has no view.
                fragment.hideConfirmButton()
                fragment.view!!.findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
                fragment.mHomePresenter?.shipmentCompleted(fragment.mDriverRequest!!, fragment.mDriverData!!)
            }
        }

    }
}
