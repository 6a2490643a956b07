/*
 * Runs the settings screen: it shows the logged-in user's nickname, VIP badge, phone and avatar,
 * the cache size and the app version, and it offers logout, cache clearing and an app update. A
 * new avatar from PictureSelector and a new name from UpdateNameDialog are only held in
 * selectImgPath and selectName, and the 完成 title button appears. Tapping 完成 compresses and uploads
 * the avatar and sends the name as two separate requests. initData loads the user, then asks the
 * server for the version; if it differs, the About row lets updateAction check install permission
 * and open the download dialog. Returning from the install-permission screen runs initData again.
 */
package vip.xipan.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wildma.pictureselector.PictureSelector

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.UserBean
import vip.xipan.bean.VersionsBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.VersionUpdateService
import vip.xipan.ui.activity.user.LoginActivity
import vip.xipan.ui.dialog.MessageDialog
import vip.xipan.ui.dialog.UpdateNameDialog
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.BitmapUtil
import vip.xipan.utils.DataCleanManager
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil

class SettingActivity : BaseActivity() {
    /**
     * Created on the first tap of the name row and reused for later taps, so its click listener is
     * attached only once.
     */
    var mUpdateNameDialog: UpdateNameDialog? = null
    /**
     * Filled by initData from App.getUsetInfo(); its id goes into both the avatar upload and the
     * name update.
     */
    var mUserBean: UserBean? = null
    /**
     * Download address handed to VersionUpdateService; while it is null, the 确定 button in
     * upDatawindown starts nothing.
     */
    var url: String? = null

    //选中的图片
    var selectImgPath: String? = ""

    //选中的名称
    var selectName: String = ""

    //更新提示信息
    var message: String? = "点击确认下载最新版本app"
    /**
     * Request code for the unknown-sources settings screen; it must differ from 21, which
     * onActivityResult uses for the picture result.
     */
    private val GET_UNKNOWN_APP_SOURCES = 4

    override fun getLayoutId(): Int {
        return R.layout.activity_setting;
    }

