/*
 * Robolectric tests of the main screen and the screens it opens: tab styling and the double-back
 * exit, location and city lookup, the GPS settings dialog, the home banner and hot items, paging
 * in the mall and order lists, order rows by status, and empty rows with a refresh button. Helpers
 * switch tabs, let the pager settle, lay rows out so they exist, read dialled numbers and book
 * orders straight through the API. Tests that change the test server's data do so under its lock
 * and put the old value back in finally blocks.
 */
package vip.xipan

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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
import org.robolectric.shadows.ShadowToast
import stubserver.User
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.OrderActivity
import vip.xipan.ui.activity.ReserveInfoActivity
import vip.xipan.ui.activity.ktv.KtvActivity
import vip.xipan.ui.activity.lavipeditum.LavipeditumActivity
import vip.xipan.ui.activity.room.RoomActivity
import vip.xipan.ui.activity.tea_house.TeaHouseActivity
import vip.xipan.ui.fragment.main.HomeFragment
import vip.xipan.ui.fragment.main.OrderFragment
import vip.xipan.ui.fragment.store.StoreInfoFragment
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Logs the user in before launching, so the screen starts signed in; by default a new user.
     */
    private fun main(u: User = Stand.newUser()): MainActivity { loginAs(u.mobile); return launch(MainActivity::class.java) }
    /**
     * The TabLayout's first child holds the tab views, so child i is the i-th tab.
     */
    private fun MainActivity.tab(i: Int) = (findViewById<TabLayout>(R.id.layout_tab).getChildAt(0) as ViewGroup).getChildAt(i)
    /** Taps tab i; two frames end the pager's scroll (Robolectric draws none): its last step, then its end. */
    private fun MainActivity.show(i: Int) { tab(i).performClick(); settle(); findViewById<View>(R.id.view_pager).run { computeScroll(); computeScroll() }; settle() }
    /**
     * Runs main-looper tasks due within the next 1.1 s of simulated time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    /**
     * Root view of the first attached fragment of type F; throws if there is none or it has no
     * view yet.
     */
    private inline fun <reified F> MainActivity.frag() = supportFragmentManager.fragments.first { it is F }.view!!
    private fun View.list() = findViewById<RecyclerView>(R.id.recycler_view)
    private fun View.refresh() = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
    /** Row i of a list, laid out tall enough to be on screen. */
    private fun RecyclerView.row(i: Int): View { idleUntil("row $i") { layout(0, 0, 480, 4000); findViewHolderForAdapterPosition(i) != null }; return findViewHolderForAdapterPosition(i)!!.itemView }
    /**
     * Waits for a dial intent, then takes it off the queue and returns its tel: URI.
     */
    private fun dialed(a: Activity): String { idleUntil("dial") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }; return shadowOf(a).nextStartedActivity.dataString }
    /** An order booked through orders/app/add as the reserve screens do; a past day expires it. */
    private fun order(u: User, type: Int, item: Int, day: String) = RetrofitManager.getApiService().addorders(OrderAddReqBean().apply {
        // A day string with midnight appended; a past day makes the order show as expired.
        userId = u.id; orderType = type; merchandiseType = item; counts = 1; reserveName = "王五"; mobile = u.mobile; admissionTime = "$day 00:00:00"
    }).blockingFirst().data!!
    /**
     * Local date in the same yyyy-MM-dd form the rows print.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    /**
     * Checks tab titles and icons before and after switching, then that back needs two presses to
     * exit.
     */
    @Test
    fun tabsRestyleAndBackTwiceExits() {
        val a = main()
        fun title(i: Int) = a.tab(i).findViewById<TextView>(R.id.tv_title)
        fun icon(i: Int) = shadowOf(a.tab(i).findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId
        assertEquals(listOf("首页", "商城", "订单", "我的"), (0..3).map { title(it).text.toString() })
        // Only the selected tab uses the icon ending in _; tab 0 starts selected.
        assertEquals(listOf(R.mipmap.ic_home_, R.mipmap.ic_store, R.mipmap.ic_order, R.mipmap.ic_my), (0..3).map { icon(it) })
        a.tab(2).performClick(); settle()
        assertEquals(listOf(R.mipmap.ic_home, R.mipmap.ic_store, R.mipmap.ic_order_, R.mipmap.ic_my), (0..3).map { icon(it) })
        assertEquals(a.resources.getColor(R.color.btn_bg_yellow), title(2).currentTextColor)
        assertEquals(a.resources.getColor(R.color.home_txt), title(0).currentTextColor)
        // The page title follows the selected tab.
        assertEquals("订单", a.findViewById<TextView>(R.id.view_title).text.toString())
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        a.dispatchKeyEvent(back)
        // The first back press only toasts and leaves the activity open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        val sm = System.getSecurityManager()
        // System.exit now throws with its status instead of ending the JVM, while every other
        // permission check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(p: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // The second press must call System.exit(0); the old security manager is restored in
        // finally.
        try { a.dispatchKeyEvent(back); throw AssertionError("no exit") } catch (e: SecurityException) { assertEquals("exit 0", e.message) } finally { System.setSecurityManager(sm) }
        // The activity is finished as well as exiting.
        assertTrue(a.isFinishing)
    }

    /** The platform's address lookup, answering every fix with Hangzhou. */
    @Implements(Geocoder::class)
    class CityGeocoder {
        /**
         * Ignores its arguments and returns a single address in 杭州市.
         */
        @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(Locale.CHINA).apply { locality = "杭州市" })
        /**
         * isPresent also returns true under this shadow.
         */
        companion object { @JvmStatic @Implementation fun isPresent() = true }
    }

    @Test @Config(shadows = [CityGeocoder::class])
    fun startStoresHotelInfoAndLocationShowsCity() {
        // Permissions and GPS are ready before launch.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val a = main()
        // The fix is delivered after the screen is up.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15 })
        val city = a.findViewById<TextView>(R.id.tv_city)
        // The city label and the hotel info arrive separately, so both are awaited.
        idleUntil("city") { city.visibility == View.VISIBLE && App.roomInfo != null }
        assertEquals("杭州市", city.text.toString())
        assertEquals(30.27, App.location!!.latitude!!, 1e-9)
        // Hotel phone and title come from the test server's data.
        assertEquals("0571-88880001", App.roomInfo!!.phoneNumber)
        assertEquals("晨屿酒店", App.roomInfo!!.title)
    }

    @Test
    fun gpsDialogWithoutPermissionOrWithGpsOff() {
        // Without permissions, launch asks for coarse location first.
        val a = main()
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // Denying under request code 20 must bring up the GPS settings dialog.
        a.onRequestPermissionsResult(20, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        fun settings(act: MainActivity) {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("GPS开启设置", shadowOf(d).title)
            // The positive button must start the location settings screen for a result.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).nextStartedActivityForResult.intent.action)
        }
        settings(a)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Permission granted but GPS off must also show the dialog.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val b = main(); settings(b)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Coming back from settings, even cancelled, with GPS now on lets a fix reach
        // App.location.
        shadowOf(b).receiveResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15 })
        idleUntil("location") { App.location?.longitude == 120.15 }
    }

    @Test
    fun homeBannerHotItemsAndEntrances() {
        val a = main()
        val grid = a.frag<HomeFragment>().list()
        // The hot list holds six items from the server.
        idleUntil("hot items") { grid.adapter!!.itemCount == 6 }
        val first = grid.row(0)
        // Name, sale price and original price, the last drawn struck through.
        assertEquals(listOf("豪华大床房", "¥328", "388"), screenText(first))
        assertTrue(first.findViewById<TextView>(R.id.tv_price).paint.isStrikeThruText)
        val pager = a.findViewById<ViewGroup>(R.id.view_banner).getChildAt(0) as ViewGroup
        // The banner's inner pager holds two pages.
        idleUntil("banner") { pager.childCount == 2 }
        listOf("http://www.example.com/open", "https://www.example.com/ktv").forEachIndexed { i, url ->
            pager.getChildAt(i).performClick()
            // Each page opens its link as a VIEW intent.
            shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to url, it.action to it.dataString) }
        }
        // With checking on, an intent no activity resolves throws ActivityNotFoundException; the
        // click must still not fail the test.
        shadowOf(app).checkActivities(true) // no app opens the link
        pager.getChildAt(0).performClick()
        shadowOf(app).checkActivities(false)
        first.performClick()
        // The first hot item opens RoomActivity with the sheet for item id 1.
        val room = next(a, RoomActivity::class.java)
        idleUntil("room sheet") { room.mRoomItemDialog?.isShowing == true }
        assertEquals(1, room.mRoomItemDialog!!.mBean!!.id)
        room.finish()
        // Rows 1 to 3 open LavipeditumActivity, TeaHouseActivity and KtvActivity with json_bean
        // set to 1.
        listOf(LavipeditumActivity::class.java, TeaHouseActivity::class.java, KtvActivity::class.java).forEachIndexed { i, cls ->
            grid.row(i + 1).performClick()
            shadowOf(a).nextStartedActivity.let { assertEquals(cls.name, it.component!!.className); assertEquals("1", it.getStringExtra("json_bean")) }
        }
        // Each of the four entrance views opens its own screen.
        mapOf(R.id.layout_hotel to RoomActivity::class.java, R.id.layout_ktv to KtvActivity::class.java,
            R.id.layout_lavipeditum to LavipeditumActivity::class.java, R.id.layout_tea_house to TeaHouseActivity::class.java).forEach { (id, cls) ->
            a.click(id); assertEquals(cls.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        // shown again once the first hot item has no discount: its cell, recycled, shows no old price
        val hot = Stand.server.data.getAsJsonArray("hot"); val was = hot[0]
        // The first hot entry is swapped under the server's lock.
        synchronized(Stand.server) { hot.set(0, JsonArray().apply { add(1); add(2) }) }
        // Showing tab 3 and then tab 0 must reload the hot list.
        try { a.show(3); a.show(0); idleUntil("hot again") { screenText(grid.row(0))[0] == "商务双床房" } }
        finally { synchronized(Stand.server) { hot.set(0, was) } }
        // Only two texts: the reused cell keeps no old price.
        assertEquals(listOf("商务双床房", "¥358"), screenText(grid.row(0)))
        // a main screen left before its answers arrive touches none of its destroyed views (that failed with a toast)
        val toasts = ShadowToast.shownToastCount()
        // The server's answers are held back until this activity has been destroyed.
        holdingServerCalls { Robolectric.buildActivity(MainActivity::class.java).setup().destroy() }
        awaitServerCalls()
        idleFor(100)
        // The late answers must not have shown any toast.
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    /**
     * Checks the mall list's paging, refresh and call button.
     */
    @Test
    fun mallPagesRefreshLoadMoreAndCall() {
        val a = main()
        a.tab(1).performClick()
        val store = a.frag<StoreInfoFragment>()
        val list = store.list(); val rl = store.refresh()
        // The first page holds ten items.
        idleUntil("page 1") { list.adapter!!.itemCount == 10 }
        // Two loads add 10 and then 5: 20 items after the first, 25 after the second.
        repeat(2) { assertTrue(rl.autoLoadMore()); idleUntil("more") { list.adapter!!.itemCount == 20 + 5 * it }; settle() }
        // autoLoadMore returns false once nothing more is left.
        assertFalse(rl.autoLoadMore())
        // Row 24 is the 25th item, priced 2500 points.
        assertEquals(listOf("积分商品25", "2500积分"), screenText(list.row(24)).take(2))
        // The call button needs the hotel info for its number.
        idleUntil("room info") { App.roomInfo != null }
        list.row(0).findViewById<View>(R.id.btn_call_service).performClick()
        assertEquals("tel:0571-88880001", dialed(a))
        // Refreshing goes back to the first page of ten.
        assertTrue(rl.autoRefresh()); idleUntil("refreshed") { list.adapter!!.itemCount == 10 }; settle()
        assertEquals(listOf("积分商品1", "联系客服兑换", "联系客服"), screenText(list.row(0)))
    }

    /**
     * Checks the orders tab: pending list, refresh, row text, call, details, the finished list and
     * its paging, and the no-user case.
     */
    @Test
    fun ordersTabByStatusPagesRefreshCallAndDetails() {
        val u = Stand.newUser(); loginAs(u.mobile)
        // Eleven orders dated in the past and one for today.
        repeat(11) { order(u, 2, 1, "2020-01-01") }
        val first = order(u, 3, 2, today)
        val a = launch(MainActivity::class.java)
        a.tab(2).performClick()
        val v = a.frag<OrderFragment>(); val list = v.list(); val rl = v.refresh()
        // The default list shows only the pending order booked for today.
        idleUntil("pending") { list.adapter?.itemCount == 1 }
        order(u, 3, 2, today)
        // A second order for today appears after a refresh.
        assertTrue(rl.autoRefresh()); idleUntil("refreshed") { list.adapter!!.itemCount == 2 }; settle()
        // Row 1 holds the first order, so newer orders are listed first.
        val row = list.row(1)
        assertEquals(listOf("订单号：${first.orderNumber}", "预约中", "大厅卡座", "入住时间：$today", "数量：1份", "总价：68元"), screenText(row).take(6))
        row.findViewById<View>(R.id.btn_call_service).performClick()
        // The row's call button dials 0571-88880003.
        assertEquals("tel:0571-88880003", dialed(a))
        row.performClick()
        // Tapping the row opens ReserveInfoActivity with the item name.
        assertTrue(screenText(next(a, ReserveInfoActivity::class.java).window.decorView).contains("大厅卡座"))
        // layout_wanc switches to the eleven past orders, ten per page.
        v.findViewById<View>(R.id.layout_wanc).performClick()
        idleUntil("finished") { list.adapter!!.itemCount == 10 }
        // One more load brings the eleventh; then no more is left.
        assertTrue(rl.autoLoadMore()); idleUntil("more") { list.adapter!!.itemCount == 11 }; settle()
        assertFalse(rl.autoLoadMore())
        // drop(1) skips the order number: status 已过期, then the item name.
        assertEquals(listOf("已过期", "经典足疗"), screenText(list.row(10)).drop(1).take(2))
        // no stored user: the tab asks for a login and loads nothing
        App.setUserBean(null)
        launch(MainActivity::class.java).show(2)
        waitToast("请重新登录")
    }

    /**
     * Checks OrderActivity opened from the 我的 tab: each view shows one status, and an empty row
     * reloads with its button.
     */
    @Test
    fun orderActivityFromMyShowsOnlyItsStatusAndEmptyViewReloads() {
        val u = Stand.newUser()
        val a = main(u)
        a.tab(3).performClick(); settle()
        val o = order(u, 3, 2, today)
        // Taps a view on tab 3 and returns the list of the OrderActivity it starts.
        fun open(id: Int) = a.click(id).let { next(a, OrderActivity::class.java).findViewById<RecyclerView>(R.id.recycler_view) }
        // tv_yiwc: no completed orders yet, so one empty row.
        val done = open(R.id.tv_yiwc)
        idleUntil("empty") { done.adapter?.itemCount == 1 }
        assertEquals(listOf("暂无数据", "刷新"), screenText(done.row(0)))
        // tv_yudz lists the pending order.
        val pending = open(R.id.tv_yudz)
        idleUntil("pending") { pending.adapter?.itemCount == 1 }
        assertEquals("预约中", screenText(pending.row(0))[1])
        // Once the server completes the order, the empty row's refresh button must reload it as
        // 已完成.
        Stand.server.completeOrder(o.id)
        done.row(0).findViewById<View>(R.id.btn_refresh).performClick()
        idleUntil("reloaded") { screenText(done.row(0)).getOrNull(1) == "已完成" }
        // Without a stored user, OrderActivity asks for a login.
        App.setUserBean(null)
        launch(OrderActivity::class.java)
        waitToast("请重新登录")
    }

    /**
     * Checks the mall's empty row and that showing the tab again resets the list to page 1.
     */
    @Test
    fun mallEmptyViewAndFirstPageAgainWhenShownAgain() {
        val shop = Stand.server.data["shop"]
        // The shop list is emptied under the lock and restored in finally once the empty row is on
        // screen.
        synchronized(Stand.server) { Stand.server.data.add("shop", JsonArray()) }
        val a = try { main().also { idleUntil("empty") { it.frag<StoreInfoFragment>().list().adapter?.itemCount == 1 } } }
            finally { synchronized(Stand.server) { Stand.server.data.add("shop", shop) } }
        val list = a.frag<StoreInfoFragment>().list(); val rl = a.frag<StoreInfoFragment>().refresh()
        // The empty row shows 暂无数据 and its refresh button.
        assertEquals(listOf("暂无数据", "刷新"), screenText(list.row(0)))
        assertTrue(rl.autoRefresh()); idleUntil("page 1") { list.adapter!!.itemCount == 10 }; settle()
        assertTrue(rl.autoLoadMore()); idleUntil("page 2") { list.adapter!!.itemCount == 20 }; settle()
        // Leaving for tab 3 and returning to tab 1 must drop page 2 and reload page 1 alone.
        a.show(3); a.show(1)
        idleUntil("shown again") { list.adapter!!.itemCount == 10 }
        assertEquals("积分商品1", screenText(list.row(0))[0])
    }
}
