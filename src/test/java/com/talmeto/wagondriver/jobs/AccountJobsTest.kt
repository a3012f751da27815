/*
 * Robolectric tests that run the earnings tab, profile, logout, the location tracker and
 * unauthorised handling end to end against the backend that Harness starts. Each test signs in
 * through the real API, launches screens with Harness.launch, and waits with Harness.waitFor,
 * because answers arrive on IO threads. Screens do not start each other here: started() takes the
 * next intent a screen asked for, and the test launches that screen itself. Firebase nodes and the
 * backend's stored driver record are read back directly to check what the app wrote.
 */
package com.talmeto.wagondriver.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.about.AboutActivity
import com.talmeto.wagondriver.activity.eraningsdetail.EarningsDetailActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.profile.ProfileActivity
import com.talmeto.wagondriver.activity.reviews.RatingsActivity
import com.talmeto.wagondriver.activity.reviews.ReviewsAdapter
import com.talmeto.wagondriver.fragments.earnings.EarningsFragment
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.EarningResponse
import com.talmeto.wagondriver.services.TrackerService
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Every test begins with fresh backend data, granted permissions and a default location, and
     * teardown destroys every screen launched through Harness.
     */
    @Before fun setUp() = Harness.setUp()
    @After fun tearDown() = Harness.tearDown()

    /**
     * Gives an ISO date (yyyy-MM-dd) in Kuwait time; day(-1) is yesterday, the text that the first
     * earnings header shows.
     */
    private fun day(offset: Long) = LocalDate.now(ZoneId.of("Asia/Kuwait")).plusDays(offset).toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Returns the view type at each adapter position; in these lists 1 is a day header and 0 is an
     * earning row.
     */
    private fun types(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
    /**
     * The total that the earnings screen stores, or empty before any load.
     */
    private fun totalEarnings() = SharedPreferencesHelper(Harness.app).getString(Constants.SharedPrefs.TOTAL_EARNINGS, "")

    /**
     * nextStartedActivity removes each intent it returns, so any intent for another screen seen
     * while polling is dropped.
     */
    private fun started(from: Activity, type: Class<*>): Intent {
        var next: Intent? = null
        Harness.waitFor(type.simpleName) { next = Harness.nextStarted(from); next?.component?.className == type.name }
        return next!!
    }

    /** A node of the Firebase tree, read back as the app's listeners get it. */
    private fun node(path: String): Any? {
        // Filled by the single-value callback; a cancelled read leaves it null, and the wait then
        // fails on timeout.
        var got: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { got = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        Harness.waitFor(path) { got != null }
        // A missing node gives null, which the tests use to check that a node was removed.
        return got!!.value
    }

    /**
     * Returns the available node and the GeoFire node for one state, in that order; tests
     * destructure the pair or check both.
     */
    private fun paths(d: DriverData, state: String) =
        listOf("available_wagon/$state/${d.model_id}/${d.vehicle_id}", "available_wagon/_geofire/$state/${d.model_id}/${d.vehicle_id}")

    /** The backend's record of a driver, as its store holds it. */
    private fun backendDriver(id: Int): JsonObject {
        // Reads the backend's private db field by reflection, and first throws if no driver has
        // this id.
        val db = BackendStandIn::class.java.getDeclaredField("db").apply { isAccessible = true }.get(BackendStandIn) as JsonObject
        return db.getAsJsonArray("drivers").map { it.asJsonObject }.first { it["driver_id"].asInt == id }
    }

    /**
     * create runs onCreate, which requests location updates; the service object is returned so
     * tests can check isStoppedBySelf.
     */
    private fun startTracker() = Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1).get()

    /** What the list's pull-down gesture calls. */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Job 17: the Earnings tab lists by day under headers and stores the total; a pull reloads; a row opens its details. */
    @Test
    fun earningsTabListsByDayRefreshesAndOpensDetails() {
        val driver = Harness.signIn()
        val home = Harness.launch(HomeActivity::class.java)
        // Tab 1 is the Earnings tab.
        home.findViewById<TabLayout>(R.id.tabLayoutHome).getTabAt(1)!!.select()
        val list = home.findViewById<RecyclerView>(R.id.recyclerViewEarnings)
        Harness.waitFor("earnings") { list.adapter != null && list.childCount > 0 }
        // Two days: a header and two rows, then a header and one row.
        assertEquals(listOf(1, 0, 0, 1, 0), types(list))
        assertEquals(day(-1), (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())
        assertEquals("10.000", totalEarnings())

        val api = WagonServices.create(Harness.app)
        // Reaching the destination and completing shipment 1004 adds one earning for today.
        api.reachedDestination("1004", "503", driver.driver_id).blockingFirst()
        api.shipmentCompleted("1004", "503", driver.driver_id).blockingFirst()
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pull(swipe)
        // Because pull bypasses the gesture, this shows that the refresh handler turns the spinner
        // on.
        assertTrue(swipe.isRefreshing)
        // Seven items: the new day's header and row come first, followed by the earlier five.
        Harness.waitFor("refreshed earnings") { list.adapter!!.itemCount == 7 && list.childCount > 0 && !swipe.isRefreshing }
        assertEquals(listOf(1, 0, 1, 0, 0, 1, 0), types(list))
        // 10.000 plus shipment 1004's 4.800 gives 14.800.
        assertEquals("14.800", totalEarnings())

        // Position 1 is the new row under today's header.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = Harness.launch(EarningsDetailActivity::class.java, started(home, EarningsDetailActivity::class.java))
        Harness.waitFor("details") { text(detail, R.id.textViewBookingId) == "1004" }
        assertEquals("KD 4.800", text(detail, R.id.textViewEarningPrice))
        assertEquals("Salem Al-Otaibi", text(detail, R.id.textViewName))
    }

    /** Job 18: the profile shows rating, wallet and cash to collect; wagon dialog, picture preview, reviews and about. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileShowsAccountWagonPictureReviewsAndAbout() {
        Harness.signIn()
        val profile = Harness.launch(ProfileActivity::class.java)
        // Waits on the rating, which appears once the profile call answers.
        Harness.waitFor("profile") { profile.findViewById<RatingBar>(R.id.ratingBarProfile).rating == 4.5f }
        assertEquals("KD 10.000", text(profile, R.id.textViewPrice))
        assertEquals("Payment's wallet - KD 4.000", text(profile, R.id.textViewCashCollect))

        profile.findViewById<View>(R.id.buttonWagonDetails).performClick()
        val wagon = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Sedan", "Toyota Camry", "12/34567", "2023-05-14"),
            listOf(R.id.textViewWagonModel, R.id.textViewVehicleName, R.id.textViewWagonNumber, R.id.textViewWagonFromDate)
                .map { wagon.findViewById<TextView>(it).text.toString() })
        wagon.findViewById<View>(R.id.buttonOk).performClick()
        // OK closes the wagon dialog.
        assertTrue(!wagon.isShowing)

        // Picking a picture opens the cropper, and its result is fed back with the file Uri of a
        // 40x40 PNG.
        profile.findViewById<View>(R.id.imageViewPickProPic).performClick()
        val crop = started(profile, CropImageActivity::class.java)
        val picture = File.createTempFile("face", ".png").also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("CROP_IMAGE_EXTRA_URI", Uri.fromFile(picture)))
        // Native graphics decode the file, so a width of 40 shows that the picked image is
        // displayed.
        assertEquals(40, profile.findViewById<ImageView>(R.id.imageViewProPic).drawable.intrinsicWidth)

        profile.findViewById<View>(R.id.buttonRating).performClick()
        val reviews = Harness.launch(RatingsActivity::class.java, started(profile, RatingsActivity::class.java))
        val list = reviews.findViewById<RecyclerView>(R.id.recyclerViewReviews)
        Harness.waitFor("reviews") { list.adapter != null }
        assertEquals(listOf("Salem Al-Otaibi", "Khaled Al-Rashidi", "Mariam Al-Sabah"), (list.adapter as ReviewsAdapter).reviewList.map { it.customer })
        assertEquals(View.GONE, reviews.findViewById<View>(R.id.textViewNoReviews).visibility)

        profile.findViewById<View>(R.id.textViewAbout).performClick()
        val about = Harness.launch(AboutActivity::class.java, started(profile, AboutActivity::class.java))
        assertEquals(Constants.EMAIL, text(about, R.id.textViewEmail))
        about.findViewById<View>(R.id.textViewTerms).performClick()
        // Terms opens a viewer intent whose data is Constants.DOC_VIEWER_TERMS.
        val terms = Harness.nextStarted(about)!!.data!!
        assertEquals(Uri.parse(Constants.DOC_VIEWER_TERMS), terms)
        assertEquals("https", terms.scheme)
    }

    /** Logout as the driver reaches it: home, the profile menu, then confirming; returns the login screen's intent. */
    private fun logout(): Intent {
        val home = Harness.launch(HomeActivity::class.java)
        // Menu item 0 opens the profile.
        shadowOf(home).clickMenuItem(0)
        val profile = Harness.launch(ProfileActivity::class.java, started(home, ProfileActivity::class.java))
        profile.findViewById<View>(R.id.textViewLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog ends on the login screen.
        return started(profile, LoginActivity::class.java)
    }

    /** Job 18: logout tells the backend, clears the tracker's nodes, stops it, clears preferences and opens login. */
    @Test
    fun logoutCleansUpAndReturnsToLogin() {
        val driver = Harness.signIn()
        val tracker = startTracker()
        // The tracker writes nothing until it gets a fix after it starts.
        Harness.setLocation(29.33, 47.95)
        Harness.waitFor("tracker nodes") { paths(driver, "on_idle").all { node(it) != null } }
        val login = logout()
        // The login screen is started with the back stack cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The backend now records the driver as offline.
        assertEquals("0", backendDriver(driver.driver_id)["online"].asString)
        // Sign-out removed the nodes that the tracker wrote.
        paths(driver, "on_idle").forEach { assertNull(it, node(it)) }
        assertTrue(shadowOf(tracker).isStoppedBySelf)
        assertNull(TransportUtils().getDriverDetails())
    }

    /** Job 18: with no known location the driver is signed out on the phone alone, without the backend. */
    @Test
    fun logoutWithoutLocationSignsOutLocally() {
        val driver = Harness.signIn()
        val locations = Harness.app.getSystemService(LocationManager::class.java)
        // Every provider now has a null last-known location, so logout has no position to send.
        locations.allProviders.forEach { shadowOf(locations).setLastKnownLocation(it, null) }
        logout()
        // The backend record never got an online field, so no sign-out call reached it.
        assertNull(backendDriver(driver.driver_id)["online"])
        assertNull(TransportUtils().getDriverDetails())
    }

    /** Jobs 17, 18: a driver with no earnings or reviews gets their notices instead of empty lists. */
    @Test
    fun noEarningsOrReviewsShowNotices() {
        Harness.signIn(Harness.FAHAD)
        // A bare host activity carries the fragment without the home screen.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, EarningsFragment()).commitNow()
        Harness.waitFor("no earnings") { host.findViewById<View>(R.id.textViewNoEarnings).visibility == View.VISIBLE }
        // An empty history stores a zero total.
        assertEquals("0.000", totalEarnings())
        // a reload answered with no earnings data at all ends the same way
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<EarningsFragment>().first()
        val swipe = host.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The notice is hidden and the spinner is on, so the next call has to restore both.
        host.findViewById<View>(R.id.textViewNoEarnings).visibility = View.GONE
        swipe.isRefreshing = true
        // An answer whose data list is empty.
        fragment.onEarningsSuccess(Gson().fromJson("""{"status":1,"message":"","data":[]}""", EarningResponse::class.java))
        assertTrue(!swipe.isRefreshing)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.textViewNoEarnings).visibility)
        val reviews = Harness.launch(RatingsActivity::class.java)
        Harness.waitFor("no reviews") { reviews.findViewById<View>(R.id.textViewNoReviews).visibility == View.VISIBLE }
        // The reviews screen also shows a toast for the empty result.
        assertEquals("No reviews yet", Harness.lastToast())
    }

    /** Job 19: while online each fix puts the vehicle under its state's nodes; on a shipment it moves and logs; the stop broadcast ends it. */
    @Test
    fun trackerWritesNodesByStateLogsOnShipmentAndStops() {
        val driver = Harness.signIn()
        val tracker = startTracker()
        Harness.setLocation(29.30, 47.90)
        val (idle, idleGeo) = paths(driver, "on_idle")
        Harness.waitFor("idle nodes") { node(idle) != null }
        // GeoFire keeps [lat, lng] under the key l.
        assertEquals(listOf(29.30, 47.90), (node(idleGeo) as Map<*, *>)["l"])
        assertEquals(29.30, (node(idle) as Map<*, *>)["latitude"])

        // With a current shipment set, the status reads on_shipment for the next fix.
        TransportUtils().setCurrentShipmentID("1004", "503")
        Harness.setLocation(29.31, 47.91)
        // The backend stores the logged latitude as a string, so this waits for the log of the
        // on_shipment fix.
        Harness.waitFor("location log") { backendDriver(driver.driver_id)["latitude"].asString == "29.31" }
        paths(driver, "on_shipment").forEach { assertTrue(it, node(it) != null) }
        // Moving to on_shipment removed both idle nodes.
        listOf(idle, idleGeo).forEach { assertNull(it, node(it)) }

        // The app's own stop broadcast reaches the receiver once the looper idles.
        Harness.app.sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))
        Harness.idle()
        assertTrue(shadowOf(tracker).isStoppedBySelf)
    }

    /** Job 20: a stale token gets a 401 from the backend, which sends the driver back to login. */
    @Test
    fun unauthorisedSendsBackToLogin() {
        Harness.signIn()
        // Replaces the token that the backend issued.
        TransportUtils().setToken("stale")
        val reviews = Harness.launch(RatingsActivity::class.java)
        // The reviews call is answered with 401, which leads to the login screen.
        val login = started(reviews, LoginActivity::class.java)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
