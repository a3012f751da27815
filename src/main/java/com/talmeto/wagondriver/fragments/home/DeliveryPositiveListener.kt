/*
 * Confirms reaching the delivery point by dismissing the dialog and reporting it through the
 * presenter. It then hides the confirm button and shows the loading spinner.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar

import com.talmeto.wagondriver.R

class DeliveryPositiveListener(private val parent: ShipmentActionClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // When the presenter is null, the call and its !! checks on the request and driver data
        // are skipped.
        parent.fragment.mHomePresenter?.reachedDelivery(
            parent.fragment.mDriverRequest!!,
            parent.fragment.mDriverData!!
        )
        parent.fragment.hideConfirmButton()
        parent.fragment.requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
    }
}
