/*
 * Shows a paged list of records for the logged-in user, ten per request. `initData` requests page
 * `mCurrentPage`. If `mList` is null or empty, the response replaces the adapter's items;
 * otherwise the page is appended. Pull-to-refresh clears `mList` and resets the page to 1.
 * Load-more advances the page before requesting it. Load-more stays enabled only while a page
 * returns at least ten items.
 */
package vip.xipan.ui.activity.user

import android.support.v7.widget.LinearLayoutManager

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_extract_list.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ExtractListBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class ExtractListActivity:BaseActivity(){

    var mUserBean:UserBean? = null
    /**
     * Holds the items handed to the adapter; while it is null or empty, the next successful
     * response replaces everything rather than appending.
     */
    var mList:ArrayList<ExtractListBean?>? = null
    /**
     * One-based page number sent with each request.
     */
    var mCurrentPage = 1

    /**
     * Assigned in `initView`, and the success callback uses it, so `initView` must have run before
     * any response arrives.
     */
    lateinit var mAdapter:CommonAdapter<ExtractListBean>

    override fun initData() {
        mUserBean = App.usetInfo
        // A missing user or an id of -1 skips the request and shows a re-login toast.
        if (mUserBean!=null && mUserBean!!.id != -1){
            showLoading()
            RetrofitManager.apiService
                    .withdrawList(mUserBean?.id!!,mCurrentPage,10)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        dismissLoading()
                        if (it.code == 0){
                            // After a refresh `mList` is empty, so page 1 takes this branch; on
                            // page 2, `mList` already holds ten items and the new data goes to
                            // `addItems`.
                            if (mList == null || mList!!.size == 0){
                                if (it.data!=null && it.data?.size != 0){
                                    mList = it.data as ArrayList<ExtractListBean?>
                                }else{
                                    // a single null item stands for the empty view
                                    mList = ArrayList()
                                    mList!!.add(null)
                                }
                                mAdapter.initItems(mList as MutableList<ExtractListBean>)
                            }else{
                                mAdapter.addItems(it.data)
                            }
                            // A full page (for example 10 items) keeps load-more on; 7 items, or
                            // null data counted as 0, turns it off.
                            refresh_layout.setEnableLoadMore((it.data?.size ?: 0)>=10)
                        }else{
                            // Undoes the increment from load-more so the same page is requested
                            // next time; page 1 is never reduced.
                            if (mCurrentPage > 1) mCurrentPage--
                            UiUtil.showToast(AppUtil.showError(it.code))
                        }
                    },Consumer {
                        dismissLoading()
                        if (mCurrentPage > 1) mCurrentPage--
                        UiUtil.showToast(it.message)
                    })
        }else{
            // Also hides the indicator shown by `onRefresh` when no request is sent.
            dismissLoading()
            UiUtil.showToast("请重新登录")
        }
    }

    override fun initView() {
        setTitleName("提现记录")
        recycler_view.layoutManager = LinearLayoutManager(this)
        // The second layout is for the empty-view row that a single null item stands for.
        mAdapter = object : CommonAdapter<ExtractListBean>(this,R.layout.item_extract,R.layout.item_extract_null_view){
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: ExtractListBean) {
                holder.setImageResource(R.id.iv_icon_state,item.withdrawStatusImg)
                holder.setText(R.id.tv_type,"提现到银行卡"+item.bankAccount)
                holder.setText(R.id.tv_time,item.createTime)
                holder.setText(R.id.tv_money,"+"+item.withdrawal)
            }
        }
        recycler_view.adapter = mAdapter
        refresh_layout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The indicator is shown here, and `initData` shows it again.
                showLoading()
                // Emptying the list sends the next response through the replace branch.
                mList?.clear()
                mCurrentPage = 1
                initData()
                // The refresh animation ends after a fixed 1000 ms delay, whether or not the
                // request has finished.
                refresh_layout.finishRefresh(1000)
            }
        })
        refresh_layout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number advances before the request; a failed request steps it back.
                mCurrentPage++
                initData()
                refresh_layout.finishLoadMore(1000)
            }
        })
        // On at first; the first successful response then sets it from the page size.
        refresh_layout.setEnableLoadMore(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_extract_list
    }
}
