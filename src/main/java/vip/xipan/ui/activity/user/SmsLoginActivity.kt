/*
 * Runs a login screen that signs the user in with a phone number and an SMS code. Tapping the code
 * view first asks the server whether the number is known, and only then requests an SMS code,
 * while the view counts down. Submit sends the phone and code, and a successful reply stores the
 * user in App and saves phone and tokens through SPUtil before opening MainActivity. Each request
 * runs on the io scheduler, and its result is handled on the main thread so views can be updated.
 */
package vip.xipan.ui.activity.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login_sms.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.MainActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.SPUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class SmsLoginActivity: BaseActivity() {
    override fun initView() {
        hiddenBack()
        setTitleName("短信登录")
        view_code.setOnClickListener {
            // Taps during a running countdown are ignored, so one countdown covers one code
            // request.
            if (view_code.isFinish) {
                if (!VerifyUtil.isCheckPhone(edit_phone.text.toString())) {
                    UiUtil.showToast("请填写正确手机号")
                    return@setOnClickListener
                }
                // The countdown starts before any reply arrives, so each failure branch below
                // cancels it to let the user tap again.
                view_code.start()
                RetrofitManager.getApiService()
                    .checkPhone(edit_phone.text.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bean ->
                        // code 1: the number is registered, so the SMS code can be sent
                        if(bean.code==1){
                            // Nesting sendSmsCode inside the checkPhone success means a code is
                            // requested only for a number the server reports as registered.
                            RetrofitManager.getApiService()
                                .sendSmsCode(edit_phone.text.toString())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ res ->
                                    if (res.code != 0) {
                                        UiUtil.showToast(AppUtil.showError(res.code))
                                    }
                                }, {
                                   dismissLoading()
                                    view_code.cancel()
                                    UiUtil.showToast(it.message)
                                })
                        }else{
                            view_code.cancel()
                            // Code 0 gets its own fixed message, and any other code is turned into
                            // text by AppUtil.showError.
                            if(bean.code==0){
                                UiUtil.showToast("用户不存在")
                            }else{
                                UiUtil.showToast(AppUtil.showError(bean.code))
                            }
                        }
                    }, {
                        dismissLoading()
                        view_code.cancel()
                        UiUtil.showToast(it.message)
                    })
            }
        }
        btn_submit.setOnClickListener {
            if (!VerifyUtil.isCheckPhone(edit_phone.text.toString())) {
                UiUtil.showToast("请填写正确手机号")
                return@setOnClickListener
            }
            if (edit_code.text.toString().isEmpty()) {
                UiUtil.showToast("验证码不能为空")
                return@setOnClickListener
            }
            // Both callbacks below call dismissLoading, so the indicator clears on either outcome.
            showLoading()
            RetrofitManager.getApiService()
                .smslogin(edit_phone.text.toString(), edit_code.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean ->
                    dismissLoading()
                    if (bean.code == 0) {
                        App.setUserBean(bean.data)
                        // The saved phone is what initData later puts back into the field.
                        SPUtil.put("user_phone", edit_phone.text.toString())
                        SPUtil.put("user_pwd", "")
                        SPUtil.put("token",bean.token)
                        SPUtil.put("refreshToken",bean.refreshToken)
                        startActivity(MainActivity::class.java)
                        // Finishing removes this screen, so going back from MainActivity does not
                        // return to the login form.
                        finish()
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, {
                    dismissLoading()
                    UiUtil.showToast(it.message)

                })
        }

    }

    override fun initData() {
        // Before any successful login has saved a phone, the empty default leaves the field blank.
        val phone = SPUtil.get("user_phone", "")
        edit_phone.setText(phone)
    }

    override fun getLayoutId(): Int {
       return R.layout.activity_login_sms
    }
}
