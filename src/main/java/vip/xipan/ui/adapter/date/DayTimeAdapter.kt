/*
 * Shows a list of DayTimeEntity cells as a calendar grid and lets the user pick a check-in and
 * check-out day by tapping. The selection is not kept in the adapter but in the static
 * DateActivity.startDay and stopDay objects, so every cell reads and writes the same pair. In that
 * pair, a startDay year of 0 means nothing is chosen yet, and a stopDay year of -1 means no
 * check-out is set. Each click changes the pair and posts an UpdataCalendar event. A cell changes
 * its look only when onBindViewHolder runs again and compares its entity with the pair.
 */
package vip.xipan.ui.adapter.date

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.greenrobot.eventbus.EventBus
import vip.xipan.R
import vip.xipan.bean.DayTimeEntity
import vip.xipan.bean.UpdataCalendar
import vip.xipan.ui.activity.DateActivity

/**
 * days may be null, in which case getItemCount reports 0, so days!! in onBindViewHolder is never
 * reached with a null list.
 */
class DayTimeAdapter(private val days : ArrayList<DayTimeEntity>?, private val context : Context) : RecyclerView.Adapter<DayTimeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayTimeViewHolder {
        // The view is inflated against parent with attachToRoot false, so the parent's layout
        // params apply and RecyclerView attaches the view itself.
        val   view = LayoutInflater.from(context).inflate(R.layout.item_recycler_selectday, parent, false)
        return DayTimeViewHolder(view)
    }

    override fun onBindViewHolder(holder: DayTimeViewHolder, position: Int) {
        // position indexes days directly, so the list order is the grid order, including the day-0
        // padding cells.
        val entity = days!![position]

        // A day of 0 marks a cell with no date; it is disabled and its text is cleared.
        if(entity.day!=0){
            holder.tv_day_str.text = entity.day.toString()+""
            // Status 100 disables the cell and greys its text; 101 and any other status leave it
            // enabled with dark text.
            if(entity.status==100){
                holder.select_ly_day.isEnabled = false
                holder.tv_day_str.setTextColor(context.resources.getColor(R.color.tv_cc))
            }
            else if(entity.status==101){
                holder.select_ly_day.isEnabled = true
                holder.tv_day_str.setTextColor(context.resources.getColor(R.color.tv_33))
            }else{
                //默认也是可点击的
                holder.select_ly_day.isEnabled = true
                holder.tv_day_str.setTextColor(context.resources.getColor(R.color.tv_33))
            }
        }else{
            // Disabled views do not deliver clicks, so padding cells never reach the listener set
            // below.
            holder.select_ly_day.isEnabled = false
            holder.tv_day_str.text = ""
        }

        // A new listener is set on every bind and captures this entity and position, so a recycled
        // holder never reports the day it showed before.
        holder.select_ly_day.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                //选中入住日期
                if(DateActivity.startDay.year==0){
                    // First tap: the tapped cell becomes the check-in day, and position is stored
                    // as dayPosition within the list.
                    DateActivity.startDay.day = entity.day
                    DateActivity.startDay.month = entity.month
                    DateActivity.startDay.year = entity.year
                    DateActivity.startDay.monthPosition = entity.monthPosition
                    DateActivity.startDay.dayPosition = position
                }
                //选中离店日期
                else if(DateActivity.startDay.year>0&&DateActivity.stopDay.year==-1){
                    // Second tap while check-out is unset: any later year, later month, or
                    // same-or-later day is accepted as check-out; anything earlier moves the
                    // check-in instead.
                    if(entity.year>DateActivity.startDay.year){
                        DateActivity.stopDay.day = entity.day
                        DateActivity.stopDay.month = entity.month
                        DateActivity.stopDay.year = entity.year
                        DateActivity.stopDay.monthPosition = entity.monthPosition
                        DateActivity.stopDay.dayPosition = position
                    }else if(entity.year==DateActivity.startDay.year){
                        if(entity.month >DateActivity.startDay.month){
                            DateActivity.stopDay.day = entity.day
                            DateActivity.stopDay.month = entity.month
                            DateActivity.stopDay.year = entity.year
                            DateActivity.stopDay.monthPosition = entity.monthPosition
                            DateActivity.stopDay.dayPosition = position
                        }else if(entity.month==DateActivity.startDay.month){
                            // Using >= lets the check-in day itself be tapped again, which makes
                            // check-in and check-out the same day.
                            if(entity.day>=DateActivity.startDay.day){
                                DateActivity.stopDay.day = entity.day
                                DateActivity.stopDay.month = entity.month
                                DateActivity.stopDay.year = entity.year
                                DateActivity.stopDay.monthPosition = entity.monthPosition
                                DateActivity.stopDay.dayPosition = position
                            }else{
                                // For example, with check-in on day 10, a tap on day 8 of the same
                                // month moves check-in to day 8 and resets check-out to -1, so the
                                // next tap picks check-out again.
                                DateActivity.startDay.day = entity.day
                                DateActivity.startDay.month = entity.month
                                DateActivity.startDay.year = entity.year
                                DateActivity.startDay.monthPosition = entity.monthPosition
                                DateActivity.startDay.dayPosition = position
                                //清除离店日期
                                DateActivity.stopDay.day = -1
                                DateActivity.stopDay.month = -1
                                DateActivity.stopDay.year = -1
                                DateActivity.stopDay.monthPosition = -1
                                DateActivity.stopDay.dayPosition = -1
                            }
                        }else{
                            // An earlier month in the same year replaces check-in in the same way
                            // and clears check-out.
                            DateActivity.startDay.day = entity.day
                            DateActivity.startDay.month = entity.month
                            DateActivity.startDay.year = entity.year
                            DateActivity.startDay.monthPosition = entity.monthPosition
                            DateActivity.startDay.dayPosition = position
                            //清除离店日期
                            DateActivity.stopDay.day = -1
                            DateActivity.stopDay.month = -1
                            DateActivity.stopDay.year = -1
                            DateActivity.stopDay.monthPosition = -1
                            DateActivity.stopDay.dayPosition = -1
                        }
                    }else{
                        // An earlier year replaces check-in and clears check-out.
                        DateActivity.startDay.day = entity.day
                        DateActivity.startDay.month = entity.month
                        DateActivity.startDay.year = entity.year
                        DateActivity.startDay.monthPosition = entity.monthPosition
                        DateActivity.startDay.dayPosition = position
                        //清除离店日期
                        DateActivity.stopDay.day = -1
                        DateActivity.stopDay.month = -1
                        DateActivity.stopDay.year = -1
                        DateActivity.stopDay.monthPosition = -1
                        DateActivity.stopDay.dayPosition = -1
                    }
                    //重新选择入住日期
                }else if(DateActivity.startDay.year>0 &&DateActivity.startDay.year>1){
                    // Once both days are set, a further tap starts a new range from this cell and
                    // clears check-out.
                    DateActivity.startDay.day = entity.day
                    DateActivity.startDay.month = entity.month
                    DateActivity.startDay.year = entity.year
                    DateActivity.startDay.monthPosition = entity.monthPosition
                    DateActivity.startDay.dayPosition = position
                    //清除离店日期
                    DateActivity.stopDay.day = -1
                    DateActivity.stopDay.month = -1
                    DateActivity.stopDay.year = -1
                    DateActivity.stopDay.monthPosition = -1
                    DateActivity.stopDay.dayPosition = -1
                }
                // No notify call is made here, so the highlight only changes when a receiver of
                // this event rebinds the cells.
                EventBus.getDefault().post(UpdataCalendar())
            }
        })
        // The label is cleared on every bind, because a recycled holder may still show the
        // check-in or check-out text of another day.
        holder.tv_day_type.visibility = View.VISIBLE
        holder.tv_day_type.text = ""

        // 日历重绘
        if(DateActivity.startDay.year==entity.year&&DateActivity.startDay.month==entity.month&&DateActivity.startDay.day==entity.day
                &&DateActivity.stopDay.year==entity.year&&DateActivity.stopDay.month==entity.month&&DateActivity.stopDay.day==entity.day   ){
            //同一天都被选择 即入住就离店
            holder.select_ly_day.setBackgroundResource(R.drawable.bg_time_startstop)
            // When check-in and check-out are the same day, the cell gets the combined background
            // and the check-out label.
            holder.tv_day_str.setTextColor(context.resources.getColor(R.color.white))
            holder.tv_day_type.text = "离店"
        }else if(DateActivity.startDay.year==entity.year&&DateActivity.startDay.month==entity.month&&DateActivity.startDay.day==entity.day){
            // The check-in cell; this branch only runs when the cell is not also the check-out
            // day.
            holder.select_ly_day.setBackgroundResource(R.drawable.bg_time_start)
            holder.tv_day_str.setTextColor(context.resources.getColor(R.color.white))
            holder.tv_day_type.text = "入住"
        }else if(DateActivity.stopDay.year==entity.year&&DateActivity.stopDay.month==entity.month&&DateActivity.stopDay.day==entity.day){
            // The check-out cell.
            holder.select_ly_day.setBackgroundResource(R.drawable.bg_time_stop)
            holder.tv_day_str.setTextColor(context.resources.getColor(R.color.white))
            holder.tv_day_type.text = "离店"
        }else if(entity.monthPosition>=DateActivity.startDay.monthPosition && entity.monthPosition<=DateActivity.stopDay.monthPosition
                &&((entity.monthPosition==DateActivity.startDay.monthPosition&&entity.monthPosition==DateActivity.stopDay.monthPosition&&entity.day>DateActivity.startDay.day&&entity.day<DateActivity.stopDay.day)
                    ||(DateActivity.startDay.monthPosition!=DateActivity.stopDay.monthPosition
                        && ((entity.monthPosition==DateActivity.startDay.monthPosition && entity.day>DateActivity.startDay.day)
                            || (entity.monthPosition==DateActivity.stopDay.monthPosition && entity.day<DateActivity.stopDay.day)
                            || (entity.monthPosition!=DateActivity.startDay.monthPosition && entity.monthPosition!=DateActivity.stopDay.monthPosition)))
                    )){
            // The cell lies strictly inside the range, ordered by monthPosition and then by day.
            // For example, with check-in at monthPosition 0 day 28 and check-out at monthPosition
            // 1 day 3, day 30 at position 0 and day 2 at position 1 are filled, while day 5 at
            // position 0 is not.
            holder.select_ly_day.setBackgroundResource(R.color.btn_bg_yellow)
            holder.tv_day_str.setTextColor(context.resources.getColor(R.color.white))
        }else{
            // A recycled cell drops the highlight of the day it showed before.
            holder.select_ly_day.setBackgroundResource(0)
        }


    }

    override fun getItemCount(): Int {
        // A null list gives zero items.
        return days?.size ?: 0
    }

}
