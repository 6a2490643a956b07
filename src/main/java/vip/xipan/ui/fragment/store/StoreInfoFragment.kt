/*
 * Shows a paged list of store items from the shopping-list API in a RecyclerView with
 * pull-to-refresh and load-more. initView builds the adapter and the refresh listeners. initData
 * and pull-to-refresh reset to page 1 and then call actionRequest. actionRequest fetches on the IO
 * scheduler and updates the list on the main thread. mList and mCurrentPage are shared by the
 * listeners and the request callbacks, so each request depends on the page state that the previous
 * ones left behind.
 */
package vip.xipan.ui.fragment.store

import android.support.v7.widget.LinearLayoutManager
import android.view.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.view_store.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.StoreBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class StoreInfoFragment : ModuleFragment() {

    /**
     * Page number sent to shoppinglist, starting at 1; load-more raises it and failures lower it
     * again, but never below 1.
     */
    var mCurrentPage = 1
    /**
     * While this is null or empty, the next successful response replaces the adapter items instead
     * of appending; after an empty first page it holds a single null entry.
     */
    var mList: ArrayList<StoreBean?>? = null
    lateinit var mAdapter: CommonAdapter<StoreBean>

    var mModuleInfoBean: ModuleInfoBean? = null

    override fun getLayoutId(): Int {
        return R.layout.view_store
    }

    override fun initView() {
        recycler_view.layoutManager = LinearLayoutManager(context)
        mAdapter = object : CommonAdapter<StoreBean> (context!!, R.layout.item_store, R.layout.item_null_view) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: StoreBean) {
                holder.setOnClick(R.id.btn_call_service, View.OnClickListener {
                    // The first item is the customer service entry
                    if (position == 0) {
                        // The room info is read at the tap: on a first start it is stored after initData.
                        mModuleInfoBean = App.roomInfo
                        // Nothing is dialed when the room info or its phone number is null.
                        if (mModuleInfoBean?.phoneNumber != null) AppUtil.callPhone(this@StoreInfoFragment.context!!, mModuleInfoBean?.phoneNumber?:"")
                    }
                })
                holder.setText(R.id.tv_product_name, item.productName)
                holder.setImage(R.id.iv_capter, App.imgBaseUrl+item.imgUrl)
                // Position 0 hides the credit text and shows the item's describes text; every
                // other position shows the price followed by the points label.
                if (position == 0) {
                    holder.setVisibility(R.id.tv_credit, false)
                    holder.setVisibility(R.id.tv_kfinfo, true)
                    holder.setText(R.id.tv_kfinfo, item.describes)
                    holder.setText(R.id.btn_call_service, "联系客服")
                    holder.setBackgroundRes(R.id.btn_call_service, R.drawable.shape_btn_yellow_bg)
                } else {
                    holder.setVisibility(R.id.tv_credit, true)
                    holder.setText(R.id.tv_credit, item.price.toString()+"积分")
                    holder.setVisibility(R.id.tv_kfinfo, false)
                    holder.setText(R.id.btn_call_service, "马上兑")
                    holder.setBackgroundRes(R.id.btn_call_service, R.drawable.shape_btn_gray_bg)
                }
            }
        }
        recycler_view.adapter = mAdapter

        refresh_layout.setOnRefreshListener {
            showLoading()
            mList?.clear()
            mCurrentPage = 1
            initData()
            // The refresh indicator is finished with a fixed delay, without waiting for the
            // request result.
            refresh_layout.finishRefresh(1000)
        }
        refresh_layout.setOnLoadMoreListener {
            // The page number goes up before the request, so the call asks for the next page; a
            // failed request steps it back.
            mCurrentPage++
            actionRequest()
            refresh_layout.finishLoadMore(1000)
        }
        refresh_layout.setEnableLoadMore(true)
    }

    override fun initData() {
        showLoading()
        mList?.clear()
        mCurrentPage = 1
        actionRequest()
    }

    private fun actionRequest() {
        // Asks for page mCurrentPage with a page size of 10; the subscription is added to
        // mDisposables.
        mDisposables.add(RetrofitManager.getApiService().shoppinglist(mCurrentPage, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<ArrayList<StoreBean>>> { bean ->
                    dismissLoading()
                    if (bean.code == 0) {
                        // An empty or null list means a first page, so the response replaces the
                        // items; otherwise it is appended. Example: page 1 returns 10 items and
                        // goes to initItems, then page 2 returns 4 and goes to addItems.
                        if (mList == null || mList?.size == 0) {
                            if (bean.data == null || bean.data?.size == 0) {
                                // A null entry shows the empty view
                                mList = arrayListOf()
                                mList?.add(null)
                            } else {
                                // mList now refers to the response list itself, so a later clear()
                                // empties that same list.
                                mList = bean.data as ArrayList<StoreBean?>
                            }
                            mAdapter.initItems(mList as MutableList<StoreBean>)
                        } else mAdapter.addItems(bean.data)
                        // Load-more stays on only after a full page of 10; in the example above,
                        // the 4 items on page 2 turn it off, and so does a null data list.
                        refresh_layout.setEnableLoadMore((bean.data?.size ?: 0) >= 10)
                    } else {
                        // Undoes the load-more increment so the next load-more asks for the same
                        // page again.
                        if (mCurrentPage > 1) mCurrentPage--
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, Consumer<Throwable> { e ->
                    dismissLoading()
                    // A failed request rolls back the page the same way as an error code.
                    if (mCurrentPage > 1) mCurrentPage--
                    UiUtil.showToast(e.message)
                }))
    }
}
