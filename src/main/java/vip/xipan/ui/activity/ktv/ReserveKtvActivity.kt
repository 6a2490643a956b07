/*
 * Books a KTV item: it rebuilds a KtvInfoBean from JSON and reads an arrival date from the
 * launching intent, shows them, and collects an arrival time, a party size, a name and a phone
 * number. The minus and plus buttons both go through setEditNumber, which keeps mSelectNumber, the
 * number box and the price labels in step through initPrice. addOrder checks the inputs one by
 * one, stops with a toast at the first failure, then posts an OrderAddReqBean. The contact link
 * passes both request codes to AppUtil.actionLinkman, and the two result callbacks match on those
 * codes.
 */
package vip.xipan.ui.activity.ktv

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.provider.ContactsContract

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reserve_ktv.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.KtvInfoBean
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

class ReserveKtvActivity : BaseActivity() {
    lateinit var mBean:KtvInfoBean
    lateinit var time:String
    //到店日期，yyyy-MM-dd格式
    lateinit var reachDate:String
    //选择的预订人数
    var mSelectNumber=1
    /**
     * Built on the first tap and reused after that, so later taps reopen the same 24-hour picker,
     * which starts at 00:00.
     */
    var mTimeDialog: TimePickerDialog? = null

    override fun initView() {
        layout_time.setOnClickListener {
            if(mTimeDialog==null){
                // Hours and minutes under 10 get a leading zero, so 9 and 5 show as "09:05". This
                // matches the HH:mm part that addOrder parses.
                mTimeDialog = TimePickerDialog(this,
                        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                            val h=if(hourOfDay<10){
                                "0$hourOfDay"
                            }else{
                                hourOfDay
                            }

                            val m=if(minute<10){
                                "0$minute"
                            }else{
                                minute
                            }
                            tv_time_select.text="$h:$m"

                        },
                        0,
                        0, true)
            }

            mTimeDialog?.show()
        }

        // Lowers the count only while it is above 1. When the new value reaches 1, the button is
        // disabled and its icon is swapped, so the count cannot drop below 1. For example, 2
        // becomes 1 and the button locks.
        iv_jian.setOnClickListener{
            val number=edit_number.text.toString().toInt()
            if(number>1){
                val newNnumber=number-1
                if(newNnumber==1){
                    iv_jian.isEnabled=false
                    iv_jian.setImageResource(R.mipmap.ic_jian)
                }
                setEditNumber(newNnumber.toString())
            }
        }
        iv_jia.setOnClickListener {
            // Reads the count from the box rather than from mSelectNumber; toInt throws if the
            // text is not a whole number.
            var number=edit_number.text.toString().toInt()
            // Capped at 99. A tap at 99 writes the same value back, but it still re-enables minus
            // because the value is above 1.
            if(number<99){
                number++
            }
            //允许减
            if(number>1){
                iv_jian.isEnabled=true
                iv_jian.setImageResource(R.mipmap.ic_jian_)
            }
            setEditNumber(number.toString())
        }

