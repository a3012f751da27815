/*
 * Stateless cancel handler for the start-trip dialog that only dismisses it.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface

object StartTripCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
