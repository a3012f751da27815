/*
 * Shows the signed-in driver's profile and handles the account actions reached from it: wagon
 * details, photo cropping, language change, ratings, about and logout. onCreate reads the driver
 * from the DRIVER JSON in shared preferences, fills the views from that cached copy, then asks
 * ProfilePresenter for a fresh profile and starts a last-location lookup. onProfileSuccess stores
 * the response in TransportUtils().profile, which the wagon-details dialog and the initial rating
 * read from. Logout takes one of two paths depending on whether mLastLocation has arrived, and
 * both end in logoutUser.
 */
package com.talmeto.wagondriver.activity.profile

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.about.AboutActivity
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.reviews.RatingsActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.ProfileResponse
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.formatPrice
import com.talmeto.wagondriver.utils.profile

import kotlinx.android.synthetic.main.activity_profile.*

import org.apache.commons.lang3.StringEscapeUtils

class ProfileActivity : BaseActivity(), IProfileView {
    /**
     * Created with this activity as its view, so presenter results come back through the
     * IProfileView callbacks below.
     */
    var mProfilePresenter = ProfilePresenter(this)
    /**
     * Parsed once in onCreate and read with !! in getProfile, initViews and logoutUser, so the
     * stored DRIVER entry must parse to a non-null object.
     */
    var mDriverData: DriverData? = null
    /**
     * Stays null until the location lookup returns a non-null fix; the logout button checks it to
     * decide whether to send coordinates to the server.
     */
    var mLastLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_back)
        mDriverData = Gson().fromJson(
            SharedPreferencesHelper(this).getString(
                Constants.SharedPrefs.DRIVER, ""
            ), DriverData::class.java
        )
        initViews()
        // Runs after initViews, so the screen first shows cached preference values and then the
        // network response overwrites rating and balance.
        mProfilePresenter.getProfile(mDriverData!!.driver_id)
        getLocation()
    }

    /**
     * The lookup is asynchronous, so mLastLocation may still be null if the user logs out quickly.
     * Any exception thrown while requesting is ignored, which also leaves it null.
     */
    private fun getLocation() {
        try {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            // The listener is registered with the activity, so Play services removes it when the
            // activity stops.
            fusedLocationProviderClient.lastLocation
                .addOnSuccessListener(this) { location: Location? ->
                    if (location != null) {
                        mLastLocation = location
                    }
                }
        } catch (e: Exception) {
        }
    }

    private fun initViews() {
        val picasso = Picasso.get()
        // The cached image is shown at first; a cropped photo chosen later replaces it in
        // onActivityResult.
        picasso.load(mDriverData!!.image).into(imageViewProPic)
        buttonWagonDetails.setOnClickListener {
            // The dialog opens only after a profile response has been stored; before that, the
            // button does nothing. All four fields come from the first entry of data.
            if (TransportUtils().profile?.data != null) {
                val dialog = Dialog(this@ProfileActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_wagon_details)
                dialog.window
                    ?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.window
                    ?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val textViewWagonModel = dialog.findViewById<AppCompatTextView>(R.id.textViewWagonModel)
                textViewWagonModel.text = TransportUtils().profile!!.data!![0]!!.modelName
                val textViewVehicleName = dialog.findViewById<AppCompatTextView>(R.id.textViewVehicleName)
                // The vehicle name may carry HTML entities, e.g. "&amp;" becomes "&" before
                // display.
                textViewVehicleName.text = StringEscapeUtils.unescapeHtml4(TransportUtils().profile!!.data!![0]!!.vehicelName)
                val textViewWagonNumber = dialog.findViewById<AppCompatTextView>(R.id.textViewWagonNumber)
                textViewWagonNumber.text = TransportUtils().profile!!.data!![0]!!.registrationNumber
                val textViewWagonFromDate = dialog.findViewById<AppCompatTextView>(R.id.textViewWagonFromDate)
                textViewWagonFromDate.text = TransportUtils().profile!!.data!![0]!!.joiningDate

                dialog.findViewById<View>(R.id.buttonOk)
                    .setOnClickListener { dialog.dismiss() }
                // layoutDirection exists only from API 17 (JELLY_BEAN_MR1), hence the version
                // check; the saved language defaults to "en", so only an explicit "ar" flips the
                // dialog to right-to-left. The same check is repeated for the other two dialogs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && SharedPreferencesHelper(this@ProfileActivity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar"
                ) {
                    dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
                }
                dialog.show()
            }
        }

        imageViewPickProPic.setOnClickListener {
            // Opens the cropper with guidelines and a 1:1 aspect ratio; the cropped result comes
            // back through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(this@ProfileActivity)
        }

        findViewById<AppCompatTextView>(R.id.textViewLogout).setOnClickListener {
            val builder = AlertDialog.Builder(this@ProfileActivity)
            builder.setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.are_you_sure_you_want_to_logout))
                .setPositiveButton(getString(R.string.logout)) { dialog: DialogInterface, whichButton: Int ->
                    dialog.dismiss()
                    // Tracking is told to stop before either logout path starts.
                    sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))
                    // With a known fix, the server logout runs and the progress indicator stays up
                    // until onLogoutDone or onLogoutFail. For example, a latitude of 24.5 is sent
                    // as "24.5". Without a fix, the local logout happens at once.
                    if (mLastLocation != null) {
                        showProgress()
                        val driverMobil = mDriverData!!.driver_mobile
                        val latitude: String = mLastLocation!!.latitude.toString()
                        val longitude: String = mLastLocation!!.longitude.toString()
                        mProfilePresenter.logout(driverMobil, latitude, longitude)
                    } else {
                        logoutUser()
                    }
                }
                .setNegativeButton(android.R.string.no) { dialog: DialogInterface, whichButton: Int -> dialog.dismiss() }
            val dialog = builder.create()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && SharedPreferencesHelper(this@ProfileActivity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            dialog.show()
        }

        editTextName.setText(mDriverData?.driver_name)
        editTextPhone.setText(mDriverData?.driver_mobile)
        editTextEmail.setText(mDriverData?.email)
        // Falls back to "0" when no total earnings are stored; onProfileSuccess later replaces
        // this with the server balance.
        textViewPrice.text = SharedPreferencesHelper(this).getString(Constants.SharedPrefs.TOTAL_EARNINGS,"0")?.let { formatPrice(it) }

        // Uses the profile cached from an earlier response. Any exception from missing data or a
        // null rating is swallowed, leaving the rating bar at its layout value.
        try {
            if (TransportUtils().profile != null) {
                ratingBarProfile.rating = TransportUtils().profile?.data!![0]?.rating!!
            }
        } catch (e: Exception) {

        }

        findViewById<AppCompatTextView>(R.id.textViewChangeLanguage).setOnClickListener {
            val builder = AlertDialog.Builder(this@ProfileActivity)
            builder.setTitle(getString(R.string.change_language))
                .setMessage(getString(R.string.are_you_sure_you_want_to_change_language_to))
                .setPositiveButton(getString(R.string.language)) { dialog: DialogInterface, whichButton: Int ->
                    dialog.dismiss()
                    // The language switch is applied only after the user confirms.
                    changeLanguage()
                }
                .setNegativeButton("Cancel") { dialog: DialogInterface, whichButton: Int -> dialog.dismiss() }
            val dialog = builder.create()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && SharedPreferencesHelper(this@ProfileActivity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") {
                dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            dialog.show()
        }

        findViewById<View>(R.id.buttonRating).setOnClickListener {
            startActivity(
                Intent(this@ProfileActivity, RatingsActivity::class.java)
            )
        }

        findViewById<AppCompatTextView>(R.id.textViewAbout).setOnClickListener {
            startActivity(
                Intent(this@ProfileActivity,AboutActivity::class.java)
            )
        }
    }

    /**
     * Success and failure are handled the same way, so a failed server logout still signs the
     * driver out locally.
     */
    override fun onLogoutDone(element: JsonElement) {
        logoutUser()
    }

    override fun onLogoutFail(error: String?) {
        logoutUser()
    }

    /**
     * onSignOut receives model_id and vehicle_id before clearPreferences wipes the stored data.
     * Clearing afterwards means the next launch has no DRIVER entry.
     */
    private fun logoutUser() {
        mProfilePresenter.onSignOut(
            this,
            mDriverData!!.model_id,
            mDriverData!!.vehicle_id
        )
        SharedPreferencesHelper(
            this
        ).clearPreferences()
        // cancel stops the shared timer's scheduled tasks, and purge drops the cancelled tasks
        // from its queue.
        HomeFragment.timer.cancel()
        HomeFragment.timer.purge()
        // Closes the progress indicator shown on the server-logout path; the same call is made on
        // the no-location path.
        hideProgress()
        val intent =
            Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this screen and the rest of the back stack, so
        // pressing back cannot return to the signed-in screens.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId
            == android.R.id.home
        ) {
            // The toolbar's up arrow, set in onCreate, behaves like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFailed(msg: String?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // The cropped image is only shown in the view; this method does not send it anywhere.
            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                imageViewProPic.setImageURI(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    override fun onProfileSuccess(profileResponse: ProfileResponse) {
        // Responses whose status is not 1 are ignored, so the cached profile and the views keep
        // their previous values.
        if (profileResponse.status == 1) {
            // Stored for the wagon-details dialog and for the rating read in initViews.
            TransportUtils().profile = profileResponse
            ratingBarProfile.rating = profileResponse.data!![0]?.rating!!
            textViewPrice.text = formatPrice(profileResponse.data!![0]?.balance!!)
            // The wallet label is written only when amount_collect is non-empty; otherwise it
            // keeps its layout text.
            if (!profileResponse.data!![0]?.amount_collect.isNullOrEmpty()) {
            findViewById<AppCompatTextView>(R.id.textViewCashCollect).text = "Payment's wallet - ${formatPrice(profileResponse.data!![0]?.amount_collect!!)}"
            }
        }
    }
}
