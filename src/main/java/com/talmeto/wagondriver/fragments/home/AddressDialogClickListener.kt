/*
 * On click, dismisses whatever dialog the shared reference holds now; an empty reference makes the
 * click do nothing.
 */
package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

class AddressDialogClickListener(private val dialog: Ref.ObjectRef<Dialog?>) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.element?.dismiss()
    }

}
