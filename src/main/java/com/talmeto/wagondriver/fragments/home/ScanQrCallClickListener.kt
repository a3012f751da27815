/*
 * Handles the call button of the dialog opened by ScanQrClickListener. It first closes the dialog.
 * If the phone-call permission is missing, it asks the fragment for it; otherwise it dials the
 * current driver request's sender straight away.
 */
package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat
import com.talmeto.wagondriver.utils.Constants

class ScanQrCallClickListener(private val listener: ScanQrClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        // This uses the same request code as the cash-collect call path, so the fragment's
        // permission result cannot tell the two apart.
        if (ContextCompat.checkSelfPermission(listener.fragment.activity!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            listener.fragment.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), Constants.REQUEST_CALL_VERIFY_ITEM_COUNT)
        } else {
            // The stored number is used as-is only when it starts with "+" and is longer than
            // eight characters; otherwise "+" is prefixed, e.g. "4915123456" becomes
            // "+4915123456".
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
