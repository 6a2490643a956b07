/*
 * Runs a password-reset screen with the opposite phone check to registration: an SMS code is
 * requested only when the server says the number is already registered. Submit checks phone, code
 * and new password locally, sends them through updatePass, and closes the screen on a 0 result
 * code. Requests run on the io scheduler and their results are handled on the main thread. Codes
 * other than the ones checked are shown through AppUtil.showError.
 */
package vip.xipan.ui.activity.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_retrieve_pwd.*
import vip.xipan.R
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class RetrievePwdActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_retrieve_pwd
    }

    override fun initData() {

    }

    override fun initView() {
        setTitleName("找回密码")
        view_code.setOnClickListener {
            // A click is acted on only when view_code reports isFinish, which prevents overlapping
            // requests while it runs.
            if (view_code.isFinish){
                if (!VerifyUtil.isCheckPhone(edit_phone.text.toString())){
                    UiUtil.showToast("请填写正确手机号")
                    return@setOnClickListener
                }
                // view_code starts before the server answers, so the error and wrong-code branches
                // below cancel it.
                view_code.start()
                RetrofitManager.getApiService().checkPhone(edit_phone.text.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // code 1: phone is registered, code 0: no such user
                            if (it.code==1){
                                // The SMS code is requested only inside the check's success
                                // handler with code 1, re-reading the phone field at that moment.
                                RetrofitManager.getApiService().sendSmsCode(edit_phone.text.toString())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            // A failed send with a non-zero code only shows the
                                            // mapped message; view_code keeps running.
                                            if (it.code!=0){
                                                UiUtil.showToast(AppUtil.showError(it.code))
                                            }
                                        },{
                                            dismissLoading()
                                            view_code.cancel()
                                            UiUtil.showToast(it.message)
                                        })
                            }else{
                                // Every code except 1 cancels view_code; 0 gets the fixed "no
                                // user" message and anything else gets the mapped text.
                                view_code.cancel()
                                if (it.code==0){
                                    UiUtil.showToast("用户不存在")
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
        // Validation stops at the first failure in the order phone, code, password, and each
        // failure has its own toast; the code only has to be non-empty.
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
            // Loading is shown only once input is valid, and both the success and error callbacks
            // dismiss it.
            showLoading()
            val phone = edit_phone.text.toString()
            val password = edit_password.text.toString()
            val smsCode = edit_code.text.toString()
            RetrofitManager.getApiService().updatePass(phone,password,smsCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissLoading()
                        // Code 0 closes this screen; any other code leaves the form filled so the
                        // user can retry.
                        if (it.code==0){
                            finish()
                        }else{
                            UiUtil.showToast(AppUtil.showError(it.code))
                        }
                    },{
                        // Network or parsing failures arrive here and show the throwable's
                        // message.
                        dismissLoading()
                        UiUtil.showToast(it.message)
                    })
        }
    }
}
