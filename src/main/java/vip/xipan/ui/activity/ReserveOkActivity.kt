/*
 * Confirmation screen after booking: initData parses the order from the json_bean extra into
 * mOrderBean, and the buttons either return to MainActivity or open ReserveInfoActivity with that
 * order.
 */
package vip.xipan.ui.activity

import android.view.View

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_reserve_ok.*

import vip.xipan.R
import vip.xipan.bean.OrderBean
import vip.xipan.utils.UiUtil

class ReserveOkActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_reserve_ok
    }

    /**
     * Stays null when the extra is missing, since Gson returns null for null input; the detail
     * button checks this before use.
     */
    var mOrderBean: OrderBean? = null

    /**
     * 初始化界面
     */
    override fun initView() {
        setTitleName("")
        btn_finish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(MainActivity::class.java)
            }
        })
        btn_info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without an order, a toast is shown and this screen closes instead of opening the
                // details.
                if (mOrderBean == null) {
                    UiUtil.showToast("网络异常")
                    finish()
                    return
                }
                // Each branch, including unknown types, opens the detail screen with the order
                // serialized back to JSON.
                when (mOrderBean?.orderType) {
                    1 -> {
                        startActivity(ReserveInfoActivity::class.java, Gson().toJson(mOrderBean))
                    }
                    2 -> {
                        startActivity(ReserveInfoActivity::class.java, Gson().toJson(mOrderBean))

                    }
                    3 -> {
                        startActivity(ReserveInfoActivity::class.java, Gson().toJson(mOrderBean))
                    }
                    4 -> {
                        startActivity(ReserveInfoActivity::class.java, Gson().toJson(mOrderBean))
                    }
                    else -> {
                        startActivity(ReserveInfoActivity::class.java, Gson().toJson(mOrderBean))
                    }
                }
            }
        })
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        val json = intent.getStringExtra("json_bean")
        mOrderBean = Gson().fromJson(json, OrderBean::class.java)

    }
}
