/*
 * Shows the logged-in user's orders for one status as a paged list of 10 per page. Pull-to-refresh
 * clears the list and reloads page 1, while load-more moves to the next page, and both fetch
 * through initData. Tapping a row opens ReserveInfoActivity with the order as JSON, and an OK
 * result from it triggers a refresh. A row's call-service button looks up a phone number for that
 * order's type and dials it.
 */
package vip.xipan.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.OrderBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.OrderAdapter
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class OrderActivity : BaseActivity() {

    /**
     * Request code shared by the row-click launch and onActivityResult, so only that detail
     * screen's OK result reloads the list.
     */
    val REQUEST_INFO = 1888

    lateinit var mAdapter: CommonAdapter<OrderBean>

    var mUserBean: UserBean? = null

    /**
     * One-based page index: refresh resets it to 1, load-more increments it, and a failed page
     * steps it back so the next load asks for the same page.
     */
    var mCurrentPage: Int = 1

    /**
     * Holds the first page of rows; refresh clears it so initData's null-or-empty check treats the
     * next response as a new first page.
     */
    var mList: ArrayList<OrderBean?>? = null

    /**
     * Status filter passed to orderslist, read from the "OrderStatus" extra (default 1) only when
     * a user is logged in.
     */
    var mOrderStatus: Int = 1

    override fun initView() {
        setTitleName("订单列表")
        recycler_view.layoutManager = LinearLayoutManager(this)
        mAdapter = OrderAdapter(this)

        mAdapter.addOnItemChildClickListener(object : CommonAdapter.OnItemChildClickListener {
            override fun onItemClick(position: Int, view: View) {
                when (view.id) {
                    R.id.btn_call_service -> {
                        showLoading()
                        // The tapped order's orderType picks which module's info to request, and
                        // the returned phoneNumber is dialled on success.
                        RetrofitManager.getApiService().moduleInfo(mList?.get(position)?.orderType!!)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    dismissLoading()
                                    if (it.code == 0) {
                                        AppUtil.callPhone(this@OrderActivity, it.data!!.phoneNumber)
                                    } else
                                        UiUtil.showToast(AppUtil.showError(it.code))
                                }, {
                                    dismissLoading()
                                    UiUtil.showToast(it.message)
                                })
                    }
                    R.id.btn_refresh -> {
                        refresh_layout.autoRefresh()
                    }
                }
            }
        })

        mAdapter.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Every orderType, including unlisted ones, opens ReserveInfoActivity with the
                // Gson JSON of the order under REQUEST_INFO.
                when (mList?.get(position)?.orderType!!) {
                    1 -> startActivityForResult(ReserveInfoActivity::class.java, Gson().toJson(mList?.get(position)), REQUEST_INFO)
                    2 -> startActivityForResult(ReserveInfoActivity::class.java, Gson().toJson(mList?.get(position)), REQUEST_INFO)
                    3 -> startActivityForResult(ReserveInfoActivity::class.java, Gson().toJson(mList?.get(position)), REQUEST_INFO)
                    4 -> startActivityForResult(ReserveInfoActivity::class.java, Gson().toJson(mList?.get(position)), REQUEST_INFO)
                    else -> startActivityForResult(ReserveInfoActivity::class.java, Gson().toJson(mList?.get(position)), REQUEST_INFO)
                }
            }
        })

        recycler_view.adapter = mAdapter

        // finishRefresh(1000) ends the indicator after a fixed delay, whether or not the request
        // has returned by then.
        refresh_layout.setOnRefreshListener {
            showLoading()
            mList?.clear()
            mCurrentPage = 1
            initData()
            refresh_layout.finishRefresh(1000)
        }

        // The page is advanced before fetching, and initData undoes this if the page fails.
        refresh_layout.setOnLoadMoreListener {
            mCurrentPage++
            initData()
            refresh_layout.finishLoadMore(1000)
        }
        // Each successful response later re-decides this from the size of the page it returned.
        refresh_layout.setEnableLoadMore(true)

        // Checked again in initData, which skips the request when no valid user is set.
        mUserBean = App.usetInfo
        if (mUserBean == null || mUserBean?.id == -1) {
            UiUtil.showToast("请重新登录")
        } else {
            mOrderStatus = intent.getIntExtra("OrderStatus", 1)
        }
    }

    override fun initData() {
        // Logged out: initView has already asked for a login, so no list is requested.
        if (mUserBean == null || mUserBean?.id == -1) {
            dismissLoading()
            return
        }
        showLoading()
        // Arguments are user id, status filter, page number and a page size of 10.
        RetrofitManager.getApiService().orderslist(mUserBean?.id!!, mOrderStatus, mCurrentPage, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissLoading()
                    if (it.code == 0) {
                        // An empty or cleared list means this response is a first page and
                        // replaces the adapter items, while any other page is appended. For
                        // example, after a refresh, page 1 with 3 orders goes through initItems.
                        if (mList == null || mList?.size == 0) {
                            // an empty result is shown as a single null placeholder item
                            mList = if (it.data == null || it.data?.size == 0) {
                                ArrayList<OrderBean?>().apply {
                                    add(null)
                                }
                            } else {
                                it.data as ArrayList<OrderBean?>
                            }
                            mAdapter.initItems(mList as MutableList<OrderBean>)
                        } else {
                            mAdapter.addItems(it.data)
                        }
                        // Load-more stays on only after a full page. With 10 items page 2 can be
                        // requested, but with 3 items, or the empty placeholder case, it is
                        // switched off.
                        refresh_layout.setEnableLoadMore((it.data?.size ?: 0) >= 10)
                    } else {
                        // Reverts the load-more increment so a retry asks for the same page, and
                        // it never drops below 1.
                        if (mCurrentPage > 1) mCurrentPage--
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, {
                    dismissLoading()
                    if (mCurrentPage > 1) mCurrentPage--
                    UiUtil.showToast(it.message)
                })
    }

    override fun getLayoutId() = R.layout.activity_order

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A matching OK result from the detail screen reloads from page 1 through the refresh
        // listener.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_INFO) {
            refresh_layout.autoRefresh()
        }
    }
}
