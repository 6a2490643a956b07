/*
 * Small helpers built on the application context for toasts, the status bar height and bottom tab
 * icons.
 */
package vip.xipan.utils

import android.widget.Toast

import vip.xipan.App
import vip.xipan.R

object UiUtil {

    fun showToast(msg: String?) {
        // Null or empty text shows no toast.
        if (!msg.isNullOrEmpty()) Toast.makeText(App.context, msg, Toast.LENGTH_SHORT).show()
    }

    fun getStatusBarHeight(): Int {
        val res = App.context.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 0 when the platform has no such dimension.
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    // 底部导航图标: 选中的以 "_" 结尾
    fun getHomeIcon(title: String, selected: Boolean): Int {
        // Any other title, including 我的, gets the last icon pair.
        return when (title) {
            "首页" -> if (selected) R.mipmap.ic_home_ else R.mipmap.ic_home
            "商城" -> if (selected) R.mipmap.ic_store_ else R.mipmap.ic_store
            "订单" -> if (selected) R.mipmap.ic_order_ else R.mipmap.ic_order
            else -> if (selected) R.mipmap.ic_my_ else R.mipmap.ic_my
        }
    }
}
