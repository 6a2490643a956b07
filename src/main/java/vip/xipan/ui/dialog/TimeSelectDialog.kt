/*
 * Shows a bottom-anchored dialog for choosing an arrival time, with optional date tabs, and hands
 * the chosen time to the caller. initView reads mBean, mTabList and selectDate once, so they must
 * be set before it runs. It fills the price labels, builds a four-column grid of time slots, and
 * adds the date tabs. Tapping a slot stores it in selectTime and redraws the grid so only that
 * slot is highlighted. The reserve button passes selectTime to viewClick through the clicked
 * view's tag.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.support.design.widget.TabLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import vip.xipan.R
import vip.xipan.bean.DateBean
import vip.xipan.bean.ModuleBean
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.DateUtil
import vip.xipan.utils.UiUtil

class TimeSelectDialog(mContext: Context) : BaseDialog(mContext) {
    lateinit var tvBasePrice: TextView
    lateinit var tvPrice: TextView
    lateinit var ivClose: ImageView
    lateinit var btnReserve: Button
    lateinit var timeRecyclerView: RecyclerView
    lateinit var list: ArrayList<String>
    lateinit var timeAdapter: CommonAdapter<String>
    /**
     * Supplies the displayed prices. When null, the discount check falls back to 0.0 and the
     * strike-through base price stays hidden.
     */
    var mBean: ModuleBean? = null
    var mTabList = ArrayList<DateBean>()
    lateinit var dateTabLayout: TabLayout
    /**
     * Index of the tab selected when initView runs. An out-of-range value makes getTabAt return
     * null, so no tab is selected.
     */
    var selectDate = 0
    /**
     * Empty means nothing is chosen yet. Reserve refuses an empty value, and no slot matches it,
     * so none is highlighted at first.
     */
    var selectTime = ""

    override fun initView() {
        tvBasePrice = containerView?.findViewById<TextView>(R.id.till_tv_base_price)!!
        tvPrice = containerView?.findViewById<TextView>(R.id.till_tv_price)!!
        ivClose = containerView?.findViewById<ImageView>(R.id.iv_close)!!
        btnReserve = containerView?.findViewById<Button>(R.id.btnReserve)!!
        timeRecyclerView = containerView?.findViewById<RecyclerView>(R.id.time_recycler_view)!!
        dateTabLayout = containerView?.findViewById<TabLayout>(R.id.date_tab_layout)!!
        tvPrice.text = "¥" + mBean?.showPrice
        // The base price is shown only for a positive discountPrice. It is truncated by toInt, so
        // 99.9 is shown as 99.
        if ((mBean?.discountPrice ?: 0.0) > 0) {
            tvBasePrice.visibility = View.VISIBLE
            tvBasePrice.paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
            //原价格
            tvBasePrice.text = mBean?.price?.toInt().toString()
        }
        ivClose.setOnClickListener { mDialogView?.dismiss() }
        list = DateUtil.getTimeList()
        timeRecyclerView.layoutManager = GridLayoutManager(mContext, 4)
        timeAdapter = object : CommonAdapter<String>(mContext, R.layout.item_select_time, list) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                holder.setText(R.id.tv_time_str, item)
                // Every slot shows the same truncated base price, not the discounted showPrice.
                holder.setText(R.id.tv_time_price, "¥" + mBean?.price?.toInt())
                // Slots are matched by string equality, so duplicate time strings in the list
                // would all be highlighted together.
                if (item == selectTime) {
                    holder.setBackgroundRes(R.id.ll_view, R.drawable.shape_box_yellow_5dp)
                    holder.setTextColor(R.id.tv_time_str, mContext.resources.getColor(R.color.btn_bg_yellow))
                    holder.setTextColor(R.id.tv_time_price, mContext.resources.getColor(R.color.btn_bg_yellow))
                } else {
                    holder.setBackgroundRes(R.id.ll_view, R.drawable.shape_box_gray_5dp)
                    holder.setTextColor(R.id.tv_time_str, mContext.resources.getColor(R.color.tv_33))
                    holder.setTextColor(R.id.tv_time_price, mContext.resources.getColor(R.color.tv_99))

                }
            }

        }
        timeAdapter.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                selectTime = list[position]
                // Rebinding all rows restores the grey style on the slot chosen before and applies
                // yellow to the new one.
                timeAdapter.notifyDataSetChanged()
            }

        })
        timeRecyclerView.adapter = timeAdapter
        btnReserve.setOnClickListener { v ->
            if (selectTime.isNotEmpty()) {
                // The chosen time travels to the listener as the view's tag, so the listener must
                // read it from there.
                v.tag = selectTime
                viewClick?.onClick(v)
            } else {
                UiUtil.showToast("请选择预计到店时间")
            }

        }
        if (mTabList.size > 0) {
            dateTabLayout.visibility = View.VISIBLE
            // Tabs are added only while the layout is empty, so a repeated initView does not add
            // duplicate dates.
            if (dateTabLayout.tabCount == 0) {
                for (t in mTabList) {
                    val tab = dateTabLayout.newTab()
                    val tabView = LayoutInflater.from(mContext).inflate(R.layout.view_date_item, null)
                    val tvDate = tabView.findViewById<TextView>(R.id.tv_date)
                    val tvWeek = tabView.findViewById<TextView>(R.id.tv_week)
                    tvDate.text = t.dateStr
                    tvWeek.text = t.weekStr
                    tab.customView = tabView
                    dateTabLayout.addTab(tab)
                }
            }
            val tab = dateTabLayout.getTabAt(selectDate)
            tab?.select()
        }
    }


    override fun show() {
        // Outside-touch cancelling is set before the dialog is shown.
        mDialogView!!.setCanceledOnTouchOutside(true)
        super.show()
        // The window is pinned to the bottom at full width and content height. Reassigning
        // attributes is what applies the changes.
        val layoutParams = mDialogView?.window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        mDialogView?.window?.attributes = layoutParams
        setWindowAnimationsButtom()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_select_time_item
    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }
}
