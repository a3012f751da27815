/*
 * Shows a dialog with the sender's phone number from the fragment's current driver request. Its
 * call button is handled by CashCollectCallClickListener, which reads the fragment back through
 * this listener. The dialog is created before it is shown so that its window can be switched to
 * right-to-left first.
 */
package com.talmeto.wagondriver.fragments.home

import android.os.Build
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper

class CashCollectClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val senderPhone = fragment.mDriverRequest?.senderPhone
        val alertDialog = AlertDialog.Builder(fragment.activity!!)
            .setTitle(fragment.getString(R.string.call))
            .setMessage(senderPhone)
            .setPositiveButton(fragment.getString(R.string.call), CashCollectCallClickListener(this))
            .create()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // When the saved language is Arabic, the layout is forced right-to-left. The default
            // is "en". Setting layoutDirection needs API 17, which is why the version check is
            // there.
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
