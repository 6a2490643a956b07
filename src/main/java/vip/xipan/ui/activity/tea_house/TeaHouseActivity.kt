/*
 * Shows a tea-house module screen with a banner, module details, one date tab per date from the
 * date utility, a list of bookable rooms and a comment fragment. initView wires the adapter, tabs,
 * listeners and fragment, and initData then fetches the module info (only while it is still null)
 * and the room list on the IO scheduler, delivering results on the main thread. Module info feeds
 * the phone, map and dialog actions, which do nothing useful until it has loaded. Reserving a
 * room, from its row or from its dialog, serializes the room and passes it with the selected tab's
 * date to ReserveTeaHouseActivity.
 */
package vip.xipan.ui.activity.tea_house

import android.graphics.Paint
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DateBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.TeaHouseBaseBean
import vip.xipan.bean.TeaHouseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.dialog.TeaHouseItemDialog
import vip.xipan.ui.fragment.CommentFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

class TeaHouseActivity : BaseActivity() {

    /**
     * Holds one DateBean per tab, in the same order the tabs are added, so a tab position indexes
     * this list directly.
     */
    var mTabList:ArrayList<DateBean> = ArrayList()

    /**
     * Latest list response; its tea list is handed to the item dialog.
     */
    var teaHouseBaseBean:TeaHouseBaseBean? = null

    var mRoomAdapter: CommonAdapter<TeaHouseBean>? = null

    var mList: ArrayList<TeaHouseBean>? = null

    /**
     * Stays null until the first successful module-info response, and initData refetches it only
     * while it is null.
     */
    var mModuleInfoBean: ModuleInfoBean? = null

    /**
     * Room id whose dialog should open once the list loads; 0 means none is pending.
     */
    var mActionItem:Int = 0

    override fun initView() {
        setTitleName("茶馆介绍");
        // The incoming "json_bean" extra carries a room id as text here, unlike the serialized
        // room sent under the same key in actionReserve.
        intent.getStringExtra("json_bean")?.let {
            mActionItem = it.toInt()
        }

        findViewById<LinearLayout>(R.id.tv_call).setOnClickListener{
            mModuleInfoBean?.phoneNumber?.takeIf { it.isNotBlank() }?.let {
                AppUtil.callPhone(this@TeaHouseActivity,it)
            }
        }

        findViewById<RecyclerView>(R.id.room_recycler_view).layoutManager = LinearLayoutManager(this);
        mRoomAdapter = object : CommonAdapter<TeaHouseBean>(this, R.layout.item_ktv){
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: TeaHouseBean) {
                holder.setText(R.id.tv_price,"¥${item.showPrice}")
                // The struck-through original price appears only when a discount is set, beside
                // the displayed showPrice.
                holder.setVisibility(R.id.tv_price2, item.discountPrice > 0)
                holder.setText(R.id.tv_price2,item.price.toInt().toString())
                (holder.getView(R.id.tv_price2) as TextView?)?.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                holder.setText(R.id.tv_title,item.title)
                holder.setText(R.id.tv_info1,item.describes)

                item.picList?.let { list ->
                    list.takeIf { it.size > 0 }?.let {
                        holder.setImage(R.id.iv_icon,"${App.imgBaseUrl}${it[0]}")
                    }
                }

                holder.setOnClick(R.id.btn_reserve) {
                    // A room is bookable only while free units remain: total 5 and occupy 5 give
                    // 0, so the tap is ignored and the button below turns gray with "房满".
                    if (item.total - item.occupy > 0){
                        actionReserve(item)
                    }
                }
                holder.setOnClick(R.id.btn_phone_reserve){
                    mModuleInfoBean?.phoneNumber?.takeIf { it.isNotBlank() }?.let {
                        AppUtil.callPhone(this@TeaHouseActivity,it)
                    }
                }

                if (item.total - item.occupy > 0){
                    holder.setBackgroundRes(R.id.btn_reserve,R.drawable.shape_yellow_5dp)
                    holder.setText(R.id.btn_reserve,"预定")
                }else {
                    holder.setBackgroundRes(R.id.btn_reserve,R.drawable.shape_gray999_5dp)
                    holder.setText(R.id.btn_reserve,"房满")
                }

            }
        }
        findViewById<RecyclerView>(R.id.room_recycler_view).adapter = mRoomAdapter

