/*
 * Binds one order to a row in the list: it fills the text fields, loads the room picture and
 * colours the status label. The layouts for the row and for the empty view are passed to
 * CommonAdapter. Clicks on the call-service button go to onItemChildClickListener.
 */
package vip.xipan.ui.adapter

import android.content.Context
import android.view.View
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.OrderBean
import vip.xipan.utils.DateUtil

class OrderAdapter(context: Context) : CommonAdapter<OrderBean>(context, R.layout.item_order, R.layout.item_null_view) {

    override fun setupViewHolder(holder: MyViewHolder, position: Int, item: OrderBean) {

        holder.setText(R.id.tv_order_no, "订单号：${item.orderNumber}")
        holder.setText(R.id.tv_order_state, item.orderStatusText)
        holder.setText(R.id.tv_room_desc, item.merchandiseTitle)
        // A null admissionTime is passed as an empty string. The full timestamp pattern is
        // reformatted to a date-only pattern.
        holder.setText(R.id.tv_order_time, "入住时间：${DateUtil.getRoomDate(item.admissionTime
                ?: "", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")}")
        holder.setText(R.id.tv_order_number, "数量：${item.counts}份")
        // The price goes through the HTML setter so that only the amount is shown in the highlight
        // colour.
        holder.setHtmlText(R.id.tv_order_price, "总价：<font color='#FD5E18'>${item.price}元")
        // A non-blank img is a relative path appended to App.imgBaseUrl. A blank one falls back to
        // the bundled default image.
        if (item.img.isNotBlank()) {
            holder.setImage(R.id.img_room_pic, App.imgBaseUrl + item.img)
        } else {
            holder.setImageResource(R.id.img_room_pic, R.mipmap.ic_default_img)
        }
        holder.setOnClick(R.id.btn_call_service, View.OnClickListener {
            // The listener receives the bound position and the clicked button view.
            onItemChildClickListener?.onItemClick(position, it)
        })

        // Status 1 uses a yellow variant chosen by orderType. Statuses 3 and 4 share the same
        // light-gray drawable.
        when (item.orderStatus) {
            1 -> {
                if (item.orderType == 1) {
                    holder.setBackgroundRes(R.id.tv_order_state, R.drawable.shape_btn_yellow2_bg)
                } else {
                    holder.setBackgroundRes(R.id.tv_order_state, R.drawable.shape_btn_yellow_bg)
                }
            }
            2 -> holder.setBackgroundRes(R.id.tv_order_state, R.drawable.shape_btn_gray999_bg)
            3 -> holder.setBackgroundRes(R.id.tv_order_state, R.drawable.shape_btn_grayccc_bg)
            4 -> holder.setBackgroundRes(R.id.tv_order_state, R.drawable.shape_btn_grayccc_bg)
        }
    }

}
