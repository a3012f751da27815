/*
 * Click handler that closes the given dialog, which must be non-null by click time.
 */
package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.view.View

class ReasonDialogDismissListener(private val dialog: Dialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog!!.dismiss()
    }
}