        tv_linkman.setOnClickListener { AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN) }
        btn_reserve.setOnClickListener { addOrder() }
    }

    override fun initData() {
        // Arrival date in yyyy-MM-dd form. It is used for the label and for both time strings that
        // addOrder sends.
        reachDate=intent.getStringExtra("reach")
        tv_time.text=DateUtil.getRoomDate(reachDate)
        val beanJson=intent.getStringExtra("json_bean")
        // mBean must be set before initPrice runs below, because initPrice reads showPrice from
        // it.
        mBean= Gson().fromJson(beanJson, KtvInfoBean::class.java)

        setTitleName(mBean.title)
        tv_name.text=mBean.title
        tv_item.text=mBean.describes
        edt_phone.setText(App.usetInfo?.mobile)
        initPrice()

        // Only the first picture is loaded; the default image covers both loading and errors.
        if (mBean.picList != null && mBean.picList!!.isNotEmpty()) {
            //显示第一张图片
            Glide.with(this).load(App.imgBaseUrl + mBean.picList?.get(0)!!)
                    .apply(RequestOptions().error(R.mipmap.ic_default_img).placeholder(R.mipmap.ic_default_img))
                    .into(iv_img)
        }
    }

    /**
     * Each check returns early after its toast, in this order: logged in, time picked, time not in
     * the past, name present, name in Chinese, phone valid. The loading indicator only appears
     * after every check has passed.
     */
    private fun addOrder() {
        val userBean = App.usetInfo
        if (userBean == null) {
            UiUtil.showToast("请先登陆")
            return
        }

        if (tv_time_select.text.toString().isBlank()) {
            UiUtil.showToast("请选择预计到店时间")
            return
        }

        // The arrival date and the picked time are joined, so "19:30" becomes "<reachDate>
        // 19:30:00". The order is refused if the current clock is already past that moment.
        val time=DateUtil.strToTime("$reachDate ${tv_time_select.text}:00", "yyyy-MM-dd HH:mm:ss")
        if (System.currentTimeMillis() > time) {
            UiUtil.showToast("到店时间不能小于当前时间")
            return
        }

        if (edt_name.text.toString().isBlank()) {
            UiUtil.showToast("请输入预定人姓名")
            return
        }

        if(!VerifyUtil.isCheckChinese(edt_name.text.toString())){
            UiUtil.showToast("请输入中文姓名")
            return
        }

        if (!VerifyUtil.isCheckPhone(edt_phone.text.toString())) {
            UiUtil.showToast("请输入正确的号码")
            return
        }

        showLoading()
        val request = OrderAddReqBean().apply {
            this.userId = userBean.id
            this.orderType=4
            this.merchandiseType=mBean.id
            this.merchandiseTitle=mBean.title
            // The total is showPrice times mSelectNumber, while counts is read from the box;
            // setEditNumber keeps the two equal. For example, 88 × 3 gives 264.
            this.price=mBean.showPrice*mSelectNumber
            this.counts= edit_number.text.toString().toInt()
            this.reserveName=edt_name.text.toString()
            this.mobile=edt_phone.text.toString()
            // The admission time is midnight of the arrival date, while the anticipated time
            // carries the picked hour and minute.
            this.admissionTime="$reachDate 00:00:00"
            this.anticipatedAdmissionTime="$reachDate ${tv_time_select.text}:00"
            if(mBean.picList!=null&&!mBean.picList!!.isEmpty()){
                this.img=mBean.picList!![0]
            }
        }
        RetrofitManager.getApiService().addorders(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<OrderBean>> { bean ->
                    dismissLoading()
                    // Code 0 means success: the returned order goes to ReserveOkActivity as JSON,
                    // and this screen finishes so that Back does not return to the form.
                    if (bean.code == 0) {
                        startActivity(ReserveOkActivity::class.java,Gson().toJson(bean.data))
                        finish()
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, Consumer { e ->
                    dismissLoading()
                    // The loading indicator is dismissed on both the success and the error path
                    // before any message is shown.
                    LogUtil.e(TAG + "->" + e.message)
                    UiUtil.showToast(e.message)
                })
    }

    /**
     * Every count change goes through here. mSelectNumber is set before initPrice, so the price
     * shown is computed from the new count.
     */
    fun setEditNumber(numnber:String){
        mSelectNumber=numnber.toInt()
        edit_number.setText(numnber)
        initPrice()
    }

    /**
     * The base price is truncated to an integer before it is multiplied, so 99.5 × 2 shows "¥198".
     * When discountPrice is not positive, tv_base_price is left untouched.
     */
    private fun initPrice(){
        tv_price.text="¥${mBean.showPrice*mSelectNumber}"
        if(mBean.discountPrice>0){
            //优惠才显示
            tv_base_price.text="¥${mBean.price.toInt()*mSelectNumber}"
            // The strike-through bit is ORed into the existing paint flags, so other flags stay
            // set and repeated calls change nothing.
            tv_base_price?.paint?.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }//中划线
        }
    }

    //联系人
    val REQUEST_PERMISSION_LINKMAN = 10
    val REQUEST_LINKMAN = 1777
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant runs the contact action again. A denial, or an empty result array, opens a
        // dialog whose positive button leads to the app's settings page.
        if (requestCode == REQUEST_PERMISSION_LINKMAN) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtil.actionLinkman(this, REQUEST_PERMISSION_LINKMAN, REQUEST_LINKMAN)
            } else {
                AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("您已经拒绝了获取联系人权限，请手动设置")
                        .setPositiveButton("去设置")
                        { dialog, which -> startActivity(AppUtil.getAppDetailSettingIntent()) }
                        .setNegativeButton("不了", null)
                        .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LINKMAN) {
            try {
                if (data != null) {
                    var username = ""
                    var phone = ""
                    val contactData = data.data
                    // Queries the returned URI for the display name and the number. If the URI is
                    // null, the cursor is null, the !! below throws, and the outer catch shows the
                    // failure toast.
                    val cursor = if (contactData != null) contentResolver.query(contactData,
                            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                            null, null, null) else null
                    try {
                        // When several rows come back, the last row's values win.
                        while (cursor!!.moveToNext()) {
                            username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        }
                    } finally {
                        cursor?.close()
                    }
                    //处理号码
                    phone = phone.replace("-", " ")
                    // Hyphens are first turned into spaces, and then all spaces are removed, so
                    // "12-34 56" becomes "123456".
                    phone = phone.replace(" ", "")
                    LogUtil.i("$TAG $username==$phone")

                    edt_name.setText(username)
                    edt_phone.setText(phone)

                } else {
                    // A null intent, as when the picker is left without a choice, only shows a
                    // toast and leaves both fields unchanged.
                    UiUtil.showToast("用户未选择联系人")
                }
            } catch (e: Exception) {
                UiUtil.showToast("获取联系人失败" + e.message)
            }
        }
    }
    override fun getLayoutId() = R.layout.activity_reserve_ktv
}
