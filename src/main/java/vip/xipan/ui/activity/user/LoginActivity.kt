/*
 * Login screen offering password login, links to registration, password recovery and SMS login,
 * and an authorization request through the IWXAPI client. initView wires the buttons and pre-fills
 * phone and password from SPUtil. initData creates and registers mWxApi, which the WX icon's
 * handler dereferences when tapped. A successful password login stores the user in App, saves
 * phone, password, token and refreshToken through SPUtil, then opens MainActivity and finishes
 * this screen.
 */
package vip.xipan.ui.activity.user

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.LoginBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.SPUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil
import vip.xipan.wxapi.WXEntryActivity

class LoginActivity : BaseActivity() {

    /**
     * Assigned only in regToWx. Tapping the WX icon before initData has run would throw because
     * this property is still uninitialized.
     */
    lateinit var mWxApi: IWXAPI

    override fun initView() {
        hiddenBack()
        setTitleName("登录")
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity(RegisterActivity::class.java)
        }
        findViewById<Button>(R.id.tv_login).setOnClickListener {
            // The phone is validated before the password, so when both are invalid only the phone
            // message appears, and no request is sent until both checks pass.
            if (!VerifyUtil.isCheckPhone(findViewById<EditText>(R.id.edit_phone).text.toString())) {
                UiUtil.showToast("请填写正确手机号")
                return@setOnClickListener
            }
            if (!VerifyUtil.isCheckPassword(findViewById<EditText>(R.id.edit_password).text.toString())) {
                UiUtil.showToast("请填写密码")
                return@setOnClickListener
            }
            showLoading()
            RetrofitManager.getApiService().login(
                    findViewById<EditText>(R.id.edit_phone).text.toString(),
                    findViewById<EditText>(R.id.edit_password).text.toString(),
                    "123123")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { bean: LoginBean ->
                                dismissLoading()
                                // Only code 0 stores the session. The saved user_phone and
                                // user_pwd values are what initView reads back to pre-fill the
                                // fields on the next visit.
                                if (bean.code == 0) {
                                    App.setUserBean(bean.data)
                                    SPUtil.put("user_phone", findViewById<EditText>(R.id.edit_phone).text.toString())
                                    SPUtil.put("user_pwd", findViewById<EditText>(R.id.edit_password).text.toString())
                                    SPUtil.put("token", bean.token)
                                    SPUtil.put("refreshToken", bean.refreshToken)
                                    startActivity(MainActivity::class.java)
                                    finish()
                                } else {
                                    UiUtil.showToast(AppUtil.showError(bean.code))
                                }
                            },
                            { e ->
                                dismissLoading()
                                UiUtil.showToast(e.message)
                            }
                    )

        }
        findViewById<TextView>(R.id.tv_retrieve_pwd).setOnClickListener {
            startActivity(RetrievePwdActivity::class.java)
        }
        findViewById<ImageView>(R.id.iv_login_phone).setOnClickListener {
            startActivity(SmsLoginActivity::class.java)
        }
        findViewById<ImageView>(R.id.iv_login_wx).setOnClickListener {
            //微信登录
            if (!mWxApi.isWXAppInstalled) {
                UiUtil.showToast("您的设备未安装微信客户端 请选择其他登录方式")
            } else {
                val req = SendAuth.Req()
                //授权读取用户信息
                req.scope = "snsapi_userinfo"
                //自定义信息
                req.state = "wechat_sdk_gc_hotel"
                //向微信发送请求
                mWxApi.sendReq(req)
            }
        }
        // Both reads default to an empty string, so before any successful login the fields start
        // empty.
        val phone = SPUtil["user_phone", ""]
        val pwd = SPUtil["user_pwd", ""]
        val usetInfo = App.getUsetInfo()
        //加载头像
        if(null != usetInfo?.headPortraitUrl
            && !usetInfo.headPortraitUrl!!.isBlank()){
            // The avatar loads only when a cached user has a non-blank headPortraitUrl; the
            // default image is shown while loading and on error.
            Glide.with(this)
                    .load(usetInfo.userImg)
                    .apply(RequestOptions()
                            .error(R.mipmap.ic_user_default_img)
                            .placeholder(R.mipmap.ic_user_default_img))
                    .into(findViewById<MultiImageView>(R.id.iv_logo))
        }
        findViewById<EditText>(R.id.edit_phone).setText(phone)
        findViewById<EditText>(R.id.edit_password).setText(pwd)
    }

    override fun initData() {
        // This is the only call that initializes mWxApi.
        regToWx()
    }

    /**
     * Creates the client with signature checking off, then registers the same WX_APP_ID that was
     * passed to the factory.
     */
    private fun regToWx() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        mWxApi = WXAPIFactory.createWXAPI(this, WXEntryActivity.WX_APP_ID, false)
        //将应用的appId注册到微信
        mWxApi.registerApp(WXEntryActivity.WX_APP_ID)
    }

    override fun getLayoutId(): Int = R.layout.activity_login
}
