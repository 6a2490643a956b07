/*
 * Holds the three views of one calendar day cell, looked up once when the holder is created so
 * that DayTimeAdapter can reuse them on every bind.
 */
package vip.xipan.ui.adapter.date

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import vip.xipan.R

class DayTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var select_ly_day: LinearLayout = itemView.findViewById(R.id.select_ly_day)
    var tv_day_str: TextView = itemView.findViewById(R.id.tv_day_str)
    var tv_day_type: TextView = itemView.findViewById(R.id.tv_day_type)

}
