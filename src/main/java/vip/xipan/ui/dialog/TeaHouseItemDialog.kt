/*
 * Shows one tea house as a bottom-anchored dialog, with its title, description and price, a
 * struck-through base price, a picture pager, a list of teas, and reserve and call buttons. The
 * caller sets mBean, and optionally mTeaList and mPhone, before initView runs, because initView
 * binds every view once from those fields and dereferences mBean with !!. A reserve tap is passed
 * to viewClick only while rooms remain. show() turns on cancel-on-outside-touch before the dialog
 * appears, then pins its window to the bottom.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import vip.xipan.R
import vip.xipan.bean.TeaBean
import vip.xipan.bean.TeaHouseBean
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil

class TeaHouseItemDialog(mContext : Context) : BaseDialog(mContext) {
    lateinit var tvBasePrice : TextView
    lateinit var viewPager : ViewPager
    lateinit var ivClose : ImageView
    lateinit var btnReserve:Button
    lateinit var tvTitle:TextView
    lateinit var tvKtvInfo:TextView
    lateinit var tvPrice:TextView
    lateinit var btn_call:Button
    lateinit var recycler_view:RecyclerView
    var mBean: TeaHouseBean? = null
    var mTeaList: List<TeaBean>? = null
    var mPhone: String? = ""

    override fun initView() {
        tvBasePrice = containerView?.findViewById(R.id.tvBasePrice)!!
        viewPager = containerView?.findViewById(R.id.viewPager)!!
        ivClose = containerView?.findViewById(R.id.iv_close)!!
        btnReserve=containerView?.findViewById(R.id.btnReserve)!!
        tvTitle=containerView?.findViewById(R.id.tv_title)!!
        tvKtvInfo=containerView?.findViewById(R.id.tv_ktv_info)!!
        tvPrice=containerView?.findViewById(R.id.tv_price)!!
        btn_call=containerView?.findViewById(R.id.btn_call)!!
        recycler_view=containerView?.findViewById(R.id.recycler_view)!!
        tvTitle.text = mBean?.title
        tvKtvInfo.text = mBean?.describes
        tvPrice.text = '¥'.toString()+mBean?.showPrice
        // A null discountPrice counts as 0.0, so the base price appears only for a positive
        // discount.
        if ((mBean?.discountPrice ?: 0.0) > 0) {
            tvBasePrice.visibility = View.VISIBLE
            // strike through the original price
            tvBasePrice.getPaint().apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG };
            // The price is cut to a whole number, so 88.9 shows as "88".
            tvBasePrice.setText(mBean?.price?.toInt().toString())
        } else {
            tvBasePrice.visibility = View.GONE
        }
        // Free rooms are total minus occupy. With total 5 and occupy 5 this gives 0, so the button
        // turns gray and shows the room-full label.
        if (mBean!!.total - mBean!!.occupy > 0) {
            btnReserve?.setText("预定")
            btnReserve?.setBackgroundResource(R.drawable.shape_yellow_5dp)
        } else {
            btnReserve.setBackgroundResource(R.drawable.shape_gray999_5dp)
            btnReserve.setText("房满")
        }

        ivClose.setOnClickListener {

            mDialogView?.dismiss()
        }
        btnReserve.setOnClickListener {
            // The availability check is repeated here, so taps on a full house never reach
            // viewClick even though the button stays clickable.
            if ((mBean?.total!! - mBean?.occupy!!) > 0) {
                viewClick?.onClick(it)
            }
        }
        viewPager.adapter = ImgPagerAdapter(mContext, mBean?.picList)
        recycler_view.layoutManager = LinearLayoutManager(mContext)
        // With no tea list, no adapter is set and the list stays empty.
        if (mTeaList != null) {
            recycler_view.adapter = object :CommonAdapter<TeaBean>(mContext, R.layout.item_tea, mTeaList!!) {
                override fun setupViewHolder(holder: MyViewHolder, position: Int, item: TeaBean) {
                    holder.setText(R.id.tv_title,item.title)
                    // Tea prices are also truncated, so 30.5 becomes "30元".
                    holder.setText(R.id.tv_price,item.price.toInt().toString()+"元")
                }

            }
        }
        btn_call.setOnClickListener {
            // The default "" is blank, so no call is placed until a real number is set.
            if (mPhone != null && !mPhone!!.isBlank()) {
                AppUtil.callPhone(mContext, mPhone!!)

            }
        }
    }
    
    override fun show() {
        mDialogView!!.setCanceledOnTouchOutside(true)
        super.show()
        // The window attributes are changed after super.show() and then written back through
        // setAttributes.
        val attributes = mDialogView?.getWindow()?.getAttributes()
        
        // 设置Dialog大小
        attributes?.gravity = Gravity.BOTTOM
        // Full width and wrap-content height make the dialog span the screen bottom at its
        // content's height.
        attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
        mDialogView?.getWindow()?.setAttributes(attributes)
        setWindowAnimationsButtom()

    }
    override fun getLayoutId(): Int {
        return R.layout.dialog_tea_house_item
    }

    override fun getStyleId(): Int {

        return R.style.loading_dialog
    }
}
