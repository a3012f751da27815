/*
 * The driver's main screen: a pager that can't be swiped, holding home and earnings tabs, and an
 * online switch. The switch starts from the stored status. When the user toggles it, the change
 * goes to the server: a "1" status stores the change and starts TrackerService or broadcasts its
 * stop action, while any other answer or an error flips the switch back without sending again. A
 * closed rating dialog rebuilds both pages, and crop results are passed to every fragment.
 */
package com.talmeto.wagondriver.activity.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.activity.profile.ProfileActivity
import com.talmeto.wagondriver.adapter.HomePagerAdapter
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.customviews.NonSwipeableViewPager
import com.talmeto.wagondriver.fragments.earnings.EarningsFragment
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.TrackerService
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast
import com.theartofdev.edmodo.cropper.CropImage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeActivity : BaseActivity(), HomeListner {

    /**
     * Kept in a field so that resetSwitch can detach this same instance and attach it again.
     */
    private val onlineStatusListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> updateOnlineStatus(isChecked) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setPages()
        findViewById<TabLayout>(R.id.tabLayoutHome).setupWithViewPager(findViewById<NonSwipeableViewPager>(R.id.viewPagerHome))

        val switchOnlineStatus = findViewById<SwitchCompat>(R.id.switchOnlineStatus)
        // The switch is set before the listener is attached, so restoring the stored state sends
        // no request. A driver who is already online gets the tracker started at once.
        switchOnlineStatus.isChecked = TransportUtils().getOnlineStatus()
        if (switchOnlineStatus.isChecked) {
            startTracker()
        }
        switchOnlineStatus.setOnCheckedChangeListener(onlineStatusListener)
    }

    private fun setPages() {
        // Each call makes a new adapter with new fragment instances, which onRatingDialogClosed
        // relies on to reload both pages.
        findViewById<NonSwipeableViewPager>(R.id.viewPagerHome).adapter =
            HomePagerAdapter(this, supportFragmentManager, listOf(HomeFragment(), EarningsFragment()))
    }

    /**
     * Sends the new availability with the driver's mobile and last location; only an accepted
     * change is stored and turns tracking on or off, otherwise the switch goes back.
     */
    private fun updateOnlineStatus(online: Boolean) {
        showProgress()
        // This may be null before HomeFragment has a location, and then both coordinates are sent
        // as empty strings.
        val location = HomeFragment.mLastLocation
        // Driver details must already be stored, because the !! throws when they are not.
        WagonServices.create(WagonApplication.instance).updateOnlineStatus(
            TransportUtils().getDriverDetails()!!.driver_mobile,
            location?.latitude?.toString() ?: "",
            location?.longitude?.toString() ?: "",
            if (online) 1 else 0
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                hideProgress()
                // Only the string "1" counts as accepted. A missing status or any other value goes
                // to resetSwitch.
                if (it.asJsonObject["status"]?.asString == "1") {
                    TransportUtils().setOnlineStatus(online)
                    // The tracker is stopped by broadcasting TRACKER_ACTION_STOP, not by
                    // stopService.
                    if (online) startTracker() else sendBroadcast(Intent(Constants.TRACKER_ACTION_STOP))
                } else {
                    resetSwitch(online)
                }
                // The server's message is shown as a toast whenever it is present, whether the
                // change was accepted or not.
                it.asJsonObject["message"]?.asString?.showToast(this)
            }, {
                hideProgress()
                resetSwitch(online)
                (it.localizedMessage ?: it.toString()).showToast(this)
            })
    }

    private fun resetSwitch(online: Boolean) {
        val switchOnlineStatus = findViewById<SwitchCompat>(R.id.switchOnlineStatus)
        // The listener is detached first, so the flip made in code doesn't call updateOnlineStatus
        // and send the opposite request. online is the value the user asked for, so !online
        // restores the old position.
        switchOnlineStatus.setOnCheckedChangeListener(null)
        switchOnlineStatus.isChecked = !online
        switchOnlineStatus.setOnCheckedChangeListener(onlineStatusListener)
    }

    private fun startTracker() {
        startService(
            Intent(this, TrackerService::class.java)
                .putExtra(Constants.TRACKER_TRANSPORT_ID, TransportUtils().getDriverDetails()?.vehicle_id)
        )
    }

    /**
     * After a completed and rated shipment both pages start again, so the counts and earnings are
     * loaded anew; the old home page's polling timer is stopped first.
     */
    override fun onRatingDialogClosed() {
        HomeFragment.timer.cancel()
        setPages()
    }

    /** HomeFragment starts the report photo's cropper with this activity as host: its result is handed on. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Every fragment gets the crop result, so each must check requestCode itself. Results
            // for other request codes are not passed on.
            supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This is the only menu item, so onOptionsItemSelected opens the profile for any item
        // without checking its id.
        menu.add(R.string.menu_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, ProfileActivity::class.java))
        return true
    }
}
