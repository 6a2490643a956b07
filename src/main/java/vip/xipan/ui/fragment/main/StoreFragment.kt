/*
 * Hosts a `ViewPager` with one page, a `StoreInfoFragment`, supplied through a `TabAdapter` built
 * on the activity's support fragment manager. The title array also has one entry, and `initData`
 * does nothing.
 */
package vip.xipan.ui.fragment.main

import android.support.v4.view.ViewPager

import java.util.ArrayList

import vip.xipan.R
import vip.xipan.ui.adapter.TabAdapter
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.ui.fragment.store.StoreInfoFragment

class StoreFragment : ModuleFragment() {
    lateinit var mTabAdapter: TabAdapter<ModuleFragment>
    var list: Array<String> = arrayOf("优惠")
    private var mList = ArrayList<ModuleFragment>()

    private var mStoreFragment: ModuleFragment? = null
    override fun initView() {
        mStoreFragment = StoreInfoFragment()
        mList.add(mStoreFragment!!)
        // Uses the activity's fragment manager rather than this fragment's child manager.
        mTabAdapter = TabAdapter<ModuleFragment>(activity!!.supportFragmentManager!!, mList)
        view!!.findViewById<ViewPager>(R.id.view_pager).adapter = mTabAdapter

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_store
    }

    override fun initData() {

    }
}
