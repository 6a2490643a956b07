/*
 * Shows hotel details: a one-line summary taken from App.roomInfo, a hotel phone label and five
 * fixed grids of facility labels. initView copies App.roomInfo into mModuleInfoBean and reformats
 * the opening and finishing times to year-only strings for the summary. It also gives each
 * facility list its own three-column grid. initData reads the phone number from the intent and
 * makes the label dial it.
 */
package vip.xipan.ui.activity.room

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil

class HotelInfoActivity : BaseActivity() {
    override fun initView() {
        setTitleName("酒店详情介绍")
        mModuleInfoBean = App.roomInfo
        // The time is read with the pattern "yyyy-MM-dd HH:mm:ss" and written with a year-only
        // pattern. When openingTime is null, a fixed fallback string in the same pattern is
        // formatted instead, so the summary always gets a year part.
        val openingYear = DateUtil.getRoomDate(mModuleInfoBean?.openingTime ?: "2019-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss", "yyyy年") + "开业"
        val finishingYear = DateUtil.getRoomDate(mModuleInfoBean?.finishingTime ?: "2019-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss", "yyyy年") + "装修"
        // The summary is built from parts joined by " | ". Through string concatenation, a null
        // floorHeight or roomTotal appears as the text null.
        findViewById<TextView>(R.id.tv_type).text = "" + getString(R.string.room_type) + " | " +
                openingYear + " | " + finishingYear + " | " + mModuleInfoBean?.floorHeight + "层 | " +
                mModuleInfoBean?.roomTotal + '间'
        findViewById<Button>(R.id.btn_finish).setOnClickListener {
            finish()
        }

        val layoutManager = GridLayoutManager(this, 3)
        initRecycler(findViewById(R.id.recycler_view_1), mList1, layoutManager)
        initRecycler(findViewById(R.id.recycler_view_2), mList2, layoutManager)
        initRecycler(findViewById(R.id.recycler_view_3), mList3, layoutManager)
        initRecycler(findViewById(R.id.recycler_view_4), mList4, layoutManager)
        initRecycler(findViewById(R.id.recycler_view_5), mList5, layoutManager)
    }

    var mModuleInfoBean: ModuleInfoBean? = null

    /**
     * phone starts empty, so the click handler does nothing until initData has set a value.
     */
    var phone: String = ""
    override fun initData() {
        // The phone number arrives under the intent key "json_bean".
        phone = intent.getStringExtra("json_bean")
        findViewById<TextView>(R.id.tv_call).text = "酒店电话 $phone"
        findViewById<TextView>(R.id.tv_call).setOnClickListener {
            // Empty or whitespace-only numbers are ignored on click.
            if (phone.isNotBlank()) {
                AppUtil.callPhone(this, phone)
            }
        }
    }

    /**
     * These are static label lists, one per grid in the order recycler_view_1 to recycler_view_5.
     * They are not loaded from the server.
     */
    var mList1 = arrayListOf(
            "免费停车场", "中餐", "无游泳池", "会议室", "商务中心", "电梯", "吸烟区",
            "24小时前台", "前台贵重物品保险柜", "自动取款机", "自动售卖机")
    var mList2 = arrayListOf(
            "国际长途（免费）", "免费wifi", "免费有限上网", "公共区域上网", "独立卫浴", "24小时热水",
            "空调", "暖气", "免费技术用品", "拖鞋", "赠饮", "按摩浴缸", "吹风机", "电热水壶",
            "110v电压插座", "隔音设施", "遮光布", "书桌", "电视", "阳台/露台", "卫星频道/有线电视",
            "独立用餐区", "浴袍", "浴缸", "淋浴房", "市景", "电脑", "多类型枕头", "遮光窗帘")
    var mList3 = arrayListOf(
            "spa/水疗", "娱乐场/棋牌室", "ktv", "足浴"
    )
    var mList4 = arrayListOf(
            "支持行用卡", "叫醒服务", "看护小孩服务", "行李寄存", "租车", "旅游咨询服务",
            "保管服务", "24小时客房服务", "叫车服务", "24小时大堂经理")
    var mList5 = arrayListOf(
            "中文"
    )

    private fun initRecycler(recyclerView: RecyclerView,
                             list: ArrayList<String>, layoutManager: RecyclerView.LayoutManager) {
        // With nested scrolling turned off, the grid does not share scrolling with a
        // nested-scrolling parent. The enclosing layout scrolls instead of each grid scrolling on
        // its own.
        recyclerView.isNestedScrollingEnabled = false
        // Each RecyclerView gets a new three-column GridLayoutManager, because one LayoutManager
        // instance can be attached to only one RecyclerView.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = object : CommonAdapter<String>(this, R.layout.item_hotel_info, list) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                holder.setText(R.id.tv_name, item)
            }

        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_hotel_info_new
    }
}
