package com.talmeto.wagondriver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.PicassoProvider
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** What the job tests share: the backend stand-in, a phone with its permissions and location, waiting. */
object Harness {
    const val YOUSEF = "50012345" // approved, with a vehicle
    const val FAHAD = "50023456" // approved, no vehicle
    const val ALI = "50034567" // approval pending

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE
        )
        // Picasso gets its context from this provider. Under Robolectric it has to be set up by
        // hand, with the app's authority.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.talmeto.wagondriver.com.squareup.picasso")
        // These match the coordinates signIn sends with the OTP.
        setLocation(29.3759, 47.9774)
    }

    private val launched = ArrayList<ActivityController<*>>()

    fun tearDown() {
        // The home screen's timer is static and outlives its activity. runCatching covers a timer
        // that was never set.
        runCatching { HomeFragment.timer.cancel() }
        // closed screens drop their fragments, so listeners they left in the database find no host later
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        // Runs the callbacks that the destroyed screens posted.
        idle()
    }

    /** The device's position, as the location providers report it. */
    fun setLocation(lat: Double, lng: Double) {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        }
        // Last-known serves one-off lookups, and simulateLocation feeds listeners that are already
        // registered.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        manager.simulateLocation(location)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the app's IO threads answer. */
    fun waitFor(what: String, done: () -> Boolean) {
        // A 15-second limit. Each pass runs the main looper, then sleeps so the IO threads can
        // answer.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Signs in through the backend as OtpVerificationActivity does on its home path. */
    fun signIn(mobile: String = YOUSEF): DriverData {
        val services = WagonServices.create(app)
        services.login("965", mobile).blockingFirst()
        val login = services.verifyOTP("965", mobile, BackendStandIn.lastOtp(mobile)!!, "29.3759", "47.9774")
            .blockingFirst().data[0]
        TransportUtils().setToken(login.api_token)
        TransportUtils().setDriverDetails(login.driver_data[0])
        return login.driver_data[0]
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { launched.add(it) }.get()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The backend stops answering: its base URL leads to a closed port until [BackendStandIn.start]. */
    fun backendDown() {
        // Port 0 takes a free port, and the socket is closed at once, so connections to it are
        // refused.
        Constants.BASE_URL = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
    }

    /** Whether the screen's progress overlay (BaseActivity.showProgress) is up. */
    fun busy(a: Activity): Boolean = a.findViewById<ViewGroup>(android.R.id.content).let { c ->
        (1 until c.childCount).any { c.getChildAt(it).visibility == View.VISIBLE }
    }
}
