/*
 * Books a tea house: the arrival date and a JSON-encoded TeaHouseBean come in through the
 * launching intent, and the screen shows the title, description, first picture and price, then
 * collects the arrival time, room count, name and phone. initView wires the time picker, the minus
 * and plus count buttons, the contact picker and the reserve button. Count changes go through
 * setEditNumber, which keeps mSelectNumber, the count field and the price text in step; that price
 * refresh reads mBean, so it depends on initData having set it. addOrder validates the input,
 * posts an OrderAddReqBean off the main thread and opens ReserveOkActivity on code 0. Contact
 * permission and picker results return through onRequestPermissionsResult and onActivityResult,
 * which fill in the name and phone.
 */
package vip.xipan.ui.activity.tea_house

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.OrderBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.TeaHouseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.ReserveOkActivity
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class ReserveTeaHouseActivity : BaseActivity() {

    /**
     * Parsed from the "json_bean" extra in initData; it is lateinit, so any read before that
     * throws.
     */
    lateinit var mBean: TeaHouseBean
    /**
     * Built on the first tap of the time row and reused on later taps.
     */
    var mTimeDialog: TimePickerDialog? = null
    /**
     * Date part that addOrder joins with the picked time and parses as "yyyy-MM-dd HH:mm:ss", so
     * it must be in yyyy-MM-dd form.
     */
    lateinit var reachDate: String
    lateinit var time: String
    /**
     * The two request codes tell the permission callback and the picker result apart in the
     * overrides below.
     */
    val REQUEST_PERMISSION_LINKMAN: Int = 10
    val REQUEST_LINKMAN: Int = 1777
    //选择的间数
    var mSelectNumber = 1
    override fun getLayoutId(): Int {
        return R.layout.activity_reserve_ktv
    }

    override fun initView() {
        findViewById<LinearLayout>(R.id.layout_time).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (mTimeDialog == null) {
                    // Opens at 0:00 in 24-hour mode.
                    mTimeDialog = TimePickerDialog(this@ReserveTeaHouseActivity, object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(p0: TimePicker?, hourOfDay: Int, minute: Int) {
                            // Pads to two digits so the text is always HH:mm, e.g. 9 and 5 give
                            // "09:05", while 14 and 30 stay "14:30"; addOrder appends ":00" and
                            // parses the result.
                            val time_h = if (hourOfDay < 10) {
                                "0$hourOfDay"
                            } else {
                                hourOfDay
                            }
                            val time_m = if (minute < 10) {
                                "0$minute"
                            } else {
                                minute
                            }
                            findViewById<TextView>(R.id.tv_time_select).text = "$time_h:$time_m"
                        }

                    }, 0, 0, true)
                }
                mTimeDialog?.show()
            }

        })
        val iv_jian = findViewById<ImageButton>(R.id.iv_jian)
        iv_jian.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val number = (findViewById<EditText>(R.id.edit_number)).text.toString().toInt()
                // The count never goes below 1; on reaching 1 the minus button is disabled and
                // shows its ic_jian icon until plus raises the count again.
                if (number > 1) {
                    val value = number - 1
                    if (value == 1) {
                        findViewById<ImageButton>(R.id.iv_jian).isEnabled = false
                        findViewById<ImageButton>(R.id.iv_jian).setImageResource(R.mipmap.ic_jian)
                    }
                    setEditNumber(value.toString())
                }
            }

        })
        val iv_jia = findViewById<ImageButton>(R.id.iv_jia)
        iv_jia.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var number = (findViewById<EditText>(R.id.edit_number)).text.toString().toInt()
                // Capped at 99, so a tap at 99 rewrites the same value.
                if (number < 99) {
                    number += 1
                }
                // Any count above 1 re-enables minus, undoing the disabled state set when the
                // count reached 1.
                if (number > 1) {
                    findViewById<ImageButton>(R.id.iv_jian).isEnabled = true
                    findViewById<ImageButton>(R.id.iv_jian).setImageResource(R.mipmap.ic_jian_)
                }
                setEditNumber(number.toString())
            }

        })
        findViewById<ImageView>(R.id.tv_linkman).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Results come back through onRequestPermissionsResult (code 10) or
                // onActivityResult (code 1777).
                AppUtil.actionLinkman(this@ReserveTeaHouseActivity, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
            }

        })
        findViewById<Button>(R.id.btn_reserve).setOnClickListener {
            addOrder()
        }
    }

    override fun initData() {

        //这是到店时间
        reachDate = intent.getStringExtra("reach")

        // The raw reachDate is kept for building the order; only this label uses the reformatted
        // value.
        findViewById<TextView>(R.id.tv_time).text = DateUtil.getRoomDate(reachDate)

        val jsonBean = intent.getStringExtra("json_bean")
        mBean = Gson().fromJson(jsonBean, TeaHouseBean::class.java)
        setTitleName(mBean.title)
        findViewById<TextView>(R.id.tv_name).text = mBean.title
        findViewById<TextView>(R.id.tv_item).text = mBean.describes
        // Pre-fills the logged-in user's mobile, which the contact picker may overwrite.
        findViewById<EditText>(R.id.edt_phone).setText(App.usetInfo?.mobile)
        //价格计算
        initPrice()
        //设置头部 图片
        if (mBean.picList != null && mBean.picList!!.isNotEmpty()) {
            // Only the first picture is shown, prefixed with App.imgBaseUrl; the default image
            // covers loading and load errors.
            Glide.with(this).load(App.imgBaseUrl + mBean.picList?.get(0)!!)
                    .apply(RequestOptions().error(R.mipmap.ic_default_img)
                            .placeholder(R.mipmap.ic_default_img))
                    .into(findViewById<MultiImageView>(R.id.iv_img))
        }
    }

    /**
     * 添加订单
     */
    private fun addOrder() {
        // Checks run in order (login, time chosen, time not past, name present, Chinese name,
        // valid phone), and the first failure shows a toast and stops.
        val user = App.usetInfo
        if (user == null) {
            UiUtil.showToast("请先登陆")
            return
        }
        //校验时间
        if (findViewById<TextView>(R.id.tv_time_select).text.toString().isBlank()) {
            UiUtil.showToast("请选择预计到店时间")
            return
        }
        // Joins the date, the picked HH:mm and ":00" into one timestamp in milliseconds, compared
        // below with the current time.
        val resStamp = DateUtil.strToTime("" + reachDate + " " + findViewById<TextView>(R.id.tv_time_select).text + ":00", "yyyy-MM-dd HH:mm:ss")
        if (System.currentTimeMillis() > resStamp) {
            UiUtil.showToast("到店时间不能小于当前时间")
            return
        }
        if (findViewById<EditText>(R.id.edt_name).text.toString().isBlank()) {
            UiUtil.showToast("请输入预定人姓名")
            return
        }
        if (!VerifyUtil.isCheckChinese(findViewById<EditText>(R.id.edt_name).text.toString())) {
            UiUtil.showToast("请输入中文姓名")
            return
        }
        if (!VerifyUtil.isCheckPhone(findViewById<EditText>(R.id.edt_phone).text.toString())) {
            UiUtil.showToast("请输入正确的手机号码")
            return
        }
        showLoading()
        val bean = OrderAddReqBean()
        bean.userId = user.id
        bean.orderType = 3//茶楼
        bean.merchandiseType = mBean.id
        bean.merchandiseTitle = mBean.title
        // Total uses mSelectNumber while counts reads the field; both match because every change
        // goes through setEditNumber, e.g. 2 rooms at a showPrice of 88 give 176.
        bean.price = mSelectNumber * mBean.showPrice
        bean.counts = findViewById<EditText>(R.id.edit_number).text.toString().toInt()
        bean.reserveName = findViewById<EditText>(R.id.edt_name).text.toString()
        bean.mobile = findViewById<EditText>(R.id.edt_phone).text.toString()
        // The admission time is midnight of the arrival date; the expected arrival below carries
        // the picked hour and minute.
        bean.admissionTime = "" + reachDate + " 00:00:00"//入住时间
        bean.anticipatedAdmissionTime = "" + reachDate + " " + findViewById<TextView>(R.id.tv_time_select).text + ":00"//预计到店时间
        if (mBean.picList != null && mBean.picList!!.isNotEmpty()) {
            // Sends the relative path without App.imgBaseUrl.
            bean.img = mBean.picList?.get(0)!!
        }
        // The request runs on the IO scheduler and both callbacks run on the main thread, each
        // dismissing the loading shown above.
        RetrofitManager.getApiService().addorders(bean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBean<OrderBean>> {
                    override fun accept(t: ResponseBean<OrderBean>) {
                        dismissLoading()
                        // Code 0 passes the returned order as JSON to ReserveOkActivity and closes
                        // this screen; any other code shows the text AppUtil.showError gives for
                        // it.
                        if (t.code == 0) {
                            startActivity(ReserveOkActivity::class.java, Gson().toJson(t.data))
                            finish()
                        } else {
                            UiUtil.showToast(AppUtil.showError(t.code))
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        dismissLoading()
                        LogUtil.e(TAG + "->" + t.message)
                        UiUtil.showToast(t.message)
                    }
                })
    }

    /**
     * The count buttons route every count change through here so mSelectNumber, the field and the
     * price stay in step.
     */
    fun setEditNumber(numnber: String) {
        mSelectNumber = numnber.toInt()
        findViewById<EditText>(R.id.edit_number).setText(numnber)
        initPrice()
    }

    private fun initPrice() {
        // Sale price times rooms, e.g. showPrice 88 with 3 rooms shows ¥264.
        findViewById<TextView>(R.id.tv_price).text = "¥" + mBean.showPrice * mSelectNumber
        //设置原价
        if (mBean.discountPrice > 0) {
            // The price is truncated to an Int before multiplying, e.g. 99.9 for 2 rooms shows
            // ¥198.
            findViewById<TextView>(R.id.tv_base_price).text = "¥" + mBean.price.toInt() * mSelectNumber
            // The strike flag is ORed in, so repeated refreshes keep it without clearing other
            // paint flags.
            findViewById<TextView>(R.id.tv_base_price)?.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        /**
         * 回复 请求后，处理请求
         */
        if (requestCode == REQUEST_PERMISSION_LINKMAN) {
            // On grant the picker is launched again; on denial or an empty result a dialog offers
            // the app's settings page.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
            } else {
                android.app.AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("您已经拒绝了获取联系人权限，请手动设置")
                        .setPositiveButton("去设置", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, p1: Int) {
                                startActivity(AppUtil.getAppDetailSettingIntent());
                            }

                        })
                        .setNegativeButton("不了", null)
                        .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LINKMAN) {
            try {
                //防止未选择联系人 然后返回崩溃日志记录
                if (data != null) {
                    val uri = data.getData()
                    var username = ""
                    var userPhone = ""
                    val cr = contentResolver
                    // Queries the picked contact's display name and number.
                    val cursor = uri?.let { cr.query(it, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null) }
                    try {
                        // Every row overwrites the two values, so the last row wins; with no rows
                        // both stay empty and the fields are cleared.
                        while (cursor!!.moveToNext()) {
                            username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            userPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    } finally {
                        cursor?.close()
                    }
                    // Removes dashes and spaces, e.g. "138-1234 5678" becomes "13812345678",
                    // before it fills the phone field that addOrder checks.
                    userPhone = userPhone.replace("-", " ").replace(" ", "")
                    LogUtil.i(TAG + " " + username + "==" + userPhone)
                    findViewById<EditText>(R.id.edt_name).setText(username)
                    findViewById<EditText>(R.id.edt_phone).setText(userPhone)
                } else {
                    UiUtil.showToast("用户未选择联系人")
                }
            } catch (e: Exception) {
                // Any exception while reading the contact ends here and shows its message in a
                // toast.
                UiUtil.showToast("获取联系人失败${e.message}")
            }
        }
    }
}
