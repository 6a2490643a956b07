/*
 * Runs a registration screen. Its code button first asks the server whether the phone number is
 * already taken, and requests an SMS code only if it is not. Its submit button checks phone, code
 * and password locally, then posts them with the recommend field. Every request runs on the io
 * scheduler and delivers its result on the main thread, where the views and toasts are touched. A
 * result code of 0 means success in each response; other codes are turned into text by
 * AppUtil.showError.
 */
package vip.xipan.ui.activity.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_register.*
import vip.xipan.R
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class RegisterActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initData() {

    }

    override fun initView() {
        setTitleName("注册")
        view_code.setOnClickListener {
            // Clicks do nothing unless view_code reports isFinish, so tapping again while it runs
            // sends no second request.
            if (view_code.isFinish){
                if (!VerifyUtil.isCheckPhone(edit_phone.text.toString())){
                    UiUtil.showToast("请填写正确手机号")
                    return@setOnClickListener
                }
                // view_code is started before the network check, so each check-failure branch
                // below calls cancel() on it.
                view_code.start()
                RetrofitManager.getApiService().checkPhone(edit_phone.text.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // code 0: phone not registered yet, code 1: already registered
                            if (it.code==0){
                                // The SMS request is nested in the check's success handler, so it
                                // is sent only for a number the server reports as unregistered;
                                // the phone text is read again here.
                                RetrofitManager.getApiService().sendSmsCode(edit_phone.text.toString())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            // A non-zero code from sendSmsCode shows only the
                                            // mapped error text; view_code is not cancelled in
                                            // this branch.
                                            if (it.code!=0){
                                                UiUtil.showToast(AppUtil.showError(it.code))
                                            }
                                        },{
                                            dismissLoading()
                                            view_code.cancel()
                                            UiUtil.showToast(it.message)
                                        })
                            }else{
                                // Any non-zero check code cancels view_code; code 1 gets a fixed
                                // message and every other code gets the text from
                                // AppUtil.showError.
                                view_code.cancel()
                                if (it.code==1){
                                    UiUtil.showToast("用户已存在")
                                }else{
                                    UiUtil.showToast(AppUtil.showError(it.code))
                                }
                            }

                        },{
                            dismissLoading()
                            view_code.cancel()
                            UiUtil.showToast(it.message)
                        })

            }
        }
        // Checks run in the order phone, code, password; the first one that fails shows its toast
        // and ends the click. The code is only tested for being non-empty.
        btn_submit.setOnClickListener {
            if (!VerifyUtil.isCheckPhone(edit_phone.text.toString())){
                UiUtil.showToast("请填写正确手机号")
                return@setOnClickListener
            }
            if (edit_code.text.toString().isEmpty()){
                UiUtil.showToast("验证码不能为空")
                return@setOnClickListener
            }
            if(!VerifyUtil.isCheckPassword(edit_password.text.toString())){
                UiUtil.showToast("请填写密码")
                return@setOnClickListener
            }
            // The loading indicator appears only after every check passes, and both callbacks
            // below dismiss it.
            showLoading()
            val phone = edit_phone.text.toString()
            val password = edit_password.text.toString()
            val smsCode = edit_code.text.toString()
            // The recommend field is sent as typed, so an empty field reaches the server as an
            // empty string.
            val reCode = edit_recommend.text.toString()
            RetrofitManager.getApiService().register(phone,password,smsCode,reCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissLoading()
                        if (it.code==0){
                            finish()
                        }else{
                            UiUtil.showToast(AppUtil.showError(it.code))
                        }
                    },{
                        dismissLoading()
                        UiUtil.showToast(it.message)
                    })
        }
        // iv_login_wx only finishes the activity and takes no other action.
        iv_login_wx.setOnClickListener {
            finish()
        }
    }
}
