/*
 * Shows the user's clients in a paged list with pull-to-refresh and load-more. initView builds the
 * adapter and both refresh listeners, and initData checks the cached user before loading through
 * requestAction. requestAction asks clientlist for one page for the user's mobile number. When
 * mList is empty, the reply replaces the adapter contents; otherwise the page is appended.
 * mCurrentPage and mList are shared by the two listeners and the reply handler, so their order of
 * updates decides which page is fetched and whether items are replaced or appended.
 */
package vip.xipan.ui.activity.user

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

/**
 * @description: 我的客户
 */
class MyClientActivity : BaseActivity() {
    lateinit var mAdapter: CommonAdapter<UserBean>
    /**
     * Stays null until the first successful reply. Refresh clears it so the next reply takes the
     * replace branch instead of appending.
     */
    var mList: ArrayList<UserBean?>? = null
    var mUserBean: UserBean? = null
    /**
     * 1-based page number sent to clientlist. Load-more raises it before the request, and a
     * failure lowers it again.
     */
    var mCurrentPage = 1//默认第一页

    override fun initView() {
        setTitleName("我的客户")
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter is given both the client item layout and item_null_view. The latter matters
        // for the single null entry used when the first page is empty.
        mAdapter = object : CommonAdapter<UserBean>(this, R.layout.item_client, R.layout.item_null_view) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: UserBean) {
                holder.setText(R.id.tv_nickname, item.nickname)
                holder.setText(R.id.tv_mobile, item.mobile)
                holder.setText(R.id.tv_income, "¥ " + item.accumulatedIncome)
                holder.setImage(R.id.civ_head, item.userImg,
                        R.mipmap.ic_user_default_img)
            }
        }
        recyclerView.adapter = mAdapter
        //设置下拉刷新事件
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { refreshLayout ->
            showLoading()
            //清空数据
            mList?.clear()
            // Reset together with the cleared mList, so the reply to page 1 goes through initItems
            // rather than addItems.
            mCurrentPage = 1
            initData()
            // This call runs right after the request starts, so the indicator closes after the
            // given delay rather than when the reply arrives.
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(1000)
        }
        //设置上拉加载更多
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnLoadMoreListener { refreshLayout ->
            mCurrentPage++
            requestAction()
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMore(1000)
        }
        // Load-more starts enabled, and every successful reply sets it again from bean.total.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadMore(true)
    }

    override fun initData() {
        mUserBean = App.getUsetInfo()
        if (mUserBean == null || mUserBean!!.id == -1) {
            UiUtil.showToast("请重新登录")
            return
        }
        showLoading()
        requestAction()
    }

    private fun requestAction() {
        // Pages hold 10 items. The page counter is already advanced by load-more before this call, and
        // stepped back when the request fails.
        RetrofitManager.getApiService().clientlist(mUserBean?.mobile!!, mCurrentPage, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean ->
                    dismissLoading()
                    if (bean.code == 0) {
                        // An empty or null mList means this is the first page or a refresh, so the
                        // adapter contents are replaced.
                        if (mList == null || mList!!.size == 0) {
                            if (bean.data == null || bean.data!!.size == 0) {
                                // Example: page 1 returns no data, so mList becomes [null] and the
                                // adapter receives one null entry.
                                mList = ArrayList()
                                mList!!.add(null)
                            } else {
                                mList = bean.data as ArrayList<UserBean?>?
                            }
                            mAdapter.initItems(mList as MutableList<UserBean>)
                        } else {
                            mAdapter.addItems(bean.data)
                        }
                        // Load-more stays on only while bean.total is at least 10. For example, 7
                        // turns it off and 10 keeps it on.
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadMore(bean.total >= 10)
                    } else {
                        // Undoes the load-more increment so the next load-more asks for the same
                        // page again. Page 1 is never lowered.
                        if (mCurrentPage > 1) mCurrentPage--
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, { e ->
                    dismissLoading()
                    // Same rollback on a network or parsing error, so the page counter keeps
                    // matching the last page actually loaded.
                    if (mCurrentPage > 1) mCurrentPage--
                    UiUtil.showToast(e.message)
                })
    }

    override fun getLayoutId(): Int = R.layout.activity_my_client
}
