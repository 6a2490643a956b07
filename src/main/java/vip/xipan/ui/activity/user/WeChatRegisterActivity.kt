/*
 * Binds a phone number to a WeChat account. initData parses the WeChat user JSON passed in the
 * intent into wxUserBean, and initView wires two buttons. The code button checks the phone, starts
 * a countdown, and asks the server whether the number is already bound to WeChat; it requests an
 * SMS code only if it is not. The submit button validates phone, code and password, then sends
 * them with the recommend field and the WeChat openid, avatar and nickname. On code 0 it stores
 * the user, phone, token and refresh token and opens MainActivity.
 */
package vip.xipan.ui.activity.user

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.WXUserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.widget.CountDownButton
import vip.xipan.utils.AppUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.SPUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

class WeChatRegisterActivity : BaseActivity() {
    /**
     * Filled in initData; submit force-unwraps its openid, headimgurl and nickname, so a bean
     * missing any of them throws when submit is tapped.
     */
    var wxUserBean: WXUserBean? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        setTitleName("绑定手机号")
        findViewById<TextView>(R.id.iv_login_wx).visibility = View.GONE
        findViewById<CountDownButton>(R.id.view_code).setOnClickListener {
            // isFinish gates the handler, so taps while the countdown is running are ignored and
            // no second request is sent.
            if (findViewById<CountDownButton>(R.id.view_code).isFinish) {
                if (!VerifyUtil.isCheckPhone(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                    UiUtil.showToast("请填写正确手机号")
                    return@setOnClickListener
                }
                // The countdown starts before the server answers, and only the error callbacks
                // cancel it, so a non-zero code or an already-bound number leaves the countdown
                // running.
                findViewById<CountDownButton>(R.id.view_code).start()
                RetrofitManager.getApiService()
                        .registerInfo(findViewById<EditText>(R.id.edit_phone).text.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            dismissLoading()
                            if (it.code == 0) {
                                // oidBool true means the number is already bound to WeChat, so no
                                // SMS is requested; data is force-unwrapped, so a code-0 reply
                                // without data throws here.
                                if (it.data!!.oidBool) {
                                    UiUtil.showToast("该手机号已绑定微信")
                                } else {
                                    RetrofitManager.getApiService()
                                            .sendSmsCode(findViewById<EditText>(R.id.edit_phone).text.toString())
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(Consumer {
                                                // A send-code reply with code 0 shows no message;
                                                // the running countdown is the only feedback.
                                                if (it.code != 0) {
                                                    UiUtil.showToast(AppUtil.showError(it.code))
                                                }
                                            }, Consumer {
                                                dismissLoading()
                                                findViewById<CountDownButton>(R.id.view_code).cancel()
                                                UiUtil.showToast(it.message)
                                            })

                                }

                            } else {
                                UiUtil.showToast(AppUtil.showError(it.code))
                            }
                        }, {
                            dismissLoading()
                            findViewById<CountDownButton>(R.id.view_code).cancel()
                            UiUtil.showToast(it.message)
                        })
            }
        }
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // Each check stops the handler at the first failure, so only one toast appears per
            // tap.
            if (!VerifyUtil.isCheckPhone(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                UiUtil.showToast("请填写正确手机号")
                return@setOnClickListener
            }
            // Only emptiness is checked here; whether the code is correct is left to the server.
            if (findViewById<EditText>(R.id.edit_code).text.toString().isEmpty()) {
                UiUtil.showToast("验证码不能为空")
                return@setOnClickListener
            }
            if (!VerifyUtil.isCheckPassword(findViewById<EditText>(R.id.edit_password).text.toString())) {
                UiUtil.showToast("请填写密码")
                return@setOnClickListener
            }

            showLoading()
            // The recommend field is sent exactly as typed, including when it is empty.
            RetrofitManager.getApiService().mobileBind(findViewById<EditText>(R.id.edit_phone).text.toString()
                    , findViewById<EditText>(R.id.edit_password).text.toString(),
                    findViewById<EditText>(R.id.edit_code).text.toString(),
                    findViewById<EditText>(R.id.edit_recommend).text.toString(),
                    wxUserBean?.openid!!, wxUserBean?.headimgurl!!, wxUserBean?.nickname!!).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        dismissLoading()
                        if (it.code == 0) {
                            // On success the reply's mobile is stored as user_phone, user_pwd is
                            // overwritten with an empty string, and token and refreshToken come
                            // from the reply.
                            App.setUserBean(it.data)
                            SPUtil.put("user_phone", it.data?.mobile)
                            SPUtil.put("user_pwd", "")
                            SPUtil.put("token", it.token)
                            SPUtil.put("refreshToken", it.refreshToken)
                            startActivity(MainActivity::class.java)
                            // finish removes this screen, so going back from MainActivity does not
                            // return to binding.
                            finish()
                        } else {
                            UiUtil.showToast(AppUtil.showError(it.code))
                        }

                    }, {
                        dismissLoading()
                        UiUtil.showToast(it.message)
                    })
        }

    }

    override fun initData() {
        val json = intent.getStringExtra("json_bean")
        LogUtil.i("微信个人信息$json")
        // The !! throws if the extra is absent; the null check below catches JSON that Gson parses
        // to null.
        wxUserBean = Gson().fromJson(json!!, WXUserBean::class.java)
        if (wxUserBean == null) {
            UiUtil.showToast("获取微信用户信息失败")
            // Closing here means submit is never reached with a null wxUserBean.
            finish()
        }

    }
}
