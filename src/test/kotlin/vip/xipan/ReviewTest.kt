/*
 * Tests writing and reading reviews against the server in Stand. Reviews are posted through the
 * API as multipart forms or through the review screen, with photos picked through
 * PictureSelector's screen and a faked result from Android's content picker. Images are PNG files
 * drawn pixel by pixel into the app's cache dir. The tests then check how the room and review-list
 * screens show counts, pages, photos and avatars, idling the main looper until server answers have
 * been applied.
 */
package vip.xipan

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wildma.pictureselector.PictureSelectActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.xipan.network.RetrofitManager
import vip.xipan.reqBean.OrderAddReqBean
import vip.xipan.ui.activity.CommentActivity
import vip.xipan.ui.activity.CommentAddActivity
import vip.xipan.ui.activity.ReserveInfoActivity
import vip.xipan.ui.activity.ShowImgActivity
import vip.xipan.ui.activity.room.RoomActivity
import vip.xipan.utils.DateUtil

@RunWith(RobolectricTestRunner::class)
class ReviewTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = RetrofitManager.getApiService()

    /**
     * Draws a w by h RGB image whose colour at each pixel comes from pixel and writes it as a PNG
     * to a temp file.
     */
    private fun png(w: Int, h: Int = w, pixel: (Int, Int) -> Int): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, pixel(x, y))
        return File.createTempFile("photo", ".png", app.cacheDir).also { ImageIO.write(img, "png", it) }
    }

    /**
     * Posts a review for the logged-in user, with an optional photo in the files part, and fails
     * unless the server answers with code 0.
     */
    private fun post(type: Int, text: String, photo: File? = null) {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", "${App.getUsetInfo()!!.id}")
            .addFormDataPart("commentType", "$type").addFormDataPart("content", text)
        photo?.let { b.addFormDataPart("files", it.name, RequestBody.create(null, it)) }
        assertEquals(0, api.addcomments(b.build()).blockingFirst().code)
    }

    /**
     * Runs pending main-looper work so that the list's latest data is bound before the row's
     * holder is read.
     */
    private fun row(list: RecyclerView, i: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun photos(row: View) = row.findViewById<RecyclerView>(R.id.recycler_img_view)

    /** The user taps the grid's add cell, PictureSelector's screen asks Android's picker, the user picks [file]. */
    private fun pick(add: Activity, file: File) {
        val grid = add.findViewById<RecyclerView>(R.id.recycler_view)
        // The add cell is the grid's last item.
        row(grid, grid.adapter!!.itemCount - 1).performClick()
        val sel = shadowOf(add).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(PictureSelectActivity::class.java, sel).setup().get()
        val get = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, get.action)
        shadowOf(picker).receiveResult(get, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The selector finishes as soon as Android's picker returns, so its result can be passed
        // on.
        assertTrue(picker.isFinishing)
        shadowOf(add).receiveResult(sel, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Submits the review text and waits for the success toast, after which the screen has
     * finished.
     */
    private fun writeReview(add: Activity, text: String) {
        add.type(R.id.edt_content, text)
        add.click(R.id.tv_wanc)
        waitToast("评论成功")
        assertTrue(add.isFinishing)
    }

    @Test
    fun moduleReviewsOpenThePagedListAndAPhotoFullScreen() {
        loginAs(Stand.newUser().mobile)
        // Eleven text reviews and one photo review, posted last so it is the newest; other tests
        // may add more, so the total is counted from the server.
        repeat(11) { post(1, "住得不错$it") }
        post(1, "带图点评", png(8, 4) { _, _ -> 0xFF0000 })
        App.setRoomInfo(api.moduleInfo(1).blockingFirst().data)
        val total = Stand.server.comments.count { it.commentType == 1 }
        val room = launch(RoomActivity::class.java)
        val count = room.findViewById<TextView>(R.id.tv_connent_number)
        idleUntil("reviews") { count.text == "${total}条点评" }
        val list = room.findViewById<RecyclerView>(R.id.comment_recycler_view)
        // The room screen shows the first page of 10 reviews.
        assertEquals(10, list.adapter!!.itemCount)
        assertTrue(screenText(row(list, 0)).contains("带图点评"))

        row(photos(row(list, 0)), 0).performClick()
        val show = next(room, ShowImgActivity::class.java)
        assertEquals(App.imgBaseUrl + Stand.server.comments.last().imgUrls, show.intent.getStringExtra("json_bean"))
        val img = show.findViewById<ImageView>(R.id.iv_img)
        // the photo's 2:1 shape, fitted to the screen (the placeholder is square)
        idleUntil("photo") { (img.drawable as? BitmapDrawable)?.bitmap?.let { it.width == img.width && it.width == 2 * it.height } == true }

        count.performClick()
        val all = next(room, CommentActivity::class.java)
        val rv = all.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil("first page") { rv.adapter?.itemCount == 10 }
        val refresh = all.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        assertTrue(refresh.autoLoadMore())
        // With at least 12 reviews, the second page brings the list to 20, or to the total if
        // fewer.
        idleUntil("next page") { rv.adapter!!.itemCount == minOf(total, 20) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the load-more settles, a refresh goes back to the first page of 10.
        assertTrue(refresh.autoRefresh())
        idleUntil("refreshed") { rv.adapter!!.itemCount == 10 }
    }

    @Test
    fun finishedOrderReviewWithCompressedPhotosShowsFirstInItsModule() {
        val u = Stand.newUser()
        loginAs(u.mobile)
        val order = api.addorders(OrderAddReqBean().apply {
            userId = u.id; orderType = 1; merchandiseType = 1; counts = 1; reserveName = "王五"; mobile = u.mobile
            admissionTime = DateUtil.toDayDate(0); leaveTime = DateUtil.toDayDate(1)
        }).blockingFirst().data!!
        // Only a finished order offers to write a review, so the order is completed on the server
        // first.
        Stand.server.completeOrder(order.id)
        // The order list call must return exactly this one order for the new user.
        val done = api.orderslist(u.id, -2, 1, 10).blockingFirst().data!!.single()
        val info = launch(ReserveInfoActivity::class.java, Intent(app, ReserveInfoActivity::class.java).putExtra("json_bean", Gson().toJson(done)))
        assertEquals("写点评", info.findViewById<TextView>(R.id.btn_finish).text)
        info.click(R.id.btn_finish)
        val add = next(info, CommentAddActivity::class.java)

        val noise = java.util.Random(7)
        // Two 300 by 300 images of seeded random noise, which compress poorly as PNG and give a
        // large original to compare with.
        val shots = List(2) { png(300) { _, _ -> noise.nextInt(0xFFFFFF) } }
        shots.forEach { pick(add, it) }
        add.click(R.id.tv_wanc)
        // With photos but no text, submit is refused with a toast.
        waitToast("评论内容不能为空")
        writeReview(add, "房间干净 服务周到")

        val c = Stand.server.comments.last()
        assertEquals(listOf(u.id, 1, "房间干净 服务周到"), listOf(c.userId, c.commentType, c.content))
        val files = c.imgUrls.split(',')
        assertEquals(2, files.size)
        // Each upload starts with the JPEG start-of-image bytes FF D8 and is smaller than the PNG
        // picked, so photos are re-encoded and compressed before upload.
        files.map { Stand.server.uploads[it]!! }.forEach { assertTrue(it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() && it.size < shots[0].length()) }

        App.setRoomInfo(api.moduleInfo(1).blockingFirst().data)
        val room = launch(RoomActivity::class.java)
        val list = room.findViewById<RecyclerView>(R.id.comment_recycler_view)
        idleUntil("reviews") { list.adapter?.itemCount ?: 0 > 0 }
        val first = row(list, 0)
        // The new review shows first in the room screen, with the author's mobile and both photos.
        assertTrue(screenText(first).containsAll(listOf(u.mobile, "房间干净 服务周到")))
        assertEquals(2, photos(first).adapter!!.itemCount)
    }

    @Test
    fun photoGridKeepsThreeAndAPhotolessReviewByAWeChatUserShowsNoPhotoButTheAvatar() {
        // a WeChat-bound account's avatar is WeChat's full head-image URL
        val u = Stand.newUser().apply { headPortraitUrl = Stand.server.baseUrl + "img/showByte?fileName=avatar.png" }
        loginAs(u.mobile)
        val add = launch(CommentAddActivity::class.java, Intent(app, CommentAddActivity::class.java).putExtra("orderType", 3))
        val grid = add.findViewById<RecyclerView>(R.id.recycler_view)
        // Three tiny images with different colours, so each picked file is distinct.
        val shots = List(3) { i -> png(4) { _, _ -> i } }
        shots.forEach { pick(add, it) }
        assertEquals(3, grid.adapter!!.itemCount)
        // At three photos the grid has no add cell, so all three cells show a remove button.
        assertTrue((0..2).all { row(grid, it).findViewById<View>(R.id.tc_remove).visibility == View.VISIBLE })
        row(grid, 1).findViewById<View>(R.id.tc_remove).performClick()
        // Removing one photo brings back the add cell as the last item, which has no remove
        // button.
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(View.GONE, row(grid, 2).findViewById<View>(R.id.tc_remove).visibility)
        repeat(2) { row(grid, 0).findViewById<View>(R.id.tc_remove).performClick() }
        // Removing the first photo twice leaves only the add cell.
        assertEquals(1, grid.adapter!!.itemCount)
        writeReview(add, "茶不错")
        // A review with no photos is stored with an empty image list and the type from the intent.
        assertEquals("" to 3, Stand.server.comments.last().let { it.imgUrls to it.commentType })

        val all = launch(CommentActivity::class.java, Intent(app, CommentActivity::class.java).putExtra("json_bean", "3"))
        val rv = all.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil("list") { rv.adapter?.itemCount ?: 0 > 0 }
        assertTrue(screenText(row(rv, 0)).contains("茶不错"))
        // The review row shows no photos, while the avatar from the user's full URL loads to the
        // view's width.
        assertEquals(0, photos(row(rv, 0)).adapter!!.itemCount)
        val avatar = row(rv, 0).findViewById<ImageView>(R.id.img_header)
        idleUntil("avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == avatar.width }
    }
}

