/*
 * Shows the stored user's orders as a paged list, ten per request through the `orderslist` API,
 * and lets the user switch between two status filters. `initView` wires up the tab clicks, item
 * clicks and the `SmartRefreshLayout` refresh and load-more listeners. Every one of these paths
 * ends in `action()`, which reads the shared `mUserBean`, `mOrderStatus` and `mCurrentPage`.
 * Refreshes and filter switches clear `mList` and reset the page to 1 before loading, while
 * load-more advances the page first. Tapping an order opens `ReserveInfoActivity` with that order
 * as JSON, and an OK result from it triggers a refresh.
 */
package vip.xipan.ui.fragment.main

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.OrderBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.ReserveInfoActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.OrderAdapter
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class OrderFragment : ModuleFragment() {

    /**
     * Assigned in `initView`; `action()` writes to it on every successful response, so it must
     * exist before the first request returns.
     */
    lateinit var mAdapter: CommonAdapter<OrderBean>
    /**
     * Holds the items set on the adapter by the first page's response, and item positions from the
     * click listeners index into it; later pages go only to the adapter through `addItems`.
     */
    var mList: ArrayList<OrderBean?>? = null
    var mUserBean: UserBean? = null
    /**
     * Passed to `startActivityForResult` for every opened order and matched in `onActivityResult`
     * to decide whether to refresh.
     */
    val REQUEST_INFO: Int = 1888
    /**
     * One-based page number sent with each request; only refresh, `initData` or a failed load-more
     * change it besides `onLoadMore`.
     */
    var mCurrentPage: Int = 1
    /**
     * Status filter sent to `orderslist`; `checkButton` sets it to either 1 or -2.
     */
    var mOrderStatus: Int = 1

    override fun initView() {
        view!!.findViewById<LinearLayout>(R.id.layout_yudz).setOnClickListener {
            checkButton(true)
        }
        view!!.findViewById<LinearLayout>(R.id.layout_wanc).setOnClickListener {
            checkButton(false)
        }
        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(context)
        mAdapter = OrderAdapter(context!!)
        mAdapter.addOnItemChildClickListener(object : CommonAdapter.OnItemChildClickListener {
            override fun onItemClick(position: Int, view: View) {
                when (view.id) {
                    R.id.btn_refresh -> {
                        // `autoRefresh` runs the `onRefresh` listener set below, so this reloads
                        // from page 1.
                        this@OrderFragment.view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
                    }
                    R.id.btn_call_service -> {
                        showLoading()
                        // Looks up the tapped order's `orderType`, fetches its module info and,
                        // when code is 0, dials the returned `phoneNumber`; any other code shows
                        // the text from `AppUtil.showError`. The loading indicator is dismissed in
                        // both the success and the error callback.
                        mDisposables.add(RetrofitManager.getApiService()
                            .moduleInfo(mList?.get(position)?.orderType!!).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Consumer<ResponseBean<ModuleInfoBean>> {

                                override fun accept(it: ResponseBean<ModuleInfoBean>) {
                                    dismissLoading()
                                    if (it.code == 0) {
                                        AppUtil.callPhone(context!!, it.data!!.phoneNumber)
                                    } else {
                                        UiUtil.showToast(AppUtil.showError(it.code))

                                    }
                                }
                            }, object : Consumer<Throwable> {
                                override fun accept(e: Throwable) {
                                    dismissLoading()
                                    UiUtil.showToast(e.message)
                                }
                            }))
                    }
                }

            }
        })
        mAdapter.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Whatever the `orderType`, including values outside 1 to 4, the tap opens
                // `ReserveInfoActivity` with the order serialized by `Gson` under `REQUEST_INFO`;
                // the `!!` throws if the item or its type is null.
                when (mList?.get(position)?.orderType!!) {
                    1 -> {
                        startActivityForResult(
                            ReserveInfoActivity::class.java, Gson().toJson(
                                mList?.get(
                                    position
                                )
                            ), REQUEST_INFO
                        )
                    }
                    2,3,4 -> {
                        startActivityForResult(
                            ReserveInfoActivity::class.java, Gson().toJson(
                                mList?.get(
                                    position
                                )
                            ), REQUEST_INFO
                        )
                    }
                    else -> {
                        startActivityForResult(
                            ReserveInfoActivity::class.java, Gson().toJson(
                                mList?.get(
                                    position
                                )
                            ), REQUEST_INFO
                        )
                    }
                }

            }
        })
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener(object : OnRefreshListener {
                // Clearing `mList` before `action()` routes the next response through the
                // `initItems` branch, so the adapter's contents are replaced instead of appended
                // to.
                override fun onRefresh(it: RefreshLayout) {
                    showLoading()
                    mList?.clear()
                    mCurrentPage = 1
                    action()
                    // Ends the refresh animation after 1000 ms whether or not the request has
                    // finished.
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                        .finishRefresh(1000)
                }
            })
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // The page advances before the request is sent, so action() asks for the next
                    // page; a failed request steps it back.
                    mCurrentPage++
                    action()
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                        .finishLoadMore(1000)
                }
            })
        // Enabled at start; each successful response then turns it on or off according to how many
        // items the page returned.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadMore(true)
        // Read only once here; `action()` relies on this copy and returns early while it is
        // missing or its id is -1.
        mUserBean = App.usetInfo
        if (mUserBean == null || mUserBean!!.id == -1) {
            UiUtil.showToast("请重新登录")
        }
    }

    override fun initData() {
        // Also reached at the end of `checkButton`, so a filter switch always reloads from page 1.
        mList?.clear()
        mCurrentPage = 1
        action()
    }

    private fun action() {
        // No stored user: initView has already asked for a login.
        if (mUserBean == null || mUserBean!!.id == -1) {
            dismissLoading()
            return
        }
        showLoading()
        mDisposables.add(RetrofitManager.getApiService()
            .orderslist(mUserBean?.id!!, mOrderStatus, mCurrentPage, 10).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBean<ArrayList<OrderBean>>> {
                override fun accept(it: ResponseBean<ArrayList<OrderBean>>) {
                    dismissLoading()
                    if (it.code == 0) {
                        // For example, a first page with 10 orders replaces `mList` and calls
                        // `initItems`; a later page arrives while `mList` is non-empty and is
                        // appended with `addItems`.
                        if (mList == null || mList!!.size == 0) {
                            mList = if (it.data == null || it.data?.size == 0) {
                                // a single null item stands in for an empty result
                                ArrayList<OrderBean?>().apply {
                                    add(null)
                                }
                            } else {
                                // Adopts the response list itself as `mList`, so the adapter and
                                // `mList` start from the same items.
                                it.data as ArrayList<OrderBean?>
                            }
                            mAdapter.initItems(mList as MutableList<OrderBean>)
                        } else {
                            mAdapter.addItems(it.data)
                        }
                        // A full page (10 items) keeps load-more on; 7 items, an empty page or
                        // null data (counted as 0) turn it off.
                        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                            .setEnableLoadMore((it.data?.size ?: 0) >= 10)
                    } else {
                        // Undoes the increment from `onLoadMore` so that the next load-more asks
                        // for the same page again; page 1 is never stepped below.
                        if (mCurrentPage > 1) mCurrentPage--
                        UiUtil.showToast(AppUtil.showError(it.code))

                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    dismissLoading()
                    if (mCurrentPage > 1) mCurrentPage--
                    UiUtil.showToast(e.message)
                }
            }))
    }

    /**
     * `true` selects status 1, `false` selects status -2; each branch highlights one tab's text
     * colour, icon and underline and dims the other's, then reloads.
     */
    private fun checkButton(isYudz: Boolean) {
        if (isYudz) {
            mOrderStatus = 1
            view!!.findViewById<TextView>(R.id.tv_yudz).setTextColor(resources.getColor(R.color.tv_33))
            view!!.findViewById<ImageView>(R.id.iv_yudz).setImageResource(R.mipmap.ic_yudz_)
            view!!.findViewById<View>(R.id.v_yudz).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_yiwc).setTextColor(resources.getColor(R.color.tv_66))
            view!!.findViewById<ImageView>(R.id.iv_yiwc).setImageResource(R.mipmap.ic_wanc)
            view!!.findViewById<View>(R.id.v_yiwc).visibility = View.INVISIBLE
        } else {
            mOrderStatus = -2
            view!!.findViewById<TextView>(R.id.tv_yiwc).setTextColor(resources.getColor(R.color.tv_33))
            view!!.findViewById<ImageView>(R.id.iv_yiwc).setImageResource(R.mipmap.ic_wanc_)
            view!!.findViewById<View>(R.id.v_yiwc).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_yudz).setTextColor(resources.getColor(R.color.tv_66))
            view!!.findViewById<ImageView>(R.id.iv_yudz).setImageResource(R.mipmap.ic_yudz)
            view!!.findViewById<View>(R.id.v_yudz).visibility = View.INVISIBLE
        }
        // Emptying the list makes the reload after a filter switch replace the adapter items with
        // the new filter's first page.
        mList?.clear()
        initData()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for `REQUEST_INFO` refreshes the list; other results and request codes
        // only reach the superclass.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_INFO -> {
                    view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
                }
            }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_order
    }
}
