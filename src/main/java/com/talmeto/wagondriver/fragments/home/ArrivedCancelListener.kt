/*
 * Shared button handler for the arrival dialog that only dismisses it.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface

object ArrivedCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
