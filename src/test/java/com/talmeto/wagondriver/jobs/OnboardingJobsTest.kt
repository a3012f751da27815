/*
 * Robolectric tests for onboarding jobs 3 to 6: switching language on the login and profile
 * screens, OTP confirmation and where it routes each kind of driver, the sign-up form, and vehicle
 * setup on both the signed-in and the sign-up paths. The private helpers are building blocks.
 * otpScreen drives the login screen until it opens OTP, confirm types and submits a code,
 * pickPhoto runs the cropper round trip by hand, and fillVehicle fills the vehicle form from its
 * popup menus. Outcomes are checked in three places: started intents, shared preferences, and the
 * backend itself, queried through a fresh WagonServices as signInAgain does.
 */
package com.talmeto.wagondriver.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import com.talmeto.stubs.server.BackendStandIn
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.add_vehicle_details.AddVehicleActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.otp.OtpVerificationActivity
import com.talmeto.wagondriver.activity.profile.ProfileActivity
import com.talmeto.wagondriver.activity.signup.SignUpActivity
import com.talmeto.wagondriver.services.Doc
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.SignUpRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants.SharedPrefs
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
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
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Calendar
import java.util.Locale

// Native graphics: the app shows the cropped photos through ImageView.setImageURI, which decodes them.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    /**
     * The default locale is captured when the test object is built, before any test switches to
     * Arabic. The default is JVM-wide, so tearDown restores it to keep Arabic out of later tests.
     */
    private val locale = Locale.getDefault()
    /**
     * These are getters rather than stored values, so each read uses whatever Harness.app holds at
     * that moment.
     */
    private val app get() = Harness.app
    private val prefs get() = SharedPreferencesHelper(app)

    @Before fun setUp() = Harness.setUp()
    @After fun tearDown() { Harness.tearDown(); Locale.setDefault(locale) }

    /**
     * This advances the paused main looper by the given number of simulated seconds, running
     * everything that was posted for that span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * This polls until [from] has started an activity and returns that intent; [what] labels the
     * wait.
     */
    private fun started(from: Activity, what: String): Intent {
        var next: Intent? = null
        Harness.waitFor(what) { next = Harness.nextStarted(from); next != null }
        return next!!
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    /**
     * Writes a blank 40x20 PNG into the cache directory and returns the file. The same name always
     * gives the same path. The file is non-empty, which the length checks in the sign-up tests
     * rely on.
     */
    private fun png(name: String) = File(app.cacheDir, "$name.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps [id] on [screen], picks [image] in the cropper and hands its result back, as the system does. */
    private fun pickPhoto(screen: Activity, id: Int, image: File) {
        // Robolectric records started activities but does not run them. So the test builds
        // CropImageActivity itself from the intent the screen started, and the cropper in turn
        // asks for a picture with ACTION_GET_CONTENT.
        screen.findViewById<View>(id).performClick()
        val open = shadowOf(screen).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, open.intent).setup().get()
        val pick = shadowOf(cropper).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Handing the cropper a file URI as the picked content makes it finish with its own
        // result, which is then forwarded to the screen under the original request.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(cropper.isFinishing)
        shadowOf(screen).receiveResult(open.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // Intents left queued on the screen would otherwise be taken by started() or nextStarted
        // as the screen's next activity.
        shadowOf(screen).clearNextStartedActivities()
    }

    /** The OTP screen as the login screen opens it for [mobile]. */
    private fun otpScreen(mobile: String): OtpVerificationActivity {
        // The two idle seconds let the splash pass before the number is typed. The OTP screen is
        // launched with the exact intent the login screen started, so extras such as PHONE carry
        // over.
        val login = Harness.launch(LoginActivity::class.java)
        idleFor(2)
        type(login, R.id.editTextPhone, mobile)
        login.findViewById<View>(R.id.buttonSignIn).performClick()
        return Harness.launch(OtpVerificationActivity::class.java, started(login, "OTP screen"))
    }

    private fun confirm(otp: Activity, code: String) {
        type(otp, R.id.pinView, code)
        otp.findViewById<View>(R.id.buttonConfirmOTP).performClick()
    }

    /** Taps the item titled [title] of an open menu. */
    private fun choose(popup: PopupMenu, title: String) {
        val menu = popup.menu as MenuBuilder
        // Looks up the first item whose title matches exactly, and fails if there is none.
        // performItemAction with flags 0 runs the item's handling as a tap would.
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, 0)
    }

    /**
     * Returns the titles in menu order, so the assertions below check both which items exist and
     * their order.
     */
    private fun titles(popup: PopupMenu) = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }

    /** The driver the backend now returns for [mobile] when it signs in again (no token kept). */
    private fun signInAgain(mobile: String): DriverData {
        // A fresh WagonServices is used with no stored token. login must run first so that lastOtp
        // returns the code just issued for this number.
        val services = WagonServices.create(app)
        services.login("965", mobile).blockingFirst()
        // The driver comes from the first data entry and its first driver_data record.
        return services.verifyOTP("965", mobile, BackendStandIn.lastOtp(mobile)!!, "29.3759", "47.9774")
            .blockingFirst().data[0].driver_data[0]
    }

    // ---- Job 3: language

    /** Job 3: the EN/AR popup stores Arabic and the restarted login screen is Arabic and right-to-left. */
    @Test
    fun loginLanguagePopupRestartsScreenInArabic() {
        val login = Harness.launch(LoginActivity::class.java)
        idleFor(2)
        // The label shows EN before anything is changed.
        assertEquals("EN", login.findViewById<TextView>(R.id.textViewChangeLanguage).text.toString())
        // The language list opens in its own window, outside the activity's view tree. So pick
        // searches every root view known to WindowManagerGlobal for the first ListView and clicks
        // the row at [position].
        fun pick(position: Int) {
            login.findViewById<View>(R.id.textViewChangeLanguage).performClick()
            Harness.idle()
            val wm = WindowManagerGlobal.getInstance()
            wm.viewRootNames.map { wm.getRootView(it) }.firstNotNullOf { findList(it) }.performItemClick(null, position, position.toLong())
        }
        // Choosing the current language stores "en" and leaves the screen running.
        pick(0) // English, as it is
        assertEquals("en", prefs.getString(SharedPrefs.LANGUAGE, "en"))
        assertFalse(login.isFinishing)
        pick(1)
        assertEquals("ar", prefs.getString(SharedPrefs.LANGUAGE, "en"))
        // Choosing Arabic finishes this screen and starts a new login screen, which is relaunched
        // here from that intent.
        assertTrue(login.isFinishing)
        val again = Harness.launch(LoginActivity::class.java, started(login, "restart"))
        idleFor(2)
        // The button shows the Arabic string resource, which proves the new screen loaded Arabic
        // resources.
        assertEquals("تسجيل الدخول", again.findViewById<TextView>(R.id.buttonSignIn).text.toString())
        assertEquals("AR", again.findViewById<TextView>(R.id.textViewChangeLanguage).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.window.decorView.layoutDirection)
    }

    /**
     * A depth-first search: it returns [v] if it is a ListView, otherwise the first match among
     * its children in order. A view that is not a group yields null.
     */
    private fun findList(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /** Job 3: "change language" on the profile restarts it in Arabic, whose dialogs are right-to-left. */
    @Test
    fun profileChangesLanguageAndArabicDialogsAreRightToLeft() {
        Harness.signIn()
        // The controller is kept because recreation swaps the activity it holds, and
        // controller.get() then returns the new instance.
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val before = controller.get()
        before.findViewById<View>(R.id.textViewChangeLanguage).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // While English is active, the dialog is left-to-right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, dialog.window!!.decorView.layoutDirection)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idle()
        assertEquals("ar", prefs.getString(SharedPrefs.LANGUAGE, "en"))
        val profile = controller.get()
        // A different, destroyed-then-replaced instance proves the screen was recreated, not
        // updated in place.
        assertNotSame(before, profile)
        assertTrue(before.isDestroyed)
        // The string resource now resolves to its Arabic value.
        assertEquals("تغيير اللغة", profile.getString(R.string.change_language))
        profile.findViewById<View>(R.id.textViewChangeLanguage).performClick()
        val arabic = ShadowDialog.getLatestDialog() as AlertDialog
        // A dialog built after the switch is right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window!!.decorView.layoutDirection)
    }

    // ---- Job 4: OTP

    /** Job 4: the issued code signs an approved driver with a vehicle in and opens home; the server takes the stored token. */
    @Test
    fun otpSignsApprovedDriverInAndOpensHome() {
        val otp = otpScreen(Harness.YOUSEF)
        confirm(otp, BackendStandIn.lastOtp(Harness.YOUSEF)!!)
        val home = started(otp, "home")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK empties the task, so back cannot return to the OTP or login
        // screens.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The stored driver has id 1, and the profile request for that id is answered with status
        // 1.
        assertEquals(1, TransportUtils().getDriverDetails()!!.driver_id)
        assertEquals(1, WagonServices.create(app).getProfile(1).blockingFirst().status)
    }

    /** Job 4: approved without a vehicle goes to vehicle setup with the login answer; pending approval stays. */
    @Test
    fun otpSendsDriverWithoutVehicleToSetupAndPendingOneNowhere() {
        val fahad = otpScreen(Harness.FAHAD)
        confirm(fahad, BackendStandIn.lastOtp(Harness.FAHAD)!!)
        val setup = started(fahad, "vehicle setup")
        assertEquals(AddVehicleActivity::class.java.name, setup.component!!.className)
        // DATA carries the login answer as a string; containing this number shows it is this
        // driver's answer.
        assertTrue(setup.getStringExtra("DATA")!!.contains(Harness.FAHAD))
        // For a driver without a vehicle, a token is saved but no DRIVER record is stored.
        assertNotEquals("", prefs.getString(SharedPrefs.TOKEN, ""))
        assertEquals("", prefs.getString(SharedPrefs.DRIVER, ""))

        val ali = otpScreen(Harness.ALI)
        confirm(ali, BackendStandIn.lastOtp(Harness.ALI)!!)
        // The reply comes asynchronously, so the test waits for the pending-approval toast. No
        // screen is started.
        Harness.waitFor("approval pending") { Harness.lastToast() == ali.getString(R.string.your_approval_is_pending) }
        assertNull(Harness.nextStarted(ali))
    }

    /** Job 4: resend is offered only once the 2-minute countdown ends; the resent code signs in. */
    @Test
    fun otpResendAfterCountdown() {
        val otp = otpScreen(Harness.YOUSEF)
        val resend = otp.findViewById<TextView>(R.id.textViewResendOTP)
        // After 60 s the countdown is still running and shows mm:ss. The pattern accepts both
        // 01:00 and 00:59, depending on where the second boundary falls.
        idleFor(60)
        assertFalse(resend.isEnabled)
        assertTrue(resend.text.matches(Regex("0[01]:\\d\\d")))
        // After 121 s in total, the 2-minute countdown has ended and resend becomes enabled.
        idleFor(61)
        assertTrue(resend.isEnabled)
        assertEquals(otp.getString(R.string.resend_otp), resend.text.toString())
        resend.performClick()
        // A successful resend disables the link again as the countdown restarts; the test waits
        // because the request is asynchronous.
        Harness.waitFor("resent") { !resend.isEnabled }
        // lastOtp now returns the resent code, which replaces the first one.
        confirm(otp, BackendStandIn.lastOtp(Harness.YOUSEF)!!)
        assertEquals(HomeActivity::class.java.name, started(otp, "home").component!!.className)
    }

    // ---- Job 5: sign-up

    /** Job 5: photos through the cropper, birth date from the picker, then the vehicle screen gets the request. */
    @Test
    fun signUpFormOpensVehicleScreen() {
        val signUp = Harness.launch(SignUpActivity::class.java)
        pickPhoto(signUp, R.id.imageViewPickProPic, png("face"))
        pickPhoto(signUp, R.id.imageViewCivilId1, png("civil"))
        pickPhoto(signUp, R.id.imageViewVehicleRegistration1, png("registration"))
        type(signUp, R.id.editTextFirstName, "Salem")
        type(signUp, R.id.editTextLastName, "Al-Ajmi")
        type(signUp, R.id.editTextPhone, "50045678")
        // Tapping the date field opens a DatePickerDialog.
        signUp.findViewById<View>(R.id.editTextDob).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based, so Calendar.MAY (4) is shown below as 05.
        picker.updateDate(1990, Calendar.MAY, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idle()
        // The field shows the date as dd-MM-yyyy, while the request below carries it as
        // yyyy-MM-dd.
        assertEquals("17-05-1990", signUp.findViewById<TextView>(R.id.editTextDob).text.toString())
        signUp.findViewById<View>(R.id.buttonSignUp).performClick()
        // Sign-up starts the vehicle screen directly, with no wait, and passes the request as the
        // SIGNUP parcelable.
        val next = Harness.nextStarted(signUp)!!
        assertEquals(AddVehicleActivity::class.java.name, next.component!!.className)
        val request = next.getParcelableExtra<SignUpRequest>("SIGNUP")!!
        assertEquals("1990-05-17", request.dob)
        // The image paths point to non-empty cropped files.
        assertTrue(File(request.image!!).length() > 0)
        assertTrue(File(request.userDocs!![0].image[0]!!).length() > 0)
        // Slot 1 stays null because no picture was picked for it. Slot 4 has type 5 and holds the
        // registration picture.
        assertNull(request.userDocs!![1].image[0])
        assertEquals(5, request.userDocs!![4].type)
        assertTrue(File(request.userDocs!![4].image[0]!!).length() > 0) // the registration picture
        assertNull(request.userDocs!![2].image[0]) // no driving licence
    }

    // ---- Job 6: add vehicle

    /** Fills the vehicle form from the API's menus and a front photo. */
    private fun fillVehicle(add: AddVehicleActivity, brand: String, model: String, wagon: String) {
        // The brand and wagon menus are filled from the API asynchronously. Models load only after
        // a brand is chosen, which is why there is a second wait.
        Harness.waitFor("brand and wagon menus") { add.brandList.isNotEmpty() && add.wagonList.isNotEmpty() }
        choose(add.popupBrand, brand)
        Harness.waitFor("models of $brand") { add.modelList.isNotEmpty() }
        choose(add.popupModel, model)
        choose(add.popupWagon, wagon)
        type(add, R.id.editTextVehicleName, "$brand $model")
        type(add, R.id.editTextVehicleRegId, "33/10293")
        type(add, R.id.editTextVehicleColor, "Silver")
        // The front photo goes through the same cropper round trip as the sign-up photos.
        pickPhoto(add, R.id.imageViewVehicleFontImage, png("front"))
    }

    /** Job 6, logged-in path: the driver sent to setup after OTP adds a vehicle, ends at login, and then signs in with it. */
    @Test
    fun loggedInDriverAddsVehicle() {
        val otp = otpScreen(Harness.FAHAD)
        confirm(otp, BackendStandIn.lastOtp(Harness.FAHAD)!!)
        val add = Harness.launch(AddVehicleActivity::class.java, started(otp, "vehicle setup"))
        fillVehicle(add, "Nissan", "Urvan", "Mid Truck")
        // The brands and models must appear with these exact titles and in this order.
        assertEquals(listOf("Toyota", "Nissan", "Isuzu"), titles(add.popupBrand))
        assertEquals(listOf("Sunny", "Urvan"), titles(add.popupModel))
        add.findViewById<View>(R.id.buttonSave).performClick()
        val login = started(add, "login screen")
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Saving on this path clears the stored token and returns to login.
        assertEquals("", prefs.getString(SharedPrefs.TOKEN, ""))
        val fahad = signInAgain(Harness.FAHAD)
        // Signing in again shows the backend now holds a vehicle and the chosen model's id for
        // this driver.
        assertNotEquals(0, fahad.vehicle_id)
        assertEquals(2, fahad.model_id)
    }

    /** Job 6, sign-up path: when the backend can't be reached the progress ends and the driver is told why. */
    @Test
    fun signUpPathReportsUnreachableBackend() {
        // The request is built directly, skipping the sign-up screen: a face picture, empty text
        // fields and one document with no picture.
        val request = SignUpRequest("Salem", "Al-Ajmi", "965", "50045678", "1990-05-17", png("face").path, "", "", "", "", "", "", "",
            listOf(Doc(1, listOf(null))), "")
        val add = Harness.launch(AddVehicleActivity::class.java, Intent(app, AddVehicleActivity::class.java).putExtra("SIGNUP", request))
        fillVehicle(add, "Toyota", "Hiace", "Sedan")
        // The backend goes down only after the menus have loaded, so only the save fails.
        Harness.backendDown()
        add.findViewById<View>(R.id.buttonSave).performClick()
        // Progress shows as soon as save is tapped. The test then waits for it to clear before
        // checking the error toast.
        assertTrue(Harness.busy(add))
        Harness.waitFor("failure") { !Harness.busy(add) }
        assertTrue(Harness.lastToast()!!.startsWith("Failed to connect"))
        assertNull(Harness.nextStarted(add))
    }

    /** Job 6, sign-up path: a bad vehicle form registers nobody; a good one uploads the photos, registers, adds the vehicle. */
    @Test
    fun signUpPathRegistersDriverThenAddsVehicle() {
        val face = png("face")
        val request = SignUpRequest("Salem", "Al-Ajmi", "965", "50045678", "1990-05-17", face.path, "", "", "", "", "", "", "",
            listOf(Doc(1, listOf(png("civil").path)), Doc(3, listOf(null))), "")
        val add = Harness.launch(AddVehicleActivity::class.java, Intent(app, AddVehicleActivity::class.java).putExtra("SIGNUP", request))
        Harness.waitFor("brands") { add.brandList.isNotEmpty() }
        // Saving before a brand is chosen is refused with a toast. The login check that follows
        // returns status 0 for the number.
        add.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals(add.getString(R.string.please_select_vehicle_brand), Harness.lastToast())
        assertEquals(0, WagonServices.create(app).login("965", "50045678").blockingFirst().status)
        fillVehicle(add, "Toyota", "Hiace", "Sedan")
        add.findViewById<View>(R.id.buttonSave).performClick()
        val login = started(add, "login screen")
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val salem = signInAgain("50045678")
        // The newly registered driver has approved 0 and holds the vehicle and model chosen in the
        // form.
        assertEquals(0, salem.approved)
        assertNotEquals(0, salem.vehicle_id)
        assertEquals(1, salem.model_id)
        // The stored image URL serves exactly the bytes of the local face file.
        assertArrayEquals(face.readBytes(), URL(salem.image).readBytes())
    }
}
