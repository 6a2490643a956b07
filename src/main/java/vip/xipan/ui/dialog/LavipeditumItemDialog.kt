/*
 * Shows a bottom-anchored dialog for one bookable item held in mBean. It displays the name, set
 * meal, price with an optional struck-through base price, an image pager, a numbered process list
 * and a four-column grid of efficacy entries. initView binds the views and then reads mBean
 * straight away, so mBean must be assigned first. The reserve button forwards clicks to viewClick
 * only while total minus occupy is positive. The call button dials mPhone through AppUtil. show
 * makes the dialog cancel on an outside touch, then stretches the window to full width at the
 * bottom.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import vip.xipan.R
import vip.xipan.bean.LavipeditumBean
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil

class LavipeditumItemDialog(mContext: Context): BaseDialog(mContext) {

    lateinit var tvBasePrice: TextView
    lateinit var tvPrice: TextView
    lateinit var viewPager: ViewPager
    lateinit var ivClose: ImageView
    lateinit var btnReserve: Button
    lateinit var recyclerView: RecyclerView
    lateinit var tvName: TextView
    lateinit var tvInfo: TextView
    lateinit var tvPriceTitle: TextView
    lateinit var btn_call: Button
    lateinit var recyclerViewService: RecyclerView


    /**
     * Must be non-null, with non-null processList and efficacyList, when initView runs, because
     * the code there uses !! on them.
     */
    var mBean: LavipeditumBean? = null
    /**
     * When null or blank, the call button does nothing.
     */
    var mPhone: String? = ""



    override fun getLayoutId(): Int {
        return R.layout.dialog_lavipeditum_item
    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }

    override fun initView() {
        // Each lookup ends in !!, so a null containerView or an id missing from the layout throws
        // here.
        tvBasePrice = containerView?.findViewById<TextView>(R.id.tv_base_price)!!
        tvPrice = containerView?.findViewById<TextView>(R.id.tv_price)!!
        viewPager = containerView?.findViewById<ViewPager>(R.id.view_pager)!!
        ivClose = containerView?.findViewById<ImageView>(R.id.iv_close)!!
        btnReserve = containerView?.findViewById<Button>(R.id.btn_reserve)!!
        recyclerView = containerView?.findViewById<RecyclerView>(R.id.recycler_view)!!
        tvName = containerView?.findViewById<TextView>(R.id.tv_name)!!
        tvInfo = containerView?.findViewById<TextView>(R.id.tv_info)!!
        tvPriceTitle = containerView?.findViewById<TextView>(R.id.tv_price_titme)!!
        btn_call = containerView?.findViewById<Button>(R.id.btn_call)!!
        recyclerViewService = containerView?.findViewById<RecyclerView>(R.id.recycler_view_service)!!

        tvName.text = mBean?.title
        tvInfo.text = mBean?.setmealName
        // toInt truncates the price, so 128.9 shows as "1份/128".
        tvPriceTitle.text = "1份/${mBean?.price?.toInt()}"
        tvPrice.text = "¥${mBean?.showPrice}"

        // A null bean or a null discountPrice counts as 0.0, which hides the base price.
        if ((mBean?.discountPrice ?: 0.0) > 0.0) {   //  如果有折扣价
            tvBasePrice.visibility = View.VISIBLE
            // Adds the strike-through flag with a bitwise or, so the paint keeps its other flags.
            tvBasePrice.paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
            tvBasePrice.text = "${mBean?.price?.toInt()}"
        } else {
            tvBasePrice.visibility = View.GONE
        }

        // Remaining capacity is total minus occupy. For example, total 5 and occupy 5 gives 0, so
        // the button turns gray and shows the full label.
        if (mBean!!.total - mBean!!.occupy > 0) {
            btnReserve.text = "预定"
            btnReserve.setBackgroundResource(R.drawable.shape_yellow_5dp)
        } else {
            btnReserve.setBackgroundResource(R.drawable.shape_gray999_5dp)
            btnReserve.text = "房满"
        }

        ivClose.setOnClickListener {
            mDialogView?.dismiss()
        }

        btnReserve.setOnClickListener {
            // Capacity is checked again at click time because the gray button still receives
            // clicks.
            if (mBean!!.total - mBean!!.occupy > 0) {
                viewClick?.onClick(it)              //   房间未满可点击
            }
        }

        //  流程
        recyclerViewService.layoutManager = LinearLayoutManager(mContext)
        // Steps are read from processList by position, and the label is 1-based, so position 0
        // holding "A" shows "1:A".
        recyclerViewService.adapter = object : CommonAdapter<String>(mContext, R.layout.item_flow, mBean!!.processList!!) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                val s = mBean?.processList!![position]
                holder.setText(R.id.tv_flow_title, "${position + 1}:$s")
            }
        }

        // Efficacy entries are laid out four per row.
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        recyclerView.adapter = object : CommonAdapter<String>(mContext, R.layout.item_service, mBean!!.efficacyList!!) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                val s = mBean?.efficacyList!![position]
                holder.setText(R.id.tv_name, s)
            }
        }

        viewPager.adapter = ImgPagerAdapter(mContext,  mBean?.picList)


        btn_call.setOnClickListener {
            if (!mPhone.isNullOrBlank()) {
                AppUtil.callPhone(mContext, mPhone!!)
            }
        }


    }

    override fun show() {
        // Set before super.show, so an outside tap dismisses the dialog from its first display.
        mDialogView!!.setCanceledOnTouchOutside(true)

        super.show()
        // The attributes are read, edited and assigned back to the window, anchoring it at the
        // bottom at full width with a height that fits its content.
        val attributes = mDialogView?.window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
        mDialogView?.window?.attributes = attributes
        setWindowAnimationsButtom()
    }


}
