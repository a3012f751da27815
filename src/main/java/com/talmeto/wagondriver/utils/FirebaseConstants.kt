/*
 * Groups, as static values, the database node names used for wagons, shipment logs and entity
 * lists.
 */
package com.talmeto.wagondriver.utils

class FirebaseConstants {

    class Wagon {
        companion object {
            @JvmField
            var AVAILABLE_WAGON = "available_wagon"
            /**
             * Built once when the companion initialises, so a later change to AVAILABLE_WAGON does
             * not change this path.
             */
            val GEOFIRE = AVAILABLE_WAGON + "/_geofire"
        }
    }

    class Shipment {
        companion object {
            const val LOG = "shipment_log"
        }
    }

    class Entities {
        companion object {
            const val MODELS = "models"
            val PACKAGE_TYPES = "package_types"
        }
    }

}
