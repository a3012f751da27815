/*
 * Supplies the home and earnings pages to a view pager, with titles from string resources. getItem
 * returns the second fragment for position 1 and the first for any other position. getCount is
 * fixed at 2, so fragmentList needs at least two entries.
 */
package com.talmeto.wagondriver.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.talmeto.wagondriver.R

class HomePagerAdapter(context: Context, fm: FragmentManager, var fragmentList: List<Fragment>) :
    FragmentStatePagerAdapter(fm) {
    val title: Array<String> = arrayOf(
        context.getString(R.string.home),
        context.getString(R.string.earnings)
    )

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> fragmentList[1]
            else -> fragmentList[0]
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return title[position]
    }

    override fun getCount(): Int {
        return 2
    }
}
