/*
 * Drives the hotel-room, KTV and foot-bath booking screens end to end under Robolectric against
 * the server in Stand, from the lists and detail sheets through the reserve forms to the orders
 * the server records. Most tests log in a new user, launch a screen, tap views by id and compare
 * the shown text, joined with "|", against the server's data. A screen started by a tap is built
 * with next, and a child screen's result is handed back to its parent with back, so a child must
 * have finished before back is called. Server answers come from io threads via the main looper, so
 * every wait goes through idleUntil, waitToast or an explicit idle.
 */
package vip.xipan

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.DateActivity
import vip.xipan.ui.activity.ReserveOkActivity
import vip.xipan.ui.activity.ktv.KtvActivity
import vip.xipan.ui.activity.ktv.ReserveKtvActivity
import vip.xipan.ui.activity.lavipeditum.LavipeditumActivity
import vip.xipan.ui.activity.lavipeditum.ReserveLavipActivity
import vip.xipan.ui.activity.room.HotelInfoActivity
import vip.xipan.ui.activity.room.PreferenceActivity
import vip.xipan.ui.activity.room.ReserveRoomActivity
import vip.xipan.ui.activity.room.RoomActivity
import vip.xipan.utils.DateUtil
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReservationTest : AppTest() {
    /**
     * Scrolls to row i and lays the list out in a 1080 by 20000 box so that row's holder is bound;
     * the !! fails the test if the row still has no holder.
     */
    private fun RecyclerView.row(i: Int): View {
        scrollToPosition(i); measure(0, 0); layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun text(v: View) = screenText(v).joinToString("|")
    /**
     * Returns the list only once its adapter has at least one item, that is, once the server's
     * answer has been posted and applied.
     */
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id).also { rv -> idleUntil("list") { (rv.adapter?.itemCount ?: 0) > 0 } }
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Hands the child's result code and intent to the parent as the answer to the request that
     * started the child, as Android does when the child finishes.
     */
    private fun back(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    /**
     * Today moved on by n days, with the current time of day kept.
     */
    private fun day(n: Int) = Calendar.getInstance().apply { add(Calendar.DATE, n) }

    /** Taps check-in today+[a] and check-out today+[b] in DateActivity's calendar and returns its result to [parent]. */
    private fun pickRange(parent: Activity, a: Int, b: Int) {
        // The calendar screen is taken from the intent the parent started, so the caller must have
        // tapped the date view just before.
        val date = next(parent, DateActivity::class.java)
        val now = day(0)
        for (c in listOf(day(a), day(b))) {
            // Month offset from the current month, so it works across a year end: on Dec 30 a day
            // three days ahead gives (1 * 12) + 0 - 11 = 1, the second month.
            val m = (c[Calendar.YEAR] - now[Calendar.YEAR]) * 12 + c[Calendar.MONTH] - now[Calendar.MONTH]
            // Weekday of that month's first day, with Sunday as 1 and Saturday as 7 (Calendar's
            // numbering).
            val first = (c.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }[Calendar.DAY_OF_WEEK]
            val month = date.findViewById<RecyclerView>(R.id.recycler_view).row(m)
            // The day grid starts on Sunday and has first - 1 blank cells, so day d sits at first
            // - 2 + d: a month starting on Wednesday (4) puts day 1 at cell 3.
            month.findViewById<RecyclerView>(R.id.plan_time_recycler_content).row(first - 2 + c[Calendar.DAY_OF_MONTH]).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The clock is moved on a second so any delayed finish of the calendar runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(date.isFinishing)
        back(parent, date)
    }

    /**
     * Logs in a new account and stores the first module's info in App, which the room screen
     * reads.
     */
    private fun loggedIn() {
        loginAs(Stand.newUser().mobile)
        App.setRoomInfo(RetrofitManager.getApiService().moduleInfo(1).blockingFirst().data)
    }

    @Test
    fun hotelRoomsDatesSheetDetailsAndMap() {
        loggedIn()
        // The third room is marked as occupied before the screen loads, so the list shows it full.
        val full = Stand.server.data.getAsJsonArray("rooms")[2].asJsonObject
        val old = full["occupy"]
        full.addProperty("occupy", 2)
        // The old value goes back once the list has loaded, and also if loading fails, so later
        // tests see the unchanged room data.
        val room = try { launch(RoomActivity::class.java).also { it.list(R.id.room_recycler_view) } } finally { full.add("occupy", old) }
        val rows = room.findViewById<RecyclerView>(R.id.room_recycler_view)
        assertEquals(3, rows.adapter!!.itemCount)
        val head = text(room.window.decorView)
        assertTrue(head, head.contains("晨屿酒店|2018年开业") && head.contains("杭州市西湖区文三路101号"))
        assertEquals("豪华大床房|含双早|35㎡|大床|有窗|¥328|388|已减60|预定", text(rows.row(0)))
        assertTrue(text(rows.row(2)).endsWith("房满"))
        assertEquals("共1晚", room.findViewById<TextView>(R.id.tv_reach_number).text)

        room.click(R.id.tv_date_info)
        pickRange(room, 1, 3)
        assertEquals(DateUtil.getRoomDate(DateUtil.toDayDate(1)), room.findViewById<TextView>(R.id.tv_reach_date).text)
        // Check-in one day ahead and check-out three days ahead make two nights.
        assertEquals("共2晚", room.findViewById<TextView>(R.id.tv_reach_number).text)

        rows.row(2).performClick()
        val sheet = sheet()
        assertEquals("麻将套房|¥499|588|电话咨询|房满", text(sheet.window!!.decorView))
        assertEquals(2, sheet.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).adapter!!.count)
        // Reserve is tapped on a full room; the dial intent being the first started activity shows
        // that this tap started none.
        sheet.findViewById<View>(R.id.btn_reserve).performClick()
        sheet.findViewById<View>(R.id.btn_call).performClick()
        assertEquals("tel:0571-88880001", shadowOf(room).nextStartedActivity.dataString)

        room.click(R.id.tv_room_info)
        val info = next(room, HotelInfoActivity::class.java)
        val infoText = text(info.window.decorView)
        assertTrue(infoText, infoText.contains("2018年开业 | 2019年装修 | 12层 | 20间") && infoText.contains("酒店电话 0571-88880001"))
        info.click(R.id.tv_call)
        assertEquals("tel:0571-88880001", shadowOf(info).nextStartedActivity.dataString)

        room.click(R.id.tv_map)
        waitToast("暂未获取到位置信息 请稍后再试")
        // After the location is set, the map link gives it as longitude first: 30.27, 120.15
        // becomes from=120.15,30.27.
        App.setLocation(30.27, 120.15)
        room.click(R.id.tv_map)
        assertTrue(shadowOf(room).nextStartedActivity.dataString!!.startsWith("http://uri.amap.com/navigation?from=120.15,30.27&to="))

        // a calendar cell that showed the check-in, recycled for a blank day, keeps neither its day nor its highlight
        room.click(R.id.tv_date_info)
        val months = next(room, DateActivity::class.java).findViewById<RecyclerView>(R.id.recycler_view)
        // The day-cell adapter of month m, reached through a laid-out month row, so holders can be
        // created and bound by hand.
        @Suppress("UNCHECKED_CAST")
        fun cells(m: Int) = months.row(m).findViewById<RecyclerView>(R.id.plan_time_recycler_content).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Weekday of the first day of the month m months ahead.
        fun first(m: Int) = day(0).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, m) }[Calendar.DAY_OF_WEEK]
        // Today's cell in the current month, by the same Sunday-first rule as pickRange.
        val today = first(0) - 2 + day(0)[Calendar.DAY_OF_MONTH]
        months.row(0).findViewById<RecyclerView>(R.id.plan_time_recycler_content).row(today).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A new holder is used so that binding it twice shows what rebinding leaves behind; months
        // is only the parent given to the adapter.
        val cell = cells(0).createViewHolder(months, 0)
        cells(0).bindViewHolder(cell, today)
        assertEquals(day(0)[Calendar.DAY_OF_MONTH].toString() + "|入住", text(cell.itemView))
        // Cell 0 is blank only in a month that does not start on a Sunday; a 28-day February can
        // make two months in a row start on Sunday, but never three, so one of the three months
        // checked always qualifies.
        cells((0..2).first { first(it) != Calendar.SUNDAY }).bindViewHolder(cell, 0)
        assertEquals("" to null, text(cell.itemView) to cell.itemView.background)
    }

    @Test
    fun reserveRoomFromTheSheetWithCountPreferencesAndContact() {
        loggedIn()
        val room = launch(RoomActivity::class.java)
        val rows = room.list(R.id.room_recycler_view)
        room.click(R.id.tv_date_info)
        pickRange(room, 2, 5)
        rows.row(0).performClick()
        // The first room's sheet is closed before another row is tapped, so the sheet found next
        // is the second room's.
        sheet().findViewById<View>(R.id.iv_close).performClick()
        rows.row(1).performClick()
        assertEquals("商务双床房|¥358|电话咨询|预定", text(sheet().window!!.decorView))
        sheet().findViewById<View>(R.id.btn_reserve).performClick()
        val reserve = next(room, ReserveRoomActivity::class.java)
        assertTrue(text(reserve.window.decorView).contains("商务双床房"))
        val f = SimpleDateFormat("yyyy-MM-dd")
        reserve.click(R.id.tv_time)
        pickRange(reserve, 3, 5)
        // parse reads only the leading date and ignores any later text, and reformatting makes the
        // comparison independent of how the screen writes the date.
        assertEquals(f.format(day(3).time), f.format(f.parse(reserve.findViewById<TextView>(R.id.tv_time_select).text.toString())))

        reserve.click(R.id.room_number_layout)
        // The second choice is two rooms, so the price is 2 * 358 = 716.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("2 间房|¥716", reserve.findViewById<TextView>(R.id.tv_room_number).text.toString() + "|" + reserve.findViewById<TextView>(R.id.tv_price).text)

        reserve.click(R.id.layout_preference)
        val pref = next(reserve, PreferenceActivity::class.java)
        pref.list(R.id.recycler_view).row(2).performClick()
        pref.click(R.id.tv_wanc)
        back(reserve, pref)

        // The contact pick needs contacts permission, and the provider must be registered under
        // the contacts authority before the app queries the picked number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.buildContentProvider(Contacts::class.java).create("com.android.contacts")
        reserve.click(R.id.tv_linkman)
        val pick = shadowOf(reserve).nextStartedActivity
        // The picked contact's number is "138-0013 8000"; the order below expects "13800138000",
        // so the app keeps only its digits.
        shadowOf(reserve).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        reserve.click(R.id.btn_reserve)
        idleUntil("order") { reserve.isFinishing }
        next(reserve, ReserveOkActivity::class.java)

        // The newest order on the server is the one this reservation made.
        val o = Stand.server.orders.last()
        assertEquals(listOf(1, 2, 2, 716, "王小明", "13800138000", "无要求\n尽量朝南", f.format(day(3).time), f.format(day(5).time)),
            listOf(o.orderType, o.merchandiseType, o.counts, o.price, o.reserveName, o.mobile, o.describes,
                f.format(f.parse(o.admissionTime)), f.format(f.parse(o.leaveTime))))
        assertEquals(App.usetInfo!!.id, o.userId)
    }

    /**
     * Taps reserve and returns the latest toast, which is how the form reports a failed check.
     */
    private fun Activity.submit(): String? { click(R.id.btn_reserve); return ShadowToast.getTextOfLatestToast() }
    /**
     * Opens a reserve screen directly with an item's JSON, an arrival date and a leave date of
     * tomorrow, as the list screens pass them.
     */
    private fun <T : Activity> reserveScreen(cls: Class<T>, item: String, reach: String) = launch(cls, Intent(RuntimeEnvironment.getApplication(), cls)
        .putExtra("json_bean", item).putExtra("reach", reach).putExtra("leave", DateUtil.toDayDate(1)))
    /**
     * Opens the time dialog, sets the hour and minute, and confirms with its positive button.
     */
    private fun Activity.pickTime(h: Int, m: Int) {
        click(R.id.layout_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
    }

    @Test
    fun roomReserveChecksInOrderAndServerRefusesMoreRoomsThanFree() {
        // With no stored user, the first check met is the login one.
        App.setUserBean(null)
        val item = Stand.server.data.getAsJsonArray("rooms")[2].toString()
        val r = reserveScreen(ReserveRoomActivity::class.java, item, DateUtil.toDayDate(0))
        assertEquals("请先登陆", r.submit())
        loggedIn()
        assertEquals("请输入入住人姓名", r.submit())
        r.type(R.id.edt_name, "Tom")
        assertEquals("请输入中文姓名", r.submit())
        // A Chinese name with a ten-digit phone moves the failure on to the number check.
        r.type(R.id.edt_name, "王小明"); r.type(R.id.edt_phone, "1380013800")
        assertEquals("请输入正确的号码", r.submit())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        r.click(R.id.tv_linkman)
        // A pick result with no data is answered with a toast.
        shadowOf(r).receiveResult(shadowOf(r).nextStartedActivity, Activity.RESULT_OK, null)
        assertEquals("用户未选择联系人", ShadowToast.getTextOfLatestToast())
        r.type(R.id.edt_phone, "13800138000")
        r.click(R.id.room_number_layout)
        // The third choice asks for three rooms of the third room type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        r.submit()
        // The submit's failure arrives from the server after the call, so it is waited for rather
        // than read at once.
        waitToast("参数异常")
        assertTrue(Stand.server.orders.none { it.userId == App.usetInfo!!.id })
    }

    @Test
    fun ktvDayTabsSheetAndReserveWithArrivalTimeAndCount() {
        loggedIn()
        val ktv = launch(KtvActivity::class.java)
        val rows = ktv.list(R.id.room_recycler_view)
        val tabs = ktv.findViewById<TabLayout>(R.id.tab_layout)
        // Seven day tabs, today first, so tab 6 is six days ahead.
        assertEquals(7, tabs.tabCount)
        assertTrue(text(tabs.getTabAt(6)!!.customView!!).startsWith(SimpleDateFormat("MM-dd").format(day(6).time) + "|周"))
        // Tab 1 lists tomorrow's rooms, and the order later carries that date.
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("小包|适合2-4人 欢唱3小时|¥128|168|预定|电话预定", "中包|适合5-8人 欢唱3小时|¥268|预定|电话预定"), listOf(text(rows.row(0)), text(rows.row(1))))
        rows.row(1).performClick()
        assertEquals("中包|适合5-8人 欢唱3小时|¥268|电话咨询|预定", text(sheet().window!!.decorView))
        sheet().findViewById<View>(R.id.btnReserve).performClick()
        val r = next(ktv, ReserveKtvActivity::class.java)
        r.pickTime(20, 30)
        // The plus button raises the count to 2, so the price is 2 * 268 = 536.
        r.click(R.id.iv_jia)
        assertEquals("¥536", r.findViewById<TextView>(R.id.tv_price).text)
        r.type(R.id.edt_name, "李雷")
        r.click(R.id.btn_reserve)
        idleUntil("order") { r.isFinishing }
        next(r, ReserveOkActivity::class.java)
        val o = Stand.server.orders.last()
        // Arrival date is tab 1's day, midnight for the booking and 20:30 for the expected
        // arrival.
        val d = DateUtil.toDayDate(1)
        assertEquals(listOf(4, 2, 2, 536, "$d 00:00:00", "$d 20:30:00"),
            listOf(o.orderType, o.merchandiseType, o.counts, o.price, o.admissionTime, o.anticipatedAdmissionTime))
    }

    @Test
    fun ktvArrivalTimeChecksAndCountFloor() {
        loggedIn()
        val r = reserveScreen(ReserveKtvActivity::class.java, Stand.server.data.getAsJsonArray("ktv")[0].toString(), DateUtil.toDayDate(0))
        assertEquals("请选择预计到店时间", r.submit())
        // Midnight today is earlier than now, so the arrival check refuses it.
        r.pickTime(0, 0)
        assertEquals("到店时间不能小于当前时间", r.submit())
        // Plus takes the count to 2, then two minus taps leave 1, as it does not go below 1; the
        // price follows as 128.
        r.click(R.id.iv_jia); r.click(R.id.iv_jian); r.click(R.id.iv_jian)
        assertEquals("1|¥128", r.findViewById<TextView>(R.id.edit_number).text.toString() + "|" + r.findViewById<TextView>(R.id.tv_price).text)
    }

    @Test
    fun footBathSheetWithStepsAndEfficacyThenReserve() {
        loggedIn()
        val lav = launch(LavipeditumActivity::class.java)
        val rows = lav.list(R.id.room_recycler_view)
        // Tab 2 is two days ahead, the date expected in the order.
        lav.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        rows.row(1).performClick()
        val s = sheet()
        assertEquals("养生套餐|中药泡脚+全身推拿 90分钟|1份/238|功效|服务流程|¥238|电话咨询|预定", text(s.window!!.decorView))
        val steps = s.findViewById<RecyclerView>(R.id.recycler_view_service)
        // Service steps are numbered from 1, so the fourth step's text starts with "4:".
        assertEquals(listOf("1:中药泡脚", "4:茶饮"), listOf(text(steps.row(0)), text(steps.row(3))))
        val grid = s.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf(2, "舒筋活络"), listOf(grid.adapter!!.itemCount, text(grid.row(1))))
        s.findViewById<View>(R.id.btn_reserve).performClick()
        val r = next(lav, ReserveLavipActivity::class.java)
        // A 10:00 arrival on the day two days ahead gives the expected arrival time in the order.
        r.pickTime(10, 0)
        r.type(R.id.edt_name, "韩梅梅")
        r.click(R.id.btn_reserve)
        idleUntil("order") { r.isFinishing }
        next(r, ReserveOkActivity::class.java)
        val o = Stand.server.orders.last()
        assertEquals(listOf(2, 2, 1, 238, "${DateUtil.toDayDate(2)} 10:00:00"),
            listOf(o.orderType, o.merchandiseType, o.counts, o.price, o.anticipatedAdmissionTime))
    }
}

/** The phone's contacts (stand-in for the contacts app's provider): one person. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row of two values, so the caller's projection must have exactly two
     * columns, name first and number second, or addRow fails.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(arrayOf("王小明", "138-0013 8000")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