        mRoomAdapter?.addOnItemClickListener(object : CommonAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // The click position is used as an index into mList, so this relies on mList
                // holding the same items, in the same order, as the adapter.
                showItemDialog(mList?.get(position)!!)
            }
        })

        // The fragment is added once here, and the refresh listener reloads it through its own
        // initData.
        mCommentFragment.setCommentType(3)
        supportFragmentManager.beginTransaction().add(R.id.frame_layout,mCommentFragment,"CommentFragment").commit()

        //获取标签日期列表
        mTabList = DateUtil.getDateList()
        mTabList.forEach {
            // Each tab gets a custom view showing the date and weekday for its DateBean.
            findViewById<TabLayout>(R.id.tab_layout).newTab().apply {
                val view = LayoutInflater.from(this@TeaHouseActivity).inflate(R.layout.view_date_item,null)
                val tvDate = view.findViewById<TextView>(R.id.tv_date)
                val tvWeek = view.findViewById<TextView>(R.id.tv_week)
                tvDate.text = it.dateStr
                tvWeek.text = it.weekStr
                customView = view
                findViewById<TabLayout>(R.id.tab_layout).addTab(this)
            }
        }

        findViewById<LinearLayout>(R.id.tv_map).setOnClickListener {
            AppUtil.actionMap(this, App.location ,mModuleInfoBean)
        }

        // A refresh clears the room list and reruns both loads, and finishRefresh(1000) ends the
        // refresh animation after a delay whether or not the requests have finished.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { refreshLayout ->
            mList?.clear()
            initData()
            mCommentFragment.initData()
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(1000)
        }
        // Load-more is disabled because the whole room list arrives in a single response.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadMore(false)
    }

    var mDialog: TeaHouseItemDialog? = null

    /**
     * One dialog instance is reused, and each call overwrites its click handler, room, tea list
     * and phone so it never shows a previously tapped room.
     */
    private fun showItemDialog(bean: TeaHouseBean) {
        if (mDialog == null){
            mDialog = TeaHouseItemDialog(this)
        }
        mDialog?.run {
            viewClick = View.OnClickListener {
                actionReserve(bean)
            }
            mBean = bean
            mTeaList = teaHouseBaseBean?.tea
            mPhone = mModuleInfoBean?.phoneNumber
        }
        mDialog?.show()
    }

    private val mCommentFragment = CommentFragment()
    override fun initData() {
        showLoading()

        // Module info is fetched only while it is null, so a refresh after a successful load only
        // reloads the room list.
        if(mModuleInfoBean == null){
            RetrofitManager.getApiService()
                    .moduleInfo(3)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bean: ResponseBean<ModuleInfoBean> ->
                        if (bean.code == 0) {
                            // On success the loading indicator is left up, since the room-list
                            // response dismisses it; only a module-info failure dismisses it here.
                            mModuleInfoBean = bean.data
                            //显示banner
                            findViewById<ViewPager>(R.id.view_pager).adapter = ImgPagerAdapter(this,mModuleInfoBean?.picList)
                            findViewById<TextView>(R.id.tv_module_title).text = mModuleInfoBean?.title
                            findViewById<TextView>(R.id.tv_address).text = mModuleInfoBean?.address
                            findViewById<TextView>(R.id.tv_business_hours).text = mModuleInfoBean?.businessHours
                        } else {
                            dismissLoading()
                            UiUtil.showToast(AppUtil.showError(bean.code))
                        }
                    }, { e ->
                        dismissLoading()
                        UiUtil.showToast(e.message)
                    })
        }


        RetrofitManager.getApiService()
                .teahouselist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean: ResponseBean<TeaHouseBaseBean> ->
                    dismissLoading()
                    if (bean.code == 0) {
                        teaHouseBaseBean = bean.data
                        // mList is replaced by the list from the response and handed to the
                        // adapter, which also feeds the row-click lookup.
                        mList = teaHouseBaseBean?.teahouse
                        mRoomAdapter?.initItems(mList)

                        //导航打开相应项的DIALOG
                        mList!!.forEach {
                            // mActionItem is reset once used, so a pull-to-refresh that reloads
                            // the list does not open this item's dialog again.
                            if (mActionItem == it.id){
                                mActionItem = 0
                                showItemDialog(it)
                                // Leaves the subscribe lambda after the first matching id, so at
                                // most one dialog opens.
                                return@subscribe
                            }
                        }
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, { e ->
                    dismissLoading()
                    UiUtil.showToast(e.message)
                })
    }

    fun actionReserve(bean: TeaHouseBean){
        val bundle =Bundle()
        val gson = Gson()
        // The room is serialized with Gson so the next activity receives it as a JSON string.
        bundle.putString("json_bean",gson.toJson(bean))
        // The reach date comes from the currently selected tab, indexed into mTabList in the same
        // order the tabs were added.
        bundle.putString("reach",mTabList[findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition].date)
        startActivity(ReserveTeaHouseActivity::class.java,bundle)
    }


    override fun getLayoutId(): Int = R.layout.activity_ktv
}
