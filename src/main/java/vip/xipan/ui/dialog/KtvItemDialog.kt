/*
 * Shows one KTV room offer in a full-width dialog pinned to the bottom of the screen. initView
 * looks up views in containerView and fills them from mBean, so mBean must be set before it runs.
 * show() then reshapes the window after the base show. Reserve clicks go to viewClick only while
 * free rooms remain.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import vip.xipan.R
import vip.xipan.bean.KtvInfoBean
import vip.xipan.ui.adapter.ImgPagerAdapter
import vip.xipan.utils.AppUtil

class KtvItemDialog(mContext: Context) : BaseDialog(mContext) {

    lateinit var tvBasePrice: TextView
    lateinit var tvPrice: TextView
    lateinit var viewPager: ViewPager
    lateinit var ivClose: ImageView
    lateinit var btnReserve: Button
    lateinit var tvTitle: TextView
    lateinit var tvKtvInfo: TextView
    lateinit var btn_call: Button
    var mBean: KtvInfoBean? = null
    /**
     * A null or blank value makes the call button do nothing.
     */
    var mPhone: String? = ""

    override fun initView() {
        tvBasePrice = containerView!!.findViewById(R.id.tvBasePrice)
        tvPrice = containerView!!.findViewById(R.id.tvPrice)
        viewPager = containerView!!.findViewById(R.id.viewPager)
        ivClose = containerView!!.findViewById(R.id.iv_close)
        btnReserve = containerView!!.findViewById(R.id.btnReserve)
        tvTitle = containerView!!.findViewById(R.id.tvTitle)
        tvKtvInfo = containerView!!.findViewById(R.id.tv_ktv_info)
        btn_call = containerView!!.findViewById(R.id.btn_call)

        tvPrice.text = "¥" + mBean?.showPrice

        // Elvis binds tighter than the comparison, so a missing discount counts as 0.0 and hides
        // the base price.
        if (mBean?.discountPrice ?: 0.0 > 0) {
            tvBasePrice.visibility = View.VISIBLE
            tvBasePrice.paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
            // toInt truncates the price, so 128.9 is shown as "128".
            val priceInt = mBean?.price?.toInt()

            tvBasePrice.text = priceInt.toString()
        } else {
            tvBasePrice.visibility = View.GONE
        }

        // Free rooms are total minus occupied. For example, total 5 with occupy 5 gives 0, which
        // greys the button and labels it full.
        val freeRooms = (mBean!!.total - mBean!!.occupy)
        if (freeRooms > 0) {
            btnReserve.text = "预定"
            btnReserve.setBackgroundResource(R.drawable.shape_yellow_5dp)
        } else {
            btnReserve.setBackgroundResource(R.drawable.shape_gray999_5dp)
            btnReserve.text = "房满"
        }

        tvTitle.text = mBean?.title
        tvKtvInfo.text = mBean?.describes

        ivClose.setOnClickListener {
            mDialogView?.dismiss()
        }

        btnReserve.setOnClickListener {
            // The room count is checked again on each click, so a full room never forwards the
            // click to viewClick.
            if (mBean!!.total - mBean!!.occupy > 0)
                viewClick?.onClick(it)
        }

        viewPager.adapter = ImgPagerAdapter(mContext, mBean?.picList)

        btn_call.setOnClickListener { if (!mPhone.isNullOrBlank()) AppUtil.callPhone(mContext, mPhone!!) }

    }

    public override fun show() {
        // Outside-touch cancelling is set before the dialog is shown.
        mDialogView!!.setCanceledOnTouchOutside(true)
        super.show()
        val window = mDialogView?.window

        // The attributes are changed after super.show() and then written back with setAttributes,
        // so the bottom gravity and full width apply to the window being shown.
        window?.attributes?.gravity = Gravity.BOTTOM

        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT

        mDialogView?.window?.setAttributes(window?.attributes)
        setWindowAnimationsButtom()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_ktv_item
    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }
}
