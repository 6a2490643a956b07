/*
 * Shows one room's details from mBean in a dialog pinned to the bottom of the screen at full
 * width. initView binds the views and fills them from mBean. mBean, and mPhone for the call
 * button, must be set before initView runs, and a null mBean throws at the availability check.
 * Reserve clicks go to viewClick only while rooms remain.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import vip.xipan.R
import vip.xipan.bean.RoomInfoBean
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.utils.AppUtil

class RoomItemDialog(mContext: Context) : BaseDialog(mContext) {

    lateinit var tvBasePrice: TextView
    lateinit var viewPager: ViewPager
    lateinit var ivClose: ImageView
    lateinit var btnReserve: Button
    lateinit var tvRoomTitle: TextView
    lateinit var tvMsg: TextView
    lateinit var tvPrice: TextView
    lateinit var btn_call: Button
    var mBean: RoomInfoBean? = null
    var mPhone: String? = ""
    override fun getLayoutId(): Int {
        return R.layout.dialog_room_item
    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }

    override fun initView() {

        tvBasePrice = containerView?.findViewById<TextView>(R.id.tv_base_price)!!
        viewPager = containerView?.findViewById<ViewPager>(R.id.viewPager)!!
        ivClose = containerView?.findViewById<ImageView>(R.id.iv_close)!!
        btnReserve = containerView?.findViewById<Button>(R.id.btn_reserve)!!
        tvRoomTitle = containerView?.findViewById<TextView>(R.id.tv_room_title)!!
        tvMsg = containerView?.findViewById<TextView>(R.id.tv_msg)!!
        tvPrice = containerView?.findViewById<TextView>(R.id.tv_price)!!
        btn_call = containerView?.findViewById<Button>(R.id.btn_call)!!
        tvPrice.text = "\u00a5" + mBean?.showPrice
        // A null discountPrice counts as 0.0. Any positive value, such as 20.0, shows the original
        // price with a line through it.
        if ((mBean?.discountPrice ?: 0.0) > 0.0) {
            tvBasePrice.visibility = View.VISIBLE
            tvBasePrice.paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG } //设置中划线
            // toInt truncates, so a price of 199.9 shows as 199.
            tvBasePrice.text = "${mBean?.price?.toInt()}"
        } else {
            tvBasePrice.visibility = View.GONE
        }
        // Rooms left is total minus occupy. With total 5 and occupy 5 the result is 0, so the
        // button turns gray and reads as full.
        if (mBean!!.total - mBean!!.occupy > 0) {
            btnReserve.text = "预定"

            btnReserve.setBackgroundResource(R.drawable.shape_yellow_5dp)
        } else {
            btnReserve.setBackgroundResource(R.drawable.shape_gray999_5dp)
            btnReserve.text = "房满"
        }
        tvRoomTitle.text = mBean?.title
        ivClose.setOnClickListener {
            mDialogView?.dismiss()
        }
        btnReserve.setOnClickListener {
            // Availability is checked again on click, so a full room never reaches viewClick.
            if (mBean!!.total - mBean!!.occupy > 0) {
                viewClick?.onClick(it)
            }
        }
        viewPager.adapter = ImgPagerAdapter(mContext, mBean?.picList)
        btn_call.setOnClickListener {
            // A null mPhone makes this expression null rather than false, so no call is placed.
            if (mPhone?.isNullOrBlank() == false) {
                AppUtil.callPhone(mContext, mPhone!!)
            }
        }
    }

    override fun show() {
        mDialogView!!.setCanceledOnTouchOutside(true)
        super.show()
        // The layout params are changed after super.show() on the dialog window, anchoring it to
        // the bottom at full width and content height.
        val dialogWindow: Window? = mDialogView?.window
        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes
        lp?.gravity = Gravity.BOTTOM   //底部
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT //宽度

        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        mDialogView?.getWindow()?.setAttributes(lp);
        setWindowAnimationsButtom();
    }
}
