/*
 * Screen that shows the images of a driver request in a pager that cannot be swiped.
 */
package com.talmeto.wagondriver.activity.bookingdetail

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.customviews.NonSwipeableViewPager
import com.talmeto.wagondriver.services.DriverRequest

class ImageGalleryActivity : AppCompatActivity() {
    var mDriverRequest: DriverRequest? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_gallery)
         // The request arrives as a JSON string in the "DATA" extra and is rebuilt here with Gson.
         mDriverRequest = Gson().fromJson(intent.getStringExtra("DATA"), DriverRequest::class.java)
        val viewPager = findViewById<NonSwipeableViewPager>(R.id.viewPager)
        // When images is null, let yields null, so the pager is given no adapter and shows
        // nothing.
        viewPager.setAdapter(mDriverRequest!!.images?.let { GalleryAdapter(this, it) })
    }
}
