// Stands in for the sticky-headers library's StickyHeaderHandler (com.brandongogetap:stickyheaders):
// the adapter hands over its items, and those that are StickyHeader get pinned.
package com.brandongogetap.stickyheaders.exposed

interface StickyHeaderHandler {
    fun getAdapterData(): List<*>?
}
