/*
 * Robolectric tests for a signed-in driver's trip work: calls and map navigation from home,
 * booking details and their gallery, issue reports, the open, ongoing and scheduled request lists,
 * and the QR scanner. setUp signs in and clears HomeFragment.mLastLocation. home() then builds
 * HomeActivity step by step, copies the app's GPS fix into the activity's own LocationManager, and
 * waits for a position and, when asked, for the resumed shipment. Screens opened for a result are
 * launched by hand, and tripFrom forwards their result to home and waits for the trip id. Failure
 * cases take the backend down with Harness.backendDown and bring it back with BackendStandIn.start
 * before retrying.
 */
package com.talmeto.wagondriver.jobs

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.bookingdetail.BookingDetailsActivity
import com.talmeto.wagondriver.activity.bookingdetail.ImageGalleryActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.on_going.OnGoingActivity
import com.talmeto.wagondriver.activity.open_requests.AcceptButtonClickListener
import com.talmeto.wagondriver.activity.open_requests.OpenRequestsActivity
import com.talmeto.wagondriver.activity.open_requests.OpenRequestsAdapter
import com.talmeto.wagondriver.activity.qrcode.EnterQrCodeManuallyFragment
import com.talmeto.wagondriver.activity.qrcode.QRCodeScannerActivity
import com.talmeto.wagondriver.activity.scheduled_requests.ScheduledRequestsActivity
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.DateTimeManagement
import com.talmeto.wagondriver.utils.TransportUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.TimeZone
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import me.dm7.barcodescanner.zxing.ZXingScannerView

/** Jobs 11-16: calls, navigation and details of a trip, issue reports, the request lists, the QR scanner. */
@RunWith(RobolectricTestRunner::class)
class RequestJobsTest {
    @Before fun setUp() {
        Harness.setUp()
        // mLastLocation is static and outlives each test; clearing it makes the wait in home()
        // depend on a fix from this test.
        HomeFragment.mLastLocation = null
        Harness.signIn()
    }

    @After fun tearDown() = Harness.tearDown()

    /**
     * The action of the intent that a runtime permission request starts, so a request appears in
     * Harness.nextStarted.
     */
    private val ASK = "android.content.pm.action.REQUEST_PERMISSIONS"

