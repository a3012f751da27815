/*
 * Makes scrollToPosition on this sticky-header layout manager put the target item at the top edge,
 * by delegating to scrollToPositionWithOffset with offset 0.
 */
package com.talmeto.wagondriver.utils

import android.content.Context

import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

class TopSnappedStickyLayoutManager(context: Context, headerHandler: StickyHeaderHandler) :
    StickyLayoutManager(context, headerHandler) {

    override fun scrollToPosition(position: Int) {
        super.scrollToPositionWithOffset(position, 0)
    }

}
