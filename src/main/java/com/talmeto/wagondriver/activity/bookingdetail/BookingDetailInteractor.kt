/*
 * Looks up a display name in the Firebase Realtime Database for each package property id, at
 * package_properties/<id>/itemPropertyName, and reports the joined names to the listener. Each
 * lookup is a single-value read, and replies are joined with newlines in the order they arrive,
 * not the order of the ids.
 */
package com.talmeto.wagondriver.activity.bookingdetail

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class BookingDetailInteractor constructor(val listener: IBookingDetailInteractorListener) :
    IBookingDetailInteractor {
    /**
     * Ids are comma-separated; for "3,7" with names A and B, the first reply appends "A\n" and
     * raises i to 1, the second sees i + 1 == 2 and sends "A\nB". A missing name is appended as
     * the text "null".
     */
    override fun geHandlingPackage(items: String) {
        var data = ""
        val itemsList = ArrayList<String>()
        if (items.contains(","))
            itemsList.addAll(items.split(","))
        else
            itemsList.add(items)
        // Counts received names; the listener is told once the last one arrives
        var i = 0

        itemsList.forEach { itemText ->
            FirebaseDatabase.getInstance()
                .getReference("package_properties")
                .child(itemText)
                .child("itemPropertyName")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        try {
                            if (i + 1 == itemsList.size) {
                                data += snapshot.getValue(String::class.java)
                                listener.onHandlingPackageCompleted(data)
                            } else
                                data += snapshot.getValue(String::class.java) + "\n"
                            i++
                        } catch (_: Exception) {
                        }
                    }

                    // Each cancelled read calls onFailed with an empty message, so this can fire
                    // once per id.
                    override fun onCancelled(error: DatabaseError) {
                        listener.onFailed("")
                    }
                })

        }
    }


}
