/*
 * Click handler that shows the given popup menu each time its view is tapped.
 */
package com.talmeto.wagondriver.fragments.home

import android.view.View

import androidx.appcompat.widget.PopupMenu

class PopupMenuClickListener(private val popup: PopupMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
        popup.show()
    }
}
