/*
 * Checks the home screen's rules under Robolectric, with Harness setting up before each test and
 * tearing down after it. Callbacks from a HomeInteractor are caught by a dynamic proxy of
 * IHomeInteractorListener and logged in order in got, so each test compares the exact sequence of
 * answers. read does a one-shot Firebase read and blocks until it answers, which lets tests copy
 * or compare stored records. The tests cover the 50 km filter on open requests, the payment and
 * code checks before pickup, sign-out on a not-authorised answer, and how earnings are grouped by
 * day.
 */
package com.talmeto.wagondriver.rules

import android.location.Location
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.open_requests.OpenRequestsActivity
import com.talmeto.wagondriver.adapter.EarningsAdapter
import com.talmeto.wagondriver.fragments.earnings.EarningsFragment
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.fragments.home.HomeInteractor
import com.talmeto.wagondriver.fragments.home.IHomeInteractorListener
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.EarningData
import com.talmeto.wagondriver.services.EarningResponse
import com.talmeto.wagondriver.services.ShipmentEarning
import com.talmeto.wagondriver.services.ShipmentEarningHeader
import com.talmeto.wagondriver.utils.TransportUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @Before fun setUp() = Harness.setUp()
    @After fun tearDown() = Harness.tearDown()

    /**
     * Each entry is the method name plus its arguments in parentheses, e.g. "openRequestCount(2)";
     * a no-argument call such as "scanQrCode" is logged bare, because a Java proxy passes null
     * arguments then.
     */
    private val got = ArrayList<String>()
    /**
     * Only the shipment and customer ids are set, matching the records at
     * shipments/customer/501/1001 that the pickup test reads.
     */
    private val shipment1001 = Gson().fromJson("""{"shipment_id":"1001","customer_id":"501"}""", DriverRequest::class.java)

    /**
     * The handler returns null for every call, which fits listener methods that return nothing.
     */
    private fun interactor() = HomeInteractor(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHomeInteractorListener::class.java)) { _, m, a ->
        got += m.name + (a?.joinToString(",", "(", ")") ?: ""); null
    } as IHomeInteractorListener)

    /**
     * value[1] is a separate arrived flag because the snapshot's value may itself be null; waitFor
     * polls it until onDataChange has run.
     */
    private fun read(path: String): Any? {
        val value = arrayOfNulls<Any>(2)
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value[0] = snapshot.value; value[1] = true }
            override fun onCancelled(error: DatabaseError) {}
        })
        Harness.waitFor(path) { value[1] != null }
        return value[0]
    }

    /** Open requests count and list only pickups within 50 km: 0.7 and 40 km in, 70 km out. */
    @Test
    fun openRequestsKeepPickupsWithin50Km() {
        // Stored request 1001 is the template: the other two copy all of its fields but the id and
        // the pickup point.
        @Suppress("UNCHECKED_CAST") val near = read("shipments/open_requests/1001") as Map<String, Any?>
        val requests = FirebaseDatabase.getInstance().getReference("shipments/open_requests")
        // Clearing the node first leaves exactly these three requests to count.
        requests.removeValue()
        requests.child("1001").setValue(near)
        // 29.7359 is 0.36 degrees north of the driver's 29.3759, about 0.36 × 111.2 = 40 km, so it
        // is inside 50 km.
        requests.child("2002").setValue(near + mapOf("shipment_id" to "2002", "pickup_latitude" to "29.7359", "pickup_longitude" to "47.9774"))
        // 30.0059 is 0.63 degrees north, about 70 km, so it is left out.
        requests.child("2003").setValue(near + mapOf("shipment_id" to "2003", "pickup_latitude" to "30.0059", "pickup_longitude" to "47.9774"))
        // The static last location must be set before counting, since distances are measured from
        // it.
        HomeFragment.mLastLocation = Location("gps").apply { latitude = 29.3759; longitude = 47.9774 }
        // One callback is expected: openRequestCount(2), for 1001 and 2002.
        interactor().getOpenRequestCount()
        Harness.waitFor("the count") { got.isNotEmpty() }
        assertEquals(listOf("openRequestCount(2)"), got)

        // The list screen must apply the same filter; its adapter is set later, hence the wait.
        val list = Harness.launch(OpenRequestsActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewRequests)
        Harness.waitFor("the list") { list.adapter != null }
        assertEquals(2, list.adapter!!.itemCount)
    }

    /** Pickup goes on only when the customer has paid (status 2) and the scanned code is the shipment's. */
    @Test
    fun pickupNeedsPaymentAndTheShipmentsCode() {
        val driver = Harness.signIn()
        // Appending "1" makes a code that cannot equal the stored one.
        val code = read("shipments/customer/501/1001/pickup_code").toString()
        val home = interactor()
        // Payment status 1 counts as unpaid, so the payment check fails with a message.
        BackendStandIn.setCustomerPayment("1001", 1)
        home.checkCustomerPaidOrNot(shipment1001, driver)
        // Waiting on the count after each step keeps the logged answers in call order.
        Harness.waitFor("unpaid") { got.size == 1 }
        home.checkQrCodeStatus(shipment1001, driver, code + "1")
        Harness.waitFor("wrong code") { got.size == 2 }
        BackendStandIn.setCustomerPayment("1001", 2)
        home.checkCustomerPaidOrNot(shipment1001, driver)
        home.checkQrCodeStatus(shipment1001, driver, code)
        // Four entries mean both paid-case calls have answered; the expected list puts scanQrCode,
        // then qrCodeSuccess, in the order of the calls.
        Harness.waitFor("paid, right code") { got.size == 4 }
        assertEquals(listOf("onConfirmFailed(Customer has not paid for the shipment.)", "onConfirmFailed(Invalid qr code)",
            "scanQrCode", "qrCodeSuccess"), got)
    }

    /** A status "2" answer (a step on a shipment that is not the driver's) signs the driver out to login. */
    @Test
    fun notAuthorisedSendsDriverToLogin() {
        Harness.signIn()
        val activity = Harness.launch(HomeActivity::class.java)
        // single() fails if the activity holds no HomeFragment or more than one.
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        home.mHomePresenter!!.arrivedForPickup(shipment1001, home.mDriverData!!)
        Harness.waitFor("login") {
            // generateSequence stops at the first null, so each poll drains the activities started
            // so far and waitFor repeats until LoginActivity is among them.
            generateSequence { Harness.nextStarted(activity) }.any { it.component?.className == LoginActivity::class.java.name }
        }
        assertEquals(activity.getString(R.string.authorization_failed), Harness.lastToast())
        // Stored driver details are cleared on sign-out.
        assertNull(TransportUtils().getDriverDetails())
    }

    /** One header a day above that day's rows (view type 1, rows 0); no rows shows the empty text. */
    @Test
    fun earningsGroupUnderOneHeaderPerDay() {
        Harness.signIn()
        val activity = Harness.launch(HomeActivity::class.java)
        val earnings = activity.supportFragmentManager.fragments.filterIsInstance<EarningsFragment>().single()
        // Waiting for the first load to end keeps its result from replacing the rows set below.
        Harness.waitFor("the first load") { !earnings.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        fun row(id: String, day: String) = ShipmentEarning(id, "$day 10:00:00", "A", "B", "1.000")
        earnings.onEarningsSuccess(EarningResponse(listOf(EarningData("4.000",
            listOf(row("1", "2024-05-03"), row("2", "2024-05-03"), row("3", "2024-05-02"), row("4", "2024-05-01"))))))
        val adapter = earnings.view!!.findViewById<RecyclerView>(R.id.recyclerViewEarnings).adapter as EarningsAdapter
        // Headers are compared by their first 10 characters, the day alone: three days give three
        // headers, each above its own rows.
        assertEquals(listOf("2024-05-03", "1", "2", "2024-05-02", "3", "2024-05-01", "4"),
            adapter.data!!.map { if (it is ShipmentEarningHeader) it.shipmentDate!!.take(10) else it!!.shipmentId })
        assertEquals(listOf(1, 0, 0, 1, 0, 1, 0), (0 until adapter.itemCount).map(adapter::getItemViewType))
        // An empty list with total "0" must show the no-earnings text.
        earnings.onEarningsSuccess(EarningResponse(listOf(EarningData("0", emptyList()))))
        assertEquals(View.VISIBLE, earnings.view!!.findViewById<View>(R.id.textViewNoEarnings).visibility)
    }
}
