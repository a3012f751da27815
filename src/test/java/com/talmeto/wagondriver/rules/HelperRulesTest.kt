package com.talmeto.wagondriver.rules

import com.google.android.gms.maps.model.LatLng
import com.talmeto.wagondriver.utils.CalculationByDistance
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants.Defaults.DriverStates
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.distance
import com.talmeto.wagondriver.utils.formatPrice
import com.talmeto.wagondriver.utils.toIntOrZero
import com.talmeto.wagondriver.utils.toIntDefault
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelperRulesTest {
    /**
     * JUnit builds a new instance per test, so this is the default from before that test; the
     * tests below set Arabic, which would otherwise leak into later tests.
     */
    private val locale = Locale.getDefault()
    @After fun restoreLocale() = Locale.setDefault(locale)

    /** A trip outranks a pending request, which outranks idle; clearing falls back a step. */
    @Test
    fun shipmentOutranksPendingOutranksIdle() {
        val t = TransportUtils()
        assertEquals(DriverStates.ON_IDLE, t.getCurrentStatus())
        t.setShipmentRequestID("77")
        assertEquals(DriverStates.ON_PENDING, t.getCurrentStatus())
        t.setCurrentShipmentID("1001", "501")
        assertEquals(DriverStates.ON_SHIPMENT, t.getCurrentStatus())
        t.clearShipmentID()
        // The request ID set above is still held, so clearing the trip falls back to pending, not
        // idle.
        assertEquals(DriverStates.ON_PENDING, t.getCurrentStatus())
        t.clearShipmentRequestID()
        assertEquals(DriverStates.ON_IDLE, t.getCurrentStatus())
    }

    /** Whole points only: a cut latitude or longitude drops the last point; blank gives null. */
    @Test
    fun polylineDecodesWholePointsOnly() {
        val full = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        val points = listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453))
        assertEquals(points, Commons.decodePolyline(full))
        assertEquals(points.take(2), Commons.decodePolyline(full.dropLast(2))) // in the longitude
        assertEquals(points.take(2), Commons.decodePolyline(full.dropLast(5))) // after the latitude
        assertNull(Commons.decodePolyline("  "))
    }

    /** Prices keep the dot in any language; text that is no number stays as it is. */
    @Test
    fun priceAndNumberHelpersFallBack() {
        // Arabic is set so that a price format that followed the default locale could differ from
        // the dot form expected.
        Locale.setDefault(Locale("ar"))
        // Worked example: 2.5 gets three decimals and a "KD " prefix, giving "KD 2.500".
        assertEquals("KD 2.500", "2.5".formatPrice())
        assertEquals("n/a", "n/a".formatPrice())
        assertEquals(12, "12".toIntOrZero())
        // A decimal is not an integer: gives 0, not 1.
        assertEquals(0, "1.5".toIntOrZero())
        assertEquals(3, "3".toIntDefault(7))
        // Empty text gives the default.
        assertEquals(7, "".toIntDefault(7))
    }

    /** 0.36 degrees of latitude are 40 km, read back as a number in Arabic as in English. */
    @Test
    fun distancesAreKilometresInAnyLanguage() {
        Locale.setDefault(Locale("ar"))
        // 0.36 degrees of latitude at a radius of 6371 km is 0.36 × π/180 × 6371 ≈ 40.03 km.
        assertEquals(40.03, distance(29.3759, 47.9774, 29.7359, 47.9774).toDouble(), 0.01)
        assertEquals(40.03, CalculationByDistance(LatLng(29.3759, 47.9774), LatLng(29.7359, 47.9774)), 0.01)
    }
}
