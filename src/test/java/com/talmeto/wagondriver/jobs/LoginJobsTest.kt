/*
 * Robolectric tests for the first two jobs of the login screen: the splash hands over to the
 * sign-in controls, a stored driver skips straight to home, missing location permissions are
 * requested before sign-in, and a typed number opens the OTP screen. Each test launches
 * LoginActivity through Harness and then advances the main looper past the splash delay. The
 * screen that would open next is read back as a started intent with Harness.nextStarted and is
 * never run.
 */
package com.talmeto.wagondriver.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.otp.OtpVerificationActivity
import com.talmeto.wagondriver.utils.DateTimeManagement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Every test begins with Harness.setUp and ends with Harness.tearDown, and each builds its own
     * activity.
     */
    @Before fun setUp() = Harness.setUp()
    @After fun tearDown() = Harness.tearDown()

    /**
     * The main looper is paused, so delayed callbacks run only when simulated time moves; two
     * seconds is enough to pass the splash delay and run what it posted.
     */
    private fun splash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Job 1: the splash gives way to the sign-in controls; the server clock offset is loaded. */
    @Test
    fun startShowsSignInAndLoadsServerClock() {
        // The offset is reset to zero because the wait below ends as soon as it becomes nonzero. A
        // value left over from another test would end that wait at once and bypass the load being
        // tested.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        DateTimeManagement.difference = 0
        val login = Harness.launch(LoginActivity::class.java)
        // Before the looper moves, the sign-in layout is still hidden; only the splash delay
        // reveals it.
        assertEquals(View.GONE, login.findViewById<View>(R.id.layoutSignIn).visibility)
        splash()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layoutSignIn).visibility)
        // With no stored driver, the screen starts nothing and stays on sign-in.
        assertNull(Harness.nextStarted(login))
        // the stand-in keeps Kuwait time, three hours ahead of this device
        Harness.waitFor("server time") { DateTimeManagement.difference != 0L }
        // The offset is in milliseconds and is compared in seconds with a 2-second tolerance. For
        // example, 10,801,000 ms becomes 10801.0 s, which is within 2 of the expected 10800.
        assertEquals(3 * 3600.0, DateTimeManagement.difference / 1000.0, 2.0)
    }

    /** Job 1: a stored driver goes straight home. */
    @Test
    fun storedDriverGoesHome() {
        // The driver is stored before launch so that the screen finds it when the splash ends.
        Harness.signIn()
        val login = Harness.launch(LoginActivity::class.java)
        splash()
        assertEquals(HomeActivity::class.java.name, Harness.nextStarted(login)!!.component!!.className)
    }

    /** Job 1: a phone that allows the camera but not location is asked for the permissions before sign-in shows. */
    @Test
    fun missingLocationPermissionIsAskedFirst() {
        // Only the two location permissions are denied. The request happens during launch, before
        // the splash has run.
        shadowOf(Harness.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val login = Harness.launch(LoginActivity::class.java)
        val asked = shadowOf(login).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        splash()
        // Even after the splash time has passed, sign-in stays hidden while the permission answer
        // is outstanding.
        assertEquals(View.GONE, login.findViewById<View>(R.id.layoutSignIn).visibility)
        // Every requested permission is answered with DENIED, using an array the same size as the
        // request. The next assertion shows that sign-in still appears after a refusal.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        splash()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layoutSignIn).visibility)
    }

    /** Job 2: a number opens the OTP screen with it; an empty one is refused. */
    @Test
    fun mobileNumberOpensOtpScreen() {
        val login = Harness.launch(LoginActivity::class.java)
        splash()
        // With the phone field empty, the click only shows a toast.
        login.findViewById<View>(R.id.buttonSignIn).performClick()
        assertEquals(login.getString(R.string.enter_registered_mobile_number), Harness.lastToast())
        assertNull(Harness.nextStarted(login))

        login.findViewById<android.widget.EditText>(R.id.editTextPhone).setText(Harness.YOUSEF)
        login.findViewById<View>(R.id.buttonSignIn).performClick()
        var next: android.content.Intent? = null
        // The OTP screen starts only after an asynchronous step, so the test polls instead of
        // checking once.
        Harness.waitFor("OTP screen") { next = Harness.nextStarted(login); next != null }
        assertEquals(OtpVerificationActivity::class.java.name, next!!.component!!.className)
        assertEquals(Harness.YOUSEF, next!!.getStringExtra("PHONE"))
        // The backend holds a 4-character code for this number, which shows that the sign-in
        // request reached it.
        assertTrue(com.talmeto.stubs.server.BackendStandIn.lastOtp(Harness.YOUSEF)!!.length == 4)
    }
}
