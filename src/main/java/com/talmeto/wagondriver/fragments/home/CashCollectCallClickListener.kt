/*
 * Handles the call button of the sender-phone dialog shown by CashCollectClickListener. It closes
 * the dialog, then either asks the fragment for the phone-call permission or dials the sender of
 * the fragment's current driver request. It reaches the fragment through the listener that built
 * the dialog.
 */
package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat
import com.talmeto.wagondriver.utils.Constants

class CashCollectCallClickListener(private val listener: CashCollectClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        // Without the permission, no call is made on this click; the grant result comes back to
        // the fragment under this request code.
        if (ContextCompat.checkSelfPermission(listener.fragment.activity!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            listener.fragment.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), Constants.REQUEST_CALL_VERIFY_ITEM_COUNT)
        } else {
            // A plus is added unless the number already starts with one and is over eight
            // characters, e.g. "971501234567" is dialled as "+971501234567".
            val number = if (listener.fragment.mDriverRequest?.senderPhone!!.length > 8 && listener.fragment.mDriverRequest?.senderPhone!!.startsWith("+"))
                listener.fragment.mDriverRequest?.senderPhone
            else
                "+" + listener.fragment.mDriverRequest?.senderPhone
            val intent = Intent(
                Intent.ACTION_CALL,
                Uri.parse("tel:$number")
            )
            listener.fragment.startActivity(intent)
        }
    }

}
