// Stands in for the sticky-headers library's StickyHeader marker (com.brandongogetap:stickyheaders).
package com.brandongogetap.stickyheaders.exposed

interface StickyHeader