    override fun initView() {
        setTitleName("设置");
        // The avatar and name branches run independently, so one tap can send both; each branch
        // clears only its own pending field, and the first success hides the button while the
        // other request may still be running.
        setRightTitleClick("完成", R.color.tv_33, View.OnClickListener {
            if (!selectImgPath.isNullOrBlank()) {//压缩
                // Luban writes the compressed copy into BitmapUtil.getPath(); with ignoreBy(200),
                // images at or under 200 KB are passed through without compression.
                Luban.with(this@SettingActivity)
                        .load(selectImgPath)                                   // 传入要压缩的图片
                        .ignoreBy(200)                                  // 忽略不压缩图片的大小
                        .setTargetDir(BitmapUtil.getPath())                        // 设置压缩后文件存储位置
                        .filter {
                            // Returns false for an empty path or a .gif name, so those files skip
                            // compression.
                            !(it.isNullOrEmpty() || it.toLowerCase().endsWith(".gif"))
                        } //设置压缩规则，不是gif图像才会通过(意味着，gif会直接跳过，不会被压缩)
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {
                                // The spinner appears when compression starts and is dismissed on
                                // upload success, upload failure or compression error.
                                showLoading()
                            }

                            override fun onSuccess(file: File?) {
                                LogUtil.i("${TAG}压缩完成${file?.path}")
                                // Builds a form body with the user id and the file part;
                                // RequestBody.create(null, file) sends the file without a media
                                // type.
                                val builder: MultipartBody.Builder = MultipartBody.Builder()
                                builder.setType(MultipartBody.FORM)
                                builder.addFormDataPart("id", "${mUserBean?.id}")
                                builder.addFormDataPart("file", file?.name, RequestBody.create(null, file))
                                val body = builder.build()
                                // The request runs on the io scheduler, and the result is handled
                                // on the main thread so toasts and views can be touched.
                                RetrofitManager.getApiService().headPhotoUpload(body)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(Consumer<ResponseBean<Any>> {
                                            dismissLoading()
                                            // Code 0 means success; other codes are mapped to a
                                            // message by AppUtil.showError.
                                            if (it.code == 0) {
                                                // Clearing the path stops a later 完成 tap from
                                                // uploading the same picture again.
                                                selectImgPath = ""
                                                UiUtil.showToast("修改成功")
                                                showRightTitle(false)
                                            } else {
                                                UiUtil.showToast(AppUtil.showError(it.code))
                                            }
                                        }, Consumer<Throwable> {
                                            dismissLoading()
                                            UiUtil.showToast(it.message)
                                        })
                            }

                            override fun onError(e: Throwable?) {
                                LogUtil.i("${TAG}压缩过程出现问题${e?.message}")
                                dismissLoading()
                            }
                        }).launch()
            }
            // This branch runs with no loading spinner; only its error path calls dismissLoading.
            if (!selectName.isNullOrBlank()) {//名称
                RetrofitManager.getApiService().updateInfo("${mUserBean?.id}", selectName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<ResponseBean<Any>> {
                            if (it.code == 0) {
                                UiUtil.showToast("修改成功")
                                selectName = ""
                                showRightTitle(false)
                            } else {
                                UiUtil.showToast(AppUtil.showError(it.code))
                            }
                        }, Consumer<Throwable> {
                            dismissLoading()
                            UiUtil.showToast(it.message)
                        })
            }
        })
        // The 完成 button stays hidden until a name or avatar change is pending.
        showRightTitle(false)

        findViewById<RelativeLayout>(R.id.layout_name)
                .setOnClickListener {
                    if (null == mUpdateNameDialog) {
                        mUpdateNameDialog = UpdateNameDialog(this)
                        mUpdateNameDialog?.setViewClick(View.OnClickListener {
                            // The dialog passes the chosen name through the clicked view's tag; it
                            // is shown at once but only sent to the server on 完成.
                            selectName = it.tag.toString()
                            findViewById<TextView>(R.id.tv_name).text = selectName
                            showRightTitle(true)
                        })
                    }
                    mUpdateNameDialog?.show()
                }

        findViewById<RelativeLayout>(R.id.layout_user_img)
                .setOnClickListener {
                    // Request code 21 is matched in onActivityResult, which reads the cropped
                    // 200×200, 1:1 picture path.
                    PictureSelector
                            .create(this@SettingActivity, 21)
                            .selectPicture(false, 200, 200, 1, 1) //200,200 为剪裁的宽高  1,1 为剪裁的比例
                }

        findViewById<Button>(R.id.btn_exit)
                .setOnClickListener {//退出登陆
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so LoginActivity
                    // becomes its root and Back does not return here.
                    val intent = Intent(this@SettingActivity, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
        // Shows the size string that DataCleanManager computes when the view is set up.
        findViewById<TextView>(R.id.tv_cache).text = "${DataCleanManager.getTotalCacheSize( this)}"
        findViewById<RelativeLayout>(R.id.layout_qlhc).setOnClickListener({
            DataCleanManager.cleanApplicationData( this@SettingActivity);
            UiUtil.showToast("正在清理缓存...");
            findViewById<TextView>(R.id.tv_cache).text = "正在清理"
            // The success text appears after a fixed 1500 ms delay, not when cleaning actually
            // ends.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    findViewById<TextView>(R.id.tv_cache).text = "清理缓存成功"
                }

            }, 1500)
        })
    }

    /**
     * Can run more than once, because onActivityResult calls it again after the install-permission
     * screen.
     */
    override fun initData() {
        mUserBean = App.getUsetInfo()
        // With no user, every view keeps its layout default and the version check is skipped.
        if (null == mUserBean) {
            UiUtil.showToast("请先登录...");
            return;
        }
        findViewById<TextView>(R.id.tv_name).text = mUserBean?.nickName
        // The !! throws if vipImg is null, so a logged-in user must carry a badge resource.
        findViewById<ImageView>(R.id.iv_vip).setImageResource(mUserBean?.vipImg!!)
        findViewById<TextView>(R.id.tv_versions).text = "v${AppUtil.versionName()}";
        findViewById<TextView>(R.id.tv_phone).text = mUserBean?.mobile
        Glide.with(this)
                .load(mUserBean?.userImg)
                .apply(RequestOptions()
                        .error(R.mipmap.ic_user_default_img)
                        .placeholder(R.mipmap.ic_user_default_img))
                .into(findViewById<MultiImageView>(R.id.iv_user_img))

        url = App.getAppUpdateUrl()
        // Disabling About and hiding the red dot first resets any earlier result before the
        // version check runs again.
        findViewById<RelativeLayout>(R.id.layout_guany).setEnabled(false)//关于默认不可点击
        findViewById<ImageView>(R.id.iv_red).setVisibility(View.GONE);

        showLoading()
        RetrofitManager.getApiService().versions("1")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<VersionsBean>> {
                    dismissLoading();
                    if (it.code == 0) {
                        val localversion = "v" + AppUtil.versionName();
                        // Plain string equality against "v" plus AppUtil.versionName(), so any
                        // difference counts as an update, older or newer: local "v1.2.0" against
                        // server "v1.2.1" enables the About row. A missing packVersions also
                        // counts as different.
                        if (!localversion.equals(it?.data?.packVersions)) {
                            findViewById<RelativeLayout>(R.id.layout_guany).setEnabled(true)//启用关于
                            findViewById<ImageView>(R.id.iv_red).setVisibility(View.VISIBLE);
                            // The server's packName becomes the update dialog's message.
                            message = it.data?.packName
                            findViewById<RelativeLayout>(R.id.layout_guany).setOnClickListener(
                                    {
                                        updateAction();
                                    }
                            )
                        }
                    } else {
                        UiUtil.showToast(AppUtil.showError(it.code));
                    }
                }, Consumer<Throwable> {
                    dismissLoading()
                    UiUtil.showToast(it.message);
                })
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves any pending avatar and the
     * 完成 button unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                21 -> {//选择头像返回
                    // A null intent is ignored, so no path is stored and 完成 is not shown.
                    if (null != data) {
                        // The picked path arrives under the PictureSelector.PICTURE_PATH extra; it
                        // is kept until 完成 uploads it.
                        selectImgPath = data.getStringExtra(PictureSelector.PICTURE_PATH)
                        Glide.with(this)
                                .load(selectImgPath)
                                .apply(RequestOptions()
                                        .error(R.mipmap.ic_default_img)
                                        .placeholder(R.mipmap.ic_default_img))
                                .into(findViewById<MultiImageView>(R.id.iv_user_img))
                        showRightTitle(true)
                    }
                }
                GET_UNKNOWN_APP_SOURCES -> {
                    // Re-runs the user load and version check; the user must tap About again to go
                    // on with the update.
                    initData()//从权限设置返回后重新加载
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity() {
        // The package: URI opens the unknown-sources switch for this app only.
        val uri = Uri.parse("package:" + getPackageName())
        //注意这个是8.0新API
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
        // The result comes back to onActivityResult under GET_UNKNOWN_APP_SOURCES.
        startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
    }

    /**
     * From Android 8.0, installing the downloaded APK needs per-app permission; without it, the
     * alert's button leads to settings, and otherwise, or on older releases, the download dialog
     * opens directly.
     */
    fun updateAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                MessageDialog.showAlert(
                        this,
                        "安装权限",
                        "需要打开允许来自此来源，请去设置中开启此权限",
                        DialogInterface.OnClickListener { dialog, which ->
                            startInstallPermissionSettingActivity()
                        }
                )
            } else {
                upDatawindown();
            }
        } else {
            upDatawindown();
        }
    }

    /**
     * Asks to confirm the download; setCancelable(false) means Back or a touch outside cannot
     * close it, so the user must pick 确定 or 取消.
     */
    fun upDatawindown() {
        val dialog = AlertDialog.Builder(this)
                .setTitle("发现新版本 是否更新")
                .setMessage(message)
                .setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
                    if (url != null) {
                        // The update service receives the address under the "downloadUrl" extra.
                        val intent = Intent(this@SettingActivity, VersionUpdateService::class.java);
                        intent.putExtra("downloadUrl", url);
                        startService(intent);
                        dialog.dismiss();
                        UiUtil.showToast("正在下载安装包...");
                    }
                })
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                }).create();
        dialog.setCancelable(false);
        dialog.show()

    }
}
