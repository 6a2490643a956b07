/*
 * Runs the room booking form. It reads a JSON room description and arrival and leave dates from
 * the launching intent, then shows the title, price, amenities and first picture. The user can
 * pick 1 to 5 rooms, change the dates, choose preferences and fill the guest from contacts, then
 * submit an order. initView only wires click handlers. initData fills mBean and the dates, which
 * initPrice and addOrder read later. onActivityResult routes results from the contact, preference
 * and date screens by request code and writes them back into the same fields and views. addOrder
 * sends the order on an IO thread and handles the reply on the main thread.
 */
package vip.xipan.ui.activity.room

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.database.Cursor
import android.content.Intent
import android.graphics.Paint
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DayTimeEntity
import vip.xipan.bean.RoomInfoBean
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.DateActivity
import vip.xipan.ui.activity.ReserveOkActivity
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class ReserveRoomActivity : BaseActivity() {
    val REQUEST_PERMISSION_LINKMAN = 10
    val REQUEST_LINKMAN = 1777   //请求系统联系人
    val REQUEST_PREFERENCE = 1999//请求房间偏好
    lateinit var mBean: RoomInfoBean
    /**
     * Read once when roomNumberList is sized, and again by the label loop in initView, so both
     * always use the same count.
     */
    var roomNumber = 5
    var mTimeDialog: TimePickerDialog? = null
    /**
     * One-based room count: it multiplies both displayed prices and is sent as the order's counts.
     */
    var selectRoomNumber = 1
    val roomNumberList = Array(roomNumber) { "" }
    var mRoomNumberDialog: AlertDialog? = null
    /**
     * Kept as "yyyy-MM-dd" text, whether it comes from the intent or is rebuilt from
     * DateActivity's result, because dateDiff and addOrder both use that form.
     */
    lateinit var reachDate: String
    lateinit var leaveDate: String
    lateinit var time: String
    override fun getLayoutId(): Int {
        return R.layout.activity_reserve_room
    }

    override fun initView() {
        findViewById<LinearLayout>(R.id.layout_preference).setOnClickListener {
            startActivityForResult(PreferenceActivity::class.java, REQUEST_PREFERENCE)
        }

        findViewById<Button>(R.id.btn_reserve).setOnClickListener {
            addOrder()
        }

        // Builds labels "1 间房" through "5 间房", one per dialog row.
        for (i in 0 until roomNumber) {
            roomNumberList[i] = "${i + 1} 间房"
        }
        findViewById<LinearLayout>(R.id.room_number_layout).setOnClickListener {
            // The dialog is built lazily on the first tap and reused afterwards.
            if (mRoomNumberDialog == null) {
                // which is zero-based, so picking the third row (which=2) sets selectRoomNumber to
                // 3, shows that row's label, and reprices through initPrice.
                mRoomNumberDialog = AlertDialog.Builder(this)
                    .setTitle("请选择房间数")
                    .setItems(roomNumberList) { _, which ->
                        selectRoomNumber = which + 1
                        val tvRoomNumber = findViewById<TextView>(R.id.tv_room_number)
                        tvRoomNumber.text = roomNumberList[which]
                        initPrice()
                    }
                    .create()
            }
            mRoomNumberDialog?.show()
        }

        // The handlers below match on these two codes, one for the permission outcome and one for
        // the picked contact.
        findViewById<ImageView>(R.id.tv_linkman).setOnClickListener {
            AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
        }

        val tvTimeReach = findViewById<TextView>(R.id.tv_time)
        // The picked range comes back in onActivityResult under DATA_REQUEST_CODE.
        tvTimeReach.setOnClickListener {
            startActivityForResult(DateActivity::class.java, DateActivity.DATA_REQUEST_CODE)
        }
    }

    override fun initData() {
        // The launching intent must carry the room JSON under "json_bean" plus "reach" and "leave"
        // date strings.
        val beanJson = intent.getStringExtra("json_bean")
        mBean = Gson().fromJson<RoomInfoBean>(beanJson, RoomInfoBean::class.java)
        reachDate = intent.getStringExtra("reach")
        leaveDate = intent.getStringExtra("leave")
        val nights = DateUtil.dateDiff(reachDate, leaveDate, "yyyy-MM-dd")
        setTitleName(mBean.title)
        val tvName = findViewById<TextView>(R.id.tv_name)
        tvName.text = mBean.title
        initPrice()
        val tvTime = findViewById<TextView>(R.id.tv_time)
        tvTime.text =
            "" + DateUtil.getRoomDate(reachDate) + " -${DateUtil.getRoomDate(leaveDate)}" + "  共" + nights + " 晚"

        val tvTimeSelect = findViewById<TextView>(R.id.tv_time_select)
        tvTimeSelect.text = reachDate
        // Catering and bed type are always listed. Wifi and mahjong are added only when their
        // flags are nonzero, and free parking is always appended last.
        var options =
            "${mBean.cateringStr} ${mBean.bedTypeStr}"
        if (mBean.wifi != 0) {
            options += " ${mBean.wifiStr}"
        }
        if (mBean.mahjong != 0) {
            options += " ${mBean.mahjongStr}"
        }
        options += " 免费停车"
        val tvItem = findViewById<TextView>(R.id.tv_item)
        tvItem.text = options

        val tvPhone = findViewById<EditText>(R.id.edt_phone)
        // Prefills the logged-in user's mobile; with no user the field stays empty.
        tvPhone.setText(App.usetInfo?.mobile)

        val pics = mBean.picList
        // Only the first picture is shown, prefixed with imgBaseUrl, with the default image used
        // while loading and on error.
        if (pics != null && pics.isNotEmpty()) {
            Glide.with(this).load("${App.imgBaseUrl}${pics[0]}").apply(
                RequestOptions()
                    .error(R.mipmap.ic_default_img)
                    .placeholder(R.mipmap.ic_default_img)
            ).into(findViewById<MultiImageView>(R.id.iv_img))
        }
    }

    /**
     * Needs mBean set, so it only runs from initData or later. Example: showPrice 200 with 3 rooms
     * shows "¥600".
     */
    fun initPrice() {
        val tvPrice = findViewById<TextView>(R.id.tv_price)
        tvPrice.text = "¥${mBean.showPrice * selectRoomNumber}"
        // The struck-through original price appears only for discounted rooms. price is cut to Int
        // before multiplying, so 299.9 for 2 rooms shows "¥598".
        if (mBean.discountPrice > 0) {
            val tvBasePrice = findViewById<TextView>(R.id.tv_base_price)
            tvBasePrice.text = "¥${mBean.price.toInt() * selectRoomNumber}"
            tvBasePrice.paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
    }

    /**
     * Checks run in order (login, non-blank name, Chinese name, phone), and the first failure
     * shows a toast and returns.
     */
    private fun addOrder() {
        val user = App.usetInfo
        if (user == null) {
            UiUtil.showToast("请先登陆")
            return
        }
        if (findViewById<EditText>(R.id.edt_name).text.toString().isBlank()) {
            UiUtil.showToast("请输入入住人姓名")
            return
        }
        if (!VerifyUtil.isCheckChinese(findViewById<EditText>(R.id.edt_name).text.toString())) {
            UiUtil.showToast("请输入中文姓名")
            return
        }
        if (!VerifyUtil.isCheckPhone(findViewById<EditText>(R.id.edt_phone).text.toString())) {
            UiUtil.showToast("请输入正确的号码")
            return
        }
        // Shown only after validation passes, so early returns leave no spinner. Both subscribe
        // callbacks dismiss it.
        showLoading()
        val orderReqBean = OrderAddReqBean()
        orderReqBean.userId = user.id
        orderReqBean.orderType = 1
        orderReqBean.merchandiseType = mBean.id
        orderReqBean.counts = selectRoomNumber
        orderReqBean.reserveName = findViewById<EditText>(R.id.edt_name).text.toString()
        orderReqBean.mobile = findViewById<EditText>(R.id.edt_phone).text.toString()
        // Both times are set to midnight of the chosen day.
        orderReqBean.admissionTime = "" + reachDate + " 00:00:00"
        orderReqBean.leaveTime = "" + leaveDate + " 00:00:00"
        // Same total as the displayed tv_price, so the sent and shown amounts agree.
        orderReqBean.price = mBean.showPrice * selectRoomNumber
        // Whatever text tv_preference currently shows is sent as the description.
        orderReqBean.describes = findViewById<TextView>(R.id.tv_preference).text.toString()
        orderReqBean.merchandiseTitle = mBean.title
        val pics = mBean.picList
        if (pics != null && pics.isNotEmpty()) {
            orderReqBean.img = pics[0]
        }

        // The request runs on the IO scheduler and results are delivered on the main thread, so
        // the callbacks can update views and start activities.
        RetrofitManager.getApiService()
            .addorders(orderReqBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                dismissLoading()
                // Code 0 passes the returned data as JSON to the confirmation screen and finishes
                // this form, so back does not return to it. Other codes are mapped to a message by
                // AppUtil.showError.
                if (result.code == 0) {
                    val json = Gson().toJson(result.data)
                    startActivity(ReserveOkActivity::class.java, json)
                    this.finish()
                } else {
                    UiUtil.showToast(AppUtil.showError(result.code))
                }
            }, { t ->
                dismissLoading()
                LogUtil.e("${TAG}->${t.message}")
                UiUtil.showToast(t.message)
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On grant the contact pick is retried at once. On denial a dialog offers the app's
        // settings page.
        if (requestCode == REQUEST_PERMISSION_LINKMAN) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
            } else {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您已经拒绝了获取联系人权限，请手动设置")
                    .setPositiveButton("去设置") { _, _ -> startActivity(AppUtil.getAppDetailSettingIntent()) }
                    .setNegativeButton("不了", null)
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled; cancelled picks change nothing.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == REQUEST_LINKMAN) {
                try {
                    if (data != null) {
                        // 得到联系人的URI
                        val uri = data.data
                        var username = ""
                        var  number=""
                        var cursor: Cursor? = null
                        if (uri != null) {
                            // 得到联系人名称和号码
                            val projection = arrayOf(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                            )
                            cursor = contentResolver.query(
                               uri,
                                projection,
                                null,
                                null,
                                null
                            )
                        }
                        try {
                            // If uri was null, cursor stays null and !! throws, which the outer
                            // catch reports as the failure toast. When several rows match, the
                            // last row's name and number win.
                            while (cursor!!.moveToNext()) {
                                username =
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                                number =
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                            }
                        } finally {
                            cursor?.close()
                        }
                        // Removes hyphens and spaces, e.g. "138-1234 5678" becomes "13812345678".
                        number=number.replace("-"," ").replace(" ","")
                        LogUtil.i("${TAG} $username==$number")
                        findViewById<EditText>(R.id.edt_name).setText(username)
                        findViewById<EditText>(R.id.edt_phone).setText(number)
                    } else {
                        UiUtil.showToast("用户未选择联系人")
                    }
                } catch (e: Exception) {
                    UiUtil.showToast("获取联系人失败${e.message}")
                }
            } else if (requestCode == REQUEST_PREFERENCE) {
                val json = data?.getStringExtra("json_bean")
                // A missing or empty preference result keeps the previous text.
                if (json != null && json.isNotEmpty()) {
                    val tvPreference = findViewById<TextView>(R.id.tv_preference)
                    tvPreference.text = json
                }
            } else if (requestCode == DateActivity.DATA_REQUEST_CODE) {
                // The cast fails if "date_start" is absent or not a DayTimeEntity.
                val start = data?.getSerializableExtra("date_start") as DayTimeEntity
                val end = data.getSerializableExtra("date_end") as DayTimeEntity
                // Built without zero padding, so a single-digit month or day stays one digit.
                reachDate = "${start.year}-${start.month}-${start.day}"
                leaveDate = "${end.year}-${end.month}-${end.day}"
                val nights = DateUtil.dateDiff(reachDate, leaveDate, "yyyy-MM-dd")
                val tvTime = findViewById<TextView>(R.id.tv_time)
                tvTime.text =
                    "" + DateUtil.getRoomDate(reachDate) + " -${DateUtil.getRoomDate(leaveDate)}" + "  共" + nights + " 晚"
                findViewById<TextView>(R.id.tv_time_select).text = reachDate
            }
        }

    }
}
