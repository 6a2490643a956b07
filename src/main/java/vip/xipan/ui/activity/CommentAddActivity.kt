/*
 * Lets the user write a comment with up to three pictures and post it as a multipart form.
 * filePath backs a three-column grid in which an empty string marks the add-picture cell. Tapping
 * that cell opens PictureSelector with request code 21, and onActivityResult puts the chosen path
 * at the front. On posting, the non-empty paths are copied to mFilePath and compressed with Luban
 * into mFiles. action uploads once every compressed file has arrived, or at once when no picture
 * was chosen.
 */
package vip.xipan.ui.activity

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.View
import com.wildma.pictureselector.PictureSelector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_comment_add.*
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.BitmapUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil

class CommentAddActivity : BaseActivity() {
    var mAdapter: CommonAdapter<String>? = null
    var mUserBean: UserBean? = null
    /**
     * Sent as the commentType form field; initData reads it from the "orderType" extra with 1 as
     * the default.
     */
    var mOrderType: Int = -1
    /**
     * Grid items: chosen picture paths first, then an empty string for the add cell while fewer
     * than three pictures are chosen.
     */
    var filePath = ArrayList<String>()
    var mFilePath = ArrayList<String>()
    var mFiles = ArrayList<File>()

    override fun initView() {
        setTitleName("评论")
        showRightTitle(true)
        // The post button checks for blank text before addComment, which repeats the check.
        setRightTitleClick("发表", R.color.tv_33, View.OnClickListener {
            if (edt_content.text.toString().isBlank()) {
                UiUtil.showToast("评论内容不能为空")
                return@OnClickListener
            }
            showLoading()
            addComment()
        })
        recycler_view.layoutManager = GridLayoutManager(this, 3)
        mAdapter = object : CommonAdapter<String>(this, R.layout.item_comment_add_img) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                // An empty string is the add cell, so it shows the add icon and hides the remove
                // button.
                if (item == "") {
                    holder.setImageResource(R.id.tc_img, R.mipmap.ic_add_img)
                    holder.setVisibility(R.id.tc_remove, false)
                } else {
                    holder.setImage(R.id.tc_img, item)
                    holder.setVisibility(R.id.tc_remove, true)
                }
                holder.setOnClick(R.id.tc_remove, View.OnClickListener {
                    // After a removal the add cell is restored if missing, e.g. [p3, p2, p1] with
                    // position 0 removed becomes [p2, p1, ""].
                    filePath.removeAt(position)
                    if (filePath[filePath.size - 1] != "") {
                        filePath.add("")
                    }
                    mAdapter?.notifyDataSetChanged()
                })
            }
        }
        mAdapter?.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Only the add cell opens the picker; taps on chosen pictures do nothing.
                if (filePath.size > position && filePath[position] == "") {
                    val mPictureSelector = PictureSelector.create(this@CommentAddActivity, 21)
                    mPictureSelector.selectPicture(false, 200, 200, 1, 1)
                }
            }
        })
        recycler_view.adapter = mAdapter
    }

    override fun initData() {
        mUserBean = App.usetInfo
        // Without a user this returns before the add cell is added, so the grid stays empty and no
        // picture can be chosen.
        if (mUserBean == null) {
            UiUtil.showToast("请先登录")
            return
        }
        mOrderType = intent.getIntExtra("orderType", 1)
        filePath.add("")
        mAdapter?.initItems(filePath)
        mAdapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 21 is the request code given to PictureSelector.create; results without data add
        // nothing.
        if (requestCode == 21 && data != null) {
            val path = data.getStringExtra(PictureSelector.PICTURE_PATH)
            addImgPath(path)
        }
    }

    /**
     * 添加
     */
    fun addImgPath(path: String) {
        // At three items the last one is dropped before inserting at the front. From ["", ] three
        // picks give [p3, p2, p1], losing the add cell, and a fourth pick gives [p4, p3, p2].
        if (filePath.size == 3) {
            filePath.removeAt(2)
        }
        filePath.add(0, path)
        mAdapter?.notifyDataSetChanged()
    }

    private fun addComment() {
        if (edt_content.text.toString().isBlank()) {
            UiUtil.showToast("请输入评论内容")
            return
        }
        showLoading()
        // Both lists are cleared on each attempt so that retrying after a failure does not upload
        // files twice.
        mFilePath.clear()
        mFiles.clear()
        for (path in filePath) {
            if (path != "") {
                mFilePath.add(path)
            }
        }
        if (mFilePath.size > 0) {
            Luban.with(this)
                .load(mFilePath)
                .ignoreBy(200)
                .setTargetDir(BitmapUtil.getPath())
                .filter { path ->         if (TextUtils.isEmpty(path)) {
                            false
                        } else {
                            !(path.toLowerCase().endsWith(".gif"))
                        }}
                .setCompressListener(object : OnCompressListener {
                    override fun onSuccess(file: File?) {
                        // 压缩成功后调用，返回压缩后的图片文件
                        LogUtil.i("压缩好了" + file?.path)
                        if (file != null) {
                            mFiles.add(file)
                        }
                        // onSuccess runs once per picture, and the upload starts when the count
                        // matches. With two pictures, the second callback calls action.
                        if (mFiles.size == mFilePath.size) {
                            action()
                        }
                    }

                    override fun onStart() {
                        // 压缩开始前调用，可以在方法内启动 loading UI
                    }

                    override fun onError(e: Throwable?) {
                        LogUtil.i(TAG + "压缩过程出现问题" + e?.message)
                        dismissLoading()
                        UiUtil.showToast("压缩过程出现问题")
                    }
                }).launch() //启动压缩
        } else {
            action()
        }
    }

    private fun action() {
        var builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("userId", mUserBean?.id.toString())
        builder.addFormDataPart("commentType",mOrderType.toString())
        builder.addFormDataPart("content", edt_content.text.toString())
        // score is always sent as an empty field.
        builder.addFormDataPart("score","")
        for (file in mFiles) {
            // Each compressed file is added as its own "files" part under its file name, with no
            // media type.
            builder.addFormDataPart("files", file.name, RequestBody.create(null, file))
        }

        val body: RequestBody = builder.build()
        RetrofitManager.apiService.addcomments(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                dismissLoading()
                // Code 0 means the comment was posted, so the screen closes; any other code is
                // turned into a message by AppUtil.showError.
                if (it.code == 0) {
                    UiUtil.showToast("评论成功")
                    finish()
                } else {
                    UiUtil.showToast(AppUtil.showError(it.code))
                }
            }, Consumer {
                dismissLoading()
                UiUtil.showToast(it.message)
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_comment_add
    }
}
