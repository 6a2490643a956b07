/*
 * Robolectric tests that drive the account screens by typing into fields and tapping views, then
 * check toasts, saved preferences and the test server's state. They cover password and SMS login,
 * registration with a referrer, password reset, server-side registration errors, and the
 * expired-token path, where a refresh must post RefreshRequest events and a refused refresh must
 * lead back to the login screen. Each test makes its own users with Stand.newUser and time-derived
 * mobile numbers, so tests do not share accounts.
 */
package vip.xipan

import android.app.Activity
import android.support.design.widget.TabLayout
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vip.xipan.bean.RefreshRequest
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.user.LoginActivity
import vip.xipan.ui.activity.user.MyClientActivity
import vip.xipan.ui.activity.user.RegisterActivity
import vip.xipan.ui.activity.user.RetrievePwdActivity
import vip.xipan.ui.activity.user.SmsLoginActivity
import vip.xipan.ui.fragment.main.MyFragment
import vip.xipan.utils.SPUtil

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * 137 plus the last eight digits of nanoTime, zero-padded: nanoTime 1234567890123 gives
     * 13767890123, eleven digits that pass the phone check.
     */
    private fun freshMobile() = "137" + (System.nanoTime() % 100000000).toString().padStart(8, '0')

    /** Types the number, taps 获取验证码 and returns the code the SMS stand-in sent. */
    private fun requestCode(a: Activity, m: String): String {
        // The earlier code is remembered so a code left from a previous request is not taken as
        // the new one.
        val before = Stand.server.lastSmsCode(m)
        a.type(R.id.edit_phone, m); a.click(R.id.view_code)
        // Waits until the server holds a code for this number that differs from the remembered
        // one.
        idleUntil("SMS to $m") { Stand.server.lastSmsCode(m).let { it != null && it != before } }
        return Stand.server.lastSmsCode(m)!!
    }

    /**
     * Fills both fields, taps login and returns the screen for further checks.
     */
    private fun login(m: String, pw: String) = launch(LoginActivity::class.java).apply {
        type(R.id.edit_phone, m); type(R.id.edit_password, pw); click(R.id.tv_login)
    }

    private fun reachesMain(a: Activity) {
        // The screen must close before the next started activity is checked.
        idleUntil("leaving ${a.javaClass.simpleName}") { a.isFinishing }
        next(a, MainActivity::class.java)
    }

    @Test
    fun passwordLogin() {
        val u = Stand.newUser()
        val a = launch(LoginActivity::class.java)
        // A seven-digit number must be refused with the phone-format toast before the password is
        // checked.
        a.type(R.id.edit_phone, "1380000"); a.click(R.id.tv_login); waitToast("请填写正确手机号")
        a.type(R.id.edit_phone, u.mobile); a.type(R.id.edit_password, ""); a.click(R.id.tv_login); waitToast("请填写密码")
        // A wrong password is refused; the next line relies on Stand.newUser() giving the password
        // 123456.
        a.type(R.id.edit_password, "654321"); a.click(R.id.tv_login); waitToast("账号密码不正确")
        a.type(R.id.edit_password, "123456"); a.click(R.id.tv_login)
        reachesMain(a)
        assertEquals(u.mobile, SPUtil["user_phone", ""])
        assertEquals(u.id, App.getUsetInfo()!!.id)
        // The saved token must be accepted: a direct API call for this user returns code 0.
        assertEquals(0, RetrofitManager.getApiService().getUserInfo(u.id).blockingFirst().code)
    }

    @Test
    fun smsLogin() {
        val u = Stand.newUser()
        // A password saved for another account must be cleared by SMS login, as checked at the
        // end.
        SPUtil.put("user_pwd", "pw-of-another-account")
        val a = launch(SmsLoginActivity::class.java)
        // An unknown number is refused already when asking for a code.
        a.type(R.id.edit_phone, freshMobile()); a.click(R.id.view_code); waitToast("用户不存在")
        val code = requestCode(a, u.mobile)
        a.click(R.id.btn_submit); waitToast("验证码不能为空")
        // Adds one modulo a million and pads to six digits, so the wrong code keeps its format:
        // 999999 becomes 000000.
        a.type(R.id.edit_code, "%06d".format((code.toInt() + 1) % 1000000)); a.click(R.id.btn_submit); waitToast("验证码错误")
        a.type(R.id.edit_code, code); a.click(R.id.btn_submit)
        reachesMain(a)
        assertEquals(u.id, App.getUsetInfo()!!.id)
        assertEquals("", SPUtil["user_pwd", "?"])
        // A successful login must use up the code on the server.
        assertNull(Stand.server.lastSmsCode(u.mobile))
    }

    @Test
    fun registerWithReferrerThenLogin() {
        val ref = Stand.newUser()
        val m = freshMobile()
        val a = launch(RegisterActivity::class.java)
        a.type(R.id.edit_code, requestCode(a, m)); a.type(R.id.edit_password, "pw7788"); a.type(R.id.edit_recommend, ref.mobile)
        a.click(R.id.btn_submit)
        idleUntil("registered") { a.isFinishing }
        // The referrer's mobile is stored as parentId on the new user.
        assertEquals(ref.mobile, Stand.server.user(m)!!.parentId)
        reachesMain(login(m, "pw7788"))
    }

    @Test
    fun resetPassword() {
        val u = Stand.newUser("old111")
        val a = launch(RetrievePwdActivity::class.java)
        a.type(R.id.edit_code, requestCode(a, u.mobile)); a.type(R.id.edit_password, "new222"); a.click(R.id.btn_submit)
        idleUntil("reset") { a.isFinishing }
        // After the reset the old password is refused.
        login(u.mobile, "old111"); waitToast("账号密码不正确")
        reachesMain(login(u.mobile, "new222"))
    }

    /** Server rules under registration: taken number, expired code (3), unknown referrer (9); nothing is created. */
    @Test
    fun registerRules() {
        val old = Stand.newUser()
        var a = launch(RegisterActivity::class.java)
        a.type(R.id.edit_phone, old.mobile); a.click(R.id.view_code); waitToast("用户已存在")
        assertNull(Stand.server.lastSmsCode(old.mobile))
        val m = freshMobile()
        val ttl = Stand.server.smsCodeTtlMillis
        // A negative TTL makes the issued code expired at once; finally restores the TTL even if
        // the request times out.
        Stand.server.smsCodeTtlMillis = -1
        val stale = try { requestCode(a, m) } finally { Stand.server.smsCodeTtlMillis = ttl }
        a.type(R.id.edit_code, stale); a.type(R.id.edit_password, "pw1"); a.click(R.id.btn_submit); waitToast("验证码超时")
        // A new RegisterActivity for the second attempt.
        a = launch(RegisterActivity::class.java)
        a.type(R.id.edit_code, requestCode(a, m)); a.type(R.id.edit_password, "pw1"); a.type(R.id.edit_recommend, freshMobile())
        a.click(R.id.btn_submit); waitToast("推荐人不存在")
        // Neither failed attempt may have created the account.
        assertNull(Stand.server.user(m))
    }

    /**
     * Counts RefreshRequest events delivered while registered with EventBus.
     */
    class Refreshes { var n = 0; @Subscribe fun on(e: RefreshRequest) { n++ } }

    /** 402 -> refreshToken stores the new token and posts RefreshRequest; a refused refresh (407) -> login screen. */
    @Test
    fun expiredTokenIsRefreshedElseBackToLogin() {
        // Logs the user in directly and keeps the current token to compare after the refresh.
        val u = Stand.newUser(); loginAs(u.mobile)
        val token = SPUtil["token", ""]
        val events = Refreshes().also { EventBus.getDefault().register(it) }
        val main = launch(MainActivity::class.java)
        try {
            // Makes the server answer the next calls with 402.
            Stand.server.expireTokens()
            // Tab 3 is the 我的 tab, whose loading calls hit the expired token.
            main.findViewById<TabLayout>(R.id.layout_tab).getTabAt(3)!!.select()
            // each of the tab's three 402 answers (getInfo twice, orders) refreshes; all must land before the next login
            idleUntil("refresh") { events.n == 3 }
        } finally { EventBus.getDefault().unregister(events) }
        // A new token must have been stored.
        assertNotEquals(token, SPUtil["token", ""])
        val my = main.supportFragmentManager.fragments.first { it is MyFragment }.view!!
        // A manual refresh with the new token must fill tv_name, which shows the mobile for this
        // user.
        my.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        idleUntil("my tab") { my.findViewById<TextView>(R.id.tv_name).text.toString() == u.mobile }
        // The refresh path must never have shown the expired-login toast.
        assertFalse(ShadowToast.showedToast(EXPIRED))

        val ttl = Stand.server.refreshTtlMillis
        // A login made under a negative refresh TTL yields a refresh token the server refuses,
        // restored in finally.
        Stand.server.refreshTtlMillis = -1
        try { loginAs(u.mobile) } finally { Stand.server.refreshTtlMillis = ttl }
        Stand.server.expireTokens()
        val a = launch(MyClientActivity::class.java)
        waitToast(EXPIRED)
        // After the toast the screen must start LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    /**
     * Shared by the check that it never appears and the check that it does.
     */
    private val EXPIRED = "登录已过期 请重新登录"
}
