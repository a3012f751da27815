package com.talmeto.wagondriver.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows plain strings in a spinner, such as the cancellation reasons.
 */
class SpinnerStringsAdapter(items: List<String>, context: Context) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
    init {
        // The closed spinner uses the compact item layout, and the open list uses the taller
        // dropdown rows.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
