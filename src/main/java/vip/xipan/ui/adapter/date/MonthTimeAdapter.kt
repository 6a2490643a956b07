/*
 * Shows one calendar page per MonthTimeEntity. Each bound row gets a title and a new
 * DayTimeAdapter over entries built from java.util.Calendar: blank day-0 entries come before the
 * 1st, then one entry per real day.
 */
package vip.xipan.ui.adapter.date

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import java.util.Calendar

import vip.xipan.R
import vip.xipan.bean.DayTimeEntity
import vip.xipan.bean.MonthTimeEntity
import vip.xipan.ui.activity.DateActivity

/**
 * 单月视图的RecyclerView适配器
 */
class MonthTimeAdapter(
    private val datas: ArrayList<MonthTimeEntity>?,
    private val context: Context
) : RecyclerView.Adapter<MonthTimeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthTimeViewHolder {
        //获取子Item的布局
        val view = LayoutInflater.from(context).inflate(R.layout.item_recycler_timeplan, parent, false)
        return MonthTimeViewHolder(view, context)
    }

    override fun onBindViewHolder(holder: MonthTimeViewHolder, position: Int) {
        // getItemCount reports 0 when datas is null, so a bind only happens when a list is
        // present.
        val monthTimeEntity = datas!![position]

        //设置标题年月
        holder.plan_time_txt_month.text = "${monthTimeEntity.year} 年${monthTimeEntity.month} 月"

        //获取月历，并在1号之前填充空白日历元素
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, monthTimeEntity.year)
        // Calendar.MONTH is zero-based, so month 3 becomes 2, which is March.
        calendar.set(Calendar.MONTH, monthTimeEntity.month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK counts from Sunday as 1, so a 1st on Wednesday gives 4 and the loop below
        // adds 3 blanks, while a Sunday 1st adds none.
        val dayOfWeek: Int = calendar.get(Calendar.DAY_OF_WEEK)//获取当月1号所在星期的数值
        val dayTimeEntitys = ArrayList<DayTimeEntity>()
        for (i in 1..dayOfWeek - 1) {
            dayTimeEntitys.add(DayTimeEntity(0, monthTimeEntity.month, monthTimeEntity.year, position))//大于0的记录为当月的天数，填充空白天
        }

        //计算当月天数并创建1-29/30/31天
        calendar.add(Calendar.MONTH, 1)
        // Stepping to the 1st of next month and back one day lands on this month's last day, so
        // February 2024 gives 29.
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val daysOfCurMonth = calendar.get(Calendar.DAY_OF_MONTH)
        for (dayOfMonth in 1..daysOfCurMonth) {
            //第一个月标记已过去的天和今天
            if (position == 0) {
                // Only the first page tags its days: days earlier than DateActivity.today get 100,
                // and the day equal to it gets 101.
                if (dayOfMonth < DateActivity.today) {
                    dayTimeEntitys.add(DayTimeEntity(dayOfMonth, monthTimeEntity.month, monthTimeEntity.year, position, 100))
                } else if (dayOfMonth == DateActivity.today) {
                    dayTimeEntitys.add(DayTimeEntity(dayOfMonth, monthTimeEntity.month, monthTimeEntity.year, position, 101))
                } else {
                    dayTimeEntitys.add(DayTimeEntity(dayOfMonth, monthTimeEntity.month, monthTimeEntity.year, position))
                }
            } else {
                dayTimeEntitys.add(DayTimeEntity(dayOfMonth, monthTimeEntity.month, monthTimeEntity.year, position))
            }
        }

        //设置适配器
        val dayAdapter = DayTimeAdapter(dayTimeEntitys, context)
        holder.plan_time_recycler_content.adapter = dayAdapter
    }

    override fun getItemCount(): Int = datas?.size ?: 0
}
