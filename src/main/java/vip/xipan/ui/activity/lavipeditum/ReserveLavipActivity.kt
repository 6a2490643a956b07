/*
 * Lets a signed-in user book one item for a given arrival date. The date and the item's JSON come
 * from the launching intent. The screen shows the item, a price scaled by a quantity stepper, and
 * fields for arrival time, guest name and phone; the name and phone can be filled from the
 * contacts picker. On submit it checks the inputs and posts an order. initData must set mBean and
 * reachDate before initPrice or addOrder read them, and mSelectNumber is shared by the stepper,
 * the shown price and the order total.
 */
package vip.xipan.ui.activity.lavipeditum

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.provider.ContactsContract
import android.support.v4.content.PermissionChecker

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reserve_ktv.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.LavipeditumBean
import vip.xipan.bean.OrderBean
import vip.xipan.bean.ResponseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.ReserveOkActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.DateUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class ReserveLavipActivity : BaseActivity() {
    lateinit var time: String
    /**
     * Parsed from the "json_bean" extra in initData; being lateinit, any read before that throws.
     */
    lateinit var mBean: LavipeditumBean
    /**
     * Raw date from the "reach" extra; addOrder appends " HH:mm:00" and parses with "yyyy-MM-dd
     * HH:mm:ss", so it must be in yyyy-MM-dd form.
     */
    lateinit var reachDate: String

    /**
     * Built on the first tap and reused afterwards, so later opens start from the dialog's last
     * state.
     */
    var mTimeDialog: TimePickerDialog? = null
    /**
     * Request codes that tell the permission callback and the contact-pick result apart.
     */
    val REQUEST_PERMISSION_LINKMAN = 10
    val REQUEST_LINKMAN = 1777
    /**
     * Quantity multiplied into the shown price and the order price.
     */
    var mSelectNumber = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_reserve_ktv
    }

    override fun initView() {
        layout_time.setOnClickListener {
            if (mTimeDialog == null) {
                mTimeDialog = TimePickerDialog(
                    this,
                    TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                        val h = if (hour < 10) "0$hour" else hour
                        val m = if (minute < 10) "0$minute" else minute
                        tv_time_select.text = "$h:$m"
                    },
                    0,
                    0,
                    true
                )
            }

            mTimeDialog?.show()
        }

        iv_jian.setOnClickListener {
            // Reads the quantity from the field; text that is not an integer throws here.
            var number = edit_number.text.toString().toInt()
            // The floor is 1: going from 2 to 1 disables the minus button and swaps its icon.
            if (number > 1) {
                number--
                if (number == 1) {
                    iv_jian.isEnabled = false
                    iv_jian.setImageResource(R.mipmap.ic_jian)
                }
                edit_number.setText("" + number)
                mSelectNumber = number

                initPrice()
            }
        }

        iv_jia.setOnClickListener {
            var number = edit_number.text.toString().toInt()
            // The cap is 99; at 99 the value stays the same but is still written back and
            // repriced.
            if (number < 99) number++
            if (number > 1) {
                iv_jian.isEnabled = true
                iv_jian.setImageResource(R.mipmap.ic_jian_)
            }
            edit_number.setText("" + number)
            mSelectNumber = number

            initPrice()
        }

        tv_linkman.setOnClickListener {
            // Both codes are passed so that the outcome returns either through
            // onRequestPermissionsResult or through onActivityResult.
            AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
        }

        btn_reserve.setOnClickListener {
            addOrder()
        }
    }

    override fun initData() {
        reachDate = intent.getStringExtra("reach")
        tv_time.text = DateUtil.getRoomDate(reachDate)
        val json = intent.getStringExtra("json_bean")
        mBean = Gson().fromJson(json, LavipeditumBean::class.java)

        setTitleName(mBean.title)
        tv_name.text = mBean.title
        tv_item.text = mBean.describes
        // Prefills the phone with the logged-in user's mobile, if there is one.
        edt_phone.setText(App.usetInfo?.mobile)
        initPrice()
        // img
        if (!mBean.picList.isNullOrEmpty()) {
            Glide.with(this).load(App.imgBaseUrl + mBean.picList!![0]).apply(
                RequestOptions().error(R.mipmap.ic_default_img)
                    .placeholder(R.mipmap.ic_default_img)
            ).into(iv_img)
        }
    }

    private fun initPrice() {
        // The total is the unit showPrice times the quantity, e.g. 88 × 3 shows "¥264".
        tv_price.text = "¥${mBean.showPrice * mSelectNumber}"
        // The struck-through original price appears only when a discount is set; price is
        // converted with toInt() before multiplying, e.g. 99 × 2 gives "¥198".
        if (mBean.discountPrice > 0) {
            tv_base_price.text = "¥${mBean.price.toInt() * mSelectNumber}"
            // The strike flag is OR'd in, so repeated calls keep it set without clearing other
            // flags.
            tv_base_price?.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
    }

    /**
     * Checks run in a fixed order (login, time chosen, time not past, name present, Chinese name,
     * phone format); the first failure shows a toast and stops.
     */
    private fun addOrder() {
        val usetInfo = App.usetInfo
        if (usetInfo == null) {
            UiUtil.showToast("请先登陆")
            return
        }

        if (tv_time_select.text.toString().isBlank()) {
            UiUtil.showToast("请选择预计到店时间")
            return
        }
        // Combines reachDate with the picked time, e.g. " 18:30" becomes " 18:30:00", into epoch
        // milliseconds.
        val dateLong =
            DateUtil.strToTime("$reachDate ${tv_time_select.text}:00", "yyyy-MM-dd HH:mm:ss")
        // Rejects an arrival time earlier than now on the device clock.
        if (System.currentTimeMillis() > dateLong) {
            UiUtil.showToast("到店时间不能小于当前时间")
            return
        }

        if (edt_name.text.toString().isBlank()) {
            UiUtil.showToast("请输入预定人姓名")
            return
        }
        if (!VerifyUtil.isCheckChinese(edt_name.text.toString())) {
            UiUtil.showToast("请输入中文姓名")
            return
        }

        if (!VerifyUtil.isCheckPhone(edt_phone.text.toString())) {
            UiUtil.showToast("请输入正确的号码")
            return
        }

        // The loader is dismissed in both the success and the error callback.
        showLoading()
        val bean = OrderAddReqBean()
        bean.userId = usetInfo.id
        bean.orderType = 2
        bean.merchandiseType = mBean.id
        bean.merchandiseTitle = mBean.title
        // 一共的价格
        bean.price = mBean.showPrice * mSelectNumber
        bean.counts = edit_number.text.toString().toInt()
        bean.reserveName = edt_name.text.toString()
        bean.mobile = edt_phone.text.toString()
        // Admission is midnight of the chosen date, and the anticipated time carries the picked
        // hour and minute.
        bean.admissionTime = "$reachDate 00:00:00"
        bean.anticipatedAdmissionTime = "$reachDate ${tv_time_select.text}:00"

        if (!mBean.picList.isNullOrEmpty()) {
            bean.img = mBean.picList!![0]
        }

        // The request runs on the IO scheduler and the result is handled on the main thread, so
        // the views can be touched.
        RetrofitManager.getApiService()
            .addorders(bean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBean<OrderBean>> {
                dismissLoading()
                // Code 0 opens the confirmation screen with the returned order as JSON and closes
                // this one; any other code is shown as a message from AppUtil.showError.
                if (it.code == 0) {
                    startActivity(ReserveOkActivity::class.java, Gson().toJson(it.data))
                    finish()
                } else {
                    UiUtil.showToast(AppUtil.showError(it.code))
                }
            }, Consumer<Throwable> {
                dismissLoading()
                LogUtil.e(TAG + "->" + it.message)
                UiUtil.showToast(it.message)
            })

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If granted, the contact picker is started again; otherwise a dialog offers to open the
        // app settings.
        if (requestCode == REQUEST_PERMISSION_LINKMAN) {
            if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
            } else {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您已经拒绝了获取联系人权限，请手动设置")
                    .setPositiveButton(
                        "去设置",
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            startActivity(AppUtil.getAppDetailSettingIntent())
                        })
                    .setNegativeButton("不了", null)
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; a cancelled pick normally brings null data and ends in the
        // "no contact selected" toast.
        if (requestCode == REQUEST_LINKMAN) {
            try {
                if (data != null) {
                    val uri = data.data
                    var name = ""
                    var phoneNum = ""
                    val cursor = contentResolver.query(
                        uri!!,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ),
                        null,
                        null,
                        null
                    )
                    if (cursor != null) {
                        try {
                            // If the cursor has several rows, the last row's name and number win.
                            while (cursor.moveToNext()) {
                                name =
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                                phoneNum =
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            }
                        } finally {
                            cursor.close()
                        }
                    } else {
                        // A null cursor is turned into an exception so that it reaches the catch
                        // below and gives the failure toast.
                        throw NullPointerException()
                    }
                    // Strips dashes and spaces, e.g. "123-4567 890" becomes "1234567890".
                    phoneNum = if (phoneNum.contains("-")) {//处理号码-
                        phoneNum.replace("-", " ").replace(" ", "")
                    } else {
                        phoneNum.replace(" ", "")
                    }
                    LogUtil.i("$TAG $name==$phoneNum")
                    edt_name.setText(name)
                    edt_phone.setText(phoneNum)
                } else {
                    UiUtil.showToast("用户未选择联系人")
                }
            } catch (e: Exception) {
                UiUtil.showToast("获取联系人失败" + e.message)
            }
        }
    }
}
