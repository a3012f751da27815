/*
 * Builds one ImageView for each URL when the pager asks for that page, loads it with Picasso and
 * removes it when the pager drops the page. The view itself is the key object the pager tracks.
 */
package com.talmeto.wagondriver.activity.bookingdetail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.Picasso

/**
 * One page per image URL. The pager doesn't swipe, so tapping an image moves on to the next one.
 */
class GalleryAdapter(val context: Context, val images: List<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Picasso.get().load(images[position]).into(imageView)
        // Tapping wraps around: with 3 images, a tap on position 2 sets currentItem to (2 + 1) % 3
        // = 0. The container is cast to ViewPager, so this adapter must sit in one.
        imageView.setOnClickListener {
            (container as ViewPager).currentItem = (position + 1) % images.size
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
