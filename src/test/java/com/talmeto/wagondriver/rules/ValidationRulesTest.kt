/*
 * Checks the input rules of sign-up, vehicle details and OTP entry, each reporting only the first
 * rule broken. Views are either small objects or dynamic proxies that log each callback in got, so
 * one list shows the answer of every check call in turn. The OTP test drives the real screen for
 * the length rule and the presenter, through the server, for blank and wrong codes.
 */
package com.talmeto.wagondriver.rules

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.gson.JsonElement
import com.talmeto.wagondriver.Harness
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.add_vehicle_details.AddVehiclePresenter
import com.talmeto.wagondriver.activity.add_vehicle_details.IAddVehicleView
import com.talmeto.wagondriver.activity.otp.OTPPresenter
import com.talmeto.wagondriver.activity.otp.OTPView
import com.talmeto.wagondriver.activity.otp.OtpVerificationActivity
import com.talmeto.wagondriver.activity.signup.ISignUpView
import com.talmeto.wagondriver.activity.signup.SignUpPresenter
import com.talmeto.wagondriver.services.SignUpRequest
import com.talmeto.wagondriver.services.VehicleRequest
import com.talmeto.wagondriver.services.WagonServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ValidationRulesTest {
    @Before fun setUp() = Harness.setUp()
    @After fun tearDown() = Harness.tearDown()

    private val app get() = Harness.app
    private val got = ArrayList<String>()

    /** Only the first missing field is reported: picture, first name, last name, 8-digit mobile, birth date. */
    @Test
    fun signUpReportsFirstMissingField() {
        val view = object : ISignUpView {
            override fun onSuccess(data: JsonElement) {}
            override fun onFailed(msg: String) { got += msg }
            override fun onValidationSuccess(signUpRequest: SignUpRequest) { got += "valid" }
        }
        // check fills SignUpRequest in its constructor's order (first, last, country code "965",
        // mobile, birth date, picture), with every other field blank.
        fun check(image: String, first: String, last: String, mobile: String, dob: String) = SignUpPresenter(view, app)
            .checkValidation(SignUpRequest(first, last, "965", mobile, dob, image, "", "", "", "", "", "", "", emptyList(), ""))
        check("", "", "", "", "")
        check("/p.jpg", "", "", "", "")
        check("/p.jpg", "Sara", "", "", "")
        // Seven digits are refused as a mobile number; the next call, with eight digits, fails
        // only on the birth date.
        check("/p.jpg", "Sara", "Ali", "5001234", "")
        check("/p.jpg", "Sara", "Ali", "50012345", "")
        check("/p.jpg", "Sara", "Ali", "50012345", "01-01-1990")
        // Six calls give five messages and then "valid", one entry per call.
        assertEquals(listOf(R.string.select_your_profile_picture, R.string.enter_your_first_name, R.string.enter_your_last_name,
            R.string.enter_your_mobile_number, R.string.select_your_date_of_birth).map(app::getString) + "valid", got)
    }

    /** Brand, then model, then wagon type; a complete form passes, submitted only when asked to proceed. */
    @Test
    fun addVehicleReportsFirstMissingMenu() {
        // Arguments are joined with no separator, so a failure logs as "onFailed" directly
        // followed by the message.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAddVehicleView::class.java)) { _, m, a ->
            got += m.name + (a?.joinToString() ?: ""); null
        } as IAddVehicleView
        val presenter = AddVehiclePresenter(view, app)
        fun check(brand: Int?, model: Int?, type: Int?) =
            presenter.checkValidation(VehicleRequest("", "", "", "", "", brand, model, type, "", "", emptyList()), "2", false)
        assertFalse(check(null, null, null))
        assertFalse(check(1, null, null))
        assertFalse(check(1, 1, null))
        // The complete form returns true yet adds nothing to got, since false is passed for
        // proceeding.
        assertTrue(check(1, 1, 2))
        assertEquals(listOf(R.string.please_select_vehicle_brand, R.string.please_select_vehicle_model, R.string.please_select_wagon_model)
            .map { "onFailed" + app.getString(it) }, got)
    }

    /** A code shorter than 4 never leaves the screen, a blank one never leaves the presenter, a wrong one is refused by the server. */
    @Test
    fun otpRejectsShortBlankAndWrongCodes() {
        val otp = Harness.launch(OtpVerificationActivity::class.java, Intent(app, OtpVerificationActivity::class.java)
            .putExtra("CODE", "965").putExtra("PHONE", Harness.YOUSEF).putExtra("latitude", "29.3759").putExtra("longitude", "47.9774"))
        otp.findViewById<EditText>(R.id.pinView).setText("123")
        otp.findViewById<View>(R.id.buttonConfirmOTP).performClick()
        // The three-digit code is refused on the screen with a toast, and pinView stays enabled.
        assertEquals(otp.getString(R.string.enter_a_valid_otp), Harness.lastToast())
        assertTrue(otp.findViewById<View>(R.id.pinView).isEnabled)

        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OTPView::class.java)) { _, m, a ->
            got += m.name + (a?.joinToString() ?: ""); null
        } as OTPView
        // Login is called and awaited first, so the verifications that follow are for a number
        // that has asked for a code.
        WagonServices.create(app).login("965", Harness.YOUSEF).blockingFirst()
        OTPPresenter().verifyOTP("965", Harness.YOUSEF, " ", "29.3759", "47.9774", view, app)
        // A blank code is refused at once, without a progress view, so no wait is needed.
        assertEquals(listOf("invalidOTP"), got)
        OTPPresenter().verifyOTP("965", Harness.YOUSEF, "0000", "29.3759", "47.9774", view, app)
        Harness.waitFor("the server's answer") { got.size == 4 }
        // "0000" goes to the server: progress is shown and hidden around its answer, then the
        // refusal message.
        assertEquals(listOf("invalidOTP", "showProgressView", "hideProgressView", "onFailedInvalid OTP"), got)
    }
}
