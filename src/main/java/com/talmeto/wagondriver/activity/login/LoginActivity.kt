/*
 * Login screen that first asks for location and camera permissions, then after a 2-second delay
 * either forwards a driver already stored in shared preferences to HomeActivity or shows a phone
 * field for sign-in. Tapping sign-in hands the number, with code 965, to LoginPresenter. The
 * presenter either reports invalidMobileNumber for a blank number, or calls
 * mobileValidationSuccess to lock the controls and later onCompleted or onFailed to unlock them.
 * On success the API token is stored through TransportUtils, and OtpVerificationActivity opens
 * with the phone, the code and the last known coordinates, which getLocation fills in
 * asynchronously. The language picker saves the choice and restarts the activity.
 */
package com.talmeto.wagondriver.activity.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.app.ActivityCompat

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.AWSStartupHandler
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.otp.OtpVerificationActivity
import com.talmeto.wagondriver.activity.signup.SignUpActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.LoginData
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.DateTimeManagement
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.hideButtonRevealAnim
import com.talmeto.wagondriver.utils.showButtonRevealAnim
import com.talmeto.wagondriver.utils.showToast

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), ILoginView {

    // Built during construction with this activity as its view. Because the presenter keeps that
    // reference, its callbacks can arrive after the activity is destroyed, which is what the
    // isDestroyed checks in the callbacks guard against.
    var mLoginPresenter: LoginPresenter = LoginPresenter(this)
    // Stays null until the fused provider returns a non-null last location; while it is null,
    // onCompleted sends empty latitude and longitude strings.
    var mLastLocation: Location? = null
    // A Handler built without a looper binds to the thread that constructs the activity, which is
    // the main thread. It runs the delayed splash check and is cleared in onDestroy.
    private val mHandler = Handler()

    // Runs before the network request starts. It disables the phone field and sign-up button for
    // the duration of the request, and onCompleted and onFailed undo this.
    override fun mobileValidationSuccess() {
        buttonSignIn.hideButtonRevealAnim()
        editTextPhone.isEnabled = false
        buttonSignUp.isEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        DateTimeManagement().LoadManagement()
        // Permission handling decides when the views are wired, either here or later from
        // onRequestPermissionsResult, so initThings must run before anything touches the
        // listeners.
        initThings()
        initAmazonAWS()
    }

    private fun initThings() {
        // The request fires when any of the three permissions is missing; only with all three
        // granted do views and location start at once.
        if (ActivityCompat.checkSelfPermission(
                this@LoginActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                this@LoginActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ActivityCompat.checkSelfPermission(
                this@LoginActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // REQUEST_LOCATION must match the check in onRequestPermissionsResult, or the views
            // are never set up.
            ActivityCompat.requestPermissions(
                this@LoginActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CAMERA
                ),
                Constants.REQUEST_LOCATION
            )
        } else {
            // The permissions are already granted, so no result callback will come, and setup has
            // to happen here.
            initViews()
            getLocation()
        }

    }

    private fun initViews() {

        buttonSignIn.setOnClickListener {
            if (editTextPhone.text.toString().isNotEmpty()) {
                // The country code is fixed at 965. An empty field is caught here, and the
                // presenter additionally rejects whitespace-only input such as "   ".
                mLoginPresenter.initLogin("965", editTextPhone.text.toString())
            } else {
                showToast(getString(R.string.enter_registered_mobile_number), this@LoginActivity)
            }
        }

        // After a 2000 ms delay, a stored driver sends the user straight to HomeActivity;
        // otherwise the sign-in controls are shown. Leaving the screen first drops it (onDestroy).
        mHandler.postDelayed({
            val driver: String = SharedPreferencesHelper(this@LoginActivity).getString(
                Constants.SharedPrefs.DRIVER,
                ""
            )!!
            if (driver.isEmpty()) {
                layoutSignIn.visibility = View.VISIBLE
                layoutPhone.visibility = View.VISIBLE
                textViewChangeLanguage.visibility = View.VISIBLE
                buttonSignUp.visibility = View.VISIBLE
            } else {
                startActivity(
                    Intent(this@LoginActivity, HomeActivity::class.java)
                )
                // Finishing removes the login screen from the back stack, so pressing Back in
                // HomeActivity does not return here.
                this@LoginActivity.finish()
            }
        }, 2000)

        // Either the hardware Enter key or the IME Done action triggers sign-in. Returning false
        // leaves the event unconsumed, so the default editor handling still runs.
        editTextPhone.setOnEditorActionListener { _, i, keyEvent ->
            if (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                buttonSignIn.performClick()
            } else if (i == EditorInfo.IME_ACTION_DONE) {
                buttonSignIn.performClick()
            }
            false
        }
        buttonSignUp.setOnClickListener {
            startActivity(
                Intent(
                    this@LoginActivity,
                    SignUpActivity::class.java
                )
            )
        }

        // Any stored language other than "en" is labelled AR, and a missing value counts as "en"
        // through the default.
        if (SharedPreferencesHelper(this@LoginActivity).getString(
                Constants.SharedPrefs.LANGUAGE,
                "en"
            ) == "en"
        ) {
            textViewChangeLanguage.text = "EN"
        } else {
            textViewChangeLanguage.text = "AR"
        }

        textViewChangeLanguage.setOnClickListener {
            // A new popup is built on each tap. List position 0 is English and 1 is Arabic,
            // following the order of the array below.
            val popUp = ListPopupWindow(this)
            popUp.setAdapter(
                ArrayAdapter(
                    this,
                    R.layout.menu_item_layout,
                    arrayOf("English", "العربية")
                )
            )
            popUp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popUp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popUp.isModal = false
            popUp.anchorView = textViewChangeLanguage
            if (SharedPreferencesHelper(this@LoginActivity).getString(
                    Constants.SharedPrefs.LANGUAGE,
                    "en"
                ) == "en"
            ) {
                // In English the list, 300 pixels wide, is shifted 150 pixels to the left, which
                // is half its width. In Arabic it keeps an offset of 0.
                popUp.horizontalOffset = -150
            } else {
                popUp.horizontalOffset = 0
            }
            popUp.setContentWidth(300)
            // Only a change of language does anything; picking the current language just dismisses
            // the popup. A change saves the new code, starts a fresh LoginActivity and finishes
            // this one, so the new instance reads the updated preference.
            popUp.setOnItemClickListener { _, _, position, _ ->
                if (position == 0 && SharedPreferencesHelper(
                        this@LoginActivity
                    ).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar"
                ) {
                    SharedPreferencesHelper(
                        this@LoginActivity
                    ).putString(Constants.SharedPrefs.LANGUAGE, "en")
                    startActivity(
                        Intent(
                            this@LoginActivity,
                            LoginActivity::class.java
                        )
                    )
                    this@LoginActivity.finish()
                } else if (position == 1 && SharedPreferencesHelper(
                        this@LoginActivity
                    ).getString(Constants.SharedPrefs.LANGUAGE, "en") == "en"
                ) {
                    SharedPreferencesHelper(
                        this@LoginActivity
                    ).putString(Constants.SharedPrefs.LANGUAGE, "ar")
                    startActivity(
                        Intent(
                            this@LoginActivity,
                            LoginActivity::class.java
                        )
                    )
                    this@LoginActivity.finish()
                }
                popUp.dismiss()
            }
            popUp.show()
        }

    }

    // Reads the fused provider's cached last location asynchronously. The listener is scoped to
    // this activity, so it is removed when the activity stops, and a null result leaves
    // mLastLocation unchanged.
    private fun getLocation() {
        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this@LoginActivity)
        fusedLocationProviderClient.lastLocation
            .addOnSuccessListener(this@LoginActivity, OnSuccessListener { location ->
                if (location != null) {
                    mLastLocation = location
                }
            })
    }

    override fun onCompleted(data: LoginResponse) {

        // Skips all UI work if the response arrives after the activity was destroyed.
        if (!isDestroyed) {
            buttonSignIn.showButtonRevealAnim()
            editTextPhone.isEnabled = true
            buttonSignUp.isEnabled = true

            // Reads only the first entry of data, so data must hold at least one entry. Its
            // api_token is stored before the OTP screen opens.
            TransportUtils().setToken(data.data[0].api_token)

            val intent = Intent(this@LoginActivity, OtpVerificationActivity::class.java)
            // The field was disabled while the request ran, so it still holds the number that was
            // sent.
            intent.putExtra("PHONE", editTextPhone.text.toString())
            // Matches the fixed 965 passed to the presenter at sign-in.
            intent.putExtra("CODE", "965")
            // Coordinates travel as strings, for example a latitude of 12.5 becomes "12.5". Empty
            // strings are sent when no location has been read.
            if (mLastLocation != null) {
                intent.putExtra("latitude", mLastLocation!!.latitude.toString())
                intent.putExtra("longitude", mLastLocation!!.longitude.toString())
            } else {
                intent.putExtra("latitude", "")
                intent.putExtra("longitude", "")
            }
            startActivity(intent)
        }

    }

    // Shows the server message or the exception text, then restores the controls locked by
    // mobileValidationSuccess.
    override fun onFailed(msg: String) {
        if (!isDestroyed) {
            showToast(msg, this@LoginActivity)
            buttonSignIn.showButtonRevealAnim()
            editTextPhone.isEnabled = true
            buttonSignUp.isEnabled = true
        }
    }

    // The presenter calls this for a blank or whitespace-only number, before any request is made.
    override fun invalidMobileNumber() {
        if (!isDestroyed) {
            showToast(getString(R.string.invalid_mobile_number), this@LoginActivity)
            buttonSignIn.showButtonRevealAnim()
            editTextPhone.isEnabled = true
            buttonSignUp.isEnabled = true
        }
    }

    // Starts AWSMobileClient initialisation. The startup callback only writes a debug log, and
    // nothing in this screen waits on it.
    private fun initAmazonAWS() {
        AWSMobileClient.getInstance()
            .initialize(this, AWSStartupHandler {
                Log.d(
                    "YourMainActivity",
                    "AWSMobileClient is instantiated and you are connected to AWS!"
                )
            }
            ).execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending 2000 ms splash callback, so it cannot start HomeActivity or touch the
        // views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The views are wired as soon as any result arrives, even if some permissions were denied.
        // An empty result array, which the platform returns for a cancelled request, leaves the
        // buttons without listeners.
        if (requestCode == Constants.REQUEST_LOCATION) {
            try {
                if (grantResults.isNotEmpty()) {
                    initViews()
                    getLocation()
                }
            } catch (e: Exception) {
            }
        }
    }
}
