/*
 * Confirms starting the trip by dismissing the dialog, asking the presenter whether the customer
 * has paid, and showing the loading spinner.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar

import com.talmeto.wagondriver.R

class StartTripPositiveListener(private val parent: ShipmentActionClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        parent.fragment.mHomePresenter?.checkCustomerPaidOrNot(
            parent.fragment.mDriverRequest!!,
            parent.fragment.mDriverData!!
        )
        // Unlike the arrival and delivery handlers, this one leaves the confirm button visible.
        parent.fragment.requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
    }
}
