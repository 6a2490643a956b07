/*
 * Drives the account screens of the app under Robolectric against the Stand stub server: the My
 * tab, profile editing, settings, withdrawals and their history, bank cards, clients, the
 * promotion poster and the contact screen. Each test creates a user on Stand, logs in as that
 * user, launches screens, then checks views, started intents, toasts and the server's stored
 * records. Server answers arrive later than the click that asks for them, so dependent checks
 * first wait with idleUntil or waitToast. Fields changed on the server only reach the app after a
 * refresh or a fresh login. Started intents are popped in order, so click order matters.
 */
package vip.xipan

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wildma.pictureselector.PictureSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Withdrawal
import vip.xipan.ui.VersionUpdateService
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.OrderActivity
import vip.xipan.ui.activity.SettingActivity
import vip.xipan.ui.activity.user.*
import vip.xipan.ui.fragment.main.MyFragment
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MyAccountTest : AppTest() {
    /**
     * Text and visibility helpers: text(id) reads a TextView's string from a view tree or an
     * activity's decor view, and shown(id) is true only for VISIBLE, so GONE and INVISIBLE both
     * count as hidden.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** An image Glide loaded from the server (not a placeholder resource). */
    private fun loaded(v: ImageView) = (v.drawable as? BitmapDrawable)?.let { shadowOf(it).createdFromResId <= 0 } == true

    /**
     * Selects the fourth page of the main ViewPager and returns the view of MyFragment; the !!
     * means this fails if that fragment has no view yet.
     */
    private fun myTab(main: MainActivity): View {
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = 3
        return main.supportFragmentManager.fragments.first { it is MyFragment }.view!!
    }

    /**
     * Every list screen checked here keeps its list under the same recycler_view id.
     */
    private fun rows(a: Activity): RecyclerView = a.findViewById(R.id.recycler_view)

    @Test
    fun myTabShowsAccountAndOpensEachRow() {
        // Seeds the server-side user; the My tab reads these values only after loading the
        // account.
        val u = Stand.newUser().apply { nickname = "王五"; vip = 3; exp = 40; needExp = 160; mayWithdrawal = 250.0; accumulatedIncome = 888.5 }
        loginAs(u.mobile)
        val main = launch(MainActivity::class.java)
        val my = myTab(main)
        idleUntil("my tab") { my.text(R.id.tv_name) == "王五" }
        // Shown as exp/needExp, so 40 and 160 give "40/160"; 250.0 shows without a decimal while
        // 888.5 keeps its.
        assertEquals(listOf("40/160", "250", "888.5"), listOf(R.id.tv_class, R.id.tv_dtx_money, R.id.tv_lj_money).map { my.text(it) })
        // The progress bar's weight is exp/needExp: 40 / 160 = 0.25.
        assertEquals(0.25f, (my.findViewById<View>(R.id.v_jingy).layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals(R.mipmap.ic_vip3, shadowOf(my.findViewById<ImageView>(R.id.iv_vip).drawable).createdFromResId)

        // Renaming on the server changes nothing on screen until the pull-to-refresh below reloads
        // the account, which is started only after the hotel info has loaded.
        u.nickname = "王小五"
        idleUntil("hotel info") { App.getRoomInfo() != null }
        my.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        idleUntil("refresh") { my.text(R.id.tv_name) == "王小五" }

        val rows = listOf(R.id.tv_yudz to OrderActivity::class.java, R.id.tv_yiwc to OrderActivity::class.java,
            R.id.iv_user_img to UpdateUserInfoActivity::class.java, R.id.tv_name to UpdateUserInfoActivity::class.java,
            R.id.tv_wodkh to MyClientActivity::class.java, R.id.tv_wodtg to MyGeneralizeActivity::class.java,
            R.id.tv_bank to MyBankActivity::class.java, R.id.tv_tixjl to ExtractListActivity::class.java,
            R.id.tv_setting to SettingActivity::class.java, R.id.btn_tx to ExtractNewActivity::class.java)
        // Clicks each row in turn and pops the activity it started, so the started list lines up
        // with rows by index.
        val started = rows.map { (id, _) -> my.findViewById<View>(id).performClick(); shadowOf(main).nextStartedActivity }
        assertEquals(rows.map { it.second.name }, started.map { it.component!!.className })
        // The two order rows pass different OrderStatus extras, 1 and -2; 0 would mean the extra
        // was missing.
        assertEquals(listOf(1, -2), started.take(2).map { it.getIntExtra("OrderStatus", 0) })
        my.findViewById<View>(R.id.tv_jiudkf).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:0571-88880001", dial.action to dial.dataString)
    }

    /**
     * Writes a 6×6 PNG with one pixel set to rgb, so different rgb values give different file
     * bytes that can later be matched against the upload.
     */
    private fun png(rgb: Int) = File(app.filesDir, "photo$rgb.png").also {
        ImageIO.write(java.awt.image.BufferedImage(6, 6, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, rgb) }, "png", it)
    }

    /** Name through UpdateNameDialog, photo through the picker, then 完成. */
    private fun editProfile(a: Activity, name: String, img: File) {
        // A submit with an empty name must raise a toast and leave the dialog open so the name can
        // be typed into it and submitted again.
        a.findViewById<View>(R.id.layout_name).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.btn_submit).performClick()
        assertTrue(ShadowToast.showedToast("昵称不能为空"))
        d.findViewById<EditText>(R.id.edt_name).setText(name)
        d.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(name, a.text(R.id.tv_name))
        a.findViewById<View>(R.id.layout_user_img).performClick()
        // The photo step crosses two activities: the screen starts the picker for a result, the
        // picker starts ACTION_GET_CONTENT, the test answers that with the PNG's file URI, and
        // then hands the picker's own result back to the screen.
        val pick = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PictureSelectActivity::class.java, pick.intent).setup().get()
        val get = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.action)
        shadowOf(picker).receiveResult(get.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        shadowOf(a).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The finish button appears only once something has been edited.
        assertTrue(a.shown(R.id.tv_wanc))
        // Toasts are cleared here so the caller can count only what the finish click produces.
        ShadowToast.reset()
        a.findViewById<View>(R.id.tv_wanc).performClick()
    }

    @Test
    fun changeNicknameAndAvatarFromProfileAndSettings() {
        val u = Stand.newUser().apply { vip = 3 }
        loginAs(u.mobile)
        assertEquals("vip3", launch(UpdateUserInfoActivity::class.java).text(R.id.tv_vip))
        // Runs the same edit from both screens; the settings pass runs last, so its name is the
        // one the My tab must show at the end.
        for ((cls, name) in listOf(UpdateUserInfoActivity::class.java to "小明", SettingActivity::class.java to "小红")) {
            val img = png(name.hashCode())
            val a = launch(cls)
            editProfile(a, name, img)
            // Counts from the reset in editProfile: saving yields two toasts, and the latest must
            // be the success one.
            idleUntil("saved") { ShadowToast.shownToastCount() == 2 }
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
            assertEquals(name, u.nickname)
            // The server keys uploads by the URL it stored as the user's head portrait, so this
            // proves the picked file's exact bytes were sent.
            assertTrue(Stand.server.uploads[u.headPortraitUrl]!!.contentEquals(img.readBytes()))
            assertFalse(a.shown(R.id.tv_wanc))
        }
        val my = myTab(launch(MainActivity::class.java))
        idleUntil("my tab") { my.text(R.id.tv_name) == "小红" && loaded(my.findViewById(R.id.iv_user_img)) }
    }

    @Test
    fun settingsVersionUpdateClearCacheAndLogout() {
        val u = Stand.newUser()
        loginAs(u.mobile)
        // 3000 bytes in the cache directory must show as "3.00 kB", that is 3000 / 1000 with two
        // decimals.
        val junk = File(app.cacheDir, "junk").apply { writeBytes(ByteArray(3000)) }
        val s = launch(SettingActivity::class.java)
        // The red dot appears once the version check has found a newer version on the server.
        idleUntil("version check") { s.shown(R.id.iv_red) }
        assertEquals(listOf("v1.0.0", u.mobile, "3.00 kB"), listOf(R.id.tv_versions, R.id.tv_phone, R.id.tv_cache).map { s.text(it) })
        assertTrue(s.findViewById<View>(R.id.layout_guany).isEnabled)

        // Allowed before the click so the update path can go on to the download instead of
        // stopping at the install permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        s.findViewById<View>(R.id.layout_guany).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("新版本v1.0.1：修复已知问题", shadowOf(dlg).message.toString())
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("正在下载安装包...")
        val start = shadowOf(s).nextStartedService
        assertEquals(App.getAppUpdateUrl(), start.getStringExtra("downloadUrl"))
        // Robolectric only records a started service, so the test builds VersionUpdateService from
        // the recorded intent and runs onStartCommand itself.
        Robolectric.buildService(VersionUpdateService::class.java, start).create().startCommand(0, 1)
        idleUntil("installer") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The installer gets a FileProvider content URI for update.apk in the cache directory, and
        // the file holds the stub server's package text.
        assertEquals("content://vip.xipan.fileprovider/cache/update.apk", install.dataString)
        assertEquals("stub package v1.0.1\n", File(app.cacheDir, "update.apk").readText())

        s.findViewById<View>(R.id.layout_qlhc).performClick()
        assertTrue(ShadowToast.showedToast("正在清理缓存..."))
        assertEquals("正在清理", s.text(R.id.tv_cache))
        // Cleaning finishes on a delayed step, so the main looper clock is moved 1.5 s ahead
        // before the result and the deleted file are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("清理缓存成功", s.text(R.id.tv_cache))
        assertFalse(junk.exists())
        // Clearing the cache must keep the stored user logged in.
        assertEquals(u.id, App.getUsetInfo()!!.id)

        s.findViewById<View>(R.id.btn_exit).performClick()
        val login = shadowOf(s).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logout opens login with CLEAR_TASK set, tested bit by bit, so no earlier screen stays on
        // the back stack.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun withdrawWithoutCardOffersOneThenWithdraws() {
        val u = Stand.newUser().apply { mayWithdrawal = 500.0 }
        loginAs(u.mobile)
        // Without a stored bank account the form stays hidden and an empty state offers to add a
        // card.
        val none = launch(ExtractNewActivity::class.java)
        assertTrue(none.shown(R.id.layout_null))
        assertFalse(none.shown(R.id.scroll_view))
        none.click(R.id.btn_add)
        next(none, MyBankActivity::class.java)

        // The card is set on the server and only reaches the app through the second loginAs.
        u.apply { openingBankName = "王五"; bankAccount = "6222020000001"; bankName = "工商银行"; openingBank = "文三路支行" }
        loginAs(u.mobile)
        val a = launch(ExtractNewActivity::class.java)
        idleUntil("rules") { rows(a).childCount == 3 }
        assertEquals(listOf("1、单笔提现金额不低于100元", "2、每日可申请提现1次", "3、提现3个工作日内到账"), screenText(rows(a)))
        assertEquals(listOf("王五", "6222020000001", "工商银行", "文三路支行", "1次"),
            listOf(R.id.tv_name, R.id.tv_bank_account, R.id.tv_bank_name, R.id.tv_bank_opening, R.id.tv_number).map { a.text(it) })
        // 150 from 500 available leaves 350, which the server keeps on the user.
        a.type(R.id.edit_money, "150")
        a.click(R.id.btn_submit)
        waitToast("提现成功")
        assertTrue(a.isFinishing)
        assertEquals(350.0, u.mayWithdrawal, 0.0)
        assertEquals(listOf(150.0), Stand.server.withdrawals.filter { it.userId == u.id }.map { it.withdrawal })
    }

    @Test
    fun withdrawChecksAndServerRules() {
        // 300 available; the cases below test blank input, over the balance (300.01), under the
        // 100 minimum (99.99), then a valid 100.
        val u = Stand.newUser().apply { mayWithdrawal = 300.0; bankAccount = "6222"; bankName = "农业银行"; openingBank = "支行"; openingBankName = "李四" }
        loginAs(u.mobile)
        val a = launch(ExtractNewActivity::class.java)
        for ((amount, toast) in listOf(" " to "请输入提现金额", "300.01" to "超出可提现金额", "99.99" to "低于系统提现金额", "100" to "提现成功")) {
            a.type(R.id.edit_money, amount)
            a.click(R.id.btn_submit)
            waitToast(toast)
        }
        // the stored account still counts one withdrawal left; the server knows none is
        val again = launch(ExtractNewActivity::class.java)
        // This screen still holds the stored count of one, so the request passes the local checks
        // and the server refuses it; the balance stays 300 − 100 = 200.
        again.type(R.id.edit_money, "100")
        again.click(R.id.btn_submit)
        waitToast("超出提现次数")
        assertEquals(200.0, u.mayWithdrawal, 0.0)
        // A fresh login reloads the count as zero, and the submit button then gets no click
        // listener at all.
        loginAs(u.mobile)
        val spent = launch(ExtractNewActivity::class.java)
        assertEquals("0次", spent.text(R.id.tv_number))
        assertFalse(spent.findViewById<View>(R.id.btn_submit).hasOnClickListeners())
        // no stored user: the screen asks for a login, and no rules answer fails behind it
        App.setUserBean(null)
        launch(ExtractNewActivity::class.java)
        awaitServerCalls()
        idleFor(100)
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withdrawalHistoryInPagesWithStatusIcons() {
        val empty = Stand.newUser()
        loginAs(empty.mobile)
        val none = launch(ExtractListActivity::class.java)
        // A user with no withdrawals gets a single placeholder row.
        idleUntil("empty view") { screenText(rows(none)) == listOf("暂无提现记录") }

        val u = Stand.newUser()
        // Locked on the server object while adding records.
        synchronized(Stand.server) {
            for (i in 1..12) Stand.server.withdrawals += Withdrawal().apply {
                // withdrawStatus is i % 3 + 1, so i = 12, 11, 10 give statuses 1, 3, 2; listed
                // newest first, they map to the in-progress, error and done icons checked below.
                userId = u.id; withdrawal = 100.0 + i; bankAccount = "6222"; createTime = "2019-01-%02d 10:00:00".format(i); withdrawStatus = i % 3 + 1
            }
        }
        loginAs(u.mobile)
        val a = launch(ExtractListActivity::class.java)
        // Pages hold ten rows; loading more brings in the last two of twelve.
        idleUntil("first page") { rows(a).adapter!!.itemCount == 10 }
        assertEquals(listOf("提现到银行卡6222", "2019-01-12 10:00:00", "+112.0"), screenText(rows(a).getChildAt(0)))
        assertEquals(listOf(R.mipmap.ic_tx_ing, R.mipmap.ic_tx_error, R.mipmap.ic_tx_ok), (0..2).map {
            shadowOf(rows(a).getChildAt(it).findViewById<ImageView>(R.id.iv_icon_state).drawable).createdFromResId })
        a.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        idleUntil("second page") { rows(a).adapter!!.itemCount == 12 }
    }

    @Test
    fun bankCardAddedThenShownForWithdrawalAndChanged() {
        val u = Stand.newUser()
        loginAs(u.mobile)
        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val my = myTab(ctrl.get())
        idleUntil("my tab") { my.text(R.id.tv_name) == u.mobile }
        my.findViewById<View>(R.id.tv_bank).performClick()
        ctrl.pause().stop()
        val b = next(ctrl.get(), MyBankActivity::class.java)
        assertEquals(listOf("添加银行卡", "立即绑定"), listOf(R.id.view_title, R.id.btn_submit).map { b.text(it) })
        b.type(R.id.edit_name, "张三"); b.type(R.id.edit_bank_account, "6222020000002")
        b.type(R.id.edit_bank_name, "建设银行"); b.type(R.id.edit_bank_opening, "西湖支行")
        b.click(R.id.btn_submit)
        waitToast("绑定成功")
        assertTrue(b.isFinishing)
        assertEquals(listOf("张三", "6222020000002", "建设银行", "西湖支行"), listOf(u.openingBankName, u.bankAccount, u.bankName, u.openingBank))

        ctrl.restart().resume()
        idleUntil("reloaded") { App.getUsetInfo()!!.bankAccount.isNotEmpty() }
        my.findViewById<View>(R.id.btn_tx).performClick()
        val e = next(ctrl.get(), ExtractNewActivity::class.java)
        assertTrue(e.shown(R.id.scroll_view))
        assertEquals(listOf("张三", "6222020000002", "建设银行", "西湖支行"),
            listOf(R.id.tv_name, R.id.tv_bank_account, R.id.tv_bank_name, R.id.tv_bank_opening).map { e.text(it) })

        my.findViewById<View>(R.id.tv_bank).performClick()
        val c = next(ctrl.get(), MyBankActivity::class.java)
        assertEquals(listOf("修改银行卡", "修改绑定", "6222020000002"), listOf(R.id.view_title, R.id.btn_submit, R.id.edit_bank_account).map { c.text(it) })
        c.type(R.id.edit_bank_account, "6222020000003")
        ShadowToast.reset()
        c.click(R.id.btn_submit)
        waitToast("绑定成功")
        assertEquals("6222020000003", u.bankAccount)
    }

    @Test
    fun bankCardChecks() {
        val u = Stand.newUser()
        loginAs(u.mobile)
        val b = launch(MyBankActivity::class.java)
        val steps = listOf(R.id.edit_name to "Tom", R.id.edit_name to "张三", R.id.edit_bank_account to " ", R.id.edit_bank_account to "6222",
            R.id.edit_bank_name to "建行", R.id.edit_bank_opening to " ")
        val toasts = steps.map { (id, v) -> b.type(id, v); b.click(R.id.btn_submit); ShadowToast.getTextOfLatestToast() }
        assertEquals(listOf("请输入中文姓名", "卡号不能为空", "卡号不能为空", "银行名称不能为空", "开户网点名称不能为空", "开户网点名称不能为空"), toasts)
        assertEquals("", u.bankAccount)
    }

    @Test
    fun myClientsInPages() {
        val u = Stand.newUser()
        // Each client's mobile is "136", the referrer's last six digits and a two-digit index,
        // eleven digits in all, and each names the user as referrer.
        val clients = (1..12).map { Stand.server.addUser("136" + u.mobile.takeLast(6) + "%02d".format(it), "1", "客户$it", u.mobile) }
        loginAs(u.mobile)
        val a = launch(MyClientActivity::class.java)
        idleUntil("first page") { rows(a).adapter!!.itemCount == 10 }
        // The newest client comes first, so row 0 is the twelfth, with no earnings yet.
        assertEquals(listOf("客户12", clients[11].mobile, "¥ 0.0"), screenText(rows(a).getChildAt(0)))
        a.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        idleUntil("second page") { rows(a).adapter!!.itemCount == 12 }
    }

    /** The gallery's insert (MediaStore decodes the file natively, which Robolectric can't): records the path. */
    @Implements(MediaStore.Images.Media::class)
    class Gallery {
        companion object {
            val inserted = ArrayList<String>()
            @JvmStatic @Implementation
            fun insertImage(cr: ContentResolver, path: String, name: String, description: String?): String = "content://media/1".also { inserted += path }
        }
    }

    @Test
    @Config(shadows = [Gallery::class])
    fun posterShownAndSavedToGallery() {
        val u = Stand.newUser().apply { nickname = "推广员" }
        loginAs(u.mobile)
        val a = launch(MyGeneralizeActivity::class.java)
        assertEquals(listOf("推广员", "推广号:${u.mobile}"), listOf(R.id.tv_name, R.id.tv_mobile).map { a.text(it) })
        idleUntil("poster") { loaded(a.findViewById(R.id.iv_img)) }
        // The DCIM folder and write permission are prepared so the save can write a file there.
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.click(R.id.btn_save)
        assertTrue(ShadowToast.showedToast("保存成功"))
        val saved = dcim.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".JPEG") && saved.length() > 0)
        // The saved JPEG path must be both inserted into the gallery and announced in the last
        // broadcast as a file URI.
        assertEquals(listOf(saved.path), Gallery.inserted)
        assertEquals(Uri.fromFile(saved).toString(), shadowOf(app).broadcastIntents.last().dataString)
        // a screen left before its poster arrives loads nothing into it (the failed load was shown as a toast)
        val toasts = ShadowToast.shownToastCount()
        // Server answers are held while the screen is built and destroyed, then released; the
        // toast count must not change.
        holdingServerCalls { Robolectric.buildActivity(MyGeneralizeActivity::class.java).setup().destroy() }
        awaitServerCalls()
        idleFor(100)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun extractContactShowsWeChatPhoneAndQrCode() {
        loginAs(Stand.newUser().mobile)
        val a = launch(ExtractActivity::class.java)
        // The contact screen must be declared exported in the manifest.
        assertTrue(a.packageManager.getActivityInfo(a.componentName, 0).exported)
        idleUntil("contact") { a.text(R.id.tv_phone_number) == "手机号:13900000000" }
        assertEquals("微信号:chenyu_kefu", a.text(R.id.tv_wx_number))
        idleUntil("qr image") { loaded(a.findViewById(R.id.iv_img)) }
    }
}
