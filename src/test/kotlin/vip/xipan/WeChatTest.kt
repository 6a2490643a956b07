package vip.xipan

import android.content.ContextWrapper
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.user.LoginActivity
import vip.xipan.ui.activity.user.WeChatRegisterActivity
import vip.xipan.utils.SPUtil
import vip.xipan.wxapi.WXEntryActivity

@RunWith(RobolectricTestRunner::class)
class WeChatTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** WeChat's part: its SendAuth reply, sent to the app's WXEntryActivity through the SDK's own message channel. */
    private fun wechatReplies(code: String?, err: Int = ErrCode.ERR_OK): WXEntryActivity {
        Stand.server
        val b = Bundle()
        SendAuth.Resp().also { it.errCode = err; it.code = code; it.state = "wechat_sdk_gc_hotel" }.toBundle(b)
        b.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        assertTrue(MMessageActV2.send(wechat, MMessageActV2.Args().also {
            it.targetPkgName = app.packageName; it.content = "weixin://sendresp?appid=" + WXEntryActivity.WX_APP_ID; it.bundle = b
        }))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, sent.component!!.className)
        return Robolectric.buildActivity(WXEntryActivity::class.java, sent).setup().get().also { e -> idleUntil("reply handled") { e.isFinishing } }
    }

    @Test
    fun wechatButtonWithoutWeChatAsksForAnotherWay() {
        Stand.server
        launch(LoginActivity::class.java).click(R.id.iv_login_wx)
        assertEquals("您的设备未安装微信客户端 请选择其他登录方式", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun boundWeChatAccountLogsInToMainScreen() {
        SPUtil.put("user_pwd", "pw-of-another-account")
        next(wechatReplies("wx1"), MainActivity::class.java)
        assertEquals("13800000003", App.getUsetInfo()!!.mobile)
        assertEquals("", SPUtil["user_pwd", "?"])
        assertTrue(SPUtil["token", ""].startsWith("tk-"))
    }

    @Test
    fun newWeChatAccountBindsAPhoneThenLogsInDirectly() {
        val code = "n" + System.nanoTime()
        val reg = next(wechatReplies(code), WeChatRegisterActivity::class.java)
        reg.type(R.id.edit_phone, "13800000003")
        reg.click(R.id.view_code)
        waitToast("该手机号已绑定微信")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val mobile = "137" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        reg.type(R.id.edit_phone, mobile)
        reg.click(R.id.view_code)
        idleUntil("SMS code") { Stand.server.lastSmsCode(mobile) != null }
        reg.type(R.id.edit_code, Stand.server.lastSmsCode(mobile)!!)
        reg.type(R.id.edit_password, "123456")
        reg.click(R.id.btn_submit)
        idleUntil("bound") { reg.isFinishing }
        next(reg, MainActivity::class.java)
        val u = Stand.server.user(mobile)!!
        assertEquals("oid-$code" to "微信用户$code", u.oid to u.nickname)
        assertEquals(mobile, App.getUsetInfo()!!.mobile)

        val token = SPUtil["token", ""]
        next(wechatReplies(code), MainActivity::class.java)
        assertEquals(mobile, App.getUsetInfo()!!.mobile)
        assertNotEquals(token, SPUtil["token", ""])
    }

    @Test
    fun refusedReplyAndWrongBindingCodeAreReported() {
        wechatReplies(null, ErrCode.ERR_USER_CANCEL)
        assertEquals("已取消微信登录", ShadowToast.getTextOfLatestToast())
        wechatReplies(null, ErrCode.ERR_AUTH_DENIED)
        assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast())

        val reg = next(wechatReplies("n" + System.nanoTime()), WeChatRegisterActivity::class.java)
        val mobile = "136" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        reg.type(R.id.edit_phone, mobile)
        reg.click(R.id.view_code)
        idleUntil("SMS code") { Stand.server.lastSmsCode(mobile) != null }
        reg.type(R.id.edit_password, "123456")
        reg.click(R.id.btn_submit)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        reg.type(R.id.edit_code, "000000".takeIf { it != Stand.server.lastSmsCode(mobile) } ?: "111111")
        reg.click(R.id.btn_submit)
        waitToast("验证码错误")
        assertEquals(null, Stand.server.user(mobile))
    }
}
