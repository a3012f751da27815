/*
 * Handles the call dialog's confirm button. After dismissing, it either requests CALL_PHONE
 * permission or, if it is already granted, has the fragment place the call at once.
 */
package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import com.talmeto.wagondriver.utils.Constants

class CallDialogPositiveListener(private val parent: CallButtonClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        // activity!! throws if the fragment is no longer attached to an activity.
        if (ContextCompat.checkSelfPermission(
                parent.fragment.activity!!,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // REQUEST_CALL must match the fragment's permission result handling for the call
            // to follow a grant.
            parent.fragment.requestPermissions(
                arrayOf(Manifest.permission.CALL_PHONE),
                Constants.REQUEST_CALL
            )
        } else {
            parent.fragment.callToCustomer()
        }
    }
}
