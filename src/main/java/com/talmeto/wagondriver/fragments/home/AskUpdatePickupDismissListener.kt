/*
 * Stateless dialog button handler whose only action is dismissing the dialog.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.DialogInterface

object AskUpdatePickupDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
