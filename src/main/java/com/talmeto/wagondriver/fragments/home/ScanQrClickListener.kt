/*
 * Opens a call dialog showing the sender's phone number from the fragment's current driver
 * request. It passes itself to ScanQrCallClickListener, which uses it to reach the fragment when
 * the call button is pressed. The dialog is built first so its window can be mirrored before it
 * appears.
 */
package com.talmeto.wagondriver.fragments.home

import android.os.Build
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper

class ScanQrClickListener (val fragment: HomeFragment): View.OnClickListener {
    override fun onClick(view: View) {
        val senderPhone = fragment.mDriverRequest?.senderPhone
        val alertDialog = AlertDialog.Builder(fragment.activity!!)
            .setTitle(fragment.getString(R.string.call))
            .setMessage(senderPhone)
            .setPositiveButton(fragment.getString(R.string.call), ScanQrCallClickListener(this))
            .create()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The dialog is mirrored to right-to-left only when the stored language equals "ar"; a
            // missing setting counts as "en". The check on API 17 guards the layoutDirection call.
            if (SharedPreferencesHelper(fragment.activity).getString(
                    Constants.SharedPrefs.LANGUAGE,
                    "en"
                ) == "ar"
            ) {
                alertDialog!!.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        alertDialog.show()
    }

}
