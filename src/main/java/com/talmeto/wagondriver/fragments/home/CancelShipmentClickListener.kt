/*
 * A single stateless dialog-button handler that only closes its dialog.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface

object CancelShipmentClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
