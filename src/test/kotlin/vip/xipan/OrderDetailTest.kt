/*
 * Drives the tea house booking flow, its input checks, the reservation detail screen by order
 * status, and the hotel certificates screen under Robolectric against the Stand stub server.
 * Orders are either made through the UI or created straight through the app's Retrofit API with
 * order(), then opened in ReserveInfoActivity as the JSON form of the server's stored order, as
 * the app's own screens pass it. Some tests change an order on the server after its detail screen
 * was opened, to check how the screen answers when its copy is out of date.
 */
package vip.xipan

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.CommentAddActivity
import vip.xipan.ui.activity.MainActivity
import vip.xipan.ui.activity.ReserveInfoActivity
import vip.xipan.ui.activity.ReserveOkActivity
import vip.xipan.ui.activity.room.AptitudeActivity
import vip.xipan.ui.activity.tea_house.ReserveTeaHouseActivity
import vip.xipan.ui.activity.tea_house.TeaHouseActivity
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class OrderDetailTest : AppTest() {
    /**
     * Collects the visible strings of a whole activity, for containsAll checks.
     */
    private fun text(a: android.app.Activity) = screenText(a.window.decorView)
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity.component!!.className

    /**
     * Sets the time on the dialog the time row opens and confirms it, as a user would.
     */
    private fun pickTime(a: android.app.Activity, h: Int, m: Int) {
        a.click(R.id.layout_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
    }

    /**
     * Creates an order through the API on the test thread, so it needs a logged-in user; by
     * default it is a type 3 order for tomorrow, checked in at 15:00, with no leave time.
     */
    private fun order(mobile: String, type: Int = 3, from: LocalDate = LocalDate.now().plusDays(1), to: String = ""): Int {
        val b = OrderAddReqBean().apply {
            userId = App.usetInfo!!.id; orderType = type; merchandiseType = 2; counts = 1; reserveName = "李四"; this.mobile = mobile
            admissionTime = "$from 00:00:00"; anticipatedAdmissionTime = "$from 15:00:00"; leaveTime = to
        }
        return RetrofitManager.getApiService().addorders(b).blockingFirst().data!!.id
    }

    /**
     * Passes the server's stored order as the same json_bean extra the app's screens send.
     */
    private fun info(id: Int) = launch(ReserveInfoActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReserveInfoActivity::class.java)
        .putExtra("json_bean", Gson().toJson(Stand.server.orders.first { it.id == id })))

    @Test
    fun teaHouseRoomsMenuAndReserve() {
        val u = Stand.newUser(); loginAs(u.mobile)
        val a = launch(TeaHouseActivity::class.java)
        val rooms = a.findViewById<RecyclerView>(R.id.room_recycler_view)
        idleUntil("rooms") { rooms.childCount == 2 }
        assertTrue(text(a).containsAll(listOf("晨屿茶楼", "雅间", "¥158", "188", "大厅卡座", "¥68", "预定")))
        // Switches tab before the click, to check the room list still opens the right room's
        // sheet.
        a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        rooms.getChildAt(0).performClick()
        val sheet = a.mDialog!!.containerView
        idleUntil("tea menu") { screenText(sheet).contains("西湖龙井") }
        assertTrue(screenText(sheet).containsAll(listOf("雅间", "4人 含果盘", "西湖龙井", "88元", "安吉白茶", "68元", "¥158")))
        sheet.findViewById<android.view.View>(R.id.btnReserve).performClick()

        val r = next(a, ReserveTeaHouseActivity::class.java)
        pickTime(r, 10, 5)
        r.click(R.id.iv_jia)
        // The plus button raises the count to 2, so the 158 room price doubles to ¥316.
        assertTrue(text(r).containsAll(listOf("雅间", "10:05", "2", "¥316", "¥376", u.mobile)))
        r.type(R.id.edt_name, "王五")
        r.click(R.id.btn_reserve)
        idleUntil("order") { r.isFinishing }
        next(r, ReserveOkActivity::class.java)
        val o = Stand.server.orders.last { it.userId == u.id }
        val day = LocalDate.now().plusDays(1).toString()
        // The stored order must carry the picked 10:05 as expected arrival and midnight of the
        // same day as admission time.
        assertEquals(listOf(3, 1, 2, 316, 1, "王五", "$day 10:05:00", "$day 00:00:00"),
            listOf(o.orderType, o.merchandiseType, o.counts, o.price, o.orderStatus, o.reserveName, o.anticipatedAdmissionTime, o.admissionTime))
        rooms.getChildAt(1).performClick()
        val second = screenText(sheet)
        // The sheet is reused for the second room; the old price must be gone, and the message
        // prints what was on screen.
        assertTrue(second.toString(), second.containsAll(listOf("大厅卡座", "¥68")) && "¥158" !in second)
    }

    /**
     * Opens the booking screen for the hall seats directly, with the arrival day in the reach
     * extra.
     */
    private fun reserve(day: LocalDate) = launch(ReserveTeaHouseActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReserveTeaHouseActivity::class.java)
        .putExtra("json_bean", "{\"id\":2,\"title\":\"大厅卡座\",\"total\":10,\"price\":68.0}").putExtra("reach", day.toString()))

    @Test
    fun teaHouseReserveChecksInOrder() {
        val u = Stand.newUser()
        // Booking for yesterday makes any picked time lie in the past, while tomorrow at 00:00
        // passes that check.
        val r = reserve(LocalDate.now().minusDays(1))
        val r2 = reserve(LocalDate.now().plusDays(1))
        // Each step adds one fix, so every submit must fail on the next check in order: login,
        // time, time not past, name, Chinese name, phone.
        for ((step, toast) in listOf<Pair<() -> Unit, String>>(
            {} to "请先登陆", { loginAs(u.mobile) } to "请选择预计到店时间", { pickTime(r, 23, 59) } to "到店时间不能小于当前时间")) {
            step(); r.click(R.id.btn_reserve); waitToast(toast)
        }
        for ((step, toast) in listOf<Pair<() -> Unit, String>>(
            { pickTime(r2, 0, 0) } to "请输入预定人姓名", { r2.type(R.id.edt_name, "Tom") } to "请输入中文姓名",
            { r2.type(R.id.edt_name, "汤姆"); r2.type(R.id.edt_phone, "12345") } to "请输入正确的手机号码")) {
            step(); r2.click(R.id.btn_reserve); waitToast(toast)
        }
        // No failed attempt may reach the server.
        assertTrue(Stand.server.orders.none { it.userId == u.id })
    }

    @Test
    fun orderDetailsByStatusCancelReviewAgainHome() {
        val u = Stand.newUser(); loginAs(u.mobile)
        val id = order(u.mobile)
        val ok = launch(ReserveOkActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReserveOkActivity::class.java)
            .putExtra("json_bean", Gson().toJson(Stand.server.orders.first { it.id == id })))
        ok.click(R.id.btn_finish); assertEquals(MainActivity::class.java.name, started(ok))
        ok.click(R.id.btn_info)
        val d = next(ok, ReserveInfoActivity::class.java)
        assertTrue(text(d).containsAll(listOf("预约中", "取消预约", "返回首页", "大厅卡座", "¥ 68", "李四", "预定人", "预计到店")))
        d.click(R.id.btn_info)
        idleUntil("cancelled") { text(d).contains("已取消") }
        // Cancelling stores status 3 on the server and turns the primary button into book again.
        assertEquals(3, Stand.server.orders.first { it.id == id }.orderStatus)
        assertTrue(text(d).containsAll(listOf("订单已经取消，欢迎再次下单", "再次预约")))
        d.click(R.id.btn_info); assertEquals(TeaHouseActivity::class.java.name, started(d))
        d.click(R.id.btn_finish); assertEquals(MainActivity::class.java.name, started(d))

        // A completed order offers a review, and the review screen gets the order type, 3 here.
        val done = order(u.mobile); Stand.server.completeOrder(done)
        val f = info(done)
        assertTrue(text(f).containsAll(listOf("已完成", "写点评", "再次预约", "订单已经完成，欢迎再次下单")))
        f.click(R.id.btn_finish)
        assertEquals(3, next(f, CommentAddActivity::class.java).mOrderType)
    }

    @Test
    fun cancelRefusedOnceNoLongerPendingAndExpiredRoomOrder() {
        val u = Stand.newUser(); loginAs(u.mobile)
        val id = order(u.mobile)
        val d = info(id)
        // Completed after the detail opened, so the screen still shows the order as pending; the
        // cancel is refused with a toast and the server keeps status 2.
        Stand.server.completeOrder(id)
        d.click(R.id.btn_info)
        waitToast("参数异常")
        assertTrue(text(d).contains("预约中"))
        assertEquals(2, Stand.server.orders.first { it.id == id }.orderStatus)

        // A room order (type 1) admitted three days ago and left yesterday is two nights.
        val old = order(u.mobile, 1, LocalDate.now().minusDays(3), "${LocalDate.now().minusDays(1)} 00:00:00")
        // The status -2 list call runs before the detail opens, and the detail then shows the
        // order as expired.
        RetrofitManager.getApiService().orderslist(u.id, -2, 1, 10).blockingFirst()
        val e = info(old)
        assertTrue(text(e).containsAll(listOf("已过期", "订单已经过期，欢迎再次下单", "返回首页", "再次预约", "入住信息", "入住人", "共2晚")))
        e.click(R.id.btn_info); assertEquals(vip.xipan.ui.activity.room.RoomActivity::class.java.name, started(e))
    }

    @Test
    fun hotelCertificatesImagesAndRemarks() {
        // Evaluated only for its side effect, before the screen is launched.
        Stand.server
        val a = launch(AptitudeActivity::class.java)
        assertTrue(a.packageManager.getActivityInfo(a.componentName, 0).exported)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil("certificates") { list.childCount == 2 }
        assertTrue(text(a).containsAll(listOf("资质证书", "营业执照", "特种行业许可证")))
        // Waits until both certificate images have replaced the default placeholder.
        idleUntil("images") { (0..1).all { shadowOf(list.getChildAt(it).findViewById<android.widget.ImageView>(R.id.iv_image).drawable).createdFromResId != R.mipmap.ic_default_img } }
    }
}
