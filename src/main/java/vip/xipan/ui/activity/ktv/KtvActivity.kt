/*
 * Shows a KTV venue screen with a venue header, a list of rooms with prices and reserve buttons, a
 * row of date tabs and a comments fragment. initView wires the views and listeners, and initData,
 * which pull-to-refresh runs again, loads the venue info and the room list. Tapping a room opens a
 * single reused KtvItemDialog. Reserving from a row button or from the dialog goes through
 * actionReserve, which passes the room as JSON plus the date of the selected tab. A room id passed
 * in the "json_bean" extra opens that room's dialog after the first successful list load.
 */
package vip.xipan.ui.activity.ktv

import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.widget.TextView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_ktv.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DateBean
import vip.xipan.bean.KtvInfoBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.dialog.KtvItemDialog
import vip.xipan.ui.fragment.CommentFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

class KtvActivity : BaseActivity() {

    /**
     * Latest list returned by ktvlist; item clicks index into it by adapter position, so it must
     * match what the adapter shows.
     */
    var mList: MutableList<KtvInfoBean>? = null
    var mRoomAdapter: CommonAdapter<KtvInfoBean>? = null
    private val mCommentFragment = CommentFragment()

    var mDialog: KtvItemDialog? = null
    /**
     * Id of the room to open on arrival; 0 means none.
     */
    var mActionItem = 0

    var mModuleInfoBean: ModuleInfoBean? = null
    /**
     * Kept in the same order as tab_layout's tabs, so the selected tab position indexes straight
     * into it.
     */
    var mTabList = ArrayList<DateBean>()

    // Room currently shown in the dialog
    private var mDialogBean: KtvInfoBean? = null

    override fun initView() {
        setTitleName("KTV介绍")

        intent.getStringExtra("json_bean")?.let {
            // The extra carries a room id as text; toInt throws NumberFormatException if it is not
            // numeric.
            mActionItem = it.toInt()
        }

        tv_call.setOnClickListener {
            mModuleInfoBean?.let {
                // Until the venue info has loaded, or when it has no non-blank number, the tap
                // does nothing.
                if (it.phoneNumber.isNullOrBlank().not()) {
                    AppUtil.callPhone(this, it.phoneNumber!!)
                }
            }
        }

        room_recycler_view.layoutManager = LinearLayoutManager(this)
        mRoomAdapter = object : CommonAdapter<KtvInfoBean>(this, R.layout.item_ktv) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: KtvInfoBean) {
                holder.setText(R.id.tv_price, "¥${item.showPrice}")
                // The crossed-out original price appears only when discountPrice is positive; its
                // text is set either way.
                holder.setVisibility(R.id.tv_tag_price, item.discountPrice > 0)
                holder.setText(R.id.tv_tag_price, item.price.toInt().toString())
                (holder.getView(R.id.tv_tag_price) as TextView?)?.let { tv ->
                    tv.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                }
                holder.setText(R.id.tv_title, item.title)
                holder.setText(R.id.tv_info1, item.describes)
                item.picList?.let { picList ->
                    if (picList.isNotEmpty()) {
                        holder.setImage(R.id.iv_img, "${App.imgBaseUrl}${picList[0]}")
                    }
                }

                holder.setOnClick(R.id.btn_reserve) {
                    // A room is reservable only while some are free: with total 5 and occupy 5 the
                    // difference is 0, so the tap is ignored.
                    if (item.total - item.occupy > 0) {
                        actionReserve(item)
                    }
                }

                holder.setOnClick(R.id.btn_phone_reserve) {
                    mModuleInfoBean?.let {
                        if (it.phoneNumber.isNullOrBlank().not()) {
                            AppUtil.callPhone(this@KtvActivity, it.phoneNumber!!)
                        }
                    }
                }

                // Uses the same availability test as the click above, so the button's look matches
                // whether it responds.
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
                // The position maps directly into mList, the same list handed to initItems.
                showItemDialog(mList!![position])
            }

        })

        // Uses the same value 4 as the moduleInfo request below.
        mCommentFragment.setCommentType(4)
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container_layout, mCommentFragment, "CommentFragment")
        }.commit()

        // One tab is added per DateBean in list order, which keeps tab positions aligned with
        // mTabList.
        mTabList = DateUtil.getDateList()
        mTabList.forEach {
            val tab = tab_layout.newTab()
            val tabView = LayoutInflater.from(this).inflate(R.layout.view_date_item, null)
            val tvDate = tabView.findViewById<TextView>(R.id.tv_date)
            val tvWeek = tabView.findViewById<TextView>(R.id.tv_week)
            tvDate.text = it.dateStr
            tvWeek.text = it.weekStr
            tab.customView = tabView
            tab_layout.addTab(tab)
        }

        tv_map.setOnClickListener {
            AppUtil.actionMap(this, App.location, mModuleInfoBean)
        }

        refresh_layout.apply {
            setOnRefreshListener {
                mList?.clear()
                initData()
                mCommentFragment.initData()
                // Ends the refresh spinner after 1000 ms, whether or not the requests have
                // finished.
                finishRefresh(1000)
            }
            setEnableLoadMore(false)
        }
    }

    private fun showItemDialog(bean: KtvInfoBean) {
        // Stored before showing so the click handler, which is attached only once when the dialog
        // is first built, reserves the room currently displayed.
        mDialogBean = bean
        if (mDialog == null) {
            mDialog = KtvItemDialog(this)
            mDialog?.setViewClick {
                mDialogBean?.let { actionReserve(it) }
            }
        }
        mDialog?.mBean = bean
        mDialog?.mPhone = mModuleInfoBean?.phoneNumber
        mDialog?.show()
    }

    override fun initData() {
        showLoading()
        // Venue info is fetched only until it first succeeds, so later refreshes reload only the
        // room list.
        if (mModuleInfoBean == null) {
            RetrofitManager.getApiService().moduleInfo(4)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // On success the loading indicator stays up; the room list response
                        // dismisses it.
                        if (it.code == 0) {
                            mModuleInfoBean = it.data
                            view_pager.adapter = ImgPagerAdapter(this, mModuleInfoBean?.picList)
                            tv_module_title.text = mModuleInfoBean?.title
                            tv_address.text = mModuleInfoBean?.address
                            tv_business_hours.text = mModuleInfoBean?.businessHours
                        } else {
                            dismissLoading()
                            UiUtil.showToast(AppUtil.showError(it.code))
                        }
                    }, {
                        dismissLoading()
                        UiUtil.showToast(it.message)
                    })
        }

        RetrofitManager.getApiService().ktvlist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissLoading()
                    if (it.code == 0) {
                        mList = it.data
                        mRoomAdapter?.initItems(mList)

                        // Stops at the first room whose id matches. Clearing mActionItem first
                        // means a refresh reloads the list without reopening the dialog.
                        mList!!.forEach { ktvInfoBean ->
                            if (mActionItem == ktvInfoBean.id) {
                                // Opened once: a refresh reloads the list without the sheet.
                                mActionItem = 0
                                showItemDialog(ktvInfoBean)
                                return@subscribe
                            }
                        }
                    } else {
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                })
    }

    /**
     * 预定
     */
    fun actionReserve(bean: KtvInfoBean) {
        val bundle = Bundle()
        bundle.putString("json_bean", Gson().toJson(bean))
        // Reservation date comes from the selected tab; for example, with the third tab selected
        // it uses mTabList[2].date.
        bundle.putString("reach", mTabList[tab_layout.selectedTabPosition].date)
        startActivity(ReserveKtvActivity::class.java, bundle)
    }

    override fun getLayoutId() = R.layout.activity_ktv
}
