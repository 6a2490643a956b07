/*
 * Finds a month row's title and nested day list once per holder and gives the list its grid layout
 * at creation, so binding code only sets the text and the day adapter.
 */
package vip.xipan.ui.adapter.date

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import vip.xipan.R

/**
 * 单月视图: the month title and its days in a 7-column grid.
 */
class MonthTimeViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {

    var plan_time_txt_month: TextView = itemView.findViewById(R.id.plan_time_txt_month)
    var plan_time_recycler_content: RecyclerView = itemView.findViewById(R.id.plan_time_recycler_content)

    init {
        plan_time_recycler_content.layoutManager = GridLayoutManager(context, 7)
    }
}
