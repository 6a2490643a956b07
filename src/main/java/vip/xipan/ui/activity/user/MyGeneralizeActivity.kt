/*
 * Shows the user's promotion card with nickname, mobile, avatar and a promotion image fetched by
 * popularize. It lets the user pass the card layout to AppUtil.getBitmapByView. The save button
 * first checks write-storage permission. If that is missing, it requests both storage permissions
 * with code 2, and onRequestPermissionsResult continues to actionSave when the first result is
 * granted. initData loads the avatar directly and builds the promotion image URL from
 * App.imgBaseUrl plus the returned path.
 */
package vip.xipan.ui.activity.user

import android.Manifest
import android.content.pm.PackageManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import vip.xipan.App
import vip.xipan.R
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

/**
 * @description: 我的推广
 */
class MyGeneralizeActivity : BaseActivity() {

    override fun initView() {
        setTitleName("我的推广")

        findViewById<Button>(R.id.btn_save).setOnClickListener(View.OnClickListener {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 2 is the value onRequestPermissionsResult matches before it acts.
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS,
                        2)
            } else {
                actionSave()
            }
        })
    }

    /**
     * grantResults[0] in onRequestPermissionsResult is the answer for READ_EXTERNAL_STORAGE, the
     * first entry here.
     */
    val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //同意授权
        if (requestCode == 2) {
            // An empty grantResults, which Android delivers when the request is interrupted, falls
            // through to the failure toast.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                actionSave()
            } else {
                UiUtil.showToast("保存失败")
            }
        }
    }

    fun actionSave() {
        // Captures layout_body, the view holding the name, mobile, avatar and promotion image.
        AppUtil.getBitmapByView(this, findViewById<ConstraintLayout>(R.id.layout_body))
        UiUtil.showToast("保存成功")
    }

    override fun initData() {
        val usetInfo = App.getUsetInfo()
        // Only null is checked here; the id -1 check used on the other screens is absent.
        if (usetInfo == null) {
            UiUtil.showToast("请重新登录")
            return
        }
        findViewById<TextView>(R.id.tv_name).text = usetInfo.nickname
        findViewById<TextView>(R.id.tv_mobile).text = "推广号:" + usetInfo.mobile
        Glide.with(this).load(usetInfo.userImg).apply(RequestOptions()
                .error(R.mipmap.ic_user_default_img)
                .placeholder(R.mipmap.ic_user_default_img)
        ).into(findViewById<MultiImageView>(R.id.iv_name_img))
        showLoading()
        // The subscription is added to mDisposables, and the loading shown just before is
        // dismissed in both callbacks.
        mDisposables.add(RetrofitManager.getApiService().popularize(usetInfo.mobile!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean ->
                    dismissLoading()
                    if (bean.code == 0) {
                        // The image path from the reply is appended to App.imgBaseUrl, with the
                        // default image shown while loading and on error.
                        Glide.with(this).load(App.imgBaseUrl + bean.data?.img).apply(RequestOptions()
                                .error(R.mipmap.ic_default_img)
                                .placeholder(R.mipmap.ic_default_img)
                        ).into(findViewById<ImageView>(R.id.iv_img))
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, { e ->
                    dismissLoading()
                    UiUtil.showToast(e.message)
                }))
    }

    override fun getLayoutId(): Int = R.layout.activity_my_generalize
}
