/*
 * Drives the driver app's home screen under Robolectric through its trip jobs: the home counts and
 * the online switch, the incoming-request accept screen, the status walk from acceptance to the
 * customer rating, cash collection, next-day marking, and cancellation by either side. Every test
 * calls open() first, then steers the backend through BackendStandIn and reads results back from
 * views, toasts, TransportUtils and the Firebase database. The helpers chain in a fixed order:
 * request() waits for home to start the accept screen, answer() runs that screen and returns its
 * result to home, and accept() waits for status 2 before the trip steps begin. Waits go through
 * Harness.waitFor, which takes a label naming the state being waited for.
 */
package com.talmeto.wagondriver.jobs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.android.material.tabs.TabLayout
import com.talmeto.gmsstandin.ShadowGoogleMap
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.accept.AcceptDialogActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.fragments.home.OpenRequestsTimerTask
import com.talmeto.wagondriver.fragments.rate_customer.RateCustomerFragment
import com.talmeto.wagondriver.services.TrackerService
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    /**
     * Set by open() and read by the helpers; the rating test reassigns it after recreate so later
     * checks reach the new activity.
     */
    private lateinit var home: HomeActivity
    /**
     * The first HomeFragment in home's fragment manager; v, text and map read through it, so
     * open() must run before them.
     */
    private lateinit var f: HomeFragment

    /**
     * Nullable so that tearDown skips closing the screen when a test fails before open() builds
     * it.
     */
    private var screen: ActivityController<HomeActivity>? = null

    @Before fun setUp() = Harness.setUp()

    /** The home screen is closed, so its fragment's database listeners find no host in later tests. */
    @After fun tearDown() {
        // Runs pause, stop and destroy in lifecycle order on the controller, which recreate() also
        // returns, so it closes whichever activity is current.
        screen?.pause()?.stop()?.destroy()
        Harness.tearDown()
    }

    private fun open() {
        Harness.signIn()
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // when it is looked up below.
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = screen!!.get()
        // under Robolectric a screen has a LocationManager of its own: it gets the device's fix too
        val gps = Harness.app.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER)
        // Copies the application-wide last GPS fix onto the activity's shadow LocationManager, so
        // a location asked of home is not null.
        shadowOf(home.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        f = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        // The map arrives asynchronously; the map helper and the marker checks need googleMap to
        // be set first.
        Harness.waitFor("map") { f.googleMap != null }
    }

    /**
     * Searches the fragment's view rather than the activity's, and requireView throws if the
     * fragment has no view yet.
     */
    private fun <T : View> v(id: Int): T = f.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * A new TransportUtils on each call reads the stored status fresh: 2 after acceptance, 4 after
     * pickup, 0 after a reset.
     */
    private fun status() = TransportUtils().getShipmentStatus()
    /**
     * The shadow records the drawn polylines and the marker whose info window is showing.
     */
    private fun map(): ShadowGoogleMap = Shadow.extract(f.googleMap)
    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, so the accept
     * screen's 60 s timeout fires without a real wait.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * The latest dialog must be an AlertDialog; the idle afterwards lets its click handler's work
     * finish before the next step.
     */
    private fun yes() { (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Harness.idle() }
    private fun tap(id: Int = R.id.buttonConfirm) { v<View>(id).performClick(); Harness.idle() }

    /**
     * Single read: the listener stores the snapshot value and Harness.idle lets it run before
     * returning; a missing node, or a cancelled read, gives null.
     */
    private fun node(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        Harness.idle()
        return value
    }

    /** The customer app books [id]: the request reaches this driver's vehicle and home opens the accept screen. */
    private fun request(id: String): Intent {
        // Writes the request for id to this driver; home reacts by starting AcceptDialogActivity,
        // which nextStarted reports as an intent that has not yet been launched.
        BackendStandIn.putRequestToDriver(id)
        var next: Intent? = null
        Harness.waitFor("accept screen") { next = Harness.nextStarted(home); next != null }
        // The returned intent is the one answer() launches, so it carries the request into the
        // accept screen.
        assertEquals(AcceptDialogActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    private fun answer(request: Intent, button: Int): AcceptDialogActivity {
        val accept = Harness.launch(AcceptDialogActivity::class.java, request)
        accept.findViewById<View>(button).performClick()
        // Passes the accept screen's result code back to home against the same request intent,
        // which is how home learns the answer; the data is null.
        shadowOf(home).receiveResult(request, shadowOf(accept).resultCode, null)
        return accept
    }

    private fun accept(id: String) {
        answer(request(id), R.id.buttonAcceptNow)
        // accept() returns only once home has taken the trip, which the wait label calls the trip
        // to pickup.
        Harness.waitFor("trip to pickup") { status() == 2 }
        // the 12 s poll would replay the trip from the server in the middle of the walk
        HomeFragment.timer.cancel()
    }

    /**
     * A single trip step: tap confirm, confirm the alert, then wait for the stored status, e.g.
     * step(3) moves status 2 to 3.
     */
    private fun step(to: Int) { tap(); yes(); Harness.waitFor("status $to") { status() == to } }

    /**
     * Pickup cannot use step(): after the alert, a second dialog shows the item count, and its
     * verify button is what moves the status to 4.
     */
    private fun startTrip() {
        tap(); yes()
        // dialog() may be null, or an older dialog, until the count dialog is up, hence the
        // null-safe lookup.
        Harness.waitFor("item count") { dialog()?.findViewById<View>(R.id.textViewItemCount) != null }
        dialog().findViewById<View>(R.id.buttonVerify).performClick()
        Harness.waitFor("pickup confirmed") { status() == 4 }
    }

    /**
     * The state after a trip ends: no current shipment id, status 0, and the toolbar, which is
     * hidden during a trip, visible again.
     */
    private fun assertReset() {
        assertEquals("", TransportUtils().getCurrentShipemtnID())
        assertEquals(0, status())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.toolbar).visibility)
    }

    /** Job 7: home shows the open, ongoing and scheduled counts and refreshes them on its timer. */
    @Test
    fun homeShowsRequestCountsAndRefreshesThem() {
        open()
        val tabs = home.findViewById<TabLayout>(R.id.tabLayoutHome)
        // The tab labels are checked in order, so adding or reordering tabs fails this line.
        assertEquals(listOf("Home", "Earnings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // 1001 and 1002 open today near the driver, 1004 on the way, 1003 tomorrow
        Harness.waitFor("counts") {
            text(R.id.textViewOpenRequestsCount) == "2" && text(R.id.textViewOnGoingCount) == "1" && text(R.id.textViewScheduled) == "1"
        }
        BackendStandIn.cancelByCustomer("1001")
        // Runs a poll now instead of waiting on the timer; with 1001 cancelled, the open count
        // drops from 2 to 1.
        HomeFragment.timer.schedule(OpenRequestsTimerTask(f), 0)
        Harness.waitFor("refreshed open count") { text(R.id.textViewOpenRequestsCount) == "1" }
        // the page's view made anew (the screen turned) stops the polling of the one before
        val polling = HomeFragment.timer
        screen!!.recreate()
        // assertThrows shows that the timer held before the recreate no longer accepts tasks.
        assertThrows(IllegalStateException::class.java) { polling.schedule(OpenRequestsTimerTask(f), 0) }
    }

    /** Job 7: the switch reports availability, stores it and stops or starts location tracking. */
    @Test
    fun onlineSwitchTogglesTracking() {
        open()
        val app = shadowOf(Harness.app)
        // nextStartedService removes the start made on opening, so the check at the end sees only
        // the start made by going online again.
        assertEquals(TrackerService::class.java.name, app.nextStartedService.component!!.className)
        val switch = home.findViewById<SwitchCompat>(R.id.switchOnlineStatus)
        // The first click takes the driver offline; the toast, the stored flag and a stop
        // broadcast to the tracker confirm it.
        switch.performClick()
        Harness.waitFor("offline") { Harness.lastToast() == "You are offline now" }
        assertTrue(!TransportUtils().getOnlineStatus())
        assertTrue(app.broadcastIntents.any { it.action == Constants.TRACKER_ACTION_STOP })
        // offline, open requests are not counted
        HomeFragment.timer.schedule(OpenRequestsTimerTask(f), 0)
        Harness.waitFor("no open requests") { text(R.id.textViewOpenRequestsCount) == "0" }
        // Offline, the open-requests block is INVISIBLE rather than GONE, so it keeps its layout
        // space.
        assertEquals(View.INVISIBLE, v<View>(R.id.layoutOpenRequests).visibility)
        switch.performClick()
        Harness.waitFor("online") { Harness.lastToast() == "You are online now" }
        assertTrue(TransportUtils().getOnlineStatus())
        assertEquals(TrackerService::class.java.name, app.nextStartedService.component!!.className)
    }

    /** Job 8: a request opens the ringing accept screen; accepting starts the trip on home. */
    @Test
    fun incomingRequestAcceptedStartsTrip() {
        open()
        // A sticky battery level of 15 is what makes the accept screen ask for a charger in the
        // toast checked below.
        Harness.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15))
        val request = request("1001")
        val accept = answer(request, R.id.buttonAcceptNow)
        assertEquals(home.getString(R.string.plugin_charger_and_accept), Harness.lastToast())
        assertTrue(shadowOf(accept.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(Activity.RESULT_OK, shadowOf(accept).resultCode)
        Harness.waitFor("trip to pickup") { status() == 2 }
        assertEquals("1001", text(R.id.textViewBookingId))
        assertEquals(View.GONE, home.findViewById<View>(R.id.toolbar).visibility)
        // Acceptance moves the request out of the driver's request node into driver_shipments
        // under the same id.
        assertEquals(null, node("shipments/driver/11/1001"))
        assertTrue(node("shipments/driver_shipments/11/1001") != null)
    }

    /** Job 8: a rejected or timed-out request goes back through the cloud function, which removes it. */
    @Test
    fun rejectedOrTimedOutRequestIsCancelled() {
        open()
        val rejected = answer(request("1001"), R.id.buttonRejectNow)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rejected).resultCode)
        // Removal happens after the result is handled, so it is waited for rather than asserted at
        // once.
        Harness.waitFor("request removed") { node("shipments/driver/11/1001") == null }
        val request = request("1002")
        val accept = Harness.launch(AcceptDialogActivity::class.java, request)
        // 1002 shows the pick-and-pay notice and one extra helper, unlike 1001.
        assertEquals(View.VISIBLE, accept.findViewById<View>(R.id.textViewPickAndPay).visibility)
        assertEquals(accept.getString(R.string.extra_help) + " : 1", accept.findViewById<TextView>(R.id.textViewExtraHelp).text.toString())
        // With no button pressed, 60 s of looper time finish the accept screen, and its result is
        // then handed back just as for a reject.
        later(60000)
        assertTrue(accept.isFinishing)
        shadowOf(home).receiveResult(request, shadowOf(accept).resultCode, null)
        Harness.waitFor("request removed") { node("shipments/driver/11/1002") == null }
        // After a timeout the driver is left in the ON_IDLE state.
        assertEquals(Constants.Defaults.DriverStates.ON_IDLE, TransportUtils().getCurrentStatus())
    }

    /** Job 9: arrived, start trip, reached, completed, then the customer is rated; routes, markers and ETA on the map. */
    @Test
    fun tripWalksToCompletionAndRating() {
        open()
        accept("1001")
        later(1000)
        // One polyline to the pickup and an ETA must both be present before the pickup marker is
        // checked.
        Harness.waitFor("route to pickup") { map().polylines.size == 1 && f.eta != null }
        assertEquals(LatLng(29.3697, 47.9783), f.markerPickup!!.position)
        step(3)
        assertEquals(home.getString(R.string.confirm_pickup), text(R.id.buttonConfirm))
        startTrip()
        // The item count dialog is still the latest dialog after verify, so its text can be read
        // here.
        assertEquals("2 boxes", dialog().findViewById<TextView>(R.id.textViewItemCount).text.toString())
        // The pickup route is replaced, not added to: still one polyline, now with the drop
        // marker's info window showing.
        Harness.waitFor("route to drop") { map().polylines.size == 1 && map().infoWindowMarker == f.markerDrop }
        assertEquals(LatLng(29.3339, 48.0761), f.markerDrop!!.position)
        // The ETA shown to the driver is also written under the customer's copy of the shipment.
        assertEquals(f.eta, node("shipments/customer/501/1001/eta"))
        assertEquals(home.getString(R.string.reached_caps), text(R.id.buttonConfirm))
        assertEquals(View.GONE, v<View>(R.id.buttonMarkPickup).visibility)
        step(5)
        assertEquals(home.getString(R.string.completed), text(R.id.buttonConfirm))
        tap()
        var rate: RateCustomerFragment? = null
        // Tapping Completed ends the trip and adds RateCustomerFragment under the tag "dialog";
        // its view appears asynchronously.
        Harness.waitFor("rating") { rate = home.supportFragmentManager.findFragmentByTag("dialog") as RateCustomerFragment?; rate?.view != null }
        assertEquals("Shipment completed successfully", Harness.lastToast())
        assertReset()
        home = screen!!.recreate().get() // turned while the rating dialog is up
        val page = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        // After the recreate the rating dialog is found again under the same tag.
        Harness.waitFor("rating again") { rate = home.supportFragmentManager.findFragmentByTag("dialog") as RateCustomerFragment?; rate?.view != null }
        rate!!.requireView().findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rate!!.requireView().findViewById<View>(R.id.buttonRateNow).performClick()
        Harness.waitFor("rated") { Harness.lastToast() == "Thank you for rating the customer" }
        later(500)
        // Half a second after the rating is sent, the HomeFragment from before the recreate is no
        // longer among the fragments.
        assertTrue(home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().none { it === page })
    }

    /** Job 9: a cash shipment waits for the customer's payment before pickup and ends with cash collection. */
    @Test
    fun cashTripNeedsPaymentAndCollectsCash() {
        open()
        accept("1002")
        step(3)
        tap(); yes()
        // Pickup is refused while the customer has not paid, and the status stays at 3.
        Harness.waitFor("unpaid") { Harness.lastToast() == "Customer has not paid for the shipment." }
        assertEquals(3, status())
        // A payment value of 2 on 1002 lets the pickup go through, as it does in
        // nextDayDeliveryMark.
        BackendStandIn.setCustomerPayment("1002", 2)
        startTrip()
        step(5)
        tap()
        // On a cash shipment, tapping Completed opens an invoice dialog instead of the rating.
        assertEquals("INV-1002", dialog().findViewById<TextView>(R.id.invoiceNumber).text.toString())
        Harness.backendDown()
        dialog().findViewById<View>(R.id.buttonVerify).performClick()
        // A hidden progress bar and retryOnGoing at 0 together mark the point where the collection
        // stops retrying.
        Harness.waitFor("failed collection") { v<View>(R.id.progressBarLoading).visibility == View.GONE && HomeFragment.retryOnGoing == 0 }
        assertTrue(Harness.lastToast()!!.startsWith("Failed to connect"))
        BackendStandIn.start()
        // With the backend back, tapping Completed again reopens the invoice dialog, and verifying
        // then succeeds.
        tap()
        dialog().findViewById<View>(R.id.buttonVerify).performClick()
        var rate: RateCustomerFragment? = null
        Harness.waitFor("rating") { rate = home.supportFragmentManager.findFragmentByTag("dialog") as RateCustomerFragment?; rate?.view != null }
        assertEquals("Shipment completed successfully", Harness.lastToast())
        assertReset()
        // closed while its rating is still under way, the dialog takes the request and its progress along
        synchronized(BackendStandIn) { // the backend holds its answer until the dialog is gone
            rate!!.requireView().findViewById<RatingBar>(R.id.ratingBar).rating = 5f
            rate!!.requireView().findViewById<View>(R.id.buttonRateNow).performClick()
            // The rating request is still pending, so home shows as busy.
            assertTrue(Harness.busy(home))
            rate!!.requireView().findViewById<View>(R.id.imageViewClose).performClick()
            later(1000)
        }
        // Real time, outside the lock, for the backend's held answer to come back before the
        // looper runs again.
        Thread.sleep(500)
        later(1000)
        assertTrue(!Harness.busy(home))
    }

    /** Job 9: a next-day shipment can be marked after pickup, which ends the trip on screen. */
    @Test
    fun nextDayDeliveryMark() {
        open()
        BackendStandIn.setCustomerPayment("1002", 2)
        accept("1002")
        step(3)
        startTrip()
        // The mark-pickup button is available once pickup is confirmed, and it also ends the trip
        // on screen.
        tap(R.id.buttonMarkPickup); yes()
        // The database stores next_day_delivery as the string "2", not a number.
        Harness.waitFor("marked") { node("shipments/driver_shipments/11/1002/next_day_delivery") == "2" }
        Harness.waitFor("reset") { status() == 0 }
        assertReset()
    }

    /** Job 9: no other request is shown during a trip; the customer's cancellation (status 7) resets the trip screen. */
    @Test
    fun customerCancellationResetsScreen() {
        open()
        accept("1001")
        BackendStandIn.putRequestToDriver("1002")
        Harness.waitFor("request node") { node("shipments/driver/11/1002") != null }
        // The request node exists, yet home starts no accept screen while a trip is running.
        assertEquals(null, Harness.nextStarted(home))
        BackendStandIn.cancelByCustomer("1001")
        Harness.waitFor("cancelled") { Harness.lastToast() == home.getString(R.string.shipment_has_been_cancelled_by_user) }
        assertReset()
    }

    /** Job 10: the driver cancels with a reason from the API list and a remark; the trip ends. */
    @Test
    fun driverCancelsWithReason() {
        open()
        accept("1001")
        tap(R.id.textViewCancel); yes()
        Harness.waitFor("reasons") { dialog()?.findViewById<View>(R.id.reasonsET) != null }
        val reasons = dialog().findViewById<Spinner>(R.id.reasonsET)
        // The reasons come from the API list, four entries in all.
        assertEquals(4, reasons.adapter.count)
        // The reason at position 1 is joined to the remark with a hyphen, giving the stored value
        // "Customer not reachable-gate closed".
        reasons.setSelection(1)
        Harness.idle()
        dialog().findViewById<EditText>(R.id.editTextExtraRemark).setText("gate closed")
        dialog().findViewById<View>(R.id.buttonConfirmCancellation).performClick()
        Harness.waitFor("cancelled") { Harness.lastToast() == "Shipment cancelled" }
        assertEquals("Customer not reachable-gate closed", node("shipments/customer/501/1001/cancelation_reason"))
        assertReset()
    }
}
