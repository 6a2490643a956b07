/*
 * Shows one venue's detail page: header info from moduleInfo(2), a list of bookable rooms from
 * lavipeditumlist(), a comment fragment and a row of date tabs. initView wires the views and click
 * handlers, and initData fills them from two RxJava requests whose results come back on the main
 * thread. Row clicks and dialog clicks both end in actionReserve, which opens ReserveLavipActivity
 * with the room as JSON and the selected tab's date. mModuleInfoBean supplies the phone number to
 * every call button and to the dialog, mList backs the adapter's item clicks, and mTabList runs
 * parallel to the tabs.
 */
package vip.xipan.ui.activity.lavipeditum

import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_ktv.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DateBean
import vip.xipan.bean.LavipeditumBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.dialog.LavipeditumItemDialog
import vip.xipan.ui.fragment.CommentFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

class LavipeditumActivity : BaseActivity() {

    private val mCommentFragment = CommentFragment()
    /**
     * Holds the rooms from the last successful list response; item clicks read it by adapter
     * position, so it has to match what the adapter shows.
     */
    var mList: ArrayList<LavipeditumBean>? = null
    var mRoomAdapter: CommonAdapter<LavipeditumBean>? = null
    /**
     * Stays null until moduleInfo(2) succeeds, so until then the call buttons do nothing and the
     * dialog gets a null phone; once it is set, initData skips that request.
     */
    var mModuleInfoBean: ModuleInfoBean? = null
    var mDialog: LavipeditumItemDialog? = null
    /**
     * Holds the room id taken from the "json_bean" extra; 0 means there is no room to open.
     */
    var mActionItem = 0
    /**
     * Tab i is built from mTabList[i], and actionReserve relies on that index match.
     */
    var mTabList = ArrayList<DateBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_ktv
    }

    override fun initView() {
        setTitleName("足浴介绍")
        val id = intent.getStringExtra("json_bean")
        // toInt throws NumberFormatException if the extra is not a plain integer; with no extra,
        // mActionItem stays 0.
        id?.also { mActionItem = it.toInt() }

        tv_call.setOnClickListener {
            mModuleInfoBean?.phoneNumber?.also {
                if (it.isNotBlank()) {
                    AppUtil.callPhone(this, it)
                }
            }
        }


        room_recycler_view.layoutManager = LinearLayoutManager(this)
        mRoomAdapter = object : CommonAdapter<LavipeditumBean>(this, R.layout.item_ktv) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: LavipeditumBean) {
                holder.setText(R.id.tv_price, "¥" + item.showPrice)
                // The original price shows only for discounted rooms, struck through; toInt drops
                // any decimals, so 88.5 shows as 88.
                holder.setVisibility(R.id.tv_org_price, item.discountPrice > 0)
                holder.setText(R.id.tv_org_price, item.price.toInt().toString())
                (holder.getView<TextView>(R.id.tv_org_price))?.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                holder.setText(R.id.tv_title, item.title)
                holder.setText(R.id.tv_info1, item.describes)
                if (null != item.picList && item.picList!!.size > 0) {
                    holder.setImage(R.id.img_view, App.imgBaseUrl + item.picList!![0])
                }
                holder.setOnClick(R.id.btn_reserve, View.OnClickListener {
                    // Reserve acts only while rooms remain: total 5 and occupy 5 leave 0, so the
                    // click is ignored and the button below is drawn gray.
                    if (item.total - item.occupy > 0) {
                        actionReserve(item)
                    }
                })
                holder.setOnClick(R.id.btn_phone_reserve, View.OnClickListener {
                    mModuleInfoBean?.phoneNumber?.also {
                        if (it.isNotBlank()) {
                            AppUtil.callPhone(this@LavipeditumActivity, it)
                        }
                    }
                })
                if (item.total - item.occupy > 0) {
                    holder.setBackgroundRes(R.id.btn_reserve, R.drawable.shape_yellow_5dp)
                    holder.setText(R.id.btn_reserve, "预定")
                } else {
                    holder.setBackgroundRes(R.id.btn_reserve, R.drawable.shape_gray999_5dp)
                    holder.setText(R.id.btn_reserve, "房满")
                }
            }

        }
        room_recycler_view.adapter = mRoomAdapter
        mRoomAdapter?.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {

                // The position comes from the adapter, whose items were set from mList, so a row
                // can only be clicked after a list has loaded.
                showItemDialog(mList!![position])

            }
        })

        mCommentFragment.setCommentType(2)
        supportFragmentManager.beginTransaction().add(R.id.fl_layout, mCommentFragment, "CommentFragment").commit()

        mTabList = DateUtil.getDateList()
        mTabList.forEach {
            val tab = tab_layout.newTab()
            val itemView = LayoutInflater.from(this).inflate(R.layout.view_date_item, null)
            val tv_date = itemView.findViewById<TextView>(R.id.tv_date);
            val tv_week = itemView.findViewById<TextView>(R.id.tv_week);
            tv_date.text = it.dateStr
            tv_week.text = it.weekStr
            tab.customView = itemView
            tab_layout.addTab(tab)
        }

        tv_map.setOnClickListener {
            AppUtil.actionMap(this, App.location, mModuleInfoBean)
        }


        refresh_layout.setOnRefreshListener {
            // The list is cleared before reloading; finishRefresh(1000) ends the spinner after
            // that delay whether or not the requests have answered.
            mList?.clear()
            initData()
            mCommentFragment.initData()
            refresh_layout.finishRefresh(1000)
        }

        refresh_layout.setEnableLoadMore(false)
    }

    /**
     * 弹出详情框
     */
    private fun showItemDialog(bean: LavipeditumBean) {
        // A single dialog is reused, and its listener, bean and phone are overwritten on each
        // call, so reserving from it always uses the bean shown last.
        if (mDialog == null) {
            mDialog = LavipeditumItemDialog(this)
        }
        mDialog?.setViewClick(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionReserve(bean)
            }
        })
        mDialog?.mBean = bean
        mDialog?.mPhone = mModuleInfoBean?.phoneNumber
        mDialog?.show()
    }

    override fun initData() {
        showLoading()
        // The header is fetched only while it is missing, so a refresh re-requests it only after
        // an earlier failure; on success this handler leaves the loading view for the list request
        // to dismiss.
        if (mModuleInfoBean == null) {
            mDisposables.add(RetrofitManager.getApiService().moduleInfo(2).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ResponseBean<ModuleInfoBean>> { bean ->
                if (bean.code == 0) {
                    mModuleInfoBean = bean.data;
                    view_pager.adapter = ImgPagerAdapter(this, mModuleInfoBean?.picList)
                    tv_module_title.text = mModuleInfoBean?.title
                    tv_address.text = mModuleInfoBean?.address
                    tv_business_hours.text = mModuleInfoBean?.businessHours
                } else {
                    dismissLoading()
                    UiUtil.showToast(AppUtil.showError(bean.code))
                }
            }, Consumer<Throwable> { e ->
                dismissLoading()
                UiUtil.showToast(e.message)
            }))
        }

        mDisposables.add(RetrofitManager.getApiService().lavipeditumlist().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ResponseBean<List<LavipeditumBean>>> { bean ->
            dismissLoading()
            if (bean.code == 0) {

                // The response list is cast and stored, so the adapter, the item clicks and the
                // refresh's clear all work on the same list object.
                mList = bean.data as ArrayList<LavipeditumBean>?
                mRoomAdapter?.initItems(mList)

                // This opens the dialog for the first item whose id equals mActionItem, once: it is
                // then set to 0, the value it has without the extra.
                for (item in mList!!) {
                    if (mActionItem == item.id) {
                        mActionItem = 0
                        showItemDialog(item)
                        break
                    }
                }

            } else {
                UiUtil.showToast(AppUtil.showError(bean.code))
            }
        }, Consumer<Throwable> { e ->
            dismissLoading()
            UiUtil.showToast(e.message)
        }))

    }

    fun actionReserve(bean: LavipeditumBean) {
        val bundle = Bundle()
        bundle.putString("json_bean", Gson().toJson(bean))
        // The reservation date is that of the selected tab, found by its index in mTabList, which
        // follows the tab order.
        bundle.putString("reach", mTabList[tab_layout.selectedTabPosition].date)
        startActivity(ReserveLavipActivity::class.java, bundle)
    }
}