    /**
     * Returns the first attached HomeFragment and throws if there is none.
     */
    private fun frag(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()

    /** Home once the position is known; with [trip] stored as the current shipment, once it is resumed. */
    private fun home(online: Boolean = false, trip: String? = null, customer: String = ""): HomeActivity {
        // The online flag and current shipment are stored before the activity is built, so home
        // sees them as it starts.
        TransportUtils().setOnlineStatus(online)
        if (trip != null) TransportUtils().setCurrentShipmentID(trip, customer)
        // Lifecycle steps are called one by one so that located(get()) runs between create and
        // start.
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().apply { located(get()) }.start().postCreate(null).resume().visible().get()
        // With [trip], the wait also requires the fragment's loaded request to carry that shipment
        // id.
        Harness.waitFor("home") { HomeFragment.mLastLocation != null && (trip == null || frag(home).mDriverRequest?.shipmentId == trip) }
        return home
    }

    /** Each screen's context has its own LocationManager here (one system service on a phone): it gets the phone's fix. */
    private fun located(a: Activity) {
        // Copies the app context's last GPS fix into this activity's LocationManager; a missing
        // fix is copied as null.
        val fix = (Harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
        shadowOf(a.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun started(from: Activity, type: Class<*>) = Harness.nextStarted(from)!!.also { assertEquals(type.name, it.component!!.className) }
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun positive() { alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Harness.idle() }
    /**
     * Measures and lays out the view at exactly 1080x1920. Without a layout pass, RecyclerView and
     * ViewPager have no child views, and getChildAt(0) would return null.
     */
    private fun layout(v: View) = v.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The trip on home once the screen's result is handed back. */
    private fun tripFrom(home: HomeActivity, request: Intent, screen: Activity, id: String) {
        assertTrue(screen.isFinishing)
        // Delivers the finished screen's result code and intent to home under the original request
        // intent, as the system does.
        shadowOf(home).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Harness.waitFor("trip $id") { text(home, R.id.textViewBookingId) == id }
        // The toolbar is hidden while a trip is shown.
        assertEquals(View.GONE, home.findViewById<View>(R.id.toolbar).visibility)
    }

    /** Job 11: call with and without CALL_PHONE, the Maps app, the address dialogs (trip past pickup). */
    @Test
    fun tripCallsNavigatesAndShowsAddresses() {
        val home = home(trip = "1004", customer = "503")
        // The resumed shipment has stored status 4.
        assertEquals(4, TransportUtils().getShipmentStatus())
        click(home, R.id.textViewCall)
        // The confirmation dialog shows the local number; confirming it starts ACTION_CALL with
        // the country prefix added.
        assertEquals("51122334", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        positive()
        var call = Harness.nextStarted(home)!!
        assertEquals(Intent.ACTION_CALL to "tel:+96551122334", call.action to call.data.toString())

        // With CALL_PHONE denied, confirming starts a permission request instead of a call.
        // Granting it and delivering the result then places the call.
        shadowOf(Harness.app).denyPermissions(Manifest.permission.CALL_PHONE)
        click(home, R.id.textViewCall)
        positive()
        assertEquals(ASK, Harness.nextStarted(home)!!.action)
        val asked = shadowOf(home).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CALL_PHONE)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        call = Harness.nextStarted(home)!!
        assertEquals("tel:+96551122334", call.data.toString())

        // Registers the Maps activity with the package manager so that a lookup for it can
        // succeed. The VIEW intent's daddr then carries the drop coordinates followed by a label.
        shadowOf(Harness.app.packageManager).addActivityIfNotPresent(ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"))
        click(home, R.id.textViewNavigate)
        val maps = Harness.nextStarted(home)!!
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertTrue(maps.data.toString(), maps.data.toString().contains("daddr=29.2775,47.9589(Farwaniya"))

        // Tapping the pickup row opens a dialog with the address type and address.
        home.findViewById<View>(R.id.layoutFrom).performClick()
        val address = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.pickup), address.findViewById<TextView>(R.id.textViewAddressType).text.toString())
        assertEquals("Dasman, Arabian Gulf St", address.findViewById<TextView>(R.id.textViewAddress).text.toString())
    }

    /** Job 11: the trip's booking details with the package properties from Firebase, then its image gallery. */
    @Test
    fun bookingDetailsAndGallery() {
        val home = home(trip = "1004", customer = "503")
        click(home, R.id.textViewDetails)
        // An images array of two bucket URLs is added to the DATA JSON before the details screen
        // is launched directly.
        val data = Gson().fromJson(started(home, BookingDetailsActivity::class.java).getStringExtra("DATA"), JsonObject::class.java)
        val urls = listOf(Constants.Bucket.REGION + "shipments/1004-a.jpg", Constants.Bucket.REGION + "shipments/1004-b.jpg")
        data.add("images", Gson().toJsonTree(urls))
        val details = Harness.launch(BookingDetailsActivity::class.java, Intent().putExtra("DATA", data.toString()))
        // The package properties arrive asynchronously.
        Harness.waitFor("package properties") { text(details, R.id.textViewPackage) == "Keep upright" }
        assertEquals("1004", text(details, R.id.textViewBookingId))
        assertEquals("Bader Al-Shammari", text(details, R.id.textViewDeliverTo))
        assertEquals("Dasman, Arabian Gulf St", text(details, R.id.textViewAddressFrom))
        assertEquals("KD 200.000", text(details, R.id.textViewValue))

        shadowOf(Harness.app).denyPermissions(Manifest.permission.CALL_PHONE)
        click(details, R.id.textViewCallFrom)
        assertEquals("+96597765432", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        positive()
        val asked = shadowOf(details).lastRequestedPermission
        // The details screen asks with request code 101, and the result is delivered back with the
        // same code.
        assertEquals(101, asked.requestCode)
        assertEquals(ASK, Harness.nextStarted(details)!!.action)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CALL_PHONE)
        details.onRequestPermissionsResult(101, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("tel:+96597765432", Harness.nextStarted(details)!!.data.toString()) // the sender asked for

        click(details, R.id.imageViewPicture)
        val gallery = Harness.launch(ImageGalleryActivity::class.java, started(details, ImageGalleryActivity::class.java))
        // The pager is laid out so that its pages exist as children. Tapping page 0 moves to item
        // 1, and tapping page 1 moves back to 0.
        val pager = layout(gallery.findViewById<ViewPager>(R.id.viewPager)) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        pager.getChildAt(0).performClick()
        assertEquals(1, pager.currentItem)
        pager.getChildAt(1).performClick()
        assertEquals(0, pager.currentItem)
    }

    /** Job 11 rule: property names are joined one a line; a single unknown id hides the package rows. */
    @Test
    fun bookingDetailsJoinsPackageNames() {
        // Builds the details screen from minimal JSON whose package-property ids form a
        // comma-separated list.
        fun details(ids: String) = Harness.launch(BookingDetailsActivity::class.java, Intent().putExtra("DATA",
            """{"shipment_id":"7","pickup_address":"a","drop_address":"b","shipment_package_property_id":"$ids"}"""))
        val two = details("1,2")
        // Ids "1,2" give two names joined with a newline.
        Harness.waitFor("names") { text(two, R.id.textViewPackage) == "Fragile\nKeep upright" }
        val unknown = details("9")
        // A single unknown id hides both the package text and its title.
        Harness.waitFor("hidden") { unknown.findViewById<View>(R.id.textViewPackage).visibility == View.GONE }
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.textViewPackageTitle).visibility)
    }

    /** Job 12: a report needs type and description; it goes out without a photo, then with a cropped photo uploaded. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded for its preview
    fun reportIssueWithAndWithoutPhoto() {
        val home = home(trip = "1004", customer = "503")
        val fragment = frag(home)
        // report opens the fragment's dialog. A non-negative [type] taps that item of the popup
        // held in the click listener's private field "popup", read through reflection; -1 leaves
        // the type empty.
        fun report(type: Int, issue: String): android.app.Dialog {
            click(home, R.id.textViewReport)
            val dialog = fragment.dialogReport!!
            val typeField = dialog.findViewById<EditText>(R.id.editTextIssueType)
            if (type >= 0) {
                typeField.performClick()
                val popup = shadowOf(typeField).onClickListener.javaClass.getDeclaredField("popup")
                    .apply { isAccessible = true }.get(shadowOf(typeField).onClickListener) as PopupMenu
                (popup.menu as androidx.appcompat.view.menu.MenuBuilder).performItemAction(popup.menu.getItem(type), 0)
            }
            dialog.findViewById<EditText>(R.id.editTextIssue).setText(issue)
            return dialog
        }
        val reported = "Your issue has been reported, we will get back to you soon"

        // Without an issue type, the report is refused with the fill-all-fields toast.
        var dialog = report(-1, "Customer is not answering")
        dialog.findViewById<View>(R.id.buttonReport).performClick()
        assertEquals(home.getString(R.string.please_fill_all_the_fields), Harness.lastToast())
        dialog.dismiss()

        dialog = report(0, "Customer is not answering")
        // Item 0 fills the type field with the customer-not-available text.
        assertEquals(home.getString(R.string.issue_customer_not_available), dialog.findViewById<EditText>(R.id.editTextIssueType).text.toString())
        dialog.findViewById<View>(R.id.buttonReport).performClick()
        // Success shows the reported toast and dismisses the dialog.
        Harness.waitFor("report sent") { Harness.lastToast() == reported && !dialog.isShowing }

        dialog = report(2, "Box is torn")
        dialog.findViewById<View>(R.id.imageViewReportImage).performClick()
        val cropRequest = started(home, CropImageActivity::class.java)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        val photo = Uri.parse("content://media/external/images/media/7")
        // Registers a 40x30 PNG as the content behind the URI, so the cropper can read the picked
        // image.
        shadowOf(Harness.app.contentResolver).registerInputStream(photo, ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray().inputStream())
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        shadowOf(home).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The fragment keeps the path of the cropped file, which ends in .jpg.
        assertTrue(fragment.resultUri.endsWith(".jpg"))
        dialog.findViewById<View>(R.id.buttonReport).performClick()
        Harness.waitFor("report with photo sent") { Harness.lastToast() == reported && !dialog.isShowing }
        // The uploaded object sits under REPORT_ISSUE with the same file name and matches the
        // local bytes.
        val uploaded = URL(Constants.Bucket.REGION + Constants.Bucket.REPORT_ISSUE + "/" + File(fragment.resultUri).name).readBytes()
        assertArrayEquals(File(fragment.resultUri).readBytes(), uploaded)
    }

    /** Job 13: online, the open requests near the driver; each waits out its countdown before accept, then the trip. */
    @Test
    fun openRequestCountdownThenAcceptStartsTrip() {
        val zone = TimeZone.getDefault()
        // Asia/Kuwait becomes the default zone so pickup times are read in it; the old zone is
        // restored at the end of the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuwait")) // the pickup times' zone
        // A zero offset makes the device clock stand for the server clock.
        DateTimeManagement.difference = 0
        Harness.setLocation(29.5, 47.98) // some 14 km north of both open pickups: a countdown each
        val home = home(online = true)
        Harness.waitFor("open count") { text(home, R.id.textViewOpenRequestsCount) == "2" }
        click(home, R.id.layoutOpenRequests)
        val request = started(home, OpenRequestsActivity::class.java)
        val open = Harness.launch(OpenRequestsActivity::class.java, request)
        val list = open.findViewById<RecyclerView>(R.id.recyclerViewRequests)
        Harness.waitFor("list") { list.adapter != null }
        // Layout creates the first row, which holds request 1001.
        val row = layout(list).let { (it as RecyclerView).getChildAt(0) }
        assertEquals("1001", row.findViewById<TextView>(R.id.textViewBookedId).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.buttonAccept).visibility)
        // Before its window opens, the row shows the timer and hides accept.
        assertTrue(row.findViewById<TextView>(R.id.textViewTimer).text.startsWith("Available in : 00:"))
        // 41 s later the timer is hidden and accept is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        assertEquals(View.GONE to View.VISIBLE, row.findViewById<View>(R.id.textViewTimer).visibility to row.findViewById<View>(R.id.buttonAccept).visibility)
        row.findViewById<View>(R.id.buttonAccept).performClick()
        tripFrom(home, request, open, "1001")
        // Accepting stores shipment status 2.
        assertEquals(2, TransportUtils().getShipmentStatus())
        TimeZone.setDefault(zone)
    }

    /** Job 13 rule: a row bound to another request counts down that request's window alone. */
    @Test
    fun reboundRowCountsDownOnlyItsRequest() {
        DateTimeManagement.difference = 0
        // Builds a request whose pickup date and time are [age] seconds in the past, split at the
        // comma into day and time.
        fun far(id: String, age: Long) = SimpleDateFormat("yyyy-MM-dd,HH:mm:ss").format(Date(System.currentTimeMillis() - age * 1000)).split(",")
            .let { (day, time) -> DriverRequest(shipmentId = id, pickupAddress = "Dasman", masterFlag = "0", distanceTotal = "14", dateOfPickup = day, pickupTime = time) }
        // The adapter gets the driver's position and two requests, aged 10 s and 0 s.
        val adapter = OpenRequestsAdapter("29.5,47.98", listOf(far("1", 10), far("2", 0)), object : AcceptButtonClickListener {
            override fun onAcceptButtonClick(driverRequest: DriverRequest) {}
        }, true)
        val row = adapter.onCreateViewHolder(FrameLayout(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()), 0)
        adapter.onBindViewHolder(row, 0)
        // Rebinding is checked on the same holder.
        adapter.onBindViewHolder(row, 1) // scrolled: the holder now shows the newer request
        val accept = row.itemView.findViewById<View>(R.id.buttonAccept)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Worked numbers: request 2 has age 0, so its accept shows at some time W, which the next
        // checks place between 31 and 41 s. Request 1 is 10 s older, so its countdown would open
        // at W-10, at most 31 s. If the first binding's countdown were still running, accept would
        // already be visible here.
        assertEquals(View.GONE, accept.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, accept.visibility)
    }

    /** Job 13 rule: requests over 50 km from the driver (here about 100) are left out. */
    @Test
    fun openRequestsFarAwayAreLeftOut() {
        Harness.setLocation(30.3, 47.98)
        val home = home(online = true)
        // With the driver far away, the open count is 0.
        Harness.waitFor("open count") { text(home, R.id.textViewOpenRequestsCount) == "0" }
        val open = Harness.launch(OpenRequestsActivity::class.java)
        Harness.waitFor("empty list") { open.findViewById<RecyclerView>(R.id.recyclerViewRequests).adapter != null }
        assertEquals(0, open.findViewById<RecyclerView>(R.id.recyclerViewRequests).adapter!!.itemCount)
        // The empty list is reported with a toast.
        assertEquals(open.getString(R.string.no_open_requests_found), Harness.lastToast())
    }

    /** Job 14: the ongoing list shows the driver's shipment; choosing it resumes its trip. */
    @Test
    fun onGoingShipmentResumesTrip() {
        val home = home(online = true)
        // The ongoing count is 1, the driver's shipment.
        Harness.waitFor("ongoing count") { text(home, R.id.textViewOnGoingCount) == "1" }
        click(home, R.id.layoutOnGoing)
        val request = started(home, OnGoingActivity::class.java)
        val ongoing = Harness.launch(OnGoingActivity::class.java, request)
        val list = ongoing.findViewById<ListView>(R.id.listViewOnGoing)
        Harness.waitFor("list") { list.adapter != null }
        // The row's text begins with the shipment id and then the pickup on a new line.
        assertTrue(list.adapter.getItem(0).toString().startsWith("#1004\nDasman"))
        list.performItemClick(null, 0, 0)
        tripFrom(home, request, ongoing, "1004")
    }

    /** Job 15: tomorrow's shipment is accepted from the scheduled list; its Firebase node hands it to home. */
    @Test
    fun scheduledShipmentAcceptedStartsTrip() {
        val home = home()
        Harness.waitFor("scheduled count") { text(home, R.id.textViewScheduled) == "1" }
        click(home, R.id.layoutScheduled)
        val request = started(home, ScheduledRequestsActivity::class.java)
        val scheduled = Harness.launch(ScheduledRequestsActivity::class.java, request)
        val list = scheduled.findViewById<RecyclerView>(R.id.recyclerViewScheduled)
        Harness.waitFor("list") { list.adapter != null }
        val accept = (layout(list) as RecyclerView).getChildAt(0).findViewById<View>(R.id.buttonAccept)
        // With the backend down, accept fails, progress clears, and a toast explains the failure.
        // After BackendStandIn.start, a second tap succeeds and the screen finishes.
        Harness.backendDown()
        accept.performClick()
        Harness.waitFor("failed accept") { !Harness.busy(scheduled) }
        assertTrue(Harness.lastToast()!!.startsWith("Failed to connect"))
        BackendStandIn.start()
        accept.performClick()
        Harness.waitFor("accepted") { scheduled.isFinishing }
        tripFrom(home, request, scheduled, "1003")
        // The accepted shipment becomes current with status 2.
        assertEquals(2 to "1003", TransportUtils().getShipmentStatus() to TransportUtils().getCurrentShipemtnID())
    }

    /** Job 16: a scanned shipment code is accepted and home opens with it as the current shipment. */
    @Test
    fun scannedShipmentIsAcceptedAndOpensHome() {
        val home = home()
        click(home, R.id.buttonQR)
        val scanner = Harness.launch(QRCodeScannerActivity::class.java, started(home, QRCodeScannerActivity::class.java))
        val camera = scanner.findViewById<ZXingScannerView>(R.id.zxingScannerView)
        // Reflection reaches the private mResultHandler. The view clears it when it hands a code
        // on, which scan() reproduces. Finding the scanner set again afterwards shows it resumed
        // scanning.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        fun scan(text: String) { handler.set(camera, null); scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE)) } // as the view hands a code on
        // Text that is not a shipment code gives the invalid-code toast.
        scan("not a shipment")
        assertEquals(scanner.getString(R.string.invalid_qr_code), Harness.lastToast())
        assertEquals(scanner, handler.get(camera)) // scanning again
        val code = """{"shipment_id":"1001","customer_id":"501"}"""
        // A valid code with the backend down ends in the failure toast, and scanning resumes.
        Harness.backendDown()
        scan(code)
        Harness.waitFor("failed accept") { !Harness.busy(scanner) }
        assertTrue(Harness.lastToast()!!.startsWith("Failed to connect"))
        assertEquals(scanner, handler.get(camera))
        BackendStandIn.start()
        scan(code)
        Harness.waitFor("home") { scanner.isFinishing }
        started(scanner, HomeActivity::class.java)
        // The shipment and customer ids from the code are stored as the current shipment.
        assertEquals("1001" to "501", TransportUtils().getCurrentShipemtnID() to TransportUtils().getCurrentShipmentCustomerID())
    }

    /** Job 16 rule: a driver the backend refuses (status "2") stays on the scanner. */
    @Test
    fun refusedScanStaysOnScanner() {
        // This test signs in as Harness.ALI instead of the default driver.
        Harness.signIn(Harness.ALI)
        val scanner = Harness.launch(QRCodeScannerActivity::class.java)
        scanner.handleResult(Result("""{"shipment_id":"1001","customer_id":"501"}""", null, null, BarcodeFormat.QR_CODE))
        assertTrue(Harness.busy(scanner))
        Harness.waitFor("reply") { !Harness.busy(scanner) }
        assertFalse(scanner.isFinishing)
        assertNull(Harness.nextStarted(scanner))
        // No current shipment is stored.
        assertEquals("", TransportUtils().getCurrentShipemtnID())
    }

    /** Job 16: a code typed by hand goes back to home; only six characters are taken. */
    @Test
    fun manualCodeGoesBack() {
        val scanner = Harness.launch(QRCodeScannerActivity::class.java)
        // The tap adds a bottom sheet tagged "enter_code"; idling runs that fragment transaction.
        click(scanner, R.id.textViewEnterManually)
        Harness.idle()
        val sheet = (scanner.supportFragmentManager.findFragmentByTag("enter_code") as EnterQrCodeManuallyFragment).dialog!!
        val pin = sheet.findViewById<EditText>(R.id.pinView)
        // Five characters are rejected, leaving the scanner open. Six are returned with RESULT_OK
        // as the CODE extra.
        pin.setText("12345")
        sheet.findViewById<View>(R.id.buttonConfirmOTP).performClick()
        assertFalse(scanner.isFinishing)
        pin.setText("123456")
        sheet.findViewById<View>(R.id.buttonConfirmOTP).performClick()
        Harness.idle()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("123456", shadowOf(scanner).resultIntent.getStringExtra("CODE"))
    }
}
