/*
 * Database listener that writes the watched value into the dialog's item count text each time the
 * value changes.
 */
package com.talmeto.wagondriver.fragments.home

import android.app.Dialog
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.talmeto.wagondriver.R

class ScanQrCodeListener(private val dialog: Dialog?) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            // A null value shows as the text "null". Any exception from reading or setting the
            // value is swallowed, so the previous text stays.
            dialog?.findViewById<TextView>(R.id.textViewItemCount)?.text =
                "${snapshot.getValue(String::class.java)}"
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
