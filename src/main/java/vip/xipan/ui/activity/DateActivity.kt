/*
 * Lets the user pick a date range from a vertical list of five consecutive months, starting with
 * the current one, and sends the range back to the calling activity. initData builds the month
 * list and the adapter. The companion fields startDay and stopDay hold the selection. Each
 * UpdataCalendar event redraws the list. Once stopDay holds a real day, a runnable posted with a
 * one-second delay returns both days with RESULT_OK and finishes. The event bus is registered in
 * initView and unregistered in onDestroy.
 */
package vip.xipan.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_date.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vip.xipan.R
import vip.xipan.bean.DayTimeEntity
import vip.xipan.bean.MonthTimeEntity
import vip.xipan.bean.UpdataCalendar
import vip.xipan.ui.adapter.date.MonthTimeAdapter
import vip.xipan.utils.LogUtil

class DateActivity : BaseActivity() {
    private var adapter:MonthTimeAdapter? = null
    private var datas: ArrayList<MonthTimeEntity>? = null
    companion object {
        val DATA_REQUEST_CODE = 1888
        /**
         * These live in the companion, so they are shared across instances and initData must reset
         * them on every launch.
         */
        var today: Int = 0
        lateinit var startDay: DayTimeEntity
        lateinit var stopDay: DayTimeEntity
    }


    override fun getLayoutId() = R.layout.activity_date


    override fun initView() {
        setTitleName("选择日期")
        EventBus.getDefault().register(this)
        recycler_view.layoutManager = LinearLayoutManager(this@DateActivity, LinearLayoutManager.VERTICAL, false)
    }

    override fun initData() {
        startDay = DayTimeEntity(0,0,0,0)
        // A day of -1 marks that no end date has been chosen yet, which onEventMainThread tests.
        stopDay = DayTimeEntity(-1,-1,-1,-1)

        datas = ArrayList()
        val mCalendar = Calendar.getInstance()
        today = mCalendar.get(Calendar.DAY_OF_MONTH)
        var year = mCalendar.get(Calendar.YEAR)
        // months run from 1 to 12, starting with the current one
        var curMonth = mCalendar.get(Calendar.MONTH) + 1
        for (i in 0..4) {
            datas?.add(MonthTimeEntity(year, curMonth, "$year--${curMonth}"))
            // Wraps December to January of the next year: from 11 the five months are 11, 12, 1,
            // 2, 3, because curMonth is set to 0 and then incremented.
            if (curMonth == 12) {
                year += 1
                curMonth = 0
            }
            curMonth++
        }
        adapter = MonthTimeAdapter(datas ,this@DateActivity)
        recycler_view.adapter = adapter
    }

    /**
     * 切换月份之后重新刷新数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UpdataCalendar) {
        adapter?.notifyDataSetChanged()
        if(stopDay.day==-1) {
            LogUtil.i("${TAG}a 入住:${startDay.month}月${startDay.day}日")
            // Cancels a pending return, so dropping the end date within the one-second delay keeps
            // the screen open.
            handler.removeCallbacks(runnable)
        }else{
            LogUtil.i("${TAG}a 离店:${stopDay.month}月${stopDay.day}日")
            handler.postDelayed(runnable,1000)
        }
    }


    var handler = Handler()
    /**
     * 以下是处理日期点击后的跳转事件
     */
    var runnable  = Runnable {
        val intent = Intent()
        // Both entities are passed as extras, so DayTimeEntity must be Serializable or Parcelable.
        intent.putExtra("date_start",startDay)
        intent.putExtra("date_end",stopDay)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


}
