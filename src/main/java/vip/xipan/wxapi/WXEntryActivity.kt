/*
 * Receives WeChat's reply to an auth request and runs one RxJava chain on the IO scheduler: the
 * code buys an access token and openid, these fetch the WeChat profile, and its openid logs into
 * the app server. Results come back on the main thread. Success stores the user and tokens and
 * opens the main screen; code 4 forwards the profile as JSON to the registration screen; every
 * outcome, including errors, finishes this activity.
 */
package vip.xipan.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.bean.LoginBean
import vip.xipan.bean.WXUserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.user.WeChatRegisterActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.SPUtil
import vip.xipan.utils.UiUtil

/**
 * 微信登录回调: WeChat hands its SendAuth reply to this fixed class. The code is traded for the
 * user's WeChat profile, then for a login; an unbound WeChat account goes on to bind a phone.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate, which must run before onNewIntent uses it.
     */
    private lateinit var mWxApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false)
        // handleIntent parses the WeChat message and calls back onReq or onResp.
        mWxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the reply now being handled.
        setIntent(intent)
        mWxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // Requests from WeChat are not handled; the activity just closes.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Only a successful SendAuth reply goes on; anything else, including null, toasts and
        // closes.
        if (resp !is SendAuth.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            UiUtil.showToast(if (resp?.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "已取消微信登录" else "微信授权失败")
            finish()
            return
        }
        // create builds a separate service on the WeChat base URL and leaves the cached app
        // service untouched.
        val wxApi = RetrofitManager.create(App.getWxBaseUrl())
        var wxUser: WXUserBean? = null
        // An error in any of the three calls skips straight to the error handler below.
        wxApi.getAccessToken(WX_APP_ID, WX_APP_SECRET, resp.code, "authorization_code")
            .flatMap { wxApi.getWxUserinfo(it.access_token!!, it.openid!!) }
            .flatMap {
                // Kept outside the chain so the code 4 branch can forward the profile.
                wxUser = it
                RetrofitManager.getApiService().loginWeChat(it.openid)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean: LoginBean ->
                when (bean.code) {
                    0 -> {
                        App.setUserBean(bean.data)
                        SPUtil.put("user_phone", bean.data?.mobile)
                        // Overwrites any password saved by an earlier password login.
                        SPUtil.put("user_pwd", "")
                        // RetrofitManager's interceptor reads this key, so later requests carry
                        // the new token in their header.
                        SPUtil.put("token", bean.token)
                        SPUtil.put("refreshToken", bean.refreshToken)
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    // 未绑定手机号
                    4 -> startActivity(Intent(this, WeChatRegisterActivity::class.java)
                        .putExtra("json_bean", Gson().toJson(wxUser)))
                    else -> UiUtil.showToast(AppUtil.showError(bean.code))
                }
                // Runs after every server answer, whichever screen was opened.
                finish()
            }, {
                // Network or parsing errors show their message and close too.
                UiUtil.showToast(it.message)
                finish()
            })
    }

    companion object {
        const val WX_APP_ID = "YOUR_WX_APP_ID"
        const val WX_APP_SECRET = "YOUR_WX_APP_SECRET"
    }
}
