/*
 * Confirms arrival at the pickup point by dismissing the dialog and reporting arrival through the
 * fragment's presenter. It then hides the confirm button and shows the loading spinner.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar

import com.talmeto.wagondriver.R

class ArrivedPositiveListener(private val parent: ShipmentActionClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // With a null presenter, the whole call is skipped, including the !! checks on the request
        // and driver data.
        parent.fragment.mHomePresenter?.arrivedForPickup(
            parent.fragment.mDriverRequest!!,
            parent.fragment.mDriverData!!
        )
        parent.fragment.hideConfirmButton()
        parent.fragment.requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
    }
}
