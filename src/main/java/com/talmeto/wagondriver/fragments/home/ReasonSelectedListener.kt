/*
 * Writes the cancellation reason picked in a spinner into a shared reference that the caller reads
 * later.
 */
package com.talmeto.wagondriver.fragments.home

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

class ReasonSelectedListener(private val selectedCancellationReason: Ref.ObjectRef<String?>, private val reasons: List<String>) :
    AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is the placeholder entry
        if (position != 0)
            // The list is indexed by spinner position, so it must follow the adapter's order.
            // Picking the placeholder, or nothing, keeps the previous value.
            selectedCancellationReason.element = reasons[position]
    }

}
