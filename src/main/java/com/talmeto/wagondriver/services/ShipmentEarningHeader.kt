package com.talmeto.wagondriver.services

import com.brandongogetap.stickyheaders.exposed.StickyHeader

/**
 * The day header above the earnings of that day; it carries only the earning's date.
 */
class ShipmentEarningHeader(earning: ShipmentEarning) :
    ShipmentEarning(shipmentDate = earning.shipmentDate), StickyHeader
