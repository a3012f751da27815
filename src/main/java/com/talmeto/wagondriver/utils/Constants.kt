/*
 * Groups the app's fixed values into nested holder classes whose companion objects expose them
 * statically: numeric shipment and payment status codes, driver state strings, realtime database
 * path prefixes, shared-preference and config keys, Android request codes and service base URLs.
 * Nothing here holds behaviour, and callers read the values directly. Members declared const val
 * are compile-time constants that can be inlined into other constant expressions. The var members,
 * such as the base URLs, bucket addresses and location intervals, are mutable static state that
 * any code may reassign at runtime, so readers see whatever value was last written.
 */
package com.talmeto.wagondriver.utils

class Constants {

    class Defaults {

        /**
         * Codes 1 to 6 follow a shipment from request through completion in order, while 7 and 8
         * mark cancellation by customer or driver.
         */
        class ShipmentStatus {
            companion object {

                const val ON_REQUESTED = 1
                const val ON_ACCEPTED = 2
                const val ON_ARRIVED = 3
                const val ON_GOING = 4
                const val ON_REACHED = 5
                const val ON_COMPLETED = 6
                const val ON_CUSTOMER_CANCELLED = 7
                const val ON_DRIVER_CANCELLED = 8
            }
        }

        class DriverStates {
            companion object {
                val ON_SHIPMENT = "on_shipment"
                val ON_IDLE = "on_idle"
                val ON_PENDING = "on_pending"
            }
        }

        companion object {

            const val VEHICLE_MODE_ID = 1L
            /**
             * The explicit Long type is needed here because the bare literal 10 would otherwise be
             * inferred as Int.
             */
            val VEHICLE_REQUEST_RANGE: Long = 10
        }
    }

    class FireBasePaths {
        companion object {
            /**
             * The first two prefixes end in a slash so a key can be appended directly, as in
             * "shipments/customer/" + id; the open-requests path has no trailing slash.
             */
            const val shipments_customer: String = "shipments/customer/"
            const val driver_shipments: String = "shipments/driver_shipments/"
            const val shipments_open_requests: String = "shipments/open_requests"
        }
    }

    companion object {

        val USER_TRANSPORT_ID = "user_transport_id"
        val USER_ID = "user__id"
        val USER_TRIP_ID = "user_trip_id"
        val USER_TRANSPORT_MODEL_ID = "user_vehicle_model_id"
        val USER_PUSH_TOKEN = "user_push_token"
        val USER_SHIPMENT_REQUEST_ID = "user_driver_shipment_request_id"
        val SHIPMENT_STATUS = "shipment_status"
        val ONLINE_STATUS = "online_status"
        val TIMESTAMP = "TIMESTAMP"
        // END

        val EMAIL = "admin@fleet.example"
        val REPORT_ISSUE = "reportissue"

        /* Constants for Notifications*/
        val ONE_SIGNAL_TYPE = "2"
        @JvmField
        var TRACKER_ACTION_STOP = "stop_tracker"
        val NOTIFICATION_CHANNEL = "tracker_notification_channel"
        val TRACKER_TRANSPORT_ID = "tracker_transport_id"
        /* End */


        /* Location Properties */
        var UPDATE_INTERVAL: Long = 3000
        var FATEST_INTERVAL: Long = 3000
        var DISPLACEMENT = 10f

        /**
         * Because ENDPOINT is private and const, the document URLs below are fixed at compile
         * time, so reassigning BASE_URL later does not change them.
         */
        private const val ENDPOINT = "https://api.fleet.example/backend/public/"
        var BASE_URL = ENDPOINT
        /* Docs url */
        private const val PRIVACY_POLICY = ENDPOINT + "policy_terms/WagonPrivacyPolicy.pdf"
        private const val TERMS_URL = ENDPOINT + "policy_terms/WagonTermsConditionsEN.pdf"
        const val TERMS_URL_AR = ENDPOINT + "policy_terms/WagonTermsConditionsAR.pdf"
        /**
         * Appends the English terms PDF address to the Google Docs viewer query so the PDF is
         * shown through that viewer.
         */
        const val DOC_VIEWER_TERMS = "https://docs.google.com/gview?embedded=true&url=" + TERMS_URL
        const val DOC_VIEWER_PRIVACY = "https://docs.google.com/gview?embedded=true&url=" + PRIVACY_POLICY
        /* end */

        var BASE_URL_FIREBASE = "https://functions.fleet.example/"


        /* CONSTANTS ID */
        const val REQUEST_CALL = 101
        /**
         * Each request code is a distinct integer so the result or permission callback can tell
         * which request it answers.
         */
        const val REQUEST_LOCATION = 100
        const val REQUEST_ONGOING = 1119
        const val SCAN_CODE = 102
        const val MY_CAMERA_REQUEST_CODE = 103
        const val STORAGE_REQUEST_CODE = 104
        const val FILE_SELECT_LICENCE_CODE = 105
        const val FILE_SELECT_ID_CODE = 106
        const val REQUEST_CALL_VERIFY_ITEM_COUNT = 107
        const val REQUEST_PICKUP = 110
        const val REQUEST_PICKUP_OPEN_REQUEST = 111
        const val REQUEST_PICKUP_SCHEDULED_REQUEST = 112

        var BASE_URL_MAPS = "https://maps.googleapis.com/"
    }


    class Config {
        companion object {
            val LOCATION_INTERVAL = "location_update_interval"
            @JvmField
            var LOCATION_FASTEST_INTERVAL = "location_update_interval_fastest"
        }
    }

    class PaymentStatus {
        companion object {

            val PENDING = 1
            val PAID = 2
            val FAILED = 3
        }
    }

    class Bucket {
        companion object {

            var REGION = "https://storage.fleet.example/images/"
            var ENDPOINT = "https://storage.fleet.example/"
            /* Bucket Folder Constants*/
            const val DRIVER_FOLDER = "driverimages"
            const val REPORT_ISSUE = "reportissue"
            const val DRIVER_DOCS = "driverdocs"
            /* End */
        }
    }

    class SharedPrefs {


        companion object {
            /* SharePreferences Constants user Database */
            var TOKEN = "token"
            var DRIVER = "driver"
            var PROFILE = "profile"
            var TOTAL_EARNINGS = "total_earnings"
            var DRIVER_RATING = "driver_rating"
            val LANGUAGE = "language"
            /* End */
        }
    }
}
