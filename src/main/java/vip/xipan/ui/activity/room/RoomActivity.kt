/*
 * Lists a hotel's room types with price, discount and vacancy, shows hotel details and a comment
 * list, and passes the chosen room and stay dates on to booking. initView builds the list adapter
 * and wires the clicks and pull-to-refresh, while initData fills the header from App.roomInfo and
 * loads rooms from RetrofitManager on the io scheduler, handling the reply on the main thread. The
 * stay dates live in reachDate and leaveDate; they start as today and tomorrow and DateActivity
 * can replace them. A room id passed in the intent opens that room's detail sheet after the first
 * successful load.
 */
package vip.xipan.ui.activity.room

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_room.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DayTimeEntity
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.RoomInfoBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.DateActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.dialog.RoomItemDialog
import vip.xipan.ui.fragment.CommentFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

//房型首页
class RoomActivity : BaseActivity() {
    //网络请求返回的酒店房间数据源
    var mRoomList: MutableList<RoomInfoBean>? = null
    //房型Adapter
    var mRoomAdapter: CommonAdapter<RoomInfoBean>? = null
    //网络请求返回的酒店基本信息
    var mModuleInfoBean: ModuleInfoBean? = null
    //评论列表
    private val mCommentFragment = CommentFragment()
    //房间数据选择Dialog
    var mRoomItemDialog: RoomItemDialog? = null
    //酒店地址选择
    var mMapDialog: AlertDialog? = null
    val mMapList = arrayOf("高德地图")
    //首页点击的房型id
    var mActionItem: Int = 0
    //到店日期和离店日期
    var reachDate = ""
    /**
     * Both dates start empty, are set in initView and onActivityResult, and go unchanged to
     * ReserveRoomActivity.
     */
    var leaveDate = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_room
    }

    override fun initView() {
        setTitleName("房型介绍")
        //如果是首页点击过来的，直接显示房型dialog
        mActionItem = intent.getStringExtra("json_bean")?.toInt() ?: 0
        // Offsets 0 and 1 give a one-night stay, which matches the fixed "共1晚" label set below.
        reachDate = DateUtil.toDayDate(0)
        leaveDate = DateUtil.toDayDate(1)
        tv_reach_date.text = DateUtil.getRoomDate(reachDate)
        tv_leave_date.text = DateUtil.getRoomDate(leaveDate)
        tv_reach_number.text = "共1晚"
        room_recycler_view.layoutManager = LinearLayoutManager(this)
        mRoomAdapter = object : CommonAdapter<RoomInfoBean>(this, R.layout.item_room) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: RoomInfoBean) {
                holder.setText(R.id.tv_title, item.title)
                holder.setText(R.id.tv_info1, item.cateringStr)
                holder.setText(R.id.tv_info2, "${item.roomArea}㎡")
                holder.setText(R.id.tv_info3, item.bedTypeStr)
                holder.setText(R.id.tv_info4, item.windowStr)
                // Checking for an empty list keeps get(0) from throwing on rooms without pictures.
                if (item.picList != null && item.picList!!.isNotEmpty()) {
                    holder.setImage(R.id.img_room, App.imgBaseUrl + item.picList?.get(0))
                }
                holder.setText(R.id.tv_price, "¥${item.showPrice}")
                if (item.discountPrice > 0) {
                    holder.setVisibility(R.id.tv_update_price, true)
                    holder.setVisibility(R.id.tv_price_old, true)
                    // If price is 300 and discountPrice is 260, the badge reads "已减40", the
                    // struck-out old price reads "300", and tv_price still shows showPrice.
                    holder.setText(R.id.tv_update_price, "已减${(item.price - item.discountPrice).toInt()}")
                    holder.setText(R.id.tv_price_old, item.price.toInt().toString())
                    val priceOld = holder.getView(R.id.tv_price_old) as TextView?
                    if (priceOld != null) {
                        // OR-ing the flag in adds strike-through without clearing the paint's
                        // other flags.
                        priceOld.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                    }
                } else {
                    holder.setVisibility(R.id.tv_update_price, false)
                    holder.setVisibility(R.id.tv_price_old, false)
                }
                holder.setOnClick(R.id.tv_reserve, View.OnClickListener {
                    // Free rooms are total minus occupy. With total 5 and occupy 5 the result is
                    // 0, so the tap does nothing and the button below shows "房满".
                    if (item.total - item.occupy > 0) {
                        actionReserve(item)
                    }
                })
                //大于0说明有空的房间，否则是房满
                if (item.total - item.occupy > 0) {
                    holder.setBackgroundRes(R.id.tv_reserve, R.drawable.shape_yellow_5dp)
                    holder.setText(R.id.tv_reserve, "预定")
                } else {
                    holder.setBackgroundRes(R.id.tv_reserve, R.drawable.shape_gray999_5dp)
                    holder.setText(R.id.tv_reserve, "房满")
                }
            }
        }
        //Adapter的点击事件
        mRoomAdapter?.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The position indexes mRoomList, the same list given to the adapter in initData.
                showItemDialog(mRoomList!![position])
            }
        })
        room_recycler_view.adapter = mRoomAdapter

        mCommentFragment.setCommentType(1)
        // The comment fragment is told its type before it is added into fl_content_bottom.
        supportFragmentManager.beginTransaction().add(R.id.fl_content_bottom, mCommentFragment, "CommentFragment").commit()

        tv_room_info.setOnClickListener {
            // Needs initData to have set mModuleInfoBean, because its phone number is what
            // HotelInfoActivity receives.
            startActivity(HotelInfoActivity::class.java, mModuleInfoBean!!.phoneNumber)
        }
        tv_date_info.setOnClickListener {
            startActivityForResult(DateActivity::class.java, DateActivity.DATA_REQUEST_CODE)
        }
        tv_map.setOnClickListener {
            showMap()
        }
        refresh_layout.setOnRefreshListener {
            // A refresh empties the list, then reloads both the rooms and the comments.
            // finishRefresh(1000) stops the animation after a fixed delay, not when the requests
            // finish.
            mRoomList?.clear()
            initData()
            mCommentFragment.initData()
            refresh_layout.finishRefresh(1000)
        }
        refresh_layout.setEnableLoadMore(false)
    }

    private fun showItemDialog(bean: RoomInfoBean) {
        // The sheet is built on first use and then reused, so later calls only swap mBean and
        // mPhone before showing it again.
        if (mRoomItemDialog == null) {
            mRoomItemDialog = RoomItemDialog(this)
            mRoomItemDialog?.setViewClick(View.OnClickListener {
                mRoomItemDialog?.dismiss()
                // The room the sheet shows now, not the one it was first built for.
                mRoomItemDialog?.mBean?.let { actionReserve(it) }
            })
        }
        mRoomItemDialog?.mBean = bean
        mRoomItemDialog?.mPhone = mModuleInfoBean?.phoneNumber
        mRoomItemDialog?.show()
    }


    override fun initData() {
        showLoading()
        // The header is filled only while mModuleInfoBean is null. Once App.roomInfo supplies it,
        // refreshes skip this block; if App.roomInfo is null, the block runs again on the next
        // call.
        if (mModuleInfoBean == null) {
            this.mModuleInfoBean = App.roomInfo
            view_pager.adapter = ImgPagerAdapter(this, mModuleInfoBean?.picList)
            tv_module_title.text = mModuleInfoBean?.title
            tv_address.text = mModuleInfoBean?.address
            // With no opening time the fallback formats to only its year, so the label reads
            // "2019年开业".
            tv_opening_time.text = DateUtil.getRoomDate(mModuleInfoBean?.openingTime ?: "2019-01-01 00:00:00",
                    "yyyy-MM-dd HH:mm:ss", "yyyy年") + "开业"
        }
        //从网络获取房型信息
        mDisposables.add(RetrofitManager.apiService
                .roomlist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<MutableList<RoomInfoBean>>> { bean ->
                    dismissLoading()
                    // Code 0 is success. Any other code is turned into a message by
                    // AppUtil.showError and shown as a toast.
                    if (bean.code == 0) {
                        mRoomList = bean.data
                        mRoomAdapter?.initItems(mRoomList)
                        //自动点击打开房间选择的dialog
                        for (room in mRoomList!!) {
                            // The first room whose id matches the intent's id is opened.
                            if (mActionItem == room.id) {
                                // Opened once: a refresh reloads the list without the sheet.
                                mActionItem = 0
                                showItemDialog(room)
                                break
                            }
                        }
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, Consumer<Throwable> { e ->
                    dismissLoading()
                    // The loading indicator is dismissed on both the success path and the error
                    // path, so it never stays stuck.
                    UiUtil.showToast(e.message)
                }))
    }

    //房间预定
    fun actionReserve(bean: RoomInfoBean) {
        val bundle = Bundle()
        // The whole room goes as JSON under "json_bean", together with the current reach and leave
        // strings.
        bundle.putString("json_bean", Gson().toJson(bean))
        bundle.putString("reach", reachDate)
        bundle.putString("leave", leaveDate)
        startActivity(ReserveRoomActivity::class.java, bundle)
    }

    private fun showMap() {
        // The user's location from App and the hotel info are handed to AppUtil.actionMap.
        AppUtil.actionMap(this, App.location, mModuleInfoBean)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or otherwise non-OK result leaves the previous dates and labels unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if (DateActivity.DATA_REQUEST_CODE == requestCode) {
                // Both extras are cast straight to DayTimeEntity, so DateActivity must return both
                // "date_start" and "date_end".
                val start = data?.getSerializableExtra("date_start") as DayTimeEntity
                val end = data?.getSerializableExtra("date_end") as DayTimeEntity
                // The year, month and day fields are joined with hyphens exactly as stored, so
                // single-digit parts stay unpadded.
                reachDate = "${start.year}-${start.month}-${start.day}"
                leaveDate = "${end.year}-${end.month}-${end.day}"
                // The night count is whatever DateUtil.dateDiff reports for the two strings under
                // the "yyyy-MM-dd" pattern, and it is shown as "共N晚".
                val count = DateUtil.dateDiff(reachDate, leaveDate, "yyyy-MM-dd")
                tv_reach_date.text = DateUtil.getRoomDate(reachDate)
                tv_leave_date.text = DateUtil.getRoomDate(leaveDate)
                tv_reach_number.text = "共" + count + "晚"

            }
        }
    }

}
