/*
 * Stateless handler for the delivery dialog that just dismisses it.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface

object DeliveryCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
