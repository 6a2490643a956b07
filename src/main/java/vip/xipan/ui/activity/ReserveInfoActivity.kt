/*
 * Shows the details of one order, parsed from a JSON extra, and offers actions that depend on its
 * status. initView parses the order into mBean and wires both buttons, and initData then fills
 * every view from mBean, so it must run after initView. For status 1, btn_info cancels the order
 * through the API; for other statuses it reopens a booking screen chosen by orderType. btn_finish
 * opens the comment screen only for status 2. A successful cancel changes the status locally and
 * redraws the screen through initData.
 */
package vip.xipan.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reserve_info.*

import vip.xipan.R
import vip.xipan.bean.OrderBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.ktv.KtvActivity
import vip.xipan.ui.activity.lavipeditum.LavipeditumActivity
import vip.xipan.ui.activity.room.RoomActivity
import vip.xipan.ui.activity.tea_house.TeaHouseActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

class ReserveInfoActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_reserve_info
    }

    /**
     * Parsed order shared by the click handlers, initData and cancelOrders; cancelOrders changes
     * its status.
     */
    var mBean: OrderBean? = null
    /**
     * 初始化界面
     */
    override fun initView() {
        setTitleName("")
        val json = intent.getStringExtra("json_bean")
        mBean = Gson().fromJson(json, OrderBean::class.java)
        btn_finish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Status 2 passes orderType on to CommentAddActivity; every other status returns
                // to MainActivity.
                if (mBean?.orderStatus == 2) {
                    val bundle = Bundle()
                    // The !! requires orderType to be present for status-2 orders, otherwise the
                    // click throws.
                    var orderType: Int = mBean?.orderType!!
                    bundle.putInt("orderType", orderType)
                    startActivity(CommentAddActivity::class.java, bundle)
                } else {
                    startActivity(MainActivity::class.java)
                }
            }
        })
        btn_info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only status 1 is cancellable; any other status, including a missing one, books
                // again.
                if (mBean?.orderStatus == 1) {
                    cancelOrders()
                } else {
                    againReserve()
                }
            }
        })

    }

    /**
     * 初始化数据
     */
    override fun initData() {
        tv_type.setText(mBean?.orderStatusText)
        tv_price.setText("¥ ${mBean?.price}")
        tv_name.setText(mBean?.reserveName)
        tv_mobile.setText(mBean?.mobile)
        // admissionTime and leaveTime must be present because of !!; the night count below is
        // their difference by date.
        tv_reach.setText(DateUtil.getRoomDate(mBean?.admissionTime!!))
        tv_leave.setText(DateUtil.getRoomDate(mBean?.leaveTime!!))
        var dateDiff = DateUtil.dateDiff(mBean?.admissionTime!!, mBean?.leaveTime!!, "yyyy-MM-dd")
        tv_reach_number.setText("共" + dateDiff + "晚")
        tv_title.setText(mBean?.merchandiseTitle)
        tv_create_time.setText(mBean?.createTime)
        // orderType 1 shows the room block and lodging labels; any other type, or a missing order,
        // hides it and shows the anticipated admission time instead.
        if (mBean != null && mBean?.orderType == 1) {
            layout_room.visibility = View.VISIBLE
            tv_reserve_info.setText("入住信息")
            tv_reserve_name.setText("入住人")
            layout_yudsj.visibility = View.GONE
        } else {
            layout_room.visibility = View.GONE
            tv_reserve_info.setText("预定信息")
            tv_reserve_name.setText("预定人")
            layout_yudsj.visibility = View.VISIBLE
            tv_yud_time.text = mBean?.anticipatedAdmissionTime

        }
        // Button labels and messages depend on status: 1 shows the admission date, 2 shows
        // updateTime as the completion time with minutes, and 3 or any unmatched value hides
        // tv_time.
        when (mBean?.orderStatus) {
            1 -> {
                btn_finish.text = "返回首页"
                btn_info.text = "取消预约"
                tv_time.text = "入住时间：${DateUtil.getRoomDate(mBean?.admissionTime
                        ?: "", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")}"
                if (mBean != null && mBean?.orderType == 1) {
                    tv_content.text = "感谢您的预定，祝您入住愉快"
                    tv_cancel_info.text = "订单确认后，取消请在入住前24小时取消"
                } else {
                    tv_content.text = "感谢您的预定，祝您愉快"
                    tv_cancel_info.text = "订单确认后，取消请在预定前24小时取消"
                }

            }
            2 -> {
                btn_finish.text = "写点评"
                btn_info.text = "再次预约"
                tv_content.setText("感谢您的预定，期待您再次使用晨屿")
                tv_cancel_info.setText("订单已经完成，欢迎再次下单")
                tv_time.text = "完成时间：${DateUtil.getRoomDate(mBean?.updateTime
                        ?: "", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")}"
            }
            3 -> {
                btn_finish.text = "返回首页"
                btn_info.text = "再次预约"
                tv_content.setText("感谢您的预定，期待您再次使用晨屿")
                tv_cancel_info.setText("订单已经取消，欢迎再次下单")
                tv_time.visibility = View.GONE
            }
            else -> {
                btn_finish.text = "返回首页"
                btn_info.text = "再次预约"
                tv_content.setText("感谢您的预定，期待您再次使用晨屿")
                tv_cancel_info.setText("订单已经过期，欢迎再次下单")
                tv_time.visibility = View.GONE
            }
        }
    }

    private fun cancelOrders() {
        // An id of 0 sends no request.
        if (mBean != null && mBean?.id == 0) {
            return
        }
        showLoading()
        // The request runs on the IO scheduler and its result is handled on the main thread, so
        // views can be updated.
        RetrofitManager.getApiService().cancelOrders(mBean?.id!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    dismissLoading()
                    // Code 0 is success: the status becomes 3 locally and initData redraws, hiding
                    // tv_time and relabelling btn_info, so a second tap books again instead of
                    // cancelling.
                    if (it.code == 0) {
                        mBean?.orderStatus = 3
                        initData()
                    } else {
                        // Nonzero codes are turned into a message by AppUtil.showError and shown
                        // as a toast; request errors show the exception message instead.
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, Consumer {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                })
    }

    private fun againReserve() {
        // Maps orderType 1 to 4 to the booking screens; other values do nothing.
        when (mBean?.orderType) {
            1 -> {
                startActivity(RoomActivity::class.java)

            }
            2 -> {
                startActivity(LavipeditumActivity::class.java)
            }
            3 -> {
                startActivity(TeaHouseActivity::class.java)
            }
            4 -> {
                startActivity(KtvActivity::class.java)
            }
        }
    }

    override fun finish() {
        // Always reports RESULT_OK with the incoming intent, whether or not the order was
        // cancelled.
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }
}
