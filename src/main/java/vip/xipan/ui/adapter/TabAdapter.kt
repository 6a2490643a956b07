/*
 * Serves a caller-supplied list of fragments to a ViewPager by index and records which one is
 * shown.
 */
package vip.xipan.ui.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

/**
 * T must be a Fragment at runtime, because getItem casts each element.
 */
class TabAdapter<T>(fm: FragmentManager, fgList: ArrayList<T>) : FragmentPagerAdapter(fm) {
    private var listFg: ArrayList<T> = ArrayList()
    var currentFragment: T? = null

    init {
        listFg = fgList
    }

    override fun getCount(): Int {
        return listFg.size
    }

    override fun getItem(position: Int): Fragment {
        return listFg[position] as Fragment
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // Stays null until the pager first sets a primary item. After that it follows every page
        // change.
        currentFragment = `object` as T
        super.setPrimaryItem(container, position, `object`)
    }
}
